/*
 * Holds one photo's metadata and converts it to and from JSON text, with nested holders for EXIF
 * camera data, GPS data and, inside the GPS data, an address. Each class fills a HashMap with its
 * fields and turns it into JSON text through JSONObject; a nested part is built first and inserted
 * as its own JSON string, so the outer text carries it as a quoted string value. Parsing runs the
 * other way: PhotoMeta.parseFromJson reads top-level keys into its own fields and passes the EXIF
 * and GPS sub-objects to the static parseFromJson of Exif and Gps, each of which builds a fresh
 * instance; Gps passes its address sub-object on to AddressMeta the same way. All four classes are
 * Serializable, so a PhotoMeta can be serialized together with the parts it holds.
 */
package com.evvidor.melonclient.photometa;

import android.util.Log;

import com.evvidor.melonclient.utils.DateUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片元数据类,解析json数据的接口类
 * 
 */
public class PhotoMeta implements Serializable {

	/**
	 * Fixed stream version id, so serialized PhotoMeta objects stay readable across builds while
	 * the fields stay compatible; changing it makes earlier serialized data fail with
	 * InvalidClassException on reading.
	 */
	private static final long serialVersionUID = 756586033509570635L;

	/**
	 * Evaluates to "PhotoMeta"; the nested Gps and AddressMeta classes log under this same tag.
	 */
	private static final String LOG_TAG = PhotoMeta.class.getSimpleName();

	/** 文件名，含相对路径 */
	private String fileName;

	/** 文件大小 */
	private long fileSize;

	/** 缩略图文件名，含相对路径 */
	private String thumbFileName;

	/** 缩略图文件大小 */
	private long thumbFileSize;

	/** 创建时间 */
	private long createTime;

	/** 旋转角度 */
	private int orientation;

	/** 缩略图的md5 */
	private String thumbOriginalMd5;

	/** 大图的md5 */
	private String largeImageMd5;
	/**
	 * 图片：bits per channel 图片每个通道的位深（Depth）
	 */
	private int depth;

	/**
	 * 图片：ColorModel 颜色模式，RGB,CMYK,Gray等
	 */
	private String colorModel;
	/** 图片：用户描述 UserComment */
	private String userComment;

	/** EXIF信息 */
	private Exif exif;

	/** 图片：PixelHeight 图片像素高 */
	private int pixelHeight;

	/** 图片：PixelWidth 图片像素宽 */
	private int pixelWidth;

	/** 图片：DPIHeight 图片DPI高 */
	private int dplHeight;

	/** 图片：DPIWidth 图片DPI宽 */
	private int dplWidth;

	/** GPS信息 */
	private Gps gps;

	/** 构建json数据接口 */
	public String buildJson() {

		// Raw HashMap typed to Comparable so Strings and autoboxed Long, Integer and Double values
		// fit; HashMap keeps no insertion order, so the key order in the output text does not
		// follow the put calls below and readers must look keys up by name.
		Map<String, Comparable> map = new HashMap();

		// 文件名
		map.put("filename", fileName);

		// 文件大小
		map.put("file_size", fileSize);

		// 缩略图文件名
		map.put("thumb_filename", thumbFileName);

		// 缩略图文件大小
		map.put("thumb_file_size", thumbFileSize);

		// 创建时间
		map.put("create_time", createTime);

		// 旋转角度
		map.put("orientation", orientation);

		// 缩略图的md5
		map.put("thumb_original_md5", thumbOriginalMd5);

		// 大图的md5
		map.put("large_image_md5", largeImageMd5);

		// 用户描述
		map.put("UserComment", userComment);

		// EXIF信息
		if (exif != null) {
			// exif.buildJson() returns a String, so this value is the EXIF JSON text stored as a
			// quoted string, not a nested object; when exif is null the key is left out entirely.
			map.put("exif", exif.buildJson());
		}

		// ColorModel 颜色模式，RGB,CMYK,Gray等
		map.put("ColorModel", colorModel);

		// 图片每个通道的位深（Depth）
		map.put("Depth", depth);

		// DPIHeight 图片DPI高
		map.put("DPIHeight", dplHeight);

		// DPIWidth 图片DPI宽
		map.put("DPIWidth", dplWidth);

		// PixelHeight 图片像素高
		map.put("PixelHeight", pixelHeight);

		// PixelWidth 图片像素宽
		map.put("PixelWidth", pixelWidth);

		// Location信息
		if (gps != null) {
			// Same as for EXIF: the GPS part goes in as its JSON text string, and the key is
			// omitted when gps is null.
			map.put("gps", gps.buildJson());
		}

		// The map's entries are copied into the JSONObject, so the map can be dropped right after.
		JSONObject obj = new JSONObject(map);

		// Produces compact single-line JSON; every top-level scalar field is always present, with
		// 0 for unset numbers.
		return obj.toString();
	}

