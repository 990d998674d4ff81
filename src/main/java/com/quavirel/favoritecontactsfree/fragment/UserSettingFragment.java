/*
 * Builds the settings screen: static preferences come from an XML resource, and four seek-bar
 * preferences for list and help-view spacing are created in code and appended to the panel-layout
 * category. Their upper limits are scaled to the display's real pixel height. Clicking the
 * default-SMS preference opens the system dialog for choosing the SMS app, and on each resume its
 * summary is refreshed with the current default app's label. initView also records the screen
 * density through AppPreferences. initView must run after addPreferencesFromResource, because it
 * looks up preferences that the XML declares.
 */
package com.quavirel.favoritecontactsfree.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Telephony;
import android.support.v4.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.view.SeekBarPreference;

public class UserSettingFragment extends PreferenceFragment {
    private final String TAG = "FContactFreeSettings";
    /**
     * Looked up from the XML in initView; its summary is rewritten in onResume and its click opens
     * the system SMS chooser.
     */
    private Preference mSmsDefaultPreference;   //  Define default SMS application
    /**
     * Must be declared in R.xml.settings under this key, since initView adds to it without a null
     * check.
     */
    private PreferenceCategory mLayoutPreferenceCategory;
    /**
     * These seek bars are built in initView rather than in XML because their limits depend on the
     * screen height; each is bound to its stored value through its string-resource key.
     */
    private SeekBarPreference mBottomPaddingContentViewSeekbar;
    private SeekBarPreference mDividerContentViewSeekbar;
    private SeekBarPreference mTopPaddingContentViewSeekbar;
    private SeekBarPreference mTopPaddingHelpViewSeekbar;
    /**
     * Taken from getContext() in onCreate and passed to the seek bars and to AppPreferences.
     */
    private Context mContext;

    /**
     * The order is required: the XML is inflated before initView, which finds preferences by the
     * keys the XML defines.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);

        // Init value
        mContext = getContext();

        // Init view, set listener
        initView();
    }

    /**
     * Wires the SMS preference click, then creates three padding seek bars sharing a
     * quarter-height cap and one divider seek bar with a twentieth-height cap, and finally stores
     * the display density.
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        mSmsDefaultPreference = findPreference(getActivity().getResources().getString(R.string.key_preference_sms_default));
        // Returning true from the listener marks the click as handled.
        mSmsDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openSmsDefaultSetting();
                return true;
            }
        });

        mLayoutPreferenceCategory = (PreferenceCategory) findPreference(
                getString(R.string.key_reference_category_panel_layout));

        // Determine real resolution
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // getRealSize reports the full physical resolution including system bars, so the caps
        // depend on the device rather than on the current window size.
        Point point = new Point();
        display.getRealSize(point);
        int mWidth = point.x;
        int mHeight = point.y;

        // Shared cap for the three padding seek bars; a 1920-pixel-tall display gives 1920 / 4 =
        // 480, with integer division dropping any remainder.
        int mMaxValue = mHeight / 4;

        // top padding content view
        int mTopPadding = getResources().getDimensionPixelSize(R.dimen.content_view_listview_padding_top);
        // Arguments are 0, the shared cap and the layout's dimension resource converted to whole
        // pixels.
        mTopPaddingContentViewSeekbar = new SeekBarPreference(mContext, 0, mMaxValue, mTopPadding);
        mTopPaddingContentViewSeekbar.setKey(getString(
                R.string.key_reference_string_top_padding_content_view));
        mTopPaddingContentViewSeekbar.setTitle(getString(
                R.string.title_string_top_padding_content_view));
        mTopPaddingContentViewSeekbar.setSummary(getString(
                R.string.summary_string_top_padding_content_view));
        mLayoutPreferenceCategory.addPreference(mTopPaddingContentViewSeekbar);

        // bottom padding content view
        int mBottomPadding = getResources().getDimensionPixelSize(R.dimen.content_view_listview_padding_bottom);
        mBottomPaddingContentViewSeekbar = new SeekBarPreference(mContext, 0, mMaxValue, mBottomPadding);
        mBottomPaddingContentViewSeekbar.setKey(getString(
                R.string.key_reference_string_bottom_padding_content_view));
        mBottomPaddingContentViewSeekbar.setTitle(getString(
                R.string.title_string_bottom_padding_content_view));
        mBottomPaddingContentViewSeekbar.setSummary(getString(
                R.string.summary_string_bottom_padding_content_view));
        mLayoutPreferenceCategory.addPreference(mBottomPaddingContentViewSeekbar);

        // top padding help view
        int mHelpViewPadding = getResources().getDimensionPixelSize(R.dimen.help_view_top_padding);
        mTopPaddingHelpViewSeekbar = new SeekBarPreference(mContext, 0, mMaxValue, mHelpViewPadding);
        mTopPaddingHelpViewSeekbar.setKey(getString(
                R.string.key_reference_string_top_padding_help_view));
        mTopPaddingHelpViewSeekbar.setTitle(getString(
                R.string.title_string_top_padding_help_view));
        // Unlike the other three seek bars, this one is added without a summary.
        mLayoutPreferenceCategory.addPreference(mTopPaddingHelpViewSeekbar);

        // decorate listview
        int mMaxDividerPadding = mHeight / 20;
        int mDividerPadding = getResources().getDimensionPixelSize(R.dimen.content_view_item_padding_bottom);
        // The divider cap is smaller: the same 1920-pixel display allows 1920 / 20 = 96.
        mDividerContentViewSeekbar = new SeekBarPreference(mContext, 0,
                mMaxDividerPadding, mDividerPadding);
        mDividerContentViewSeekbar.setKey(getString(
                R.string.key_reference_string_lsv_divider_content_view));
        mDividerContentViewSeekbar.setTitle(getString(
                R.string.title_string_lsv_divider_content_view));
        mDividerContentViewSeekbar.setSummary(getString(
                R.string.summary_string_lsv_divider_content_view));
        mLayoutPreferenceCategory.addPreference(mDividerContentViewSeekbar);

        // get pixel density
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Density is the dp-to-pixel scale factor, for example 2.0 on an xhdpi screen.
        float density = displayMetrics.density;
        // save to preferences
        AppPreferences.setDensity(mContext, density);
    }

    /**
     * Starts the system settings SmsDefaultDialog by explicit component name. If that activity is
     * absent or not exported, startActivity throws; the exception is only logged, so the click has
     * no visible effect.
     */
    private void openSmsDefaultSetting() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.SmsDefaultDialog"));
            getActivity().startActivity(intent);
        } catch (Exception exp) {
            Log.e(TAG, "openSmsDefaultSetting exp: " + exp.toString());
            exp.printStackTrace();
        }
    }

    /**
     * Refreshes the SMS preference summary on every resume, so a choice made in the system dialog
     * shows when the user returns. If the ApplicationInfo lookup throws (for example
     * NameNotFoundException), the summary shows the raw package name instead of the label.
     */
    @Override
    public void onResume() {
        // Get default package name
        final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());

        // get package manager
        PackageManager packageManager = getActivity().getPackageManager();
        // Get an application info object form the default package name
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(defaultSmsPackageName, 0);
        } catch (Exception exp) {
            Log.e(TAG, "onResume() exp: " + exp.toString());
            exp.printStackTrace();
        }

        String defaultSmsAppName = defaultSmsPackageName;
        if (applicationInfo != null) {
            defaultSmsAppName = packageManager.getApplicationLabel(applicationInfo).toString();
        }

        if (mSmsDefaultPreference != null) {
            mSmsDefaultPreference.setSummary(defaultSmsAppName);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
