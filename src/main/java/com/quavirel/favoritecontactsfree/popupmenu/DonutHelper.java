/*
 * Keeps the menu items in a MenuBuilder that belongs to no view. Items come from inflate or from
 * the Menu returned by getMenu. show reads the titles in the menu's current order, and a tap maps
 * the chosen row back to the item at the same index.
 */
package com.quavirel.favoritecontactsfree.popupmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * PopupMenuCompat for platforms without PopupMenu: the menu's items are listed in a dialog,
 * since there is no anchor to drop them from.
 */
class DonutHelper extends PopupMenuCompat {
    private final MenuBuilder menu;
    /**
     * Null until show runs, so a dismiss before show does nothing.
     */
    private AlertDialog dialog;
    private OnMenuItemClickListener listener;

    DonutHelper(Context context) {
        super(context);
        menu = new MenuBuilder(context);
    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is made on each call from the helper's context.
        return new MenuInflater(getContext());
    }

    @Override
    public void inflate(int resId) {
        getMenuInflater().inflate(resId, menu);
    }

    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Titles are read when show runs, so items added later appear only after show is called
        // again.
        CharSequence[] titles = new CharSequence[menu.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menu.getItem(i).getTitle();
        }
        dialog = new AlertDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null) {
                    // which is a row index into titles; since titles were filled in menu order, it
                    // is also the item's index.
                    listener.onMenuItemClick(menu.getItem(which));
                }
            }
        }).show();
    }
}