	/** 解析json数据接口 */
	public void parseFromJson(String josn_data) {
		// Declared outside the try only so the name is in scope there; it is not used after the
		// catch.
		JSONObject json_obj = null;
		// A single try covers every key, so the first value that cannot be converted ends parsing:
		// fields assigned before it keep their new values, fields after it keep their old ones,
		// and the caller gets no status back, only the log line.
		try {
			// Json数据分析
			json_obj = new JSONObject(josn_data);
			// Each key is guarded by has() and !isNull(), so an absent key or a JSON null leaves
			// the field as it was; because this is an instance method, calling it on an already
			// filled object merges the new keys into the existing values.
			if (json_obj.has("filename") && !json_obj.isNull("filename")) {
				String filename = json_obj.getString("filename");
				setFileName(filename);
			}

			if (json_obj.has("file_size") && !json_obj.isNull("file_size")) {
				// getLong throws JSONException when the value cannot be read as a number, which
				// jumps to the catch below.
				long file_size = json_obj.getLong("file_size");
				setFileSize(file_size);
			}

			if (json_obj.has("thumb_filename")
					&& !json_obj.isNull("thumb_filename")) {
				String thumb_filename = json_obj.getString("thumb_filename");
				setThumbFileName(thumb_filename);
			}

			if (json_obj.has("thumb_file_size")
					&& !json_obj.isNull("thumb_file_size")) {
				long thumb_file_size = json_obj.getLong("thumb_file_size");
				setThumbFileSize(thumb_file_size);
			}

			if (json_obj.has("create_time") && !json_obj.isNull("create_time")) {
				long create_time = json_obj.getLong("create_time");
				setCreateTime(create_time);
			}

			if (json_obj.has("orientation") && !json_obj.isNull("orientation")) {
				// getInt truncates a fractional number toward zero, e.g. 90.0 becomes 90 and 2.7
				// becomes 2.
				int orientation = json_obj.getInt("orientation");
				setOrientation(orientation);
			}

			if (json_obj.has("thumb_original_md5")
					&& !json_obj.isNull("thumb_original_md5")) {
				String thumb_original_md5 = json_obj
						.getString("thumb_original_md5");
				setThumbOriginalMd5(thumb_original_md5);
			}

			if (json_obj.has("large_image_md5")
					&& !json_obj.isNull("large_image_md5")) {
				String large_image_md5 = json_obj.getString("large_image_md5");
				setLargeImageMd5(large_image_md5);
			}

			if (json_obj.has("Depth") && !json_obj.isNull("Depth")) {
				int Depth = json_obj.getInt("Depth");
				setDepth(Depth);
			}

			if (json_obj.has("ColorModel") && !json_obj.isNull("ColorModel")) {
				String ColorModel = json_obj.getString("ColorModel");
				setColorModel(ColorModel);
			}

			// With the non-short-circuit & both calls always run; isNull returns true for a key
			// that is absent, so a missing key still skips this block.
			if (json_obj.has("UserComment") & !json_obj.isNull("UserComment")) {
				String userComment = json_obj.getString("UserComment");
				setUserComment(userComment);
			}

			if (json_obj.has("EXIF") && !json_obj.isNull("EXIF")) {
				// getJSONObject throws JSONException when the value is not a JSON object, for
				// example a string holding JSON text, and that ends parsing of the remaining keys.
				JSONObject json_obj_exif = json_obj.getJSONObject("EXIF");
				// Exif.parseFromJson returns null when its own parsing fails, and the setter below
				// then replaces any EXIF data held before with null.
				Exif exif = Exif.parseFromJson(json_obj_exif);
				setExif(exif);
			}

			if (json_obj.has("PixelHeight") && !json_obj.isNull("PixelHeight")) {
				int PixelHeight = json_obj.getInt("PixelHeight");
				setPixelHeight(PixelHeight);
			}

			if (json_obj.has("PixelWidth") && !json_obj.isNull("PixelWidth")) {
				int PixelWidth = json_obj.getInt("PixelWidth");
				setPixelWidth(PixelWidth);
			}

			if (json_obj.has("DPIHeight") && !json_obj.isNull("DPIHeight")) {
				int DPIHeight = json_obj.getInt("DPIHeight");
				setDplHeight(DPIHeight);
			}

			if (json_obj.has("DPIWidth") && !json_obj.isNull("DPIWidth")) {
				int DPIWidth = json_obj.getInt("DPIWidth");
				setDplWidth(DPIWidth);
			}

			if (json_obj.has("GPS") && !json_obj.isNull("GPS")) {
				JSONObject json_obj_gps = json_obj.getJSONObject("GPS");
				// Gps.parseFromJson catches every exception itself and returns null instead, so no
				// GPS failure reaches the catch below; a null result clears any earlier gps value.
				Gps gps = Gps.parseFromJson(json_obj_gps);
				setGps(gps);
			}
		} catch (JSONException e) {
			// Logs the whole input text together with the exception at error level; nothing is
			// rethrown, so the object is left partly updated.
			Log.e(LOG_TAG, "PhotoMeta json data error, josn_data=" + josn_data,
					e);
		}
	}

	/** 设置文件名 */
	public void setFileName(String name) {
		// No validation is done; any value, null included, is stored and later written by
		// buildJson.
		this.fileName = name;
	}

	/** 获取原始文件名 */
	public String getFileName() {
		return fileName;
	}

	/** 设置文件大小 */
	public void setFileSize(long size) {
		// Stored as given; buildJson writes the number unchanged under "file_size".
		this.fileSize = size;
	}

	/** 获取文件大小 */
	public long getFileSize() {
		return fileSize;
	}

	/** 设置缩略图文件名 */
	public void setThumbFileName(String name) {
		this.thumbFileName = name;
	}

	/** 获取缩略图文件名 */
	public String getThumbFileName() {
		return thumbFileName;
	}

	/** 设置缩略图文件大小 */
	public void setThumbFileSize(long size) {
		this.thumbFileSize = size;
	}

	/** 获取缩略图文件大小 */
	public long getThumbFileSize() {
		return thumbFileSize;
	}

	/** 设置创建时间 */
	public void setCreateTime(long time) {
		// Kept as a plain long and written as a JSON number; no date conversion happens at this
		// level.
		this.createTime = time;
	}

