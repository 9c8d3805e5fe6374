/*
 * Builds and shows a read-only status table for a connected unit. The setup methods turn the
 * shared status record MBP_STRUCTS.rmu1Status into pairs of title and detail lists, one pair per
 * section. Each title list starts with a section heading, so it holds one entry more than its
 * detail list. updateUI makes the inner adapter clear and reload every section from those lists,
 * and getView turns each entry into a separator, heading or title-and-detail row. The lists are
 * rebuilt when the Bluetooth service connects and each time mMbpUpdateReceiver runs, so new values
 * appear only if the setup methods run before updateUI.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DetailedStatus extends TableViewContainer {
	
    /**
     * Created in onActivityCreated; until then it is null and updateUI skips the reload.
     */
    private DetailedStatusAdapter mAdapter;
    
	/**
	 * Each title list holds a heading and then one title per row, and its detail list must hold
	 * exactly one entry fewer, in the same order, or loadData drops the section. Here the six
	 * titles pair with the five details that setupStaticDetails adds.
	 */
	private final ArrayList<String> unitInfoTitles = new ArrayList<String>(Arrays.asList(
									"UNIT INFO",
									"Serial",
									"Unit Type",
									"App Firmware",
									"Boot Firmware",
									"Run Time"
									));
	/**
	 * Filled by setupStaticDetails; the capacity given here only presizes the list and does not
	 * limit it.
	 */
	private final ArrayList<String> unitInfoDetails = new ArrayList<String>(2);
	
	private final ArrayList<String> batteryStatusTitles = new ArrayList<String>(Arrays.asList(
						    "BATTERY STATUS",
						    "Potential",
						    "Temperature",
						    "Low Limit",
						    "Dead Limit"
						    ));
	/**
	 * Holds four entries from setupStaticDetails: voltage, temperature, and the low and dead
	 * thresholds.
	 */
	private final ArrayList<String> batteryStatusDetails = new ArrayList<>(2);
	
	private final ArrayList<String> realTimeClockTitles = new ArrayList<String>(Arrays.asList(
						    "REAL TIME CLOCK",
						    "Local Time",
						    "UTC Time"
						    ));
	/**
	 * Holds two entries: the clock time formatted in the device's default zone, then the same time
	 * in UTC.
	 */
	private final ArrayList<String> realTimeClockDetails = new ArrayList<>(2);
	
	private final ArrayList<String> calibrationTitles = new ArrayList<String>(Arrays.asList(
						    "CALIBRATION",
						    "Date",
						    "Temperature"
							));
	/**
	 * Holds two entries: the calibration date in UTC and the calibration temperature.
	 */
	private final ArrayList<String> calibrationDetails = new ArrayList<>(2);
	
	/**
	 * Unlike the fixed sections, both comms lists are cleared and refilled together by
	 * setupRadiotypeText, so the set of titles depends on the radio type.
	 */
	ArrayList<String> commsStatusTitles = new ArrayList<>();
	ArrayList<String> commsStatusDetails = new ArrayList<>();
	
	/**
	 * Holds only item texts with no heading; updateData adds the heading itself and then one
	 * single-text row per entry.
	 */
	ArrayList<String> factoryOptionsDetails = new ArrayList<>();
	
	/**
	 * Rebuilt together with its details by setupGpsText, because the titles change with the GPS
	 * power state.
	 */
	private ArrayList<String> gpsStatusTitles = new ArrayList<>();
	private final ArrayList<String> gpsStatusDetails = new ArrayList<>();
	
    public static DetailedStatus newInstance() {
        return new DetailedStatus();
    }

    String TAG="DetailedStatus";
    @Override
    final public String getTAG() { return TAG; }
    
    public DetailedStatus() {
    	super();

        Log.d(this.TAG,"New Detailed Status View");
    }
    
    /**
     * The comms, GPS and factory sections are recreated from scratch here, so rows left over from
     * an earlier radio type or power state do not remain.
     */
    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        // The lists are rebuilt from what the read brought back before they are shown
        setupStaticDetails();
        setupRadiotypeText();
        setupGpsText();
        setupFactoryOptions();
        updateUI();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter needs the fragment's Context for configure, and that Context is passed in
        // here.
        mAdapter = new DetailedStatusAdapter(getContext());
        setListAdapter(mAdapter);

    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Reattaches the same adapter and reloads it, so the table shows the status record as it
        // stands when the view returns.
        setListAdapter(mAdapter);
        updateUI();
    }
    
    /**
     * Rows are display-only, so clicks do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }

    /**
     * Shows whatever the status record already holds right away, then asks the unit for a fresh
     * detailed status, but only if the link is up. New values appear only after the lists are
     * rebuilt again, as mMbpUpdateReceiver does.
     */
    @Override
    public void onBtServiceConnected(BTService _mBTService) {
    	super.onBtServiceConnected(_mBTService);

        setupStaticDetails();
        setupRadiotypeText();
        setupGpsText();
        setupFactoryOptions();
        updateUI();
        
        if(_mBTService.isConnected()) {
            _mBTService.mMbp.ReadDetailedStatus();
        }
    }

    @Override
    public void updateUI() {

    	setTitle(R.string.title_detailed_status);

        // Both checks are needed: the adapter does not exist before onActivityCreated, and getView
        // reads mBTService to decide whether rows are enabled.
        if(mAdapter != null && mBTService != null) {
            mAdapter.updateData();
        }
    }
    
    
    /**
     * Adds one section to the adapter: the first title as a heading, then each later title paired
     * with the detail one place before it, so titles[1] goes with details[0]. For example, the
     * clock titles REAL TIME CLOCK, Local Time and UTC Time with two details give a heading and
     * two rows.
     */
    public void loadData(CustomListAdapter adapter, ArrayList<String> listTitles, ArrayList<String> listDetails) {

    	// A size mismatch logs an error and adds nothing, so the section disappears instead of
    	// showing shifted pairs. An empty title list gives -1, which never matches a detail count,
    	// so get(0) is never reached on it.
    	if(listTitles.size() - 1 != listDetails.size()) {
    		
            Log.e(TAG, "Error in loading data... title size = " + listTitles.size() + ", detail size = " + listDetails.size());
    		return;
    	}
    	adapter.addItem(CustomListAdapter.TABLE_KEY_HEADING, listTitles.get(0));
    	
    	for(int i = 1; i < listTitles.size(); i++) {

    		adapter.addItem(CustomListAdapter.TABLE_KEY_ITEM, listTitles.get(i), listDetails.get(i-1));
    	}
    	
    }
    
    
    /**
     * Adapter over CustomListAdapter's item store: updateData refills it in a fixed section order,
     * and getView draws one view per row.
     */
    private class DetailedStatusAdapter extends CustomListAdapter {


    	
        DetailedStatusAdapter(Context context) {
            super();

            configure(context);
        }

        
        
    	/**
    	 * Loads data into the adapter for rendering into the list view in the
    	 * Detailed Status view. 
    	 * 
    	 */
        @Override
        public void updateData() {
            // Clearing first makes each call a full rebuild; without it every refresh would append
            // another copy of every section.
            clearData();
            
        	// Sections appear in this order, each closed by a separator; the factory options come
        	// last, with no separator after them.
        	DetailedStatus.this.loadData(this, unitInfoTitles, unitInfoDetails);
            this.addItem(TABLE_KEY_SEPARATOR);
            
            DetailedStatus.this.loadData(this, gpsStatusTitles, gpsStatusDetails);
            this.addItem(TABLE_KEY_SEPARATOR);
            
            DetailedStatus.this.loadData(this, commsStatusTitles, commsStatusDetails);
            this.addItem(TABLE_KEY_SEPARATOR);
            
            DetailedStatus.this.loadData(this, batteryStatusTitles, batteryStatusDetails);
            this.addItem(TABLE_KEY_SEPARATOR);
            
            DetailedStatus.this.loadData(this, realTimeClockTitles, realTimeClockDetails);
            this.addItem(TABLE_KEY_SEPARATOR);
            
            DetailedStatus.this.loadData(this, calibrationTitles, calibrationDetails);
            this.addItem(TABLE_KEY_SEPARATOR);
            
            this.addItem(TABLE_KEY_HEADING, "FACTORY OPTIONS");
            
            // If this list is empty, the heading appears with no rows under it.
            for(String item : factoryOptionsDetails) {
            	this.addItem(TABLE_KEY_ITEM, item);
            }
            
            
            // Tells the attached list view to redraw from the new items.
            notifyDataSetChanged();
        }

        

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position and convertView is not used, so each call
            // builds its view from the layout for that row's type.
            int type = getItemViewType(position);

            CustomListAdapter.ViewHolder holder = new CustomListAdapter.ViewHolder();
            View row = null;

            switch (type) {
            
                case TYPE_SEPARATOR:
                	row = mInflater.inflate(R.layout.row_separator, parent, false);
                    break;
                    
                case TYPE_HEADER:
                	row = mInflater.inflate(R.layout.row_header, parent, false);
                    
                    holder.textView = row.findViewById(R.id.text);
                    // Heading and item text are enabled only while the Bluetooth link is
                    // connected, so a row's enabled state follows the link state at the moment the
                    // row is drawn.
                    holder.textView.setEnabled(DetailedStatus.this.mBTService.isConnected());
                    
                    holder.textView.setText(getText(position));
                    break;
                    
                // Any type other than separator or heading is drawn as a title-and-detail row,
                // with the detail read from the item's bundle under BUNDLE_KEY_DETAIL.
                default:	// item
                    row = mInflater.inflate(R.layout.row_item_detail, parent, false);
                    
                    holder.textView = row.findViewById(R.id.text);
                    holder.textView.setEnabled(DetailedStatus.this.mBTService.isConnected());
                    holder.detailTextView = row.findViewById(R.id.text2);
                    holder.detailTextView.setEnabled(DetailedStatus.this.mBTService.isConnected());
                    
                    holder.textView.setText(getText(position));
                    holder.detailTextView.setText(getItem(position).getString(CustomListAdapter.BUNDLE_KEY_DETAIL));
                    break;

            }
            row.setTag(holder);
            return row;
        }
        
        
    }
    
    
    
    /**
     * Rebuilds the comms section for whichever radio the status record reports. Every branch adds
     * titles and details in matching pairs after the heading, so loadData's size rule holds in
     * each case; the Iridium branch also adds one pair per nonzero transmit result counter.
     */
    private void setupRadiotypeText() {
    	// rssi, percent and dBm are computed only in the Iridium and cellular branches.
    	int rssi = 0;
    	int percent = 0;
    	int dBm = 0;
    	
    	commsStatusTitles.clear();
    	commsStatusDetails.clear();
    	
    	commsStatusTitles.add("COMMS STATUS");
    	
    	int radioType;
    	// Any other radioType falls into case 3, which is shown as "Unknown".
    	if(MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_STX3) {
    		radioType = MBP_STRUCTS.RADIOTYPE_STX3;
    	} else if(MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_IRIDIUM) {
    		radioType = MBP_STRUCTS.RADIOTYPE_IRIDIUM;
    	} else if(MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_CELLULAR) {
    		radioType = MBP_STRUCTS.RADIOTYPE_CELLULAR;
    	} else {
    		radioType = 3;
    	}
    	
    	switch(radioType) {
    	case MBP_STRUCTS.RADIOTYPE_STX3:			//Globalstar
    		commsStatusTitles.add("Radio Type");
        	commsStatusDetails.add("Globalstar Satellite");
        	
        	commsStatusTitles.add("ESN");
        	// The ESN is shown as the unit ID with a fixed 0- prefix.
        	commsStatusDetails.add("0-" + MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.unitID);
        	
        	commsStatusTitles.add("Firmware");
        	// Formats the radio's firmware version / 100 with two decimals. For example, 123 gives "1.23".
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%.02f", MBP_STRUCTS.rmu1Status.stxRadioInfo.firmwareVer / 100.0f));
        	
        	commsStatusTitles.add("RF Channel");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.rfChannel));
        	
        	commsStatusTitles.add("TX Tries");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.tries));
        	
        	commsStatusTitles.add("Min Interval");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.minInterval));
        	
        	commsStatusTitles.add("Max Interval");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.maxInterval));
        	
        	commsStatusTitles.add("Bursts Remaining");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.burstsRemaining));
        	
        	commsStatusTitles.add("Init Failures");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.initFailures));
        	
        	commsStatusTitles.add("TX Attempts");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.transmissionAttempts));
        	
        	commsStatusTitles.add("TX Failures");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.transmissionFailures));
        	
        	commsStatusTitles.add("Comms Re-tries");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.stxRadioInfo.commsFailures));
        	
    		break;
        	
    	case MBP_STRUCTS.RADIOTYPE_IRIDIUM:			//Iridium
            // When the radio is powered off, the last stored reading is shown instead, and the
            // title below changes to Last RSSI to match.
            if(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioPowered!=0) {
                rssi = MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rssi;
            } else { //use last RSSI 
                rssi = MBP_STRUCTS.rmu1Status.iridiumRadioInfo.lastRSSI;
            }
            // Readings above 31 count as 0. The percentage scales 0..31 to 0..100, and dBm maps
            // the reading onto -117..-107, truncating toward zero. For example, rssi 15 gives 48%
            // and (15*10/31)-117 = -112.16, shown as -112dBm.
            rssi = (rssi > 31 ? 0 : rssi);
            percent = (int)(100.0f * rssi/31.0f);
            percent = (percent > 100 ? 100 : percent);
            dBm = (int)((rssi * 10.0f / 31.0f) - 117.0f);

            // Values above 5 are written back into the shared status record as 0, so the change
            // lasts beyond this display.
            if(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration>5) {
                MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration = 0;
            }

    		commsStatusTitles.add("Radio Type");
        	commsStatusDetails.add("Iridium Satellite");
        	
        	commsStatusTitles.add("Power Status");
        	commsStatusDetails.add((MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioPowered != 0 ? "On" : "Off"));
        	
        	commsStatusTitles.add((MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioPowered == 0 ? "Last RSSI" : "RSSI"));
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d%% %ddBm", percent, dBm));
        	
        	commsStatusTitles.add("IMEI");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.imei));
        	
        	commsStatusTitles.add("Firmware");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.revision));
        	
        	commsStatusTitles.add("Radio On Time");
        	// Milliseconds are shown as seconds with three decimals, so 12345 becomes 12.345s.
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%.03fs", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.accumulatedOnTimeMilliseconds / 1000.0f));
        	
        	commsStatusTitles.add("Init Failures");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.radioInitFailureCount));
        	
        	commsStatusTitles.add("Exchange Fails");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txExchangeFailures));
        	
        	commsStatusTitles.add("TX Submitted");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txMessagesSubmitted));
        	
        	commsStatusTitles.add("TX Failed");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txMessagesFailed));
        	
        	commsStatusTitles.add("TX Tries");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txMessageTries));
        	
        	commsStatusTitles.add("Rx Messages");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rxMessagesReceived));
        	
        	// Only nonzero counters get a row, titled with the counter index padded to two digits,
        	// so index 7 becomes TX result[07]. The number of rows can therefore change from one
        	// read to the next.
        	for(int i = 0; i < MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txResultCodeCount.length; i++) {
        		if(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txResultCodeCount[i] != 0) {
        			String key = String.format(Locale.ENGLISH, "TX result[%02d]", i);
                	commsStatusTitles.add(key);
                	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.rmu1Status.iridiumRadioInfo.txResultCodeCount[i]));
        		}
        	}
        	break;
        	
    	case MBP_STRUCTS.RADIOTYPE_CELLULAR:			//Cell
            //rssi 0-31
            rssi = (MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rssi > 31 ? 0 : MBP_STRUCTS.rmu1Status.iridiumRadioInfo.rssi);
            // The cellular branch reads its values from iridiumRadioInfo. Readings above 31 become
            // 0, and dBm rises 2 per step from -113, so rssi 15 gives 48% and -83dBm, and 31 gives
            // 100% and -51dBm.
            percent = (int)(100.0f * rssi/31.0f);
            percent = (percent > 100 ? 100 : percent);
            dBm = (int)((rssi * 2.0f) - 113.0f);

            // Values above 5 are reset to 0 in the shared record before registration is used as an
            // index into SMS_REGISTRATION_STRINGS below.
            if(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration>5) {
                MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration = 0;
            }

    		commsStatusTitles.add("Radio Type");
        	commsStatusDetails.add("Cellular");
        	
        	commsStatusTitles.add("RSSI");
        	commsStatusDetails.add(String.format(Locale.ENGLISH, "%d%% %ddBm", percent, dBm));
        	
        	commsStatusTitles.add("Radio IMEI");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.imei));
        	
        	commsStatusTitles.add("Radio Firmware");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.revision));
        	
        	commsStatusTitles.add("SIM ID");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.sim));
        	
        	commsStatusTitles.add("SIM IMSI");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.imsi));
        	
        	commsStatusTitles.add("Cell Registration");
        	commsStatusDetails.add(MBP_STRUCTS.SMS_REGISTRATION_STRINGS[MBP_STRUCTS.rmu1Status.iridiumRadioInfo.registration]);
        	
        	commsStatusTitles.add("Cell Site");
        	commsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.iridiumRadioInfo.cellinfo));
        	
    		break;
    		
		default:	//Unknown
    		commsStatusTitles.add("Radio Type");
        	commsStatusDetails.add("Unknown");
		}
    	
    }

    
    /**
     * Lists one label for each option it tests in the manufacturing option flags, or the single
     * entry None when the flags are 0. A nonzero value with only the cap-alarm disable bit, or
     * only bits not tested here, leaves the list empty, so the heading appears with no rows.
     */
    private void setupFactoryOptions() {
    	factoryOptionsDetails.clear();
    	
    	if(MBP_STRUCTS.rmu1Status.mfgData.optionFlags == 0) {
    		factoryOptionsDetails.add("None");
    	} else {
    		
    		// This test is inverted compared with the others: OPT2 is listed when OPTIONFLAGS_DISABLECAPALARM is clear.
    		// When optionFlags is 0, the "None" branch above wins, so OPT2 is not listed either.
    		if(!MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DISABLECAPALARM)) {
    			factoryOptionsDetails.add("CAP REPORTS (OPT2)");
    		}
    		// Each remaining test adds its label when its bit is set, and the labels appear in
    		// this fixed order.
    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DATALOGENABLED)) {
    			factoryOptionsDetails.add("DATALOGGER (OPT3)");
    		}

    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_ENABLEACPEAKDETECT)) {
    			factoryOptionsDetails.add("AC PEAK DETECTOR (OPT5)");
    		}

    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_SETEXCEPTIONLIMIT)) {
    			factoryOptionsDetails.add("SET EXCEPTION LIMITER");
    		}

    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DISABLELIMITSALARMS)) {
    			factoryOptionsDetails.add("NO LIMIT REPORTS");
    		}
    		
    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_OVERRIDESCHEDULE)) {
    			factoryOptionsDetails.add("LOCKED SCHEDULE");
    		}
    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_FACTORYSIM)) {
    			factoryOptionsDetails.add("FACTORY SIM");
    		}
    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_NOTIMINGOVERRIDE)) {
    			factoryOptionsDetails.add("UNLOCKED TIMING");
    		}
    		if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_PROTOTYPE)) {
    			factoryOptionsDetails.add("PROTOTYPE");
    		}

    	}
    			
		
	}

	/**
	 * Rebuilds the GPS section from gpsInfo. Position rows always appear, titled with Last when
	 * the receiver is off. Fix quality, time validity and the satellite rows appear only while it
	 * is on; otherwise a single Last Time row follows.
	 */
	private void setupGpsText() {
		gpsStatusTitles.clear();
    	gpsStatusDetails.clear();
    	
    	gpsStatusTitles.add("GPS STATUS");
    	
    	gpsStatusTitles.add("Power State");
    	gpsStatusDetails.add( (MBP_STRUCTS.rmu1Status.gpsInfo.powerState != 0 ? "On" : "Off"));
    	
    	gpsStatusTitles.add((MBP_STRUCTS.rmu1Status.gpsInfo.powerState != 0 ? "Latitude" : "Last Latitude"));
    	// Latitude and longitude are stored scaled by 10^7, so 515000000 shows as 51.50000; the
    	// format leaves a trailing space.
    	gpsStatusDetails.add(String.format(Locale.ENGLISH, "%.05f ", MBP_STRUCTS.rmu1Status.gpsInfo.latitude / 1e7));
    	
    	gpsStatusTitles.add((MBP_STRUCTS.rmu1Status.gpsInfo.powerState != 0 ? "Longitude" : "Last Longitude"));
    	gpsStatusDetails.add(String.format(Locale.ENGLISH, "%.05f ", MBP_STRUCTS.rmu1Status.gpsInfo.longitude / 1e7));
    	
    	gpsStatusTitles.add((MBP_STRUCTS.rmu1Status.gpsInfo.powerState != 0 ? "Altitude" : "Last Altitude"));
    	// Altitude is stored in hundredths of a metre, so 12345 shows as 123.45 m.
    	gpsStatusDetails.add(String.format(Locale.ENGLISH, "%.02f m", MBP_STRUCTS.rmu1Status.gpsInfo.altitude / 100.0));
    	
    	if(MBP_STRUCTS.rmu1Status.gpsInfo.powerState != 0) {
    	
	    	gpsStatusTitles.add("Position Valid");
        	// The position counts as valid only when both solValid and hpodValid are nonzero.
        	gpsStatusDetails.add( (MBP_STRUCTS.rmu1Status.gpsInfo.solValid != 0 && MBP_STRUCTS.rmu1Status.gpsInfo.hpodValid != 0 ? "Yes" : "No"));
        	
        	gpsStatusTitles.add("Time");
        	gpsStatusDetails.add(String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d (UTC)",
	        	                	MBP_STRUCTS.rmu1Status.gpsInfo.utcYear,
	        	                	MBP_STRUCTS.rmu1Status.gpsInfo.utcMonth,
	        	                	MBP_STRUCTS.rmu1Status.gpsInfo.utcDay,
	        	                	MBP_STRUCTS.rmu1Status.gpsInfo.utcHours,
	        	                	MBP_STRUCTS.rmu1Status.gpsInfo.utcMinutes,
	        	                	MBP_STRUCTS.rmu1Status.gpsInfo.utcSeconds
        	                	));
        	
        	gpsStatusTitles.add("Time Valid");
        	// The time is reported valid whenever timeMarkSeconds is nonzero.
        	gpsStatusDetails.add( (MBP_STRUCTS.rmu1Status.gpsInfo.timeMarkSeconds == 0 ? "No" : "Yes"));
        	
        	gpsStatusTitles.add("Sats in Fix");
        	gpsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.gpsInfo.satsInFix));
        	
        	gpsStatusTitles.add("Sats Tracked");
        	gpsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.rmu1Status.gpsInfo.satsTracked));
	    	
	    	// sort gps satellite info in order of descending SNR
	    	for(int x = 0; x < 11; x++) {
        		// Bubble sort over indices 0 to 11, so both arrays need at least 12 entries. Each
        		// inner pass walks from index 11 down to x+1 and swaps a neighbouring pair when
        		// the higher index has the larger SNR, so after pass x the largest remaining SNR
        		// sits at index x. svid is swapped in step so each ID stays with its SNR. The
        		// arrays are reordered in place in the shared record, and the bytes compare as
        		// signed values.
        		for(int i = 0; i < 11 - x; i++) {
        			if(MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - i] > MBP_STRUCTS.rmu1Status.gpsInfo.snr[(11 - i) - 1]) {
        				//snr
        				byte _snr = MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - i];
        				MBP_STRUCTS.rmu1Status.gpsInfo.snr[11 - i] = MBP_STRUCTS.rmu1Status.gpsInfo.snr[(11 - i) - 1];
        				MBP_STRUCTS.rmu1Status.gpsInfo.snr[(11 - i) - 1] = _snr;
        				//svid
        				byte _svid = MBP_STRUCTS.rmu1Status.gpsInfo.svid[11 - i];
        				MBP_STRUCTS.rmu1Status.gpsInfo.svid[11 - i] = MBP_STRUCTS.rmu1Status.gpsInfo.svid[(11 - i) - 1];
        				MBP_STRUCTS.rmu1Status.gpsInfo.svid[(11 - i) - 1] = _svid;
        			}
        		}
        	}
	    	
	    	gpsStatusTitles.add("SVID");
	    	// Both rows print the sorted arrays as decimal strings, so the n-th SVID lines up with
	    	// the n-th C/No value.
	    	gpsStatusDetails.add(MBP_STRUCTS.toDecString(MBP_STRUCTS.rmu1Status.gpsInfo.svid));
	    	
	    	gpsStatusTitles.add("C/No");
	    	gpsStatusDetails.add(MBP_STRUCTS.toDecString(MBP_STRUCTS.rmu1Status.gpsInfo.snr));
    	
		} else { // power off

	    	// With the receiver off, only the last recorded time is shown, without the validity
	    	// and satellite rows.
	    	gpsStatusTitles.add("Last Time");
	    	gpsStatusDetails.add(String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d (UTC)",
	        					MBP_STRUCTS.rmu1Status.gpsInfo.utcYear,
	                        	MBP_STRUCTS.rmu1Status.gpsInfo.utcMonth,
	        					MBP_STRUCTS.rmu1Status.gpsInfo.utcDay,
	        					MBP_STRUCTS.rmu1Status.gpsInfo.utcHours,
	        					MBP_STRUCTS.rmu1Status.gpsInfo.utcMinutes,
	        					MBP_STRUCTS.rmu1Status.gpsInfo.utcSeconds
        					));
	    	
		}
	}


	/**
	 * Refills the fixed sections (unit info, battery, clock, calibration) with exactly as many
	 * details as their title lists expect after the heading. It also clears the GPS details, which
	 * setupGpsText refills; both callers run that method right after this one.
	 */
	private void setupStaticDetails() {
        this.unitInfoDetails.clear();
        this.gpsStatusDetails.clear();
        this.batteryStatusDetails.clear();
        this.realTimeClockDetails.clear();
        this.calibrationDetails.clear();
        
        // The serial is zero-padded to six digits, so 1234 gives 001234.
        this.unitInfoDetails.add(String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.rmu1Status.serialNumber));
        // Each later check overrides the earlier ones, and a radio type that matches none keeps
        // Unknown.
        String unittype = (MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_STX3 ? "RMU1ERS" : "Unknown");
        unittype = (MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_IRIDIUM ? "RMU1ERI" : unittype);
        unittype = (MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_CELLULAR ? "RMU1ERG" : unittype);
        // The generation number counts hwVersion 32 as G1, so 33 gives, for example, RMU1ERI G2.
        unittype = String.format(Locale.ENGLISH, "%s G%d", unittype, (MBP_STRUCTS.rmu1Status.hwVersion - 32) + 1);
        this.unitInfoDetails.add(unittype);
        // Versions are stored in hundredths, so 215 shows as 2.15.
        this.unitInfoDetails.add(String.format(Locale.ENGLISH, "%.02f", (float)MBP_STRUCTS.rmu1Status.appVersion / 100.0));
        this.unitInfoDetails.add(String.format(Locale.ENGLISH, "%.02f", (float)MBP_STRUCTS.rmu1Status.bootVersion / 100.0));
        this.unitInfoDetails.add(String.format(Locale.ENGLISH, "%d s", MBP_STRUCTS.rmu1Status.runTimeSeconds));

        batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.batteryVolts));
        batteryStatusDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.rmu1Status.batteryTemperature));
        // Thresholds are stored in millivolts, so 11500 shows as 11.50 V.
        batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.paramData.batteryLowThreshold / 1000.0f));
        batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.rmu1Status.paramData.batteryDeadThreshold / 1000.0f));
        
        //Real-Time Clock
        MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getDefault());
        // The value passed through MBP_STRUCTS.unsigned is taken as seconds since the Unix epoch
        // and multiplied by 1000 for Date. The shared dateFormat's zone is switched between the
        // two format calls, so the order of setting and formatting matters, and the formatter is
        // left set to UTC afterwards.
        Date date = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.rmu1Status.rtcTime)*1000L);
        this.realTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (Local)", MBP_STRUCTS.dateFormat.format(date)));
        MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.realTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(date)));

        MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The calibration date is converted the same way and always shown in UTC. calTemperature
        // is stored in hundredths and divided by 100 before temperatureString formats it.
        Date caldate = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.rmu1Status.mfgData.calDate)*1000L);
        this.calibrationDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(caldate)));
        this.calibrationDetails.add(MBP_STRUCTS.temperatureString((MBP_STRUCTS.rmu1Status.mfgData.calTemperature/100.0f)));
	}

}
