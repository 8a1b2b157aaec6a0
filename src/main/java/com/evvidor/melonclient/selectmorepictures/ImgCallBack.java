/*
 * Receives a decoded bitmap together with the ImageView it was loaded for.
 */
package com.evvidor.melonclient.selectmorepictures;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {

	 void resultImgCall(ImageView imageView,Bitmap bitmap);
}
