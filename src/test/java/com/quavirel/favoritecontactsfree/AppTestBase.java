/*
 * Gives each Robolectric test a reset app. setUpApp clears the held singletons and the panel
 * provider's static click state by reflection, registers ContactsStandInProvider under the
 * contacts authority, and grants the contacts and call permissions. Subclasses then seed contacts
 * through addContact and addData, which write through the content resolver. idle drains the main
 * looper so that posted work has finished before a test asserts.
 */
package com.quavirel.favoritecontactsfree;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.quavirel.favoritecontactsfree.cache.ImageCache;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.provider.CocktailListAdapterProvider;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.contacts.ContactsStandInProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh app state (the app's singletons and the panel's static state live as
 * long as the class loader, which Robolectric keeps across tests), the contacts stand-in, and
 * the permissions a user grants.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected Application context;

    @Before
    public void setUpApp() throws Exception {
        // These statics outlive a single test because the class loader is shared, so each one is
        // cleared here before anything in the new test can reach it.
        setStatic(DatabaseHandler.class, "mInstance", null);
        setStatic(ImageCache.class, "mInstance", null);
        setStatic(SlookCocktailManager.class, "sInstance", null);
        // Puts the panel's click state back to an empty number, no friend and position -1 before
        // every test, whatever the previous test clicked.
        setStatic(CocktailListAdapterProvider.class, "mPhoneNumber", "");
        setStatic(CocktailListAdapterProvider.class, "mClickedFriend", null);
        setStatic(CocktailListAdapterProvider.class, "mClickedPosition", -1);
        context = RuntimeEnvironment.getApplication();
        // Registered before any test code runs, so every contacts query and insert the tests make
        // through ContactsContract.AUTHORITY goes to this provider.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // Both permissions start granted; a test that needs a refusal calls denyPermissions after
        // this.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /**
     * getDeclaredField finds only fields declared on type itself, so an inherited or misspelled
     * name throws NoSuchFieldException. A null target works only because the fields are static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Adds a contact with one phone number; returns its id. */
    protected String addContact(String name, String phone) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        // The returned URI ends in the new row's id, so the last path segment is that id as a
        // string.
        String id = uri.getLastPathSegment();
        // Every contact made here gets exactly one primary mobile number row.
        addData(id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE, true);
        return id;
    }

    /** Adds a data row to a contact; returns the row's id. */
    protected String addData(String contactId, String mimetype, String value, int type, boolean isPrimary) {
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.CONTACT_ID, contactId);
        data.put(ContactsContract.Data.MIMETYPE, mimetype);
        data.put(ContactsContract.Data.DATA1, value);
        // DATA2 holds the kind of value, such as Phone.TYPE_MOBILE; DATA1 holds the value itself.
        data.put(ContactsContract.Data.DATA2, type);
        data.put(ContactsContract.Data.IS_PRIMARY, isPrimary ? 1 : 0);
        return context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data).getLastPathSegment();
    }

    /**
     * Runs only what is already queued on the main looper; delayed tasks need the timed
     * idleMainLooper used in some tests.
     */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
