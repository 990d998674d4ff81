/*
 * Drives the Edge panel end to end through PanelHost. Each test saves friends into the contacts
 * provider and the app database, then broadcasts the list change. It then renders the content or
 * help view and taps views as a user would, checking started intents, visibilities and stored
 * preferences. Every row() or help() call renders a fresh view from the Slook manager, so a view
 * must be rendered again after a tap to see the provider's new state. The @After step resets the
 * AsyncTask executor that refreshFromContacts overrides.
 */
package com.quavirel.favoritecontactsfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavirel.favoritecontactsfree.activity.ActivityNewFriend;
import com.quavirel.favoritecontactsfree.activity.PermissionActivity;
import com.quavirel.favoritecontactsfree.cache.ImageCache;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.quavirel.favoritecontactsfree.provider.Constants;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import standin.contacts.ContactsStandInProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Edge panel, with this test playing its host. */
public class PanelTest extends AppTestBase {
    /**
     * Plays the host for panel id 7, the id every getDataChangedCount check below reads; rebuilt
     * before each test, and its list factory is made lazily on the first render.
     */
    private PanelHost host;
    /**
     * Shadow of the application, used to pop the activities a tap started and to deny permissions.
     */
    private ShadowApplication app;

    @Before
    public void enablePanel() {
        app = shadowOf(context);
        // Enable, then an update carrying id 7, so the Slook manager holds this panel's content
        // and help views before any render calls apply on them.
        host = new PanelHost(context, 7);
        host.enable();
        host.update();
    }

