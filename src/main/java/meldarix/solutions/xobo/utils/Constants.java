/*
 * Holds app-wide constants: request codes, a preferences file name, image count limits, a
 * timestamp pattern, a topic name and path strings for a hierarchical database. The versioned
 * paths are built when the class loads, by joining private prefix and section pieces; the other
 * paths are written out in full. Every member is static final, so code reads them directly without
 * an instance.
 */
package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

@Keep
public final class Constants {

	/**
	 * Each request code here has a different value, so a result or permission callback can tell
	 * which request it is answering; reusing a value would send two results down the same branch.
	 */
	public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 1590;
	public static final int REQUEST_CODE_FINE_LOCATION_PERMISSION = 8790;
	public static final int REQUEST_CODE_FILTER_ACTIVITY = 6430;
	public static final int REQUEST_CODE_SETTINGS_ACTIVITY = 6439;
	public static final int IMAGE_REQUEST_CODE = 2811;
	public static final String DB_REF_ORDER_KEY_DATE_CREATED = "dateCreated";
	public static final String PREFS_FILENAME = "meldarix.solutions.xobo.prefs";
	/**
	 * Image caps as their names give them: four for a request, eight by default, one for a banner.
	 */
	public static final int DEFAULT_REQUEST_MAX_IMAGES_LIMIT = 4;
	public static final int DEFAULT_MAX_IMAGES_LIMIT = 8;
	public static final int DEFAULT_MAX_BANNER_IMAGE_LIMIT = 1;
	/**
	 * SimpleDateFormat pattern with a literal T between date and time, whole seconds and no zone
	 * field, so the formatter's own time zone decides how a value is read or written.
	 */
	public static final String SIMPLE_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TOPIC_XOBO = "XOBO";
	/**
	 * Version prefixes start and end with a slash, so a section name can be appended by plain
	 * concatenation.
	 */
	private static final String DB_REF_VERSION_DATA = "/v1/data/";
	private static final String DB_REF_VERSION_DATA_PRIVATE = "/v1/private/";
	/**
	 * Section names carry no slashes; the builders below add one between the section and the leaf
	 * name.
	 */
	private static final String DB_REF_PREFIX_OFFERS = "offers";
	private static final String DB_REF_PREFIX_REQUESTS = "requests";
	private static final String DB_REF_PREFIX_REAL_ESTATE = "real-estate";
	private static final String DB_REF_PREFIX_BANNERS = "banners";
	private static final String DB_REF_PREFIX_VERIFIED = "verified";
	/**
	 * Expands to /v1/data/banners/banners-users/; its partner on the next line differs only in the
	 * last segment, users-banners/. Each built path ends with a slash, so appending a key gives a
	 * child path.
	 */
	public static final String REALTIME_BANNERS_USERS = DB_REF_VERSION_DATA + DB_REF_PREFIX_BANNERS + "/" +  "banners-users/";
	public static final String REALTIME_USERS_BANNERS = DB_REF_VERSION_DATA + DB_REF_PREFIX_BANNERS + "/" + "users-banners/";
	public static final String REALTIME_OFFERS_USERS = DB_REF_VERSION_DATA + DB_REF_PREFIX_OFFERS + "/" + "offers-users/";
	public static final String REALTIME_USERS_OFFERS = DB_REF_VERSION_DATA + DB_REF_PREFIX_OFFERS + "/" + "users-offers/";
	public static final String REALTIME_REQUESTS_USERS = DB_REF_VERSION_DATA + DB_REF_PREFIX_REQUESTS + "/" + "requests-users/";
	public static final String REALTIME_USERS_REQUESTS = DB_REF_VERSION_DATA + DB_REF_PREFIX_REQUESTS + "/" + "users-requests/";
	/**
	 * Uses the section real-estate with longer leaf names, for example
	 * /v1/data/real-estate/offers-real-estate-users/.
	 */
	public static final String REALTIME_OFFERS_REAL_ESTATE_USERS = DB_REF_VERSION_DATA + DB_REF_PREFIX_REAL_ESTATE + "/" + "offers-real-estate-users/";
	public static final String REALTIME_USERS_OFFERS_REAL_ESTATE = DB_REF_VERSION_DATA + DB_REF_PREFIX_REAL_ESTATE + "/" + "users-offers-real-estate/";
	/**
	 * The only path under the private prefix, expanding to /v1/private/verified/users/.
	 */
	public static final String VERIFIED_USERS = DB_REF_VERSION_DATA_PRIVATE + DB_REF_PREFIX_VERIFIED + "/" + "users/";
	/**
	 * From here on, paths are literal and sit at the root, outside both /v1/ prefixes, each with a
	 * leading and a trailing slash.
	 */
	public static final String DB_REF_PATH_USERS = "/users/";
	public static final String DB_REF_PATH_OFFERS = "/offers/";
	public static final String DB_REF_PATH_REQUESTS = "/requests/";
	public static final String DB_REF_PATH_REAL_ESTATE_OFFERS = "/offers-real-estate/";
	public static final String DB_REF_PATH_BANNERS = "/banners/";
	public static final String DB_REF_PATH_COMMENTS_OFFERS = "/offers-comments/";
	public static final String DB_REF_PATH_COMMENTS_OFFERS_REAL_ESTATE = "/offers-real-estate-comments/";
	public static final String DB_REF_PATH_COMMENTS_REQUESTS = "/requests-comments/";
	public static final String DB_REF_PATH_COMMENTS_BANNERS = "/banners-comments/";
	public static final String DB_REF_PATH_REPORTS_OFFERS = "/reports/offers/";
	public static final String DB_REF_PATH_REPORTS_OFFERS_REAL_ESTATE = "/reports/offers-real-estate/";
	public static final String DB_REF_PATH_REPORTS_REQUESTS = "/reports/requests/";
	public static final String DB_REF_PATH_REPORTS_BANNERS = "/reports/banners/";
	/**
	 * Payment data has separate prod and dev roots; nothing in this class chooses between them.
	 */
	public static final String DB_REF_PATH_PAYMENTS_PROD = "/payments/";
	public static final String DB_REF_PATH_PAYMENTS_DEV = "/payments-dev/";
	public static final String DB_REF_NOTIFICATIONS_OFFERS_NEW_COMMENTS = "/notifications/offers/comments/";
	public static final String DB_REF_NOTIFICATIONS_REQUESTS_NEW_COMMENTS = "/notifications/requests/comments/";
	public static final String DB_REF_NOTIFICATIONS_REAL_ESTATE_OFFERS_NEW_COMMENTS = "/notifications/real-estate-offers/comments/";
}
