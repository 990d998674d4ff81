/*
 * Stores favourite-contact records, one FriendData per row of a single SQLite table, through
 * Android's SQLiteOpenHelper. Each public data method takes the class-wide lock and opens the
 * database. It runs its work inside a transaction and marks the transaction successful only if no
 * exception was thrown, then ends the transaction and closes the database in a finally block.
 * getContentValue turns a FriendData into column values for inserts and updates, and
 * getFriendFromCursor turns a row back into a FriendData, so the column order in onCreate and the
 * read order in getFriendFromCursor must stay in step. Errors are logged and become null, -1 or a
 * silent return rather than exceptions.
 */
package com.quavirel.favoritecontactsfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavirel.favoritecontactsfree.model.FriendData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The helper creates the table through onCreate on the first open and supplies the connections
 * that every data method below opens and closes.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Passed to SQLiteOpenHelper as the schema version; raising it calls onUpgrade on devices that
     * already have the database, and onUpgrade here only logs, so the table keeps the columns it
     * was created with.
     */
    private static final int DATABASE_VERSION = 20180810;
    private static final String DATABASE_NAME = "com.quavirel.favoritecontactsfree.database";

    /**
     * Shared helper handed out by getInstance; the public constructor can still build separate
     * instances.
     */
    private static DatabaseHandler mInstance;
    /**
     * Static lock taken by every public data method, so their reads and writes run one at a time
     * across threads and across instances, and none of them closes the database while another of
     * them is using it.
     */
    private static Object mObject = new Object();

    private String TAG = "FContactFreeDatabase";

    /**
     * Joins the per-action boolean flags stored in KEY_FRIEND_ACTION_STATES and is also the split
     * pattern when reading them back; ';' has no special meaning as a regex.
     */
    private String SEPARATOR_ACTION_STATE = ";";

    /**
     * These constants are used directly as SQL identifiers in the schema, the queries and the
     * ContentValues keys.
     */
    private static final String TABLE_FRIEND = "TABLE_FRIEND";
    private static final String KEY_FRIEND_ID = "KEY_FRIEND_ID";
    private static final String KEY_FRIEND_NAME = "KEY_FRIEND_NAME";
    private static final String KEY_FRIEND_ACTION = "KEY_FRIEND_ACTION";
    private static final String KEY_FRIEND_PHONE_NUMBER = "KEY_FRIEND_PHONE_NUMBER";
    private static final String KEY_FRIEND_EMAIL = "KEY_FRIEND_EMAIL";
    private static final String KEY_FRIEND_WHATSAPP_ID = "KEY_FRIEND_WHATSAPP_ID";
    private static final String KEY_FRIEND_WHATSAPP_ID_VOICE_CALL = "KEY_FRIEND_WHATSAPP_ID_VOICE_CALL";
    private static final String KEY_FRIEND_WHATSAPP_ID_VIDEO_CALL = "KEY_FRIEND_WHATSAPP_ID_VIDEO_CALL";
    private static final String KEY_FRIEND_WHATSAPP_ID_CONVERSION = "KEY_FRIEND_WHATSAPP_ID_CONVERSION";
    private static final String KEY_FRIEND_SKYPE_ID = "KEY_FRIEND_SKYPE_ID";
    private static final String KEY_FRIEND_SKYPE_ID_CALL = "KEY_FRIEND_SKYPE_ID_CALL";
    private static final String KEY_FRIEND_SKYPE_ID_MESSSAGE = "KEY_FRIEND_SKYPE_ID_MESSSAGE";
    private static final String KEY_FRIEND_SKYPE_ID_VIDEO = "KEY_FRIEND_SKYPE_ID_VIDEO";
    private static final String KEY_FRIEND_VIBER_ID = "KEY_FRIEND_VIBER_ID";
    private static final String KEY_FRIEND_VIBER_ID_CALL = "KEY_FRIEND_VIBER_ID_CALL";
    private static final String KEY_FRIEND_VIBER_ID_MESSAGE = "KEY_FRIEND_VIBER_ID_MESSAGE";
    private static final String KEY_FRIEND_VIBER_ID_OUT_CALL = "KEY_FRIEND_VIBER_ID_OUT_CALL";
    private static final String KEY_FRIEND_TELEGRAM_ID = "KEY_FRIEND_TELEGRAM_ID";
    private static final String KEY_FRIEND_TELEGRAM_ID_MESSAGE = "KEY_FRIEND_TELEGRAM_ID_MESSAGE";
    private static final String KEY_FRIEND_ACTION_STATES = "KEY_FRIEND_ACTION_STATES";
    private static final String KEY_FRIEND_POSITION_IN_LIST = "KEY_FRIEND_POSITION_IN_LIST";

    public DatabaseHandler(Context context)
    {
        // The name and version identify the database file and its schema version; a null factory
        // selects the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazily creates one shared helper; the method is synchronized so two threads calling at once
     * cannot each create one. The application context is stored so the helper does not keep a
     * short-lived context alive.
     */
    public static synchronized DatabaseHandler getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new DatabaseHandler(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        super.onConfigure(db);
        // Runs on each open, before onCreate or onUpgrade, and turns on SQLite foreign-key
        // enforcement for that connection.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SELECT * returns columns in this order, and getFriendFromCursor reads them by position,
        // so a new column has to be appended here and read last there. The TEXT primary key on
        // KEY_FRIEND_ID allows one row per id. KEY_FRIEND_ACTION is a TEXT column that is parsed
        // back to an int when read.
        String CREATE_FRIEND_TABLE = "CREATE TABLE " + TABLE_FRIEND
                + "("
                + KEY_FRIEND_ID + " TEXT PRIMARY KEY,"
                + KEY_FRIEND_NAME + " TEXT,"
                + KEY_FRIEND_ACTION + " TEXT,"
                + KEY_FRIEND_PHONE_NUMBER + " TEXT,"
                + KEY_FRIEND_EMAIL + " TEXT,"
                + KEY_FRIEND_WHATSAPP_ID + " TEXT,"
                + KEY_FRIEND_WHATSAPP_ID_VOICE_CALL + " TEXT,"
                + KEY_FRIEND_WHATSAPP_ID_CONVERSION + " TEXT,"
                + KEY_FRIEND_SKYPE_ID + " TEXT,"
                + KEY_FRIEND_SKYPE_ID_CALL + " TEXT,"
                + KEY_FRIEND_SKYPE_ID_MESSSAGE + " TEXT,"
                + KEY_FRIEND_SKYPE_ID_VIDEO + " TEXT,"
                + KEY_FRIEND_VIBER_ID + " TEXT,"
                + KEY_FRIEND_VIBER_ID_CALL + " TEXT,"
                + KEY_FRIEND_VIBER_ID_MESSAGE + " TEXT,"
                + KEY_FRIEND_VIBER_ID_OUT_CALL + " TEXT,"
                + KEY_FRIEND_ACTION_STATES + " TEXT,"
                + KEY_FRIEND_POSITION_IN_LIST + " INTEGER,"
                + KEY_FRIEND_TELEGRAM_ID + " TEXT,"
                + KEY_FRIEND_TELEGRAM_ID_MESSAGE + " TEXT,"
                + KEY_FRIEND_WHATSAPP_ID_VIDEO_CALL + " TEXT"
                + ")";
        db.execSQL(CREATE_FRIEND_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs the version change; no table is altered or recreated.
        Log.d(TAG, "onUpgrade() oldVersion: "+oldVersion+", newVersion: "+newVersion);
    }

    public void addFriend(FriendData friend)
    {
        // The lock is taken before the null check, so even a rejected call waits for any running
        // database work.
        synchronized (mObject)
        {
            if (friend == null)
            {
                Log.e(TAG, "addFriend() friend is null");
                return;
            }
            // Declared outside the try so the finally block can tell whether the database was ever
            // opened.
            SQLiteDatabase database = null;
            try
            {
                database = this.getWritableDatabase();
                database.beginTransaction();

                ContentValues values = getContentValue(friend);
                // SQLiteDatabase.insert reports a constraint failure by returning -1 instead of
                // throwing, so adding an id that is already stored leaves the old row unchanged
                // and still commits; updateFriend is the way to change a stored friend.
                database.insert(TABLE_FRIEND, null, values);
                // Without this call endTransaction rolls the work back, which is what happens when
                // getWritableDatabase, beginTransaction or insert throws.
                database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "addFriend() exp: "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (database != null)
                {
                    // Runs on success and failure alike; because the database is closed after
                    // every call, the next call reopens it.
                    database.endTransaction();
                    database.close();
                }
            }
        }
    }

    /**
     * Inserts every non-null friend of the list inside one transaction, so an exception part way
     * through rolls back all rows inserted so far, while a single duplicate id only makes that one
     * insert return -1.
     */
    public void addFriendList(ArrayList<FriendData> list, int[] associatedOrder)
    {
        synchronized (mObject)
        {
            if (list == null)
            {
                Log.e(TAG, "addFriendList() list is null");
                return;
            }
            int size  = list.size();
            // An empty list returns before the database is opened.
            if (size <= 0)
            {
                Log.e(TAG, "addFriendList() size is 0");
                return;
            }
            Log.i(TAG, "addFriendList() size: "+ size);

            SQLiteDatabase database = null;
            try
            {
                database = this.getWritableDatabase();
                database.beginTransaction();

                for (int i = 0; i < list.size(); i++)
                {
                    FriendData friend = list.get(i);
                    if (friend == null)
                    {
                        // Null entries are skipped without affecting the rest of the batch.
                        continue;
                    }
                    ContentValues values = getContentValue(friend);
                    database.insert(TABLE_FRIEND, null, values);
                }

                database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "addFriendList() exp: "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (database != null)
                {
                    database.endTransaction();
                    database.close();
                }
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public FriendData getFriend(String id)
    {
        synchronized (mObject)
        {
            Log.i(TAG,"getFriend() id: "+id);

            if (id == null)
            {
                Log.e(TAG, "getFriend() id is null");
                return null;
            }
            FriendData friend = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try
            {
                db = this.getReadableDatabase();
                // A read commits nothing, but the same begin, mark successful and end sequence as
                // the writes is kept so the finally block is identical.
                db.beginTransaction();

                String selectQuery = "SELECT  * FROM " + TABLE_FRIEND + " WHERE " + KEY_FRIEND_ID + " = ?";
                cursor = db.rawQuery(selectQuery, new String[] { id });
                // When no row has this id, moveToFirst leaves the cursor before the first row; the
                // first getString in getFriendFromCursor then throws, the catch logs it, and
                // friend stays null. So null means either not found or failed.
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.moveToFirst();
                }
                friend = getFriendFromCursor(cursor);

                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "getFriend exp: "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                // The cursor is closed before the database that produced it.
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
            return friend;
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public ArrayList<FriendData> getFriendList()
    {
        synchronized (mObject)
        {
            // Stays null when the table has no rows, so callers receive null rather than an empty
            // list.
            ArrayList<FriendData> list = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try
            {
                // Rows are sorted by the stored position ascending; stored positions 2, 0, 1 come
                // back as the friends at 0, 1, 2.
                String selectQuery = "SELECT  * FROM " + TABLE_FRIEND + " ORDER BY " + KEY_FRIEND_POSITION_IN_LIST + " ASC";
                db = this.getWritableDatabase();
                db.beginTransaction();

                cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst())
                {
                    do
                    {
                        FriendData friend = getFriendFromCursor(cursor);
                        if (friend != null)
                        {
                            if (list == null)
                            {
                                list = new ArrayList<>();
                            }
                            list.add(friend);
                        }
                    }
                    while (cursor.moveToNext());
                }

                if (list != null)
                {
                    Log.i(TAG, "getFriendList() size: "+ list.size());
                }
                else
                {
                    Log.i(TAG, "getFriendList() list is null");
                }

                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "getFriendList() "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
            return list;
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public int updateFriend(FriendData friend)
    {
        synchronized (mObject)
        {
            if (friend == null)
            {
                Log.e(TAG, "updateFriend() friend is null");
                return -1;
            }
            int status = -1;
            SQLiteDatabase database = null;
            try
            {
                database = this.getWritableDatabase();
                database.beginTransaction();

                ContentValues values = getContentValue(friend);
                // Matches on friend.getId() and rewrites every column from the object. The result
                // is the number of rows changed: 0 when no stored friend has that id, and -1 for a
                // null friend or an exception.
                status = database.update(TABLE_FRIEND, values, KEY_FRIEND_ID + " = ?", new String[] { friend.getId() });
                database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "updateFriend() "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (database != null)
                {
                    database.endTransaction();
                    database.close();
                }
            }
            return status;
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void deleteFriend(String id)
    {
        synchronized (mObject)
        {
            if (id == null)
            {
                Log.e(TAG, "deleteFriend() id is null");
                return;
            }
            Log.i(TAG, "deleteFriend() id: "+ id);

            SQLiteDatabase database = null;
            try
            {
                database = this.getWritableDatabase();
                database.beginTransaction();
                // An id that is not stored matches no rows; nothing is reported to the caller
                // either way.
                database.delete(TABLE_FRIEND, KEY_FRIEND_ID + " = ?", new String[] { String.valueOf(id) });
                database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "deleteFriend() "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (database != null)
                {
                    database.endTransaction();
                    database.close();
                }
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public int getFriendCount()
    {
        synchronized (mObject)
        {
            int count = -1;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try
            {
                // Counts by loading every row and asking the cursor for its size. -1 means the
                // query failed, so callers must tell it apart from 0.
                String countQuery = "SELECT  * FROM " + TABLE_FRIEND;
                db = this.getReadableDatabase();
                db.beginTransaction();
                cursor = db.rawQuery(countQuery, null);
                count  = cursor.getCount();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "getFriendCount() "+ e.toString());
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
            Log.i(TAG, "getFriendCount() "+ count);

            return count;
        }
    }

    /**
     * Builds a FriendData from the cursor's current row, reading columns by position in onCreate's
     * order rather than by name. The caller must already have moved the cursor onto a row; a null
     * cursor gives null.
     */
    private FriendData getFriendFromCursor(Cursor cursor)
    {
        FriendData friend = null;
        if (cursor == null)
        {
            Log.d(TAG, "getAppFromCursor() cursor is null");
            return null;
        }
        friend = new FriendData();

        int columnIndex = 0;
        String id = cursor.getString(columnIndex++);
        String name = cursor.getString(columnIndex++);
        // A null or non-numeric action value makes parseInt throw NumberFormatException, which
        // reaches the calling method's catch and aborts the read.
        int action = Integer.parseInt(cursor.getString(columnIndex++));
        String phone_number = cursor.getString(columnIndex++);
        String email = cursor.getString(columnIndex++);

        String whatsapp_id = cursor.getString(columnIndex++);
        String whatsapp_id_voice_call = cursor.getString(columnIndex++);
        String whatsapp_id_conversion = cursor.getString(columnIndex++);
        String skype_id = cursor.getString(columnIndex++);
        String skype_id_call = cursor.getString(columnIndex++);
        String skype_id_message = cursor.getString(columnIndex++);
        String skype_id_video = cursor.getString(columnIndex++);
        String viber_id = cursor.getString(columnIndex++);
        String viber_id_call = cursor.getString(columnIndex++);
        String viber_id_message = cursor.getString(columnIndex++);
        String viber_id_out_call = cursor.getString(columnIndex++);
        String actionStates = cursor.getString(columnIndex++);
        // The position is read as an int here although the other text columns are read as strings;
        // it is the column getFriendList sorts on.
        int pos = cursor.getInt(columnIndex++);
        String telegram_id = cursor.getString(columnIndex++);
        String telegram_id_message = cursor.getString(columnIndex++);
        String whatsapp_id_video_call = cursor.getString(columnIndex++);

        friend.setId(id);
        friend.setName(name);
        friend.setAction(action);
        friend.setPhoneNumber(phone_number);
        friend.setEmail(email);
        friend.setWhatsapp_id(whatsapp_id);
        friend.setWhatsapp_id_voice_call(whatsapp_id_voice_call);
        friend.setWhatsapp_id_conversion(whatsapp_id_conversion);
        friend.setWhatsapp_id_video_call(whatsapp_id_video_call);
        friend.setSkype_id(skype_id);
        friend.setSkype_id_call(skype_id_call);
        friend.setSkype_id_conversation(skype_id_message);
        friend.setSkype_id_video(skype_id_video);
        friend.setViber_id(viber_id);
        friend.setViber_id_call(viber_id_call);
        friend.setViber_id_conversation(viber_id_message);
        friend.setViber_id_out_call(viber_id_out_call);
        friend.setTelegram_id(telegram_id);
        friend.setTelegram_id_conversation(telegram_id_message);
        // A null column leaves every action state at whatever FriendData holds by default.
        if (actionStates != null)
        {
            String[] arrayActionState = actionStates.split(SEPARATOR_ACTION_STATE);
            if (arrayActionState != null)
            {
                // Only the first ACTION_TOTAL_NUMBER entries are applied, and a shorter stored
                // string leaves the later states untouched. Boolean.valueOf gives true only for
                // "true", ignoring case, so "true;false;x" sets states 0, 1 and 2 to true, false
                // and false.
                for (int k = 0; k < FriendData.ACTION_TOTAL_NUMBER; k++)
                {
                    if (k < arrayActionState.length)
                    {
                        friend.setActionState(k, Boolean.valueOf(arrayActionState[k]));
                    }
                }
            }
        }
        friend.setPosition(pos);

        return friend;
    }

    /**
     * Maps each FriendData field to its column for insert and update. It returns null only for a
     * null friend, and every public caller rejects that case first.
     */
    private ContentValues getContentValue(FriendData friend)
    {
        if (friend == null)
        {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_FRIEND_ID, friend.getId());
        values.put(KEY_FRIEND_NAME, friend.getName());
        values.put(KEY_FRIEND_ACTION, friend.getAction());
        values.put(KEY_FRIEND_PHONE_NUMBER, friend.getPhoneNumber());
        values.put(KEY_FRIEND_EMAIL, friend.getEmail());
        values.put(KEY_FRIEND_WHATSAPP_ID, friend.getWhatsapp_id());
        values.put(KEY_FRIEND_WHATSAPP_ID_VOICE_CALL, friend.getWhatsapp_id_voice_call());
        values.put(KEY_FRIEND_WHATSAPP_ID_CONVERSION, friend.getWhatsapp_id_conversion());
        values.put(KEY_FRIEND_SKYPE_ID, friend.getSkype_id());
        values.put(KEY_FRIEND_SKYPE_ID_CALL, friend.getSkype_id_call());
        values.put(KEY_FRIEND_SKYPE_ID_MESSSAGE, friend.getSkype_id_conversation());
        values.put(KEY_FRIEND_SKYPE_ID_VIDEO, friend.getSkype_id_video());
        values.put(KEY_FRIEND_VIBER_ID, friend.getViber_id());
        values.put(KEY_FRIEND_VIBER_ID_CALL, friend.getViber_id_call());
        values.put(KEY_FRIEND_VIBER_ID_MESSAGE, friend.getViber_id_conversation());
        values.put(KEY_FRIEND_VIBER_ID_OUT_CALL, friend.getViber_id_out_call());
        values.put(KEY_FRIEND_TELEGRAM_ID, friend.getTelegram_id());
        values.put(KEY_FRIEND_TELEGRAM_ID_MESSAGE, friend.getTelegram_id_conversation());
        values.put(KEY_FRIEND_WHATSAPP_ID_VIDEO_CALL, friend.getWhatsapp_id_video_call());

        // Copies each flag into an array sized by ACTION_TOTAL_NUMBER, then joins them with
        // SEPARATOR_ACTION_STATE, with no separator after the last one. With three actions set to
        // on, off and on, the column holds "true;false;true", which getFriendFromCursor splits
        // back into the same three states.
        boolean[] arrayActionStates = new boolean[FriendData.ACTION_TOTAL_NUMBER];
        Arrays.fill(arrayActionStates, false);
        for (int k = 0; k < FriendData.ACTION_TOTAL_NUMBER; k++)
        {
            arrayActionStates[k] = friend.getActionState(k);
        }
        String actionStates = "";
        for (int j = 0; j < FriendData.ACTION_TOTAL_NUMBER; j++)
        {
            actionStates += arrayActionStates[j];
            if (j < FriendData.ACTION_TOTAL_NUMBER - 1)
            {
                actionStates += SEPARATOR_ACTION_STATE;
            }
        }
        values.put(KEY_FRIEND_ACTION_STATES, actionStates);

        // The stored position is what getFriendList orders by, so it must be set on each friend
        // before it is saved.
        values.put(KEY_FRIEND_POSITION_IN_LIST, friend.getPosition());

        return values;
    }

    @SuppressWarnings("unused")
    private void printLog(ArrayList<FriendData> friends)
    {
        if (friends != null)
        {
            for (int i = 0; i < friends.size(); i++)
            {
                Log.d(TAG, "printLog "+(i+1)+" name: "+friends.get(i).getName() + ", pos: "+friends.get(i).getPosition());
            }
        }
    }
}
