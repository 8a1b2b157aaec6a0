/*
 * Names disk-cache files by the MD5 of the image URI with its query string removed, so URIs that
 * differ only after '?' share one file; a '?' at index 0 leaves the URI unchanged.
 */
package com.evvidor.melonclient.imageloader;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class TrimParamFromUriMD5FileNameGenerator extends Md5FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        int pos = imageUri.indexOf('?');
        imageUri = pos > 0 ? imageUri.substring(0, pos) : imageUri;
        return super.generate(imageUri);
    }
}
