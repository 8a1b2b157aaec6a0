/*
 * Computes MD5 digests as hex text for a UTF-8 string, a shortened form of that text, and the
 * whole contents of a file read through a read-only memory map.
 */
package com.evvidor.melonclient.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String HashStr(String val) {
        MessageDigest md;
        byte[] hashValue = null;
        
        try {
            md = MessageDigest.getInstance("MD5");
            // Missing MD5 or UTF-8 support is rethrown as an unchecked RuntimeException, so
            // callers never handle a checked exception.
            hashValue = md.digest(val.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", "NoSuchAlgorithmException error");
            throw new RuntimeException("not support MD5!!!", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("MD5", "UnsupportedEncodingException error");
            throw new RuntimeException("not support UTF-8!!!", e);
        }
        
        String hash128 = HexConver.byte2HexStr(hashValue, hashValue.length);
        Log.i("MD5", "hash128 computed");
        return hash128;
	}
	
	public static String Hash64Str(String val) {
		String hash128 = HashStr(val);
		// Keeps the characters of HashStr's output from index 16 to the end, which is the second
		// half when that output uses two hex digits per byte.
		String hash64 = hash128.substring(16);
		Log.i("MD5", "hash64 computed");
		return hash64;
	}
	
	public static String getMd5ByFile(File file) {		
		String value = null;
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			
			// The whole file is mapped in one call, from offset 0 to its full length.
			MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			md5.update(byteBuffer);
			
			BigInteger digestInteger = new BigInteger(1,md5.digest());
			
			// BigInteger drops leading zero digits, so this text can be shorter than 32
			// characters. Any failure along the way leaves the result null.
			value = digestInteger.toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return value;
	}
}
