/*
 * Runs a dialog-only screen whose flow depends on the STRING_MODE and STRING_IS_PICK_CONTACT
 * extras. The contact-pick flow asks for READ_CONTACTS, launches the system picker and builds the
 * friend in onActivityResult. Add and edit modes show the same friend dialog with a name field, an
 * avatar and one switch per action, and the three choose modes show a list of numbers or addresses
 * that runs a call, email or SMS. mCurrentFriend and the view fields bound by initView are shared
 * by every handler, so initView must run before updateUI, updateAction or updateFriend can read
 * the dialog. Saving goes through updateFriend, which writes via Controller, stores any picked
 * avatar and broadcasts the change.
 */
package com.quavirel.favoritecontactsfree.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.controller.Utils;
import com.quavirel.favoritecontactsfree.fragment.HelpAddEmail;
import com.quavirel.favoritecontactsfree.fragment.HelpAddOTT;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.quavirel.favoritecontactsfree.model.ModelContactType;
import com.quavirel.favoritecontactsfree.provider.Constants;
import com.quavirel.favoritecontactsfree.view.AdapterChooseDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows no layout of its own: every screen is an AlertDialog, and closing the add/edit dialog or
 * the chooser finishes the activity.
 */
public class ActivityNewFriend extends FragmentActivity {
    private final String TAG = "ActivityNewFriend";

    /**
     * Intent extra key holding one of the MODE_ values; when it is absent mMode becomes -1, which
     * leads to the chooser path and ends in its empty-list toast.
     */
    public static final String STRING_MODE = "STRING_MODE";
    /**
     * MODE_ADD and MODE_EDIT open showAddFriendDialog; the three CHOOSE modes open
     * showMultiChooseDialog and pick which Controller action a tapped entry runs.
     */
    public static final int MODE_ADD = 1031;
    public static final int MODE_EDIT = 1032;
    public static final int MODE_CHOOSE_PHONE = 1033;
    public static final int MODE_CHOOSE_EMAIL = 1034;
    public static final int MODE_CHOOSE_SMS = 1035;
    /**
     * Key of a serializable FriendData, read only when the contact-pick flag is false.
     */
    public static final String STRING_CONTACT = "STRING_CONTACT";
    /**
     * The value list and the type list are parallel: index i of the type list labels index i of
     * the value list.
     */
    public static final String STRING_KEY_PHONE_OR_EMAIL_LIST = "STRING_KEY_PHONE_OR_EMAIL_LIST";
    public static final String STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST = "STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST";
    /**
     * Boolean extra; when true the STRING_CONTACT extra is ignored and the friend comes from the
     * system contact picker instead.
     */
    public static final String STRING_IS_PICK_CONTACT = "pickcontact";

    /**
     * Holds the STRING_MODE extra, or -1 when the intent lacks it.
     */
    private int mMode;
    private Context mContext;

    private EditText mEdtName;
    private ImageView mImgAvatar;
    private ImageView mImgMess;

    private Switch mPhoneSw;
    private Switch mSmsSw;
    private Switch mEmailSw;

    private Switch mWhatsappSw;
    private Switch mWhatsappVoiceCallSw;
    private Switch mWhatsappVideoCallSw;

    private Switch mTelegramSw;

    private Switch mSkypeSw;
    private Switch mSkypeCallSw;

    private Switch mViberSw;
    private Switch mViberCallSw;

    private Controller mControl;

    /**
     * The friend being shown; it stays null during the pick flow until a contact comes back, which
     * is why almost every method checks it for null first.
     */
    private FriendData mCurrentFriend;

    /**
     * Request codes 200 here, 400 for the crop and 101 for the contact pick are how
     * onActivityResult tells results apart, so they must stay distinct.
     */
    private final int GALLERY_ACTIVITY_CODE = 200;
    private final int RESULT_CROP = 400;

    /**
     * Avatar picked during this session; when non-null, updateFriend writes it with
     * Controller.saveImageIcon.
     */
    private Bitmap mBitmapSelected = null;
    /**
     * Set when an avatar is picked, or in add mode when an existing friend's photo is loaded;
     * updateFriend sends the avatar broadcast and clears it.
     */
    private boolean mIsAvatarChanged = false;

    /**
     * Static, so it is shared by every instance of this activity; onDestroy resets it to null.
     */
    private static Toast mToast;

    /**
     * Filled from the intent only in the three choose modes; null otherwise.
     */
    private ArrayList<String> mPhoneNumberOrEmailList;
    private ArrayList<String> mPhoneNumberOrEmailTypeList;

    private static final int PICK_CONTACT = 101;

