/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and a single fragment container
 * (R.id.fragmentLayout). Drawer taps do one of two things: home, settings and help swap a new
 * fragment into the container and mark that entry checked, while the other entries fire an outside
 * intent (email, share, web page, store) and leave the checked entry as it was. The checked drawer
 * entry is the state the screen relies on: a repeat tap on it only closes the drawer, and back
 * returns to the list fragment until the first entry is checked. On first creation the permission
 * check runs before the list fragment is shown.
 */
package com.quavirel.favoritecontactsfree.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.controller.Utils;
import com.quavirel.favoritecontactsfree.fragment.HelpFragment;
import com.quavirel.favoritecontactsfree.fragment.ListFriendFragment;
import com.quavirel.favoritecontactsfree.fragment.UserSettingFragment;

public class MainActivity extends AppCompatActivity
{
    /**
     * Used only as the log tag for this activity's error and debug lines.
     */
    private final String TAG = "FContactFreeMainActivity";
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    public static String FACEBOOK_URL = "https://www.facebook.com/examplestudio";
    public static String FACEBOOK_PAGE_ID = "0000000000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The up indicator is replaced with a menu icon; its press arrives as android.R.id.home in
        // onOptionsItemSelected, which opens the drawer instead of navigating up.
        ab.setHomeAsUpIndicator(R.drawable.ic_nav_menu_menu);
        ab.setDisplayHomeAsUpEnabled(true);
        setStatusColor();

        // Set up the drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // setupDrawerContent dereferences navigationView, so the listener is installed only when
        // the layout supplies the view.
        if(navigationView != null)
        {
            setupDrawerContent();
        }

