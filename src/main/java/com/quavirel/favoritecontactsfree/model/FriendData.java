/*
 * Serializable record of one favourite contact: its id, name, phone, email and per-messenger
 * identifiers, plus a 13-slot flag array of enabled quick actions. Channel setters store an
 * identifier and then call setActionState to switch on the matching action. That call refuses when
 * the identifier the action needs is null, and in the free version it forces every action except
 * phone, messages and open-info to off. isAvailableAction reports only whether the needed
 * identifier exists, and getDefaultAction returns the single enabled action. A second constructor
 * converts a ModelFriend by copying its fields and flags by index.
 */
package com.quavirel.favoritecontactsfree.model;

import com.quavirel.favoritecontactsfree.controller.AppPreferences;

import java.io.Serializable;
import java.util.Arrays;

public class FriendData implements Serializable {
    /**
     * Length of arrayActionState; the action constants are indexes 0 to 12 into it and are not
     * declared in index order.
     */
    public static final int ACTION_TOTAL_NUMBER = 13;

    public static final int ACTION_PHONE = 0;
    public static final int ACTION_MESSAGES = 1;
    public static final int ACTION_EMAIL = 2;
    public static final int ACTION_SKYPE_CONVERSATION = 3;
    public static final int ACTION_SKYPE_CALL = 4;
    public static final int ACTION_WHATSAPP_CONVERSATION = 5;
    public static final int ACTION_WHATSAPP_VOICE_CALL = 6;
    public static final int ACTION_WHATSAPP_VIDEO_CALL = 12;
    public static final int ACTION_VIBER_CONVERSATION = 7;
    public static final int ACTION_VIBER_CALL = 8;
    public static final int ACTION_TELEGRAM_CONVERSATION = 11;
    public static final int ACTION_SKYPE_VIDEO = 9;
    public static final int ACTION_OPEN_INFO = 10;

    private String id;
    private String name;
    /**
     * Plain stored int; nothing in this class links it to arrayActionState or getDefaultAction.
     */
    private int action = 0;
    private String phoneNumber;
    // set default is false
    private boolean[] arrayActionState = new boolean[ACTION_TOTAL_NUMBER];

    private String email;

    /**
     * Each action checks its own field, for example ACTION_WHATSAPP_VOICE_CALL needs
     * whatsapp_id_voice_call; whatsapp_id, skype_id, viber_id, viber_id_out_call and telegram_id
     * are checked by no action.
     */
    private String whatsapp_id;
    private String whatsapp_id_conversion;
    private String whatsapp_id_voice_call;
    private String whatsapp_id_video_call;
    private String skype_id;
    private String skype_id_call;
    private String skype_id_conversation;
    private String skype_id_video;
    private String viber_id;
    private String viber_id_conversation;
    private String viber_id_call;
    private String viber_id_out_call;
    private String telegram_id;
    private String telegram_id_conversation;

    /**
     * Caller-supplied index, stored as given; nothing in this class reads it.
     */
    private int position;

    /**
     * All identifiers start null here, so every action with an identifier check is unavailable
     * until its setter runs.
     */
    public FriendData() {
        // set default is false
        Arrays.fill(arrayActionState, false);
    }

    /**
     * oldFriend must be non-null. Fields and flags are assigned directly rather than through
     * setActionState, so neither the identifier check nor the free-version override applies to the
     * copied flags. Renamed fields map as getWhatsapp_id_call to whatsapp_id_voice_call and the
     * *_messages getters to the *_conversation fields. Telegram ids and whatsapp_id_video_call are
     * not copied and stay null.
     */
    public FriendData(ModelFriend oldFriend, int position) {
        this.id = oldFriend.getId();
        this.name = oldFriend.getName();
        this.action = oldFriend.getAction();
        this.phoneNumber = oldFriend.getPhoneNumber();
        this.email = oldFriend.getEmail();
        this.whatsapp_id = oldFriend.getWhatsapp_id();
        this.whatsapp_id_voice_call = oldFriend.getWhatsapp_id_call();
        this.whatsapp_id_conversion = oldFriend.getWhatsapp_id_conversion();
        this.skype_id = oldFriend.getSkype_id();
        this.skype_id_call = oldFriend.getSkype_id_call();
        this.skype_id_conversation = oldFriend.getSkype_id_messages();
        this.skype_id_video = oldFriend.getSkype_id_video();
        this.viber_id = oldFriend.getViber_id();
        this.viber_id_call = oldFriend.getViber_id_call();
        this.viber_id_conversation = oldFriend.getViber_id_messages();
        this.viber_id_out_call = oldFriend.getViber_id_out_call();
        // Support action
        for (int i = 0; i < ACTION_TOTAL_NUMBER; i++) {
            this.arrayActionState[i] = oldFriend.getActionState(i);
        }

        this.position = position;
    }

