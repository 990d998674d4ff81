/*
 * Shows the saved favourite contacts in a drag-sortable list and keeps that list, its adapter and
 * the database in step. mFriendList is the same list the ItemContactAdapter draws. Each drag,
 * swipe-remove or undo edits it in place, writes the changed position fields through
 * DatabaseHandler, refreshes the adapter and broadcasts ACTION_STRING_CHANGE_LIST_SIZE. Adding a
 * friend runs a READ_CONTACTS check, then the system contact picker, then ActivityNewFriend in add
 * mode; tapping a row opens it in edit mode, and a delete command returned from there goes through
 * the same removal path. A receiver registered in onCreateView reloads the list from the database
 * when asked.
 */
package com.quavirel.favoritecontactsfree.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.activity.ActivityNewFriend;
import com.quavirel.favoritecontactsfree.controller.Controller;
import com.quavirel.favoritecontactsfree.database.DatabaseHandler;
import com.quavirel.favoritecontactsfree.model.FriendData;
import com.quavirel.favoritecontactsfree.provider.Constants;
import com.quavirel.favoritecontactsfree.view.ItemContactAdapter;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that an Observable it is added to can trigger an adapter refresh through
 * update().
 */
public class ListFriendFragment extends Fragment implements Observer {

	private String 											TAG			= "FContactFreeFriendFragment";

