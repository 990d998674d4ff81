/*
 * Drives a Samsung Edge (cocktail bar) panel built on the Slook SDK. It builds two RemoteViews: a
 * content view holding the favourites list, fed by CocktailListAdapterService, and a help view.
 * The help view is either an action bar for the contact picked in the list or a dial keypad. Every
 * button in both views is wired to a broadcast aimed back at this provider. onReceive changes the
 * state held in three static fields (typed number, picked contact, picked position), then calls
 * onUpdate to rebuild and push both views. Hiding the panel clears the selection, so the next show
 * starts on the keypad.
 */
package com.quavirel.favoritecontactsfree.provider;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.activity.ActivityNewFriend;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import java.util.ArrayList;

/**
 * Extends the Slook cocktail provider, a broadcast receiver. Each click on the panel arrives in
 * onReceive as a broadcast whose action names the button, and each handled broadcast ends in a
 * full re-render through onUpdate.
 */
public class CocktailListAdapterProvider extends SlookCocktailProvider {
    private static final String TAG = "FContactFreeProvider";

    /**
     * Digits typed on the keypad. It is static so it survives across broadcasts, since each
     * broadcast may be handled by a fresh provider instance. It lives only as long as the process.
     * Digit, star, hash and plus cases append to it, delete trims one character, and clear or a
     * long press on delete resets it to empty.
     */
    private static String mPhoneNumber = "";
    /**
     * Contact whose actions the help view shows. onReceive sets it from the id in an intent's
     * extras. It is set back to null when the same list row is tapped again or the panel is
     * hidden.
     */
    private static FriendData mClickedFriend = null;
    /**
     * List row of the picked contact, or -1 when no row is picked. Each change is also written to
     * AppPreferences through setClickedItemPosition.
     */
    private static int mClickedPosition = -1;

    @Override
    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
        final Intent intent = new Intent(context, CocktailListAdapterService.class);
        // Writes the intent into its own data URI, the usual pattern for collection adapters.
        // Intent.filterEquals ignores extras but compares data, so this keeps the adapter intent
        // distinct by content.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // uptimeMillis deltas log how many milliseconds each view takes to build; they do not
        // affect the result.
        long start = SystemClock.uptimeMillis();
        RemoteViews helpView = getHelpView(context, intent);
        Log.d(TAG, "onUpdate() help view: " + (SystemClock.uptimeMillis() - start));

        start = SystemClock.uptimeMillis();
        RemoteViews contentView = getContentView(context, intent);
        Log.d(TAG, "onUpdate() content view: " + (SystemClock.uptimeMillis() - start));

