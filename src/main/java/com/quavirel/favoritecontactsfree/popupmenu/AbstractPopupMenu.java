/*
 * Declares a generic popup-menu contract, with M the menu type and MI the inflater type, that
 * subclasses fill in; the base class only keeps the Context passed at construction for getContext.
 */
package com.quavirel.favoritecontactsfree.popupmenu;

import android.content.Context;

abstract class AbstractPopupMenu<M,MI> {
	private Context context;
	
	protected AbstractPopupMenu(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
    public interface OnMenuItemClickListener {
        public <MI> boolean onMenuItemClick(MI item);
    }
 
    public abstract void dismiss();
 
    public abstract M getMenu();
 
    public abstract MI getMenuInflater();
 
    public abstract void inflate(int resId);
 
    public abstract void setOnMenuItemClickListener(OnMenuItemClickListener listener);
 
    public abstract void show();
}