	/** 获取创建时间 */
	public long getCreateTime() {
		return createTime;
	}

	/** 设置旋转 */
	public void setOrientation(int orientation) {
		// This orientation is independent of Exif's own orientation field; setting one never
		// updates the other.
		this.orientation = orientation;
	}

	/** 获取旋转角度 */
	public int getOrientation() {
		return orientation;
	}

	/** 设置缩略图md5 */
	public void setThumbOriginalMd5(String md5) {
		this.thumbOriginalMd5 = md5;
	}

	/** 获取缩略图md5 */
	public String getThumbOriginalMd5() {
		return thumbOriginalMd5;
	}

	/** 设置大图md5 */
	public void setLargeImageMd5(String md5) {
		this.largeImageMd5 = md5;
	}

	/** 获取大图md5 */
	public String getLargeImageMd5() {
		return largeImageMd5;
	}

	/**
	 * 设置图片bit depth
	 * 
	 * @param depth
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/** 获取图片bit depth */
	public int getDepth() {
		return depth;
	}

	/** 设置颜色模型 */
	public void setColorModel(String mod) {
		this.colorModel = mod;
	}

	/** 获取颜色模型 */
	public String getColorModel() {
		return colorModel;
	}

	/** 设置用户评论 */
	public void setUserComment(String comment) {
		this.userComment = comment;
	}

	/** 获取用户评论 */
	public String getUserComment() {
		return userComment;
	}

	/** 设置EXIF信息 */
	public void setExif(Exif exif) {
		// Stores the reference, so later changes made through that Exif object show up in this
		// PhotoMeta's buildJson output; null makes buildJson omit the "exif" key.
		this.exif = exif;
	}

	/** 获取EXIF信息 */
	public Exif getExif() {
		return exif;
	}

	/** 设置图片像素高 */
	public void setPixelHeight(int h) {
		this.pixelHeight = h;
	}

	/** 获取图片像素高 */
	public int getPixelHeight() {
		return pixelHeight;
	}

	/** 设置图片像素宽 */
	public void setPixelWidth(int w) {
		this.pixelWidth = w;
	}

	/** 获取图片像素宽 */
	public int getPixelWidth() {
		return pixelWidth;
	}

	/** 设置图片DPI高 */
	public void setDplHeight(int h) {
		// Read from and written to the "DPIHeight" key.
		this.dplHeight = h;
	}

	/** 获取图片DPI高 */
	public int getDplHeight() {
		return dplHeight;
	}

	/** 设置图片DPI宽 */
	public void setDplWidth(int w) {
		// Read from and written to the "DPIWidth" key.
		this.dplWidth = w;
	}

	/** 获取图片DPI宽 */
	public int getDplWidth() {
		return dplWidth;
	}

	/** 设置GPS信息 */
	public void setGps(Gps gps) {
		// Stores the reference, as with setExif; null makes buildJson omit the "gps" key.
		this.gps = gps;
	}

	/** 获取GPS信息 */
	public Gps getGps() {
		return gps;
	}

	/** 照片EXIF信息数据类 */
	public static class Exif implements Serializable {

		/**
		 * Separate version id for the nested EXIF class, serialized as part of a PhotoMeta.
		 */
		private static final long serialVersionUID = -2237276709337380679L;

		/**
		 * Date pattern passed to DateUtil: colon-separated date, a space, then 24-hour time, the
		 * shape EXIF uses for its date-time text.
		 */
		private static final String TIME_FORMAT = "yyyy:MM:dd HH:mm:ss";

		/** 系统原生数据：FNumber */
		private double fNumber;

		/** 系统原生数据：ExposureProgram */
		private int exposureProgram;

		/** 系统原生数据：DateTimeOriginal */
		private long originalTime;

		/** 系统原生数据：DateTimeDigitized */
		private long digitizedTime;

		/** 系统原生数据：ShutterSpeedValue */
		private double shutterSpeedValue;

		/** 系统原生数据：ApertureValue */
		private double apertureValue;

		/** 系统原生数据：BrightnessValue */
		private double brightnessValue;

		/** 系统原生数据：MeteringMode */
		private int meteringMode;

		/** 系统原生数据：Flash */
		private int flash;

		/** 系统原生数据：FocalLength */
		private double focalLength;

		/** 系统原生数据：SceneType */
		private int sceneType;

		/** 系统原生数据：extend：ExposureMode */
		private int exposureMode;

		/** 系统原生数据：extend：Orientation */
		private int orientation;

		/** 系统原生数据：extend：ResolutionUnit */
		private int resolutionUnit;

		/** 系统原生数据：extend：SceneCaptureType */
		private int sceneCaptureType;

		/** 系统原生数据：extend：Model */
		private String model;

		/** 系统原生数据：extend：Software */
		private String software;

		/** 系统原生数据：extend：YResolution */
		private double yResolution;

		/** 系统原生数据：extend：ExposureTime */
		private double exposureTime;

		/** 系统原生数据：extend：LensMake */
		private String lensMake;

		/** 系统原生数据：extend：LensModel */
		private String lensModel;

		/** 系统原生数据：extend：PixelYDimension */
		private int pixelYDimension;

		/** 系统原生数据：extend：ColorSpace */
		private int colorSpace;

		/** 系统原生数据：extend：WhiteBalance */
		private int whiteBalance;

		/** 系统原生数据：extend：XResolution */
		private int xResolution;

		/** 系统原生数据：extend：SensingMethod */
		private int sensingMethod;

		/** 系统原生数据：extend：PixelXDimension */
		private int pixelXDimension;

		/** 系统原生数据：extend：FocalLenIn35mmFilm */
		private int focalLenIn35mmFilm;

