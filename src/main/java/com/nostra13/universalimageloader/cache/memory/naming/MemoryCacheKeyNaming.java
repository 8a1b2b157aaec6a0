/*
 * Declares the strategy that turns an image URI into a memory cache key.
 */
package com.nostra13.universalimageloader.cache.memory.naming;

/**
 * Generates keys for memory cache from image URIs.
 */
public interface MemoryCacheKeyNaming {

	String generate(String imageUri);

}
