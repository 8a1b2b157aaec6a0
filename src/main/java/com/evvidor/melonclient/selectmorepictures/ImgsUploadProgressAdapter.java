/*
 * Adapter for a photo grid in which each cell shows a local JPEG with a progress wheel over it,
 * and each photo is uploaded once its image has been displayed. getView builds or reuses the row
 * for a position, tags the wheel with the photo's full-size path and asks ImageLoader to show the
 * file. The loader's completion listener starts uploadPhoto at most once per path. uploadPhoto
 * builds a JSON request, adding metadata for full-size files from the basic, EXIF and GPS readers,
 * and hands it to IndexClient. IndexClient reports back to one shared UploadPhotoCallback, which
 * posts wheel updates through the handler, finds the wheel by tag and moves finished photos with
 * fileOperator.
 */
package com.evvidor.melonclient.selectmorepictures;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.photometa.PhotoMeta;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.FileSizeUtil;
import com.evvidor.melonclient.utils.MD5;
import com.evvidor.melonclient.view.PhotoGridView;
import com.evvidor.melonclient.view.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class ImgsUploadProgressAdapter extends BaseAdapter
{

    private static final String LOG_TAG = ImgsUploadProgressAdapter.class.getSimpleName();

    private class FileProgressor
    {
        private HashMap<String, Double> progressMap;

        public FileProgressor()
        {

        }
    }

    /**
     * Receives IndexClient events for every upload this adapter starts. It tells files apart only
     * by the file name passed with each event, so that name must equal the tag getView placed on
     * the progress wheel.
     */
    public class UploadPhotoCallback implements IndexClient.UploadCallbacks
    {

        public UploadPhotoCallback(FileProgressor progressor)
        {
        }

        @Override
        public void complete()
        {
            Log.d(LOG_TAG, "upload complete, all photos upload finished");
        }

        @Override
        public void singleFileComplete(String curPhotoFileName, int err)
        {
            // The three listed error codes each show a dialog with their own message. Any other
            // code, success included, falls into the last branch, which fills the wheel and moves
            // the file.
            Context context = gridView.getContext();

            if (err == IndexClient.ErrorCode.kUploadPhotosFailed)
            {
                Log.e(LOG_TAG, "singleFileComplete, upload photo failed, curPhotoFileName=" + curPhotoFileName);

                Dialog SingleUploaddialog = new AlertDialog.Builder(context).setIcon(context.getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle("上传照片").setMessage("获取上传照片签证失败").create();
                SingleUploaddialog.show();
            }
            else if (err == IndexClient.ErrorCode.kInvalidRequest)
            {
                Log.e(LOG_TAG, "singleFileComplete, upload photo invalid request, curPhotoFileName=" + curPhotoFileName);

                Dialog SingleUploaddialog = new AlertDialog.Builder(context).setIcon(context.getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle("上传照片").setMessage("上传照片失败").create();
                SingleUploaddialog.show();
            }
            else if (err == IndexClient.ErrorCode.kServerUnReachable)
            {
                Log.e(LOG_TAG, "singleFileComplete, upload photo server unreachable, curPhotoFileName=" + curPhotoFileName);

                Dialog SingleUploaddialog = new AlertDialog.Builder(context).setIcon(context.getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle("上传照片").setMessage("服务器不可达").create();
                SingleUploaddialog.show();
            }
            else
            {
                Log.d(LOG_TAG, "single file upload complete, upload photo success, curPhotoFileName=" + curPhotoFileName);

                // Final copy so the posted Runnable can capture the file name.
                final String tag = curPhotoFileName;
                // The view lookup and update run on whatever thread the handler serves.
                // findViewWithTag returns null when no cell currently carries this tag, and that
                // case is only logged.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ProgressWheel progressBar = (ProgressWheel) gridView.findViewWithTag(tag);
                        if (progressBar != null)
                        {
                            Log.d(LOG_TAG, "update progress, tag=" + tag + ", progress=360");
                            // 360 is the same full-scale value that onProgress uses for
                            // transmittedLen == curFileLen, so the wheel reads complete.
                            progressBar.setProgress(360);
                            progressBar.setText("100%");

                        }

                        else
                        {
                            Log.w(LOG_TAG, "find progress bar failed, tag=" + tag);
                        }
                    }
                });

                // 将上传照片移到父目录
                Log.d(LOG_TAG, "upload photo finished, move photo to parent directory");
                // This runs right after posting, not after the Runnable has run, so the move can
                // happen before the wheel shows 100%.
                fileOperator.moveUploadedPhotoToParentDir(curPhotoFileName);
            }

        }

        @Override
        public void wifiLost()
        {

        }

        @Override
        public void wifiGot()
        {

        }

        @Override
        public void onProgress(int totalPhotoNum, int sucPhotoNum, final String curFile, int curFileLen, int transmittedLen)
        {
            Log.d(LOG_TAG, "*************** onProgress, totalPhotoNum=" + totalPhotoNum + ", sucPhotoNum=" + sucPhotoNum + ", curFile=" + curFile
                    + ", curFileLen=" + curFileLen + ", transmittedLen=" + transmittedLen);
            final String tag = curFile;
            // computed in long so large files don't overflow
            final int ratio = (int) ((long) transmittedLen * 360 / curFileLen);

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {

                    ProgressWheel progressBar = (ProgressWheel) gridView.findViewWithTag(tag);
                    if (progressBar != null)
                    {
                        Log.d(LOG_TAG, "update progress, tag=" + tag + ", progress=" + ratio);
                        progressBar.setProgress(ratio);
                    }

                    else
                    {
                        Log.w(LOG_TAG, "find progress bar failed, tag=" + tag);
                    }
                }
            });
        }
    }

    /**
     * File paths of the photos, one per grid position. The caller's list is kept by reference.
     */
    private final List<String> data;
    private final Context context;
    /**
     * Highest position that already has a row in holderList. -1 means no row exists yet, so the
     * first getView call inflates a row.
     */
    private int index = -1;
    private final Handler handler;

    /**
     * Kept as the row view's tag so a cached row gives back its wheel and image view without new
     * findViewById calls.
     */
    private static class Holder
    {
        public ProgressWheel squareProgressBar;
        public ImageView imageView;
    }

    private class MyImageLoadingListener implements ImageLoadingListener
    {
        String filePath;

        public MyImageLoadingListener(String filePath)
        {
            this.filePath = filePath;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
            Log.i(LOG_TAG, "start load image, url:" + imageUri);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            // Stays null when the loader gives no FailReason or no cause, and the log then shows
            // "null".
            String reason = null;
            if (failReason != null)
            {
                Throwable cause = failReason.getCause();
                if (cause != null)
                {
                    reason = cause.getMessage();
                }
            }

            Log.e(LOG_TAG, "load image failed, url:" + imageUri + ", reason:" + reason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            Log.i(LOG_TAG, "load image completed, url:" + imageUri);

            // Completion can fire again each time getView redisplays the same path. The entry is
            // stored before the upload starts, so each path is uploaded at most once for the life
            // of this adapter.
            if (fileUploadSwitch.containsKey(filePath) == false)
            {
                fileUploadSwitch.put(filePath, true);
                uploadPhoto(filePath);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
            Log.w(LOG_TAG, "load image canceled, url:" + imageUri);
        }
    }

    /**
     * Builds the request for one photo. Example: "/d/p1.t.jpeg" sends thumbnail_name
     * "/d/p1.t.jpeg" and name "/d/p1.jpeg" with no meta. "/d/p1.jpeg" sends name "/d/p1.jpeg",
     * thumbnail_name "/d/p1.t.jpeg" and the metadata string. Full paths are sent here, unlike the
     * bare names placed inside the metadata.
     */
    private void uploadPhoto(String filePath)
    {

        Map<String, String> photoMap = new HashMap<String, String>();
        photoMap.put("photo_group_id", photoGroupIdNeedAddPhoto);

        if (filePath.endsWith(".t.jpeg"))
        {
            photoMap.put("thumbnail_name", filePath);
            photoMap.put("name", filePath.substring(0, filePath.lastIndexOf(".t.jpeg")) + ".jpeg");
        }
        else
        {
            String photoMeta = null;
            try
            {
                photoMeta = getPhotoMeta(filePath);
            }
            catch (IOException e)
            {
                Log.d(LOG_TAG, "get photo meta exceptioin", e);
            }

            // An empty metadata string leaves the "meta" key out of the request.
            if (photoMeta.isEmpty() == false)
            {
                photoMap.put("meta", photoMeta);
            }

            photoMap.put("name", filePath);
            photoMap.put("thumbnail_name", filePath.substring(0, filePath.lastIndexOf(".jpeg")) + ".t.jpeg");
        }

        // json-lib turns the string map into a flat JSON object with one key per entry.
        JSONObject photoJson = JSONObject.fromObject(photoMap);

        Log.d(LOG_TAG, "upload photo, JSONObject=" + photoJson.toString());

        // Token and user id are copied from loginClient on every upload, so each request uses the
        // current login.
        indexClient.SetToken(loginClient.getCredential());
        indexClient.SetUserId(loginClient.getUserId());
        indexClient.UploadPhotosWithCallback(photoGroupIdNeedAddPhoto, loginClient.getUserId(), loginClient.getCredential(), photoJson, uploadPhotoCallback);
    }

    /**
     * Reads camera EXIF tags and logs them all, but stores only f-number, exposure time, flash,
     * make, model, orientation and white balance. Each field is stored only when its tag is
     * present. Any parse exception jumps to the single catch, so every field after the failing one
     * is skipped. Example: a non-numeric FFNumber leaves exposure, flash and the rest unset.
     */
    private void getPhotoExifMeta(PhotoMeta photoMeta, String filePath)
    {

        try
        {
            android.media.ExifInterface exif = new ExifInterface(filePath);
            File file = new File(filePath);
            if (file.exists() == false)
            {
                Log.e(LOG_TAG, "photo file not exist, can't get photo meta");
            }
            else
            {

                String FFNumber = exif.getAttribute(android.media.ExifInterface.TAG_F_NUMBER);
                String FDateTime = exif.getAttribute(android.media.ExifInterface.TAG_DATETIME);
                String FExposureTime = exif.getAttribute(android.media.ExifInterface.TAG_EXPOSURE_TIME);
                String FFlash = exif.getAttribute(android.media.ExifInterface.TAG_FLASH);
                String FFocalLength = exif.getAttribute(android.media.ExifInterface.TAG_FOCAL_LENGTH);
                String FImageLength = exif.getAttribute(android.media.ExifInterface.TAG_IMAGE_LENGTH);
                String FImageWidth = exif.getAttribute(android.media.ExifInterface.TAG_IMAGE_WIDTH);
                String FISOSpeedRatings = exif.getAttribute(android.media.ExifInterface.TAG_ISO_SPEED_RATINGS);
                String FMake = exif.getAttribute(android.media.ExifInterface.TAG_MAKE);
                String FModel = exif.getAttribute(android.media.ExifInterface.TAG_MODEL);
                String FOrientation = exif.getAttribute(android.media.ExifInterface.TAG_ORIENTATION);
                String FWhiteBalance = exif.getAttribute(android.media.ExifInterface.TAG_WHITE_BALANCE);

                String FLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String FLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String FLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String FLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                Log.d(LOG_TAG, "path=" + filePath);
                Log.d(LOG_TAG, "FFNumber:" + FFNumber);
                Log.d(LOG_TAG, "FDateTime:" + FDateTime);
                Log.d(LOG_TAG, "FExposureTime:" + FExposureTime);
                Log.d(LOG_TAG, "FFlash:" + FFlash);
                Log.d(LOG_TAG, "FFocalLength:" + FFocalLength);
                Log.d(LOG_TAG, "FImageLength:" + FImageLength);
                Log.d(LOG_TAG, "FImageWidth:" + FImageWidth);
                Log.d(LOG_TAG, "FISOSpeedRatings:" + FISOSpeedRatings);
                Log.d(LOG_TAG, "FMake:" + FMake);
                Log.d(LOG_TAG, "FModel:" + FModel);
                Log.d(LOG_TAG, "FOrientation:" + FOrientation);
                Log.d(LOG_TAG, "FWhiteBalance:" + FWhiteBalance);

                Log.d(LOG_TAG, "FLatitude:" + FLatitude);
                Log.d(LOG_TAG, "FLatitudeRef:" + FLatitudeRef);
                Log.d(LOG_TAG, "FLogitude:" + FLongitude);
                Log.d(LOG_TAG, "FLogitudeRef:" + FLongitudeRef);

                // exif
                if (FFNumber != null)
                {
                    photoMeta.getExif().setFNumber(Double.parseDouble(FFNumber));
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_APERTURE failed");
                }

                if (FExposureTime != null)
                {
                    photoMeta.getExif().setExposureTime(Double.parseDouble(FExposureTime));
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_EXPOSURE_TIME failed");
                }

                if (FFlash != null)
                {
                    photoMeta.getExif().setFlash(Integer.parseInt(FFlash));
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_FLASH failed");
                }

                if (FMake != null)
                {
                    photoMeta.getExif().setMake(FMake);
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_MAKE failed");
                }

                if (FModel != null)
                {
                    photoMeta.getExif().setModel(FModel);
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_MODEL failed");
                }

                // Orientation alone also requires a non-empty string and a non-null exif object
                // before it is parsed.
                if (FOrientation != null && (FOrientation.isEmpty() == false) && photoMeta.getExif() != null)
                {
                    photoMeta.getExif().setOrientation(Integer.parseInt(FOrientation));
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_ORIENTATION failed");
                }

                if (FWhiteBalance != null)
                {
                    photoMeta.getExif().setWhiteBalance(Integer.parseInt(FWhiteBalance));
                }
                else
                {
                    Log.e(LOG_TAG, "get TAG_WHITE_BALANCE failed");
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "ExifInterface getAttribute exception", ex);
        }
    }

    /**
     * Derives names from either the full-size or the thumbnail path, assuming both sit side by
     * side and differ only by ".jpeg" versus ".t.jpeg". Example: "/d/p1.t.jpeg" gives fileName
     * "p1.jpeg", thumbFileName "p1.t.jpeg", large "/d/p1.jpeg" and small "/d/p1.t.jpeg". A path
     * with neither suffix makes substring throw.
     */
    private void processPhotoBasicMeta(PhotoMeta photoMeta, String path)
    {
        String fileName;
        String thumbFileName;
        String largeImageFilePath;
        String smallImageFilePath;

        if (path.endsWith(".t.jpeg"))
        {
            fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".t.jpeg")) + ".jpeg";
            thumbFileName = path.substring(path.lastIndexOf("/") + 1);
            largeImageFilePath = path.substring(0, path.lastIndexOf(".t.jpeg")) + ".jpeg";
            smallImageFilePath = path;
        }
        else
        {
            fileName = path.substring(path.lastIndexOf("/") + 1);
            thumbFileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".jpeg")) + ".t.jpeg";
            largeImageFilePath = path;
            smallImageFilePath = path.substring(0, path.lastIndexOf(".jpeg")) + ".t.jpeg";
        }

        // Both files are hashed in full, so both must exist on disk.
        String largeImageMd5 = MD5.getMd5ByFile(new File(largeImageFilePath));
        String thumbImageMd5 = MD5.getMd5ByFile(new File(smallImageFilePath));
        photoMeta.setLargeImageMd5(largeImageMd5);
        photoMeta.setThumbOriginalMd5(thumbImageMd5);

        photoMeta.setFileName(fileName);
        photoMeta.setThumbFileName(thumbFileName);

        // photo meta
        photoMeta.setFileSize((long) FileSizeUtil.getFileOrFilesSize(path, 1));
        photoMeta.setThumbFileSize((long) FileSizeUtil.getFileOrFilesSize(smallImageFilePath, 1));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so no pixel memory is allocated. Android sets
        // outWidth and outHeight to -1 when decoding fails, and those values would then be stored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(largeImageFilePath, options);

        // Display size and pixel size are both taken from the same decoded bounds of the full-size
        // file.
        photoMeta.setDplWidth(options.outWidth);
        photoMeta.setDplHeight(options.outHeight);
        photoMeta.setPixelWidth(options.outWidth);
        photoMeta.setPixelHeight(options.outHeight);
        photoMeta.setUserComment("Acme Setting;JpegQuality:" + 80 + ";");
    }

    private void processPhotoExifMeta(PhotoMeta photoMeta, String filePath)
    {

        getPhotoExifMeta(photoMeta, filePath);
    }

    /**
     * getLatLong fills latlng with latitude then longitude as decimal degrees and returns false
     * when GPS tags are missing. In that case 0 and 0 are stored. The N/S and E/W reference tags
     * are stored separately from the coordinates. Nothing is stored unless photoMeta already has a
     * GPS object.
     */
    private void processPhotoGpsMeta(PhotoMeta photoMeta, String filePath)
    {

        ExifInterface exifInterface = null;
        try
        {
            exifInterface = new ExifInterface(filePath);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "io exceptioin", e);
        }

        double latitude = 0;
        double longitude = 0;
        float[] latlng = new float[2];
        if (exifInterface.getLatLong(latlng))
        {
            latitude = latlng[0];
            longitude = latlng[1];

            Log.d(LOG_TAG, "latitude=" + latlng[0] + ", longitude=" + latlng[1] + ", path=" + filePath);
        }

        else
        {
            Log.e(LOG_TAG, "exif getLatLong failed, path=" + filePath);
        }

        String FLatitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String FLongitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        if (photoMeta.getGps() != null)
        {
            photoMeta.getGps().setLatitude(latitude);
            photoMeta.getGps().setLongitude(longitude);

            if (FLatitudeRef != null)
            {
                photoMeta.getGps().setLatitudeRef(FLatitudeRef);
            }
            else
            {
                Log.e(LOG_TAG, "get TAG_GPS_LATITUDE_REF failed");
            }

            if (FLongitudeRef != null)
            {
                photoMeta.getGps().setLongitudeRef(FLongitudeRef);
            }
            else
            {
                Log.e(LOG_TAG, "get TAG_GPS_LONGITUDE_REF failed");
            }

        }
        else
        {
            Log.e(LOG_TAG, "photo meta gps is null ");
        }
    }

    /**
     * Fills one PhotoMeta in a fixed order: basic file data, then camera EXIF, then GPS. It then
     * serializes that object.
     */
    private String getPhotoMeta(String path) throws IOException
    {
        PhotoMeta photoMeta = new PhotoMeta();
        processPhotoBasicMeta(photoMeta, path);

        processPhotoExifMeta(photoMeta, path);

        processPhotoGpsMeta(photoMeta, path);

        // The JSON is wrapped in double quotes, so the "meta" value is sent as one quoted string
        // rather than a nested object.
        return "\"" + photoMeta.buildJson() + "\"";
    }

    private final PhotoGridView gridView;
    private final DisplayImageOptions options;
    FileUtil util;

    /**
     * Inflated rows indexed by grid position, so each position keeps its own wheel and progress
     * for the adapter's lifetime.
     */
    private final List<View> holderList;

    /**
     * Paths whose upload has already been started, keyed by the path given to
     * MyImageLoadingListener.
     */
    private HashMap<String, Boolean> fileUploadSwitch;

    private final LoginClient loginClient;
    private final IndexClient indexClient;
    private final String photoGroupIdNeedAddPhoto;
    private final FileOperator fileOperator;
    private final UploadPhotoCallback uploadPhotoCallback;
    private final FileProgressor fileProgressor;

    /**
     * Login and index clients and the file operator are shared instances fetched through
     * GetInstance. The index client is built on the endpoint that the login client reports.
     */
    public ImgsUploadProgressAdapter(Context context, Handler handler, PhotoGridView gridView, List<String> data, String photoGroupIdNeedAddPhoto, String account)
    {
        this.handler = handler;
        this.context = context;
        this.gridView = gridView;
        this.data = data;
        this.photoGroupIdNeedAddPhoto = photoGroupIdNeedAddPhoto;

        util = new FileUtil(this.context);

        this.holderList = new ArrayList<View>();

        loginClient = LoginClient.GetInstance("http://server.example:10000");
        indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
        fileOperator = FileOperator.GetInstance(account);

        // Loading, empty and failed images all use the same placeholder. Bitmaps are cached in
        // memory only, use RGB_565, and are downsampled by whole-number factors.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty).showImageForEmptyUri(R.drawable.empty).showImageOnFail(R.drawable.empty)
                .cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        this.fileProgressor = new FileProgressor();
        this.uploadPhotoCallback = new UploadPhotoCallback(fileProgressor);
        this.fileUploadSwitch = new HashMap<String, Boolean>();
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    /**
     * Moves the bound between cached and newly inflated rows. Positions up to index are read from
     * holderList by position, so index must stay below holderList's size.
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Ignores convertView and keeps one row per position. Rows are created only when position >
     * index and are appended to holderList, so positions must first be requested in ascending
     * order 0, 1, 2… for list slot and position to match. If position 2 came first, its row would
     * be stored at slot 0 and later served for position 0.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        Holder holder;
        View rowView;

        if (position <= index)
        {
            holder = (Holder) holderList.get(position).getTag();
            rowView = holderList.get(position);
        }
        else
        {
            index = position;
            rowView = LayoutInflater.from(context).inflate(R.layout.imguploadprogressitem, null);
            holder = new Holder();
            holder.squareProgressBar = (ProgressWheel) rowView.findViewById(R.id.upload_image_progress_bar);
            holder.squareProgressBar.bringToFront();
            holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
            rowView.setTag(holder);
            holderList.add(rowView);
        }

        // While gridView reports isOnMeasure, the row is returned without tag or image, so that
        // call starts no load and no upload.
        if (gridView.isOnMeasure() == false)
        {
            String filePath = data.get(position);
            String curImageThumbnailUrl = "file://" + filePath;
            String filePathTag = getUploadFileName(filePath);

            // The tag is the full-size path form, so a thumbnail path and its full-size path map
            // to the same wheel that the upload callbacks look up.
            holder.squareProgressBar.setTag(filePathTag);

            // 显示缩略图
            ImageLoader.getInstance().displayImage(curImageThumbnailUrl, holder.imageView, options, new MyImageLoadingListener(filePath));
        }

        return rowView;
    }

    /**
     * Maps a thumbnail path to its full-size path. Example: "/d/p1.t.jpeg" becomes "/d/p1.jpeg",
     * and any other path is returned unchanged.
     */
    private String getUploadFileName(String filePath)
    {
        return filePath.endsWith(".t.jpeg") ? filePath.substring(0,
                filePath.lastIndexOf(".t.jpeg")) + ".jpeg" : filePath;
    }
}
