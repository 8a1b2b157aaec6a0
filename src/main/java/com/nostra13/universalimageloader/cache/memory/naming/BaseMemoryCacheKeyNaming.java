/*
 * Uses the image URI itself, unchanged, as the memory cache key, so each distinct URI string gets
 * its own entry.
 */
package com.nostra13.universalimageloader.cache.memory.naming;

/**
 * Generates keys for memory cache from image URIs.<br />
 * Implementation of default strategy for memory cache key naming.
 */
public class BaseMemoryCacheKeyNaming implements MemoryCacheKeyNaming {

	@Override
	public String generate(String imageUri) {
		return imageUri;
	}
}
