/*
 * A wallpaper choice that pairs a label and a thumbnail resource with a remote file name, and
 * builds its download URL by appending that name to a fixed base.
 */
package com.pelroria.im.model;

public class BitmapWallpaper extends Wallpaper  {

  private static final String WALLPAPER_URL = "http://www.messenger.example/wallpapers/android/"; 
  
  
  public static String LOG_TAG = "BitmapWallpaper";
  
  String fileName;
  int resource;
    
  public BitmapWallpaper (int labelResource, int thumbnail, String file) {
    super(labelResource);
    resource = thumbnail;
    fileName = file;
  }
  
  public int getThumbnailResource() {
    return resource;
  }

  /**
   * Returns the URL to download the wallpaper from the web
   */
  public String getWallpaperUrl() {
    // Nothing is encoded or inserted, and the base already ends in a slash, so fileName should be
    // a bare file name such as x.jpg.
    return WALLPAPER_URL + fileName;
  }
}
