/*
 * Shows a list of help topics and reacts to a tap by the row's position: each HELP_ constant in
 * Constants picks either a help activity or a dialog answer. The fragment keeps no state; the view
 * is built fresh in each onCreateView, and the listener closes over the topic array.
 */
package com.quavirel.favoritecontactsfree.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.provider.Constants;

/**
 * Help page: one row per topic, in the order of Constants' HELP_ indexes. The first two open their
 * own screens; the other two are answered in a dialog.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The array order must match the HELP_ constants, because a row's position is used both as
        // a switch key and as the dialog title's index into this array.
        final String[] topics = getResources().getStringArray(R.array.help_topics);
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, topics));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position that matches no HELP_ constant falls through the switch and does
                // nothing.
                switch (position) {
                    case Constants.HELP_ADD_OTT:
                        startActivity(new Intent(getActivity(), HelpAddOTT.class));
                        break;
                    case Constants.HELP_ADD_EMAIL:
                        startActivity(new Intent(getActivity(), HelpAddEmail.class));
                        break;
                    case Constants.HELP_CHANGE_AVATAR:
                        showAnswer(topics[position], R.string.help_change_avatar_text);
                        break;
                    case Constants.HELP_REORDER_CONTACT:
                        showAnswer(topics[position], R.string.help_reorder_contact_text);
                        break;
                }
            }
        });
        return listView;
    }

    private void showAnswer(String topic, int answerId) {
        // The answer is passed as a string resource id; the OK button has no listener, so tapping
        // it only closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(topic).setMessage(answerId)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