        for (int i = 0; i < cocktailIds.length; i++) {
            // The content view and help view go together in one call, so every panel instance gets
            // both at once.
            cocktailManager.updateCocktail(cocktailIds[i], contentView, helpView);
        }
    }

    /**
     * Picks which help view to show. The action bar needs three things: a picked row, a non-null
     * contact, and a contact whose getDefaultAction() is -1. In every other case, including a
     * contact with a default action set, the keypad layout is returned instead.
     */
    private RemoteViews getHelpView(Context context, Intent intent) {
        RemoteViews helpView;
        AppPreferences appPreferences = new AppPreferences(context);
        int iconStyle = appPreferences.getIconStyleInPanel();
        if (mClickedPosition != -1 && mClickedFriend != null && mClickedFriend.getDefaultAction() == -1) {
            // The left-panel setting chooses a mirrored layout; both layouts are filled in by the
            // same code below.
            if (appPreferences.isLeftSidePanel(context)) {
                helpView = new RemoteViews(context.getPackageName(), R.layout.help_view_layout_action_left);
            } else {
                helpView = new RemoteViews(context.getPackageName(), R.layout.help_view_layout_action);
            }
            String contactId = mClickedFriend.getId();
            // Fetches the contact's photo by id and name. When no bitmap comes back, the default
            // avatar resource is shown instead.
            Bitmap bm = Controller.getContactPhoto(context, contactId, false, mClickedFriend.getName());
            if (bm != null) {
                helpView.setImageViewBitmap(R.id.imgIcon, bm);
            } else {
                helpView.setImageViewResource(R.id.imgIcon, R.drawable.ic_default_avatar);
            }
            // Padding stays 0 unless the circle background setting is on; then the dimension
            // resource is applied equally on all four sides of the icon.
            int iconPadding = 0;
            if (AppPreferences.enableCircleBackgroundInPanel(context)) {
                iconPadding = context.getResources().getDimensionPixelSize(R.dimen.help_view_contact_icon_padding);
            }
            helpView.setViewPadding(R.id.imgIcon, iconPadding, iconPadding, iconPadding, iconPadding);
            //show ActionButtonsContactInPanel base current contact action
            for (int i = 0; i < FriendData.ACTION_TOTAL_NUMBER; i++) {
                boolean isChoose = mClickedFriend.getActionState(i);
                // the contact info button is always shown
                if (i == FriendData.ACTION_OPEN_INFO) {
                    isChoose = true;
                }
                // getResourceID returns -1 for any index it has no button for; such indexes are
                // skipped, not applied to a view.
                int viewID = getResourceID(i);
                if (viewID >= 0) {
                    if (isChoose) {
                        helpView.setViewVisibility(viewID, View.VISIBLE);
                    } else {
                        helpView.setViewVisibility(viewID, View.GONE);
                    }
                }
            }
            // Runs after the visibility loop. It sets icons and click intents on all twelve
            // buttons, hidden ones included.
            initActionHelpView(context, helpView, iconStyle);
        } else {
            helpView = getHelpViewKeypad(context, intent, iconStyle);
        }
        if (null != helpView) {
            // The top padding is applied to the container whichever layout was chosen, so both
            // help layouts line up with the content view's offset.
            int topPadding = AppPreferences.getTopPaddingOfHelpView(context);
            helpView.setViewPadding(R.id.layoutContainerHelpView, 0, topPadding, 0, 0);
        }
        return helpView;
    }

    /**
     * Builds the keypad help view. When the keypad setting is off, the layout is still returned
     * but its whole container is hidden. When it is on, the toggle and call-log buttons are always
     * wired, and the digit pad is wired and filled only while the keypad is marked as showing.
     */
    private RemoteViews getHelpViewKeypad(Context context, Intent intent, int iconStyle) {
        RemoteViews helpView = new RemoteViews(context.getPackageName(), R.layout.help_view_layout_keypad);
        boolean enableKeypad = AppPreferences.enableKeypadInHelpView(context);
        if (!enableKeypad) {
            // Hides the container with GONE and skips all wiring, so a disabled keypad leaves no
            // clickable buttons.
            helpView.setViewVisibility(R.id.layoutContainerHelpView, View.GONE);
        } else {
            helpView.setViewVisibility(R.id.layoutContainerHelpView, View.VISIBLE);
            boolean isKeypadShowing = AppPreferences.isKeypadShowing(context);
            Log.i(TAG, "getHelpViewKeypad isKeypadShowing :" + isKeypadShowing);
            //set listener button single click
            setPendingIntentKeypad(context, helpView, R.id.btn_show_call_log);
            setPendingIntentKeypad(context, helpView, R.id.btn_show_key_pad);
            if (!isKeypadShowing) {
                // INVISIBLE rather than GONE keeps the pad's space reserved, so the layout does
                // not shift when the keypad is toggled.
                helpView.setViewVisibility(R.id.layout_digit_key_pad, View.INVISIBLE);
                helpView.setViewVisibility(R.id.layout_action_key_pad, View.INVISIBLE);
            } else {
                helpView.setViewVisibility(R.id.layout_digit_key_pad, View.VISIBLE);
                helpView.setViewVisibility(R.id.layout_action_key_pad, View.VISIBLE);
                //set listener button single click
                setPendingIntentKeypad(context, helpView, R.id.btn_delete_keypad);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_0);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_1);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_2);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_3);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_4);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_5);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_6);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_7);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_8);
                setPendingIntentKeypad(context, helpView, R.id.btn_digit_9);
                setPendingIntentKeypad(context, helpView, R.id.btn_hashtag_keypad);
                setPendingIntentKeypad(context, helpView, R.id.btn_asterisk_keypad);

                setPendingIntentKeypad(context, helpView, R.id.btn_message_keypad);
                setPendingIntentKeypad(context, helpView, R.id.btn_call_Keypad);
                setPendingIntentKeypad(context, helpView, R.id.btn_plus_key_pad);
                //set listener button long click
                SlookCocktailManager.getInstance(context).setOnLongClickPendingIntent(helpView, R.id.btn_delete_keypad,
                        getLongClickIntent(context, R.id.btn_delete_keypad, Constants.ACTION_STRING_DELETE_BUTTON_KEYPAD_LONG_CLICK));
                // The message and call icons follow the panel icon style: white for
                // ICON_STYLE_WHITE, the normal set for any other value.
                if (iconStyle == Constants.ICON_STYLE_WHITE) {
                    helpView.setImageViewResource(R.id.btn_message_keypad, R.drawable.ic_message_keypad_white);
                    helpView.setImageViewResource(R.id.btn_call_Keypad, R.drawable.ic_style_white_keypad);
                } else {
                    helpView.setImageViewResource(R.id.btn_message_keypad, R.drawable.ic_message_keypad);
                    helpView.setImageViewResource(R.id.btn_call_Keypad, R.drawable.ic_style_normal_call_keypad);
                }
                // Numbers longer than 12 characters switch to the smaller text size so they fit.
                // For example, 13 typed digits use the small dimension, while 12 still use the
                // normal one.
                if (null != mPhoneNumber && mPhoneNumber.length() > 12) {
                    float sizeSmall = context.getResources().getDimension(R.dimen.help_view_keypad_phone_number_text_size_small);
                    // getDimension returns pixels, so dividing by density gives dp again for
                    // COMPLEX_UNIT_DIP. For example, an 18dp dimension at density 3 comes back as
                    // 54px, and 54 / 3 = 18dp.
                    float textSizeSmall = sizeSmall / context.getResources().getDisplayMetrics().density;
                    helpView.setTextViewTextSize(R.id.txt_display_phone_number_keypad, TypedValue.COMPLEX_UNIT_DIP, textSizeSmall);
                } else {
                    float size = context.getResources().getDimension(R.dimen.help_view_keypad_phone_number_text_size);
                    float textSize = size / context.getResources().getDisplayMetrics().density;
                    helpView.setTextViewTextSize(R.id.txt_display_phone_number_keypad, TypedValue.COMPLEX_UNIT_DIP, textSize);
                }
                // Shows the typed number; with nothing typed, the field shows the empty string.
                helpView.setTextViewText(R.id.txt_display_phone_number_keypad, mPhoneNumber);
            }
        }
        return helpView;
    }

    /**
     * Builds the list view. Rows come from the remote adapter named by the intent, and emptylist
     * shows when the adapter has zero items. Row clicks and the add-contact link both broadcast
     * back to this provider.
     */
    private RemoteViews getContentView(Context context, Intent intent) {
        final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.content_view_layout);
        contentView.setRemoteAdapter(R.id.widgetlist, intent);
        contentView.setEmptyView(R.id.widgetlist, R.id.emptylist);

        int topPadding = AppPreferences.getTopPaddingOfContentView(context);
        int bottomPadding = AppPreferences.getBottomPaddingOfContentView(context);
        // Only the list gets vertical padding, taken from preferences; its left and right padding
        // are 0.
        contentView.setViewPadding(R.id.widgetlist, 0, topPadding, 0, bottomPadding);

        // Row clicks use this one template. Each row's fill-in intent is merged into it, and
        // handleAdapterClick reads the position and command extras from the merged broadcast.
        contentView.setPendingIntentTemplate(R.id.widgetlist, getClickIntent(context, R.id.widgetlist));
        // The friend and index arguments are null and -1 here because this case of
        // setPendingIntent does not read them.
        setPendingIntent(context, contentView, R.id.txtAddContactContentView, null, -1);
        return contentView;
    }

    /**
     * Sets all twelve action button icons for the chosen style, then wires each button to a
     * help-view-menu broadcast. Each broadcast carries the picked contact's id and row.
     */
    private void initActionHelpView(Context context, RemoteViews helpView, int iconStyle) {
        Log.d(TAG, "onUpdate iconStyle: " + iconStyle);
        if (iconStyle == Constants.ICON_STYLE_WHITE) {
            helpView.setImageViewResource(R.id.btn_info_help_view, R.drawable.ic_style_white_contact_info);
            helpView.setImageViewResource(R.id.btn_call_help_view, R.drawable.ic_style_white_phone);
            helpView.setImageViewResource(R.id.btn_message_help_view, R.drawable.ic_sms_white);
            helpView.setImageViewResource(R.id.btn_gmail_help_view, R.drawable.ic_style_white_email);
            helpView.setImageViewResource(R.id.btn_whatsapp_conversation_help_view, R.drawable.ic_style_white_whatsap_conversation);
            helpView.setImageViewResource(R.id.btn_whatsapp_call_help_view, R.drawable.ic_style_white_whatsapp_voice_call);
            helpView.setImageViewResource(R.id.btn_whatsapp_video_call_help_view, R.drawable.ic_style_white_whatsapp_video_call);
            helpView.setImageViewResource(R.id.btn_telegram_conversation_help_view, R.drawable.ic_style_white_telegam_conversation);
            helpView.setImageViewResource(R.id.btn_skype_conversation_help_view, R.drawable.ic_style_white_skype_conversation);
            helpView.setImageViewResource(R.id.btn_skype_call_help_view, R.drawable.ic_style_white_skype_call);
            helpView.setImageViewResource(R.id.btn_viber_conversation_help_view, R.drawable.ic_style_white_viber_conversation);
            helpView.setImageViewResource(R.id.btn_viber_call_help_view, R.drawable.ic_style_white_viber_call);
        } else {
            helpView.setImageViewResource(R.id.btn_info_help_view, R.drawable.ic_style_normal_contact_info);
            helpView.setImageViewResource(R.id.btn_call_help_view, R.drawable.ic_style_normal_phone);
            helpView.setImageViewResource(R.id.btn_message_help_view, R.drawable.ic_sms_normal);
            helpView.setImageViewResource(R.id.btn_gmail_help_view, R.drawable.ic_style_normal_email);
            helpView.setImageViewResource(R.id.btn_whatsapp_conversation_help_view, R.drawable.ic_style_normal_whatsap_conversation);
            helpView.setImageViewResource(R.id.btn_whatsapp_call_help_view, R.drawable.ic_style_normal_whatsapp_call);
            helpView.setImageViewResource(R.id.btn_whatsapp_video_call_help_view, R.drawable.ic_style_normal_whatsapp_video_call);
            helpView.setImageViewResource(R.id.btn_telegram_conversation_help_view, R.drawable.ic_style_normal_telegram_conversation);
            helpView.setImageViewResource(R.id.btn_skype_conversation_help_view, R.drawable.ic_style_normal_skype_conversation);
            helpView.setImageViewResource(R.id.btn_skype_call_help_view, R.drawable.ic_style_normal_skype_call);
            helpView.setImageViewResource(R.id.btn_viber_conversation_help_view, R.drawable.ic_style_normal_viber_conversation);
            helpView.setImageViewResource(R.id.btn_viber_call_help_view, R.drawable.ic_style_normal_viber_call);
        }
        // getPendingSelfIntentForAction reads friendData.getId(), so this wiring relies on
        // getHelpView calling it only when mClickedFriend is non-null.
        setPendingIntent(context, helpView, R.id.btn_info_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_call_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_message_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_gmail_help_view, mClickedFriend, mClickedPosition);

        setPendingIntent(context, helpView, R.id.btn_whatsapp_conversation_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_whatsapp_call_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_whatsapp_video_call_help_view, mClickedFriend, mClickedPosition);

        setPendingIntent(context, helpView, R.id.btn_telegram_conversation_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_skype_conversation_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_skype_call_help_view, mClickedFriend, mClickedPosition);

        setPendingIntent(context, helpView, R.id.btn_viber_conversation_help_view, mClickedFriend, mClickedPosition);
        setPendingIntent(context, helpView, R.id.btn_viber_call_help_view, mClickedFriend, mClickedPosition);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class can handle its own actions before this one looks at the
        // intent.
        super.onReceive(context, intent);
        // A null intent or a null action returns before the re-render, so the panel is left as it
        // was.
        if (intent == null) {
            Log.e(TAG, "onReceive intent is null");
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "onReceive action is null");
            return;
        }
        AppPreferences appPreferences = new AppPreferences(context);
        if (intent.getExtras() != null) {
            // Searches the stored friend list for the id in the extras and stops at the first
            // match. If the id is absent, null, or matches nobody, mClickedFriend keeps its
            // earlier value.
            String idModel = intent.getStringExtra(Constants.KEY_STRING_EXTRA_MODEL);
            ArrayList<FriendData> friendsList = DatabaseHandler.getInstance(context).getFriendList();
            if (friendsList != null) {
                for (FriendData friendData : friendsList) {
                    if (friendData != null && friendData.getId() != null
                            && friendData.getId().equals(idModel)) {
                        mClickedFriend = friendData;
                        break;
                    }
                }
            }
        }
        // The help-view-menu cases join a string constant with an action constant. These are
        // compile-time constant expressions, which a switch on strings requires.
        switch (action) {
            case Constants.ACTION_STRING_COCKTAIL_LIST_ADAPTER_CLICK:
                handleAdapterClick(context, intent, appPreferences);
                break;
            case Constants.ACTION_STRING_ADD_CONTACT_FROM_PANEL:
                handleAddContactFromPanel(context);
                break;
            case Constants.ACTION_STRING_COCKTAIL_LIST_ADAPTER_LONG_CLICK:
                if (mClickedFriend != null) {
                    intent.getExtras().getInt(Constants.KEY_STRING_EXTRA_ITEM_POSITION);
                }
                break;
            case Constants.ACTION_STRING_DELETE_BUTTON_KEYPAD_LONG_CLICK:
                // A long press on delete empties the number in one step.
                mPhoneNumber = "";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_PHONE:
                // Every help-view-menu case checks mClickedFriend first. If the panel was hidden
                // before the click arrived, the selection is null and the click does nothing but
                // re-render.
                if (mClickedFriend != null) {
                    ArrayList<String> phoneNumberList = new ArrayList<>();
                    ArrayList<String> phoneTypeList = new ArrayList<>();
                    String strCall = Controller.getPhoneNumberForContact(mClickedFriend, context, phoneNumberList, phoneTypeList);
                    // When the lookup returns null but numbers exist, the first number is used.
                    // For example, with two numbers and no preferred one, strCall becomes the
                    // first, although the chooser still opens unless the default setting is on.
                    if (strCall == null && phoneNumberList.size() > 0) {
                        strCall = phoneNumberList.get(0);
                    }
                    // A single number, or the "default phone and email" setting, dials at once;
                    // otherwise ActivityNewFriend opens in MODE_CHOOSE_PHONE so the user can pick
                    // a number.
                    if (appPreferences.isDefaultPhoneAndEmail() || phoneNumberList.size() == 1) {
                        Controller.makeACall(context, strCall);
                    } else {
                        // NEW_TASK is required to start an activity from a receiver's context.
                        // CLEAR_TASK makes the chooser start from a fresh task.
                        Intent intentChoose = new Intent(context, ActivityNewFriend.class);
                        intentChoose.putExtra(ActivityNewFriend.STRING_CONTACT, mClickedFriend);
                        intentChoose.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_CHOOSE_PHONE);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_LIST, phoneNumberList);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST, phoneTypeList);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentChoose);
                    }
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_MESSAGES:
                if (mClickedFriend != null) {
                    ArrayList<String> phoneNumberListSMS = new ArrayList<>();
                    ArrayList<String> phoneTypeListSMS = new ArrayList<>();
                    // Fills the same two kinds of list as the call case, numbers and their types,
                    // but the chosen number is passed to sendMessages.
                    String strSMS = Controller.getPhoneNumberForContact(mClickedFriend, context, phoneNumberListSMS, phoneTypeListSMS);
                    if (strSMS == null && phoneNumberListSMS.size() > 0) {
                        strSMS = phoneNumberListSMS.get(0);
                    }
                    // Same rule as the call action, with MODE_CHOOSE_SMS for choosing an SMS
                    // number.
                    if (appPreferences.isDefaultPhoneAndEmail() || phoneNumberListSMS.size() == 1) {
                        Controller.sendMessages(context, strSMS);
                    } else {
                        Intent intentChoose = new Intent(context, ActivityNewFriend.class);
                        intentChoose.putExtra(ActivityNewFriend.STRING_CONTACT, mClickedFriend);
                        intentChoose.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_CHOOSE_SMS);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_LIST, phoneNumberListSMS);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST, phoneTypeListSMS);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentChoose);
                    }
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_EMAIL:
                if (mClickedFriend != null) {
                    ArrayList<String> emailList = new ArrayList<>();
                    ArrayList<String> emailLabelList = new ArrayList<>();
                    // Email addresses and their labels are collected instead of phone numbers; a
                    // null preferred address falls back to the first address found.
                    String strEmail = Controller.getEmailForContact(mClickedFriend, context, emailList, emailLabelList);
                    if (strEmail == null && emailList.size() > 0) {
                        strEmail = emailList.get(0);
                    }
                    // Same rule for email, with MODE_CHOOSE_EMAIL for choosing an address.
                    if (appPreferences.isDefaultPhoneAndEmail() || emailList.size() == 1) {
                        Controller.sendEmail(context, strEmail);
                    } else {
                        Intent intentChoose = new Intent(context, ActivityNewFriend.class);
                        intentChoose.putExtra(ActivityNewFriend.STRING_CONTACT, mClickedFriend);
                        intentChoose.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_CHOOSE_EMAIL);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_LIST, emailList);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST, emailLabelList);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentChoose);
                    }
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_WHATSAPP_CONVERSATION:
                if (mClickedFriend != null) {
                    // The WhatsApp, Telegram, contact-info, Skype and Viber cases hand the picked
                    // contact, or its stored ids for that app, straight to Controller and never
                    // open a chooser.
                    Controller.startWhatsappConversion(mClickedFriend, context);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_WHATSAPP_VOICE_CALL:
                if (mClickedFriend != null) {
                    Controller.startWhatsappVoiceCall(mClickedFriend, context);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_WHATSAPP_VIDEO_CALL:
                if (mClickedFriend != null) {
                    Controller.startWhatsappVideoCall(mClickedFriend, context);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_TELEGRAM_CONVERSATION:
                if (mClickedFriend != null) {
                    Controller.startTelegramConversion(mClickedFriend, context);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_OPEN_INFO:
                if (mClickedFriend != null) {
                    Controller.openDetailContact(context, mClickedFriend);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_SKYPE_CONVERSATION:
                if (mClickedFriend != null) {
                    Controller.startSkypeConversion(context, mClickedFriend.getSkype_id_conversation());
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_SKYPE_CALL:
                if (mClickedFriend != null) {
                    Controller.startSkypeCall(context, mClickedFriend.getSkype_id_call(), mClickedFriend.getSkype_id_conversation());
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_VIBER_CONVERSATION:
                if (mClickedFriend != null) {
                    Controller.startViberConversion(context, mClickedFriend.getViber_id_conversation());
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_VIBER_CALL:
                if (mClickedFriend != null) {
                    Controller.startViberCall(context, mClickedFriend.getViber_id_call(), mClickedFriend.getViber_id_conversation());
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_0:
                // Each digit case appends one character. For example, "55" followed by a tap on 5
                // becomes "555".
                mPhoneNumber += "0";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_1:
                mPhoneNumber += "1";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_2:
                mPhoneNumber += "2";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_3:
                mPhoneNumber += "3";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_4:
                mPhoneNumber += "4";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_5:
                mPhoneNumber += "5";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_6:
                mPhoneNumber += "6";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_7:
                mPhoneNumber += "7";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_8:
                mPhoneNumber += "8";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DIGIT_9:
                mPhoneNumber += "9";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_ASTERISK:
                mPhoneNumber += "*";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_HASHTAG:
                mPhoneNumber += "#";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_MESSAGE:
                // Message and call run only when something has been typed; with an empty number
                // the tap only causes a re-render.
                if (!mPhoneNumber.isEmpty()) {
                    Controller.sendMessages(context, mPhoneNumber);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_CALL:
                if (!mPhoneNumber.isEmpty()) {
                    Controller.makeACall(context, mPhoneNumber);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_CALL_LOG:
                // Opens the system call log through openCallLogActivity; the typed number is not
                // changed.
                openCallLogActivity(context);
                break;
            case Constants.ACTION_STRING_HELP_VIEW_KEYPAD:
                // Flips the stored keypad flag. The onUpdate at the end of this method reads it
                // back in getHelpViewKeypad and shows or hides the digit pad.
                boolean isKeypadShowing = AppPreferences.isKeypadShowing(context);
                AppPreferences.setKeypadShowing(context, !isKeypadShowing);
                break;
            case Constants.ACTION_STRING_HELP_VIEW_CLEAR_PHONE_NUMBER:
                mPhoneNumber = "";
                break;
            case Constants.ACTION_STRING_HELP_VIEW_DELETE_KEYPAD:
                // Removes the last character. For example, "123" becomes "12"; an empty number
                // stays empty instead of calling substring with -1.
                int len_before_delete = mPhoneNumber.length();
                if (len_before_delete > 0) {
                    mPhoneNumber = mPhoneNumber.substring(0, len_before_delete - 1);
                }
                break;
            case Constants.ACTION_STRING_HELP_VIEW_PLUS_KEY_PAD:
                mPhoneNumber += "+";
                break;
            default:
                break;
        }
        // Looks up every panel instance of this provider and rebuilds them all, so the new number,
        // selection or keypad state shows up at once.
        int[] cocktailIds = SlookCocktailManager.getInstance(context).getCocktailIds(
                new ComponentName(context, CocktailListAdapterProvider.class));
        onUpdate(context, SlookCocktailManager.getInstance(context), cocktailIds);
    }

    @Override
    public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
        super.onVisibilityChanged(context, cocktailId, visibility);
        Log.i(TAG, "onVisibilityChanged " + visibility);
        if (visibility == SlookCocktailManager.COCKTAIL_VISIBILITY_SHOW) {
            // Asks the list adapter to reload its data before the views are pushed, so the rows
            // reflect current data.
            SlookCocktailManager.getInstance(context).notifyCocktailViewDataChanged(cocktailId, R.id.widgetlist);
            onUpdate(context, SlookCocktailManager.getInstance(context), new int[]{cocktailId});
        } else {
            // Clearing both fields and storing -1 makes the next show open on the keypad help
            // view, with no row picked.
            mClickedFriend = null;
            mClickedPosition = -1;
            AppPreferences.setClickedItemPosition(context, mClickedPosition);
            // The hide broadcast is sent only while the contact-update task is marked as running.
            if (AppPreferences.isUpdateContactAsynTaskRunning(context)) {
                sendBroadcast(context, Constants.ACTION_STRING_COCKTAIL_VISIBILITY_HIDE);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Controller.checkAllPermission(context, false);
    }

    /**
     * Builds the row-click template. The view id serves as the request code, and
     * FLAG_UPDATE_CURRENT updates the extras of any matching PendingIntent already held.
     */
    private PendingIntent getClickIntent(Context context, int id) {
        Intent clickIntent = new Intent(Constants.ACTION_STRING_COCKTAIL_LIST_ADAPTER_CLICK);
        clickIntent.setClass(context, CocktailListAdapterProvider.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pIntent;
    }

    /**
     * Same shape as getClickIntent but takes the action as a parameter. The keypad's delete long
     * press uses it with the delete button's id as the request code.
     */
    private PendingIntent getLongClickIntent(Context context, int id, String action) {
        Intent longClickIntent = new Intent(action);
        longClickIntent.setClass(context, CocktailListAdapterProvider.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, id, longClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pIntent;
    }

    /**
     * Maps a view id to the broadcast its click sends. The list and add-contact ids ignore
     * friendData and index. Every help-view button id calls getPendingSelfIntentForAction, which
     * needs a non-null friendData. Unknown ids are left without a click intent.
     */
    private void setPendingIntent(Context context, RemoteViews remoteViews, int resId, FriendData friendData, int index) {
        switch (resId) {
            case R.id.widgetlist:
                // This case sets a row template for the list; getContentView uses getClickIntent
                // for the list, so this case is not reached from the calls shown.
                remoteViews.setPendingIntentTemplate(resId, getPendingSelfIntent(context, Constants.ACTION_STRING_COCKTAIL_LIST_ADAPTER_CLICK));
                break;
            case R.id.txtAddContactContentView:
                remoteViews.setOnClickPendingIntent(resId, getPendingSelfIntent(context, Constants.ACTION_STRING_ADD_CONTACT_FROM_PANEL));
                break;
            case R.id.btn_info_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_OPEN_INFO, friendData, index));
                break;
            case R.id.btn_call_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_PHONE, friendData, index));
                break;
            case R.id.btn_message_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_MESSAGES, friendData, index));
                break;
            case R.id.btn_gmail_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_EMAIL, friendData, index));
                break;
            case R.id.btn_whatsapp_conversation_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_WHATSAPP_CONVERSATION, friendData, index));
                break;
            case R.id.btn_whatsapp_call_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_WHATSAPP_VOICE_CALL, friendData, index));
                break;
            case R.id.btn_whatsapp_video_call_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_WHATSAPP_VIDEO_CALL, friendData, index));
                break;
            case R.id.btn_telegram_conversation_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_TELEGRAM_CONVERSATION, friendData, index));
                break;
            case R.id.btn_skype_conversation_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_SKYPE_CONVERSATION, friendData, index));
                break;
            case R.id.btn_skype_call_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_SKYPE_CALL, friendData, index));
                break;
            case R.id.btn_viber_conversation_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_VIBER_CONVERSATION, friendData, index));
                break;
            case R.id.btn_viber_call_help_view:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntentForAction(context, Constants.ACTION_STRING_HELP_VIEW_MENU + FriendData.ACTION_VIBER_CALL, friendData, index));
                break;
            default:
                break;
        }
    }

    /**
     * Maps each keypad view id to its click action; each broadcast carries only the action, with
     * no extras. An id not listed gets no click intent.
     */
    private void setPendingIntentKeypad(Context context, RemoteViews remoteViews, int resId) {
        switch (resId) {
            case R.id.btn_show_call_log:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_CALL_LOG));
                break;
            case R.id.btn_show_key_pad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_KEYPAD));
                break;
            case R.id.btn_delete_keypad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DELETE_KEYPAD));
                break;
            case R.id.btn_digit_1:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_1));
                break;
            case R.id.btn_digit_2:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_2));
                break;
            case R.id.btn_digit_3:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_3));
                break;
            case R.id.btn_digit_4:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_4));
                break;
            case R.id.btn_digit_5:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_5));
                break;
            case R.id.btn_digit_6:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_6));
                break;
            case R.id.btn_digit_7:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_7));
                break;
            case R.id.btn_digit_8:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_8));
                break;
            case R.id.btn_digit_9:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_9));
                break;
            case R.id.btn_asterisk_keypad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_ASTERISK));
                break;
            case R.id.btn_digit_0:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_DIGIT_0));
                break;
            case R.id.btn_hashtag_keypad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_HASHTAG));
                break;
            case R.id.btn_message_keypad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_MESSAGE));
                break;
            case R.id.btn_call_Keypad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_CALL));
                break;
            case R.id.btn_plus_key_pad:
                remoteViews.setOnClickPendingIntent(resId,
                        getPendingSelfIntent(context, Constants.ACTION_STRING_HELP_VIEW_PLUS_KEY_PAD));
                break;
            default:
                break;
        }
    }

    /**
     * Targets this provider by class, so the broadcast is explicit. The request code is the
     * current time cut down to an int; the cast may wrap, but any int is a valid request code.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * All help-view buttons share request code 0. They stay separate PendingIntents because their
     * actions differ, and FLAG_UPDATE_CURRENT replaces the stored extras. For example, after
     * picking contact A and then B, the call button's PendingIntent carries B's id and row.
     */
    private PendingIntent getPendingSelfIntentForAction(Context context, String action, FriendData friendData, int index) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        Bundle extras = new Bundle();
        // The id, not the FriendData object, goes in the extras; onReceive looks the contact up
        // again from the database by this id.
        extras.putString(Constants.KEY_STRING_EXTRA_MODEL, friendData.getId());
        extras.putInt(Constants.KEY_STRING_EXTRA_ITEM_POSITION, index);
        intent.putExtras(extras);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean isPermissionsAllow(Context context) {
        // Returns true only when both READ_CONTACTS and CALL_PHONE are granted. Otherwise it shows
        // a short toast and returns false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Toast.makeText(context, "Permissions aren't allowed", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Maps a FriendData action index to the help-view button that runs it, or returns -1 for any
     * index it does not know. getHelpView uses this to show or hide each button.
     */
    private int getResourceID(int index) {
        int viewID = -1;
        switch (index) {
            case FriendData.ACTION_PHONE:
                viewID = R.id.btn_call_help_view;
                break;
            case FriendData.ACTION_MESSAGES:
                viewID = R.id.btn_message_help_view;
                break;
            case FriendData.ACTION_EMAIL:
                viewID = R.id.btn_gmail_help_view;
                break;
            case FriendData.ACTION_SKYPE_CONVERSATION:
                viewID = R.id.btn_skype_conversation_help_view;
                break;
            case FriendData.ACTION_SKYPE_CALL:
                viewID = R.id.btn_skype_call_help_view;
                break;
            case FriendData.ACTION_WHATSAPP_CONVERSATION:
                viewID = R.id.btn_whatsapp_conversation_help_view;
                break;
            case FriendData.ACTION_WHATSAPP_VOICE_CALL:
                viewID = R.id.btn_whatsapp_call_help_view;
                break;
            case FriendData.ACTION_VIBER_CONVERSATION:
                viewID = R.id.btn_viber_conversation_help_view;
                break;
            case FriendData.ACTION_VIBER_CALL:
                viewID = R.id.btn_viber_call_help_view;
                break;
            case FriendData.ACTION_OPEN_INFO:
                viewID = R.id.btn_info_help_view;
                break;
            case FriendData.ACTION_TELEGRAM_CONVERSATION:
                viewID = R.id.btn_telegram_conversation_help_view;
                break;
            case FriendData.ACTION_WHATSAPP_VIDEO_CALL:
                viewID = R.id.btn_whatsapp_video_call_help_view;
                break;
            default:
                break;
        }
        return viewID;
    }

    /**
     * Runs a row's command for the picked contact, then toggles the row selection. Phone, message,
     * email and contact info fall through to the toggle. The Skype, WhatsApp, Viber and Telegram
     * commands return at once, leaving the selection as it was. With no contact resolved, nothing
     * happens.
     */
    private void handleAdapterClick(Context context, Intent intent, AppPreferences appPreferences) {
        if (mClickedFriend != null) {
            // Both values come from the merged row intent. An absent int extra reads as 0.
            int pos = intent.getExtras().getInt(Constants.KEY_STRING_EXTRA_ITEM_POSITION);
            int cmd = intent.getExtras().getInt(Constants.KEY_STRING_EXTRA_COMMAND);
            switch (cmd) {
                case FriendData.ACTION_PHONE: {
                    ArrayList<String> phoneNumberList = new ArrayList<>();
                    ArrayList<String> phoneTypeList = new ArrayList<>();
                    String strCall = Controller.getPhoneNumberForContact(mClickedFriend, context, phoneNumberList, phoneTypeList);
                    if (strCall == null && phoneNumberList.size() > 0) {
                        strCall = phoneNumberList.get(0);
                    }
                    // Uses the same dial-or-choose rule as the help-view call action in onReceive.
                    if (appPreferences.isDefaultPhoneAndEmail() || phoneNumberList.size() == 1) {
                        Controller.makeACall(context, strCall);
                    } else {
                        Intent intentChoose = new Intent(context, ActivityNewFriend.class);
                        intentChoose.putExtra(ActivityNewFriend.STRING_CONTACT, mClickedFriend);
                        intentChoose.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_CHOOSE_PHONE);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_LIST, phoneNumberList);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST, phoneTypeList);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentChoose);
                    }
                    break;
                }
                case FriendData.ACTION_MESSAGES: {
                    ArrayList<String> phoneNumberListSMS = new ArrayList<>();
                    ArrayList<String> phoneTypeListSMS = new ArrayList<>();
                    String strSMS = Controller.getPhoneNumberForContact(mClickedFriend, context, phoneNumberListSMS, phoneTypeListSMS);
                    if (strSMS == null && phoneNumberListSMS.size() > 0) {
                        strSMS = phoneNumberListSMS.get(0);
                    }
                    if (appPreferences.isDefaultPhoneAndEmail() || phoneNumberListSMS.size() == 1) {
                        Controller.sendMessages(context, strSMS);
                    } else {
                        Intent intentChoose = new Intent(context, ActivityNewFriend.class);
                        intentChoose.putExtra(ActivityNewFriend.STRING_CONTACT, mClickedFriend);
                        intentChoose.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_CHOOSE_SMS);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_LIST, phoneNumberListSMS);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST, phoneTypeListSMS);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentChoose);
                    }
                    break;
                }
                case FriendData.ACTION_EMAIL: {
                    ArrayList<String> emailList = new ArrayList<>();
                    ArrayList<String> emailLabelList = new ArrayList<>();
                    String strEmail = Controller.getEmailForContact(mClickedFriend, context, emailList, emailLabelList);
                    if (strEmail == null && emailList.size() > 0) {
                        strEmail = emailList.get(0);
                    }
                    if (appPreferences.isDefaultPhoneAndEmail() || emailList.size() == 1) {
                        Controller.sendEmail(context, strEmail);
                    } else {
                        Intent intentChoose = new Intent(context, ActivityNewFriend.class);
                        intentChoose.putExtra(ActivityNewFriend.STRING_CONTACT, mClickedFriend);
                        intentChoose.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_CHOOSE_EMAIL);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_LIST, emailList);
                        intentChoose.putExtra(ActivityNewFriend.STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST, emailLabelList);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentChoose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentChoose);
                    }
                    break;
                }
                case FriendData.ACTION_SKYPE_CONVERSATION:
                    // These cases return here, so the row selection stays as it was; onReceive
                    // still re-renders the panel afterwards.
                    Controller.startSkypeConversion(context, mClickedFriend.getSkype_id_conversation());
                    return;
                case FriendData.ACTION_SKYPE_CALL:
                    Controller.startSkypeCall(context, mClickedFriend.getSkype_id_call(), mClickedFriend.getSkype_id_conversation());
                    return;
                case FriendData.ACTION_WHATSAPP_CONVERSATION:
                    Controller.startWhatsappConversion(mClickedFriend, context);
                    return;
                case FriendData.ACTION_WHATSAPP_VOICE_CALL:
                    Controller.startWhatsappVoiceCall(mClickedFriend, context);
                    return;
                case FriendData.ACTION_WHATSAPP_VIDEO_CALL:
                    Controller.startWhatsappVideoCall(mClickedFriend, context);
                    return;
                case FriendData.ACTION_VIBER_CONVERSATION:
                    Controller.startViberConversion(context, mClickedFriend.getViber_id_conversation());
                    return;
                case FriendData.ACTION_VIBER_CALL:
                    Controller.startViberCall(context, mClickedFriend.getViber_id_call(), mClickedFriend.getViber_id_conversation());
                    return;
                case FriendData.ACTION_TELEGRAM_CONVERSATION:
                    Controller.startTelegramConversion(mClickedFriend, context);
                    return;
                case FriendData.ACTION_OPEN_INFO:
                    // Opening contact info breaks instead of returning, so it also toggles the
                    // selection.
                    Controller.openDetailContact(context, mClickedFriend);
                    break;
                default:
                    break;
            }
            int[] cocktailIds = SlookCocktailManager.getInstance(context).getCocktailIds(
                    new ComponentName(context, CocktailListAdapterProvider.class));
            // Tapping the picked row again deselects it. For example, tapping row 3 twice gives 3,
            // then -1 with a null contact, so the help view returns to the keypad. Tapping a
            // different row moves the selection to it.
            if (pos == mClickedPosition) {
                mClickedPosition = -1;
                mClickedFriend = null;
            } else {
                mClickedPosition = pos;
            }
            // Stores the new position in preferences so that whatever reads getClickedItemPosition
            // sees the same row as this provider.
            AppPreferences.setClickedItemPosition(context, mClickedPosition);
            // Only the first panel instance's list is told its data changed; the onUpdate that
            // follows in onReceive re-renders every instance.
            SlookCocktailManager.getInstance(context).notifyCocktailViewDataChanged(cocktailIds[0], R.id.widgetlist);
        }
    }

    /**
     * Opens ActivityNewFriend in MODE_ADD with the contact picker, in a new cleared task because
     * a broadcast receiver has no activity task of its own.
     */
    private void handleAddContactFromPanel(Context context) {
        Intent intentAdd = new Intent(context, ActivityNewFriend.class);
        intentAdd.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_ADD);
        // Sets a flag extra that ActivityNewFriend reads, marking this add request as one that
        // picks a contact.
        intentAdd.putExtra(ActivityNewFriend.STRING_IS_PICK_CONTACT, true);
        intentAdd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intentAdd);
    }

    /**
     * Starts the system call log viewer in a new, cleared task. Any exception from startActivity,
     * for example when no app handles the call-log type, is logged and otherwise ignored.
     */
    private void openCallLogActivity(Context context) {
        try {
            Intent showCallLog = new Intent();
            showCallLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showCallLog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            showCallLog.setAction(Intent.ACTION_VIEW);
            // ACTION_VIEW with the call log's MIME type lets the system pick the app that shows
            // calls; no component is named.
            showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
            context.startActivity(showCallLog);
        } catch (Exception e) {
            Log.e(TAG, "openCallLogActivity exp: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends an implicit broadcast carrying only the action, with no extras and no target
     * component; onVisibilityChanged uses it to announce that the panel was hidden.
     */
    private void sendBroadcast(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
}
