/*
 * Checks the app's core pieces without the panel: importing a list serialized to the "friend_list"
 * file, FriendData's action rules and the free edition's limit, and DatabaseHandler's storage and
 * order. It also covers Controller's reading of contacts and its avatars, padding rescaled across
 * densities, and the bitmap helpers in Utils. Each test builds its own data through the context
 * and asserts on returned values only.
 */
package com.quavirel.favoritecontactsfree;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.controller.Utils;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.quavirel.favoritecontactsfree.model.ModelFriend;
import com.quavirel.favoritecontactsfree.provider.Constants;

import org.junit.Test;

import java.io.ObjectOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Carrying over an older saved list, and the rules the app rests on. */
public class RulesTest extends AppTestBase {

    @Test
    public void olderSavedListIsCarriedOverOnce() throws Exception {
        // Two friends with ids "ann" and "bob", one number, and messages off.
        ArrayList<ModelFriend> older = new ArrayList<>();
        for (String name : new String[]{"Ann", "Bob"}) {
            ModelFriend friend = new ModelFriend();
            friend.setId(name.toLowerCase());
            friend.setName(name);
            friend.setPhoneNumber("555 0100");
            friend.setActionState(ModelFriend.ACTION_MESSAGES, false);
            older.add(friend);
        }
        // Mode 0 is Context.MODE_PRIVATE; the whole list is written as a single object.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("friend_list", 0))) {
            out.writeObject(older);
        }
        // The first read imports the file in order, so Bob gets position 1. With messages off,
        // phone is the default action, and the load-from-file flag is cleared.
        ArrayList<FriendData> list = new Controller(context).getFriendList();
        assertEquals(2, list.size());
        assertEquals("Bob", list.get(1).getName());
        assertEquals(1, list.get(1).getPosition());
        assertEquals(FriendData.ACTION_PHONE, list.get(0).getDefaultAction());
        assertFalse(AppPreferences.isLoadFromFile(context));
        // A second read still gives 2, not 4, so the file is imported only once.
        assertEquals(2, new Controller(context).getFriendList().size());
    }

    @Test
    public void friendDataActionRulesAndTheFreeEditionLimit() {
        FriendData friend = new FriendData();
        // With no number, call cannot be turned on (false is returned) and is not available.
        assertFalse(friend.setActionState(FriendData.ACTION_PHONE, true));
        assertFalse(friend.isAvailableAction(FriendData.ACTION_PHONE));
        // A number turns on both call and messages; with two actions on there is no single
        // default, so -1.
        friend.setPhoneNumber("555 0100");
        assertTrue(friend.getActionState(FriendData.ACTION_PHONE));
        assertTrue(friend.getActionState(FriendData.ACTION_MESSAGES));
        assertEquals(-1, friend.getDefaultAction());
        friend.setActionState(FriendData.ACTION_MESSAGES, false);
        assertEquals(FriendData.ACTION_PHONE, friend.getDefaultAction());

        // Premium actions stay off in the free edition, even with their ids.
        friend.setEmail("ann@example.org");
        // The address and id make these actions available, and setActionState even returns true,
        // yet getActionState stays false for both.
        friend.setWhatsapp_id_conversion("3");
        assertTrue(friend.isAvailableAction(FriendData.ACTION_EMAIL));
        assertTrue(friend.setActionState(FriendData.ACTION_WHATSAPP_CONVERSATION, true));
        assertFalse(friend.getActionState(FriendData.ACTION_WHATSAPP_CONVERSATION));
        assertFalse(friend.getActionState(FriendData.ACTION_EMAIL));

        // ACTION_TOTAL_NUMBER is refused as an action.
        assertFalse(friend.setActionState(FriendData.ACTION_TOTAL_NUMBER, true));
        // Turning info on gives call and info, two actions on, so the default returns to -1.
        assertTrue(friend.setActionState(FriendData.ACTION_OPEN_INFO, true));
        assertEquals(-1, friend.getDefaultAction());
    }

    @Test
    public void databaseRoundTripKeepsStatesAndOrder() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // An empty database gives null, not an empty list.
        assertNull(db.getFriendList());
        assertNull(db.getFriend("1"));
        FriendData ann = new FriendData();
        ann.setId("1");
        ann.setName("Ann");
        ann.setPhoneNumber("555 0100");
        ann.setActionState(FriendData.ACTION_MESSAGES, false);
        ann.setTelegram_id_conversation("9");
        ann.setPosition(1);
        FriendData bob = new FriendData();
        bob.setId("2");
        bob.setName("Bob");
        db.addFriend(ann);
        db.addFriend(bob);
        // Adding Bob a second time still leaves two friends in all.
        db.addFriend(bob);

        ArrayList<FriendData> list = db.getFriendList();
        assertEquals(2, list.size());
        // The list follows position: Ann was set to 1 and Bob was never set, so Bob comes first.
        assertEquals("Bob", list.get(0).getName());
        FriendData loaded = list.get(1);
        assertTrue(loaded.getActionState(FriendData.ACTION_PHONE));
        assertFalse(loaded.getActionState(FriendData.ACTION_MESSAGES));
        assertEquals("9", loaded.getTelegram_id_conversation());
        // Updating a friend with no id changes 0 rows.
        assertEquals(0, db.updateFriend(new FriendData()));
        db.deleteFriend("2");
        assertEquals(1, db.getFriendCount());
    }

    @Test
    public void controllerReadsContactsAndSavesFriends() {
        String ann = addContact("Ann", "555 0100");
        // A second number of phone type 3, which the labels below show as "Work".
        addData(ann, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555 0199", 3, false);
        String skype = addData(ann, Constants.SKYPE_MIMETYPE_CALL, "ann.skype", 0, false);
        // The raw data takes the first number and the call-type id; an unknown contact id gives
        // null.
        FriendData friend = Controller.getContactRawDataByID(context, ann);
        assertEquals("Ann", friend.getName());
        assertEquals("555 0100", friend.getPhoneNumber());
        assertEquals(skype, friend.getSkype_id_call());
        assertNull(Controller.getContactRawDataByID(context, "99"));

        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Returns the first number and fills both lists in the same order, each number with its
        // label.
        assertEquals("555 0100", Controller.getPhoneNumberForContact(friend, context, numbers, labels));
        assertEquals("[555 0100, 555 0199]", numbers.toString());
        assertEquals("[Mobile, Work]", labels.toString());

        Controller controller = new Controller(context);
        // Bob is saved first, then Ann twice; the repeat save updates her, so she keeps position 1
        // and the list holds two friends.
        controller.updateFriend(Controller.getContactRawDataByID(context, addContact("Bob", "555 0101")));
        controller.updateFriend(friend);
        controller.updateFriend(friend);
        assertTrue(controller.isExist(ann));
        assertEquals(1, DatabaseHandler.getInstance(context).getFriend(ann).getPosition());
        assertEquals(2, controller.getFriendList().size());

        // A refresh reports a change only when the contact changed, and leaves a gone contact be.
        assertFalse(Controller.updateContactRawDataByID(context, friend, ann));
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "_id = ?", new String[]{skype});
        assertTrue(Controller.updateContactRawDataByID(context, friend, ann));
        assertNull(friend.getSkype_id_call());
        assertFalse(Controller.updateContactRawDataByID(context, friend, "99"));
        assertEquals("Ann", friend.getName());
    }

    @Test
    public void avatarIsTheSavedPictureElseTheContactPhoto() {
        String ann = addContact("Ann", "555 0100");
        // With no saved picture and no contact photo, the result is null.
        assertNull(Controller.getContactPhoto(context, ann, false, "Ann"));
        // A 400x300 blue picture saved as the icon comes back 150 wide, blue at (75, 75).
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Controller.saveImageIcon(context, picture, ann);
        Bitmap avatar = Controller.getContactPhoto(context, ann, false, "Ann");
        assertEquals(150, avatar.getWidth());
        assertEquals(Color.BLUE, avatar.getPixel(75, 75));
        // A contact just picked to be added does not take a picture left by an earlier friend.
        assertNull(Controller.getContactPhoto(context, ann, true, "Ann"));
    }

    @Test
    public void paddingsRescaleAcrossDensities() {
        String key = context.getString(R.string.key_reference_string_top_padding_content_view);
        // Unset, the padding is the dimen's pixel size; a stored 200 reads back as 200 at the
        // current density.
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.content_view_listview_padding_top),
                AppPreferences.getTopPaddingOfContentView(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, 200).commit();
        assertEquals(200, AppPreferences.getTopPaddingOfContentView(context));
        // With the stored density set to twice the display density, 200 reads back as 100, scaled
        // by display / stored = 1/2.
        float density = context.getResources().getDisplayMetrics().density;
        AppPreferences.setDensity(context, density * 2);
        assertEquals(100, AppPreferences.getTopPaddingOfContentView(context));
    }

    @Test
    public void resizeKeepsRatioAndCircleCropsTheCentre() {
        // A 400x200 bitmap fitted to 100 keeps its 2:1 ratio, giving 100x50. A bitmap that already
        // fits comes back as the same instance, and null gives null.
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Bitmap resized = Utils.resizeBitmap(wide, 100);
        assertEquals(100, resized.getWidth());
        assertEquals(50, resized.getHeight());
        assertSame(resized, Utils.resizeBitmap(resized, 100));
        assertNull(Utils.resizeBitmap(null, 100));

        // An 81x61 green bitmap is cut to a 60x60 circle: green at its centre (30, 30),
        // transparent at corner pixel (1, 1).
        Bitmap odd = Bitmap.createBitmap(81, 61, Bitmap.Config.ARGB_8888);
        odd.eraseColor(Color.GREEN);
        Bitmap circle = Utils.getCircleBitmap(odd);
        assertEquals(60, circle.getWidth());
        assertEquals(60, circle.getHeight());
        assertEquals(Color.GREEN, circle.getPixel(30, 30));
        assertEquals(Color.TRANSPARENT, circle.getPixel(1, 1));
        // A bitmap that is already square and round can be cut again.
        assertNotNull(Utils.getCircleBitmap(circle));
    }
}
