/*
 * Collects local image paths, either from the MediaStore images table or from per-account folders
 * under <external storage>/melon/<account>/<folder>, and groups them by parent folder name into
 * FileTraversal entries. It also decodes downsampled thumbnails behind a memory LruCache and a
 * disk DiskLruCache. The listing methods use getFolderName to build the groups, and
 * getFilePathInDir feeds photoGroupImgFileList. For thumbnails, imgExcute checks the memory cache,
 * then uses cancelPotentialWork to find any task already tied to the ImageView through its
 * AsyncDrawable; otherwise it starts a BitmapWorkerTask that decodes with getPathBitmap, fills
 * both caches and hands the bitmap to an ImgCallBack.
 */
package com.evvidor.melonclient.selectmorepictures;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.evvidor.melonclient.cache.DiskLruCache;
import com.evvidor.melonclient.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 文件工具类，负责获取本机上的照片文件储存到列表上，并提供缩略图的内存和磁盘缓存
 * 
 */
public class FileUtil {

	private final static String LOG_TAG = FileUtil.class.getSimpleName();
	
	/**
	 * Source of the ContentResolver used by the MediaStore queries and by getPathBitmap to open
	 * image streams.
	 */
	Context context;

    /**
     * 使用内存和磁盘两级缓存,磁盘缓存目录常量
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 100; // 100MB
    /**
     * Subfolder name appended by getCacheDir, so thumbnails are stored in <cache root>/thumbnails.
     */
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    
    /**
     * Disk level of the thumbnail cache, keyed by image file path just like the memory level.
     */
    private DiskLruCache mDiskCache;
    private LruCache<String, Bitmap> mMemoryCache;
	public FileUtil(Context context){
		
		//磁盘缓存最大100M，内存缓存最大64M
		
		this.context = context;

        // getCacheDir picks the internal or external cache root before the 100 MB disk cache is
        // opened there.
        mDiskCache = DiskLruCache.openCache(getCacheDir(context,DISK_CACHE_SUBDIR),DISK_CACHE_SIZE);
        
		// Capacity is counted in bytes because sizeOf returns each bitmap's byte count; a 400x300
		// ARGB_8888 thumbnail costs 400*300*4 = 480,000 bytes, so about 139 of them fit in 64 MB.
		mMemoryCache = new LruCache<String,Bitmap>(64 * 1024 * 1024){
			@Override
			protected int sizeOf(String data, Bitmap bitmap){
				return bitmap.getByteCount();
			}
		};
	}

	
	//获取所有图片文件的路径
	public ArrayList<String> listAlldir() {

		// The Intent is never started; it only carries the external images URI, which getData
		// hands back for the query.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Uri mImageUri = intent.getData();

		ArrayList<String> lstDirName = new ArrayList<String>();

		String[] proj = { MediaStore.Images.Media.DATA };

		// With DATA as the only projected column, column 0 of each row is the image's file path.
		Cursor cursor = context.getContentResolver().query(mImageUri, proj,
				null, null, null);

		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// Despite the variable name, this is the image file's own absolute path, not its
			// folder, so the list holds file paths.
			File parentFile = new File(path).getAbsoluteFile();
			lstDirName.add(parentFile.getAbsolutePath());
		}
		cursor.close();