		/** 系统原生数据：extend：Make */
		private String make;

		/** 系统原生数据：extend：SubsecTimeDigitized */
		private String subsecTimeDigitized;

		/** 系统原生数据：extend：SubsecTimeOriginal */
		private String subsecTimeOriginal;

		/**
		 * Puts all 31 fields into the map whether they were set or not, so a camera value that was
		 * never parsed comes out as 0 rather than being left out.
		 */
		public String buildJson() {

			Map<String, Comparable> map = new HashMap();

			map.put("ExposureTime", exposureTime);
			map.put("LensMake", lensMake);
			map.put("BrightnessValue", brightnessValue);
			map.put("FocalLenIn35mmFilm", focalLenIn35mmFilm);
			map.put("ColorSpace", colorSpace);
			map.put("Flash", flash);
			map.put("SceneCaptureType", sceneCaptureType);
			map.put("FocalLength", focalLength);
			map.put("ShutterSpeedValue", shutterSpeedValue);
			map.put("fNumber", fNumber);
			map.put("PixelYDimension", pixelYDimension);
			map.put("ApertureValue", apertureValue);
			map.put("PixelXDimension", pixelXDimension);
			map.put("WhiteBalance", whiteBalance);
			map.put("SensingMethod", sensingMethod);
			// Both date-time entries are written as the long values that parseFromJson obtained
			// from DateUtil, not as the original date text.
			map.put("DateTimeDigitized", digitizedTime);
			map.put("ExposureProgram", exposureProgram);
			map.put("DateTimeOriginal", originalTime);
			map.put("MeteringMode", meteringMode);
			map.put("SubsecTimeOriginal", subsecTimeOriginal);
			map.put("ExposureMode", exposureMode);
			map.put("LensModel", lensModel);
			map.put("SceneType", sceneType);
			map.put("SubsecTimeDigitized", subsecTimeDigitized);
			map.put("Model", model);
			map.put("ResolutionUnit", resolutionUnit);
			map.put("YResolution", yResolution);
			map.put("XResolution", xResolution);
			map.put("Orientation", orientation);
			map.put("Software", software);
			map.put("Make", make);

			JSONObject obj = new JSONObject(map);

			return obj.toString();
		}

