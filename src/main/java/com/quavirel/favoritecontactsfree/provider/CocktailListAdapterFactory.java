/*
 * Supplies the rows of a remote-views list panel, laying out the contacts from DatabaseHandler two
 * per row with avatars taken from an ImageCache or loaded through Controller. The constructor
 * opens the cache, registers a receiver for three broadcast actions, loads the list and starts a
 * thread that warms the avatar cache. When the host calls onDataSetChanged, a posted Runnable
 * starts an UpdateContactAsyncTask that refreshes each contact's data, writes changed contacts to
 * the database and reloads mList. The mIsAsynTaskRunning flag, also mirrored into AppPreferences,
 * makes new refresh requests do nothing while a task is running. onDestroy undoes the
 * constructor's work: it drops pending work, cancels the task, closes the cache, unregisters the
 * receiver and clears the list.
 */
package com.quavirel.favoritecontactsfree.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.cache.AsyncTask;
import com.quavirel.favoritecontactsfree.cache.ImageCache;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.model.FriendData;

import java.util.ArrayList;

/**
 * Each row the host asks for shows two contacts side by side, so row counts are halved and row
 * positions are doubled to get list indexes.
 */
public class CocktailListAdapterFactory implements RemoteViewsService.RemoteViewsFactory {
    private final static String TAG = "FContactFreeFactory";

    private final Context mContext;
    /**
     * Contacts in display order, replaced as a whole by updateFriendList and null after onDestroy;
     * the warming thread and the refresh task copy it before looping.
     */
    private ArrayList<FriendData> mList;
    /**
     * Created in the constructor and tied to the constructing thread's looper; set to null in
     * onDestroy, which onDataSetChanged checks before posting.
     */
    private Handler mHandler;
    private AppPreferences mAppPreferences;

    /**
     * Set to null by closeCache, so every reader checks it before use.
     */
    private ImageCache mImageCache;
    private final String CACHE_NAME = "ContactEdgePanel";

    private BroadcastReceiver mBroadcastReceiver;
    private UpdateContactAsyncTask mUpdateContactAsyncTask = null;
    /**
     * Set true in onPreExecute and set false when the task finishes, is cancelled or notices
     * cancellation in its loop; while true, onDataSetChanged and updateContactData start nothing.
     */
    private boolean mIsAsynTaskRunning = false;

