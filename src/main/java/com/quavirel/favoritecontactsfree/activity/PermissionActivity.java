/*
 * Has no UI of its own: it reads the permission names passed in its start intent and keeps those
 * still denied. It asks the system for them in one request and finishes as soon as the result
 * callback arrives, whatever was granted.
 */
package com.quavirel.favoritecontactsfree.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link PermissionActivity}
 * Activity to check and get permission for app
 */
public class PermissionActivity extends Activity
{
    private static final String TAG = "PermissionActivity";
    private Context mContext;

    /**
     * Extra key for the String array of permission names; the caller must supply it, because the
     * extras and the array are read without null checks.
     */
    public static final String KEY_PERMISSION = "key";
    /**
     * Request code for the single permission request; the result callback does not compare it.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1110;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String[] permissions = getIntent().getExtras().getStringArray(KEY_PERMISSION);

        List<String> deniedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i ++)
        {
            // Activity.checkSelfPermission is the platform's API 23 method, not the compat helper.
            if (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED)
            {
                deniedPermissions.add(permissions[i]);
            }
        }

        permissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);

        if (permissions != null)
        {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Finishes on any result, so a caller that needs to know what was granted must check again
        // itself.
        finish();
    }

}
