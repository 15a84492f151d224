/*
 * Collects constants shared across the app: comment status codes, connection settings, service
 * addresses and keys, and the action names used for in-app broadcasts.
 */
package ru.brivono;

/**
 * Constants common to other classes in the app.
 */

public final class CommonUtilities {

	/**
	 * Status codes are kept as strings because adapterContactCommentList compares them with equals
	 * against the statuses it shows; "0" is handled there without a constant.
	 */
	static final String COMMENT_NOTREAD = "2";
	static final String COMMENT_SEND = "1";
	static final String COMMENT_DELIVERED = "3";
	static final String COMMENT_READ = "4";

	static final int SB_CONNECT = 40;
	static final int SB_READ = 40;
	static final String PLAY_MARKET = "ru.brivono";

	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String IP_ADDRESS = "http://location-server.example/location/";
	static final String SERVER_URL = "http://location-server.example/taxi/";

	static final String YANDEX_URL = "http://geocode-maps.yandex.ru/1.x/?geocode=";
	static final String YANDEX_KEY = "YOUR_YANDEX_API_KEY";

	// GCM message broadcast Id
	static final String BROADCAST_ID = "gcmBroadcast";

	// Webservice broadcast Id
	static final String S_BROADCAST_ID = "serviceBroadcast";

	static final String RATE_URL = "http://app-rating.example/rate/";
	static final int DURATION = 1;
}