		/**
		 * Builds a new Exif on each call; keys not present keep the defaults 0 or null. Any
		 * JSONException turns the whole result into null, unlike PhotoMeta.parseFromJson, which
		 * keeps a partial result. Only JSONException is caught, so a null json_obj throws
		 * NullPointerException to the caller.
		 */
		public static Exif parseFromJson(JSONObject json_obj) {

			Exif exif = new Exif();

			try {
				if (json_obj.has("ExposureTime")
						&& !json_obj.isNull("ExposureTime")) {
					double ExposureTime = json_obj.getDouble("ExposureTime");
					exif.setExposureTime(ExposureTime);
				}

				if (json_obj.has("LensMake") && !json_obj.isNull("LensMake")) {
					String LensMake = json_obj.getString("LensMake");
					exif.setLensMake(LensMake);
				}

				if (json_obj.has("BrightnessValue")
						&& !json_obj.isNull("BrightnessValue")) {
					double BrightnessValue = json_obj
							.getDouble("BrightnessValue");
					exif.setBrightnessValue(BrightnessValue);
				}

				if (json_obj.has("FocalLenIn35mmFilm")
						&& !json_obj.isNull("FocalLenIn35mmFilm")) {
					// Read with getInt, so a fractional value is truncated before it is stored.
					int FocalLenIn35mmFilm = json_obj
							.getInt("FocalLenIn35mmFilm");
					exif.setFocalLenIn35mmFilm(FocalLenIn35mmFilm);
				}

				if (json_obj.has("ColorSpace")
						&& !json_obj.isNull("ColorSpace")) {
					int ColorSpace = json_obj.getInt("ColorSpace");
					exif.setColorSpace(ColorSpace);
				}

				if (json_obj.has("Flash") && !json_obj.isNull("Flash")) {
					int Flash = json_obj.getInt("Flash");
					exif.setFlash(Flash);
				}

				if (json_obj.has("SceneCaptureType")
						&& !json_obj.isNull("SceneCaptureType")) {
					int SceneCaptureType = json_obj.getInt("SceneCaptureType");
					exif.setSceneCaptureType(SceneCaptureType);
				}

				if (json_obj.has("ResolutionUnit")
						&& !json_obj.isNull("ResolutionUnit")) {
					int ResolutionUnit = json_obj.getInt("ResolutionUnit");
					exif.setResolutionUnit(ResolutionUnit);
				}

				if (json_obj.has("FocalLength")
						&& !json_obj.isNull("FocalLength")) {
					double FocalLength = json_obj.getDouble("FocalLength");
					exif.setFocalLength(FocalLength);
				}

				if (json_obj.has("ShutterSpeedValue")
						&& !json_obj.isNull("ShutterSpeedValue")) {
					double ShutterSpeedValue = json_obj
							.getDouble("ShutterSpeedValue");
					exif.setShutterSpeedValue(ShutterSpeedValue);
				}

				if (json_obj.has("FNumber") && !json_obj.isNull("FNumber")) {
					double FNumber = json_obj.getDouble("FNumber");
					exif.setFNumber(FNumber);
				}

				if (json_obj.has("YResolution")
						&& !json_obj.isNull("YResolution")) {
					// Read with getInt although the field is a double, so 72.5 is truncated to 72
					// and then widened back to 72.0 by the setter.
					int YResolution = json_obj.getInt("YResolution");
					exif.setYResolution(YResolution);
				}

				if (json_obj.has("PixelYDimension")
						&& !json_obj.isNull("PixelYDimension")) {
					int PixelYDimension = json_obj.getInt("PixelYDimension");
					exif.setPixelYDimension(PixelYDimension);
				}

				if (json_obj.has("ApertureValue")
						&& !json_obj.isNull("ApertureValue")) {
					double ApertureValue = json_obj.getDouble("ApertureValue");
					exif.setApertureValue(ApertureValue);
				}

				if (json_obj.has("XResolution")
						&& !json_obj.isNull("XResolution")) {
					// Stored in an int field, unlike YResolution, which is a double.
					int XResolution = json_obj.getInt("XResolution");
					exif.setXResolution(XResolution);
				}

				if (json_obj.has("PixelXDimension")
						&& !json_obj.isNull("PixelXDimension")) {
					int PixelXDimension = json_obj.getInt("PixelXDimension");
					exif.setPixelXDimension(PixelXDimension);
				}

				if (json_obj.has("Orientation")
						&& !json_obj.isNull("Orientation")) {
					int Orientation = json_obj.getInt("Orientation");
					exif.setOrientation(Orientation);
				}

				if (json_obj.has("WhiteBalance")
						&& !json_obj.isNull("WhiteBalance")) {
					int WhiteBalance = json_obj.getInt("WhiteBalance");
					exif.setWhiteBalance(WhiteBalance);
				}

				if (json_obj.has("SensingMethod")
						&& !json_obj.isNull("SensingMethod")) {
					int SensingMethod = json_obj.getInt("SensingMethod");
					exif.setSensingMethod(SensingMethod);
				}

				if (json_obj.has("DateTimeDigitized")
						&& !json_obj.isNull("DateTimeDigitized")) {
					String DateTimeDigitized = json_obj
							.getString("DateTimeDigitized");
					// DateUtil turns the text into a long using TIME_FORMAT; only the long is
					// kept, so the original text cannot be recovered from this object.
					long time = DateUtil.convertDateTimeToTimestamp(
							DateTimeDigitized, TIME_FORMAT);
					exif.setDigitizedTime(time);
				}

				if (json_obj.has("ExposureProgram")
						&& !json_obj.isNull("ExposureProgram")) {
					int ExposureProgram = json_obj.getInt("ExposureProgram");
					exif.setExposureProgram(ExposureProgram);
				}

				if (json_obj.has("Software") && !json_obj.isNull("Software")) {
					String Software = json_obj.getString("Software");
					exif.setSoftware(Software);
				}

				if (json_obj.has("DateTimeOriginal")
						&& !json_obj.isNull("DateTimeOriginal")) {
					String DateTimeOriginal = json_obj
							.getString("DateTimeOriginal");
					long time = DateUtil.convertDateTimeToTimestamp(
							DateTimeOriginal, TIME_FORMAT);
					// Converted the same way as DateTimeDigitized; the sub-second part is kept
					// separately as text in SubsecTimeOriginal and is not added to this long.
					exif.setOriginalTime(time);
				}

				if (json_obj.has("MeteringMode")
						&& !json_obj.isNull("MeteringMode")) {
					int MeteringMode = json_obj.getInt("MeteringMode");
					exif.setMeteringMode(MeteringMode);
				}

				if (json_obj.has("SubsecTimeOriginal")
						&& !json_obj.isNull("SubsecTimeOriginal")) {
					String SubsecTimeOriginal = json_obj
							.getString("SubsecTimeOriginal");
					exif.setSubsecTimeOriginal(SubsecTimeOriginal);
				}

				if (json_obj.has("ExposureMode")
						&& !json_obj.isNull("ExposureMode")) {
					int ExposureMode = json_obj.getInt("ExposureMode");
					exif.setExposureMode(ExposureMode);
				}

				if (json_obj.has("Model") && !json_obj.isNull("Model")) {
					String Model = json_obj.getString("Model");
					exif.setModel(Model);
				}

				if (json_obj.has("LensModel") && !json_obj.isNull("LensModel")) {
					String LensModel = json_obj.getString("LensModel");
					exif.setLensModel(LensModel);
				}

				if (json_obj.has("SceneType") && !json_obj.isNull("SceneType")) {
					int SceneType = json_obj.getInt("SceneType");
					exif.setSceneType(SceneType);
				}

				if (json_obj.has("Make") && !json_obj.isNull("Make")) {
					String Make = json_obj.getString("Make");
					exif.setMake(Make);
				}

				if (json_obj.has("SubsecTimeDigitized")
						&& !json_obj.isNull("SubsecTimeDigitized")) {
					String SubsecTimeDigitized = json_obj
							.getString("SubsecTimeDigitized");
					exif.setSubsecTimeDigitized(SubsecTimeDigitized);
				}
			} catch (JSONException e) {
				// Passing null as the tag sends this line to the log with no tag and drops the
				// exception details.
				Log.e(null, "exif parse from json failed");
				// Discards everything parsed so far, so callers see either a fully parsed Exif or
				// null.
				exif = null;
			}

			return exif;
		}

		public void setExposureTime(double time) {
			this.exposureTime = time;
		}

		public double getExposureTime() {
			return this.exposureTime;
		}

		public void setLensMake(String makeName) {
			this.lensMake = makeName;
		}

		public String getLensMake() {
			return this.lensMake;
		}

		public void setBrightnessValue(double v) {
			this.brightnessValue = v;
		}

		public double getBrightnessValue() {
			return this.brightnessValue;
		}