	private DragSortListView 								listView;
	private Controller 										mControl;
	private ArrayList<FriendData> 							mFriendList;
	private ItemContactAdapter 								mAdapter;
	private Context 										mContext;
	private FloatingActionsMenu 							fbMenu;
	private FloatingActionButton 							fbAddFromContact;
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult switch on, so each must
	 * stay distinct from the others.
	 */
	private final int 										REQUEST_ADD_FRIEND = 105;
	private final int 										REQUEST_EDIT_FRIEND = 106;
	private static final int 								PICK_CONTACT = 101;
	private static final int 								MY_PERMISSIONS_REQUEST_READ_CONTACTS = 110;
	private android.support.design.widget.FloatingActionButton 	fba;
	/**
	 * The index and entry of the last swipe-removed friend, kept for the Snackbar undo; a second
	 * removal overwrites both.
	 */
	private int 											mIndexDeleted;
	private FriendData 										mDeletedModel;
	private BroadcastReceiver 								mBroadcastReceiver;
	private DatabaseHandler 								mDatabaseHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_list_friend, container, false);
		mContext = getContext();
		mDatabaseHandler = DatabaseHandler.getInstance(mContext);
		registerBroadcast();
		initView(view);
		return view;
	}

	private void initView(View root)
	{
		mControl = new Controller(getActivity());
		listView = (DragSortListView) root.findViewById(R.id.lv_test);
	    // This list object is handed to the adapter, so in-place edits below appear once
	    // notifyDataSetChanged is called.
	    mFriendList = mControl.getFriendList();
	    mAdapter = new ItemContactAdapter(getActivity(), R.layout.item_contact, mFriendList);
		listView.setAdapter(mAdapter);

		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (fbMenu != null && fbMenu.isExpanded())
				{
					fbMenu.collapse();
				}

				// Guards against a click position past the end of the list, such as a footer or a
				// list that has just shrunk.
				if (mFriendList != null && position < mFriendList.size())
				{
					Intent intent = new Intent(getActivity(), ActivityNewFriend.class);
					intent.putExtra(ActivityNewFriend.STRING_CONTACT, mFriendList.get(position));
					intent.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_EDIT);
					startActivityForResult(intent, REQUEST_EDIT_FRIEND);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if(fbMenu != null && fbMenu.isExpanded())
				{
					fbMenu.collapse();
				}

				// Moves the add button 150 px left near the bottom of long lists. For example,
				// with first 5, visible 4 and total 9, the check is 5+1+4 = 10 > 9 and 9 > 7, so
				// it shifts; any list of 7 or fewer rows keeps it at 0.
				if(firstVisibleItem + 1 + visibleItemCount > totalItemCount && totalItemCount > 7)
				{
					if(fba != null)
					{
						fba.animate().translationX(-150);
					}
				}
				else
				{
					if(fba != null)
					{
						fba.animate().translationX(0);
					}
				}
			}
		});

		fba = (android.support.design.widget.FloatingActionButton) root.findViewById(R.id.btnfba);
		fba.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without the permission, the picker is only launched later from
				// onRequestPermissionsResult once the user grants it.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT);
				}
			}
		});

		fbMenu = (FloatingActionsMenu) root.findViewById(R.id.multiple_actions);

		fbAddFromContact = (FloatingActionButton) root.findViewById(R.id.action_b);
		fbAddFromContact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT);
				}
				// Collapses the menu in both branches, including when the permission dialog is
				// shown instead of the picker.
				fbMenu.collapse();
			}
		});
	}

	private void registerBroadcast()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_STRING_CHANGE_LIST_SIZE);

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					if (mAdapter != null && action != null) {
						if (action.equals(Constants.ACTION_STRING_CHANGE_LIST_SIZE))
						{
							// A missing extra counts as true. This fragment's own sendBroadcast
							// puts false, so its own edits do not trigger a reload here; only
							// other senders do.
							boolean isUpdate = intent.getBooleanExtra(Constants.KEY_STRING_EXTRA_UPDATE_LIST, true);
							if (isUpdate)
							{
								// Replaces the list reference held by both the fragment and the
								// adapter, so later drags and removals work on the freshly loaded
								// list.
								mFriendList = mDatabaseHandler.getFriendList();
								mAdapter.setList(mFriendList);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		};
		// Registered on every onCreateView and unregistered in onDestroyView, so the two calls
		// stay in step.
		mContext.registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterBroadcast()
	{
		Log.d(TAG, "unregisterBroadcast()");
		if (mContext != null)
		{
			// mContext was set in onCreateView, before registerBroadcast ran, so it is the same
			// context the receiver was registered on.
			mContext.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	@Override
	public void onDestroyView() {
		unregisterBroadcast();
		super.onDestroyView();
	}

	private final DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			String deletedname = "Deleted";
			// When the index is out of range, nothing is removed and only a Snackbar with the
			// plain "Deleted" text is shown.
			if (mFriendList != null && which < mFriendList.size()) {
				mDeletedModel = mFriendList.get(which);
				deletedname = mDeletedModel.getName() + " deleted";
				mIndexDeleted = which;
				mFriendList.remove(mDeletedModel);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				// Deletes the row, then renumbers every later entry. For example, removing index 1
				// from [A,B,C,D] leaves [A,C,D]; C and D get positions 1 and 2 and are written
				// back.
				mDatabaseHandler.deleteFriend(mDeletedModel.getId());
				for (int i = mIndexDeleted; i < mFriendList.size(); i++) {
					mFriendList.get(i).setPosition(i);
					mDatabaseHandler.updateFriend(mFriendList.get(i));
				}
				sendBroadcast(mContext, Constants.ACTION_STRING_CHANGE_LIST_SIZE, null);
			}

			Snackbar.make(fba, deletedname, Snackbar.LENGTH_LONG).setAction("Undo", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.e(TAG, "Snackbar onClick");
					if(mFriendList != null)
					{
						// Undo puts the entry back at its old index and re-adds it to the
						// database. The loop then renumbers from that index on, so the later
						// entries move back up by one.
						mFriendList.add(mIndexDeleted, mDeletedModel);
					}
					if (mAdapter != null)
					{
						mAdapter.notifyDataSetChanged();
					}
					mDeletedModel.setPosition(mIndexDeleted);
					mDatabaseHandler.addFriend(mDeletedModel);
					for (int i=mIndexDeleted; i<mFriendList.size(); i++)
					{
						mFriendList.get(i).setPosition(i);
						mDatabaseHandler.updateFriend(mFriendList.get(i));
					}
					sendBroadcast(mContext, Constants.ACTION_STRING_CHANGE_LIST_SIZE, null);
				}
			}).setCallback(new Snackbar.Callback()
			{
				@Override
				public void onDismissed(Snackbar snackbar, int event)
				{
					// Returns the button to its resting place after onShown lifted it above the
					// Snackbar.
					if (fba != null) {
						fba.animate().translationY(0);
					}
					super.onDismissed(snackbar, event);
				}

				@Override
				public void onShown(Snackbar snackbar)
				{
					if (fba != null) {
						// Lifts the button by the Snackbar's height so the bar does not cover it
						// while shown.
						fba.animate().translationY(snackbar.getView().getHeight() * -1);
					}
					super.onShown(snackbar);
				}
			}).show();
		}
	};

	private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
	    @Override
	    public void drop(int from, int to) {
			if (from != to && mFriendList != null && from < mFriendList.size()) {
				// The moved entry is copied field by field into a new FriendData; position is not
				// copied because the loop below assigns it.
				FriendData fromItem = new FriendData();

				fromItem.setId(mFriendList.get(from).getId());
				fromItem.setName(mFriendList.get(from).getName());
				fromItem.setAction(mFriendList.get(from).getAction());
				fromItem.setPhoneNumber(mFriendList.get(from).getPhoneNumber());
				fromItem.setEmail(mFriendList.get(from).getEmail());
				fromItem.setSkype_id(mFriendList.get(from).getSkype_id());
				fromItem.setSkype_id_call(mFriendList.get(from).getSkype_id_call());
				fromItem.setSkype_id_conversation(mFriendList.get(from).getSkype_id_conversation());
				fromItem.setSkype_id_video(mFriendList.get(from).getSkype_id_video());
				fromItem.setViber_id(mFriendList.get(from).getViber_id());
				fromItem.setViber_id_call(mFriendList.get(from).getViber_id_call());
				fromItem.setViber_id_conversation(mFriendList.get(from).getViber_id_conversation());
				fromItem.setViber_id_out_call(mFriendList.get(from).getViber_id_out_call());
				fromItem.setWhatsapp_id(mFriendList.get(from).getWhatsapp_id());
				fromItem.setWhatsapp_id_voice_call(mFriendList.get(from).getWhatsapp_id_voice_call());
				fromItem.setWhatsapp_id_conversion(mFriendList.get(from).getWhatsapp_id_conversion());
				fromItem.setWhatsapp_id_video_call(mFriendList.get(from).getWhatsapp_id_video_call());
				fromItem.setTelegram_id(mFriendList.get(from).getTelegram_id());
				fromItem.setTelegram_id_conversation(mFriendList.get(from).getTelegram_id_conversation());
				for (int i=0; i<FriendData.ACTION_TOTAL_NUMBER; i++)
				{
					fromItem.setActionState(i,mFriendList.get(from).getActionState(i));
				}

				mFriendList.remove(from);
				mFriendList.add(to, fromItem);

				// Only indices between from and to change place. For example, from 2 to 5 removes
				// index 2 and inserts at 5, so indices 2 through 5 are renumbered and saved.
				int tmpFrom = (from < to) ? from : to;
				int tmpTo = (from > to) ? from : to;
				for (int i = tmpFrom; i <= tmpTo; i++)
				{
					mFriendList.get(i).setPosition(i);
					mDatabaseHandler.updateFriend(mFriendList.get(i));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				sendBroadcast(mContext, Constants.ACTION_STRING_CHANGE_LIST_SIZE, null);
			}
	    }
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or an editor closed without result data, ends here, so no branch below
		// runs or refreshes the adapter.
		if (data == null)
		{
			Log.e(TAG, "onActivityResult data is null");
			return;
		}

		switch (requestCode)
		{
		case PICK_CONTACT:
			if (resultCode == Activity.RESULT_OK)
			{
		        Uri contactData = data.getData();
		        // managedQuery leaves closing the cursor to the activity, so it is not closed
		        // here.
		        Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
		        if (c != null && c.moveToFirst())
		        {
		            // The picked contact's _ID is used both to load its raw data and as the new
		            // friend's id.
		            String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		            FriendData model = Controller.getContactRawDataByID(getContext(), id);
		            if (model != null)
		            {
		            	model.setId(id);
		            	Intent intent = new Intent(getActivity(), ActivityNewFriend.class);
		            	intent.putExtra(ActivityNewFriend.STRING_CONTACT, model);
		            	intent.putExtra(ActivityNewFriend.STRING_MODE, ActivityNewFriend.MODE_ADD);
						startActivityForResult(intent, REQUEST_ADD_FRIEND);
		            }
		        }
			}
			break;
		case REQUEST_ADD_FRIEND:
		{
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
		case REQUEST_EDIT_FRIEND:
		{
			try
			{
				// -1 stands for no command; only COMMAND_DELETE_FRIEND is acted on.
				int command = data.getIntExtra(Constants.KEY_STRING_EXTRA_COMMAND_TO_LIST_FRAGMENT, -1);
				if (command == Constants.COMMAND_DELETE_FRIEND)
				{
					String deletedFriendId = data.getStringExtra(Constants.KEY_STRING_EXTRA_DELETED_FRIEND_ID_TO_LIST_FRAGMENT);
					if (deletedFriendId != null)
					{
						for (int i=0; i<mFriendList.size(); i++)
						{
							if (mFriendList.get(i) != null)
							{
								if (deletedFriendId.equals(mFriendList.get(i).getId()))
								{
									// Reuses the swipe-remove path, so a delete from the editor
									// also renumbers the database rows and offers the Snackbar
									// undo.
									onRemove.remove(i);
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "onActivityResult exp: " + e.toString());
				e.printStackTrace();
			}
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void update (Observable observable, Object data)
	{
		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		Log.e(TAG, "onRequestPermissionsResult requestCode: " + requestCode);
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
			{
				// grantResults is empty when the request is interrupted, so both branches check
				// its length before reading index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Log.e(TAG, "onRequestPermissionsResult OK: " + grantResults[0]);
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT);
				}
				else
				{
					if (grantResults.length > 0)
					{
						Log.e(TAG, "onRequestPermissionsResult FAILD: " + grantResults[0]);
					}
				}
			}
			break;
		}
	}

	/**
	 * Only ACTION_STRING_CHANGE_LIST_SIZE is sent, always with the update flag false, so this
	 * fragment's own receiver skips the reload.
	 */
	private static void sendBroadcast(Context context, String action, String friendId)
	{
		if (action != null && context != null) {
			if (action.equals(Constants.ACTION_STRING_CHANGE_LIST_SIZE)) {
				Intent intent = new Intent();
				intent.setAction(action);
				intent.putExtra(Constants.KEY_STRING_EXTRA_UPDATE_LIST, false);
				context.sendBroadcast(intent);
			}
		}
	}
}
