/*
 * Each call is passed on to one platform PopupMenu, which is built once from the context and the
 * anchor view and held for the helper's lifetime.
 */
package com.quavirel.favoritecontactsfree.popupmenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * PopupMenuCompat over the platform PopupMenu, anchored to a view.
 */
class HoneycombHelper extends PopupMenuCompat {
    private final PopupMenu popupMenu;

    HoneycombHelper(Context context, View anchor) {
        super(context);
        popupMenu = new PopupMenu(context, anchor);
    }

    @Override
    public void dismiss() {
        popupMenu.dismiss();
    }

    @Override
    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return popupMenu.getMenuInflater();
    }

    @Override
    public void inflate(int resId) {
        popupMenu.inflate(resId);
    }

    @Override
    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        // The compat listener is wrapped in a platform listener and captured, so a later call
        // replaces the wrapper.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The boolean tells PopupMenu whether the click was handled.
                return listener.onMenuItemClick(item);
            }
        });
    }

    @Override
    public void show() {
        popupMenu.show();
    }
}