		public void setFocalLenIn35mmFilm(int FocalLenIn35mmFilm) {
			this.focalLenIn35mmFilm = FocalLenIn35mmFilm;
		}

		public int getFocalLenIn35mmFilm() {
			return this.focalLenIn35mmFilm;
		}

		public void setColorSpace(int ColorSpace) {
			this.colorSpace = ColorSpace;
		}

		public int getColorSpace() {
			return this.colorSpace;
		}

		public void setFlash(int flash) {
			this.flash = flash;
		}

		public int getFlash() {
			return this.flash;
		}

		public void setSceneCaptureType(int SceneCaptureType) {
			this.sceneCaptureType = SceneCaptureType;
		}

		public int getSceneCaptureType() {
			return this.sceneCaptureType;
		}

		public void setResolutionUnit(int ResolutionUnit) {
			this.resolutionUnit = ResolutionUnit;
		}

		public int getResolutionUnit() {
			return this.resolutionUnit;
		}

		public void setFocalLength(double FocalLength) {
			this.focalLength = FocalLength;
		}

		public double getFocalLength() {
			return this.focalLength;
		}

		public void setShutterSpeedValue(double ShutterSpeedValue) {
			this.shutterSpeedValue = ShutterSpeedValue;
		}

		public double getShutterSpeedValue() {
			return this.shutterSpeedValue;
		}

		public void setFNumber(double FNumber) {
			this.fNumber = FNumber;
		}

		public double getFNumber() {
			return this.fNumber;
		}

		/**
		 * Takes a double, while setXResolution takes an int.
		 */
		public void setYResolution(double YResolution) {
			this.yResolution = YResolution;
		}

		public double getYResolution() {
			return this.yResolution;
		}

		public void setPixelYDimension(int PixelYDimension) {
			this.pixelYDimension = PixelYDimension;
		}

		public int getPixelYDimension() {
			return this.pixelYDimension;
		}

		public void setApertureValue(double ApertureValue) {
			this.apertureValue = ApertureValue;
		}

		public double getApertureValue() {
			return this.apertureValue;
		}

		public void setXResolution(int XResolution) {
			this.xResolution = XResolution;
		}

		public int getXResolution() {
			return this.xResolution;
		}

		public void setPixelXDimension(int PixelXDimension) {
			this.pixelXDimension = PixelXDimension;
		}

		public int getPixelXDimension() {
			return this.pixelXDimension;
		}

		public void setOrientation(int Orientation) {
			this.orientation = Orientation;
		}

		public int getOrientation() {
			return this.orientation;
		}

		public void setWhiteBalance(int WhiteBalance) {
			this.whiteBalance = WhiteBalance;
		}

		public int getWhiteBalance() {
			return this.whiteBalance;
		}

		public void setSensingMethod(int SensingMethod) {
			this.sensingMethod = SensingMethod;
		}

		public int getSensingMethod() {
			return this.sensingMethod;
		}

		/**
		 * Expects the long produced by DateUtil in parseFromJson; buildJson writes it back under
		 * "DateTimeDigitized".
		 */
		public void setDigitizedTime(long DigitizedTime) {
			this.digitizedTime = DigitizedTime;
		}

		public long getDigitizedTime() {
			return this.digitizedTime;
		}

		public void setExposureProgram(int exposureProgram) {
			this.exposureProgram = exposureProgram;
		}

		public int getExposureProgram() {
			return this.exposureProgram;
		}

		public void setSoftware(String software) {
			this.software = software;
		}

		public String getSoftware() {
			return this.software;
		}

		/**
		 * Same rule as setDigitizedTime, for "DateTimeOriginal".
		 */
		public void setOriginalTime(long orginalTime) {
			this.originalTime = orginalTime;
		}

		public long getOriginalTime() {
			return this.originalTime;
		}

		public void setMeteringMode(int MeteringMode) {
			this.meteringMode = MeteringMode;
		}

		public int getMeteringMode() {
			return this.meteringMode;
		}

		/**
		 * Kept as raw text; it is never combined with originalTime.
		 */
		public void setSubsecTimeOriginal(String SubsecTimeOriginal) {
			this.subsecTimeOriginal = SubsecTimeOriginal;
		}

		public String getSubsecTimeOriginal() {
			return this.subsecTimeOriginal;
		}

		public void setExposureMode(int ExposureMode) {
			this.exposureMode = ExposureMode;
		}

		public int getExposureMode() {
			return this.exposureMode;
		}

		public void setModel(String Model) {
			this.model = Model;
		}

		public String getModel() {
			return this.model;
		}

		public void setLensModel(String LensModel) {
			this.lensModel = LensModel;
		}

		public String getLensModel() {
			return this.lensModel;
		}

		public void setSceneType(int SceneType) {
			this.sceneType = SceneType;
		}

		public int getSceneType() {
			return this.sceneType;
		}

		public void setMake(String Make) {
			this.make = Make;
		}

		public String getMake() {
			return this.make;
		}

		public void setSubsecTimeDigitized(String SubsecTimeDigitized) {
			this.subsecTimeDigitized = SubsecTimeDigitized;
		}

		public String getSubsecTimeDigitized() {
			return this.subsecTimeDigitized;
		}
	}

	/** GPS数据类 */
	public static class Gps implements Serializable {

		/**
		 * Version id for the nested GPS class, serialized inside a PhotoMeta.
		 */
		private static final long serialVersionUID = -1151250340426999165L;

		/** 高程关于海平面的参考 */
		private int altitudeRef;

		/** 图片方向 */
		private double imgDirection;

		/** 纬度 */
		private double latitude;

