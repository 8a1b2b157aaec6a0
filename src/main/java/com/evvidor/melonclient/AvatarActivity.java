/*
 * Lets the user pick an image as the screen's avatar and shows it in the ImageView the subclass
 * supplies. showSetAvatarDialog starts a picker activity under REQUEST_PICK_AVATAR.
 * onActivityResult takes the returned content URI and hands it to decodeAvatar. decodeAvatar reads
 * the image twice through decode, first for its bounds only and then scaled down, and the bitmap
 * goes into getAvatarView(). avatarChoiced records the success, and subclasses read it through
 * IsAvatarChoiced().
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * A screen with an avatar: showSetAvatarDialog lets the user pick an image, which is shown
 * scaled down in getAvatarView().
 */
public abstract class AvatarActivity extends Activity {
	private static final String LOG_TAG = AvatarActivity.class.getSimpleName();
	/**
	 * Ties a picker result back to onActivityResult; results under any other request code are
	 * ignored there.
	 */
	private static final int REQUEST_PICK_AVATAR = 1;
	/**
	 * A picked image is read scaled down by a power of two that keeps its shorter side at this many
	 * pixels or more.
	 */
	private static final int AVATAR_SIZE = 200;

	/**
	 * Set only after a picked image was decoded and shown; a cancelled or failed pick leaves it as
	 * it was.
	 */
	private boolean avatarChoiced = false;

	protected abstract ImageView getAvatarView();

	/**
	 * The choices of R.array.image_option: an image from the gallery, or any image file.
	 */
	protected void showSetAvatarDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.set_avatar)
				.setItems(R.array.image_option, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						// Item 0 of the dialog opens the media store's image list; any other item
						// asks for any content of an image type.
						if (which == 0) {
							intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						} else {
							intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
						}
						startActivityForResult(intent, REQUEST_PICK_AVATAR);
					}
				}).create().show();
	}

	/**
	 * Whether the user has picked an avatar on this screen.
	 */
	protected boolean IsAvatarChoiced() {
		return avatarChoiced;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, results of other requests and results without a URI end here with
		// nothing changed.
		if (requestCode != REQUEST_PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			Bitmap bitmap = decodeAvatar(data.getData());
			if (bitmap != null) {
				getAvatarView().setImageBitmap(bitmap);
				avatarChoiced = true;
			} else {
				Log.e(LOG_TAG, "picked image can not be decoded, uri=" + data.getData());
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "read picked image failed, uri=" + data.getData(), e);
		}
	}

	private Bitmap decodeAvatar(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		decode(uri, options);
		// e.g. a 3000x2000 photo is read at 1/8, 375x250
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / AVATAR_SIZE);
		options.inJustDecodeBounds = false;
		return decode(uri, options);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		// Each pass opens its own stream because the bounds pass has already consumed the first
		// one; the finally closes it even when decoding throws.
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
