/*
 * Models one photo group read from a locally stored JSON file and turns it into a tree of plain
 * serializable objects. parseFromFile reads the text through FileOperator and hands it to
 * parseFromJson, which fills the owner and group fields. It then delegates to separate parsers for
 * photos, likes (praise_list), comments and shared phones. The photo parser also builds a second,
 * grouped view: images are bucketed by calendar day of capture, then by a place string built from
 * GPS address data, then split into chunks of at most nine, each chunk becoming one timeline
 * entry. After parsing, the like and comment lists can be edited in place through the add and
 * delete methods.
 */
package com.evvidor.melonclient.photogroup;

import android.util.Log;

import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.photometa.PhotoMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one photo group and the static parsers that build it; the nested record types carry
 * per-photo, like, comment and phone data.
 */
public class PhotoGroupItem implements Serializable {
	private static final long serialVersionUID = -1503043268091247064L;
    /**
     * Chunk size for parseTimelineImages: a day-and-place bucket with 20 images becomes timeline
     * entries of 9, 9 and 2 images.
     */
    private static final int MAX_PHOTO_NUM_PER_TIME_LINE = 9;
    /**
     * 86,400,000 ms, which fits in an int; capture times are divided by it to get a day index, and
     * because epoch milliseconds count from UTC midnight, days run from midnight UTC.
     */
    private static final int MILLI_SECONDS_ONE_DAY = 24*60*60*1000;
	
	private static final String LOG_TAG = PhotoGroupItem.class.getSimpleName();

    /**
     * One photo from a photos array entry; the parser always sets id and upload time, and sets the
     * rest only when the JSON key is present and non-null, otherwise leaving them at 0 or null.
     */
    static public class ImageItem implements Serializable {
        private static final long serialVersionUID = -99227717622772530L;

    	private String id;
    	private long uploadTime;
    	private long posterId;
    	private int timelineId;
    	private String name;
    	private String url;
    	private String thumbnail_name;
    	private String thumbnail_url;
    	private PhotoMeta photoMeta;

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public long getUploadTime() {
			return uploadTime;
		}
		public void setUploadTime(long uploadTime) {
			this.uploadTime = uploadTime;
		}
        /**
         * Capture time used for day bucketing: the EXIF original time when both photoMeta and its
         * exif are present, otherwise uploadTime.
         */
        public long getImageOriginalTime() {
            if (photoMeta == null || photoMeta.getExif() == null) {
                return uploadTime; // maybe the wrong value if image doesn't include original time
            }

            return photoMeta.getExif().getOriginalTime();
        }
        /**
         * Builds a display place from the GPS address: city, sub-locality and street joined by
         * "/", then state appended after ", ", skipping empty parts; e.g. city X, empty
         * sub-locality, street Y, state Z gives "X/Y, Z". Returns "" without address data, so all
         * such photos of one day share a single place bucket.
         */
        public String getTakePlace() {
            if (photoMeta == null || photoMeta.getGps() == null
                || photoMeta.getGps().getAddressMeta() == null) {
                return "";
            }
            PhotoMeta.Gps.AddressMeta addressMeta = photoMeta.getGps().getAddressMeta();
            String takePlace = "";
            takePlace = stringJoin(takePlace, addressMeta.getCity(), "/");
            takePlace = stringJoin(takePlace, addressMeta.getSubLocality(), "/");
            takePlace = stringJoin(takePlace, addressMeta.getStreet(), "/");
            takePlace = stringJoin(takePlace, addressMeta.getState(), ", ");
            return takePlace;
        }
        /**
         * Appends srcStr to destStr, inserting the delimiter only when destStr already has text,
         * so no leading separator appears; an empty srcStr returns destStr unchanged. srcStr must
         * be non-null because isEmpty is called on it.
         */
        private String stringJoin(String destStr, String srcStr, String delimiter) {
            if (srcStr.isEmpty()) {
                return destStr;
            }

            if (!destStr.isEmpty()) {
                destStr += delimiter;
            }
            destStr += srcStr;

            return destStr;
        }
		public long getPosterId() {
			return posterId;
		}
		public void setPosterId(long posterId) {
			this.posterId = posterId;
		}
		public int getTimelineId() {
			return timelineId;
		}
		public void setTimelineId(int timelineId) {
			this.timelineId = timelineId;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getThumbnailName() {
			return thumbnail_name;
		}
		public void setThumbnailName(String thumbnail_name) {
			this.thumbnail_name = thumbnail_name;
		}
		public String getThumbnailUrl() {
			return thumbnail_url;
		}
		public void setThumbnailUrl(String thumbnail_url) {
			this.thumbnail_url = thumbnail_url;
		}
		public PhotoMeta getPhotoMeta() {
			return photoMeta;
		}
		public void setPhotoMeta(PhotoMeta photoMeta) {
			this.photoMeta = photoMeta;
		}
    }
    /**
     * Serializable wrapper that keeps the given list by reference.
     */
    static public class ImageItemList implements Serializable {
        private static final long serialVersionUID = -2588057252948507347L;

