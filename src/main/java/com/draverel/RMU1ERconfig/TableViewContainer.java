/*
 * Base class for list screens that receive the Bluetooth service and refresh themselves through
 * updateUI. onBtServiceConnected stores the service for subclasses. onResume picks up the host
 * activity's shared busy, okay and yes/no dialogs and then calls updateUI. Subclasses supply
 * updateUI and the row click handler, and they override the receiver callbacks, which do nothing
 * here, only when they need them.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

public abstract class TableViewContainer extends ListFragment implements BluetoothFragmentInterface, AdapterView.OnItemClickListener {
	private static final String TAG = "TableViewContainer";

	protected BTService mBTService;
	public BusyScreen busyScreen;
	public OkayScreen okayScreen;
	public YesNoScreen yesNoScreen;

	public TableViewContainer() {
		Log.d(TAG, "New TableViewContainer View");
	}

	@Override
	public void onBtServiceConnected(BTService service) {
		mBTService = service;
	}

	@Override
	public void mGattUpdateReceiver(Context context, Intent intent) {
	}

	@Override
	public void mMbpUpdateReceiver(Context context, Intent intent) {
	}

	public void setTitle(int id) {
		// getString needs the fragment to be attached to a context and throws otherwise, so a
		// detached fragment skips the title.
		if (isAdded()) {
			setTitle(getString(id));
		}
	}

	public void setTitle(String title) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.e(TAG, "setTitle() activity == null");
			return;
		}
		// The host layout must contain a toolbar with this id, because the result is used without
		// a null check.
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.setTitle(title);
	}

	@Override
	public abstract void updateUI();

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.default_list_view, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			// The host activity is cast to NavMenu, so any other host activity throws
			// ClassCastException here.
			busyScreen = ((NavMenu) getActivity()).busyScreen;
			okayScreen = ((NavMenu) getActivity()).okayScreen;
			yesNoScreen = ((NavMenu) getActivity()).yesNoScreen;
		}
		// updateUI runs even when no activity is attached; the dialog fields then keep their
		// earlier values.
		updateUI();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	abstract public void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
