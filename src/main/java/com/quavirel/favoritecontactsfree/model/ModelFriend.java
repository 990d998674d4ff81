/*
 * Serializable contact entry whose type field is TYPE_USER or TYPE_GROUP. It holds a name, colour,
 * phone, email and Skype, WhatsApp and Viber identifiers, plus a 16-slot flag array of enabled
 * quick actions. Some channel setters store the identifier and then call setActionState to enable
 * the matching action, which refuses when that action's identifier is null. isAvailableAction
 * reports whether the needed identifier exists, and getDefaultAction returns the single enabled
 * action. FriendData's converting constructor reads these getters and copies the flags by index.
 */
package com.quavirel.favoritecontactsfree.model;

import java.io.Serializable;

public class ModelFriend implements Serializable {
    /**
     * Values for type; no logic in this class branches on them.
     */
    public static final int TYPE_USER = 0;
    public static final int TYPE_GROUP = 1;

    /**
     * Array length 16; the named constants reach index 14, and indexes 10 to 15 have no identifier
     * check, so enabling them always succeeds.
     */
    public static final int ACTION_TOTAL_NUMBER = 16;

    public static final int ACTION_PHONE = 0;
    public static final int ACTION_MESSAGES = 1;
    public static final int ACTION_EMAIL = 2;
    public static final int ACTION_SKYPE = 3;
    public static final int ACTION_SKYPE_CALL = 4;
    public static final int ACTION_WHATSAPP = 5;
    public static final int ACTION_WHATSAPP_CALL = 6;
    public static final int ACTION_VIBER = 7;
    public static final int ACTION_VIBER_CALL = 8;
    public static final int ACTION_SKYPE_VIDEO = 9;
    public static final int ACTION_EXTRA_1 = 10;
    public static final int ACTION_EXTRA_2 = 11;
    public static final int ACTION_EXTRA_3 = 12;
    public static final int ACTION_EXTRA_4 = 13;
    public static final int ACTION_EXTRA_5 = 14;

    private String id;
    private String name;
    private int type = TYPE_USER;
    /**
     * Stored and returned only; the action logic does not use it.
     */
    private int color;
    private int action = 0;
    private String phoneNumber;
    // set default is false
    private boolean[] arrayActionState = new boolean[ACTION_TOTAL_NUMBER];

    private String email;

    /**
     * Mapping used by the action checks: ACTION_WHATSAPP needs whatsapp_id_conversion,
     * ACTION_WHATSAPP_CALL needs whatsapp_id_call, ACTION_SKYPE needs skype_id_messages and
     * ACTION_VIBER needs viber_id_messages; whatsapp_id, skype_id, viber_id and viber_id_out_call
     * are checked by no action.
     */
    private String whatsapp_id;
    private String whatsapp_id_conversion;
    private String whatsapp_id_call;
    private String skype_id;
    private String skype_id_call;
    private String skype_id_messages;
    private String skype_id_video;
    private String viber_id;
    private String viber_id_messages;
    private String viber_id_call;
    private String viber_id_out_call;

    /**
     * All identifiers start null, so every action with an identifier check is unavailable until
     * its setter runs.
     */
    public ModelFriend() {
        // set default is false
        for (int i = 0; i < arrayActionState.length; i++) {
            arrayActionState[i] = false;
        }
    }