        private final List<ImageItem> images;

        public ImageItemList(List<ImageItem> images) {
            this.images = images;
        }
        public List<ImageItem> getImages() {
            return images;
        }

    }
    /**
     * One entry from praise_list.praises; createTime stays 0 when the key is absent.
     */
    static public class LikeItem implements Serializable {
        private static final long serialVersionUID = -9079910830083210328L;

        private long userId;		//LIKE人ID
        private String userPhone;	//LIKE人手机
        private String userNickName; //LIKE人昵称
        private long createTime;		//LIKE时间

        public long getUserId() {
            return userId;
        }
        public void setUserId(long userId) {
            this.userId = userId;
        }
        public String getUserPhone() {
            return userPhone;
        }
        public void setUserPhone(String userPhone) {
            this.userPhone = userPhone;
        }
        public String getUserNickName() {
            return userNickName;
        }
        public void setUserNickName(String userNickName) {
            this.userNickName = userNickName;
        }
        public long getCreateTime() {
            return createTime;
        }
        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

    }
    /**
     * One entry from comment_list.comments; id is what deleteCommentItem matches on, and isReply
     * becomes true only when the JSON had both reply_to_user_id and reply_to_phone.
     */
    static public class CommentItem implements Serializable {
        private static final long serialVersionUID = 3711022600640481118L;
        private long id;				//评论ID
        private long userId;			//评论人ID
        private String userPhone;		//评论人手机
        private String userNickName;
        private long createTime;		//评论时间
        private String comment;			//评论内容
        private boolean isReply;		//是否是回复
        private long replyUserId;		//被回复人ID
        private String replyUserPhone; 	//被回复人手机

        public long getId() {
            return id;
        }
        public void setId(long id) {
            this.id = id;
        }
        public long getUserId() {
            return userId;
        }
        public void setUserId(long userId) {
            this.userId = userId;
        }
        public String getUserPhone() {
            return userPhone;
        }
        public void setUserPhone(String userPhone) {
            this.userPhone = userPhone;
        }
        public long getCreateTime() {
            return createTime;
        }
        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }
        public String getComment() {
            return comment;
        }
        public void setComment(String comment) {
            this.comment = comment;
        }
        public boolean isReply() {
            return isReply;
        }
        public void setReply(boolean isReply) {
            this.isReply = isReply;
        }
        public long getReplyUserId() {
            return replyUserId;
        }
        public void setReplyUserId(long replyUserId) {
            this.replyUserId = replyUserId;
        }
        public String getReplyUserPhone() {
            return replyUserPhone;
        }
        public void setReplyUserPhone(String replyUserPhone) {
            this.replyUserPhone = replyUserPhone;
        }
        public String getUserNickName() {
            return userNickName;
        }
        public void setUserNickName(String userNickName) {
            this.userNickName = userNickName;
        }
    }
    /**
     * Wraps one string from shared_user_phones.phones.
     */
    static public class PhoneItem implements Serializable {
        private static final long serialVersionUID = 595795808051195357L;
        private String phoneNumber;

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
        public String getPhoneNumber() {
            return phoneNumber;
        }

    }
    /**
     * Two views of the same photos: the flat list in JSON order and the timeline grouping built
     * from it, whose chunks hold the same ImageItem instances, so a change to one image shows in
     * both.
     */
    static public class Photos implements Serializable {
        private static final long serialVersionUID = -1171695553147615307L;

        private final List<ImageItem> images;
        private final List<TimelineImageItem> timelineImages;

        public Photos(List<ImageItem> images, List<TimelineImageItem> timelineImages) {
            this.images = images;
            this.timelineImages = timelineImages;
        }