    /**
     * Returns false and leaves the flag unchanged when the index is 13 or more, or when enabling
     * an action whose identifier is null; otherwise it writes the flag and returns true. Disabling
     * skips the identifier check. Only the upper bound is checked, so the index must be
     * non-negative.
     */
    public boolean setActionState(int action, boolean isEnable) {
        if (action >= arrayActionState.length) {
            return false;
        } else if (isEnable) {
            // check support action
            switch (action) {
                // Phone calls and messages both depend on phoneNumber alone.
                case ACTION_PHONE:
                case ACTION_MESSAGES:
                    if (phoneNumber == null) {
                        return false;
                    }
                    break;
                case ACTION_EMAIL:
                    if (email == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_CONVERSATION:
                    if (skype_id_conversation == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_CALL:
                    if (skype_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_CONVERSATION:
                    if (whatsapp_id_conversion == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_VOICE_CALL:
                    if (whatsapp_id_voice_call == null) {
                        return false;
                    }
                    break;
                case ACTION_VIBER_CONVERSATION:
                    if (viber_id_conversation == null) {
                        return false;
                    }
                    break;
                case ACTION_VIBER_CALL:
                    if (viber_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_VIDEO:
                    if (skype_id_video == null) {
                        return false;
                    }
                    break;
                case ACTION_TELEGRAM_CONVERSATION:
                    if (telegram_id_conversation == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_VIDEO_CALL:
                    if (whatsapp_id_video_call == null) {
                        return false;
                    }
                default:
                    break;
            }
        }

        // check if free version
        if (AppPreferences.isFreeVersion()) {
            switch (action) {
                case ACTION_EMAIL:
                case ACTION_SKYPE_CONVERSATION:
                case ACTION_SKYPE_CALL:
                case ACTION_WHATSAPP_CONVERSATION:
                case ACTION_WHATSAPP_VOICE_CALL:
                case ACTION_VIBER_CONVERSATION:
                case ACTION_VIBER_CALL:
                case ACTION_SKYPE_VIDEO:
                case ACTION_TELEGRAM_CONVERSATION:
                case ACTION_WHATSAPP_VIDEO_CALL:
                    isEnable = false;
                    break;
                default:
                    break;
            }
        }

        arrayActionState[action] = isEnable;
        return true;
    }

    /**
     * Ignores the enabled flag and the free-version rule and checks only the identifier. Indexes
     * with no case, such as ACTION_OPEN_INFO, are always available; indexes 13 and above never
     * are.
     */
    public boolean isAvailableAction(int action) {
        if (action >= arrayActionState.length) {
            return false;
        } else {
            // check support action
            switch (action) {
                case ACTION_PHONE:
                case ACTION_MESSAGES:
                    if (phoneNumber == null) {
                        return false;
                    }
                    break;
                case ACTION_EMAIL:
                    if (email == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_CONVERSATION:
                    if (skype_id_conversation == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_CALL:
                    if (skype_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_CONVERSATION:
                    if (whatsapp_id_conversion == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_VOICE_CALL:
                    if (whatsapp_id_voice_call == null) {
                        return false;
                    }
                    break;
                case ACTION_VIBER_CONVERSATION:
                    if (viber_id_conversation == null) {
                        return false;
                    }
                    break;
                case ACTION_VIBER_CALL:
                    if (viber_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_VIDEO:
                    if (skype_id_video == null) {
                        return false;
                    }
                    break;
                case ACTION_TELEGRAM_CONVERSATION:
                    if (telegram_id_conversation == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_VIDEO_CALL:
                    if (whatsapp_id_video_call == null) {
                        return false;
                    }
                default:
                    break;
            }

            return true;
        }
    }

    public boolean getActionState(int action) {
        // Indexes past the end read as disabled rather than throwing.
        return (action >= arrayActionState.length) ? false : arrayActionState[action];
    }

    /**
     * Returns the index of the only enabled action, or -1 when none or more than one is enabled,
     * stopping at the second enabled flag. Example: after setPhoneNumber both ACTION_PHONE and
     * ACTION_MESSAGES are on, so the result is -1 until one of them is turned off.
     */
    public int getDefaultAction() {
        int defaultAction = -1;
        for (int i = 0; i < arrayActionState.length; i++) {
            if (arrayActionState[i]) {
                // If number of defaults is more than one
                if (defaultAction != -1) {
                    return -1;
                }
                defaultAction = i;
            }
        }

        return defaultAction;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The field is assigned first because setActionState checks it; passing null makes both enable
     * calls return false, leaving both flags as they were.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;

        // Allow phone action
        setActionState(ACTION_PHONE, true);
        setActionState(ACTION_MESSAGES, true);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;

        // Allow email action
        setActionState(ACTION_EMAIL, true);
    }

    public String getWhatsapp_id() {
        return whatsapp_id;
    }

    /**
     * Stores only; no action depends on whatsapp_id.
     */
    public void setWhatsapp_id(String whatsapp_id) {
        this.whatsapp_id = whatsapp_id;
    }

    public String getWhatsapp_id_conversion() {
        return whatsapp_id_conversion;
    }

    public void setWhatsapp_id_conversion(String whatsapp_id_conversion) {
        this.whatsapp_id_conversion = whatsapp_id_conversion;

        // Allow conversation action
        setActionState(ACTION_WHATSAPP_CONVERSATION, true);
    }

    public String getWhatsapp_id_voice_call() {
        return whatsapp_id_voice_call;
    }

    public void setWhatsapp_id_voice_call(String whatsapp_id_voice_call) {
        this.whatsapp_id_voice_call = whatsapp_id_voice_call;

        // Allow voice call action
        setActionState(ACTION_WHATSAPP_VOICE_CALL, true);
    }

    public String getWhatsapp_id_video_call() {
        return whatsapp_id_video_call;
    }

    public void setWhatsapp_id_video_call(String whatsapp_id_video_call) {
        this.whatsapp_id_video_call = whatsapp_id_video_call;

        // Allow video call action
        setActionState(ACTION_WHATSAPP_VIDEO_CALL, true);
    }

    public String getSkype_id() {
        return skype_id;
    }

    /**
     * Enables ACTION_SKYPE_CONVERSATION, but that check reads skype_id_conversation, so the flag
     * turns on only if a non-null conversation id was already stored.
     */
    public void setSkype_id(String skype_id) {
        this.skype_id = skype_id;

        // Allow skype conversation message
        setActionState(ACTION_SKYPE_CONVERSATION, true);
    }

    public String getSkype_id_call() {
        return skype_id_call;
    }

    public void setSkype_id_call(String skype_id_call) {
        this.skype_id_call = skype_id_call;

        // Allow skype call
        setActionState(ACTION_SKYPE_CALL, true);
    }

    public String getSkype_id_conversation() {
        return skype_id_conversation;
    }

    public void setSkype_id_conversation(String skype_id_conversation) {
        this.skype_id_conversation = skype_id_conversation;

        // Allow skype conversation message
        setActionState(ACTION_SKYPE_CONVERSATION, true);
    }

    public String getSkype_id_video() {
        return skype_id_video;
    }

    /**
     * Stores only; ACTION_SKYPE_VIDEO must be enabled with a separate setActionState call after
     * this.
     */
    public void setSkype_id_video(String skype_id_video) {
        this.skype_id_video = skype_id_video;
    }

    public String getViber_id() {
        return viber_id;
    }

    /**
     * Stores only; no action depends on viber_id.
     */
    public void setViber_id(String viber_id) {
        this.viber_id = viber_id;
    }

    public String getViber_id_call() {
        return viber_id_call;
    }

    public void setViber_id_call(String viber_id_call) {
        this.viber_id_call = viber_id_call;

        // Allow call atction
        setActionState(ACTION_VIBER_CALL, true);
    }

    public String getViber_id_conversation() {
        return viber_id_conversation;
    }

    public void setViber_id_conversation(String viber_id_conversation) {
        this.viber_id_conversation = viber_id_conversation;

        // Allow conversation message
        setActionState(ACTION_VIBER_CONVERSATION, true);
    }

    public String getViber_id_out_call() {
        return viber_id_out_call;
    }

    /**
     * Stores only; no action depends on viber_id_out_call.
     */
    public void setViber_id_out_call(String viber_id_out_call) {
        this.viber_id_out_call = viber_id_out_call;
    }

    public String getTelegram_id() {
        return telegram_id;
    }

    /**
     * Stores only; ACTION_TELEGRAM_CONVERSATION depends on telegram_id_conversation, not on this
     * field.
     */
    public void setTelegram_id(String telegram_id) {
        this.telegram_id = telegram_id;
    }

    public String getTelegram_id_conversation() {
        return telegram_id_conversation;
    }

    /**
     * In the free version the id is stored but the flag is forced off.
     */
    public void setTelegram_id_conversation(String telegram_id_conversation) {
        this.telegram_id_conversation = telegram_id_conversation;

        // allow telegram conversation action
        setActionState(ACTION_TELEGRAM_CONVERSATION, true);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
