package com.quavirel.favoritecontactsfree;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quavirel.favoritecontactsfree.provider.CocktailListAdapterProvider;
import com.quavirel.favoritecontactsfree.provider.CocktailListAdapterService;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

/**
 * Plays the Edge panel host, and no more: it sends the provider the host's broadcasts, takes the
 * list rows from CocktailListAdapterService's factory and renders the views the provider handed
 * the Slook stand-in.
 */
public class PanelHost {
    public final Context context;
    public final int cocktailId;
    public RemoteViewsService.RemoteViewsFactory factory;

    public PanelHost(Context context, int cocktailId) {
        this.context = context;
        this.cocktailId = cocktailId;
    }

    private void send(Intent intent) {
        // Addressed to the provider by component, so the broadcast reaches it without any other
        // receiver needing to match the action.
        intent.setComponent(new ComponentName(context, CocktailListAdapterProvider.class));
        context.sendBroadcast(intent);
        // The provider handles the broadcast on the main looper. Idling here means its views are
        // already with the manager when send returns.
        ShadowLooper.idleMainLooper();
    }

    public void enable() {
        send(new Intent(SlookCocktailProvider.ACTION_COCKTAIL_ENABLED));
    }

    public void update() {
        send(new Intent(SlookCocktailProvider.ACTION_COCKTAIL_UPDATE)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_IDS, new int[]{cocktailId}));
    }

    public void setVisible(boolean isVisible) {
        send(new Intent(SlookCocktailProvider.ACTION_COCKTAIL_VISIBILITY_CHANGED)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_ID, cocktailId)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_VISIBILITY, isVisible
                        ? SlookCocktailManager.COCKTAIL_VISIBILITY_SHOW : SlookCocktailManager.COCKTAIL_VISIBILITY_HIDE));
    }

    /** The list's factory, made by the service as the host's binding would. */
    public RemoteViewsService.RemoteViewsFactory factory() {
        if (factory == null) {
            // These are the threads alive before the factory exists. Any thread missing from this
            // set afterwards was started while the factory was made or created.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            factory = Robolectric.setupService(CocktailListAdapterService.class)
                    .onGetViewFactory(new Intent(context, CocktailListAdapterService.class));
            factory.onCreate();
            // Robolectric's native graphics may abort when two threads draw at once, so the
            // factory's avatar warm-up thread finishes before the host asks for rows.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(thread)) {
                    try {
                        // Waits at most ten seconds per new thread. A thread still running after
                        // that is left running, and the method goes on.
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return factory;
    }

    /** The content view with the factory's rows in its list, laid out at the given size. */
    public View renderContent(int width, int height) {
        // Applies the views the provider last handed the manager for this id, so every call shows
        // the current state.
        View content = SlookCocktailManager.getInstance(context).getContentView(cocktailId).apply(context, new FrameLayout(context));
        final ListView list = content.findViewById(R.id.widgetlist);
        final RemoteViewsService.RemoteViewsFactory rows = factory();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.getCount();
            }

            @Override
            public Object getItem(int position) {
                // Rows come only from getViewAt, and ListView does not need the item object to
                // draw them.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return rows.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // As the host's adapter does: the row is a collection child, so its fill-in
                // intents complete the list's template.
                RemoteViews row = rows.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(context, parent);
            }
        });
        // ListView adds its children during layout. Without this, getChildAt on the list returns
        // null.
        layout(content, width, height);
        return content;
    }

    public View renderHelp(int width, int height) {
        View help = SlookCocktailManager.getInstance(context).getHelpView(cocktailId).apply(context, new FrameLayout(context));
        layout(help, width, height);
        return help;
    }

    public static void layout(View view, int width, int height) {
        // EXACTLY makes the view take the given size whatever its own layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Taps a view of a rendered panel view, as a user on the panel would. */
    public static void tap(View root, int viewId) {
        root.findViewById(viewId).performClick();
        // Runs whatever the click's pending intent sent before the caller checks the outcome.
        ShadowLooper.idleMainLooper();
    }
}