    @After
    public void restoreExecutor() {
        // refreshFromContacts swaps the paused AsyncTask executor; resetting after every test
        // keeps that swap from reaching the next one.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Adds a contact, reads its raw data back and stores it as a friend through
     * Controller.updateFriend. The returned contact id is also the key for
     * DatabaseHandler.getFriend, as the tests use it. Nothing is broadcast, so the panel's list
     * stays stale until listChanged runs.
     */
    private String saveFriend(String name, String phone) {
        String id = addContact(name, phone);
        new Controller(context).updateFriend(Controller.getContactRawDataByID(context, id));
        return id;
    }

    /** What the app sends after each save: the panel's list reloads. */
    private void listChanged() {
        // Idling after the broadcast lets its receivers run before the next render reads the list.
        context.sendBroadcast(new Intent(Constants.ACTION_STRING_CHANGE_LIST_SIZE));
        idle();
    }

    /**
     * Renders the whole content view at 480x1600 on each call and returns one list child. A row
     * holds two friends (txtTitle and txtTitle2), so position 1 holds the third and fourth
     * friends. ListView.getChildAt gives null for a position that was not laid out.
     */
    private View row(int position) {
        ListView list = host.renderContent(480, 1600).findViewById(R.id.widgetlist);
        return list.getChildAt(position);
    }

    private View help() {
        return host.renderHelp(480, 1600);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reduces the next started activity to "action data", e.g. "android.intent.action.CALL
     * tel:555%200100", where the space in the number is percent-encoded. Null means nothing was
     * started, which is how tests assert that a tap did nothing.
     */
    private String nextStarted() {
        Intent intent = app.getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void panelListPairsFriendsWithCachedAvatars() throws Exception {
        // With no friend saved yet, the empty-list view shows.
        View empty = host.renderContent(480, 1600);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptylist).getVisibility());

        String ann = saveFriend("Ann", "555 0100");
        // A 300x300 PNG becomes Ann's contact photo; the cache check below expects it at width
        // 200, not 300.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.CONTACT_ID, ann);
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        saveFriend("Bob", "555 0101");
        saveFriend("Cid", "555 0102");
        // Three friends are saved before a single reload of the list.
        listChanged();

        // Three friends at two per row give two rows, the second half full.
        assertEquals(2, host.factory().getCount());
        View first = row(0);
        assertEquals("Ann", text(first, R.id.txtTitle));
        assertEquals("Bob", text(first, R.id.txtTitle2));
        // The second row holds only Cid, so its second slot is hidden.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.layoutContainer2).getVisibility());
        assertEquals(View.GONE, host.renderContent(480, 1600).findViewById(R.id.emptylist).getVisibility());
        // Built with the same "ContactEdgePanel" name; the cache is keyed by contact id.
        ImageCache cache = ImageCache.getInstance(new ImageCache.ImageCacheParams(context, "ContactEdgePanel"));
        assertEquals(200, cache.getBitmapFromMemCache(ann).getBitmap().getWidth());

        // Names off in the settings: the panel hides them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_sw_preference_show_name), false).commit();
        // No broadcast or update follows the preference commit, yet the row the factory builds for
        // this render already hides the name.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.txtTitle).getVisibility());

        // The add button: the contact picker, then the add dialog saves the friend.
        PanelHost.tap(host.renderContent(480, 1600), R.id.txtAddContactContentView);
        // The add button starts ActivityNewFriend in pick mode; setting it up starts the contact
        // picker, which is answered with Dan's contact URI.
        Intent add = app.getNextStartedActivity();
        assertTrue(add.getBooleanExtra(ActivityNewFriend.STRING_IS_PICK_CONTACT, false));
        ActivityNewFriend activity = Robolectric.buildActivity(ActivityNewFriend.class, add).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        String dan = addContact("Dan", "555 0103");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, dan)));
        // Confirming the add dialog saves Dan; idle lets that save complete before the database is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Dan", DatabaseHandler.getInstance(context).getFriend(dan).getName());
        // Four friends fill both rows, so the second row's second slot now shows.
        assertEquals(2, host.factory().getCount());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layoutContainer2).getVisibility());

        // Backing out of the picker, or refusing the contacts permission, closes the add screen.
        ActivityNewFriend backedOut = Robolectric.buildActivity(ActivityNewFriend.class, add).setup().get();
        // The picker returns RESULT_CANCELED with no data.
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(backedOut.isFinishing());
        // With READ_CONTACTS denied, the activity asks for it during setup; answering with its own
        // request code and PERMISSION_DENIED finishes it.
        app.denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityNewFriend refused = Robolectric.buildActivity(ActivityNewFriend.class, add).setup().get();
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }

    @Test
    public void tapOnAFriend() {
        saveFriend("Ann", "555 0100");
        String bob = saveFriend("Bob", "555 0101");
        // With messages off, call is Bob's only action and so becomes his default action.
        FriendData callOnly = DatabaseHandler.getInstance(context).getFriend(bob);
        callOnly.setActionState(FriendData.ACTION_MESSAGES, false);
        new Controller(context).updateFriend(callOnly);
        listChanged();

        // Ann has no default action: her action buttons show, the rest of the row dims.
        PanelHost.tap(row(0), R.id.btn_item);
        assertEquals(0, AppPreferences.getClickedItemPosition(context));
        View actions = help();
        assertEquals(View.VISIBLE, actions.findViewById(R.id.btn_call_help_view).getVisibility());
        assertEquals(View.VISIBLE, actions.findViewById(R.id.btn_info_help_view).getVisibility());
        assertEquals(View.GONE, actions.findViewById(R.id.btn_whatsapp_conversation_help_view).getVisibility());
        // The clicked slot keeps full alpha 255 while the other slot in the row drops to 50.
        assertEquals(255, ((ImageView) row(0).findViewById(R.id.btn_item)).getImageAlpha());
        assertEquals(50, ((ImageView) row(0).findViewById(R.id.btn_item2)).getImageAlpha());
        // The tap notified the panel's data change exactly once.
        assertEquals(1, SlookCocktailManager.getInstance(context).getDataChangedCount(7));

        // A second tap clears it.
        PanelHost.tap(row(0), R.id.txtTitle);
        assertEquals(-1, AppPreferences.getClickedItemPosition(context));
        assertNotNull(help().findViewById(R.id.btn_show_key_pad));

        // Bob's default action is a call: a tap runs it.
        PanelHost.tap(row(0), R.id.btn_item2);
        assertEquals("android.intent.action.CALL tel:555%200101", nextStarted());
        assertEquals(R.drawable.ic_style_normal_phone, Controller.getIDResourceDeaultAction(callOnly));

        // Bob's contact lost its number: a tap starts nothing.
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{bob});
        PanelHost.tap(row(0), R.id.btn_item2);
        assertNull(nextStarted());
    }

    @Test
    public void actionButtons() throws Exception {
        // Ann gets an email row and a conversation row of the WHATSAPP MIME type; the id returned
        // for the latter must appear in the data URI later.
        String ann = addContact("Ann", "555 0100");
        addData(ann, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.org", 1, true);
        String whatsappRow = addData(ann, Constants.WHATSAPP_MIMETYPE_CONVERSION, "5550100@s.whatsapp.net", 0, false);
        new Controller(context).updateFriend(Controller.getContactRawDataByID(context, ann));
        listChanged();
        // Selecting Ann fills the help view with her action buttons.
        PanelHost.tap(row(0), R.id.btn_item);

        // Each tap renders the help view afresh; call, message and info give CALL tel:, SENDTO
        // smsto: and VIEW of the contact URI.
        PanelHost.tap(help(), R.id.btn_call_help_view);
        assertEquals("android.intent.action.CALL tel:555%200100", nextStarted());
        PanelHost.tap(help(), R.id.btn_message_help_view);
        assertEquals("android.intent.action.SENDTO smsto:555%200100", nextStarted());
        PanelHost.tap(help(), R.id.btn_info_help_view);
        assertEquals("android.intent.action.VIEW content://com.android.contacts/contacts/" + ann, nextStarted());

        // WhatsApp not installed: its store page. Installed: the contact's WhatsApp row in it.
        PanelHost.tap(help(), R.id.btn_whatsapp_conversation_help_view);
        assertEquals("android.intent.action.VIEW " + Constants.WHATSAPP_URL_PLAY_STORE, nextStarted());
        // Registering an activity and a VIEW filter for the conversation MIME type in the shadow
        // package manager makes the intent resolvable, so the next tap opens Ann's data row
        // instead.
        ComponentName whatsappActivity = new ComponentName(Constants.WHATSAPP_PACKAGE_NAME, Constants.WHATSAPP_CLASS_NAME);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(whatsappActivity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(Constants.WHATSAPP_MIMETYPE_CONVERSION);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(whatsappActivity, filter);
        PanelHost.tap(help(), R.id.btn_whatsapp_conversation_help_view);
        Intent whatsapp = app.getNextStartedActivity();
        assertEquals(Constants.WHATSAPP_DATA_URI + whatsappRow, whatsapp.getDataString());
        assertEquals(Constants.WHATSAPP_MIMETYPE_CONVERSION, whatsapp.getType());
        // None of these apps is registered, so each messenger button opens its store page; the two
        // SKYPE buttons share one URL, as do the two VIBER ones, while the email button sends
        // mailto: with Ann's address.
        int[] others = {R.id.btn_telegram_conversation_help_view, R.id.btn_skype_conversation_help_view,
                R.id.btn_skype_call_help_view, R.id.btn_viber_conversation_help_view, R.id.btn_viber_call_help_view,
                R.id.btn_gmail_help_view};
        ArrayList<String> started = new ArrayList<>();
        for (int id : others) {
            PanelHost.tap(help(), id);
            started.add(nextStarted());
        }
        assertEquals("[android.intent.action.VIEW " + Constants.TELEGRAM_URL_PLAY_STORE
                + ", android.intent.action.VIEW " + Constants.SKYPE_URL_PLAY_STORE
                + ", android.intent.action.VIEW " + Constants.SKYPE_URL_PLAY_STORE
                + ", android.intent.action.VIEW " + Constants.VIBER_URL_PLAY_STORE
                + ", android.intent.action.VIEW " + Constants.VIBER_URL_PLAY_STORE
                + ", android.intent.action.SENDTO mailto:ann@example.org]", started.toString());

        // With no number or address left, call, message and email start nothing.
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{ann});
        for (int id : new int[]{R.id.btn_call_help_view, R.id.btn_message_help_view, R.id.btn_gmail_help_view}) {
            PanelHost.tap(help(), id);
            assertNull(nextStarted());
        }
    }

    @Test
    public void severalNumbersOpenTheChooser() {
        String ann = saveFriend("Ann", "555 0100");
        // A second number of TYPE_WORK, which the chooser labels "Work".
        addData(ann, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555 0199",
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK, false);
        // With the default-phone setting off, a contact with two numbers opens the chooser instead
        // of calling.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_sw_preference_default_phone), false).commit();
        listChanged();
        PanelHost.tap(row(0), R.id.btn_item);
        PanelHost.tap(help(), R.id.btn_call_help_view);
        Intent choose = app.getNextStartedActivity();
        // The call button started ActivityNewFriend in MODE_CHOOSE_PHONE.
        assertEquals(ActivityNewFriend.MODE_CHOOSE_PHONE, choose.getIntExtra(ActivityNewFriend.STRING_MODE, -1));

        // Setting the activity up shows the chooser dialog, which the shadow keeps as the latest
        // dialog.
        Robolectric.buildActivity(ActivityNewFriend.class, choose).setup();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView numbers = chooser.findViewById(R.id.lsvPhoneNumberEmailDialog);
        assertEquals(2, numbers.getAdapter().getCount());
        // Index 1 of the adapter is the work number.
        View second = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("Work", text(second, R.id.txtLabelDialogItem));
        // The chooser ends the process after the choice; the exit is caught here.
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws, so System.exit turns into an exception the test can catch;
        // checkPermission does nothing, so no other check is refused. The finally block restores
        // the previous manager either way.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Clicks the work number, position 1, in the chooser list.
            numbers.performItemClick(second, 1, 0);
            fail("the chooser did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The call was started before the exit, with the work number.
        assertEquals("android.intent.action.CALL tel:555%200199", nextStarted());
    }

    @Test
    public void keypad() {
        View keypad = help();
        // The digit pad starts hidden.
        assertEquals(View.INVISIBLE, keypad.findViewById(R.id.layout_digit_key_pad).getVisibility());
        PanelHost.tap(keypad, R.id.btn_show_key_pad);
        // After showing the pad, keys 1, 2, +, *, #, 0, delete, 9 give "12+*#9": delete removed
        // the 0.
        int[] keys = {R.id.btn_digit_1, R.id.btn_digit_2, R.id.btn_plus_key_pad, R.id.btn_asterisk_keypad,
                R.id.btn_hashtag_keypad, R.id.btn_digit_0, R.id.btn_delete_keypad, R.id.btn_digit_9};
        for (int key : keys) {
            PanelHost.tap(help(), key);
        }
        assertEquals(View.VISIBLE, help().findViewById(R.id.layout_digit_key_pad).getVisibility());
        assertEquals("12+*#9", text(help(), R.id.txt_display_phone_number_keypad));

        PanelHost.tap(help(), R.id.btn_call_Keypad);
        // In the tel URI "+" becomes %2B and "#" becomes %23, while "*" stays as it is.
        assertEquals("android.intent.action.CALL tel:12%2B*%239", nextStarted());
        PanelHost.tap(help(), R.id.btn_message_keypad);
        assertEquals("android.intent.action.SENDTO smsto:12%2B*%239", nextStarted());
        PanelHost.tap(help(), R.id.btn_show_call_log);
        assertEquals(android.provider.CallLog.Calls.CONTENT_TYPE, app.getNextStartedActivity().getType());

        // A long press on delete clears the number; delete on an empty number keeps it empty.
        help();
        try {
            // The long press is made by sending the manager's long-click PendingIntent for the
            // delete key; a checked exception from send becomes an assertion failure.
            SlookCocktailManager.getInstance(context).getLongClickPendingIntent(R.id.btn_delete_keypad).send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
        // Delete on the already empty number leaves "", and calling then starts nothing.
        PanelHost.tap(help(), R.id.btn_delete_keypad);
        assertEquals("", text(help(), R.id.txt_display_phone_number_keypad));
        PanelHost.tap(help(), R.id.btn_call_Keypad);
        assertNull(nextStarted());

        // The icon style setting picks the keypad's icons.
        int normal = centreColour(help().findViewById(R.id.btn_call_Keypad));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_list_preference_icon_style), "1").commit();
        host.update();
        assertNotEquals(normal, centreColour(help().findViewById(R.id.btn_call_Keypad)));

        // Past 12 characters the number switches to the small text size.
        TextView number = help().findViewById(R.id.txt_display_phone_number_keypad);
        // The 0.5 tolerance covers rounding between the dimension and the text size in pixels.
        assertEquals(context.getResources().getDimension(R.dimen.help_view_keypad_phone_number_text_size),
                number.getTextSize(), 0.5f);
        // Thirteen eights on an empty number give 13 characters, one past 12, so the small size
        // applies.
        for (int i = 0; i < 13; i++) {
            PanelHost.tap(help(), R.id.btn_digit_8);
        }
        number = help().findViewById(R.id.txt_display_phone_number_keypad);
        assertEquals(context.getResources().getDimension(R.dimen.help_view_keypad_phone_number_text_size_small),
                number.getTextSize(), 0.5f);

        // Tapping the show-pad button again hides the pad.
        PanelHost.tap(help(), R.id.btn_show_key_pad);
        assertEquals(View.INVISIBLE, help().findViewById(R.id.layout_digit_key_pad).getVisibility());
    }

    /**
     * Draws the ImageView's drawable into a 48x48 bitmap and returns pixel (24, 24), enough to
     * tell two icons apart. It fails if the view is not an ImageView or has no drawable.
     */
    private static int centreColour(View view) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable drawable = ((ImageView) view).getDrawable();
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(24, 24);
    }

    @Test
    public void aFactoryMadeAfterAnotherIsDestroyedCachesAgain() {
        String ann = saveFriend("Ann", "555 0100");
        Controller.saveImageIcon(context, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), ann);
        listChanged();
        // The first render makes the first factory.
        row(0);
        host.factory().onDestroy();
        // Clearing the public field makes factory() build a new one from the service on the next
        // render.
        host.factory = null;
        row(0);
        ImageCache cache = ImageCache.getInstance(new ImageCache.ImageCacheParams(context, "ContactEdgePanel"));
        // The new factory's cache holds Ann's saved icon again, keyed by her id.
        assertNotNull(cache.getBitmapFromMemCache(ann));
    }

    /** The contacts stand-in, running a step of the test when it is next read. */
    public static class ContactsReadHook extends ContactsStandInProvider {
        /**
         * Set by a test and used once; package-private so the test can assign it.
         */
        Runnable onNextRead;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The field is cleared before the step runs, so a query made inside the step does not
            // run it a second time.
            Runnable step = onNextRead;
            onNextRead = null;
            if (step != null) {
                step.run();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void refreshFromContacts() {
        // Registers the hook under ContactsContract.AUTHORITY, so the app's contact queries go
        // through it.
        ContactsReadHook contacts = Robolectric.setupContentProvider(ContactsReadHook.class, ContactsContract.AUTHORITY);
        final String ann = saveFriend("Ann", "555 0100");
        listChanged();
        ContentValues rename = new ContentValues();
        rename.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, rename, "_id = ?", new String[]{ann});

        // A direct executor runs the refresh task inline, so after onDataSetChanged and idle both
        // the database and the row show the new name.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        host.factory().onDataSetChanged();
        idle();
        assertEquals("Ann Lee", DatabaseHandler.getInstance(context).getFriend(ann).getName());
        assertEquals("Ann Lee", text(row(0), R.id.txtTitle));
        assertFalse(AppPreferences.isUpdateContactAsynTaskRunning(context));

        // Hiding the panel while a refresh is under way cancels it.
        final ArrayList<Runnable> held = new ArrayList<>();
        // This executor only holds commands, so the refresh stays pending and its running flag
        // stays set.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        host.factory().onDataSetChanged();
        idle();
        // Exactly one refresh task was queued.
        assertEquals(1, held.size());
        assertTrue(AppPreferences.isUpdateContactAsynTaskRunning(context));
        // Hiding the panel while the task is held clears the running flag.
        host.setVisible(false);
        assertFalse(AppPreferences.isUpdateContactAsynTaskRunning(context));

        // A friend deleted in the app while a refresh reads the contacts: the refresh keeps to the
        // friends it started with, and another friend's actions stay his.
        FriendData annNoSms = DatabaseHandler.getInstance(context).getFriend(ann);
        annNoSms.setActionState(FriendData.ACTION_MESSAGES, false);
        new Controller(context).updateFriend(annNoSms);
        String bob = saveFriend("Bob", "555 0101");
        listChanged();
        rename.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Ray");
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, rename, "_id = ?", new String[]{ann});
        held.clear();
        host.factory().onDataSetChanged();
        idle();
        // Ann is deleted and the list reloaded at the moment the refresh first queries the
        // contacts, that is, in the middle of the refresh.
        contacts.onNextRead = new Runnable() {
            @Override
            public void run() {
                DatabaseHandler.getInstance(context).deleteFriend(ann);
                listChanged();
            }
        };
        // Runs the held refresh on this thread.
        held.get(0).run();
        idle();
        // Bob's messages must stay on, so Ann's messages-off state was not written onto him.
        assertTrue(DatabaseHandler.getInstance(context).getFriend(bob).getActionState(FriendData.ACTION_MESSAGES));
        assertFalse(AppPreferences.isUpdateContactAsynTaskRunning(context));
    }

    @Test
    public void shownHiddenEnabled() {
        saveFriend("Ann", "555 0100");
        listChanged();
        PanelHost.tap(row(0), R.id.btn_item);
        // Showing the panel adds exactly one data-changed notification, and the selected friend's
        // buttons stay in the help view.
        int changes = SlookCocktailManager.getInstance(context).getDataChangedCount(7);
        host.setVisible(true);
        assertEquals(changes + 1, SlookCocktailManager.getInstance(context).getDataChangedCount(7));
        assertNotNull(help().findViewById(R.id.btn_call_help_view));

        // Hiding the panel clears the selection to -1 and the help view returns to the keypad.
        host.setVisible(false);
        assertEquals(-1, AppPreferences.getClickedItemPosition(context));
        assertNotNull(help().findViewById(R.id.btn_show_key_pad));

        // With READ_CONTACTS denied, enabling starts PermissionActivity; the provider is a
        // broadcast receiver, not an activity, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
        host.enable();
        Intent permission = app.getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertTrue((permission.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
