/*
 * Binds FriendData entries to list rows that show a name, a contact photo and an icon for the
 * entry's default action. The row layout is the resource passed to the constructor; getView
 * inflates it once per row, caches its three views in a ContactHolder tag, then fills them from
 * the entry at that position, asking Controller for both the photo and the action icon.
 */
package com.quavirel.favoritecontactsfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.model.FriendData;

import java.util.ArrayList;

public class ItemContactAdapter extends ArrayAdapter<FriendData> {

    private ArrayList<FriendData> mList;
    private Context mContext;
    private int mLayoutResourceId;

    public  ItemContactAdapter(Context context, int resource,
            ArrayList<FriendData> objects) {
        super(context, resource, objects);
        // getCount and getView read mList, while getItem and other inherited ArrayAdapter methods
        // still use the list handed to super.
        mList = objects;
        mContext = context;
        mLayoutResourceId = resource;
    }

    /**
     * Swaps only mList, not the list held by the ArrayAdapter superclass, so inherited methods
     * keep seeing the constructor's list.
     */
    public void setList(ArrayList<FriendData> list){
        mList = list;
    }

    @Override
    public int getCount() {
        int count = 0;
        if(mList != null){
            count = mList.size();
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContactHolder holder = null;

        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // stored in their tag.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ContactHolder();
            holder.txtName = (TextView)row.findViewById(R.id.txt_Name);
            holder.profilePictureView = (ImageView) row.findViewById(R.id.img_avatar);
            holder.imgAction = (ImageView) row.findViewById(R.id.img_action);
            row.setTag(holder);
        }
        else
        {
            holder = (ContactHolder) row.getTag();
        }

        // Out-of-range positions and null entries return the row without binding anything to it.
        if(mList != null && position>= 0 && position < mList.size() && mList.get(position) != null){
            FriendData m = mList.get(position);
            if(m != null){
                holder.txtName.setText(m.getName());
                // A null photo from Controller falls back to the bundled default avatar.
                Bitmap avatar = Controller.getContactPhoto(mContext, m.getId(),false,m.getName());
                if(avatar == null)
                    holder.profilePictureView.setImageResource(R.drawable.ic_default_avatar);
                else
                    holder.profilePictureView.setImageBitmap(avatar);

                // An action of -1 hides the icon, and so does anything below -1. A value of 0 or
                // more shows the icon Controller resolves, but only when that id is positive;
                // otherwise the icon keeps whatever visibility and image the row had before.
                int defaultAction = m.getDefaultAction();
                if(defaultAction == -1)
                    holder.imgAction.setVisibility(View.GONE);
                else if(defaultAction > -1){
                    int idResource = Controller.getIDResourceDeaultAction(m);
                    if(idResource > 0) {
                        holder.imgAction.setVisibility(View.VISIBLE);
                        holder.imgAction.setImageResource(idResource);
                    }
                } else {
                    holder.imgAction.setVisibility(View.GONE);
                }
            }
        }
        return row;
    }

    /**
     * Holds one row's three views, stored in the row's tag by getView.
     */
    static class ContactHolder
    {
        ImageView imgAction;
        TextView txtName;
        ImageView profilePictureView;
    }
}
