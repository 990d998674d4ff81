/*
 * Reads and writes app settings held in the app's default SharedPreferences: panel display
 * toggles, icon style, content and help view paddings, and several runtime flags. Keys come either
 * from string resources or from Constants, and each getter supplies its own default for a missing
 * key. Pixel values stored under one screen density are rescaled on read, using the density saved
 * by setDensity, so the stored density and the stored sizes belong together. Instance getters use
 * the Context captured by the constructor, while static methods take a Context on every call.
 */
package com.quavirel.favoritecontactsfree.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.provider.Constants;

public class AppPreferences {
	/**
	 * Name of the private preferences file opened by the constructor; every getter and setter
	 * below reads the default preferences instead.
	 */
	public static final String SHARE_PREFERENCE = "GEAR_FIT_NOTE";

	/**
	 * Compared against the system setting "active_edge_area"; any value other than 0 counts as the
	 * right side.
	 */
	public static final int ACTIVE_LEFT_AREA = 0;
	public static final int ACTIVE_RIGHT_AREA = 1;
	/**
	 * Created once in the constructor and left null if no preferences object was returned.
	 */
	private SharedPreferences.Editor mEditor = null;
	private Context mContext;
	private SharedPreferences mPreference;

	public AppPreferences(Context context) {
		mContext = context;
		mPreference = context.getSharedPreferences(SHARE_PREFERENCE,
				Context.MODE_PRIVATE);
		// Guards the edit() call so a null preferences object leaves mEditor null instead of
		// throwing.
		if (mPreference != null)
			mEditor = mPreference.edit();
	}

