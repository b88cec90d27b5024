/*
 * Collects string constants, grouped into nested interfaces for general fields, user, session,
 * EPG, channel configuration, channel, preferences and debug. There is no logic here. Every field
 * is implicitly public, static and final, so each value is a compile-time constant copied into the
 * classes that use it. Changing a value therefore changes what those callers read or write only
 * once they are recompiled.
 */
package com.priletra.android.tools;

public interface Keys {
	String TIME = "time";
	String ID = "id";
	String KEY = "key";
	String NAME = "name";
	String LOGO = "logo";
	String DATA = "data";
	String TYPE = "type";
	String CODE = "code";
	String MESSAGE = "message";

	interface User {
		String USERNAME = "username";
		String PWD = "pwd";
		String SALT = "salt";
		String STAT = "stat";
		String UN = "un";
		String HASH = "hash";
		String MSG = "msg";
	}

	interface Session {
		String CONNECTION_TYPE = "connection_type";
		String MAC_ADDRESS = "mac_address";
		String PLAYER_ID = "player_id";
		String LOCATION = "location";
		String ANDROID = "Android";
		String DEVICE_TYPE = "device_type";
		String DEVICE_NAME = "device_name";
		String OS_VERSION = "os_version";
		String RESOLUTION = "resolution";
		String P_SSID = "p_ssid";
		/**
		 * The value is ipaddress with no underscore, unlike the constant name IP_ADDRESS.
		 */
		String IP_ADDRESS = "ipaddress";
		String TIME_ZONE = "time_zone";
		String JNI_ = "JNI_";

		String DEVICE_ID1 = "device_id1";
	}

	interface Epg {
		String CHANNELID = "channelId";
		String STARTTIMES = "startTimes";
		String TITLE = "title";
		String START = "start";
		String END = "end";
	}

	interface ChannelCfg {
		String PIX_CHANNEL_ID = "PIX_CHANNEL_ID";
		String AQUA_CHANNEL_ID = "AQUA_CHANNEL_ID";
		String FCC_ADDRESSES = "FCC_ADDRESSES";
		String MULTICAST_IP = "MULTICAST_IP";
		String MULTICAST_PORT = "MULTICAST_PORT";
		String PIX_ADDRESSES = "PIX_ADDRESSES";
		String AQUA_ADDRESSES = "AQUA_ADDRESSES";
		String BITRATE = "BITRATE";
	}

	interface Channel {
		String MSGID = "MSGID";
		String PLAY = "PLAY";
		String STREAM_ID = "STREAM_ID";
		String PHYSICAL_SETTINGS = "physicalSettings";
		String PACKETING_SETTINGS = "packetingSettings";
		String PIX_URL = "PIX_URL";
		String LID = "lid";
		String LOGO_URL = "LOGO_URL";
		String PIX_ENABLED = "PIX_ENABLED";
	}

	interface Prefs {
		String FAVORITE = "FAVORITE";
		String CHANNEL_ID = "CHANNEL_ID";
		String URL = "URL";
		String CREDENTIALS_KEY = "CREDENTIALS_KEY";
		/**
		 * The name and the value differ: the constant is CREDENTIALS_KEY_TMP but its string is
		 * USER_CREDENTIALS_TMP, so search by value when tracing this key.
		 */
		String CREDENTIALS_KEY_TMP = "USER_CREDENTIALS_TMP";
		String USER_NAME = "USER_NAME";
		String STBPIN = "STBPIN";
		String STBCODE = "STBCODE";
		String VIBRATE = "VIBRATE";
		String KEEPSCREENON = "KEEPSCREENON";
		String APP_LANGUAGE = "APP_LANGUAGE";
		String VIDEO_TIME_SHIFT = "VIDEO_TIME_SHIFT";
		String VIDEO_QUALITY = "VIDEO_QUALITY";
		/**
		 * These last two preference values are camelCase while the others are upper case; string
		 * keys are case-sensitive, so they must be matched exactly.
		 */
		String TIMELINE = "timeLine";
		String CHANGE_DIR = "changeDir";
	}

	interface Debug {
		String DEBUG_USERS = "debugUsers";
	}
}
