/*
 * Carries one image folder between components as a Parcelable: the folder name and the list of its
 * image paths. writeToParcel and CREATOR write and read the two fields in the same order.
 */
package com.evvidor.melonclient.selectmorepictures;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of images: its name and the paths of the images in it.
 */
public class FileTraversal implements Parcelable {
	public String fileName;
	/**
	 * Starts as an empty list, which createFromParcel fills in place.
	 */
	public List<String> fileContent = new ArrayList<String>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		// The name has to come before the list, because createFromParcel reads the two back by
		// position.
		dest.writeStringList(fileContent);
	}

	public static final Parcelable.Creator<FileTraversal> CREATOR = new Parcelable.Creator<FileTraversal>() {
		@Override
		public FileTraversal createFromParcel(Parcel source) {
			FileTraversal fileTraversal = new FileTraversal();
			fileTraversal.fileName = source.readString();
			// readStringList fills the list that the field initialiser created.
			source.readStringList(fileTraversal.fileContent);
			return fileTraversal;
		}

		@Override
		public FileTraversal[] newArray(int size) {
			return new FileTraversal[size];
		}
	};
}