		return lstDirName;

	}

	// 返回所有图片的路径，目前使用
	public ArrayList<String> getAllImagePaths() {

		ArrayList<String> imagePaths = new ArrayList<String>();

		// Of these columns only DATA is read below.
		String[] projection = { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATA };

		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, null);

		// An empty result only logs; moveToFirst then fails and an empty list is returned.
		if (cursor.getCount() == 0) {
			Log.d(null, "=====================相册为空======================");
		}

		if (cursor.moveToFirst()) {
			// The DATA column index is looked up once, before the loop, rather than once per row.
			int uri_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);

			String image_path;

			do {
				image_path = cursor.getString(uri_index);
				imagePaths.add(image_path);
				Log.d(null, "==============" + image_path);
			} while (cursor.moveToNext());

		}
		cursor.close();
		Log.d(null, "===================成功获取相册缩略图======================");

		return imagePaths;
	}

	/*
	 * 按所在文件夹分组返回本地图片, 这个函数只获取DCIM目录下的图片，不会返回folder存放的图片
	 */
	public List<FileTraversal> LocalImgFileList() {
		// Grouping runs in three passes: collect the folder names of DCIM images, dedupe and sort
		// them into one FileTraversal each, then attach every image whose folder name matches.
		List<FileTraversal> data = new ArrayList<FileTraversal>();
		List<String> allimglist = getAllImagePaths();

		// 存放需要的图片数据
		List<String> folderNames = new ArrayList<String>();
		String filePath = "";
		if (allimglist != null ) {
			// TreeSet drops duplicate folder names and keeps natural string order, so Camera,
			// Camera, Screenshots becomes Camera then Screenshots.
			Set<String> set = new TreeSet<String>();
			for (int i = 0; i < allimglist.size(); i++) {
				filePath = allimglist.get(i);
				String sdcardPath = PathUtil.getSDcardPath();	
				
				//本地图片只取SD卡DCIM目录下的文件
				if (filePath.startsWith(sdcardPath+"/DCIM")) {
					folderNames.add(getFolderName(allimglist.get(i)));
				}
			}

			// List<String>排序处理
			for (int i = 0; i < folderNames.size(); i++) {
				set.add(folderNames.get(i));
			}

			String[] arry = set.toArray(new String[0]);
			for (int i = 0; i < arry.length; i++) {
				String filename_s = arry[i];
				FileTraversal filedata = new FileTraversal();
				filedata.fileName = filename_s;
				data.add(filedata);
			}

			// 得到局部区域的图片存放在FileTraversal类里面做返回值用
			for (int i = 0; i < data.size(); i++) {
				// This pass scans all images, not only the DCIM ones, so with
				// .../DCIM/Camera/a.jpg, .../DCIM/Camera/b.jpg and .../Download/Camera/c.jpg the
				// Camera entry receives all three paths.
				for (int j = 0; j < allimglist.size(); j++) {
					if (data.get(i).fileName.equals(getFolderName(allimglist
							.get(j)))) {
						data.get(i).fileContent.add(allimglist.get(j));
					}
				}
			}
			return data;
		}
		return data;
	}

	//根据用户名和相册名获取相册路径下除json文件外的所有文件路径，出错时返回null
	public List<String> getFilePathInDir(String account, String folder) {
		// Resolves <external storage>/melon/<account>/<folder>/ and returns the absolute paths of
		// the plain files directly inside it. An empty folder name, or a path that is not a
		// directory, gives an empty list; any exception in the loop discards the partial list and
		// gives null.
		List<String> files = new ArrayList<String>();					
		String externalStorageDir = null;
		if (!folder.equals("")) {
			externalStorageDir = Environment.getExternalStorageDirectory()
					.getPath();
			String folderPath = externalStorageDir + File.separator + "melon"
					+ File.separator + account + File.separator + folder + File.separator;
			File ParentPath = new File(folderPath);
			Log.d(LOG_TAG, "folderPath=" + folderPath);
			if (ParentPath.isDirectory()) {
				// list() yields bare names, so each one is joined back onto the directory path
				// before it is tested; subdirectories fail isFile and are skipped.
				String[] listItem = ParentPath.list();
				try {
					for (int i = 0; i < listItem.length; i++) {						
						File curItem = new File(ParentPath.toString()
								+ File.separator + listItem[i]);						
						Log.d(LOG_TAG, "curItem=" + curItem.getPath());
						if (curItem.isFile()){
							// Only names ending in .json are left out; every other file, whatever
							// its type, is returned.
							if(listItem[i].endsWith(".json")){
								//跳过json文件
								
							}else{
								Log.d(LOG_TAG, "#############absolute path="+curItem.getAbsolutePath());
								files.add(curItem.getAbsolutePath());
							}
						}
							
					}
					Log.i(LOG_TAG, folderPath);
				} catch (Exception e) {
					Log.e(LOG_TAG, "getFileInDir error", e);
					files = null;
				}
			}
		}
		return files;
	}

	//根据用户名和相册名获取相册路径下所有jpeg文件的文件名，出错时返回null
		public List<String> getFileNameInDir(String account, String folder) {
			// Uses the same directory rules as getFilePathInDir, but returns names rather than
			// paths, and only for files ending exactly in .jpeg, so .jpg or .JPEG files are not
			// matched.
			List<String> files = new ArrayList<String>();					
			String externalStorageDir = null;
			if (!folder.equals("")) {
				externalStorageDir = Environment.getExternalStorageDirectory()
						.getPath();
				String folderPath = externalStorageDir + File.separator + "melon"
						+ File.separator + account + File.separator + folder + File.separator;
				File ParentPath = new File(folderPath);
				Log.d(LOG_TAG, "folderPath=" + folderPath);
				if (ParentPath.isDirectory()) {
					String[] listItem = ParentPath.list();
					try {
						for (int i = 0; i < listItem.length; i++) {						
							File curItem = new File(ParentPath.toString()
									+ File.separator + listItem[i]);						
							Log.d(LOG_TAG, "curItem path=" + curItem.getPath() + ", curItem Name="+curItem.getName());
							if (curItem.isFile() && listItem[i].endsWith(".jpeg")){								
								Log.d(LOG_TAG, "#############fileName="+curItem.getName());
								files.add(curItem.getName());								
							}
								
						}
						Log.i(LOG_TAG, folderPath);
					} catch (Exception e) {
						Log.e(LOG_TAG, "getFileInDir error", e);
						files = null;
					}
				}
			}
			return files;
		}
	
	//获取相册图片目录内的所有图片
	public List<FileTraversal> photoGroupImgFileList(String account, String photoGroupFolder) {
		// All files come from a single directory, so the grouping below yields at most one
		// FileTraversal, named after the folder; for example, folder trip gives one trip entry
		// holding its non-json files. A null listing gives an empty result.
		List<FileTraversal> data = new ArrayList<FileTraversal>();
		String externalStorageDir = Environment.getExternalStorageDirectory()
				.getPath();
		String folderPath = externalStorageDir + File.separator + "melon"
				+ File.separator + account + File.separator + photoGroupFolder + File.separator;
		
		List<String> allimglist = getFilePathInDir(account,photoGroupFolder);		

		// 存放需要的图片数据
		List<String> folderNames = new ArrayList<String>();
		String filePath = "";
		if (allimglist != null ) {
			Set<String> set = new TreeSet<String>();
			for (int i = 0; i < allimglist.size(); i++) {
				filePath = allimglist.get(i);
				Log.d(LOG_TAG, "filePath=" + filePath);
				if (filePath.startsWith(folderPath)) {
					folderNames.add(getFolderName(allimglist.get(i)));
				}				
			}

			// List<String>排序处理
			for (int i = 0; i < folderNames.size(); i++) {
				set.add(folderNames.get(i));
			}

			String[] arry = set.toArray(new String[0]);
			for (int i = 0; i < arry.length; i++) {
				String filename_s = arry[i];
				FileTraversal filedata = new FileTraversal();
				filedata.fileName = filename_s;
				data.add(filedata);
			}

			// 得到局部区域的图片存放在FileTraversal类里面做返回值用
			for (int i = 0; i < data.size(); i++) {
				for (int j = 0; j < allimglist.size(); j++) {
					if (data.get(i).fileName.equals(getFolderName(allimglist
							.get(j)))) {
						data.get(i).fileContent.add(allimglist.get(j));
					}
				}
			}
			return data;
		}
		return data;
	}
	
	/*
	 * 按照图片尺寸来计算出具体的缩放比例，是用来预览图的。
	 */
	public Bitmap getPathBitmap(Uri imageFilePath, int dw, int dh)
			throws IOException {
		// Decodes in two passes: the first, with inJustDecodeBounds, only fills outWidth and
		// outHeight, and the second decodes the pixels with the sample size worked out between
		// them.
		Log.d(LOG_TAG, "########getPathBitmap begin#######");
		Bitmap b = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream in = context.getContentResolver().openInputStream(imageFilePath);
		b = BitmapFactory.decodeStream(in, null, options);
		in.close();
		Log.d(LOG_TAG, "outWidth=" + options.outWidth + ", outHeight="
				+ options.outHeight);
		Log.d(LOG_TAG, "dw=" + dw + ", dh=" + dh);
		// Each ratio is the source size over the target, rounded up: a 4000x3000 photo with dw =
		// dh = 400 gives wRatio 10 and hRatio 8, and the larger one, 10, becomes inSampleSize, for
		// about 400x300.
		int wRatio = (int) Math.ceil((float) options.outWidth / (float) dw);
		int hRatio = (int) Math.ceil((float) options.outHeight / (float) dh);
		Log.d(LOG_TAG, "wRatio=" + wRatio + ", hRatio=" + hRatio);
		// Downsampling happens only when both sides exceed the target; a 1000x300 image gives
		// ratios 3 and 1, so it is decoded at full size.
		if (wRatio > 1 && hRatio > 1) {
			if (wRatio > hRatio) {
				options.inSampleSize = wRatio;
			} else {
				options.inSampleSize = hRatio;
			}
		}

		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(imageFilePath);
		b = BitmapFactory.decodeStream(in, null, options);
		in.close();

		return b;
	}

	// 返回文件所在文件夹的名称
	public String getFolderName(String data) {
		// Returns the second-to-last path segment, which is the parent directory name:
		// /storage/emulated/0/DCIM/Camera/a.jpg yields Camera.
		String[] filename = data.split("/");
		return filename != null ? filename[filename.length - 2] : null;

	}


	// 优先从内存缓存取图，否则启动后台任务解码
	public void imgExcute(ImageView imageView, ImgCallBack icb, String... params) {

		// params[0] is both the file path to decode and the cache key; only the memory cache is
		// checked here, and a miss leads to a fresh decode.
		Bitmap bitmap = getBitmapFromMemCache(params[0]);
		
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
			return;
		}
		
		// A new task starts only if the view has no task for this same path; otherwise the running
		// task's result is used.
		if(cancelPotentialWork(params[0], imageView)){
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, icb);
			// Placing the AsyncDrawable on the view is what lets later calls for the same view
			// find and cancel this task.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(params[0], task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(params);
		}
	}

	//返回缓存目录，外部存储未挂载且可移除时使用内部缓存目录
    public static File getCacheDir(Context context, String pathName) {
    	String cacheRoot;
        // The internal cache is used only when external storage is both not mounted and removable;
        // in every other case the external cache directory is used.
        if (!"mounted".equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
        	cacheRoot = context.getCacheDir().getPath();       
        } else {
        	cacheRoot = context.getExternalCacheDir().getPath(); 
        }
        return new File(cacheRoot + File.separator + pathName);
    }
	

    //添加缓存
    public void addBitmapToCache(String data, Bitmap bitmap){
    	// Each level is checked on its own, so a bitmap evicted from memory but still on disk is
    	// put back into memory only; this runs from doInBackground, off the UI thread.
    	if(getBitmapFromMemCache(data) == null){
    		mMemoryCache.put(data, bitmap);   		
    	}
    
    	// Add to disk cache
    	if(!mDiskCache.containsKey(data)){
    		mDiskCache.put(data, bitmap);
    	}
    }
    
    //获取磁盘缓存
    public Bitmap getBitmapFromDiskCache(String data){
    	return mDiskCache.get(data);
    }
    
    //添加图片到内存缓存中
    public void addBitmapToMemoryCache(String key, Bitmap bitmap){
    	// An existing entry is kept, and the lookup also marks it as most recently used.
    	if(getBitmapFromMemCache(key) == null){
    		mMemoryCache.put(key, bitmap);    		
    	}
    }
    
    
   /*从缓存中获取图片*/
    public Bitmap getBitmapFromMemCache(String key){
    	
    	// Returns null on a miss.
    	return mMemoryCache.get(key);
    }
    
    
     //设置占位imageview
    public class AsyncDrawable extends BitmapDrawable{    	
    	/**
    	 * Held weakly so that the drawable shown in a view does not keep a finished or abandoned
    	 * task alive.
    	 */
    	private final WeakReference<BitmapWorkerTask> bitmapWorkTaskReference;
    	
        @SuppressWarnings("deprecation")
		public AsyncDrawable(String filePath, BitmapWorkerTask bitmapWorkerTask) {
        	super(filePath);
        	bitmapWorkTaskReference =
        			new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
        
        public BitmapWorkerTask getBitmapWorkerTask(){
        	return bitmapWorkTaskReference.get();
        }
    }
    
	/**
	 * Returns true when the caller should start a new task: either no task is attached, or the
	 * attached task was for another path and has been cancelled.
	 */
	public static boolean cancelPotentialWork(String dataPath, ImageView imageView){
    	final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkTask(imageView);
    	
    	if(bitmapWorkerTask != null){
    		final String bitmapDataPath = bitmapWorkerTask.bitmapPath;
    		// Paths are compared by reference, and bitmapPath is only set once doInBackground
    		// runs, so a task still waiting to run is cancelled even when it is for the same path.
    		if(bitmapDataPath != dataPath)
    			bitmapWorkerTask.cancel(true);
    		else
    			return false;
    	}
    	return true;
    }
    
    //获取ImageView上正在执行的解码任务
	private static BitmapWorkerTask getBitmapWorkTask(ImageView imageView) {
		// Yields null for a null view, for a drawable that is not an AsyncDrawable, or for a task
		// that has already been collected.
		if(imageView != null){
			final Drawable drawable = imageView.getDrawable();
			if(drawable instanceof AsyncDrawable){
				final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
		    	return asyncDrawable.getBitmapWorkerTask();
			}
		}
    	return null;
	}

	//将路径转换为bitmap，并以路径为键写入缓存
	public class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap>{
		/**
		 * Weak so that a pending decode does not keep alive a view that has left the screen.
		 */
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * Set in doInBackground and read by cancelPotentialWork to tell which image this task is
		 * loading.
		 */
		private String bitmapPath;
		ImgCallBack icb;

		BitmapWorkerTask(ImageView imageView, ImgCallBack icb) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.icb = icb;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Log.d(LOG_TAG, "execute BitmapWorkerTask, filePath="+params[0]);
			bitmapPath = params[0];
			Bitmap bitmap = null;
			try {
				// Decodes against a 400x400 target; getPathBitmap decides whether it actually
				// downsamples.
				bitmap = getPathBitmap(Uri.fromFile(new File(
						params[0])), 400, 400);
			} catch (IOException e) {
				// A read failure returns null, so nothing is cached and no callback fires.
				Log.e(LOG_TAG, "file not found", e);
				return null;
			}
			
			//将位图以param[0]路径写入缓存
			if (bitmap != null)
				addBitmapToCache(bitmapPath, bitmap);

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			// The callback runs on the UI thread only when decoding succeeded and the view is
			// still reachable; the callback decides how the bitmap is shown.
			if (bmp != null) {
				if (imageViewReference != null) {
					final ImageView imageView = imageViewReference.get();
					if(imageView!=null)
					icb.resultImgCall(imageView, bmp);
				}

			}
		}
	}

}
