/*
 * Gathers the app's shared constants: a log tag, integer codes for menu positions, commands, help
 * topics and icon styles, namespaced intent action and extra-key strings, and contacts-data MIME
 * types, package names and activity names for several messaging apps. Nothing is computed beyond
 * joining strings with the package prefix.
 */
package com.quavirel.favoritecontactsfree.provider;

public class Constants {
	/**
	 * One tag shared across the app so its log lines can be filtered together.
	 */
	public static final String COMMON_TAG = "FContactFree";
	
	/**
	 * Two distinct codes, 0 and 1, for where the action menu sits relative to the panel; callers
	 * compare against these names rather than raw numbers.
	 */
	public static final int ACTION_MENU_POSITION_INSIDE_PANEL = 0;
	public static final int ACTION_MENU_POSITION_OUTSIDE_PANEL = 1;
	
	/**
	 * Command codes are consecutive from 1200, so a new command needs a value not already taken
	 * for receivers to tell the commands apart.
	 */
	public static final int COMMAND_OPEN = 1200;
	public static final int COMMAND_DELETE_FRIEND = 1201;

	/**
	 * Shared cap so every avatar check uses the same limit of 200.
	 */
	public static final int MAX_AVATAR_SIZE = 200;

	//Intent string
	public static final String PRE_STRING = "com.quavirel.favoritecontactsfree.";

	/**
	 * Each value is the prefix plus the constant's own name; for example,
	 * ACTION_STRING_CHANGE_AVATAR becomes PRE_STRING followed by "ACTION_STRING_CHANGE_AVATAR".
	 * Editing the quoted text changes the action string seen by any sender or receiver.
	 */
	public static final String ACTION_STRING_COCKTAIL_LIST_ADAPTER_CLICK = PRE_STRING + "ACTION_STRING_COCKTAIL_LIST_ADAPTER_CLICK";
	public static final String ACTION_STRING_COCKTAIL_LIST_ADAPTER_LONG_CLICK = PRE_STRING + "ACTION_STRING_COCKTAIL_LIST_ADAPTER_LONG_CLICK";
	public static final String KEY_STRING_CLICKED_ITEM_POSITION = PRE_STRING + "KEY_STRING_CLICKED_ITEM_POSITION";
	public static final String ACTION_STRING_ADD_CONTACT_FROM_PANEL = PRE_STRING + "ACTION_STRING_ADD_CONTACT_FROM_PANEL";
	public static final String ACTION_STRING_CHANGE_AVATAR = PRE_STRING + "ACTION_STRING_CHANGE_AVATAR";
	public static final String ACTION_STRING_COCKTAIL_VISIBILITY_HIDE = PRE_STRING + "ACTION_STRING_COCKTAIL_VISIBILITY_HIDE";
	public static final String ACTION_STRING_HELP_VIEW_KEYPAD = PRE_STRING + "ACTION_STRING_HELP_VIEW_KEYPAD";
	public static final String ACTION_STRING_HELP_VIEW_MENU = PRE_STRING + "ACTION_STRING_HELP_VIEW_MENU";
	public static final String ACTION_STRING_HELP_VIEW_CALL_LOG = PRE_STRING + "ACTION_STRING_HELP_VIEW_CALL_LOG";

	public static final String KEY_STRING_IS_KEYPAD_SHOWING = PRE_STRING + "KEY_STRING_IS_KEYPAD_SHOWING";

	/**
	 * Extra keys for data attached to intents; the reader must look up the same key constant the
	 * writer used, or it finds nothing.
	 */
	public static final String KEY_STRING_EXTRA_ITEM_POSITION = PRE_STRING + "KEY_STRING_EXTRA_ITEM_POSITION";
	public static final String KEY_STRING_EXTRA_MODEL = PRE_STRING + "KEY_STRING_EXTRA_MODEL";
	public static final String KEY_STRING_EXTRA_MODEL_INDEX = PRE_STRING + "KEY_STRING_EXTRA_MODEL_INDEX";
	public static final String KEY_STRING_EXTRA_UPDATE_LIST = PRE_STRING + "KEY_STRING_EXTRA_UPDATE_LIST";
	public static final String KEY_STRING_EXTRA_DELETED_FRIEND_ID_TO_LIST_FRAGMENT = PRE_STRING + "KEY_STRING_EXTRA_DELETED_FRIEND_ID_TO_LIST_FRAGMENT";
	public static final String KEY_STRING_EXTRA_COMMAND = PRE_STRING + "KEY_STRING_EXTRA_COMMAND";

	public static final String ACTION_STRING_CHANGE_LIST_SIZE = PRE_STRING + "ACTION_STRING_CHANGE_LIST_SIZE";

	
	//contact database string
	//viber
	public static final String VIBER_MIMETYPE_MESSAGE = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message";
    public static final String VIBER_MIMETYPE_CALL = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call";
    public static final String VIBER_MIMETYPE_OUT_CALL = "vnd.android.cursor.item/vnd.com.viber.voip.viber_out_call_viber";
    
    /**
     * Points at the contacts provider's data table; the data URIs for all four messaging apps hold
     * this same string.
     */
    public static final String VIBER_DATA_URI = "content://com.android.contacts/data/";

    //whatsapp
    public static final String WHATSAPP_MIMETYPE_CONVERSION = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
	public static final String WHATSAPP_MIMETYPE_VOICE_CALL = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
	public static final String WHATSAPP_MIMETYPE_VIDEO_CALL = "vnd.android.cursor.item/vnd.com.whatsapp.video.call";
	
	public static final String WHATSAPP_DATA_URI = "content://com.android.contacts/data/";

