/*
 * Supplies remote collection views with a factory built on the application context, without
 * reading the request intent.
 */
package com.quavirel.favoritecontactsfree.provider;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CocktailListAdapterService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new CocktailListAdapterFactory(this.getApplicationContext());
	}
}