	/**
	 * Returns true when the key has never been stored.
	 */
	public boolean isShowNameinPanel() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean isShow = sharedPrefs.getBoolean(mContext.getResources()
				.getString(R.string.key_sw_preference_show_name), true);
		return isShow;
	}

	public int getIconStyleInPanel() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Stored as a string, as list preferences save it, then parsed; a missing key gives "0",
		// i.e. style 0, and a non-numeric string throws NumberFormatException.
		int style = Integer.parseInt(sharedPrefs.getString(mContext.getResources()
				.getString(R.string.key_list_preference_icon_style), "0"));
		return style;
	}
	
	public boolean isDefaultPhoneAndEmail() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean isDefault = sharedPrefs.getBoolean(mContext.getResources()
				.getString(R.string.key_sw_preference_default_phone), true);
		return isDefault;
	}

	/**
	 * Reads a system-wide setting through the given context, not the app's preferences. If the
	 * setting does not exist, the exception is caught and false is returned, so the right side is
	 * assumed.
	 */
	public boolean isLeftSidePanel(Context context) {
		boolean result = false;
		try {
			result = Settings.System.getInt(context.getContentResolver(),
					"active_edge_area") == ACTIVE_LEFT_AREA;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns the stored pixel padding, or the dimen resource when unset, converted to the current
	 * density. Example: 30 stored at density 2.0 and read at density 3.0 gives 30 / 2.0 * 3.0 =
	 * 45; the float result is truncated toward zero on the cast to int.
	 */
	public static int getTopPaddingOfContentView(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int defaultValue = context.getResources().getDimensionPixelSize(R.dimen.content_view_listview_padding_top);
		
		int value = sharedPrefs.getInt(context.getResources().getString(
				R.string.key_reference_string_top_padding_content_view), defaultValue);
		
		// rescale a value stored under a different screen density
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float curDensity = metrics.density;
		float preDensity = getDensity(context);
		// A stored density of 0 means none was recorded, so the value is returned as stored.
		if( preDensity > 0 &&  preDensity != curDensity){
			value = (int)( value / preDensity* curDensity);
		}
		
		return value;
	}

	/**
	 * Same lookup and density rescaling as getTopPaddingOfContentView, with the bottom padding key
	 * and dimen.
	 */
	public static int getBottomPaddingOfContentView(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int defaultValue = context.getResources().getDimensionPixelSize(R.dimen.content_view_listview_padding_bottom);
		
		int value = sharedPrefs.getInt(context.getResources().getString(
				R.string.key_reference_string_bottom_padding_content_view), defaultValue);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float curDensity = metrics.density;
		float preDensity = getDensity(context);
		if( preDensity > 0 &&  preDensity != curDensity){
			value = (int)( value / preDensity* curDensity);
		}
		
		return value;
	}

	/**
	 * Same lookup and density rescaling as getTopPaddingOfContentView, for the help view's top
	 * padding.
	 */
	public static int getTopPaddingOfHelpView(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int defaultValue = context.getResources().getDimensionPixelSize(R.dimen.help_view_top_padding);
		
		int value = sharedPrefs.getInt(context.getResources().getString(
				R.string.key_reference_string_top_padding_help_view), defaultValue);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float curDensity = metrics.density;
		float preDensity = getDensity(context);
		if( preDensity > 0 &&  preDensity != curDensity){
			value = (int)( value / preDensity* curDensity);
		}
		
		return value;
	}

	/**
	 * Same lookup and density rescaling as the padding getters, defaulting to the content view
	 * item's bottom padding dimen.
	 */
	public static int getLsvDividerOfContentView(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int defaultValue = context.getResources().getDimensionPixelSize(R.dimen.content_view_item_padding_bottom);
		
		int value = sharedPrefs.getInt(context.getResources().getString(
				R.string.key_reference_string_lsv_divider_content_view), defaultValue);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float curDensity = metrics.density;
		float preDensity = getDensity(context);
		if( preDensity > 0 &&  preDensity != curDensity){
			value = (int)( value / preDensity* curDensity);
		}
		
		return value;
	}
	
	/**
	 * Returns 0 when no density has been saved, which the padding getters treat as "do not
	 * rescale".
	 */
	public static float getDensity(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		float density = sharedPrefs.getFloat(context.getResources().getString(
				R.string.key_string_device_density), 0);
		return density;
	}
	
	/**
	 * commit() writes synchronously and returns a success flag, which is ignored here.
	 */
	public static void setDensity(Context context, float density) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putFloat(context.getResources().getString(
				R.string.key_string_device_density), density);
		editor.commit();
	}
	
	public static boolean enableCircleBackgroundInPanel(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean enable = sharedPrefs.getBoolean(context.getResources()
				.getString(R.string.key_reference_string_enable_circle_background), true);
		return enable;
	}
	
	/**
	 * Defaults to false when never set.
	 */
	public static boolean isKeypadShowing(Context context) {
		boolean isShowing = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(
						Constants.KEY_STRING_IS_KEYPAD_SHOWING,
						false);
		return isShowing;
	}
	
	public static void setKeypadShowing(Context context, boolean isShowing) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean(
				Constants.KEY_STRING_IS_KEYPAD_SHOWING, isShowing);
		editor.commit();
	}
	
	public static boolean enableKeypadInHelpView(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean enable = sharedPrefs.getBoolean(context.getResources()
				.getString(R.string.key_reference_string_enable_keypad_in_help_view), true);
		return enable;
	}
	
	/**
	 * Stored under a Constants key rather than a resource string, so the value is shared with any
	 * code that reads that constant.
	 */
	public static void setClickedItemPosition(Context context, int pos) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt(
				Constants.KEY_STRING_CLICKED_ITEM_POSITION, pos);
		editor.commit();
	}
	
	/**
	 * Returns -1 when no position has been stored.
	 */
	public static int getClickedItemPosition(Context context) {
		int pos = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getInt(
						Constants.KEY_STRING_CLICKED_ITEM_POSITION,
						-1);
		
		return pos;
	}
	
	public static void setLoadFromFileState(Context context, boolean enable) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean(
				Constants.KEY_STRING_IS_LOAD_DATA_FROM_FILE, enable);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so loading from file is assumed until setLoadFromFileState stores false.
	 */
	public static boolean isLoadFromFile(Context context) {
		boolean enable = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(
						Constants.KEY_STRING_IS_LOAD_DATA_FROM_FILE,
						true);
		return enable;
	}
	
	/**
	 * The flag lives in preferences rather than in memory, so it keeps its last committed value
	 * until setUpdateContactAsynTaskRunning changes it; defaults to false.
	 */
	public static boolean isUpdateContactAsynTaskRunning(Context context) {
		boolean isRunning = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(
						Constants.KEY_STRING_IS_UPDATE_CONTACT_ASYNC_TASK_RUNNING,
						false);
		return isRunning;
	}
	
	public static void setUpdateContactAsynTaskRunning(Context context, boolean isRunning) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean(
				Constants.KEY_STRING_IS_UPDATE_CONTACT_ASYNC_TASK_RUNNING, isRunning);
		editor.commit();
	}
	
	/**
	 * Constant answer; no stored setting is consulted.
	 */
	public static boolean isFreeVersion() {
		return true;
	}

}