	//skype
	public static final String SKYPE_MIMETYPE_CALL = "vnd.android.cursor.item/com.skype.android.skypecall.action";
	public static final String SKYPE_MIMETYPE_CONVERSION = "vnd.android.cursor.item/com.skype.android.chat.action";
	public static final String SKYPE_MIMETYPE_VIDEO = "vnd.android.cursor.item/com.skype.android.videocall.action";
	
	public static final String SKYPE_DATA_URI = "content://com.android.contacts/data/";
	/**
	 * Package and activity names identify each app's installed components, and one app has two
	 * activity names; the store constants are web pages for the same package ids.
	 */
	public static final String SKYPE_PACKAGE_NAME = "com.skype.raider";
	public static final String SKYPE_CLASS_NAME = "com.skype.android.app.main.SplashActivity";
	public static final String SKYPE_URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=com.skype.raider";

	public static final String VIBER_PACKAGE_NAME = "com.viber.voip";
	public static final String VIBER_URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=com.viber.voip";
	public static final String VIBER_CLASS_NAME = "com.viber.voip.SystemDialogActivityPublic";
	public static final String VIBER_CLASS_NAME_2 = "com.viber.voip.WelcomeShareActivity";

	public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
	public static final String WHATSAPP_URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=com.whatsapp";
	public static final String WHATSAPP_CLASS_NAME = "com.whatsapp.accountsync.ProfileActivity";
	
	public static final String TELEGRAM_URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=org.telegram.messenger";
	
	
    public static final String PRO_VERSION_PACKAGE_NAME = "com.ehzstudios.quickcontacts7panelpro";
    
    public static final String TELEGRAM_DATA_URI = "content://com.android.contacts/data/";
    /**
     * The call and profile types hold the same string, so any row matching one matches the other.
     */
    public static final String TELEGRAM_MIMETYPE_CALL = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
    public static final String TELEGRAM_MIMETYPE_PROFILE = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";

	/**
	 * Intent extra keys and actions are built the same way as those above, with the prefix
	 * followed by the constant's name.
	 */
	public static final String KEY_STRING_EXTRA_ITEM_CONTACT_ID = PRE_STRING
			+ "KEY_STRING_EXTRA_ITEM_CONTACT_ID";
	
	public static final String ACTION_STRING_HELP_VIEW_PLUS_KEY_PAD = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_PLUS_KEY_PAD";
	/**
	 * One help-view action per keypad key, digits 0 to 9 plus asterisk and hash, each a distinct
	 * string so a single receiver can tell them apart.
	 */
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_1 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_1";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_2 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_2";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_3 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_3";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_4 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_4";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_5 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_5";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_6 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_6";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_7 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_7";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_8 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_8";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_9 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_9";
	public static final String ACTION_STRING_HELP_VIEW_DIGIT_0 = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DIGIT_0";
	public static final String ACTION_STRING_HELP_VIEW_ASTERISK = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_ASTERISK";
	public static final String ACTION_STRING_HELP_VIEW_HASHTAG = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_HASHTAG";
	/**
	 * Delete, clear, call and message actions follow the same pattern; the delete button's long
	 * click has its own action, separate from ACTION_STRING_HELP_VIEW_DELETE_KEYPAD.
	 */
	public static final String ACTION_STRING_HELP_VIEW_DELETE_KEYPAD = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_DELETE_KEYPAD";
	
	public static final String ACTION_STRING_HELP_VIEW_CLEAR_PHONE_NUMBER = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_CLEAR_PHONE_NUMBER";
	
	public static final String ACTION_STRING_HELP_VIEW_CALL = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_CALL";	
	
	public static final String ACTION_STRING_DELETE_BUTTON_KEYPAD_LONG_CLICK = PRE_STRING
			+ "ACTION_STRING_DELETE_BUTTON_KEYPAD_LONG_CLICK";
	
	public static final String ACTION_STRING_HELP_VIEW_MESSAGE = PRE_STRING
			+ "ACTION_STRING_HELP_VIEW_MESSAGE";
	
	
	public static final String KEY_STRING_EXTRA_CONTACT_NAME = PRE_STRING
			+ "KEY_STRING_EXTRA_CONTACT_NAME";
	
	public static final String KEY_STRING_EXTRA_AVATAR_CHANGE_CONTACT_ID = PRE_STRING
			+ "KEY_STRING_EXTRA_AVATAR_CHANGE_CONTACT_ID";
	
	public static final String KEY_STRING_EXTRA_COMMAND_TO_LIST_FRAGMENT = PRE_STRING
			+ "KEY_STRING_EXTRA_COMMAND_TO_LIST_FRAGMENT";
	
	public static final String KEY_STRING_IS_UPDATE_CONTACT_ASYNC_TASK_RUNNING = PRE_STRING
			+ "KEY_STRING_IS_UPDATE_CONTACT_ASYNC_TASK_RUNNING";
	
	public static final String KEY_STRING_IS_LOAD_DATA_FROM_FILE = PRE_STRING
			+ "KEY_STRING_IS_LOAD_DATA_FROM_FILE";
	
	/**
	 * Help topic codes run 0 to 3 without gaps, so the next unused value is 4.
	 */
	public static final int HELP_ADD_OTT = 0;
	public static final int HELP_ADD_EMAIL = 1;
	public static final int HELP_CHANGE_AVATAR = 2;
	public static final int HELP_REORDER_CONTACT = 3;
	
	/**
	 * Icon style is one of two codes: 0 for color and 1 for white.
	 */
	public static final int ICON_STYLE_COLOR = 0;
	public static final int ICON_STYLE_WHITE = 1;
	
}