    /**
     * Same rules as FriendData.setActionState but with no free-version override: it returns false
     * without change for indexes 16 or more or when enabling an action whose identifier is null.
     * Disabling skips the check. The index must be non-negative, since only the upper bound is
     * tested.
     */
    public boolean setActionState(int action, boolean isEnable) {
        if (action >= arrayActionState.length) {
            return false;
        } else if (isEnable) {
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
                case ACTION_SKYPE:
                    if (skype_id_messages == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_CALL:
                    if (skype_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP:
                    if (whatsapp_id_conversion == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_CALL:
                    if (whatsapp_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_VIBER:
                    if (viber_id_messages == null) {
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
                default:
                    break;
            }
        }

        arrayActionState[action] = isEnable;
        return true;
    }

    /**
     * Ignores the enabled flag; indexes 10 to 15 have no case and are always available, and 16 or
     * more never are.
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
                case ACTION_SKYPE:
                    if (skype_id_messages == null) {
                        return false;
                    }
                    break;
                case ACTION_SKYPE_CALL:
                    if (skype_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP:
                    if (whatsapp_id_conversion == null) {
                        return false;
                    }
                    break;
                case ACTION_WHATSAPP_CALL:
                    if (whatsapp_id_call == null) {
                        return false;
                    }
                    break;
                case ACTION_VIBER:
                    if (viber_id_messages == null) {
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
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Indexes past the end read as disabled rather than throwing.
     */
    public boolean getActionState(int action) {
        return (action >= arrayActionState.length) ? false : arrayActionState[action];
    }

    /**
     * Returns the only enabled index, or -1 for none or several. Example: with just
     * ACTION_VIBER_CALL on, the loop finds index 8 and returns 8; adding ACTION_EMAIL makes it
     * return -1 at index 8.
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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
     * The field is assigned before the enable calls because they check it; null leaves both flags
     * unchanged.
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

    public void setWhatsapp_id(String whatsapp_id) {
        this.whatsapp_id = whatsapp_id;
    }

    public String getWhatsapp_id_conversion() {
        return whatsapp_id_conversion;
    }

    public void setWhatsapp_id_conversion(String whatsapp_id_conversion) {
        this.whatsapp_id_conversion = whatsapp_id_conversion;

        // Allow conversation action
        setActionState(ACTION_WHATSAPP, true);
    }

    public String getWhatsapp_id_call() {
        return whatsapp_id_call;
    }

    /**
     * Stores only, so ACTION_WHATSAPP_CALL stays off until setActionState is called afterwards.
     */
    public void setWhatsapp_id_call(String whatsapp_id_call) {
        this.whatsapp_id_call = whatsapp_id_call;
    }

    public String getSkype_id() {
        return skype_id;
    }

    /**
     * Enables ACTION_SKYPE, whose check reads skype_id_messages, so the flag turns on only if a
     * non-null messages id is already stored.
     */
    public void setSkype_id(String skype_id) {
        this.skype_id = skype_id;

        // Allow skype conversation message
        setActionState(ACTION_SKYPE, true);
    }

    public String getSkype_id_call() {
        return skype_id_call;
    }

    /**
     * Stores only; ACTION_SKYPE_CALL needs a separate setActionState call.
     */
    public void setSkype_id_call(String skype_id_call) {
        this.skype_id_call = skype_id_call;
    }

    public String getSkype_id_messages() {
        return skype_id_messages;
    }

    public void setSkype_id_messages(String skype_id_messages) {
        this.skype_id_messages = skype_id_messages;

        // Allow skype conversation message
        setActionState(ACTION_SKYPE, true);
    }

    public String getSkype_id_video() {
        return skype_id_video;
    }

    /**
     * Stores only; ACTION_SKYPE_VIDEO needs a separate setActionState call.
     */
    public void setSkype_id_video(String skype_id_video) {
        this.skype_id_video = skype_id_video;
    }

    public String getViber_id() {
        return viber_id;
    }

    public void setViber_id(String viber_id) {
        this.viber_id = viber_id;
    }

    public String getViber_id_call() {
        return viber_id_call;
    }

    /**
     * viber_id_call is assigned first, so this enable succeeds whenever the new id is non-null.
     */
    public void setViber_id_call(String viber_id_call) {
        this.viber_id_call = viber_id_call;

        // Allow call atction
        setActionState(ACTION_VIBER_CALL, true);
    }

    public String getViber_id_messages() {
        return viber_id_messages;
    }

    public void setViber_id_messages(String viber_id_messages) {
        this.viber_id_messages = viber_id_messages;

        // Allow conversation message
        setActionState(ACTION_VIBER, true);
    }

    public String getViber_id_out_call() {
        return viber_id_out_call;
    }

    public void setViber_id_out_call(String viber_id_out_call) {
        this.viber_id_out_call = viber_id_out_call;
    }
}