        public List<ImageItem> getImages() {
            return images;
        }
        public List<TimelineImageItem> getTimelineImages() {
            return timelineImages;
        }

    }
    /**
     * One timeline entry: a day-and-place header plus its chunk of at most nine images.
     */
    static public class TimelineImageItem implements Serializable {
        private static final long serialVersionUID = 7989880333151083847L;

        private final TimelineItem timelineItem;
        private final List<ImageItem> images;

        public TimelineImageItem(TimelineItem timelineItem, List<ImageItem> images) {
            this.timelineItem = timelineItem;
            this.images = images;
        }

        public TimelineItem getTimelineItem() {
            return timelineItem;
        }
        public List<ImageItem> getImages() {
            return images;
        }

    }
    /**
     * Header for a timeline chunk; parseTimelineImages sets only takeTime (start of the capture
     * day) and takePlace, leaving timelineId and posterId at 0.
     */
    static public class TimelineItem implements Serializable {
        private static final long serialVersionUID = -7931700162330700914L;

        private int timelineId;
        private long takeTime;
        private long posterId;
        private String takePlace;

        public int getTimelineId() {
            return timelineId;
        }
        public void setTimelineId(int timelineId) {
            this.timelineId = timelineId;
        }

        public long getPosterId() {
            return posterId;
        }
        public void setPosterId(long posterId) {
            this.posterId = posterId;
        }
        public String getTakePlace() {
            return takePlace;
        }
        public void setTakePlace(String takePlace) {
            this.takePlace = takePlace;
        }
        public long getTakeTime() {
            return takeTime;
        }
        public void setTakeTime(long takeTime) {
            this.takeTime = takeTime;
        }
    }

	private long posterId;
	private String userPhone;
	private String userNickName;

	private String albumName;
	private String photoGroupName;	//影集名称
	private String photoGroupId; //	影集ID
	private String topic;	//影集主题
	private long createTime; // 影集创建时间
	/**
	 * numAppendPhotos and the three last*Time fields are not read from JSON; they stay 0 until set
	 * through their setters.
	 */
	private int numAppendPhotos;
	private long lastPhotoTime;
	private long lastCommentTime;
	private long lastPraiseTime;

	/**
	 * Package-visible; each of these four stays null when its section fails to parse, while the
	 * rest of the group still loads.
	 */
	Photos photos;
	List<PhotoGroupItem.LikeItem> likes;
	List<PhotoGroupItem.CommentItem> comments;
	List<PhotoGroupItem.PhoneItem> phones;

	/**
	 * Raw JSON text the item was parsed from, returned by debugInfo; it is stored before parsing
	 * begins.
	 */
	private String debugJsonData;

	public String debugInfo() {
		return debugJsonData;
	}

	public void setDebugInfo(String jsonData) {
		debugJsonData = jsonData;
	}

	/**
	 * Reads the stored JSON for groupId through the account's FileOperator and parses it; returns
	 * null when the read yields null or when required group fields are missing.
	 */
	static public PhotoGroupItem parseFromFile(String userAccount, String groupId) {
		String photoGroupFileData = FileOperator.GetInstance(userAccount)
                .readFile("", groupId);
		if (photoGroupFileData == null) {
			return null;
		}

		return PhotoGroupItem.parseFromJson(photoGroupFileData);
	}
	
