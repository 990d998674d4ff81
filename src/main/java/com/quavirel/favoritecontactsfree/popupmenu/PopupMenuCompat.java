/*
 * Offers one popup-menu API across Android versions: callers get an instance from newInstance,
 * then inflate a menu resource, set a listener and show or dismiss it through the abstract
 * methods, while the base keeps only its Context.
 */
package com.quavirel.favoritecontactsfree.popupmenu;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class PopupMenuCompat {
    private Context context;
 
    protected PopupMenuCompat(Context context) {
        this.context = context;
    }
 
    public static PopupMenuCompat newInstance(Context context, View anchor) {
        // HONEYCOMB is API level 11; at or above it HoneycombHelper is built with the anchor view,
        // while below it DonutHelper gets only the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombHelper(context, anchor);
        } else {
            return new DonutHelper(context);
        }
    }
 
    public Context getContext() {
        return context;
    }
 
    public interface OnMenuItemClickListener {
        public  boolean onMenuItemClick(MenuItem item);
    }
 
    public abstract void dismiss();
 
    public abstract Menu getMenu();
 
    public abstract MenuInflater getMenuInflater();
 
    public abstract void inflate(int resId);
 
    public abstract void setOnMenuItemClickListener(OnMenuItemClickListener listener);
 
    public abstract void show();
}
