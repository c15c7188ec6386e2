package com.bradalix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.bradalix.app";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.4.3";
  // A JVM system property points the app at another server (tests and local runs).
  public static final String API_BASE_URL = System.getProperty("bradalix.api.url", "http://203.0.113.10:8000");
  public static final String APP_SHARE_PAGE_URL = API_BASE_URL + "/download/";
  public static final String APP_DOWNLOAD_URL = API_BASE_URL + "/download/huandao.apk";
  // The public book-metadata service that IsbnLookupHelper asks first.
  public static final String ISBN_LOOKUP_URL = System.getProperty("bradalix.isbn.url", "https://openlibrary.org");
}
