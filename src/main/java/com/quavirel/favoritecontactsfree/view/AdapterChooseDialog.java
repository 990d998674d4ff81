/*
 * Feeds a list of ModelContactType entries to a list view, each row showing an entry's label and
 * value. setList supplies the list, getCount and getItem read it with bounds checks, and getView
 * inflates or reuses a row through an ItemHolder, hiding rows whose entry or value is null.
 */
package com.quavirel.favoritecontactsfree.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.model.ModelContactType;

import java.util.ArrayList;

public class AdapterChooseDialog extends BaseAdapter{

    private ArrayList<ModelContactType> mList;
    private String TAG = "AdapterChooseDialog";
    private Context mContext;

    /**
     * Keeps the given reference rather than a copy; a null list makes getCount report 0 rows.
     */
    public void setList(ArrayList<ModelContactType> list){
        mList = list;
    }
    public AdapterChooseDialog(Context context){
        mContext = context;
    }
    @Override
    public int getCount() {
        if(mList == null){
            return 0;
        } else
            return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions or an unset list give null instead of throwing.
        if(mList == null || position < 0 || position>= mList.size()){
            return null;
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder;

        // A row is inflated only when none is offered for reuse; its two text views are looked up
        // once and kept in the row's tag, so recycled rows skip findViewById.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.alert_dialog_item, parent, false);
            holder = new ItemHolder();
            holder.txtLabel = (TextView)row.findViewById(R.id.txtLabelDialogItem);
            holder.txtValue = (TextView) row.findViewById(R.id.txtValueDialogItem);
            row.setTag(holder);
        }
        else
        {
            holder = (ItemHolder) row.getTag();
        }

        // Rows with no entry or a null value are hidden rather than dropped, so they still count
        // in getCount; the visible branch sets VISIBLE again because a reused row may have been
        // hidden before.
        if(mList == null || position < 0 || position >= mList.size() || mList.get(position) == null)
        {
            row.setVisibility(View.GONE);
        }
        else {
            ModelContactType m = mList.get(position);
            if(m.getValue() == null) {            //Hide layout
                row.setVisibility(View.GONE);
            } else {
                holder.txtLabel.setText(m.getLabel());
                holder.txtValue.setText(m.getValue());
                row.setVisibility(View.VISIBLE);
            }
        }
        return row;
    }

    static class ItemHolder
    {
        TextView txtLabel;
        TextView txtValue;
    }
}