        // Runs before the first fragment is shown. The list fragment is created whatever the
        // permission outcome; a recreated activity keeps the fragment and drawer entry it had.
        Controller.checkAllPermission(this, false);
        if (savedInstanceState == null) {
            showListFriendFragment();
        }
    }

    /**
     * Clearing the translucent flag and requesting system bar backgrounds are both needed before
     * setStatusBarColor has a visible effect.
     */
    private void setStatusColor()
    {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#f79743"));
    }

    /**
     * Installs the drawer listener, then shows or hides the upgrade entry depending on the running
     * package name.
     */
    private void setupDrawerContent()
    {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem)
                    {
                        boolean retVal = false;
                        // Check to see which item was being clicked and perform appropriate action
                        if(menuItem.isChecked())
                        {
                            // Tapping the entry that is already checked starts no transaction, so
                            // the current fragment keeps its state.
                            retVal = true;

                            mDrawerLayout.closeDrawers();
                        }
                        else
                        {
                            Class fragmentClass = null;
                            Fragment fragment = null;
                            // Fragment entries set fragmentClass and fall through to the
                            // transaction below. Action entries return false right away, so the
                            // tapped item is not marked checked and the drawer is not closed.
                            switch (menuItem.getItemId())
                            {
                                case R.id.nav_home:
                                    fragmentClass = ListFriendFragment.class;
                                    break;

                                case R.id.nav_setting:
                                    fragmentClass = UserSettingFragment.class;
                                    break;

                                case R.id.nav_upgrade_pro_version:
                                    Utils.openProVersionInStore(getApplicationContext());
                                    return retVal;

                                case R.id.nav_help:
                                    fragmentClass = HelpFragment.class;
                                    break;

                                case R.id.nav_share:
                                    shareApp();
                                    return retVal;

                                case R.id.nav_privacy_policy:
                                    openPrivacyPolicyWeb();
                                    return retVal;

                                case R.id.nav_contact:
                                    contactUs();
                                    return retVal;

                                case R.id.nav_face:
                                    openEHZFace();
                                    return retVal;

                                case R.id.nav_moreapp:
                                    openMoreApps();
                                    return retVal;

                                case R.id.nav_new:
                                    requestNewPanel();
                                    return retVal;

                                default:
                                    // An unknown id leaves fragmentClass null; the exception from
                                    // newInstance is caught below, so nothing is swapped in, but
                                    // the item is still checked and the drawer closed.
                                    break;
                            }

                            try
                            {
                                // Reflective creation needs a public no-argument constructor; any
                                // failure is only logged and leaves fragment null.
                                fragment = (Fragment) fragmentClass.newInstance();
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "fragment Exception null: " + e.toString());
                                e.printStackTrace();
                            }

                            // Insert the fragment by replacing any existing fragment
                            if(fragment != null)
                            {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                // The animations apply to this replace only: the new fragment
                                // slides in from the left and the old one slides out to the right.
                                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                                ft.replace(R.id.fragmentLayout, fragment).commit();
                            }

                            // Marking the item checked is what routes the next tap on it to the
                            // early branch, and what onBackPressed reads.
                            menuItem.setChecked(true);

                            // Close the navigation drawer
                            mDrawerLayout.closeDrawers();
                            retVal = true;
                        }

                        return retVal;
                    }
                });

        final Menu nav_Menu = navigationView.getMenu();

        final String packageName = getPackageName();
        // The upgrade entry is hidden only for the pro package name; any other package, including
        // a null name, leaves it visible.
        if(packageName != null && packageName.equals("com.ehzstudios.quickcontacts7panelpro"))
        {
            nav_Menu.findItem(R.id.nav_upgrade_pro_version).setVisible(false);
        }
        else
        {
            nav_Menu.findItem(R.id.nav_upgrade_pro_version).setVisible(true);
        }
    }

    /**
     * Always builds a fresh list fragment, replaces whatever is in the container, and checks the
     * home entry. It is called on first creation and from onBackPressed.
     */
    public void showListFriendFragment()
    {
        Fragment fragment = null;
        Class<ListFriendFragment> c = ListFriendFragment.class;
        try
        {
            fragment = c.newInstance();
        }
        catch (Exception e)
        {
            Log.e(TAG, "fragment Exception null: " + e.toString());
            e.printStackTrace();
        }

        // Insert the fragment by replacing any existing fragment
        if(fragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.fragmentLayout, fragment).commit();
        }

        // Checking home here keeps the drawer state in step with onBackPressed, which tests the
        // first menu item.
        navigationView.setCheckedItem(R.id.nav_home);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // When the first menu item is checked, the default back action runs; otherwise the list
        // fragment is shown again. Example: from settings, back shows the list with home checked,
        // and a second back runs the default. Any exception while reading the menu falls back to
        // the default back action.
        try
        {
            Menu menu = navigationView.getMenu();
            MenuItem menuItem = menu.getItem(0);
            boolean isChecked = menuItem.isChecked();

            if(isChecked)
            {
                super.onBackPressed();
            }
            else
            {
                showListFriendFragment();
            }
        }
        catch (Exception e)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the toolbar carries only the drawer button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer button is handled here; every other id goes to the superclass.
        boolean retVal = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    private void contactUs()
    {
        String[] TO = {"contact@studio.example"};
        // Builds an email compose intent addressed to the contact address, with the app name in
        // the subject.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

        final String appName = this.getResources().getString(R.string.app_name);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Contact us] " + appName);

        emailIntent.setType("message/rfc822");

        // With no app able to handle the intent, startActivity throws; the error is only logged
        // and the user sees nothing.
        try
        {
            startActivity(emailIntent);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "err send mail: " + ex.toString());
        }
    }

    /**
     * Same email pattern as contactUs, with a fixed subject and a fill-in template as the body.
     */
    private void requestNewPanel()
    {
        String[] TO = {"contact@studio.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Request Panel] " + "Request new panel for Edge screen");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello, \n\n" +
                "I'm..... from......\n" +
                "I want to panel like this app:..... \n" +
                "Description:...... ");

        emailIntent.setType("message/rfc822");

        try
        {
            startActivity(emailIntent);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "err send mail: " + ex.toString());
        }
    }

    private void shareApp()
    {
        String sharingText = this.getResources().getString(R.string.app_name);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, sharingText);
        // The shared link is built from this app's package name, so it follows whichever package
        // is installed.
        intent.putExtra(Intent.EXTRA_TEXT, "http://www.samsungapps.com/appquery/appDetail.as?appId=" + getPackageName());
        intent.setType("text/plain");
        startActivity(intent);
    }

    private void openPrivacyPolicyWeb()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://studio.example/privacypolicy/FavoriteContacts.html"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Tries the market: scheme first and, if no app handles it, the https store page; if both
     * fail, the errors are only logged.
     */
    private void openMoreApps()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.ehzstudios.calendar")));
        }
        catch (Exception e)
        {
            Log.d(TAG, "openMoreApps exp 1: " + e.toString());

            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.ehzstudios.calendar")));
            }
            catch (Exception e2)
            {
                Log.d(TAG, "openMoreApps exp 2: " + e2.toString());
            }
        }
    }

    public String getFacebookPageURL()
    {
        final PackageManager packageManager = getPackageManager();
        String finalPageID;
        try
        {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

            if (versionCode >= 3002850)
            { //newer versions of fb app
                finalPageID = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            }
            else
            { //older versions of fb app
                finalPageID = "fb://page/" + FACEBOOK_PAGE_ID;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            finalPageID = FACEBOOK_URL; //normal web url
        }

        return finalPageID;
    }

    private void openEHZFace()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/" + FACEBOOK_PAGE_ID));
            startActivity(intent);
        }
        catch (Exception e)
        {
            try
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final String fbUrl = getFacebookPageURL();
                intent.setData(Uri.parse(fbUrl));
                startActivity(intent);
            }
            catch (Exception e2)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(FACEBOOK_URL));
                startActivity(intent);
            }
        }
    }
}