		/** 图片方向参考 */
		private String imgDirectionRef;

		/** 纬度参考（南/北） */
		private String latitudeRef;

		/** GPS产生的日期 */
		private String dateStamp;

		/** 经度参考（西/东） */
		private String longitudeRef;

		/** 高程 */
		private double altitude;

		/** 经度 */
		private double longitude;

		/** 根据经纬度反解出来的位置信息 */
		private AddressMeta addressMeta;

		/** GPS产生的时间戳 */
		private String timeStamp;

		/**
		 * Writes ten scalar entries plus the optional address; every scalar is written even when
		 * unset, so missing coordinates come out as 0.0.
		 */
		public String buildJson() {
			Map<String, Comparable> map = new HashMap();

			map.put("AltitudeRef", altitudeRef);
			map.put("ImgDirection", imgDirection);
			map.put("Latitude", latitude);
			map.put("ImgDirectionRef", imgDirectionRef);
			map.put("LatitudeRef", latitudeRef);
			map.put("DateStamp", dateStamp);
			map.put("LongitudeRef", longitudeRef);
			map.put("Altitude", altitude);
			map.put("Longitude", longitude);
			map.put("TimeStamp", timeStamp);

			if (addressMeta != null) {
				// As with the outer classes, the address goes in as its JSON text string and is
				// left out when addressMeta is null.
				map.put("addressMeta", addressMeta.buildJson());
			}

			// JSON keys are case-sensitive, so "timeStamp" is a separate entry from "TimeStamp"
			// and the output carries the same value under both keys.
			map.put("timeStamp", timeStamp);

			JSONObject obj = new JSONObject(map);
			return obj.toString();
		}

		/**
		 * Catches Exception rather than only JSONException, so runtime failures such as a null
		 * json_obj also produce a null result instead of an exception.
		 */
		public static Gps parseFromJson(JSONObject json_obj) {

			Gps gps = new Gps();

			try {
				if (json_obj.has("AltitudeRef")
						&& !json_obj.isNull("AltitudeRef")) {
					int AltitudeRef = json_obj.getInt("AltitudeRef");
					gps.setAltitudeRef(AltitudeRef);
				}

				if (json_obj.has("ImgDirection")
						&& !json_obj.isNull("ImgDirection")) {
					double ImgDirection = json_obj.getDouble("ImgDirection");
					gps.setImgDirection(ImgDirection);
				}

				if (json_obj.has("Latitude") && !json_obj.isNull("Latitude")) {
					double Latitude = json_obj.getDouble("Latitude");
					gps.setLatitude(Latitude);
				}

				if (json_obj.has("ImgDirectionRef")
						&& !json_obj.isNull("ImgDirectionRef")) {
					String ImgDirectionRef = json_obj
							.getString("ImgDirectionRef");
					gps.setImgDirectionRef(ImgDirectionRef);
				}

				if (json_obj.has("LatitudeRef")
						&& !json_obj.isNull("LatitudeRef")) {
					String LatitudeRef = json_obj.getString("LatitudeRef");
					gps.setLatitudeRef(LatitudeRef);
				}

				// DateStamp and TimeStamp stay as text; no date conversion is done here, unlike
				// the EXIF times.
				if (json_obj.has("DateStamp") && !json_obj.isNull("DateStamp")) {
					String DateStamp = json_obj.getString("DateStamp");
					gps.setDateStamp(DateStamp);
				}

				if (json_obj.has("LongitudeRef")
						&& !json_obj.isNull("LongitudeRef")) {
					String LongitudeRef = json_obj.getString("LongitudeRef");
					gps.setLongitudeRef(LongitudeRef);
				}

				if (json_obj.has("Altitude") && !json_obj.isNull("Altitude")) {
					double Altitude = json_obj.getDouble("Altitude");
					gps.setAltitude(Altitude);
				}

				if (json_obj.has("Longitude") && !json_obj.isNull("Longitude")) {
					double Longitude = json_obj.getDouble("Longitude");
					gps.setLongitude(Longitude);
				}

				if (json_obj.has("AddressMeta")
						&& !json_obj.isNull("AddressMeta")) {
					JSONObject json_obj_address_meta = json_obj
							.getJSONObject("AddressMeta");
					// AddressMeta.parseFromJson returns null on failure, which leaves addressMeta
					// null, and buildJson then omits the address.
					AddressMeta addressMetaTemp = AddressMeta
							.parseFromJson(json_obj_address_meta);
					gps.setAddressMeta(addressMetaTemp);
				}

				if (json_obj.has("TimeStamp") && !json_obj.isNull("TimeStamp")) {
					String TimeStamp = json_obj.getString("TimeStamp");
					gps.setTimeStamp(TimeStamp);
				}
			} catch (Exception e) {
				// Logged at debug level; the caller only sees the null result.
				Log.d(LOG_TAG, "gps parse from json failed");
				gps = null;
			}
			return gps;
		}

		public void setAltitudeRef(int altitudeRef) {
			this.altitudeRef = altitudeRef;
		}

		public int getAltitudeRef() {
			return this.altitudeRef;
		}

		public void setImgDirection(double imgDirection) {
			this.imgDirection = imgDirection;
		}

		public double getImgDirection() {
			return this.imgDirection;
		}

		/**
		 * Latitude and LatitudeRef are stored independently; nothing here checks the range or
		 * reconciles a signed value with the reference text.
		 */
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLatitude() {
			return this.latitude;
		}

		public void setImgDirectionRef(String imgDirectionRef) {
			this.imgDirectionRef = imgDirectionRef;
		}

