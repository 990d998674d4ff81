package com.quavirel.favoritecontactsfree.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Lets the user pick a picture with the system's picker and finishes with its file path in the
 * "picturePath" extra. A cancelled pick, or a picture with no file path, finishes without a
 * result.
 */
public class GalleryUtil extends Activity {
    private final String TAG = "GalleryUtil";
    private static final int PICK_PICTURE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker starts at once. This activity has no view of its own and lives only to carry
        // the picked path back.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome reaches finish() with no result set, so the caller gets
        // RESULT_CANCELED.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String picturePath = getPath(data.getData());
            Log.d(TAG, "onActivityResult picturePath: " + picturePath);
            if (picturePath != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("picturePath", picturePath);
                setResult(RESULT_OK, returnIntent);
            }
        }
        finish();
    }

    /**
     * The path of a file Uri, or MediaStore's data column for a content Uri.
     */
    private String getPath(Uri uri) {
        // A file Uri already holds the path, so only content Uris need the query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the first row is read. A null cursor or an empty result gives null.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
