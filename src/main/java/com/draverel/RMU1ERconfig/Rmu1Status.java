/*
 * Holds the app's in-memory copy of one unit's state: values read from the device, the editable
 * parameter block, and app-side settings such as location and update prompts. Other code reads and
 * fills these package-visible fields directly. composeConfigData writes a 12-byte little-endian
 * header followed by paramData. loadConfigData checks that header, the length and an FCS16
 * checksum before replacing paramData. UpdateRfWithLocation writes a new position into paramData
 * and picks the radio channel from it, and clearData resets the device-derived state.
 */
package com.draverel.RMU1ERconfig;

import android.location.Location;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

class Rmu1Status {
	private static final String TAG = "Rmu1Status";

	enum LoadConfigDataErrors {
		Success,
		ParsingError,
		NoParamXlData
	}

	/*
	Data from device.
	 */

	int pgmAppVersion = 0;
	int pgmBootVersion = 0;
	int pgmSerialVersion = 0;
	byte pgmParamVersion = 0;
	byte pgmAppValid = 0;
	int pgmAppChecksum = 0;

	boolean le910AppValid = false;
	int le910AppVersion = 0;
	int le910Checksum = 0;
	int le910Length = 0;

	int bootVersion = 0;
	short bootAppVersion = 0;
	byte bootBoardType = 0;
	byte bootOptions = 0;

	byte paramVersion = 0;
	byte hwVersion = 0;
	byte optionTypes = 0;

	byte appValid = 0;
	int appChecksum = 0;
	int appVersion = 0;

	int serialNumber = 0;
	int runTimeSeconds = 0;

	MBP_STRUCTS.T_GPSDATA_DEF gpsInfo = new MBP_STRUCTS.T_GPSDATA_DEF();

	float batteryVolts = 0;
	float batteryTemperature = 0;

	int faults = 0;
	MBP_STRUCTS.T_FAULT_HISTORY faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();

	int rtcTime = 0;
	int storageUsedBytes = 0;
	int storageTotalBytes = 0;
	byte storageClearBusy = 0;
	byte storageClearPercent = 0;
	byte storageClearFailure = 0;

	short[] inputPorts = new short[6];
	float[] slotReadings = new float[6];
	byte[] slotDisabled = new byte[6];
	byte[] slotOverPos = new byte[6];
	byte[] slotOverNeg = new byte[6];
	byte[] slotLimitEnabled = new byte[6];
	byte[] slotLimitViolation = new byte[6];
	byte slotReadingsBusy = 0;

	short proximityLevel = 0;
	short ambientLevel = 0;
	short ambientIrLevel = 0;

	byte radioType = MBP_STRUCTS.RADIOTYPE_NONE;
	MBP_STRUCTS.T_STX_RADIOINFO stxRadioInfo = new MBP_STRUCTS.T_STX_RADIOINFO();
	MBP_STRUCTS.T_RADIO_INFO iridiumRadioInfo = new MBP_STRUCTS.T_RADIO_INFO();

	MBP_STRUCTS.T_PGMPARAM_PARAMETERS pgmParamData = new MBP_STRUCTS.T_PGMPARAM_PARAMETERS();
	MBP_STRUCTS.T_PARAM_PARAMETERS paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
	MBP_STRUCTS.T_PARAM_PARAMETERS originalParamData = null;
	MBP_STRUCTS.T_PARAM_MFGDATA mfgData = new MBP_STRUCTS.T_PARAM_MFGDATA();
	MBP_STRUCTS.T_PARAM_CAPDETECT capParam = new MBP_STRUCTS.T_PARAM_CAPDETECT();

    /*
	Data not defined by the device.
     */

	Location currentLocation = null;
	/**
	 * Starts at the largest float, so hasGpsPosition is false until a smaller accuracy is stored.
	 */
	float bestAccuracy = Float.MAX_VALUE;

	boolean hasGpsPosition() {
		// Both a location and an accuracy under 65 are needed; for example an accuracy of 64.9
		// passes and 65 does not.
		return currentLocation != null && bestAccuracy < 65;
	}

	boolean promptRmu1FwUpdates = true;
	boolean promptRmu1PgmFwUpdates = true;
	boolean promptRmu123PgmFwUpdates = true;
	boolean autoSetLocation = true;
	boolean visitedLocationPage = false;

	byte[] composeConfigData() {
		// 894 bytes is the 12-byte header of three ints plus the 882 parameter bytes that
		// loadConfigData insists on.
		ByteBuffer data = ByteBuffer.allocate(894);
		// Little-endian here must match the order loadConfigData reads with.
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(843859061);
		// Format version 0; loadConfigData rejects any version above 0.
		data.putInt(0);
		data.putInt(serialNumber);
		data.put(paramData.compose());
		return data.array();
	}

