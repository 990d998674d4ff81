package com.samsung.android.sdk.look.cocktailbar;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Edge panel SDK's manager (a device service; no registry serves the SDK). It
 * keeps what a provider hands the host: each panel id's content and help views, the long-click
 * intents and the data-changed notices, so that whoever plays the host can render the views and
 * fire their intents.
 */
public class SlookCocktailManager {
    public static final int COCKTAIL_VISIBILITY_SHOW = 1;
    public static final int COCKTAIL_VISIBILITY_HIDE = 2;

    private static SlookCocktailManager sInstance;

    private final Map<ComponentName, int[]> mCocktailIds = new HashMap<>();
    private final SparseArray<RemoteViews> mContentViews = new SparseArray<>();
    private final SparseArray<RemoteViews> mHelpViews = new SparseArray<>();
    private final SparseArray<PendingIntent> mLongClickIntents = new SparseArray<>();
    private final SparseIntArray mDataChangedCounts = new SparseIntArray();

    public static synchronized SlookCocktailManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SlookCocktailManager();
        }
        return sInstance;
    }

    void setCocktailIds(ComponentName provider, int[] ids) {
        mCocktailIds.put(provider, ids.clone());
    }

    public int[] getCocktailIds(ComponentName provider) {
        int[] ids = mCocktailIds.get(provider);
        return ids == null ? new int[0] : ids.clone();
    }

    public void updateCocktail(int cocktailId, RemoteViews contentView, RemoteViews helpView) {
        mContentViews.put(cocktailId, contentView);
        mHelpViews.put(cocktailId, helpView);
    }

    public void setOnLongClickPendingIntent(RemoteViews remoteViews, int viewId, PendingIntent pendingIntent) {
        mLongClickIntents.put(viewId, pendingIntent);
    }

    public void notifyCocktailViewDataChanged(int cocktailId, int viewId) {
        // This only counts the notice for each panel, and viewId is ignored. The real manager has
        // the host reload that view's data.
        mDataChangedCounts.put(cocktailId, mDataChangedCounts.get(cocktailId) + 1);
    }

    public RemoteViews getContentView(int cocktailId) {
        return mContentViews.get(cocktailId);
    }

    public RemoteViews getHelpView(int cocktailId) {
        return mHelpViews.get(cocktailId);
    }

    public PendingIntent getLongClickPendingIntent(int viewId) {
        return mLongClickIntents.get(viewId);
    }

    public int getDataChangedCount(int cocktailId) {
        return mDataChangedCounts.get(cocktailId);
    }
}