    /**
     * A single shared instance, so removeCallbacks can drop a pending refresh before the same one
     * is posted again.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            updateContactData();
        }
    };

    /**
     * Instantiate adapter
     * @param context
     */
    public CocktailListAdapterFactory(Context context) {
        super();
        Log.i(TAG, "constructor start");
        mContext = context;
        // new Handler() needs a looper on the constructing thread, and mRunnable later runs on
        // that thread.
        mHandler = new Handler();

        mAppPreferences = new AppPreferences(context);
        // The cache is opened before the warming thread starts, because that thread writes into
        // mImageCache.
        initCache(context);
        registerBroadcast();

        // The list must be loaded before initCacheIconBitmap, because the warming thread reads
        // mList only once, when it starts.
        updateFriendList();

        initCacheIconBitmap();
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_STRING_CHANGE_LIST_SIZE);
        filter.addAction(Constants.ACTION_STRING_CHANGE_AVATAR);
        filter.addAction(Constants.ACTION_STRING_COCKTAIL_VISIBILITY_HIDE);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(context, intent);
            }
        };

        // With no handler argument, onReceive and so handleBroadcast run on the main thread.
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterBroadcast() {
        // Nulling the field after unregistering makes a second call do nothing.
        if (mContext != null && mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    private void updateFriendList() {
        // Replaces the reference rather than changing the old list, so copies already taken by
        // background loops stay valid; the database query runs on the calling thread.
        mList = DatabaseHandler.getInstance(mContext).getFriendList();
        if (mList != null) {
            Log.d(TAG, "updateFriendList() list's size: " + mList.size());
        } else {
            Log.d(TAG, "updateFriendList() list is null");
        }
    }

    /**
     * Only runs from mRunnable. It returns at once while a task is running; otherwise it cancels
     * any previous task that isn't already cancelled and starts a fresh one.
     */
    private void updateContactData() {
        if (mIsAsynTaskRunning) {
            Log.e(TAG, "updateContactData() other asyntask is running");
            return;
        }

        if (mUpdateContactAsyncTask != null) {
            if (!mUpdateContactAsyncTask.isCancelled()) {
                mUpdateContactAsyncTask.cancel(true);
            }
        }

        if (mUpdateContactAsyncTask != null) {
            Log.d(TAG, "updateContactData() isCancel: " + mUpdateContactAsyncTask.isCancelled());
        }
        mUpdateContactAsyncTask = null;

        mUpdateContactAsyncTask = new UpdateContactAsyncTask();
        if (mUpdateContactAsyncTask != null) {
            mUpdateContactAsyncTask.execute();
        }
    }

    /**
     * Reloads one contact's photo and overwrites its cache entry. A null id is ignored, and a null
     * photo leaves the old entry in place. Nothing here asks the host to redraw, so the new avatar
     * appears the next time getViewAt builds that row.
     */
    private void changeAvatar(String id, String name) {
        Log.d(TAG, "changeAvatar id: " + id);
        if (id != null) {
            Bitmap bitmap = Controller.getContactPhoto(mContext, id, false, name);
            if (bitmap != null) {
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(id, new BitmapDrawable(mContext.getResources(), bitmap));
                }
            } else {
                Log.d(TAG, "changeAvatar bitmap is null");
            }
        }
    }

    @Override
    public int getCount() {
        // Rounds up half the list size: 5 contacts give 5/2 + 1 = 3 rows, 4 give 2, and a null or
        // empty list gives 0.
        int count = 0;
        if (mList != null) {
            int size = mList.size();
            if (size % 2 == 0) {
                count = size / 2;
            } else {
                count = (size / 2) + 1;
            }
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id; hasStableIds returns false because positions move when the
        // list is reloaded.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    /**
     * Builds a fill-in intent that the host merges into the panel's template intent. position is a
     * list index, not a row; the contact id is added only when the index is inside the list, so a
     * stale index still yields an intent with no model extra.
     */
    public Intent getIntentforAction(int position, int action) {
        Bundle extras = new Bundle();
        Intent fillInIntent = new Intent();
        // Place all your extras into a bundle and them to the template.
        extras.putInt(Constants.KEY_STRING_EXTRA_ITEM_POSITION, position); // handle item click
        // send to activity
        extras.putInt(Constants.KEY_STRING_EXTRA_COMMAND, action);

        if (mList != null && position >= 0 && position < mList.size()) {
            extras.putString(Constants.KEY_STRING_EXTRA_MODEL, mList.get(position).getId());
        }
        fillInIntent.putExtras(extras);

        return fillInIntent;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // remoteView is inflated fresh on each call, so any attribute not set below keeps the
        // layout's value.
        final long startTime = SystemClock.uptimeMillis();
        int layoutId = R.layout.panel_item_two_column;
        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), layoutId);
        int listDivider = AppPreferences.getLsvDividerOfContentView(mContext);
        boolean isAvatarCircle = AppPreferences.enableCircleBackgroundInPanel(mContext);
        // -1 is treated as no highlighted contact. Any other value dims every cell except the one
        // at that list index.
        int clickedItemPos = AppPreferences.getClickedItemPosition(mContext);
        // First-column index for this row; row 2 shows indexes 4 and 5.
        int pos = position * 2;

        if (mList != null && pos < mList.size()) {
            remoteView.setViewVisibility(R.id.layoutContainer, View.VISIBLE);
            // The divider is drawn as bottom padding on the cell container.
            remoteView.setViewPadding(R.id.layoutContainer, 0, 0, 0, listDivider);
            // item default action
            int defaultAction = mList.get(pos).getDefaultAction();
            // A default action of -1 means the contact has no default action. Every part of the
            // cell then sends COMMAND_OPEN with the list index and contact id, and the action icon
            // is hidden.
            if (defaultAction == -1) {
                // This intent is built inline rather than through getIntentforAction so that it
                // also carries the contact id under KEY_STRING_EXTRA_ITEM_CONTACT_ID.
                Bundle extras = new Bundle();
                Intent fillInIntent = new Intent();
                // Place all your extras into a bundle and them to the template.
                extras.putInt(Constants.KEY_STRING_EXTRA_ITEM_POSITION, pos); // handle item click send to activity
                extras.putString(Constants.KEY_STRING_EXTRA_ITEM_CONTACT_ID, mList.get(pos).getId());
                extras.putInt(Constants.KEY_STRING_EXTRA_COMMAND, Constants.COMMAND_OPEN);

                extras.putString(Constants.KEY_STRING_EXTRA_MODEL, mList.get(pos).getId());
                extras.putInt(Constants.KEY_STRING_EXTRA_COMMAND, Constants.COMMAND_OPEN);

                fillInIntent.putExtras(extras);

                remoteView.setOnClickFillInIntent(R.id.btn_item, fillInIntent);
                remoteView.setOnClickFillInIntent(R.id.imgvItemBg, fillInIntent);
                remoteView.setOnClickFillInIntent(R.id.txtTitle, fillInIntent);
                remoteView.setViewVisibility(R.id.img_action_panel, View.GONE);

                // The highlight for the clicked cell is set only here. The styling block below
                // skips the clicked cell, so a clicked cell that has a default action keeps the
                // layout's look.
                if (clickedItemPos == pos) {
                    remoteView.setInt(R.id.btn_item, "setAlpha", 255);
                    remoteView.setInt(R.id.btn_item, "setBackgroundResource", R.drawable.bg_item_panel);
                    remoteView.setTextColor(R.id.txtTitle, 0xFFFFFFFF);
                }
            } else {
                // The avatar, the background and the title each get their own intent object
                // carrying the same command.
                remoteView.setOnClickFillInIntent(R.id.btn_item, getIntentforAction(pos, defaultAction));
                remoteView.setOnClickFillInIntent(R.id.imgvItemBg, getIntentforAction(pos, defaultAction));
                remoteView.setOnClickFillInIntent(R.id.txtTitle, getIntentforAction(pos, defaultAction));
                int resID = Controller.getIDResourceDeaultAction(mList.get(pos));
                // A positive resource id means Controller found an icon for the default action;
                // otherwise the icon view is removed from the layout.
                if (resID > 0) {
                    remoteView.setImageViewResource(R.id.img_action_panel, resID);
                    remoteView.setViewVisibility(R.id.img_action_panel, View.VISIBLE);
                } else {
                    remoteView.setViewVisibility(R.id.img_action_panel, View.GONE);
                }
            }

            // With a highlighted contact (clickedItemPos not -1), every other cell gets alpha 50,
            // a background that depends on the circle preference and a semi-transparent grey
            // title. With no highlighted contact, cells are drawn at full opacity with white
            // titles.
            if (clickedItemPos != pos) {
                if (clickedItemPos != -1) {
                    remoteView.setInt(R.id.btn_item, "setAlpha", 50);
                    if (isAvatarCircle) {
                        remoteView
                                .setInt(R.id.btn_item, "setBackgroundResource", R.drawable.bg_circle_bg_transparent);
                    } else {
                        remoteView.setInt(R.id.btn_item, "setBackgroundResource", R.drawable.bg_no_circle_bg);
                    }

                    remoteView.setInt(R.id.img_action_panel, "setAlpha", 50);
                    if (isAvatarCircle) {
                        remoteView.setInt(R.id.img_action_panel, "setBackgroundResource",
                                R.drawable.bg_circle_bg_transparent);
                    } else {
                        remoteView.setInt(R.id.img_action_panel, "setBackgroundResource", R.drawable.bg_no_circle_bg);
                    }

                    remoteView.setTextColor(R.id.txtTitle, Color.parseColor("#40EEEEEE"));
                } else {
                    remoteView.setInt(R.id.btn_item, "setAlpha", 255);
                    remoteView.setInt(R.id.btn_item, "setBackgroundResource", R.drawable.bg_item_panel);

                    remoteView.setInt(R.id.img_action_panel, "setAlpha", 255);
                    remoteView.setInt(R.id.img_action_panel, "setBackgroundResource", R.drawable.bg_item_nonshadow);
                    remoteView.setTextColor(R.id.txtTitle, 0xFFFFFFFF);
                }
            }

            // Cache first, then a photo load; when neither gives a bitmap the default avatar is
            // shown.
            if (mList != null && mList.size() > pos) {
                Bitmap bitmap = getIconBitmap(mList.get(pos).getId(), mList.get(pos).getName());
                if (bitmap != null) {
                    remoteView.setImageViewBitmap(R.id.btn_item, bitmap);
                } else {
                    remoteView.setImageViewResource(R.id.btn_item, R.drawable.ic_default_avatar);
                }
            }

            // Padding is applied only in circle mode; the zero values reset it otherwise.
            int paddingIcon = 0;
            int paddingActionIcon = 0;
            if (isAvatarCircle) {
                paddingIcon = mContext.getResources().getDimensionPixelSize(R.dimen.content_view_item_icon_padding);
                paddingActionIcon = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.content_view_item_action_icon_padding);
            }
            remoteView.setViewPadding(R.id.btn_item, paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            remoteView.setViewPadding(R.id.img_action_panel, paddingActionIcon, paddingActionIcon, paddingActionIcon,
                    paddingActionIcon);

            // The name is shown when the preference is on, and for the highlighted cell even when
            // it is off. INVISIBLE rather than GONE keeps the title's space, so the cells stay
            // aligned.
            boolean showName = mAppPreferences.isShowNameinPanel();
            if (showName) {
                remoteView.setViewVisibility(R.id.txtTitle, View.VISIBLE);
                if (mList != null && mList.size() > pos) {
                    remoteView.setTextViewText(R.id.txtTitle, mList.get(pos).getName());
                }
            } else if (clickedItemPos != pos) {
                remoteView.setViewVisibility(R.id.txtTitle, View.INVISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.txtTitle, View.VISIBLE);
                if (mList != null && mList.size() > pos) {
                    remoteView.setTextViewText(R.id.txtTitle, mList.get(pos).getName());
                }
            }
        } else {
            // INVISIBLE keeps the empty cell's space in the row.
            remoteView.setViewVisibility(R.id.layoutContainer, View.INVISIBLE);
        }

        // second item
        pos = position * 2 + 1;
        // The second column repeats the first column's logic against the views suffixed 2, at
        // index position*2+1, so any change to one column has to be made to both. With 5 contacts,
        // row 2 shows index 4, and index 5 is not less than 5, so its second cell is hidden.
        if (mList != null && pos < mList.size()) {
            remoteView.setViewVisibility(R.id.layoutContainer2, View.VISIBLE);
            remoteView.setViewPadding(R.id.layoutContainer2, 0, 0, 0, listDivider);
            // item default action
            int defaultAction = mList.get(pos).getDefaultAction();
            if (defaultAction == -1) {
                Bundle extras = new Bundle();
                Intent fillInIntent = new Intent();
                // Place all your extras into a bundle and them to the template.
                extras.putInt(Constants.KEY_STRING_EXTRA_ITEM_POSITION, pos); // handle item click send to activity
                extras.putString(Constants.KEY_STRING_EXTRA_ITEM_CONTACT_ID, mList.get(pos).getId());
                extras.putInt(Constants.KEY_STRING_EXTRA_COMMAND, Constants.COMMAND_OPEN);
                extras.putString(Constants.KEY_STRING_EXTRA_MODEL, mList.get(pos).getId());

                fillInIntent.putExtras(extras);

                remoteView.setOnClickFillInIntent(R.id.btn_item2, fillInIntent);
                remoteView.setOnClickFillInIntent(R.id.imgvItemBg2, fillInIntent);
                remoteView.setOnClickFillInIntent(R.id.txtTitle2, fillInIntent);
                remoteView.setViewVisibility(R.id.img_action_panel2, View.GONE);

                if (clickedItemPos == pos) {
                    remoteView.setInt(R.id.btn_item2, "setAlpha", 255);
                    remoteView.setInt(R.id.btn_item2, "setBackgroundResource", R.drawable.bg_item_panel);
                    remoteView.setTextColor(R.id.txtTitle2, 0xFFFFFFFF);
                }
            } else {
                remoteView.setOnClickFillInIntent(R.id.btn_item2, getIntentforAction(pos, defaultAction));
                remoteView.setOnClickFillInIntent(R.id.imgvItemBg2, getIntentforAction(pos, defaultAction));
                remoteView.setOnClickFillInIntent(R.id.txtTitle2, getIntentforAction(pos, defaultAction));
                int resID = Controller.getIDResourceDeaultAction(mList.get(pos));
                if (resID > 0) {
                    remoteView.setImageViewResource(R.id.img_action_panel2, resID);
                    remoteView.setViewVisibility(R.id.img_action_panel2, View.VISIBLE);
                } else {
                    remoteView.setViewVisibility(R.id.img_action_panel2, View.GONE);
                }
            }

            if (clickedItemPos != pos) {
                if (clickedItemPos != -1) {
                    remoteView.setInt(R.id.btn_item2, "setAlpha", 50);
                    if (isAvatarCircle) {
                        remoteView.setInt(R.id.btn_item2, "setBackgroundResource",
                                R.drawable.bg_circle_bg_transparent);
                    } else {
                        remoteView.setInt(R.id.btn_item2, "setBackgroundResource", R.drawable.bg_no_circle_bg);
                    }

                    remoteView.setInt(R.id.img_action_panel2, "setAlpha", 50);
                    if (isAvatarCircle) {
                        remoteView.setInt(R.id.img_action_panel2, "setBackgroundResource",
                                R.drawable.bg_circle_bg_transparent);
                    } else {
                        remoteView.setInt(R.id.img_action_panel2, "setBackgroundResource", R.drawable.bg_no_circle_bg);
                    }

                    remoteView.setTextColor(R.id.txtTitle2, Color.parseColor("#40EEEEEE"));
                } else {
                    remoteView.setInt(R.id.btn_item2, "setAlpha", 255);
                    remoteView.setInt(R.id.btn_item2, "setBackgroundResource", R.drawable.bg_item_panel);

                    remoteView.setInt(R.id.img_action_panel2, "setAlpha", 255);
                    remoteView.setInt(R.id.img_action_panel2, "setBackgroundResource", R.drawable.bg_item_nonshadow);
                    remoteView.setTextColor(R.id.txtTitle2, 0xFFFFFFFF);
                }
            }

            if (mList != null && mList.size() > pos) {
                Bitmap bitmap = getIconBitmap(mList.get(pos).getId(), mList.get(pos).getName());
                if (bitmap != null) {
                    remoteView.setImageViewBitmap(R.id.btn_item2, bitmap);
                } else {
                    remoteView.setImageViewResource(R.id.btn_item2, R.drawable.ic_default_avatar);
                }
            }

            int paddingIcon = 0;
            int paddingActionIcon = 0;
            if (isAvatarCircle) {
                paddingIcon = mContext.getResources().getDimensionPixelSize(R.dimen.content_view_item_icon_padding);
                paddingActionIcon = mContext.getResources()
                        .getDimensionPixelSize(R.dimen.content_view_item_action_icon_padding);
            }
            remoteView.setViewPadding(R.id.btn_item2, paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            remoteView.setViewPadding(R.id.img_action_panel2, paddingActionIcon, paddingActionIcon, paddingActionIcon,
                    paddingActionIcon);

            boolean showName = mAppPreferences.isShowNameinPanel();
            if (showName) {
                remoteView.setViewVisibility(R.id.txtTitle2, View.VISIBLE);
                if (mList != null && mList.size() > pos) {
                    remoteView.setTextViewText(R.id.txtTitle2, mList.get(pos).getName());
                }
            } else if (clickedItemPos != pos) {
                remoteView.setViewVisibility(R.id.txtTitle2, View.INVISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.txtTitle2, View.VISIBLE);
                if (mList != null && mList.size() > pos) {
                    remoteView.setTextViewText(R.id.txtTitle2, mList.get(pos).getName());
                }
            }
        } else {
            // Reached on the last row of an odd-length list, or when the list is null.
            remoteView.setViewVisibility(R.id.layoutContainer2, View.INVISIBLE);
        }

        return remoteView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * All setup is done in the constructor instead.
     */
    @Override
    public void onCreate() {
        // Nothing to do
    }

    /**
     * Does not reload synchronously. It posts mRunnable, so the refresh starts on the handler's
     * thread, and the removeCallbacks call collapses repeated notifications into one pending run.
     * Rows built before the task finishes use the current list; the refreshed list is read once
     * onPostExecute replaces mList.
     */
    @Override
    public void onDataSetChanged() {
        Log.d(TAG, " onDataSetChanged " + mIsAsynTaskRunning);
        if (mHandler != null) {
            if (!mIsAsynTaskRunning) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.post(mRunnable);
            }
        }
    }

    /**
     * Looks only in the memory cache. It returns null when the id is null, the cache is closed or
     * there is no entry.
     */
    private Bitmap getBitmapFromCache(String id) {
        Bitmap bitmap = null;
        if (mImageCache != null && id != null) {
            BitmapDrawable bd = mImageCache.getBitmapFromMemCache(id);
            if (bd != null) {
                bitmap = bd.getBitmap();
            }
        }

        return bitmap;
    }

    /**
     * Returns true only on a cache hit. When a photo has to be loaded and cached, the result is
     * still false, so the return value reports a hit rather than what the cache holds after the
     * call.
     */
    private boolean checkIconBitmapExistInCache(String id, String name) {
        boolean found = false;
        if (id != null) {
            Bitmap bitmap = getBitmapFromCache(id);
            if (bitmap != null) {
                found = true;
                Log.i(TAG, "checkIconBitmapExistInCache true");
            } else {
                bitmap = Controller.getContactPhoto(mContext, id, false, name);
                if (bitmap != null) {
                    if (mImageCache != null) {
                        mImageCache.addBitmapToCache(id, new BitmapDrawable(mContext.getResources(), bitmap));
                    }
                } else {
                    Log.e(TAG, "checkIconBitmapExistInCache bitmap is null");
                }
            }
        }

        return found;
    }

    /**
     * Called from getViewAt, so a cache miss costs a contact photo load while the row is being
     * built. A loaded bitmap is cached for later rows, and a null result is not cached.
     */
    private Bitmap getIconBitmap(String id, String name) {
        final long startTime = SystemClock.uptimeMillis();
        Bitmap bitmap = getBitmapFromCache(id);
        if (bitmap == null) {
            bitmap = Controller.getContactPhoto(mContext, id, false, name);
            if (bitmap != null) {
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(id, new BitmapDrawable(mContext.getResources(), bitmap));
                }
            }
        }

        return bitmap;
    }

    /**
     * Warms the avatar cache off the main thread at construction. The list may be replaced or
     * cleared meanwhile, so the loop walks a copy and checks each item before use.
     */
    private void initCacheIconBitmap() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FriendData> list = mList;
                if (list != null) {
                    list = new ArrayList<>(list);
                    if (list.size() > 0) {
                        final long startTime = SystemClock.uptimeMillis();
                        int size = list.size();
                        Log.i(TAG, "initCacheIconBitmap size: " + size);
                        // Each contact with a non-null id goes through
                        // checkIconBitmapExistInCache, which is called here only to fill the
                        // cache.
                        for (int i = 0; i < size; i++) {
                            if (list.get(i) != null) {
                                if (list.get(i).getId() != null) {
                                    checkIconBitmapExistInCache(list.get(i).getId(), list.get(i).getName());
                                }
                            }
                        }
                        Log.i(TAG, "initCacheIconBitmap time: " + (SystemClock.uptimeMillis() - startTime));
                    }
                }
            }
        }).start();
    }

    private void initCache(Context context) {
        Log.d(TAG, "initCache()");
        if (mImageCache == null) {
            // The cache parameters use the application context rather than the passed context. The
            // null guard makes repeated calls do nothing while a cache is held, and initDiskCache
            // runs on the constructing thread.
            mImageCache = ImageCache.getInstance(new ImageCache.ImageCacheParams(context.getApplicationContext(),
                    CACHE_NAME));
            mImageCache.initDiskCache();
            Log.d(TAG, "initCache() done");
        }
    }

    /**
     * Clears the cache, then closes it and sets the field to null; after that, getBitmapFromCache
     * returns null and the cache-writing paths skip their writes.
     */
    private void closeCache() {
        Log.d(TAG, "closeCache()");
        if (mImageCache != null) {
            mImageCache.clearCache();
            mImageCache.close();
            mImageCache = null;
            Log.d(TAG, "closeCache() done");
        }
    }

    @Override
    public void onDestroy() {
        // Pending refreshes are dropped and the handler is set to null first, so a late
        // onDataSetChanged can't post another. Cancelling the task resets the running flag through
        // onCancelled or the loop's cancellation check. mList.clear() does not affect the
        // background loops, which walk their own copies.
        Log.d(TAG, "onDestroy");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }

        mHandler = null;
        if (mUpdateContactAsyncTask != null) {
            if (!mUpdateContactAsyncTask.isCancelled()) {
                mUpdateContactAsyncTask.cancel(true);
                mUpdateContactAsyncTask = null;
            }
        }

        closeCache();
        unregisterBroadcast();
        if (mList != null) {
            mList.clear();
            mList = null;
        }
    }

    /**
     * Runs on the main thread. LIST_SIZE reloads the list from the database, and CHANGE_AVATAR
     * reloads one avatar; a missing id extra yields null, which changeAvatar ignores.
     * COCKTAIL_VISIBILITY_HIDE cancels a running refresh, so the next onDataSetChanged can start a
     * new one once the flag is cleared.
     */
    private void handleBroadcast(Context context, Intent intent) {
        if (intent == null) {
            Log.d(TAG, "handleBroadcast intent is null");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.d(TAG, "handleBroadcast action is null");
            return;
        }

        switch (action) {
            case Constants.ACTION_STRING_CHANGE_LIST_SIZE:
                updateFriendList();
                break;
            case Constants.ACTION_STRING_CHANGE_AVATAR:
                String id = intent.getStringExtra(Constants.KEY_STRING_EXTRA_AVATAR_CHANGE_CONTACT_ID);
                String name = intent.getStringExtra(Constants.KEY_STRING_EXTRA_CONTACT_NAME);
                changeAvatar(id, name);
                break;
            case Constants.ACTION_STRING_COCKTAIL_VISIBILITY_HIDE:
                if (mUpdateContactAsyncTask != null) {
                    if (!mUpdateContactAsyncTask.isCancelled()) {
                        mUpdateContactAsyncTask.cancel(true);
                        mUpdateContactAsyncTask = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every path that ends a run clears mIsAsynTaskRunning and writes it to AppPreferences, so a
     * refresh that ends always lets later refreshes start.
     */
    class UpdateContactAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private long mStartTime;

        @Override
        protected void onPreExecute() {
            mStartTime = SystemClock.uptimeMillis();
            mIsAsynTaskRunning = true;
            // The running flag is also stored in AppPreferences, so it can be read outside this
            // object.
            AppPreferences.setUpdateContactAsynTaskRunning(mContext, mIsAsynTaskRunning);

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The loop walks a copy, so that onDestroy clearing the list or a broadcast replacing
            // it can't change it under the loop.
            ArrayList<FriendData> list = mList;
            if (list != null) {
                list = new ArrayList<>(list);
                if (list.size() > 0) {
                    boolean isChange = false;
                    for (int i = 0; i < list.size(); i++) {
                        // Cancellation is checked once per contact; the task returns false and
                        // clears the flag itself.
                        if (isCancelled()) {
                            isChange = false;
                            mIsAsynTaskRunning = false;
                            AppPreferences.setUpdateContactAsynTaskRunning(mContext, mIsAsynTaskRunning);
                            return isChange;
                        }

                        if (list.get(i) != null) {
                            // Per-action states are saved before the refresh and put back after
                            // it, so whatever updateContactRawDataByID does to them, the stored
                            // action states come back unchanged.
                            boolean[] actionState = new boolean[FriendData.ACTION_TOTAL_NUMBER];
                            // backup
                            for (int j = 0; j < FriendData.ACTION_TOTAL_NUMBER; j++) {
                                actionState[j] = list.get(i).getActionState(j);
                            }
                            // The copy holds the same FriendData objects as mList, so this refresh
                            // changes the displayed contacts in place, even before the list is
                            // reloaded.
                            boolean isUpdate = Controller.updateContactRawDataByID(mContext, list.get(i), list.get(i)
                                    .getId());

                            // restore
                            for (int j = 0; j < FriendData.ACTION_TOTAL_NUMBER; j++) {
                                list.get(i).setActionState(j, actionState[j]);
                            }

                            // Only contacts the refresh reports as changed are written back; one
                            // change is enough to make the task return true.
                            if (isUpdate) {
                                DatabaseHandler.getInstance(mContext).updateFriend(list.get(i));
                                isChange = true;
                            }
                        }
                    }

                    return isChange;
                }
            }

            // Null means the list was null or empty; onPostExecute then only logs and skips the
            // reload.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                Log.d(TAG, "UpdateContactAsyncTask post result is null");
            } else {
                if (result) {
                    // The list is reloaded from the database only when at least one contact
                    // changed.
                    updateFriendList();
                }
            }

            Log.d(TAG, "UpdateContactAsyncTask post execute: " + result + ", time: "
                    + (SystemClock.uptimeMillis() - mStartTime));
            mIsAsynTaskRunning = false;
            AppPreferences.setUpdateContactAsynTaskRunning(mContext, mIsAsynTaskRunning);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Clears the flag when the task is cancelled.
            mIsAsynTaskRunning = false;
            AppPreferences.setUpdateContactAsynTaskRunning(mContext, mIsAsynTaskRunning);
            super.onCancelled(aBoolean);
        }
    }
}
