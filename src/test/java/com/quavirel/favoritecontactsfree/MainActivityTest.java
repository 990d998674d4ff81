/*
 * Exercises the shell of MainActivity: its toolbar and navigation drawer, the fragments swapped
 * into fragmentLayout, the intents its links start, back handling, the settings screen with its
 * seek bar rows, help topics, the popup menu, and PermissionActivity asking only for missing
 * permissions. Tests open the activity with open(), which runs the lifecycle and drains the main
 * looper, then pick drawer items through select(), which returns the fragment that fragmentLayout
 * holds afterwards.
 */
package com.quavirel.favoritecontactsfree;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavirel.favoritecontactsfree.activity.MainActivity;
import com.quavirel.favoritecontactsfree.activity.PermissionActivity;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.fragment.HelpAddEmail;
import com.quavirel.favoritecontactsfree.fragment.HelpAddOTT;
import com.quavirel.favoritecontactsfree.fragment.HelpFragment;
import com.quavirel.favoritecontactsfree.fragment.ListFriendFragment;
import com.quavirel.favoritecontactsfree.fragment.UserSettingFragment;
import com.quavirel.favoritecontactsfree.popupmenu.PopupMenuCompat;
import com.quavirel.favoritecontactsfree.view.SeekBarPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer and what it opens. */
public class MainActivityTest extends AppTestBase {

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static Fragment select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction fires the item's handler as a tap would, without opening the
        // drawer.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
        // The lookup comes after idle, so it sees the fragment that the selection's transaction
        // put in place.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    @Test
    public void openTheAppShowsToolbarDrawerAndSavedFriends() {
        // The friend is saved before the activity opens, so the list must show one row.
        new Controller(context).updateFriend(Controller.getContactRawDataByID(context, addContact("Ann", "555 0100")));
        // READ_CONTACTS stays granted, so the PermissionActivity that starts must be asked for
        // CALL_PHONE alone.
        shadowOf(context).denyPermissions(Manifest.permission.CALL_PHONE);

        MainActivity activity = open();
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                permission.getStringArrayExtra(PermissionActivity.KEY_PERMISSION));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());
        ListView list = activity.findViewById(R.id.lv_test);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void settings() {
        // Makes this app the default SMS app, so the SMS entry's summary must be the app name.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        MainActivity activity = open();
        UserSettingFragment settings = (UserSettingFragment) select(activity, R.id.nav_setting);
        idle();
        Preference sms = settings.findPreference(context.getString(R.string.key_preference_sms_default));
        assertEquals(context.getString(R.string.app_name), sms.getSummary());
        ListView list = settings.getListView();
        // Row 1 is the SMS default entry; clicking it starts the system's default SMS dialog.
        list.performItemClick(null, 1, 0);
        assertEquals("com.android.settings.SmsDefaultDialog",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceCategory panel = (PreferenceCategory) settings.findPreference(
                context.getString(R.string.key_reference_category_panel_layout));
        // Counts only the panel category's direct children that are SeekBarPreference.
        int seekBars = 0;
        for (int i = 0; i < panel.getPreferenceCount(); i++) {
            if (panel.getPreference(i) instanceof SeekBarPreference) {
                seekBars++;
            }
        }
        assertEquals(4, seekBars);
        // A phone's screen: each bar row shows -, the bar between the buttons, + and its value.
        String topKey = context.getString(R.string.key_reference_string_top_padding_content_view);
        Preference top = settings.findPreference(topKey);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == top) {
                // Scrolls the top-padding row into view so that it becomes a laid-out child; the
                // timed idle lets the layout run.
                list.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = null;
        // The list's children are only the rows on screen, so the row is found by its title text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (top.getTitle().equals(title.getText())) {
                row = list.getChildAt(i);
            }
        }
        ViewGroup bar = row.findViewById(R.id.seekBarPrefBarContainer);
        View minus = bar.getChildAt(0);
        View plus = bar.getChildAt(2);
        assertTrue(bar.getChildAt(1) instanceof SeekBar);
        // The bar fills all the space between minus and plus, and the whole container takes more
        // than half the list's width.
        assertEquals(bar.getWidth() - minus.getWidth() - plus.getWidth(), bar.getChildAt(1).getWidth());
        assertTrue(bar.getWidth() > list.getWidth() / 2);
        // Each part's visible rectangle is as wide as the part itself, so none of the four is
        // clipped.
        for (View part : new View[]{minus, bar.getChildAt(1), plus, row.findViewById(R.id.txtSeekbarValue)}) {
            Rect shown = new Rect();
            assertTrue(part.getGlobalVisibleRect(shown));
            assertEquals(part.getWidth(), shown.width());
        }
        int before = PreferenceManager.getDefaultSharedPreferences(context).getInt(topKey, -1);
        plus.performClick();
        plus.performClick();
        minus.performClick();
        // Two plus presses and one minus press add one net step of ten: before + 20 - 10.
        assertEquals(before + 10, PreferenceManager.getDefaultSharedPreferences(context).getInt(topKey, -1));

        // Rows: General, its two entries, the panel category, then its first entry, show names.
        assertTrue(new AppPreferences(context).isShowNameinPanel());
        // Clicking row 4 toggles showing names in the panel off.
        list.performItemClick(null, 4, 0);
        assertFalse(new AppPreferences(context).isShowNameinPanel());
    }

    @Test
    public void seekBarsStepByTenWithinBoundsAndRescaleSavedValues() {
        String topKey = context.getString(R.string.key_reference_string_top_padding_content_view);
        String dividerKey = context.getString(R.string.key_reference_string_lsv_divider_content_view);
        float density = context.getResources().getDisplayMetrics().density;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(topKey, 205).commit();
        // Marks the stored values as made at twice the current density, so opening settings
        // rescales them by one half: 205 becomes 102.5, and the stored value ends up at 100, a
        // multiple of ten.
        AppPreferences.setDensity(context, density * 2);

        UserSettingFragment settings = (UserSettingFragment) select(open(), R.id.nav_setting);
        idle();
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(context).getInt(topKey, -1));

        // The divider's bound, a twentieth of the screen height, is rounded up to the next hundred.
        View bar = settings.findPreference(dividerKey).getView(null, settings.getListView());
        // Twelve steps of ten would reach 120, but the value stops at 100, the divider's bound on
        // this screen.
        for (int i = 0; i < 12; i++) {
            bar.findViewById(R.id.imgvIncreaseValue).performClick();
        }
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(context).getInt(dividerKey, -1));
        // Twelve steps down from 100 would pass zero; the value stops at 0.
        for (int i = 0; i < 12; i++) {
            bar.findViewById(R.id.imgvDecreaseValue).performClick();
        }
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt(dividerKey, -1));
    }

    @Test
    public void help() {
        MainActivity activity = open();
        HelpFragment help = (HelpFragment) select(activity, R.id.nav_help);
        ListView topics = (ListView) help.getView();
        // Four topics: 0 opens HelpAddOTT, 1 opens HelpAddEmail, and 3 shows the reorder text in a
        // dialog.
        assertEquals(4, topics.getAdapter().getCount());
        topics.performItemClick(null, 0, 0);
        assertEquals(HelpAddOTT.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        topics.performItemClick(null, 1, 0);
        assertEquals(HelpAddEmail.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        topics.performItemClick(null, 3, 0);
        assertEquals(context.getString(R.string.help_reorder_contact_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Each help activity shows its own text in txtHelp when it is started directly.
        HelpAddEmail email = Robolectric.buildActivity(HelpAddEmail.class).setup().get();
        assertEquals(context.getString(R.string.help_add_email_text),
                ((TextView) email.findViewById(R.id.txtHelp)).getText().toString());
        HelpAddOTT ott = Robolectric.buildActivity(HelpAddOTT.class).setup().get();
        assertEquals(context.getString(R.string.help_add_ott_text),
                ((TextView) ott.findViewById(R.id.txtHelp)).getText().toString());
    }

    @Test
    public void drawerLinksAndBack() {
        MainActivity activity = open();
        // started[i] records what links[i] opened, so this order must match the expected string
        // below.
        int[] links = {R.id.nav_upgrade_pro_version, R.id.nav_share, R.id.nav_privacy_policy, R.id.nav_contact,
                R.id.nav_face, R.id.nav_moreapp, R.id.nav_new};
        String[] started = new String[links.length];
        for (int i = 0; i < links.length; i++) {
            select(activity, links[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Records the action plus the URI scheme, or the MIME type when there is no data, for
            // example "android.intent.action.SEND text/plain" for share.
            started[i] = intent.getAction() + " " + (intent.getData() != null ? intent.getData().getScheme() : intent.getType());
        }
        // The upgrade entry's intent has no action, hence the leading "null".
        assertEquals("[null samsungapps, android.intent.action.SEND text/plain, android.intent.action.VIEW http,"
                + " android.intent.action.SEND message/rfc822, android.intent.action.VIEW fb,"
                + " android.intent.action.VIEW market, android.intent.action.SEND message/rfc822]",
                Arrays.toString(started));

        select(activity, R.id.nav_setting);
        // Back from settings returns to the list fragment and checks Home again without finishing;
        // only a second back finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof ListFriendFragment);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupMenu() {
        MainActivity activity = open();
        PopupMenuCompat popup = PopupMenuCompat.newInstance(activity, activity.findViewById(R.id.toolbar));
        popup.inflate(R.menu.drawer_menu);
        final MenuItem[] clicked = new MenuItem[1];
        popup.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                clicked[0] = item;
                return true;
            }
        });
        popup.show();
        // The popup inflates the drawer's menu, which has 10 items.
        assertEquals(10, popup.getMenu().size());
        popup.getMenu().performIdentifierAction(R.id.nav_help, 0);
        // Performing an item passes that same item to the listener.
        assertEquals(R.id.nav_help, clicked[0].getItemId());
        popup.dismiss();
    }

    @Test
    public void permissionRequestAsksOnlyTheDenied() {
        shadowOf(context).denyPermissions(Manifest.permission.CALL_PHONE);
        Intent intent = new Intent(context, PermissionActivity.class).putExtra(PermissionActivity.KEY_PERMISSION,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE});
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // Of the two permissions passed in, only the refused CALL_PHONE is requested.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        // A grant result of 0, PackageManager.PERMISSION_GRANTED, for the requested permission
        // makes the activity finish.
        activity.onRequestPermissionsResult(1110, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertTrue(activity.isFinishing());
    }
}
