/*
 * Holds app-wide values: web endpoints for fetching tale content, the base URL for tale images,
 * share and store links, a contact address and the key names used in shared preferences.
 * Everything is static, and most of it is final. TAG and serverImageDir are not final, so any code
 * can reassign them at runtime. SharingHelper reads serverImageDir when it builds Facebook image
 * URLs.
 */
package com.evlevia.tales.utils;

public final class Constants {
    public static final String FCM_APP_SHARE_URL = "https://share.tales.example/app";

    public static final String GOOGLE_PLAY_APP_URL = "https://play.google.com/store/apps/details?id=com.evlevia.tales";
    public static String TAG = "TALES";
    /**
     * Becomes the path segment between the content ID and the file name in story image URLs, for
     * example TALE_RESOURCES_URL/42/hdpi/1.jpg.
     */
    public static String serverImageDir = "hdpi";

    public static final String TALE_RESOURCES_URL = "http://content.tales.example/tales/res/images";
    public static final String FETCH_TALE_ITEMS_URL = "http://content.tales.example/tales/scriptsV2/get_tale_items.php";
    public static final String FETCH_TALE_ITEM_EDITIONS = "http://content.tales.example/tales/scriptsV2/get_tale_editions.php";
    public static final String FETCH_LATEST_TALE_ITEMS_URL = "http://content.tales.example/tales/scriptsV2/get_latest_tale_items.php";
    public static final String FETCH_TALE_ITEM_DESCRIPTION = "http://content.tales.example/tales/get_tale_desc.php";
    public static final String IMAGE_CACHE_DIR = "thumbs";

    public static final String APP_VERSION_URL = "http://content.tales.example/tales/app_version.html";
    public static final String CONTACT_US_EMAIL_ADDRESS = "contact@tales.example";
    /**
     * These three are preference key names, not stored values.
     */
    public static final String SHARED_PREF_BG_PULL_SERVICE_ACTIVE = "bgPullServiceActive";
    public static final String SHARED_PREF_APP_RATING = "appRating";
    public static final String SHARED_PREF_LAST_UPDATED_DATE = "lastUpdatedDate";
}
