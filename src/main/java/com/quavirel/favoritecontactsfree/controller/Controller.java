package com.quavirel.favoritecontactsfree.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.activity.PermissionActivity;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.quavirel.favoritecontactsfree.model.ModelFriend;
import com.quavirel.favoritecontactsfree.provider.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Joins the friend list kept in DatabaseHandler with the device's contacts, and starts the
 * actions (call, message, email, messengers) a friend offers.
 */
public class Controller {

	private static String TAG = "FContactFreeController";

	/**
	 * Earlier versions kept the friends in this file of the app's files, as a serialized
	 * ArrayList of ModelFriend; getFriendList carries it into the database once.
	 */
	private static final String FILE_FRIEND_LIST = "friend_list";
	/**
	 * These are the permissions checkAllPermission asks for.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};

	private Context mContext;
	private DatabaseHandler mDatabaseHandler;

	public Controller(Context context) {
		mContext = context;
		mDatabaseHandler = DatabaseHandler.getInstance(context);
	}

	/**
	 * The saved friends in list order, never null.
	 */
	public ArrayList<FriendData> getFriendList() {
		// The flag is cleared even when the file is missing or unreadable, so the carry-over is
		// tried only once.
		if (AppPreferences.isLoadFromFile(mContext)) {
			ArrayList<FriendData> oldList = readFriendListFile();
			if (oldList != null) {
				mDatabaseHandler.addFriendList(oldList, null);
			}
			AppPreferences.setLoadFromFileState(mContext, false);
		}
		ArrayList<FriendData> list = mDatabaseHandler.getFriendList();
		return list == null ? new ArrayList<FriendData>() : list;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<FriendData> readFriendListFile() {
		File file = new File(mContext.getFilesDir(), FILE_FRIEND_LIST);
		if (!file.exists()) {
			return null;
		}
		// A missing file gives null. A read that fails gives the entries read before the failure,
		// possibly none.
		ArrayList<FriendData> list = new ArrayList<>();
		try (ObjectInputStream in = new ObjectInputStream(mContext.openFileInput(FILE_FRIEND_LIST))) {
			ArrayList<ModelFriend> oldList = (ArrayList<ModelFriend>) in.readObject();
			for (int i = 0; i < oldList.size(); i++) {
				if (oldList.get(i) != null) {
					// The position is the index in the old list, so null entries leave gaps. For
					// example, [a, null, b] gives positions 0 and 2.
					list.add(new FriendData(oldList.get(i), i));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "readFriendListFile exp: " + e.toString());
		}
		return list;
	}

	public boolean isExist(String id) {
		// A null id counts as not saved.
		return id != null && mDatabaseHandler.getFriend(id) != null;
	}

	/**
	 * Updates the friend's row, at its saved position, when its id is saved; otherwise adds it at
	 * the end of the list, without the picture an earlier friend with this id left.
	 */
	public void updateFriend(FriendData friend) {
		if (friend == null) {
			return;
		}
		if (isExist(friend.getId())) {
			// The saved position is kept, so editing a friend does not move it in the list.
			friend.setPosition(mDatabaseHandler.getFriend(friend.getId()).getPosition());
			mDatabaseHandler.updateFriend(friend);
		} else {
			getIconFile(mContext, friend.getId()).delete();
			// The new friend takes the current count as its position. For example, 3 friends give
			// position 3. The max keeps a negative count from giving a negative position.
			friend.setPosition(Math.max(mDatabaseHandler.getFriendCount(), 0));
			mDatabaseHandler.addFriend(friend);
		}
	}

	public void close() {
		// After this, the instance methods that use the handler throw NullPointerException.
		mContext = null;
		mDatabaseHandler = null;
	}

	/**
	 * Starts PermissionActivity for the permissions the app needs that are still denied. The
	 * boolean is not read: every caller passes false.
	 */
	public static void checkAllPermission(Context context, boolean isForce) {
		ArrayList<String> denied = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (!denied.isEmpty()) {
			Intent intent = new Intent(context, PermissionActivity.class);
			// Only the permissions still denied are passed on.
			intent.putExtra(PermissionActivity.KEY_PERMISSION, denied.toArray(new String[denied.size()]));
			// The panel calls this with a context that has no task of its own.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Builds a friend from the contact's data rows: name, primary (else first) phone number and
	 * email, and for each messenger row its row id, which the messenger's *_DATA_URI + id reaches.
	 * Returns null when the contact has no data.
	 */
	public static FriendData getContactRawDataByID(Context context, String contactId) {
		if (contactId == null) {
			return null;
		}
		// The columns are read by index below, so their order in this projection must not change.
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE,
						ContactsContract.Data.DATA1, ContactsContract.Data.IS_PRIMARY},
				ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
		if (cursor == null) {
			return null;
		}
		FriendData friend = null;
		try {
			while (cursor.moveToNext()) {
				// The friend is made on the first row, so a contact with no rows gives null.
				// DISPLAY_NAME is the contact's, so any row can supply it.
				if (friend == null) {
					friend = new FriendData();
					friend.setId(contactId);
					friend.setName(cursor.getString(1));
				}
				String rowId = cursor.getString(0);
				String mimetype = cursor.getString(2);
				String value = cursor.getString(3);
				boolean isPrimary = cursor.getInt(4) != 0;
				if (mimetype == null) {
					continue;
				}
				switch (mimetype) {
					case Phone.CONTENT_ITEM_TYPE:
						// When more than one row is marked primary, the last one read wins.
						if (friend.getPhoneNumber() == null || isPrimary) {
							friend.setPhoneNumber(value);
						}
						break;
					case Email.CONTENT_ITEM_TYPE:
						if (friend.getEmail() == null || isPrimary) {
							friend.setEmail(value);
						}
						break;
					// For the messenger mimetypes, a later row of the same type replaces the ids
					// of an earlier one.
					case Constants.WHATSAPP_MIMETYPE_CONVERSION:
						friend.setWhatsapp_id_conversion(rowId);
						friend.setWhatsapp_id(value);
						break;
					case Constants.WHATSAPP_MIMETYPE_VOICE_CALL:
						friend.setWhatsapp_id_voice_call(rowId);
						break;
					case Constants.WHATSAPP_MIMETYPE_VIDEO_CALL:
						friend.setWhatsapp_id_video_call(rowId);
						break;
					case Constants.SKYPE_MIMETYPE_CONVERSION:
						friend.setSkype_id_conversation(rowId);
						friend.setSkype_id(value);
						break;
					case Constants.SKYPE_MIMETYPE_CALL:
						friend.setSkype_id_call(rowId);
						break;
					case Constants.SKYPE_MIMETYPE_VIDEO:
						friend.setSkype_id_video(rowId);
						break;
					case Constants.VIBER_MIMETYPE_MESSAGE:
						friend.setViber_id_conversation(rowId);
						friend.setViber_id(value);
						break;
					case Constants.VIBER_MIMETYPE_CALL:
						friend.setViber_id_call(rowId);
						break;
					case Constants.VIBER_MIMETYPE_OUT_CALL:
						friend.setViber_id_out_call(rowId);
						break;
					case Constants.TELEGRAM_MIMETYPE_PROFILE:
						friend.setTelegram_id_conversation(rowId);
						friend.setTelegram_id(value);
						break;
					default:
						break;
				}
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			cursor.close();
		}
		return friend;
	}

	/**
	 * Re-reads the contact and writes its data into the given friend when any of it changed.
	 * Returns true when something changed; a contact with no data leaves the friend as it is.
	 */
	public static boolean updateContactRawDataByID(Context context, FriendData friend, String id) {
		FriendData fresh = getContactRawDataByID(context, id);
		if (friend == null || fresh == null) {
			return false;
		}
		// TextUtils.equals treats two nulls as equal, so a field missing on both sides is not a
		// change.
		boolean isChanged = !TextUtils.equals(friend.getName(), fresh.getName())
				|| !TextUtils.equals(friend.getPhoneNumber(), fresh.getPhoneNumber())
				|| !TextUtils.equals(friend.getEmail(), fresh.getEmail())
				|| !TextUtils.equals(friend.getWhatsapp_id(), fresh.getWhatsapp_id())
				|| !TextUtils.equals(friend.getWhatsapp_id_conversion(), fresh.getWhatsapp_id_conversion())
				|| !TextUtils.equals(friend.getWhatsapp_id_voice_call(), fresh.getWhatsapp_id_voice_call())
				|| !TextUtils.equals(friend.getWhatsapp_id_video_call(), fresh.getWhatsapp_id_video_call())
				|| !TextUtils.equals(friend.getSkype_id(), fresh.getSkype_id())
				|| !TextUtils.equals(friend.getSkype_id_conversation(), fresh.getSkype_id_conversation())
				|| !TextUtils.equals(friend.getSkype_id_call(), fresh.getSkype_id_call())
				|| !TextUtils.equals(friend.getSkype_id_video(), fresh.getSkype_id_video())
				|| !TextUtils.equals(friend.getViber_id(), fresh.getViber_id())
				|| !TextUtils.equals(friend.getViber_id_conversation(), fresh.getViber_id_conversation())
				|| !TextUtils.equals(friend.getViber_id_call(), fresh.getViber_id_call())
				|| !TextUtils.equals(friend.getViber_id_out_call(), fresh.getViber_id_out_call())
				|| !TextUtils.equals(friend.getTelegram_id(), fresh.getTelegram_id())
				|| !TextUtils.equals(friend.getTelegram_id_conversation(), fresh.getTelegram_id_conversation());
		if (isChanged) {
			// When anything differs, every field is copied. A field that vanished from the contact
			// becomes null here.
			friend.setName(fresh.getName());
			friend.setPhoneNumber(fresh.getPhoneNumber());
			friend.setEmail(fresh.getEmail());
			friend.setWhatsapp_id(fresh.getWhatsapp_id());
			friend.setWhatsapp_id_conversion(fresh.getWhatsapp_id_conversion());
			friend.setWhatsapp_id_voice_call(fresh.getWhatsapp_id_voice_call());
			friend.setWhatsapp_id_video_call(fresh.getWhatsapp_id_video_call());
			friend.setSkype_id_conversation(fresh.getSkype_id_conversation());
			friend.setSkype_id(fresh.getSkype_id());
			friend.setSkype_id_call(fresh.getSkype_id_call());
			friend.setSkype_id_video(fresh.getSkype_id_video());
			friend.setViber_id(fresh.getViber_id());
			friend.setViber_id_conversation(fresh.getViber_id_conversation());
			friend.setViber_id_call(fresh.getViber_id_call());
			friend.setViber_id_out_call(fresh.getViber_id_out_call());
			friend.setTelegram_id(fresh.getTelegram_id());
			friend.setTelegram_id_conversation(fresh.getTelegram_id_conversation());
		}
		return isChanged;
	}

	/**
	 * Fills every phone number of the contact with its type label; returns the primary one, or
	 * null when none is marked primary.
	 */
	public static String getPhoneNumberForContact(FriendData friend, Context context, ArrayList<String> numbers,
			ArrayList<String> labels) {
		return getValuesForContact(context, Phone.CONTENT_URI, friend, numbers, labels);
	}

	/**
	 * Same as getPhoneNumberForContact, for the contact's email addresses.
	 */
	public static String getEmailForContact(FriendData friend, Context context, ArrayList<String> emails,
			ArrayList<String> labels) {
		return getValuesForContact(context, Email.CONTENT_URI, friend, emails, labels);
	}

	/**
	 * Each row adds one value and one label at the same index, so labels.get(i) names
	 * values.get(i). The caller's lists are appended to, not cleared.
	 */
	private static String getValuesForContact(Context context, Uri uri, FriendData friend, ArrayList<String> values,
			ArrayList<String> labels) {
		if (friend == null || friend.getId() == null) {
			return null;
		}
		// Phone and Email keep the value in DATA1, the type in DATA2 and a custom label in DATA3.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
						ContactsContract.Data.IS_PRIMARY},
				ContactsContract.Data.CONTACT_ID + " = ?", new String[]{friend.getId()}, null);
		if (cursor == null) {
			return null;
		}
		String primary = null;
		try {
			while (cursor.moveToNext()) {
				String value = cursor.getString(0);
				int type = cursor.getInt(1);
				String label = cursor.getString(2);
				values.add(value);
				// Any Uri other than Phone's is labelled with the email types.
				if (Phone.CONTENT_URI.equals(uri)) {
					labels.add(Phone.getTypeLabel(context.getResources(), type, label).toString());
				} else {
					labels.add(Email.getTypeLabel(context.getResources(), type, label).toString());
				}
				// The first row marked primary is kept; later primaries are ignored.
				if (primary == null && cursor.getInt(3) != 0) {
					primary = value;
				}
			}
		} finally {
			cursor.close();
		}
		return primary;
	}

	/**
	 * The friend's avatar: the picture saved by saveImageIcon, else the contact's photo, made round
	 * and no larger than MAX_AVATAR_SIZE; null when there is none. A contact just picked to be
	 * added (isNewFriend) shows its own photo, not a picture left by an earlier friend.
	 */
	public static Bitmap getContactPhoto(Context context, String id, boolean isNewFriend, String name) {
		if (id == null) {
			return null;
		}
		Bitmap photo = null;
		File icon = getIconFile(context, id);
		if (!isNewFriend && icon.exists()) {
			// An unreadable file decodes to null, which falls through to the contact's photo.
			photo = BitmapFactory.decodeFile(icon.getPath());
		}
		if (photo == null) {
			Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
			try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					contactUri)) {
				if (in != null) {
					photo = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				Log.e(TAG, "getContactPhoto " + name + " exp: " + e.toString());
			}
		}
		return Utils.getCircleBitmap(Utils.resizeBitmap(photo, Constants.MAX_AVATAR_SIZE));
	}

	public static void saveImageIcon(Context context, Bitmap bitmap, String id) {
		if (bitmap == null || id == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(getIconFile(context, id))) {
			// The quality argument has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.e(TAG, "saveImageIcon exp: " + e.toString());
		}
	}

	private static File getIconFile(Context context, String id) {
		// This is the one avatar file per id. getContactPhoto, saveImageIcon and updateFriend all
		// rely on this name.
		return new File(context.getFilesDir(), "avatar_" + id + ".png");
	}

	/**
	 * The normal-style icon of the friend's default action, as the panel shows it; 0 when the
	 * friend has none.
	 */
	public static int getIDResourceDeaultAction(FriendData friend) {
		if (friend == null) {
			return 0;
		}
		switch (friend.getDefaultAction()) {
			case FriendData.ACTION_PHONE:
				return R.drawable.ic_style_normal_phone;
			case FriendData.ACTION_MESSAGES:
				return R.drawable.ic_sms_normal;
			case FriendData.ACTION_EMAIL:
				return R.drawable.ic_style_normal_email;
			case FriendData.ACTION_SKYPE_CONVERSATION:
				return R.drawable.ic_style_normal_skype_conversation;
			case FriendData.ACTION_SKYPE_CALL:
				return R.drawable.ic_style_normal_skype_call;
			case FriendData.ACTION_WHATSAPP_CONVERSATION:
				return R.drawable.ic_style_normal_whatsap_conversation;
			case FriendData.ACTION_WHATSAPP_VOICE_CALL:
				return R.drawable.ic_style_normal_whatsapp_call;
			case FriendData.ACTION_WHATSAPP_VIDEO_CALL:
				return R.drawable.ic_style_normal_whatsapp_video_call;
			case FriendData.ACTION_VIBER_CONVERSATION:
				return R.drawable.ic_style_normal_viber_conversation;
			case FriendData.ACTION_VIBER_CALL:
				return R.drawable.ic_style_normal_viber_call;
			case FriendData.ACTION_TELEGRAM_CONVERSATION:
				return R.drawable.ic_style_normal_telegram_conversation;
			case FriendData.ACTION_OPEN_INFO:
				return R.drawable.ic_style_normal_contact_info;
			default:
				return 0;
		}
	}

	/**
	 * The call, message and email actions start nothing when the contact has no number or address.
	 */
	public static void makeACall(Context context, String number) {
		if (!TextUtils.isEmpty(number)) {
			// ACTION_CALL dials at once and needs CALL_PHONE. Without it, the SecurityException is
			// caught and logged by startActivity.
			startActivity(context, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
		}
	}

	public static void sendMessages(Context context, String number) {
		if (!TextUtils.isEmpty(number)) {
			startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
		}
	}

	public static void sendEmail(Context context, String address) {
		if (!TextUtils.isEmpty(address)) {
			// The mailto scheme limits ACTION_SENDTO to email apps.
			startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
		}
	}

	public static void startWhatsappConversion(FriendData friend, Context context) {
		openDataRow(context, Constants.WHATSAPP_DATA_URI, friend.getWhatsapp_id_conversion(),
				Constants.WHATSAPP_MIMETYPE_CONVERSION, Constants.WHATSAPP_PACKAGE_NAME, Constants.WHATSAPP_CLASS_NAME,
				Constants.WHATSAPP_URL_PLAY_STORE);
	}

	public static void startWhatsappVoiceCall(FriendData friend, Context context) {
		openDataRow(context, Constants.WHATSAPP_DATA_URI, friend.getWhatsapp_id_voice_call(),
				Constants.WHATSAPP_MIMETYPE_VOICE_CALL, Constants.WHATSAPP_PACKAGE_NAME, Constants.WHATSAPP_CLASS_NAME,
				Constants.WHATSAPP_URL_PLAY_STORE);
	}

	public static void startWhatsappVideoCall(FriendData friend, Context context) {
		openDataRow(context, Constants.WHATSAPP_DATA_URI, friend.getWhatsapp_id_video_call(),
				Constants.WHATSAPP_MIMETYPE_VIDEO_CALL, Constants.WHATSAPP_PACKAGE_NAME, Constants.WHATSAPP_CLASS_NAME,
				Constants.WHATSAPP_URL_PLAY_STORE);
	}

	public static void startTelegramConversion(FriendData friend, Context context) {
		// With no package set, any app that handles the mimetype may take the row.
		openDataRow(context, Constants.TELEGRAM_DATA_URI, friend.getTelegram_id_conversation(),
				Constants.TELEGRAM_MIMETYPE_PROFILE, null, null, Constants.TELEGRAM_URL_PLAY_STORE);
	}

	public static void startSkypeConversion(Context context, String id) {
		openDataRow(context, Constants.SKYPE_DATA_URI, id, Constants.SKYPE_MIMETYPE_CONVERSION,
				Constants.SKYPE_PACKAGE_NAME, Constants.SKYPE_CLASS_NAME, Constants.SKYPE_URL_PLAY_STORE);
	}

	/**
	 * Calls through the contact's Skype call row, or opens the chat row when there is none.
	 */
	public static void startSkypeCall(Context context, String callId, String chatId) {
		if (callId == null) {
			startSkypeConversion(context, chatId);
		} else {
			openDataRow(context, Constants.SKYPE_DATA_URI, callId, Constants.SKYPE_MIMETYPE_CALL,
					Constants.SKYPE_PACKAGE_NAME, Constants.SKYPE_CLASS_NAME, Constants.SKYPE_URL_PLAY_STORE);
		}
	}

	public static void startViberConversion(Context context, String id) {
		openDataRow(context, Constants.VIBER_DATA_URI, id, Constants.VIBER_MIMETYPE_MESSAGE,
				Constants.VIBER_PACKAGE_NAME, Constants.VIBER_CLASS_NAME, Constants.VIBER_URL_PLAY_STORE);
	}

	/**
	 * Calls through the contact's Viber call row, or opens the message row when there is none.
	 */
	public static void startViberCall(Context context, String callId, String chatId) {
		if (callId == null) {
			startViberConversion(context, chatId);
		} else {
			openDataRow(context, Constants.VIBER_DATA_URI, callId, Constants.VIBER_MIMETYPE_CALL,
					Constants.VIBER_PACKAGE_NAME, Constants.VIBER_CLASS_NAME, Constants.VIBER_URL_PLAY_STORE);
		}
	}

	/**
	 * Opens a contacts data row in the messenger that handles its mimetype; when that app is not
	 * installed, its store page.
	 */
	private static void openDataRow(Context context, String dataUri, String rowId, String mimetype,
			String packageName, String className, String storeUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The row id is appended to the data Uri. For example, row 42 gives the data Uri followed
		// by 42.
		intent.setDataAndType(Uri.parse(dataUri + rowId), mimetype);
		if (packageName != null) {
			// Pinning the class makes the resolve check below test that very app.
			intent.setClassName(packageName, className);
		}
		// When nothing resolves the intent, the store page opens in its place.
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
		}
		startActivity(context, intent);
	}

	public static void openDetailContact(Context context, FriendData friend) {
		startActivity(context, new Intent(Intent.ACTION_VIEW,
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, friend.getId())));
	}

	/**
	 * Starts the intent in a new task, as the panel has none; a missing handler is only logged.
	 */
	private static void startActivity(Context context, Intent intent) {
		// The flag is added even when the context is an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "startActivity exp: " + e.toString());
		}
	}
}