	/**
	 * Required keys (owner_user_id, owner_phone, photo_stream_name, photo_group_name,
	 * photo_group_id, create_time) are read with getString, which throws when a key is absent, and
	 * the catch then returns null for the whole item. Owner id and create time arrive as strings
	 * and are converted with Long.valueOf.
	 */
	static private PhotoGroupItem parseFromJson(String jsonObjData) {
		PhotoGroupItem photoGroupItem = new PhotoGroupItem();
		photoGroupItem.setDebugInfo(jsonObjData);
		try {
			JSONObject photoGroupObj = new JSONObject(jsonObjData);

			long posterId = Long.valueOf(photoGroupObj.getString("owner_user_id"));
			String userPhone = photoGroupObj.getString("owner_phone");
			String albumName = photoGroupObj.getString("photo_stream_name");
			String photoGroupName = photoGroupObj.getString("photo_group_name");
			String photoGroupId = photoGroupObj.getString("photo_group_id");
			long createTime = Long.valueOf(photoGroupObj.getString("create_time"));

			photoGroupItem.setPosterId(posterId);
			photoGroupItem.setUserPhone(userPhone);
			photoGroupItem.setAlbumName(albumName);
			photoGroupItem.setPhotoGroupName(photoGroupName);
			photoGroupItem.setPhotoGroupId(photoGroupId);
			photoGroupItem.setCreateTime(createTime);

			// Nick name and description are optional: both a missing key and a JSON null leave the
			// field null.
			if (photoGroupObj.has("owner_nick_name") && ! photoGroupObj.isNull("owner_nick_name")) {
				photoGroupItem.setUserNickName(photoGroupObj.getString("owner_nick_name"));
			}
			if (photoGroupObj.has("photo_group_descr") && ! photoGroupObj.isNull("photo_group_descr")) {
				photoGroupItem.setTopic(photoGroupObj.getString("photo_group_descr"));
			}

			// Each sub-parser catches its own JSONException and returns null, so a broken photos,
			// likes, comments or phones section nulls only that field instead of failing the
			// group.
			photoGroupItem.setPhotos(parsePhotosFromJson(photoGroupObj));
			photoGroupItem.setLikes(parseLikesFromJson(photoGroupObj));
			photoGroupItem.setComments(parseCommentsFromJson(photoGroupObj));
			photoGroupItem.setPhones(parsePhonesFromJson(photoGroupObj));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "parse photo group item exception", e);
			photoGroupItem = null;
		}
		
