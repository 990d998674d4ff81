/*
 * Drives the friend list on MainActivity as a user would. Tests seed contacts and save friends
 * through Controller, click the add button or a row, answer the contact picker and the dialog of
 * ActivityNewFriend, and then check both the rows the list adapter renders and the order
 * DatabaseHandler stores. Each flow goes from the intent MainActivity started, to an
 * ActivityNewFriend built from that intent, to a dialog button press followed by idle. After
 * friends are saved directly, the list is rebuilt so that a fresh activity reads them.
 */
package com.quavirel.favoritecontactsfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Switch;

import com.mobeta.android.dslv.DragSortListView;
import com.quavirel.favoritecontactsfree.activity.ActivityNewFriend;
import com.quavirel.favoritecontactsfree.activity.GalleryUtil;
import com.quavirel.favoritecontactsfree.activity.MainActivity;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.fragment.HelpAddOTT;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.quavirel.favoritecontactsfree.provider.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend list and the add/edit dialog, as a user drives them. */
public class FriendListTest extends AppTestBase {
    private MainActivity main;
    /**
     * main and list are replaced on each openList; shownName and editRow always use the current
     * pair.
     */
    private DragSortListView list;

    @Before
    public void openList() {
        // setup() runs the lifecycle through resume; idle then runs what the activity posted
        // during start-up, before the list view is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = main.findViewById(R.id.lv_test);
    }

    private String saveFriend(String name, String phone) {
        String id = addContact(name, phone);
        // Saves the contact as a friend directly, skipping the picker and the dialog;
        // getContactRawDataByID reads the contact back from the provider by its id.
        new Controller(context).updateFriend(Controller.getContactRawDataByID(context, id));
        return id;
    }

    private void reopenList() {
        // Builds a new MainActivity and list; the old activity is left as it is.
        openList();
    }