	LoadConfigDataErrors loadConfigData(byte bytes[]) {
		try {
			ByteBuffer data = ByteBuffer.wrap(bytes);
			data.order(ByteOrder.LITTLE_ENDIAN);

			// asIntBuffer makes a view starting at the current position with the buffer's
			// little-endian order. Reading from that view does not move this buffer, so each read
			// is followed by an explicit 4-byte advance. Input too short for a header field throws
			// BufferUnderflowException, which the catch below turns into ParsingError.
			int magic = data.asIntBuffer().get();
			data.position(data.position() + Integer.BYTES);
			int version = data.asIntBuffer().get();
			data.position(data.position() + Integer.BYTES);
			int serialNo = data.asIntBuffer().get();
			data.position(data.position() + Integer.BYTES);

			Log.d(TAG, "Serial of config data = " + serialNo);

			// Do checks for unsupported values
			if (magic != 843859061) {
				Log.i(TAG, "Magic key mismatch! " + magic + " != expected 843859061");
				return LoadConfigDataErrors.ParsingError;
			}

			// Negative versions pass this check; only values above 0 are refused.
			if (version > 0) {
				Log.i(TAG, "Version mismatch! " + version + " > expected 0");
				return LoadConfigDataErrors.ParsingError;
			}

			int pos = data.position();
			// The remaining bytes must be exactly 882; for example a 900-byte input leaves 888
			// after the 12-byte header and is refused.
			if (data.capacity() - pos != 882) {
				this.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}

			// This local shadows the paramData field, which is why the field is written through
			// this. below.
			ByteBuffer paramData = MBP_STRUCTS.subByteBufferOf(data, pos, 882);
			data.position(pos + 882);
			// The position is moved to the end before fcs16_Verify and back to 0 before the
			// constructor parses the block, so these repositionings must stay in this order.
			paramData.position(paramData.capacity());
			boolean fcsValid = FCS16.fcs16_Verify(paramData);
			if (!fcsValid) {
				Log.d(TAG, "CRC error in parameter data");
				this.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}
			paramData.position(0);
			this.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS(paramData);
			return LoadConfigDataErrors.Success;

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Reached only after a RuntimeException; here paramData names the field again because the
		// local is out of scope.
		paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
		return LoadConfigDataErrors.ParsingError;
	}

	void UpdateRfWithLocation(double latitude, double longitude) {
		Log.i(TAG, String.format(Locale.ENGLISH, "New location, lat=%f, long=%f", latitude, longitude));
		Log.i(TAG, String.format(Locale.ENGLISH, "Old location, lat=%f, long=%f", paramData.latitude, paramData.longitude));

		/* Update position */
		if (MBP_STRUCTS.approx(latitude, paramData.latitude) && MBP_STRUCTS.approx(longitude, paramData.longitude)) {
			Log.d(TAG, "Close enough, leaving the old location alone");
		} else {
			// The doubles are narrowed to float for storage.
			paramData.latitude = (float) latitude;
			paramData.longitude = (float) longitude;

			// Channel 0 is chosen only inside the channel A area and outside the radio astronomy
			// area; any other position gets channel 2.
			if (MBP_STRUCTS.IsChannelAArea(latitude, longitude)) {
				if (MBP_STRUCTS.IsInRadioAstronomyArea(latitude, longitude)) {
					stxRadioInfo.configInfo.rfChannel = 2;
					Log.d(TAG, "Rf channel = 2");
				} else {
					stxRadioInfo.configInfo.rfChannel = 0;
					Log.d(TAG, "Rf channel = 0");
				}
			} else {
				stxRadioInfo.configInfo.rfChannel = 2;
				Log.d(TAG, "Rf channel = 2");
			}
		}
	}

	void clearData() {
		// Resets device-read values to their starting states. mfgData, stxRadioInfo,
		// iridiumRadioInfo, bootAppVersion, bootBoardType, bootOptions, currentLocation,
		// bestAccuracy, the prompt flags and autoSetLocation keep their values.
		pgmAppVersion = 0;
		pgmBootVersion = 0;
		pgmSerialVersion = 0;
		pgmParamVersion = 0;
		pgmAppValid = 0;
		pgmAppChecksum = 0;
		le910AppValid = false;
		le910AppVersion = 0;
		le910Checksum = 0;
		le910Length = 0;
		bootVersion = 0;
		paramVersion = 0;
		hwVersion = 0;
		optionTypes = 0;
		appValid = 0;
		appChecksum = 0;
		appVersion = 0;
		serialNumber = 0;
		runTimeSeconds = 0;
		gpsInfo = new MBP_STRUCTS.T_GPSDATA_DEF();
		batteryVolts = 0;
		batteryTemperature = 0;
		faults = 0;
		faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();
		rtcTime = 0;
		storageUsedBytes = 0;
		storageTotalBytes = 0;
		storageClearBusy = 0;
		storageClearPercent = 0;
		storageClearFailure = 0;
		inputPorts = new short[6];
		slotReadingsBusy = 0;
		slotReadings = new float[6];
		slotDisabled = new byte[6];
		slotOverPos = new byte[6];
		slotOverNeg = new byte[6];
		slotLimitEnabled = new byte[6];
		slotLimitViolation = new byte[6];
		proximityLevel = 0;
		ambientLevel = 0;
		ambientIrLevel = 0;
		pgmParamData = new MBP_STRUCTS.T_PGMPARAM_PARAMETERS();
		paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
		originalParamData = null;
		capParam = new MBP_STRUCTS.T_PARAM_CAPDETECT();
		radioType = MBP_STRUCTS.RADIOTYPE_NONE;
		visitedLocationPage = false;
		// Also clears a static flag on Mbp, so this reaches state outside this object.
		Mbp.updatingFw = false;
	}
}
