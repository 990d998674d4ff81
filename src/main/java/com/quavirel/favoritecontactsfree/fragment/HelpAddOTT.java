package com.quavirel.favoritecontactsfree.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quavirel.favoritecontactsfree.R;

/**
 * Says how a messenger account (WhatsApp, Telegram, Skype, Viber) reaches the contact in the
 * phone's contacts before the friend is added again.
 */
public class HelpAddOTT extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same layout as HelpAddEmail; the text in txtHelp is the only difference
        // between the two screens.
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.txtHelp)).setText(R.string.help_add_ott_text);
    }
}
