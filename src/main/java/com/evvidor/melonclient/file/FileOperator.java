/*
 * Keeps each account's data in its own folder under a "melon" folder on external storage. It
 * reads, writes, lists and deletes files and photos there, and adds a few storage-size helpers.
 * One shared instance holds the account path, and most methods build their targets from it plus a
 * folder and file name. Photos move in two steps: moveUploadingPhoto writes a downsampled JPEG and
 * a ".t" thumbnail into my_photo_groups/<group>/<dir>, and moveUploadedPhotoToParentDir later
 * copies the main file up into the group folder and deletes both files from <dir>. GetInstance or
 * switchAccount must run first, because only initEnv sets the paths.
 */
package com.evvidor.melonclient.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileOperator 
{
	private static final String LOG_TAG = "FileOperator";
	
    /**
     * Number of chars requested per read call in readFile.
     */
    static final int READ_BLOCK_SIZE = 1024;
	
	// melon base path followed by the account name
    private String accountPath;
    /**
     * Ends with a separator, so accountPath is this plus the account name with no separator of its
     * own. Only initEnv sets it.
     */
    private String melonBasePath;
    
	// singleton
	private static volatile FileOperator fileOperator;

	/**
	 * Both paths stay null until initEnv runs, so instances come only from GetInstance or
	 * switchAccount.
	 */
	private FileOperator() {}
	
	/**
	 * The account is used only when the first instance is created. Later calls return the existing
	 * instance for any argument, so changing accounts needs switchAccount.
	 */
	public static FileOperator GetInstance(String account)
	{
		if (fileOperator == null) {
	         synchronized (FileOperator.class) {
	        	 if (fileOperator == null) {
	        		 // published only once its paths are set, since readers skip the lock
	        		 FileOperator newOperator = new FileOperator();
	        		 newOperator.initEnv(account);
	        		 fileOperator = newOperator;
	        	 }
	         }
		}
		return fileOperator;
	}
	
	/**
	 * Builds a fresh instance for the new account and publishes it under the class lock. Callers
	 * that kept a reference to the old instance still see the old account's paths.
	 */
	public static FileOperator switchAccount(String account)
	{
		if (fileOperator == null) {
			return GetInstance(account);
		}

        synchronized (FileOperator.class) {
        	// A thread that reads null during this block enters GetInstance, waits on the same
        	// lock, and then finds the new instance.
        	fileOperator = null;
        	FileOperator newOperator = new FileOperator();
        	newOperator.initEnv(account);
        	FileOperator.fileOperator = newOperator;
        	return newOperator;
        }
	}
	
	/**
	 * Creates the base and account folders if they are missing. A failed mkdirs is only logged, so
	 * later writes may fail instead. This method is public, so calling it again changes the paths
	 * of the shared instance in place.
	 */
	public void initEnv(String account) 
	{
        File sdcardDir = Environment.getExternalStorageDirectory();
        // All melon data will read from and write to this path
        melonBasePath = sdcardDir.getAbsolutePath() + File.separator + "melon" + File.separator;
        
        // Same folder as melonBasePath but without the trailing separator.
        String melonDir = sdcardDir.getAbsolutePath() + File.separator + "melon";
        File fmelonDir = new File(melonDir);
        if(!fmelonDir.exists()) {
    		if (!fmelonDir.mkdirs()) {
        		Log.e(LOG_TAG, "mkdir failed, melonDir="+melonDir);
    		}
    	}
        
        // create account folder
        accountPath = melonBasePath + account;
        // With an empty account, accountPath equals the base path, so account data lands directly
        // in the melon folder.
        if (account.isEmpty()) {
        	Log.e(LOG_TAG, "account is empty, accountPath="+accountPath);
        }
        File fmelonAccountDir = new File(accountPath);
        if (!fmelonAccountDir.exists()) {
    		if (!fmelonAccountDir.mkdirs()) {
        		Log.e(LOG_TAG, "mkdir failed, accountDir="+fmelonAccountDir);
    		}
    	}
	}
	
	/**
	 * An empty folder resolves to accountPath/fileName, any other to accountPath/folder/fileName.
	 * For example, folder "a" and file "b.jpeg" give <accountPath>/a/b.jpeg. The read and write
	 * methods below use the same rule.
	 */
	public boolean isFileExist(String folder, String fileName)
	{
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        String filePath = folderPath + fileName;
		File file = new File(filePath);
		return file.exists();
	}
	
	public String getAccountPath()
	{
		return accountPath;
	}
	
	/**
	 * Returns true only for a directory, so a regular file at that path gives false.
	 */
	public boolean isDirectoryExist(String folder, String subDirectoryName)
	{
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        String dirPath = folderPath + subDirectoryName;
    	Log.d(LOG_TAG, "dirPath="+dirPath);
        
		File file = new File(dirPath);
		return file.isDirectory();
	}

	/**
	 * Returns an absolute path with no trailing separator. For example, "g1" gives
	 * <accountPath>/my_photo_groups/g1/uploading, the shape that moveUploadingPhoto's parsing
	 * expects.
	 */
	public String generateMyPhotoGroupUploadingPath(String photoGroupName) 
	{
		String uploadingPath = accountPath + File.separator + "my_photo_groups" 
			+ File.separator + photoGroupName + File.separator + "uploading";
		
		return uploadingPath;
	}
	
	/**
	 * Creates the folder if needed and writes the bitmap as a JPEG at quality 100. The result is
	 * true only when compress, flush and close all succeed.
	 */
	public boolean writePhoto(String folder, String fileName, Bitmap bitmap) 
	{
		boolean success = false;
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        File fileDir = new File(folderPath);
        if (!fileDir.exists()){
           	fileDir.mkdirs();
        }
        String photoPath = folderPath + fileName;
        
        File file =new File(photoPath);
        try {
        	FileOutputStream out = new FileOutputStream(file);
        	Log.d(LOG_TAG, "bitmap="+bitmap+", out="+out);
        	// If compress returns false, success stays false and the method reports failure.
        	if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
        		try {
        			out.flush();
        		} catch (IOException e) {
        			Log.e(LOG_TAG, "flush bitmap file failed", e);
        			return false;
        		}
        		try {
					out.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "close file failed", e);
					return false;
				}
        		success = true;
        	}
        } catch (FileNotFoundException e) {
        	Log.e(LOG_TAG, "compress bitmap failed", e);
        }
		return success;
	}
	
	/**
	 * Same steps as writePhoto but at JPEG quality 80. It is used for the ".t" thumbnail files.
	 */
	public boolean writePhotoWithThumbnail(String folder, String fileName, Bitmap bitmap) 
	{
		boolean success = false;
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        File fileDir = new File(folderPath);
        if (!fileDir.exists()){
           	fileDir.mkdirs();
        }
        String photoPath = folderPath + fileName;
        
        File file =new File(photoPath);
        try {
        	FileOutputStream out = new FileOutputStream(file);
        	if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
        		try {
        			out.flush();
        		} catch (IOException e) {
        			Log.e(LOG_TAG, "flush bitmap file failed", e);
        			return false;
        		}
        		try {
					out.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "close file failed", e);
					return false;
				}
        		success = true;
        	}
        } catch (FileNotFoundException e) {
        	Log.e(LOG_TAG, "compress bitmap failed", e);
        }
		return success;
	}

	public Bitmap readPhoto(String folder, String fileName) 
	{
		Bitmap bitmap;

		// A missing file returns null here. An undecodable file also yields null, from decodeFile
		// below.
		if (!isFileExist(folder, fileName)) {
			Log.e(LOG_TAG, "read photo not exist, accountPath="+accountPath
				+", folder="+folder
				+", fileName="+fileName);
			return null;
		}
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
    	
        String photoPath = folderPath + fileName;
        
		try {
			bitmap = BitmapFactory.decodeFile(photoPath);
		} catch (Exception e) {
    		Log.e(LOG_TAG, "decode photo file failed", e);
			return null;
		}
		Log.d(LOG_TAG, "read photo, accountPath="+accountPath
			+", folder="+folder+", fileName="+fileName);
		return bitmap;
	}

	/**
	 * Writes two re-encoded copies of the source image into the destination and leaves the source
	 * file in place. It returns false if either copy fails.
	 */
	public boolean moveUploadingPhoto(String srcFullFolderPath, String fileName, String dstFullFolderPath) 
	{
        String srcPhotoPath = srcFullFolderPath + File.separator + fileName;
        
        // save photo to destination path
        File fileDir = new File(dstFullFolderPath);
        if (!fileDir.exists()){
           	fileDir.mkdirs();
        }
        // fileName must contain a dot. Without one, lastIndexOf gives -1 and substring throws, and
        // this line is outside the try.
        String fileNamePrefix = fileName.substring(0, fileName.lastIndexOf("."));
        // For example, "IMG_1.png" becomes "IMG_1_JZQ080.jpeg". The output is always named .jpeg
        // whatever the source format.
        String dstFileName = fileNamePrefix + "_JZQ080" + ".jpeg";
    	Log.d(LOG_TAG, "moveUploadingPhoto, dstFolder="+dstFullFolderPath
			+", dstFileName="+dstFileName);
    	
       	// These lines keep only the last two segments of the absolute destination. For example,
       	// ".../my_photo_groups/g1/uploading" becomes "my_photo_groups/g1/uploading" relative to
       	// accountPath, because writePhoto adds accountPath itself.
       	String uploadingFolder = dstFullFolderPath.substring(dstFullFolderPath.lastIndexOf(File.separator)+1);
       	String fullPhotoGroupIdPath = dstFullFolderPath.substring(0, dstFullFolderPath.lastIndexOf(File.separator));
       	String photoGroupIdFolder = fullPhotoGroupIdPath.substring(fullPhotoGroupIdPath.lastIndexOf(File.separator)+1);
        uploadingFolder = "my_photo_groups" + File.separator 
        	+ photoGroupIdFolder + File.separator +  uploadingFolder;
       	Log.d(LOG_TAG, "uploadingFolder="+uploadingFolder);
       	
        // For example, "IMG_1_JZQ080.t.jpeg". moveUploadedPhotoToParentDir rebuilds this name by
        // swapping ".jpeg" for ".t.jpeg".
        String dstFileNameWithThumbnail = fileNamePrefix + "_JZQ080" 
        	+ ".t" + ".jpeg";  // used for show thumbnail image
    	Log.d(LOG_TAG, "moveUploadingPhoto, dstFolder="+dstFullFolderPath
			+", dstFileNameWithThumbnail="+dstFileNameWithThumbnail);
        
        Bitmap bm;
        boolean success = false;
		try {
			
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            opts.inJustDecodeBounds = true;
            bm = BitmapFactory.decodeFile(srcPhotoPath, opts);
            
            Log.d(LOG_TAG, "uploading photo, " 
            		+ " outHeight=" + opts.outHeight + ", outWidth=" + opts.outWidth);
	        // If either side exceeds the 1080x1920 limit, the image is downsampled to about
	        // 2,073,600 pixels. For a 4000x3000 image, 12,000,000/2,073,600 ≈ 5.79, sqrt ≈ 2.41,
	        // ceil 3, rounded up to 4, so it decodes at 1000x750.
	        if (opts.outHeight > 1920
	        		|| opts.outWidth > 1080) {
    	        int w = 1080;
    	        int h = 1920;
            	int display_pixels = w * h;
            	
            	opts.inSampleSize = computeSampleSize(opts, -1, display_pixels);
            	opts.inJustDecodeBounds = false;
            	bm = BitmapFactory.decodeFile(srcPhotoPath, opts);
        		if (null == bm) {
            		Log.e(LOG_TAG, "uploading bitmap is null, fileName=" + fileName);
            		return false;
        		}
            }
	        else {
    			// inSampleSize keeps its default here, so the image decodes at full resolution.
    			opts.inJustDecodeBounds = false;
            	bm = BitmapFactory.decodeFile(srcPhotoPath, opts);
        		if (null == bm) {
            		Log.e(LOG_TAG, "uploading bitmap is null, fileName=" + fileName);
            		return false;
        		}
	        }

        	success = writePhoto(uploadingFolder, dstFileName, bm);
            if (!success) {
            	Log.e(LOG_TAG, "moveUploadingPhoto writePhoto failed");
            	return false;
            }
	        
	        // save photo thumbnail
	        if (opts.outHeight > 150
	        		|| opts.outWidth > 150) {
    	        int w = 150;
    	        int h = 150;
            	int display_pixels = w * h;
            	
            	opts.inSampleSize = computeSampleSize(opts, -1, display_pixels);
            	opts.inJustDecodeBounds = false;
            	bm = BitmapFactory.decodeFile(srcPhotoPath, opts);
        		if (null == bm) {
            		Log.e(LOG_TAG, "uploading bitmap is null, fileName=" + fileName);
            		return false;
        		}
            }
	        else {
    			opts.inJustDecodeBounds = false;
            	bm = BitmapFactory.decodeFile(srcPhotoPath, opts);
        		if (null == bm) {
            		Log.e(LOG_TAG, "uploading bitmap is null, fileName=" + fileName);
            		return false;
        		}
	        }

        	// If this step fails, the full-size copy written above stays on disk.
        	success = writePhotoWithThumbnail(uploadingFolder, dstFileNameWithThumbnail, bm);
            if (!success) {
            	Log.e(LOG_TAG, "moveUploadingPhoto writePhotoWithThumbnail failed");
            	return false;
            }
            
		} catch (Exception e) {
			// Any runtime failure while decoding or writing ends in false rather than propagating.
			Log.e(LOG_TAG, "decode photo file failed", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Rounds the raw factor up. Values up to 8 go to the next power of two (3→4, 5→8). Larger
	 * values go to the next multiple of 8, e.g. 13 gives (13+7)/8*8 = 16.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
	{
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}
		
	/**
	 * lowerBound is the smallest factor that brings w*h/factor² under maxNumOfPixels. upperBound
	 * is the largest factor that keeps both sides at least minSideLength. A value of -1 disables
	 * either limit. Callers here always pass -1 for minSideLength, so the result is always
	 * lowerBound.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
	{
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 :
				(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 :
				(int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the limits conflict, the pixel-count limit wins, because the larger factor is
		// returned.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	/**
	 * Expects .../my_photo_groups/<group>/<dir>/<name>.jpeg. For example,
	 * ".../g1/uploading/a_JZQ080.jpeg" gives dir "uploading" and parentDir "g1". The main file is
	 * re-encoded at quality 100 into my_photo_groups/g1/a_JZQ080.jpeg, then it and a_JZQ080.t.jpeg
	 * are deleted from the uploading folder.
	 */
	public boolean moveUploadedPhotoToParentDir(String fullFilePath) 
	{
		String fullUploadingDirPath = fullFilePath.substring(0, fullFilePath.lastIndexOf(File.separator));
		String fileName = fullFilePath.substring(fullFilePath.lastIndexOf(File.separator)+1);
		String dir = fullUploadingDirPath.substring(fullUploadingDirPath.lastIndexOf(File.separator)+1);
		String fullPhotoGroupIdPath = fullUploadingDirPath.substring(0, fullUploadingDirPath.lastIndexOf(File.separator));
		String parentDir = fullPhotoGroupIdPath.substring(fullPhotoGroupIdPath.lastIndexOf(File.separator)+1);
		Log.d(LOG_TAG, "dir="+dir+", parentDir="+parentDir);
		
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeFile(fullFilePath);
		} catch (Exception e) {
			Log.e(LOG_TAG, "decode photo file failed", e);
			return false;
		}
		if (null == bm) {
			Log.e(LOG_TAG, "uploaded bitmap is null, fullFilePath=" + fullFilePath);
			return false;
		}
		
		Log.d(LOG_TAG, "moveUploadedPhotoToParentDir, fullParentDirPath="+fullPhotoGroupIdPath
			+", fileName="+fileName);
        
        boolean success = false;
    	String photoFilePath = "my_photo_groups" + File.separator + parentDir;
    	Log.d(LOG_TAG, "write photo, photoFilePath="+photoFilePath+", fileName="+fileName);
    	// The copy is written before anything is deleted, so a failed write leaves the uploading
    	// file in place.
    	success = writePhoto(photoFilePath, fileName, bm);
        if (!success) {
        	Log.e(LOG_TAG, "moveUploadedPhotoToParentDir writePhoto failed");
        	return false;
        }
        
    	// delete old photo
    	Log.d(LOG_TAG, "moveUploadedPhotoToParentDir, delete file, fullDirPath="+fullUploadingDirPath);
    	String uploadingDir = "my_photo_groups" + File.separator 
    		+ parentDir + File.separator + dir;
    	Log.d(LOG_TAG, "delete file, uploadingDir="+uploadingDir+", fileName="+fileName);
        // The file is rebuilt relative to accountPath, so fullFilePath must lie under accountPath
        // for this to delete the same file.
        success = deleteFile(uploadingDir, fileName);
        if (!success) {
        	Log.e(LOG_TAG, "moveUploadedPhotoToParentDir deleteFile failed, "
        		+ "fileName=" + fileName);
        	return false;
        }
        
        // fileName must contain ".jpeg", or substring(0, -1) throws outside any try block.
        String fileNamePrefix = fileName.substring(0, fileName.lastIndexOf(".jpeg"));
        String fileNameWithThumbnail = fileNamePrefix + ".t.jpeg";  // used for thumbnail image
    	Log.d(LOG_TAG, "moveUploadedPhotoToParentDir, delete thumbnail file, "
        		+ "fileNameWithThumbnail="+fileNameWithThumbnail);
        // A missing thumbnail makes the method return false even though the main photo was already
        // moved.
        success = deleteFile(uploadingDir, fileNameWithThumbnail);
        if (!success) {
        	Log.e(LOG_TAG, "moveUploadedPhotoToParentDir deleteFile failed, "
        		+ "fileNameWithThumbnail=" + fileNameWithThumbnail);
        	return false;
        }
        
		return true;
	}
	
    /**
     * Opens the file in append mode and creates it if it is missing. It writes UTF-8, and success
     * starts true so only an IOException turns it false.
     */
    public boolean writeFileWithAppend(String folder, String fileName, String content) 
    {
		boolean success = true;
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        File fileDir = new File(folderPath);
        if (!fileDir.exists()){
           	fileDir.mkdirs();
        }
        String filePath = folderPath + fileName;
 	   
	    try{   
		    File file = new File(filePath);
            FileOutputStream fOut = new FileOutputStream(file, true);
		    OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
		    osw.write(content);
		    osw.flush();
		    osw.close();
	    } catch(IOException e) {
	    	Log.e(LOG_TAG, "write file failed", e);
	    	success = false;
	    }
	    
	    return success;
    }
	
    /**
     * Replaces any existing content with the given bytes.
     */
    public boolean writeFile(String folder, String fileName, byte[] content) 
    {
		boolean success = false;
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        File fileDir = new File(folderPath);
        if (!fileDir.exists()){
           	fileDir.mkdirs();
        }
        String filePath = folderPath + fileName;
 	   
	    try{   
		    File file = new File(filePath);
            FileOutputStream fOut = new FileOutputStream(file);
		    fOut.write(content);
		    fOut.close();
		    success = true;
	    } catch(IOException e) {
	    	Log.e(LOG_TAG, "write file failed", e);
	    }
	    
	    return success;
    }
    
    /**
     * Replaces any existing content with the string encoded as UTF-8.
     */
    public boolean writeFile(String folder, String fileName, String content) 
    {
		boolean success = false;
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
        File fileDir = new File(folderPath);
        if (!fileDir.exists()){
           	fileDir.mkdirs();
        }
        String filePath = folderPath + fileName;
 	   
	    try{   
		    File file = new File(filePath);
            FileOutputStream fOut = new FileOutputStream(file);
		    OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
		    osw.write(content);
		    osw.flush();
		    osw.close();
		    success = true;
	    } catch(IOException e) {
	    	Log.e(LOG_TAG, "write file failed", e);
	    }
	    
	    return success;
    }
    
    /**
     * Returns null for a missing file or on a read or close error. An empty existing file gives
     * "".
     */
    public String readFile(String folder, String fileName) 
    {
    	String res = "";
    	
		if (!isFileExist(folder, fileName)) {
			Log.e(LOG_TAG, "read file not exist, accountPath="+accountPath
				+", folder="+folder
				+", fileName="+fileName);
			return null;
		}
		
		String folderPath;
    	if (!folder.isEmpty()) {
    		folderPath = accountPath + File.separator + folder + File.separator;
    	}
    	else {
    		folderPath = accountPath + File.separator;
    	}
    	
        String filePath = folderPath + fileName;
        
        FileInputStream fIn;
	    InputStreamReader isr;
	    try {
	    	File file = new File(filePath);
            fIn = new FileInputStream(file);
		    isr = new InputStreamReader(fIn, "UTF-8");
		    char[] inputBuffer = new char[READ_BLOCK_SIZE];
		    int charRead = 0; 
		    // read returns -1 at the end of the stream, which ends the loop. Only the first
		    // charRead chars of each buffer are appended.
		    while((charRead = isr.read(inputBuffer))>0) { 
		         // convert chars to a String 
		         String readString = String.copyValueOf(inputBuffer, 0, charRead); 
		         res += readString; 
		         inputBuffer = new char[READ_BLOCK_SIZE]; 
		    } 
	    } catch (IOException e) {
	    	Log.e(LOG_TAG, "read file failed", e);
	    	return null;
	    }
	    try {
	    	isr.close(); 
		    fIn.close();
	    } catch (IOException e) {
	    	Log.e(LOG_TAG, "close input stream reader failed", e);
	    	return null;
	    }
	    return res;
    }
    
    /**
     * Both paths are taken relative to accountPath. The result is the return value of
     * File.renameTo.
     */
    public boolean rename(String srcPath, String destPath) 
    {
    	String abSrcPath = accountPath + File.separator + srcPath;
    	String abDestPath = accountPath + File.separator + destPath;
    	File src = new File(abSrcPath);
    	File dest = new File(abDestPath);
    	return src.renameTo(dest);
    }
    
    /**
     * Unit steps are 1024, 1024² and 1024³, and the pattern "#.00" always shows two decimals. For
     * example, 512 gives "512.00B", 1536 gives "1.50KB", and 0 gives ".00B" because "#" drops a
     * zero integer part.
     */
    public String formatFileSize(long fileS)
    {
    	DecimalFormat df = new DecimalFormat("#.00");
    	String fileSizeString = "";
    	if (fileS < 1024) {
    		fileSizeString = df.format((double) fileS) + "B";
    	} else if (fileS < 1048576) {
    		fileSizeString = df.format((double) fileS / 1024) + "KB";
    	} else if (fileS < 1073741824) {
    		fileSizeString = df.format((double) fileS / 1048576) + "MB";
    	} else {
    		fileSizeString = df.format((double) fileS / 1073741824) + "G";
    	}
    	return fileSizeString;
    }

    /**
     * Sums the sizes of files recursively, and also adds each subdirectory entry's own length. A
     * null dir or a non-directory gives 0.
     */
    public long getDirSize(File dir) 
    {
    	if (dir == null) {
    		return 0;
    	}
    	if (!dir.isDirectory()) {
    		return 0;
    	}
    	long dirSize = 0;
    	File[] files = dir.listFiles();
    	for(File file : files) {
    		if(file.isFile()) {
    			dirSize += file.length();
    		} else if (file.isDirectory()) {
    			dirSize += file.length();
    			dirSize += getDirSize(file); // 递归调用继续统计
    		}
    	}
    	return dirSize;
    }

    /**
     * Returns free space in KB on external storage, -1 when storage is not mounted, and 0 if
     * StatFs throws. Multiplying blocks by block size before dividing keeps the KB value exact to
     * the byte.
     */
    public long getFreeDiskSpace() 
    {
    	String status = Environment.getExternalStorageState();
    	long freeSpace = 0;
    	if(status.equals(Environment.MEDIA_MOUNTED)) {
    		try {
    			File path = Environment.getExternalStorageDirectory();
    			StatFs stat = new StatFs(path.getPath());
    			long blockSize = stat.getBlockSize();
    			long availableBlocks = stat.getAvailableBlocks();
    			freeSpace = availableBlocks * blockSize/1024;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}   
    	} else {
    		return -1;
    	}
    	return freeSpace;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state.
     */
    public boolean checkSaveLocationExists()
    {
    	String sDCardStatus = Environment.getExternalStorageState();
    	boolean status;
    	if (sDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
    		status = true;
    	} else {
    		status = false;
    	}
    	return status;
    }

    /**
     * Returns directory names only, not full paths. An empty folder argument or a folder that does
     * not exist gives an empty list, and an error while listing gives null.
     */
    public List<String> getSubDirectory(String folder)
    {
    	List<String> subDirs = new ArrayList<String>();
    	
    	if (folder.equals("")) {
    		return subDirs;
    	}
    	
		String folderPath = accountPath + File.separator + folder + File.separator;
    	
    	File ParentPath = new File(folderPath);
    	if (ParentPath.isDirectory()) {
    		String[] listItem = ParentPath.list();
    		try {
    			for (int i = 0; i < listItem.length; i++ ) {
    				File curItem = new File(ParentPath.toString() + File.separator + listItem[i].toString()); 
    				if (curItem.isDirectory()) {
    					subDirs.add(curItem.getName());
    				}
    			}
		    Log.i(LOG_TAG,"getSubDirectory, "
		    	+ "folderPath="+folderPath);    		
    		} catch (Exception e) {
    			Log.e(LOG_TAG,"getSubDirectory error", e);
    			subDirs = null;
    		}
    	}
    	
    	return subDirs;
    }
    
    /**
     * Keeps regular files whose names end in ".jpeg", which includes the ".t.jpeg" thumbnails.
     * Empty-argument, missing-folder and error cases behave as in getSubDirectory.
     */
    public List<String> getFileInDir(String folder)
    {
    	List<String> files = new ArrayList<String>();
    	
    	if (folder.equals("")) {
    		return files;
    	}
    	
		String folderPath = accountPath + File.separator + folder + File.separator;
    	
    	File ParentPath = new File(folderPath);
    	if (ParentPath.isDirectory()) {
    		String[] listItem = ParentPath.list();
    		try {
    			for (int i = 0; i < listItem.length; i++ ) {
    				File curItem = new File(ParentPath.toString() + File.separator + listItem[i].toString()); 
    				if (curItem.isFile() && listItem[i].endsWith(".jpeg")) {
    					files.add(curItem.getName());
    				}
    			}
    	    	Log.i(LOG_TAG,"getFileInDir, "
    	    		+ "folderPath="+folderPath);
    		} catch (Exception e) {
    			Log.e(LOG_TAG,"getFileInDir error", e);
    			files = null;
    		}
    	}
    	return files;
    }
    
    /**
     * An empty folder returns false without deleting anything, so the account root itself is never
     * removed here. success means the loop finished without an exception; the return values of the
     * delete calls are not checked.
     */
    public boolean deleteDirectory(String folder)
    {
    	boolean success = false;
    	SecurityManager checker = new SecurityManager();
    	
    	if (!folder.equals("")) {
    		String folderPath = accountPath + File.separator + folder + File.separator;
        	File newPath = new File(folderPath);
        	checker.checkDelete(newPath.toString());
            if (newPath.isDirectory()) {
               String[] listfile = newPath.list();
               try {
                   for (int i = 0; i < listfile.length; i++) {
                       File deletedFile = new File(newPath.toString() + File.separator + listfile[i].toString());
                       if (deletedFile.isDirectory()) {
                    	   // Recurses with the path relative to accountPath, so each nested level
                    	   // is resolved from the account folder again.
                    	   deleteDirectory(folder + File.separator + listfile[i].toString());
                       }
                       else {
                           deletedFile.delete();
                           Log.i(LOG_TAG,"delete file="
                           +newPath.toString()+File.separator+listfile[i].toString());
                       }
                   }
                   // The directory is deleted only after its contents, since File.delete does not
                   // remove a non-empty directory.
                   newPath.delete();
			       Log.i(LOG_TAG,"deleteDirectory, folderPath="+folderPath);
                   success = true;
               } catch (Exception e) {
   			       Log.e(LOG_TAG,"deleteDirecotry failed, "
   			    		   + "folderPath="+folderPath, e);
               }
            }
    	}
    	return success;
    }
    
    /**
     * Unlike the other methods, an empty folder is not special-cased; java.io.File collapses the
     * resulting double separator. An empty fileName or a path that is not a regular file gives
     * false.
     */
    public boolean deleteFile(String folder, String fileName)
    {
    	boolean success = false;
    	SecurityManager checker = new SecurityManager();
    	
    	if (!fileName.equals("")) {
    		String folderPath = accountPath + File.separator + folder + File.separator;
    		String filePath = folderPath + fileName;
        	File newPath = new File(filePath);
        	checker.checkDelete(newPath.toString());
            if (newPath.isFile()) {
	            try {
			        Log.i(LOG_TAG,"deleteFile, filePath="+filePath);
	            	newPath.delete();
	            	success = true;
                } catch (SecurityException se) {
                    Log.e(LOG_TAG,"deleteFile failed, filePath="+filePath, se);
                }
            }
    	}
    	return success;
    }
}
