/*
 * An empty public class in the cache package, with no fields or methods.
 */
package com.quavirel.favoritecontactsfree.cache;

public class MyCacheBitmap {
}
