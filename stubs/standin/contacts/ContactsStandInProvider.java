/*
 * Answers queries on the contacts authority from an in-memory SQLite store of two tables plus a
 * joined view: each URI code picks a table or view and adds a mimetype or id filter, while insert,
 * update and delete reach only the contacts and data tables.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts database (authority com.android.contacts), which a device
 * has and Robolectric does not. A small SQLite store of contacts and their data rows that
 * answers the Contacts, Data, Phone, Email and photo URIs with whatever rows were inserted; the
 * start and the tests register it with Robolectric.
 */
public class ContactsStandInProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, DATA = 4, DATA_ID = 5,
            PHONES = 6, EMAILS = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // No file name: the store lives in memory for as long as the provider does.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0, data15 BLOB)");
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, contacts.display_name AS display_name"
                        + " FROM data JOIN contacts ON data.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch (match) {
            case CONTACTS:
            case CONTACT_ID:
                builder.setTables("contacts");
                break;
            case CONTACT_PHOTO:
                builder.setTables("data_view");
                builder.appendWhere("mimetype = ");
                builder.appendWhereEscapeString(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                builder.appendWhere(" AND contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case DATA:
            case DATA_ID:
                builder.setTables("data_view");
                break;
            case PHONES:
            case EMAILS:
                builder.setTables("data_view");
                builder.appendWhere("mimetype = ");
                builder.appendWhereEscapeString(match == PHONES
                        ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == CONTACT_ID || match == DATA_ID) {
            builder.appendWhere("_id = " + ContentUris.parseId(uri));
        }
        return builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go straight into contacts here, whereas the device's provider refuses inserts on
        // the Contacts URI and builds contacts from raw contacts.
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the device's contacts provider returns a MIME type for
        // each of these URIs.
        return null;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return "contacts";
            case DATA:
                return "data";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