    private ArrayList<String> savedNames() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<FriendData> friends = DatabaseHandler.getInstance(context).getFriendList();
        // The null check lets an absent list count as empty. The assertion checks that stored
        // positions run 0, 1, 2 and so on without gaps, so every test that reads names also proves
        // that positions were renumbered after a move, a delete or an undo.
        for (int i = 0; friends != null && i < friends.size(); i++) {
            assertEquals(i, friends.get(i).getPosition());
            names.add(friends.get(i).getName());
        }
        return names;
    }

    private String shownName(int position) {
        // Asks the adapter for a fresh row instead of reading a laid-out child, so it works
        // without layout; position is the adapter index.
        View row = list.getInputAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_Name)).getText().toString();
    }

    /** Picks the contact in the picker the list started, and opens the dialog the list then starts. */
    private ActivityNewFriend pickContact(String contactId) {
        ShadowActivity shadowMain = shadowOf(main);
        // getNextStartedActivity takes the oldest started intent not yet taken, so the first call
        // gets the picker and the second, after the result, gets the add form.
        Intent picker = shadowMain.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Answers the picker with a contacts URI ending in the contact's id.
        shadowMain.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
        Intent add = shadowMain.getNextStartedActivity();
        assertEquals(ActivityNewFriend.MODE_ADD, add.getIntExtra(ActivityNewFriend.STRING_MODE, -1));
        // Building the activity from the intent runs its start-up, which shows the dialog that
        // dialog() then returns.
        return Robolectric.buildActivity(ActivityNewFriend.class, add).setup().get();
    }

    private ActivityNewFriend editRow(int position) {
        // A null view and id 0 are enough to fire the list's item click listener for that
        // position.
        list.performItemClick(null, position, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityNewFriend.MODE_EDIT, edit.getIntExtra(ActivityNewFriend.STRING_MODE, -1));
        return Robolectric.buildActivity(ActivityNewFriend.class, edit).setup().get();
    }

    private static AlertDialog dialog() {
        // This is the latest dialog shown anywhere, so once a second dialog opens, it refers to
        // that one and not the friend dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        // idle after the click runs whatever the button's handler posted.
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void addFriendFromContacts() {
        // With Ben saved first, Ann must land at position 1: a new friend goes after the existing
        // ones.
        saveFriend("Ben", "555 0101");
        reopenList();
        String id = addContact("Ann", "555 0100");
        main.findViewById(R.id.btnfba).performClick();
        ActivityNewFriend dialog = pickContact(id);
        assertEquals("Add", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isFinishing());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann", shownName(1));

        // The same contact again, from the menu's button: it says so and offers Save, which
        // keeps its place.
        main.findViewById(R.id.action_b).performClick();
        // The duplicate is reported in a toast, and the dialog switches its positive button from
        // Add to Save.
        pickContact(id);
        assertEquals("Ann already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("Save", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving the duplicate leaves a single Ann in place 1 rather than adding a second entry.
        assertEquals("[Ben, Ann]", savedNames().toString());
    }

    @Test
    public void addAsksForContactsPermissionFirst() {
        // With contacts access refused, the add button requests the permission instead of opening
        // the picker.
        shadowOf(context).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        main.findViewById(R.id.btnfba).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Calls the result handler directly, as the system would after the user allows;
        // pickContact then checks that the picker opened.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        pickContact(addContact("Ann", "555 0100"));
    }

    @Test
    public void editFriendRefreshesFromContactsAndSaves() {
        String id = saveFriend("Ann", "555 0100");
        ContentValues rename = new ContentValues();
        rename.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
        // The rename happens in the provider after the friend was saved, so the edit dialog can
        // show "Ann Lee" only by reading the contact again.
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, rename, "_id = ?", new String[]{id});
        reopenList();

        editRow(0);
        assertEquals("Edit Friend", shadowOf(dialog()).getTitle().toString());
        assertEquals("Ann Lee", ((EditText) dialog().findViewById(R.id.edtName)).getText().toString());
        assertTrue(((Switch) dialog().findViewById(R.id.switchPhone)).isChecked());
        ((EditText) dialog().findViewById(R.id.edtName)).setText("Annie");
        press(DialogInterface.BUTTON_POSITIVE);
        // The friend is stored under its contact id, and the typed name wins over the contact's
        // name.
        assertEquals("Annie", DatabaseHandler.getInstance(context).getFriend(id).getName());
        assertEquals("Annie", shownName(0));
    }

    @Test
    public void chooseActions() {
        String id = saveFriend("Ann", "555 0100");
        reopenList();
        editRow(0);
        Switch phone = dialog().findViewById(R.id.switchPhone);
        Switch messages = dialog().findViewById(R.id.switchMessages);
        // Turning messages off leaves phone as the only action on, so phone must become the
        // default action.
        messages.performClick();
        assertFalse(messages.isChecked());
        press(DialogInterface.BUTTON_POSITIVE);
        FriendData saved = DatabaseHandler.getInstance(context).getFriend(id);
        assertTrue(saved.getActionState(FriendData.ACTION_PHONE));
        assertFalse(saved.getActionState(FriendData.ACTION_MESSAGES));
        assertEquals(FriendData.ACTION_PHONE, saved.getDefaultAction());
        assertTrue(phone.isChecked());

        // Free edition: a premium switch stays off, says "upgrade" and opens the store link.
        reopenList();
        ActivityNewFriend edit = editRow(0);
        Switch whatsapp = dialog().findViewById(R.id.switchWhatsappMessages);
        // In the free edition the premium switch refuses to turn on, shows a toast and starts the
        // store link from the edit activity.
        whatsapp.performClick();
        assertFalse(whatsapp.isChecked());
        assertEquals(context.getString(R.string.upgrade_pro_version), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(edit).getNextStartedActivity().getDataString().startsWith("samsungapps://"));
    }

    @Test
    public void missingNumberShowsHowTo() {
        // The contact is built by hand because addContact always adds a phone; this one has only
        // an email row.
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
        String id = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment();
        addData(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.org", 1, true);
        main.findViewById(R.id.btnfba).performClick();
        ActivityNewFriend add = pickContact(id);
        AlertDialog friendDialog = dialog();
        Switch phone = friendDialog.findViewById(R.id.switchPhone);
        // The phone switch cannot turn on without a number; it stays off and a second dialog
        // explains why.
        phone.performClick();
        assertFalse(phone.isChecked());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Bob don't have Phone Number."));
        // dialog() is now the explanation dialog; its positive button starts HelpAddOTT from the
        // add activity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HelpAddOTT.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteFromTheDialogAndUndo() {
        saveFriend("Ann", "555 0100");
        String bob = saveFriend("Bob", "555 0101");
        saveFriend("Cid", "555 0102");
        reopenList();

        list.performItemClick(null, 1, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        ActivityNewFriend dialog = Robolectric.buildActivity(ActivityNewFriend.class, edit).setup().get();
        // The neutral button deletes; the activity hands back the deleted friend's id in its
        // result intent under this long extra key.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(bob, shadowOf(dialog).getResultIntent().getStringExtra(
                "com.quavirel.favoritecontactsfree.KEY_STRING_EXTRA_DELETED_FRIEND_ID_TO_LIST_FRAGMENT"));
        // The result is passed back to main as the system would pass it; idle lets the list update
        // and show its snackbar.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // Cid has moved from position 2 to 1, which the position check inside savedNames confirms.
        assertEquals("[Ann, Cid]", savedNames().toString());

        // Undo in the snackbar puts Bob back in his old place, between Ann and Cid.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals("[Ann, Bob, Cid]", savedNames().toString());
        assertEquals("Bob", shownName(1));
    }

    @Test
    public void swipeRemoves() {
        saveFriend("Ann", "555 0100");
        saveFriend("Bob", "555 0101");
        reopenList();
        // removeItem acts on laid-out rows, so the list is given a size first; the one-second idle
        // runs what the removal posts.
        PanelHost.layout(list, 320, 400);
        list.removeItem(0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("[Bob]", savedNames().toString());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void reorderIsSavedAndKept() {
        saveFriend("Ann", "555 0100");
        saveFriend("Bob", "555 0101");
        String cid = addContact("Cid", "555 0102");
        // Cid also gets a row of Constants.TELEGRAM_MIMETYPE_PROFILE, whose row id must survive
        // the reorder.
        String telegramRow = addData(cid, Constants.TELEGRAM_MIMETYPE_PROFILE, "cid", 0, false);
        new Controller(context).updateFriend(Controller.getContactRawDataByID(context, cid));
        reopenList();
        // Moving index 2 to 0 turns [Ann, Bob, Cid] into [Cid, Ann, Bob], and the new order is
        // stored at once, without a reopen.
        list.moveItem(2, 0);
        assertEquals("[Cid, Ann, Bob]", savedNames().toString());
        // A move rewrites positions but keeps each friend's other stored fields.
        assertEquals(telegramRow, DatabaseHandler.getInstance(context).getFriend(cid).getTelegram_id_conversation());
        // Reopening proves that the new order is read back from storage.
        reopenList();
        assertEquals("Cid", shownName(0));
    }

    @Test
    public void changeAvatar() throws Exception {
        String id = saveFriend("Ann", "555 0100");
        reopenList();
        ActivityNewFriend edit = editRow(0);
        dialog().findViewById(R.id.img_avatar).performClick();
        // The gallery is started with a delay, so a plain idle would not reach it.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent galleryIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(GalleryUtil.class.getName(), galleryIntent.getComponent().getClassName());

        // A cancelled pick finishes the gallery without a result.
        GalleryUtil cancelled = Robolectric.buildActivity(GalleryUtil.class, galleryIntent).setup().get();
        // A cancel arrives with null data, and the gallery passes RESULT_CANCELED on.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // The gallery: the user picks a picture file.
        File picture = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real PNG so that the path the gallery returns names an existing file.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GalleryUtil gallery = Robolectric.buildActivity(GalleryUtil.class, galleryIntent).setup().get();
        Intent picker = shadowOf(gallery).getNextStartedActivity();
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(gallery.isFinishing());
        Intent galleryResult = shadowOf(gallery).getResultIntent();
        // The gallery returns the picked file's path in the "picturePath" extra.
        assertEquals(picture.getPath(), galleryResult.getStringExtra("picturePath"));

        // The crop: the user crops the picture; the result is made round.
        shadowOf(edit).receiveResult(galleryIntent, Activity.RESULT_OK, galleryResult);
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The crop answers with a 500 by 500 red bitmap in the "data" extra.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        press(DialogInterface.BUTTON_POSITIVE);

        Bitmap avatar = Controller.getContactPhoto(context, id, false, "Ann");
        assertNotNull(avatar);
        // The saved avatar is 200 pixels wide; its centre (100, 100) stays red while the corner
        // (0, 0) is transparent, which shows the round mask.
        assertEquals(200, avatar.getWidth());
        assertEquals(Color.RED, avatar.getPixel(100, 100));
        assertEquals(Color.TRANSPARENT, avatar.getPixel(0, 0));

        // A device with no crop app: the picked picture itself is saved.
        reopenList();
        edit = editRow(0);
        dialog().findViewById(R.id.img_avatar).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Bitmap blue = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With checkActivities on, starting an intent that no activity resolves fails, as on a
        // device without a crop app; it is turned off right after so that later starts are not
        // affected.
        shadowOf(context).checkActivities(true);
        // galleryResult still names the picture file, which now holds the blue image.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, galleryResult);
        shadowOf(context).checkActivities(false);
        // No crop intent was recorded, so the picked picture was used as it is.
        assertNull(shadowOf(edit).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, Controller.getContactPhoto(context, id, false, "Ann").getPixel(100, 100));

        // Swiped away and added again: the old picture is gone with the friend.
        reopenList();
        PanelHost.layout(list, 320, 400);
        list.removeItem(0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        main.findViewById(R.id.btnfba).performClick();
        pickContact(id);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Ann]", savedNames().toString());
        // After a swipe and a fresh add, no photo remains, so removing the friend also dropped its
        // stored picture.
        assertNull(Controller.getContactPhoto(context, id, false, "Ann"));
    }
}