		return photoGroupItem;
	}

    /**
     * Expects photo_list as an object holding a photos array; returns null when photo_list is
     * absent or JSON null (isNull covers both) or when the image list fails to parse, otherwise a
     * Photos with both the flat and the timeline view.
     */
    static private Photos parsePhotosFromJson(JSONObject collectionObj) {
        Photos photos = null;
        try {
            if (collectionObj.isNull("photo_list")) {
                Log.e(LOG_TAG, "photo_list value is null");
                return null;
            }
            JSONObject photoListObj = collectionObj.getJSONObject("photo_list");
            if (photoListObj == null) {
                Log.e(LOG_TAG, "photo_list is null");
                return null;

            }
            Log.d(LOG_TAG, "photo_list=" + photoListObj.toString());

            List<PhotoGroupItem.ImageItem> images = parseImagesFromJson(photoListObj);
            if (images == null) {
                Log.e(LOG_TAG, "photos is null");
                return null;
            }

            // Grouping runs only after the whole list has parsed, so timeline chunks are built
            // from a complete image list.
            List<PhotoGroupItem.TimelineImageItem> timelineImages = parseTimelineImages(images);
            photos = new Photos(images, timelineImages);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "parse photos error", e);
        }
        return photos;
    }
    /**
     * Groups images in three levels: day index, then place string, then chunks of up to nine in
     * input order. The outer TreeMap yields days in ascending order, while places within a day
     * follow HashMap iteration order. Example: capture times 90,000,000 and 100,000,000 both give
     * day 1 (takeTime 86,400,000); if they share a place they land in one chunk, and a tenth image
     * for that day and place would open a second chunk.
     */
    static private List<TimelineImageItem> parseTimelineImages(List<ImageItem> images) {
        Map<Long, Map<String, List<List<ImageItem>>>> timelineByDayMap = new TreeMap<>();
        for(ImageItem imageItem : images) {
            // Integer division drops the time of day, so photos captured on the same day share one
            // key.
            long day = imageItem.getImageOriginalTime() / MILLI_SECONDS_ONE_DAY;
            String city = imageItem.getTakePlace();
            Map<String, List<List<ImageItem>>> timelineByCityMap = timelineByDayMap.get(day);
            if(timelineByCityMap == null) {
                timelineByCityMap = new HashMap<String, List<List<ImageItem>>>();
                timelineByDayMap.put(day, timelineByCityMap);
            }
            // A new place starts with one empty chunk, so fetching the last chunk below always
            // finds an element.
            List<List<ImageItem>> imageItemLists = timelineByCityMap.get(city);
            if(imageItemLists == null) {
                imageItemLists = new ArrayList<List<ImageItem>>();
                final List<ImageItem> imageItemList = new ArrayList<ImageItem>();
                imageItemLists.add(imageItemList);
                timelineByCityMap.put(city, imageItemLists);
            }
            List<ImageItem> imageItemList = imageItemLists.get(imageItemLists.size()-1);
            // Only the last chunk is filled; once it holds nine images a new one is opened, so
            // every earlier chunk holds exactly nine.
            if(imageItemList.size() >= MAX_PHOTO_NUM_PER_TIME_LINE) {
                imageItemList = new ArrayList<ImageItem>();
                imageItemLists.add(imageItemList);
            }
            imageItemList.add(imageItem);
        }
        List<PhotoGroupItem.TimelineImageItem> timelineImages = new ArrayList<TimelineImageItem>();
        for(Map.Entry<Long, Map<String, List<List<ImageItem>>>> dayEntry: timelineByDayMap.entrySet()) {
            // Multiplies the day index back to milliseconds, giving the start of that day rather
            // than any photo's own time.
            long takeTime = dayEntry.getKey() * MILLI_SECONDS_ONE_DAY;
            Map<String, List<List<ImageItem>>> timelineByCityMap = dayEntry.getValue();
            for(Map.Entry<String, List<List<ImageItem>>> cityEntry: timelineByCityMap.entrySet()) {
                String city = cityEntry.getKey();
                List<List<ImageItem>> imageItemLists = cityEntry.getValue();
                // Each chunk becomes its own entry with a fresh header, so one day and place can
                // yield several entries with identical headers.
                for(List<ImageItem> imageItemList: imageItemLists) {
                    final TimelineItem timelineItem = new TimelineItem();
                    timelineItem.setTakeTime(takeTime);
                    timelineItem.setTakePlace(city);
                    final TimelineImageItem timelineImageItem = new TimelineImageItem(timelineItem,
                            imageItemList);
                    timelineImages.add(timelineImageItem);
                }
            }
        }
        return timelineImages;
    }
    /**
     * Reads the photos array; each photo needs id and upload_time, and any JSONException,
     * including one from a single bad photo, makes the method return null instead of a partial
     * list. An empty array gives an empty list.
     */
    static private List<ImageItem> parseImagesFromJson(JSONObject photoGroupListObj) {
        List<ImageItem> imageItemList = new ArrayList<ImageItem>();
        try {
            JSONArray photoGroupListObjArray = photoGroupListObj.getJSONArray("photos");
            for (int j = 0; j < photoGroupListObjArray.length(); j++) {
                JSONObject photoObj = photoGroupListObjArray.getJSONObject(j);

                String photoId = photoObj.getString("id");
                long photoUploadTime = Long.valueOf(photoObj.getString("upload_time"));

                PhotoGroupItem.ImageItem oneImageItem = new PhotoGroupItem.ImageItem();
                oneImageItem.setId(photoId);
                oneImageItem.setUploadTime(photoUploadTime);
                // posterID arrives as a string and is converted with Long.valueOf, while
                // timelineID is read directly as an int.
                if (photoObj.has("posterID") && ! photoObj.isNull("posterID")) {
                    oneImageItem.setPosterId(Long.valueOf(photoObj.getString("posterID")));
                }
                if (photoObj.has("timelineID") && ! photoObj.isNull("timelineID")) {
                    oneImageItem.setTimelineId(photoObj.getInt("timelineID"));
                }
                if (photoObj.has("name") && ! photoObj.isNull("name")) {
                    oneImageItem.setName(photoObj.getString("name"));
                }
                if (photoObj.has("url") && ! photoObj.isNull("url")) {
                    oneImageItem.setUrl(photoObj.getString("url"));
                }
                if (photoObj.has("thumbnail_name") && ! photoObj.isNull("thumbnail_name")) {
                    oneImageItem.setThumbnailName(photoObj.getString("thumbnail_name"));
                }
                if (photoObj.has("thumbnail_url") && ! photoObj.isNull("thumbnail_url")) {
                    oneImageItem.setThumbnailUrl(photoObj.getString("thumbnail_url"));
                }
                // The meta object is turned back into text and parsed by PhotoMeta itself; without
                // meta, getImageOriginalTime falls back to uploadTime and getTakePlace returns an
                // empty string.
                if (photoObj.has("meta") && ! photoObj.isNull("meta")) {
                    final JSONObject photoMetaObj = photoObj.getJSONObject("meta");
                    PhotoMeta photoMeta = new PhotoMeta();
                    photoMeta.parseFromJson(photoMetaObj.toString());
                    oneImageItem.setPhotoMeta(photoMeta);
                }
                imageItemList.add(oneImageItem);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "parse photos error", e);
            return null;
        }
        return imageItemList;
    }

	/**
	 * Returns an empty list when praise_list is missing or JSON null, and null when its contents
	 * fail to parse, for example a praise without user_id or user_phone.
	 */
	static private List<PhotoGroupItem.LikeItem> parseLikesFromJson(JSONObject photoGroupObj) {
		List<PhotoGroupItem.LikeItem> likeItemList = new ArrayList<PhotoGroupItem.LikeItem>();
		try {
			if (photoGroupObj.has("praise_list") && !photoGroupObj.isNull("praise_list")) {
				JSONObject likesObj = photoGroupObj.getJSONObject("praise_list");
				JSONArray likeObjArray = likesObj.getJSONArray("praises");
				for (int j = 0; j < likeObjArray.length(); j++) {
					JSONObject likeObj = likeObjArray.getJSONObject(j);

					PhotoGroupItem.LikeItem oneLikeItem = new PhotoGroupItem.LikeItem();
					oneLikeItem.setUserId(Long.valueOf(likeObj.getString("user_id")));
					oneLikeItem.setUserPhone(likeObj.getString("user_phone"));
					if (likeObj.has("user_nick_name") && !likeObj.isNull("user_nick_name")) {
						oneLikeItem.setUserNickName(likeObj.getString("user_nick_name"));
					}
					// optLong yields 0 when the value cannot be read as a number, so a present but
					// unusable create_time gives 0 rather than an exception.
					if (likeObj.has("create_time")) {
						oneLikeItem.setCreateTime(likeObj.optLong("create_time"));
					}
					likeItemList.add(oneLikeItem);
				}
			}
		} catch (JSONException e) {
			likeItemList = null;
		}
		return likeItemList;
	}

	/**
	 * Same contract as the like parser: an empty list without comment_list and null on a parse
	 * failure, which is also logged here. Each comment needs id, user_id and user_phone.
	 */
	static private List<PhotoGroupItem.CommentItem> parseCommentsFromJson(JSONObject photoGroupObj) {
		List<PhotoGroupItem.CommentItem> commentItemList = new ArrayList<PhotoGroupItem.CommentItem>();
		try {
			if (photoGroupObj.has("comment_list") && ! photoGroupObj.isNull("comment_list")) {
				JSONObject commentsObj = photoGroupObj.getJSONObject("comment_list");
				if (commentsObj == null) {
					Log.d(LOG_TAG, "comment_list is null in PhotoGroup");
					commentItemList = null;
				} else {
					JSONArray commentObjArray = commentsObj.getJSONArray("comments");
					for (int j = 0; j < commentObjArray.length(); j++) {
						JSONObject commentObj = commentObjArray.getJSONObject(j);

						PhotoGroupItem.CommentItem oneCommentItem = new PhotoGroupItem.CommentItem();
						oneCommentItem.setId(Long.valueOf(commentObj.getString("id")));
						oneCommentItem.setUserId(Long.valueOf(commentObj.getString("user_id")));
						oneCommentItem.setUserPhone(commentObj.getString("user_phone"));
						if (commentObj.has("user_nick_name") && !commentObj.isNull("user_nick_name")) {
							oneCommentItem.setUserNickName(commentObj.getString("user_nick_name"));
						}
						if (commentObj.has("content")) {
							oneCommentItem.setComment(commentObj.getString("content"));
						}
						if (commentObj.has("create_time")) {
							oneCommentItem.setCreateTime(commentObj.optLong("create_time"));
						}
						// A reply needs both keys; with only one of them the comment is kept as a
						// plain comment and the reply fields stay at their defaults.
						if (commentObj.has("reply_to_user_id") && commentObj.has("reply_to_phone")) {
							oneCommentItem.setReply(true);
							oneCommentItem.setReplyUserId(Long.valueOf(commentObj.getString("reply_to_user_id")));
							oneCommentItem.setReplyUserPhone(commentObj.getString("reply_to_phone"));
						}
						commentItemList.add(oneCommentItem);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "parse comment failed", e);
			commentItemList = null;
		}
		
		return commentItemList;
	}

	/**
	 * Unlike the other sections, shared_user_phones is read with getJSONObject directly, which
	 * throws when the key is absent, so a group without it ends up with a null phone list;
	 * otherwise each string in phones becomes a PhoneItem.
	 */
	static private List<PhotoGroupItem.PhoneItem> parsePhonesFromJson(JSONObject photoGroupObj) {
		List<PhotoGroupItem.PhoneItem> phoneItemList = new ArrayList<PhotoGroupItem.PhoneItem>();
		try {
			JSONObject phoneListObj = photoGroupObj.getJSONObject("shared_user_phones");
			if (phoneListObj == null) {
				phoneItemList = null;
			} else {
				JSONArray phoneObjArray = phoneListObj.getJSONArray("phones");
				for (int j = 0; j < phoneObjArray.length(); j++) {
					String phone = phoneObjArray.getString(j);

					PhotoGroupItem.PhoneItem onePhoneItem = new PhotoGroupItem.PhoneItem();
					onePhoneItem.setPhoneNumber(phone);
					phoneItemList.add(onePhoneItem);
				}
			}
		} catch (JSONException e) {
			phoneItemList = null;
		}
		
		return phoneItemList;
	}


	public long getPosterId() {
		return posterId;
	}
	public void setPosterId(long posterId) {
		this.posterId = posterId;
	}
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	public String getUserNickName() {
		return userNickName;
	}
	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}
	public String getAlbumName() {
		return albumName;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public String getPhotoGroupName() {
		return photoGroupName;
	}
	public void setPhotoGroupName(String photoGroupName) {
		this.photoGroupName = photoGroupName;
	}
	public String getPhotoGroupId() {
		return photoGroupId;
	}
	public void setPhotoGroupId(String photoGroupId) {
		this.photoGroupId = photoGroupId;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
    public int getNumAppendPhotos() {
        return numAppendPhotos;
    }
    public void setNumAppendPhotos(int numAppendPhotos) {
        this.numAppendPhotos = numAppendPhotos;
    }
	public Photos getPhotos() {
		return photos;
	}
	public void setPhotos(Photos photos) {
		this.photos = photos;
	}
	public List<PhotoGroupItem.LikeItem> getLikes() {
		return likes;
	}
	public void setLikes(List<PhotoGroupItem.LikeItem> likes) {
		this.likes = likes;
	}

	/**
	 * Creates the list on first use, since parsing can leave likes null.
	 */
	public void addLikeItem(PhotoGroupItem.LikeItem likeItem) {
		if (likes == null) {
			likes = new ArrayList<PhotoGroupItem.LikeItem>();
		}
		likes.add(likeItem);
	}
	/**
	 * Removes only the first like whose userId matches, then returns; does nothing when likes is
	 * null or no entry matches.
	 */
	public void deleteLikeItem(long deletedUserId) {
		if (likes != null) {
			for (int i = 0; i < likes.size(); i++) {
				if (likes.get(i).getUserId() == deletedUserId) {
					likes.remove(i);
					return;
				}
			}
		}
	}

	public List<PhotoGroupItem.CommentItem> getComments() {
		return comments;
	}
	public void setComments(List<PhotoGroupItem.CommentItem> comments) {
		this.comments = comments;
	}
	/**
	 * Creates the list on first use like addLikeItem; new comments go to the end, after those read
	 * from JSON.
	 */
	public void addComment(PhotoGroupItem.CommentItem commentItem) {
		if (comments == null) {
			comments = new ArrayList<PhotoGroupItem.CommentItem>();
		}
		comments.add(commentItem);
	}
	/**
	 * Matches on comment id rather than object identity, so a separate CommentItem carrying the
	 * same id removes the stored one.
	 */
	public void deleteCommentItem(PhotoGroupItem.CommentItem deleteCommentItem) {
		if (comments != null) {
			for (int i = 0; i < comments.size(); i++) {
				if (comments.get(i).getId() == deleteCommentItem.getId()) {
					comments.remove(i);
				}
			}
		}
		
	}
	
	public List<PhotoGroupItem.PhoneItem> getPhones() {
		return phones;
	}
	public void setPhones(List<PhotoGroupItem.PhoneItem> phones) {
		this.phones = phones;
	}

	public long getLastPhotoTime() {
		return lastPhotoTime;
	}
	public void setLastPhotoTime(long lastPhotoTime) {
		this.lastPhotoTime = lastPhotoTime;
	}
	public long getLastCommentTime() {
		return lastCommentTime;
	}
	public void setLastCommentTime(long lastCommentTime) {
		this.lastCommentTime = lastCommentTime;
	}
	public long getLastPraiseTime() {
		return lastPraiseTime;
	}
	public void setLastPraiseTime(long lastPraiseTime) {
		this.lastPraiseTime = lastPraiseTime;
	}
}
