/*
 * Shows the device's report schedule as a set of radio buttons and writes the chosen schedule code
 * into the shared device status. onCreateView inflates the layout and caches each button. A tap
 * runs onClick, which stores the matching code in rmu1Status.paramData.reportSchedule and then
 * calls updateUI. updateUI redraws from that stored code rather than from the button state, so the
 * status object decides what is shown. The buttons are locked whenever the Bluetooth service is
 * disconnected or the manufacturing option flags override the schedule.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

public class ReadingsInterval extends ViewContainer {
	private static final String TAG = "ReadingsInterval";

	/**
	 * Cached in onCreateView; onClick and updateUI dereference these, so both must run only after
	 * the view has been created.
	 */
	private AppCompatRadioButton every6Hours;
	private AppCompatRadioButton everyDay;
	private AppCompatRadioButton every2Days;
	private AppCompatRadioButton every4Days;
	private AppCompatRadioButton every7Days;
	private AppCompatRadioButton every14Days;
	private AppCompatRadioButton every30Days;
	private AppCompatRadioButton every1Hour;
	/**
	 * Shown in place of the options whenever they are disabled; see the end of updateUI.
	 */
	private AppCompatTextView cortalkRepLabel;

	public ReadingsInterval() {
		Log.d(TAG, "New Readings Interval View");
	}

	public static ReadingsInterval newInstance() {
		return new ReadingsInterval();
	}

	@Override
	public final String getTAG() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.readings_interval_view, container, false);

		every6Hours = mRootView.findViewById(R.id.every6HoursRadioButton);
		everyDay = mRootView.findViewById(R.id.everyDayRadioButton);
		every2Days = mRootView.findViewById(R.id.every2DaysRadioButton);
		every4Days = mRootView.findViewById(R.id.every4DaysRadioButton);
		every7Days = mRootView.findViewById(R.id.every7DaysRadioButton);
		every14Days = mRootView.findViewById(R.id.every14DaysRadioButton);
		every30Days = mRootView.findViewById(R.id.every30DaysRadioButton);
		every1Hour = mRootView.findViewById(R.id.every1HourRadioButton);
		cortalkRepLabel = mRootView.findViewById(R.id.contact_representative);

		addClickListeners(mRootView, R.id.readings_interval_view);

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		// Without a service nothing is stored and the UI is not refreshed, so a tap changes only
		// the button's own checked state.
		if (mBTService == null) return;

		switch (v.getId()) {
			case R.id.every6HoursRadioButton:
				// The code is written only if the tapped button ended up checked; a tap that
				// leaves it unchecked keeps the previous schedule.
				if (every6Hours.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_6HRS;
				}
				break;

			case R.id.everyDayRadioButton:
				if (everyDay.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_1DAY;
				}
				break;

			case R.id.every2DaysRadioButton:
				if (every2Days.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_2DAYS;
				}
				break;

			case R.id.every4DaysRadioButton:
				if (every4Days.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_4DAYS;
				}
				break;

			case R.id.every7DaysRadioButton:
				if (every7Days.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_7DAYS;
				}
				break;

			case R.id.every14DaysRadioButton:
				if (every14Days.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_14DAYS;
				}
				break;

			case R.id.every30DaysRadioButton:
				if (every30Days.isChecked()) {
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_30DAYS;
				}
				break;

			case R.id.every1HourRadioButton:
				if (every1Hour.isChecked()) {
					// One hour is appended after 30 days, so the codes are not in interval order.
					rmu1Status.paramData.reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_1HR;
				}
				break;
		}
		// Redraws from the stored code, so after a tap the visible selection matches
		// reportSchedule and the lock state is applied again.
		updateUI();
	}

	@Override
	public void updateUI() {
		// The title is set before the service check, so it appears even when no service is bound
		// yet.
		setTitle(R.string.title_readings_interval);

		if (mBTService == null) return;

		// The options stay editable only while connected and while OPTIONFLAGS_OVERRIDESCHEDULE is clear.
		boolean active = mBTService.isConnected();
		// Assigned in every switch branch, including default, so it is set before check() uses it.
		int id;

		// OPTIONFLAGS_OVERRIDESCHEDULE locks the interval and shows the contact-representative label
		// instead
		active = active && !MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_OVERRIDESCHEDULE);

		// Any other code shows as the 6-hour option, but reportSchedule itself is left
		// unchanged.
		switch (rmu1Status.paramData.reportSchedule) {
			case MBP_STRUCTS.REPORT_SCHEDULE_1DAY:
				id = R.id.everyDayRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_2DAYS:
				id = R.id.every2DaysRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_4DAYS:
				id = R.id.every4DaysRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_7DAYS:
				id = R.id.every7DaysRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_14DAYS:
				id = R.id.every14DaysRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_30DAYS:
				id = R.id.every30DaysRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_1HR:
				id = R.id.every1HourRadioButton;
				break;
			case MBP_STRUCTS.REPORT_SCHEDULE_6HRS:
			default:
				id = R.id.every6HoursRadioButton;
		}
		((RadioGroup) mRootView.findViewById(R.id.readingRadioGroup)).check(id);

		// setClickable stops taps and setEnabled greys the buttons out; both follow the same
		// active value.
		every6Hours.setClickable(active);
		everyDay.setClickable(active);
		every2Days.setClickable(active);
		every4Days.setClickable(active);
		every7Days.setClickable(active);
		every14Days.setClickable(active);
		every30Days.setClickable(active);
		every1Hour.setClickable(active);
		every6Hours.setEnabled(active);
		everyDay.setEnabled(active);
		every2Days.setEnabled(active);
		every4Days.setEnabled(active);
		every7Days.setEnabled(active);
		every14Days.setEnabled(active);
		every30Days.setEnabled(active);
		every1Hour.setEnabled(active);

		// The label appears in both inactive cases, whether the link is down or the schedule is
		// locked by the option flag.
		cortalkRepLabel.setVisibility(active ? View.GONE : View.VISIBLE);
	}

}
