package com.evvidor.melonclient.imageloader;

import com.nostra13.universalimageloader.cache.memory.naming.MemoryCacheKeyNaming;

public class TrimParamFromUriMemoryCacheKeyNaming implements MemoryCacheKeyNaming {

    @Override
    public String generate(String imageUri) {
        // Drops the query so URIs that differ only after '?' share one memory-cache entry. A '?'
        // at index 0 is kept.
        int pos = imageUri.indexOf('?');
        if (pos > 0) {
            imageUri = imageUri.substring(0, pos);
        }
        return imageUri;
    }
}