		public String getImgDirectionRef() {
			return this.imgDirectionRef;
		}

		public void setLatitudeRef(String latitudeRef) {
			this.latitudeRef = latitudeRef;
		}

		public String getLatitudeRef() {
			return this.latitudeRef;
		}

		public void setDateStamp(String dateStamp) {
			this.dateStamp = dateStamp;
		}

		public String getDateStamp() {
			return this.dateStamp;
		}

		public void setLongitudeRef(String longitudeRef) {
			this.longitudeRef = longitudeRef;
		}

		public String getLongitudeRef() {
			return this.longitudeRef;
		}

		public void setAltitude(double altitude) {
			this.altitude = altitude;
		}

		public double getAltitude() {
			return this.altitude;
		}

		/**
		 * Stored without range checks, the same as latitude.
		 */
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public double getLongitude() {
			return this.longitude;
		}

		public void setAddressMeta(AddressMeta meta) {
			this.addressMeta = meta;
		}

		public AddressMeta getAddressMeta() {
			// Returns null when no address was parsed or set.
			return this.addressMeta;
		}

		public void setTimeStamp(String timeStamp) {
			this.timeStamp = timeStamp;
		}

		public String getTimeStamp() {
			return this.timeStamp;
		}

		/** 位置信息 */
		public static class AddressMeta implements Serializable {

			/**
			 * Version id for the address class, serialized inside Gps.
			 */
			private static final long serialVersionUID = -8798519341553016116L;

			/** 街道（小区） */
			private String street = "";

			/** 国家代码 */
			private String countryCode = "";

			/** 城市 */
			private String city = "";

			/** 当前定位点的名称 */
			private String name = "";

			/** 所属区县 */
			private String subLocality = "";

			/** 所属国家 */
			private String country = "";

			/** 有可能是小区，或者是具体的位置 */
			private String thoroughfare = "";

			/** 所属省份 */
			private String state = "";

			/**
			 * The fields start as empty strings, so unset parts of the address are written as ""
			 * rather than omitted; all eight fields are always present.
			 */
			public String buildJson() {

				Map<String, Comparable> map = new HashMap();

				map.put("street", street);
				map.put("countryCode", countryCode);
				map.put("city", city);
				map.put("name", name);
				map.put("subLocality", subLocality);
				map.put("country", country);
				map.put("thoroughfare", thoroughfare);
				map.put("state", state);

				JSONObject obj = new JSONObject(map);
				return obj.toString();
			}

			/**
			 * Returns a new AddressMeta; keys not present leave the empty-string defaults in
			 * place, and any exception makes the whole result null.
			 */
			public static AddressMeta parseFromJson(JSONObject json_obj) {

				AddressMeta meta = new AddressMeta();

				try {
					if (json_obj.has("Street") && !json_obj.isNull("Street")) {
						String Street = json_obj.getString("Street");
						meta.setStreet(Street);
					}

					if (json_obj.has("CountryCode")
							&& !json_obj.isNull("CountryCode")) {
						String CountryCode = json_obj.getString("CountryCode");
						meta.setCountryCode(CountryCode);
					}

					if (json_obj.has("City") && !json_obj.isNull("City")) {
						String City = json_obj.getString("City");
						meta.setCity(City);
					}

					if (json_obj.has("Name") && !json_obj.isNull("Name")) {
						String Name = json_obj.getString("Name");
						meta.setName(Name);
					}

					if (json_obj.has("SubLocality")
							&& !json_obj.isNull("SubLocality")) {
						String SubLocality = json_obj.getString("SubLocality");
						meta.setSubLocality(SubLocality);
					}

					if (json_obj.has("Country") && !json_obj.isNull("Country")) {
						String Country = json_obj.getString("Country");
						meta.setCountry(Country);
					}

					if (json_obj.has("Thoroughfare")
							&& !json_obj.isNull("Thoroughfare")) {
						String Thoroughfare = json_obj
								.getString("Thoroughfare");
						meta.setThoroughfare(Thoroughfare);
					}

					if (json_obj.has("State") && !json_obj.isNull("State")) {
						String State = json_obj.getString("State");
						meta.setState(State);
					}
				} catch (Exception e) {
					// Uses the outer PhotoMeta tag, which is reachable because the nested classes
					// are static members of the same top-level class.
					Log.e(LOG_TAG, "address meta parse from json failed");
					meta = null;
				}

				return meta;
			}

			public void setStreet(String street) {
				// Accepts null, which replaces the empty-string default, so getStreet can then
				// return null.
				this.street = street;
			}

			public String getStreet() {
				return this.street;
			}

			public void setCountryCode(String countryCode) {
				this.countryCode = countryCode;
			}

			public String getCountryCode() {
				return this.countryCode;
			}

			public void setCity(String city) {
				this.city = city;
			}

			public String getCity() {
				return this.city;
			}

			public void setName(String name) {
				// Same rule as the other setters: no check, null replaces the "" default.
				this.name = name;

			}

			public String getName() {
				return this.name;
			}

			public void setSubLocality(String subLocality) {
				this.subLocality = subLocality;
			}

			public String getSubLocality() {
				return this.subLocality;
			}

			public void setCountry(String country) {
				this.country = country;
			}

			public String getCountry() {
				return this.country;
			}

			public void setThoroughfare(String thoroughfare) {
				this.thoroughfare = thoroughfare;
			}

			public String getThoroughfare() {
				return this.thoroughfare;
			}

			public void setState(String state) {
				// Stores the value as given; buildJson writes it under "state".
				this.state = state;
			}

			public String getState() {
				return this.state;
			}

		}
	}
}