    /**
     * Matched in onRequestPermissionsResult to continue the contact-pick flow once READ_CONTACTS
     * is answered.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 110;

    /**
     * Reads the extras, refreshes the friend from contact data in edit mode, then opens exactly
     * one of three flows: contact pick, add/edit dialog or chooser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Add friend");
        mContext = ActivityNewFriend.this;
        mControl = new Controller(this);
        // Starts false so a missing intent falls through to the non-pick branch.
        boolean isPickContact = false;
        Intent intent = getIntent();
        if (intent != null) {
            mMode = intent.getIntExtra(STRING_MODE, -1);
            isPickContact = intent.getBooleanExtra(STRING_IS_PICK_CONTACT, false);
            if (!isPickContact) {
                mCurrentFriend = (FriendData) intent.getSerializableExtra(STRING_CONTACT);
            }
            // Only the choose modes carry the two lists; every other mode leaves them null.
            if (mMode == MODE_CHOOSE_EMAIL || mMode == MODE_CHOOSE_PHONE || mMode == MODE_CHOOSE_SMS) {
                mPhoneNumberOrEmailList = (ArrayList<String>) intent.getSerializableExtra(STRING_KEY_PHONE_OR_EMAIL_LIST);
                mPhoneNumberOrEmailTypeList = (ArrayList<String>) intent.getSerializableExtra(STRING_KEY_PHONE_OR_EMAIL_TYPE_LIST);
            }
        }
        Log.d(TAG, "onCreate() isPickContact: " + isPickContact + ", mode: " + mMode);
        if (mCurrentFriend != null && mMode == MODE_EDIT) {
            // Keep the user's action choices across the refresh from the contact data
            boolean[] stateArr = new boolean[FriendData.ACTION_TOTAL_NUMBER];
            for (int action = 0; action < FriendData.ACTION_TOTAL_NUMBER; action++) {
                boolean isChoose = mCurrentFriend.getActionState(action);
                stateArr[action] = isChoose;
            }
            // The restore loop below runs whether or not the refresh succeeded, so the user's
            // action states come back in both cases.
            boolean isUpdate = Controller.updateContactRawDataByID(ActivityNewFriend.this, mCurrentFriend, mCurrentFriend.getId());
            for (int action = 0; action < FriendData.ACTION_TOTAL_NUMBER; action++) {
                mCurrentFriend.setActionState(action, stateArr[action]);
            }
            // On a successful refresh the friend is persisted at once; initView has not run yet,
            // so mEdtName is null and updateFriend keeps the refreshed name rather than any edited
            // one.
            if (isUpdate) {
                updateFriend();
            }
        }
        // Both branches end in the same PICK_CONTACT result: directly when READ_CONTACTS is
        // already granted, or from onRequestPermissionsResult after the user grants it.
        if (isPickContact) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            } else {
                Intent intentcontact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intentcontact, PICK_CONTACT);
            }
        } else {
            // Any other mode, including -1 from a missing extra, reaches the chooser, which
            // finishes with a toast when its list is null.
            if ((mMode == MODE_ADD || mMode == MODE_EDIT)) {
                showAddFriendDialog();
            } else {
                showMultiChooseDialog();
            }
        }
    }

    /**
     * Binds the fields from the inflated dialog view, fills the name and avatar, wires every
     * switch and finally syncs the switches with updateUI; it must run before anything reads those
     * fields.
     */
    private void initView(View root) {
        mEdtName = (EditText) root.findViewById(R.id.edtName);
        if (mCurrentFriend != null) {
            mEdtName.setText(mCurrentFriend.getName());
        }

        // Puts the cursor after the last character of the prefilled name.
        if (mEdtName.getText() != null) {
            mEdtName.setSelection(mEdtName.getText().length());
        }

        mImgAvatar = (ImageView) root.findViewById(R.id.img_avatar);
        // The tap first plays the click animation; the gallery is only launched when the animation
        // ends.
        mImgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation.AnimationListener listennerAnimation = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GalleryUtil returns the chosen file in the "picturePath" extra, read
                        // under GALLERY_ACTIVITY_CODE in onActivityResult.
                        Intent gallery_Intent = new Intent(getApplicationContext(), GalleryUtil.class);
                        Log.e(TAG, "startActivityForResult: " + GALLERY_ACTIVITY_CODE);
                        startActivityForResult(gallery_Intent, GALLERY_ACTIVITY_CODE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.imgclick);
                ani.setAnimationListener(listennerAnimation);
                v.startAnimation(ani);
            }
        });
        // In add mode with a friend the photo is fetched with the flag true and mIsAvatarChanged
        // is set, so saving that friend sends an avatar broadcast even without a new pick; any
        // other mode with a friend fetches with false.
        Bitmap avatar = null;
        if (mMode == MODE_ADD && mCurrentFriend != null) {
            avatar = Controller.getContactPhoto(mContext, mCurrentFriend.getId(), true, mCurrentFriend.getName());
            mIsAvatarChanged = true;
        } else if (mCurrentFriend != null) {
            avatar = Controller.getContactPhoto(mContext, mCurrentFriend.getId(), false, mCurrentFriend.getName());
        }
        // A null photo, including when there is no friend at all, shows the default avatar
        // drawable.
        if (avatar == null) {
            mImgAvatar.setImageResource(R.drawable.ic_default_avatar);
        } else {
            mImgAvatar.setImageBitmap(avatar);
        }
        mImgMess = (ImageView) root.findViewById(R.id.img_messenger);

        mPhoneSw = (Switch) root.findViewById(R.id.switchPhone);
        mSmsSw = (Switch) root.findViewById(R.id.switchMessages);
        mEmailSw = (Switch) root.findViewById(R.id.switchEmail);

        mWhatsappSw = (Switch) root.findViewById(R.id.switchWhatsappMessages);
        mWhatsappVoiceCallSw = (Switch) root.findViewById(R.id.switchWhatsappVoiceCall);
        mWhatsappVideoCallSw = (Switch) root.findViewById(R.id.switchWhatsappVideoCall);

        mTelegramSw = (Switch) root.findViewById(R.id.switchTelegramMessages);

        mSkypeSw = (Switch) root.findViewById(R.id.switchSkypeMessages);
        mSkypeCallSw = (Switch) root.findViewById(R.id.switchSkypeCall);

        mViberSw = (Switch) root.findViewById(R.id.switchViberMessages);
        mViberCallSw = (Switch) root.findViewById(R.id.switchViberCall);

        // All eleven switches share one listener, which maps the view id to a FriendData action.
        mPhoneSw.setOnCheckedChangeListener(mOnCheckedListenner);
        mSmsSw.setOnCheckedChangeListener(mOnCheckedListenner);
        mEmailSw.setOnCheckedChangeListener(mOnCheckedListenner);

        mWhatsappSw.setOnCheckedChangeListener(mOnCheckedListenner);
        mWhatsappVoiceCallSw.setOnCheckedChangeListener(mOnCheckedListenner);
        mWhatsappVideoCallSw.setOnCheckedChangeListener(mOnCheckedListenner);

        mTelegramSw.setOnCheckedChangeListener(mOnCheckedListenner);

        mSkypeSw.setOnCheckedChangeListener(mOnCheckedListenner);
        mSkypeCallSw.setOnCheckedChangeListener(mOnCheckedListenner);

        mViberSw.setOnCheckedChangeListener(mOnCheckedListenner);
        mViberCallSw.setOnCheckedChangeListener(mOnCheckedListenner);

        // In the free version the nine switches other than phone and SMS also get a click
        // listener; a tap toggles the switch, which the checked listener ignores for these ids,
        // and then the click listener turns it back off.
        boolean isFreeVersion = AppPreferences.isFreeVersion();
        if (isFreeVersion) {
            mEmailSw.setOnClickListener(mOnClickListenerSW);
            mWhatsappSw.setOnClickListener(mOnClickListenerSW);
            mWhatsappVoiceCallSw.setOnClickListener(mOnClickListenerSW);
            mWhatsappVideoCallSw.setOnClickListener(mOnClickListenerSW);
            mTelegramSw.setOnClickListener(mOnClickListenerSW);
            mSkypeSw.setOnClickListener(mOnClickListenerSW);
            mSkypeCallSw.setOnClickListener(mOnClickListenerSW);
            mViberSw.setOnClickListener(mOnClickListenerSW);
            mViberCallSw.setOnClickListener(mOnClickListenerSW);
        }

        // Each setChecked that changes a switch's state fires mOnCheckedListenner, so the stored
        // states are written back through the same path as a user tap.
        updateUI();
    }

    /**
     * Shows the values as a tappable list; a tap runs the mode's action, then finishes and ends
     * the process with System.exit(0), and dismissing or cancelling the dialog does the same.
     */
    private void showMultiChooseDialog() {
        // A null or empty list takes the else branch: a toast, then finish, with no dialog shown.
        if (mPhoneNumberOrEmailList != null && mPhoneNumberOrEmailList.size() > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflaterDialog = LayoutInflater.from(getApplicationContext());
            View v = inflaterDialog.inflate(R.layout.alert_dialog_layout, null);
            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(true);
            // The title is set only for a non-empty friend name; otherwise the dialog has none.
            if (mCurrentFriend != null && mCurrentFriend.getName() != null && mCurrentFriend.getName().length() > 0) {
                dialogBuilder.setTitle(mCurrentFriend.getName());
            }
            Dialog dialog = dialogBuilder.create();
            if (dialog == null) {
                Log.d(TAG, "showMultiChooseDialog() dialog null");
                return;
            }

            ListView listview = (ListView) v.findViewById(R.id.lsvPhoneNumberEmailDialog);
            AdapterChooseDialog adapterDialog = new AdapterChooseDialog(this);
            // One ModelContactType per value, labelled from the same index of the type list, so a
            // non-null type list needs at least as many entries as the value list or get(i)
            // throws.
            ArrayList<ModelContactType> contactTypeList = new ArrayList<ModelContactType>();
            for (int i = 0; i < mPhoneNumberOrEmailList.size(); i++) {
                ModelContactType type = new ModelContactType();
                if (mPhoneNumberOrEmailTypeList != null) {
                    type.setLabel(mPhoneNumberOrEmailTypeList.get(i));
                }
                type.setValue(mPhoneNumberOrEmailList.get(i));
                contactTypeList.add(type);
            }
            Log.d(TAG, "showMultiChooseDialog() size: " + contactTypeList.size());
            adapterDialog.setList(contactTypeList);
            listview.setAdapter(adapterDialog);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position is checked against the value list before it is read, and a null
                    // value leaves the dialog open.
                    if (mPhoneNumberOrEmailList != null && position >= 0 && position < mPhoneNumberOrEmailList.size()) {
                        String value = mPhoneNumberOrEmailList.get(position);
                        if (value != null) {
                            // The lists are only filled in the three choose modes, so mMode is one
                            // of these cases whenever this list is shown.
                            switch (mMode) {
                                case MODE_CHOOSE_PHONE:
                                    Controller.makeACall(getApplicationContext(), value);
                                    break;
                                case MODE_CHOOSE_EMAIL:
                                    Controller.sendEmail(getApplicationContext(), value);
                                    break;
                                case MODE_CHOOSE_SMS:
                                    Controller.sendMessages(getApplicationContext(), value);
                                    break;
                            }
                            finishActivity();
                            System.exit(0);
                        }
                    }
                }
            });
            // Set on the builder, so the dialog built by show() below carries these listeners.
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d(TAG, "showMultiChooseDialog() onDismiss");
                    finishActivity();
                    System.exit(0);
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "showMultiChooseDialog() onCancel");
                    finishActivity();
                    System.exit(0);
                }
            });
            // show() creates and displays a dialog from the builder with the view, title and
            // listeners set above.
            dialogBuilder.show();
        } else {
            Log.d(TAG, "showMultiChooseDialog() list null");
            Toast.makeText(this, "This contact was changed, please add again", Toast.LENGTH_LONG).show();
            finishActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult resultCode: " + resultCode + ", requestCode: " + requestCode);
        // A null intent skips every branch. A contact pick that returns none closes this screen,
        // which shows nothing until a contact is picked; a cancelled crop changes nothing.
        if (data == null) {
            Log.d(TAG, "onActivityResult data is null");
            if (requestCode == PICK_CONTACT) {
                finishActivity();
            }
        } else if (requestCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri contactData = data.getData();
                    @SuppressWarnings("deprecation")
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    if (c != null && c.moveToFirst()) {

                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        Log.e(TAG, "onActivityResult: " + id + " intent: " + contactData);
                        // When no FriendData comes back, mCurrentFriend keeps its previous value,
                        // which is null in the pick flow, and the dialog still opens titled "Do
                        // you want to add friend?".
                        FriendData model = Controller.getContactRawDataByID(this, id);
                        if (model != null) {
                            model.setId(id);
                            mCurrentFriend = model;
                        }
                        showAddFriendDialog();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult exp: " + e.toString());
                    e.printStackTrace();
                }
            }
        } else if (requestCode == GALLERY_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Path of the file chosen in GalleryUtil; it is handed to performCrop first.
                String picturePath = data.getStringExtra("picturePath");
                Log.e(TAG, "onActivityResul GALLERY_ACTIVITY_CODEt: " + picturePath);
                // When the crop cannot start, the picked file is decoded directly, resized to
                // MAX_AVATAR_SIZE and made circular. It is shown, and kept in mBitmapSelected as a
                // cropped image is, so updateFriend saves it.
                if (!performCrop(picturePath)) {
                    Bitmap bitmapOK = Utils.getCircleBitmap(Utils.resizeBitmap(BitmapFactory.decodeFile(picturePath), Constants.MAX_AVATAR_SIZE));
                    if (mImgAvatar != null) {
                        mImgAvatar.setImageBitmap(bitmapOK);
                    }
                    mBitmapSelected = bitmapOK;
                    mIsAvatarChanged = true;
                }
            }
        } else if (requestCode == RESULT_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // The crop was started with "return-data" true, so the cropped bitmap comes back
                // under the "data" extra.
                Bundle extras = data.getExtras();
                // The cropped image is kept in mBitmapSelected. That is the bitmap
                // saveImageIcon writes when the friend is saved.
                mBitmapSelected = Utils.getCircleBitmap(Utils.resizeBitmap((Bitmap) extras.getParcelable("data"), Constants.MAX_AVATAR_SIZE));
                Log.e(TAG, "onActivityResul RESULT_CROP");
                if (mImgAvatar != null) {
                    mImgAvatar.setImageBitmap(mBitmapSelected);
                }
                mIsAvatarChanged = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult requestCode: " + requestCode);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "onRequestPermissionsResult OK: " + grantResults[0]);
                    // Granting continues the pick flow exactly as onCreate does when the
                    // permission was already held.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, PICK_CONTACT);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult FAILD: "
                            + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
                    // Denied or cancelled: the activity closes, since without contacts there is
                    // nothing to show.
                    finishActivity();
                }
                return;
            }
        }
    }

    /**
     * Returns R.attr.colorPrimary as resolved through obtainStyledAttributes on mContext, or 0
     * when that yields no color; the TypedArray is recycled before returning.
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();

        TypedArray a = mContext.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    /**
     * Builds the add/edit dialog around initView; the positive button saves, Cancel just closes,
     * and edit mode adds Delete, and every way of closing the dialog finishes the activity.
     */
    public void showAddFriendDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyTheme));
        LayoutInflater inflater = getLayoutInflater();
        int layoutID = R.layout.activity_new_friend;
        View dialogView = inflater.inflate(layoutID, null);
        dialogBuilder.setView(dialogView);

        initView(dialogView);
        boolean isExits = false;
        if (mCurrentFriend != null) {
            // Checks whether this contact id is already stored, which turns an add into an update.
            isExits = mControl.isExist(mCurrentFriend.getId());
        }
        // Adding an existing friend only warns with a toast; the dialog still opens, now labelled
        // as an update.
        if (mMode == MODE_ADD && isExits && mCurrentFriend != null) {
            Toast.makeText(this, mCurrentFriend.getName() + " already exists.", Toast.LENGTH_LONG).show();
        }
        String add = "Add";
        String add_update = "add ";

        // For example add mode with a stored friend gives a "Save" button and the title "Do you
        // want to update Ann?".
        if (mMode == MODE_EDIT || isExits) {
            add = "Save";
            add_update = "update ";
        }

        if (mMode == MODE_EDIT) {
            dialogBuilder.setTitle("Edit Friend");
        } else {
            String Doyouwant = "Do you want to ";
            String name = "friend";
            if (mCurrentFriend != null && mCurrentFriend.getName() != null) {
                name = mCurrentFriend.getName();
            }
            // Example for name "Ann": "Do you want to add Ann?" has length 23, startSpan is 15 + 4
            // = 19 and endSpan 22, so only "Ann" is colored and bold, not the question mark.
            String updateString = Doyouwant + add_update + name + "?";
            SpannableStringBuilder sb = new SpannableStringBuilder(updateString);
            ForegroundColorSpan fcs = new ForegroundColorSpan(fetchPrimaryColor());
            StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
            int startSpan = Doyouwant.length() + add_update.length();
            int endSpan = updateString.length() - 1;
            sb.setSpan(fcs, startSpan, endSpan, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(bss, startSpan, endSpan, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The whole title is drawn at 0.8 of the normal text size.
            sb.setSpan(new RelativeSizeSpan(0.8f), 0, updateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialogBuilder.setTitle(sb);
        }

        dialogBuilder.setPositiveButton(add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Saves, then the dialog closes and its dismiss listener finishes the activity.
                updateFriend();
                if (mCurrentFriend != null) {
                    showToast(mCurrentFriend.getName() + " has successfully saved.", Toast.LENGTH_LONG);
                }
            }
        });
        // The empty handler still closes the dialog, and the dismiss listener then finishes the
        // activity.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        if (mMode == MODE_EDIT) {
            dialogBuilder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The Delete button does not remove anything here. It returns
                    // COMMAND_DELETE_FRIEND and the friend's id to the caller through the result
                    // intent.
                    Intent returnIntent = new Intent();
                    // The caller reads this command and the friend id from the result intent and
                    // does the deletion itself.
                    returnIntent.putExtra(Constants.KEY_STRING_EXTRA_COMMAND_TO_LIST_FRAGMENT, Constants.COMMAND_DELETE_FRIEND);
                    if (mCurrentFriend != null) {
                        returnIntent.putExtra(Constants.KEY_STRING_EXTRA_DELETED_FRIEND_ID_TO_LIST_FRAGMENT, mCurrentFriend.getId());
                    }
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
        AlertDialog b = dialogBuilder.create();
        // This listener makes the activity live only as long as this dialog.
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "dialog dismiss");
                finish();
            }
        });
        b.show();
    }

    /**
     * Explains that the friend lacks the field for the chosen action; for name "Ann" and content
     * "Email" the message reads "Ann don't have Email. You need update Email for this contact and
     * add this contact again."
     */
    public void showErrorContentDialog(final String content) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyTheme));
        String donnthave = " don't have ";
        String name = "This contact";
        if (mCurrentFriend != null && mCurrentFriend.getName() != null) {
            name = mCurrentFriend.getName();
        }
        String updateString = name + donnthave + content + ". You need update " + content + " for this contact and add this contact again.";
        SpannableStringBuilder sb = new SpannableStringBuilder(updateString);
        ForegroundColorSpan fcs = new ForegroundColorSpan(fetchPrimaryColor());
        StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        int startSpan = name.length() + donnthave.length();
        int endSpan = startSpan + content.length();

        startSpan = name.length() + donnthave.length() + content.length() + ". You need update ".length();
        endSpan = startSpan + content.length();

        // Only the name range, 0 to its length (0 to 3 for "Ann"), gets the color and bold spans.
        int startSpanName = 0;
        int endSpanName = name.length();

        sb.setSpan(fcs, startSpanName, endSpanName, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(bss, startSpanName, endSpanName, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(1.0f), 0, updateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialogBuilder.setTitle("");
        dialogBuilder.setMessage(sb);

        // Content "Email" opens HelpAddEmail; every other label, such as "Phone Number", opens
        // HelpAddOTT.
        dialogBuilder.setPositiveButton("How to?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (content.equals("Email")) {
                    Intent intent = new Intent(getApplicationContext(), HelpAddEmail.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), HelpAddOTT.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog b = dialogBuilder.create();
        // The empty dismiss listener means closing this message leaves the add/edit dialog and the
        // activity open beneath it.
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        b.show();
    }

    /**
     * Maps the switch id to a FriendData action and to the label shown in the error dialog; the
     * phone and messages switches both use "Phone Number", since both need a number.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedListenner = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            int actionState = -1;
            String actionString = "";
            switch (id) {
                case R.id.switchPhone:
                    actionState = FriendData.ACTION_PHONE;
                    actionString = "Phone Number";
                    break;
                case R.id.switchMessages:
                    actionState = FriendData.ACTION_MESSAGES;
                    actionString = "Phone Number";
                    break;
                case R.id.switchEmail:
                    actionState = FriendData.ACTION_EMAIL;
                    actionString = "Email";
                    break;
                case R.id.switchWhatsappMessages:
                    actionState = FriendData.ACTION_WHATSAPP_CONVERSATION;
                    actionString = "WhatsApp";
                    break;
                case R.id.switchWhatsappVoiceCall:
                    actionState = FriendData.ACTION_WHATSAPP_VOICE_CALL;
                    actionString = "WhatsApp";
                    break;
                case R.id.switchWhatsappVideoCall:
                    actionState = FriendData.ACTION_WHATSAPP_VIDEO_CALL;
                    actionString = "WhatsApp";
                    break;
                case R.id.switchTelegramMessages:
                    actionState = FriendData.ACTION_TELEGRAM_CONVERSATION;
                    actionString = "Telegram";
                    break;
                case R.id.switchSkypeMessages:
                    actionState = FriendData.ACTION_SKYPE_CONVERSATION;
                    actionString = "Skype";
                    break;
                case R.id.switchSkypeCall:
                    actionState = FriendData.ACTION_SKYPE_CALL;
                    actionString = "Skype";
                    break;
                case R.id.switchViberMessages:
                    actionState = FriendData.ACTION_VIBER_CONVERSATION;
                    actionString = "Viber";
                    break;
                case R.id.switchViberCall:
                    actionState = FriendData.ACTION_VIBER_CALL;
                    actionString = "Viber";
                    break;
            }
            // In the free version enableOTT turns false for the nine switches other than phone and
            // SMS, so their changes never reach mCurrentFriend.
            boolean isFreeVersion = AppPreferences.isFreeVersion();
            boolean enableOTT = true;
            if (isFreeVersion) {
                switch (id) {
                    case R.id.switchEmail:
                    case R.id.switchWhatsappMessages:
                    case R.id.switchWhatsappVoiceCall:
                    case R.id.switchWhatsappVideoCall:
                    case R.id.switchTelegramMessages:
                    case R.id.switchSkypeMessages:
                    case R.id.switchSkypeCall:
                    case R.id.switchViberMessages:
                    case R.id.switchViberCall:
                        enableOTT = false;
                        break;
                }
            }
            // actionState stays -1 for any view that is not in the switch above, so such views are
            // ignored. When a field is missing, a switch turned on is forced off and the user is
            // told what to add instead of the choice being stored.
            if (mCurrentFriend != null && actionState >= 0 && enableOTT) {
                if (isChecked && !mCurrentFriend.isAvailableAction(actionState)) {
                    // Called from this listener, setChecked(false) does not call it again.
                    buttonView.setChecked(false);
                    showErrorContentDialog(actionString);
                } else {
                    // Stores the choice and refreshes the default-action icon, which can change
                    // with any switch.
                    mCurrentFriend.setActionState(actionState, isChecked);
                    updateAction();
                }
            }
        }
    };

    /**
     * Registered only in the free version; it forces a paid switch off, shows the upgrade text and
     * opens the pro version through Utils.openProVersionInStore.
     */
    private View.OnClickListener mOnClickListenerSW = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean isFreeVersion = AppPreferences.isFreeVersion();
            if (isFreeVersion) {
                switch (view.getId()) {
                    case R.id.switchEmail:
                    case R.id.switchWhatsappMessages:
                    case R.id.switchWhatsappVoiceCall:
                    case R.id.switchWhatsappVideoCall:
                    case R.id.switchTelegramMessages:
                    case R.id.switchSkypeMessages:
                    case R.id.switchSkypeCall:
                    case R.id.switchViberMessages:
                    case R.id.switchViberCall:
                        ((Switch) view).setChecked(false);
                        showToast(getString(R.string.upgrade_pro_version), Toast.LENGTH_SHORT);
                        Utils.openProVersionInStore(mContext);
                        break;
                }
            }
        }
    };

    /**
     * Copies each stored action state onto its switch; the free version only copies phone and SMS
     * and forces the nine other switches off.
     */
    private void updateUI() {
        boolean isFreeVersion = AppPreferences.isFreeVersion();
        if (mCurrentFriend != null) {
            for (int action = 0; action < FriendData.ACTION_TOTAL_NUMBER; action++) {
                boolean isChoose = mCurrentFriend.getActionState(action);
                switch (action) {
                    case FriendData.ACTION_PHONE:
                        if (mPhoneSw != null) {
                            mPhoneSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_MESSAGES:
                        if (mSmsSw != null) {
                            mSmsSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_EMAIL:
                        if (mEmailSw != null && !isFreeVersion) {
                            mEmailSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_SKYPE_CONVERSATION:
                        if (mSkypeSw != null && !isFreeVersion) {
                            mSkypeSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_SKYPE_CALL:
                        if (mSkypeCallSw != null && !isFreeVersion) {
                            mSkypeCallSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_WHATSAPP_CONVERSATION:
                        if (mWhatsappSw != null && !isFreeVersion) {
                            mWhatsappSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_WHATSAPP_VOICE_CALL:
                        if (mWhatsappVoiceCallSw != null && !isFreeVersion) {
                            mWhatsappVoiceCallSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_VIBER_CONVERSATION:
                        if (mViberSw != null && !isFreeVersion) {
                            mViberSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_VIBER_CALL:
                        if (mViberCallSw != null && !isFreeVersion) {
                            mViberCallSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_TELEGRAM_CONVERSATION:
                        if (mTelegramSw != null && !isFreeVersion) {
                            mTelegramSw.setChecked(isChoose);
                        }
                        break;
                    case FriendData.ACTION_WHATSAPP_VIDEO_CALL:
                        if (mWhatsappVideoCallSw != null && !isFreeVersion) {
                            mWhatsappVideoCallSw.setChecked(isChoose);
                        }
                        break;
                }
                // For any of the listed action numbers the nine paid switches are all set off;
                // these fields are dereferenced without null checks, so initView must have bound
                // them first.
                if (isFreeVersion) {
                    switch (action) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 11:
                        case 12:
                            mEmailSw.setChecked(false);
                            mTelegramSw.setChecked(false);
                            mWhatsappSw.setChecked(false);
                            mWhatsappVoiceCallSw.setChecked(false);
                            mWhatsappVideoCallSw.setChecked(false);
                            mSkypeSw.setChecked(false);
                            mSkypeCallSw.setChecked(false);
                            mViberSw.setChecked(false);
                            mViberCallSw.setChecked(false);
                            break;
                    }
                }
            }
        }
        // Runs even with no friend, which hides the default-action icon.
        updateAction();
    }

    /**
     * Shows the icon of the friend's default action, or hides it when there is none (defaultAction
     * -1, including when there is no friend).
     */
    private void updateAction() {
        int defaultAction = -1;
        if (mCurrentFriend != null) {
            defaultAction = mCurrentFriend.getDefaultAction();
        }
        Log.e(TAG, "updateAction defaultAction: " + defaultAction);
        int idResource;
        if (defaultAction > -1) {
            idResource = Controller.getIDResourceDeaultAction(mCurrentFriend);
            // A non-positive resource id leaves the icon exactly as it was.
            if (idResource > 0 && mImgMess != null) {
                mImgMess.setVisibility(View.VISIBLE);
                mImgMess.setImageResource(idResource);
            }
        } else if (mImgMess != null) {
            mImgMess.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true once the crop activity has been started and false when no activity handles the
     * crop intent, in which case the caller decodes the file itself.
     */
    private boolean performCrop(String picUri) {
        boolean success = true;
        try {//call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            File f = new File(picUri);
            Uri contentUri = Uri.fromFile(f);
            cropIntent.setDataAndType(contentUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 500);
            cropIntent.putExtra("outputY", 500);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            Log.e(TAG, "startActivityForResult com.android.camera.action.CROP");
            startActivityForResult(cropIntent, RESULT_CROP);
        } catch (ActivityNotFoundException e) {
            //display an error message
            String errorMessage = "your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
            success = false;
        }
        return success;
    }

    /**
     * Writes the friend through Controller, stores any picked avatar, then sends the broadcasts;
     * it does nothing when there is no friend.
     */
    private void updateFriend() {
        if (mCurrentFriend != null) {
            String oldName = mCurrentFriend.getName();
            if (mEdtName != null && mEdtName.getText() != null) {
                String name = mEdtName.getText().toString();
                // The edited name replaces the old one only when both are non-null and differ: old
                // "Ann" and field "Anna" saves "Anna", while a null old name keeps the field's
                // text out.
                if (oldName != null && name != null && !oldName.equals(name)) {
                    mCurrentFriend.setName(name);
                }
            }
            mControl.updateFriend(mCurrentFriend);
            if (mBitmapSelected != null) {
                // The image is written before the broadcasts below are sent.
                Controller.saveImageIcon(this, mBitmapSelected, mCurrentFriend.getId());
            }
            if (mIsAvatarChanged) {
                // Cleared so that a second save without a new pick sends no further avatar
                // broadcast.
                mIsAvatarChanged = false;
                sendBroadcast(this, Constants.ACTION_STRING_CHANGE_AVATAR, mCurrentFriend.getId(), mCurrentFriend.getName());
            }
            // Sent on every save, whether or not anything changed.
            sendBroadcast(this, Constants.ACTION_STRING_CHANGE_LIST_SIZE, mCurrentFriend.getId(), mCurrentFriend.getName());
        }
    }

    /**
     * The list-size action goes out with no extras, the avatar action carries the contact id and
     * name, and any other action sends nothing.
     */
    private static void sendBroadcast(Context context, String action, String contactId, String name) {
        if (action == null || context == null) {
            return;
        }
        if (action.equals(Constants.ACTION_STRING_CHANGE_LIST_SIZE)) {
            Intent intent = new Intent();
            intent.setAction(action);
            context.sendBroadcast(intent);
        } else if (action.equals(Constants.ACTION_STRING_CHANGE_AVATAR)) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra(Constants.KEY_STRING_EXTRA_AVATAR_CHANGE_CONTACT_ID, contactId);
            intent.putExtra(Constants.KEY_STRING_EXTRA_CONTACT_NAME, name);
            context.sendBroadcast(intent);
        }
    }

    /**
     * A null or empty text is replaced by "Please try again!", and each call shows a new toast
     * built by Toast.makeText.
     */
    private void showToast(String str, int time) {
        if (mToast == null) {
            mToast = new Toast(getApplicationContext());
        }
        if (mToast != null) {
            mToast.cancel();
            if (str == null || str.length() <= 0) {
                str = "Please try again!";
            }
            Toast.makeText(mContext, str, time).show();
        }
    }

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        mToast = null;
        if (mControl != null) {
            mControl.close();
            mControl = null;
        }
        mEdtName = null;
        mImgAvatar = null;
        mImgMess = null;

        mPhoneSw = null;
        mSmsSw = null;
        mEmailSw = null;

        mWhatsappSw = null;
        mWhatsappVoiceCallSw = null;
        mWhatsappVideoCallSw = null;
        mTelegramSw = null;

        mSkypeSw = null;
        mSkypeCallSw = null;

        mViberSw = null;
        mViberCallSw = null;

        mCurrentFriend = null;
        if (mPhoneNumberOrEmailList != null) {
            mPhoneNumberOrEmailList.clear();
            mPhoneNumberOrEmailList = null;
        }
        if (mPhoneNumberOrEmailTypeList != null) {
            mPhoneNumberOrEmailTypeList.clear();
            mPhoneNumberOrEmailTypeList = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
