/*
 * Holds one address-book contact: display name, phone number and the first letter of its phonetic
 * name. It is Parcelable so lists of contacts can travel between activities in intent extras.
 * Equality and hashing use only name and phone number, which is what lets other screens find a
 * contact in a list with indexOf.
 */
package com.evvidor.melonclient.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用以封装通信录中联系人的Parcelable类,实现Parcelable接口,使联系人可以在Activity间传递
 */
public class Person implements Parcelable {

	private String name;
	private String phoneNum;
	private String firstPhoneticLetter;
	
	public Person(String name, String phoneNum, String firstPhoneticLetter) {
		this.name = name;
		this.phoneNum = phoneNum;
		this.firstPhoneticLetter = firstPhoneticLetter;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setFirstPhoneticLetter(String letter) {
		this.firstPhoneticLetter = letter;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}	
	
	public String getName() {
		return name;
	}
	
	public String getFirstPhoneticLetter() {
		return firstPhoneticLetter;
	}
	
	public String getPhoneNum() {
		return phoneNum;
	}

	/**
	 * Compares ignoring case; phoneNum must not be null.
	 */
	public boolean isPhoneNumberEqual(String phoneNumber) {
		if (phoneNum.equalsIgnoreCase(phoneNumber)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Person)) {
			return false;
		}
		if (this == obj) {
			return true;
		} else {
			Person other = (Person) obj;
			// firstPhoneticLetter is ignored, so two contacts with the same name and number are
			// equal even if their letters differ. name and phoneNum must be non-null.
			if (!name.equals(other.name) || !phoneNum.equals(other.phoneNum)) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Uses the same two fields as equals: (31 + name.hashCode()) * 31 + phoneNum.hashCode(),
		// with int overflow wrapping.
		int hash = prime + name.hashCode();
		return prime * hash + phoneNum.hashCode();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in CREATOR: name, phone, letter.
		out.writeString(name);
		out.writeString(phoneNum);
		out.writeString(firstPhoneticLetter);
	}
	
	public static final Parcelable.Creator<Person> CREATOR = 
			new Parcelable.Creator<Person>() {
				public Person createFromParcel(Parcel in) {
					String pname = in.readString();
					String phoneNum = in.readString();
					String pletter = in.readString();
					return new Person(pname, phoneNum, pletter);
				}
				
				public Person[] newArray(int size) {
					return new Person[size];
				}
			};
}
