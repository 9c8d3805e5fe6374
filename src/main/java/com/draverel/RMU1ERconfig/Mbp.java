/*
 * Drives a framed, CRC-checked request/response protocol over a Bluetooth link to an RMU1ER unit
 * and a programmer, and builds firmware installs, EEPROM parameter transfers and status reads on
 * top of it. Requests go through Encapsulate, which fills txBuffer, and then Transmit, which
 * escapes, frames and sends the bytes. RxProcess unescapes incoming bytes into rxBuffer and hands
 * each CRC-valid frame to DispatchPacket. DispatchPacket decodes the frame into
 * MBP_STRUCTS.rmu1Status or a device dataBuffer and sets the flags that MessageWait polls. Long
 * operations run as TimerTasks on the single mMbpQueue thread, and loadFwHeader must run before
 * any firmware check or install.
 */
package com.draverel.RMU1ERconfig;

import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

// <editor-fold defaultstate="collapsed" desc="Mbp">
final class Mbp {
// <editor-fold defaultstate="collapsed" desc="data">

    private final static String TAG = "Mbp";
    // <editor-fold defaultstate="collapsed" desc="enums">
    private enum RxStates {
        /**
         * Receive states: FlagSearch drops every byte until the next flag, GetData collects bytes,
         * and GetEscData means the previous byte was the escape, so the current byte must be
         * decoded before it is stored. rawValue appears only in the log message for an unexpected
         * state.
         */
        FlagSearch(0),
        GetData(1),
        GetEscData(2);
        public int rawValue;

        RxStates(int value) {
            rawValue = value;
        }
    }

    /**
     * Result codes shared by the send, wait, read and write helpers. Callers compare against
     * Success and mostly treat every other value the same way. Only the log text and the returned
     * value differ between them.
     */
    enum MbpError {
        Success(0),
        Timeout(1),
        Disconnected(2),
        CrcError(3),
        SizeMismatch(4),
        Eeprom(5),
        ParameterVersion(6);

        public int rawValue;

        MbpError(int init) {
            rawValue = init;
        }
    }

    /**
     * Used to send bytes, test and re-establish the connection, and reach the application context
     * for broadcasts and error reports.
     */
    private final BTService mBTService;

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="T_MBP_DEVICE">
    class MbpDevice {
        /**
         * Per-device receive state. DispatchPacket fills it from each response, and the send
         * helpers reset part of it before each request. A blocking MessageWait learns through it
         * whether the expected answer has arrived.
         */
        String name;
        /**
         * Compared with the address byte of every decoded packet to route it. The constructor
         * truncates the int argument to a byte, so only the low 8 bits take part in that
         * comparison.
         */
        byte address;
        /**
         * Message type of the latest packet dispatched for this device. Transmit sets it to -1,
         * which equals the initial 0xff as a byte, when a packet goes to this address, so an older
         * response code cannot satisfy the next MessageWait.
         */
        byte lastRxMsgCode = (byte) 0xff;
        /**
         * First payload byte of the latest response. The EEPROM, flash and dataflash loops treat 0
         * as a rejected request and retry the chunk.
         */
        byte ack = 0;
        /**
         * Set by DispatchPacket only after the payload has been decoded, and cleared by
         * ResetLastRxValid before a request. MessageWait polls it, so decoded fields are in place
         * when a wait succeeds.
         */
        boolean msgReceived = false;
        /**
         * Selects which protocol byte getProtocol returns for outgoing packets. DispatchPacket
         * sets it from the protocol byte of each RMU1ER response, and the firmware and
         * initial-read tasks set it before pinging.
         */
        boolean inBootMode = false;
        private byte bootProtocol = 2;
        private byte appProtocol = 3;
        /**
         * Collects the payloads of read responses. ReadEeprom clears it and then compares its
         * position with the requested size, so one read can gather at most 2048 bytes; a put
         * beyond that throws BufferOverflowException.
         */
        private final ByteBuffer dataBuffer = ByteBuffer.allocate(2048);

        MbpDevice(String name, int address, int bootProto, int appProto) {
            this.name = name;
            this.address = (byte) address;
            this.appProtocol = (byte) appProto;
            this.bootProtocol = (byte) bootProto;
            ((Buffer) this.dataBuffer).position(0);
            ((Buffer) this.dataBuffer).mark();
            // Little-endian order applies to the getInt and getShort calls that parse the
            // collected data.
            this.dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        byte getProtocol() {
            // With the instances below, RMU1Device sends protocol 2 in boot mode and 3 otherwise,
            // and PGMDevice sends 0 or 1; PGMDevice is never switched into boot mode in this
            // class.
            return inBootMode ? bootProtocol : appProtocol;
        }
    }// </editor-fold>
    // </editor-fold>
// <editor-fold defaultstate="collapsed" desc="static utilities">
    int LE910_FIRMWARE_CURRENT() {
        // Each returns the version from a header built by loadFwHeader; before that call the
        // header field is null and these throw NullPointerException.
        return le910FwHeader.version;
    }

    int RMU1ER_FIRMWARE_CURRENT() {
        return rmu1ERFwHeader.version;
    }

    int RMU1PGM_FIRMWARE_CURRENT() {
        return rmu1PgmFwHeader.version;
    }

    int RMU123PGM_FIRMWARE_CURRENT() {
        return rmu123PgmFwHeader.version;
    }

    /**
     * Covers every action string in MBP_STRUCTS.MbpActionStrings, so one receiver registered with
     * this filter gets each broadcast kind sent from this class.
     */
    static IntentFilter MakeMbpUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        for (String action : MBP_STRUCTS.MbpActionStrings) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="general mbp api">
// <editor-fold defaultstate="collapsed" desc="Private data">

    // data

    static boolean updatingFw = false;
    /**
     * Holds one unescaped incoming frame; RxProcess stops appending once the raw length reaches
     * 2052, one below this capacity.
     */
    private final T_MBP_PACKET rxBuffer = new T_MBP_PACKET(2053);
    /**
     * Rebuilt from scratch by each Encapsulate call and then read by Transmit, so only one
     * outgoing packet exists at a time.
     */
    private final T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);
    /**
     * RMU1Device: address 16, boot protocol 2, app protocol 3. PGMDevice: address 3, boot protocol
     * 0, app protocol 1. DispatchPacket routes responses by exactly these address and protocol
     * pairs.
     */
    MbpDevice RMU1Device = new MbpDevice("RMU1ER", 16, 2, 3);
    MbpDevice PGMDevice = new MbpDevice("PGM", 3, 0, 1);
    /**
     * Transmit walks this array to find the device whose address matches the outgoing packet.
     */
    MbpDevice allDevices[] = {RMU1Device, PGMDevice};
    /**
     * A daemon Timer runs all its tasks one after another on one thread, so every queued operation
     * here is serialized; a task blocked in MessageWait delays everything queued behind it,
     * including tasks that DispatchPacket schedules.
     */
    private Timer mMbpQueue = new Timer(true);
    /**
     * True only while PgmSetPairingCode reboots the programmer. It makes DispatchPacket show
     * unpair instructions for the reboot response instead of disconnecting.
     */
    private boolean pairingCodeChanged = false;
    /**
     * Running FCS-16 over the unescaped bytes since the last flag; a frame with a correct CRC
     * leaves it equal to FCS16_GOOD.
     */
    private short rxBufferCrc = FCS16.FCS16_INIT;
    /**
     * Starting in FlagSearch drops any bytes received before the first flag.
     */
    private RxStates rxState = RxStates.FlagSearch;

    // firmware

    private MBP_STRUCTS.T_FIRMWARE_HEADER le910FwHeader;
    /**
     * Each image is kept as a buffer the size of its asset plus a header parsed from its start.
     * The update tasks assume a 512-byte header area in front of the payload.
     */
    private ByteBuffer le910FwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1ERFwHeader;
    private ByteBuffer rmu1ERFwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1PgmFwHeader;
    private ByteBuffer rmu1PgmFwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu123PgmFwHeader;
    private ByteBuffer rmu123PgmFwBuffer;

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="super object only">

    Mbp(BTService btService) {
        // Only the service is stored; firmware images stay unloaded until loadFwHeader is called.
        mBTService = btService;

    }// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="RMU1ER/LE910">

    boolean Le910NeedsUpdate() {
        // Decides from the values last decoded by DispatchPacket. The radio module is only
        // considered for an application of at least 103, a cellular radio and hardware version 2
        // or later. Then an invalid module application, a version mismatch or a checksum mismatch
        // against the bundled LE910 header each report that an update is needed.
        if (MBP_STRUCTS.rmu1Status.appVersion < 103)
            return false; // must be old firmware
        if (MBP_STRUCTS.rmu1Status.radioType != MBP_STRUCTS.RADIOTYPE_CELLULAR)
            return false; // don't care if not cellular
        if (MBP_STRUCTS.rmu1Status.hwVersion < 2)
            return false; // don't care, then the modem cannot be updated

        return MBP_STRUCTS.rmu1Status.le910AppValid == false ||
                MBP_STRUCTS.rmu1Status.le910AppVersion != le910FwHeader.version ||
                MBP_STRUCTS.rmu1Status.le910Checksum != le910FwHeader.checksum;
    }

    /**
     * forceUpdate skips the check; ShowRmu1FirmwareLoading passes true because it has already
     * called Le910NeedsUpdate.
     */
    void Le910UpdateFirmware(boolean forceUpdate) {
        if (forceUpdate == false && Le910NeedsUpdate() == false)
            return;

        // The task validates the bundled image, erases the module's update area, writes the whole
        // image with WriteDataFlash, and then re-reads the module information to confirm the
        // result. Every failure reports an error and ends the task.
        TimerTask install = new TimerTask() {
            @Override
            public void run() {
                // The limit is the whole asset length, header included, because OpenFwFile sizes
                // the buffer exactly.
                int firmwareLength = le910FwBuffer.limit();
                // An image under 512 bytes cannot hold the header area, so it is rejected before
                // any header field is trusted.
                int checksum;

                // check signature
                if (firmwareLength < 512) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }
                // Both sides pass through unsigned() so the 32-bit signature compares without sign
                // effects.
                if (MBP_STRUCTS.unsigned(le910FwHeader.signature) != MBP_STRUCTS.unsigned(825836876)) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
                    return;
                }

                // check header checksum
                //  go to start of firmware buffer
                ((Buffer) le910FwBuffer).position(0);
                //  calculate checksum
                checksum = 0;
                // Byte sum of the first 508 header bytes, each masked to 0..255 so negative Java
                // bytes add as unsigned values; for example 0x01 and 0xFF add up to 256. The
                // remaining four header bytes are left out of the sum.
                for (int i = 0; i < 508; ++i) {
                    checksum += le910FwBuffer.get(i) & 0x000000ff;
                }
                //  compare checksum
                if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(le910FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in firmware image!");
                    return;
                }

                // check that the length matches what's actually there
                if (MBP_STRUCTS.unsigned(firmwareLength) < MBP_STRUCTS.unsigned(le910FwHeader.length) + 512L) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }

                // check that the length fits in flash
                if (MBP_STRUCTS.unsigned(le910FwHeader.length) > MBP_STRUCTS.unsigned(523776)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }

                // check that the firmware checksum is good
                long wordLength = le910FwHeader.length;
                // Rounds the payload length up to a multiple of 4 so the word sum covers the final
                // partial word; for example 1001 becomes 1004 and 1000 stays 1000.
                if ((wordLength & 0x03L) != 0)   // round up to word boundary
                {
                    wordLength |= 0x03L;
                    wordLength += 0x01L;
                }
                // Sums little-endian 32-bit words from offset 512, masking after each add so the
                // total wraps like an unsigned int; for example 0xFFFFFFFF plus 2 leaves 1.
                // OpenFwFile sets little-endian order on the buffer.
                long wordCheck = 0;
                for (int i = 512; i < 512 + wordLength; i += 4) {
                    wordCheck += le910FwBuffer.getInt(i) & 0x00000000ffffffffL;
                    wordCheck &= 0x00000000ffffffffL;
                }
                if (MBP_STRUCTS.unsigned(le910FwHeader.checksum) != wordCheck) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image!");
                    return;
                }

                // good firmware file
                String firmwareText = String.format(Locale.ENGLISH, "%d.%02d", le910FwHeader.version / 100, le910FwHeader.version % 100);
                String progressText = "Sending RMU1ER Radio Firmware File v" + firmwareText;

                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", firmwareText, le910FwHeader.checksum));
                BusyScreen.update(progressText, 60, 0.0f);

                // erase the firmware area of LE910 flash
                for (int i = 0; i < 5; ++i) {
                    // Up to five tries, each waiting 20 s for MBP_ERASEDF_RESP. The erase covers
                    // the full image length, header included, starting at the update header base.
                    // Only a failure on the fifth try reports an error and abandons the install.
                    SendEraseDataFlash(MBP_STRUCTS.LE910_FIRMWARE_APPUPDHEADER_BASE, firmwareLength, 2, RMU1Device);

                    // wait for response from erasure command
                    if (MessageWait(MBP_STRUCTS.MBP_ERASEDF_RESP, 20000, RMU1Device) != MbpError.Success) {
                        Log.e(TAG, "Unable to erase the dataflash for firmware");
                        if (i == 5 - 1) {
                            Log.e(TAG, "No more retries, returning..");
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the dataflash for firmware");
                            return;
                        }
                    } else
                        break;  // response received (no error check yet)
                }
                // While set, InitialReadTask does not queue an initial read. The flag is cleared
                // on both outcomes of the write below.
                updatingFw = true;
                // write the firmware to LE910 dataflash
                final Calendar writeStarted = Calendar.getInstance();
                // The whole image, header included, is written in chunks of at most 768 bytes,
                // with progress shown under progressText.
                if (WriteDataFlash(MBP_STRUCTS.LE910_FIRMWARE_APPUPDHEADER_BASE, firmwareLength, le910FwBuffer, progressText, RMU1Device) != MbpError.Success) {
                    Calendar now = Calendar.getInstance();
                    // Whole seconds are formatted as hours, minutes and seconds; for example 3725
                    // s prints as 01:02:05.
                    long elapsedMs = now.getTimeInMillis() - writeStarted.getTimeInMillis();
                    elapsedMs /= 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write dataflash failed after %02d:%02d:%02d",
                            elapsedMs / 3600, (elapsedMs / 60) % 60, elapsedMs % 60));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "FW Write flash failed");
                    updatingFw = false;
                } else {
                    updatingFw = false;
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_FW_WRITE);

                    // get updated info from the LE910 as a double-check
                    if (SendGetLE910NVMInfo(false)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The RMU1ER antenna firmware update failed. Please try again.");
                    }

                    // le910AppValid comes from the latest module info response DispatchPacket
                    // decoded; only a true value ends the busy screen without an error.
                    if (MBP_STRUCTS.rmu1Status.le910AppValid) {
                        BusyScreen.stop();
                    } else {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to update RMU1ER Radio Firmware");
                    }
                }

            } // run()
        };
        // A zero delay still queues the install behind any task already on mMbpQueue.
        mMbpQueue.schedule(install, 0);
    }// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="RMU1/RMU123PGM">

    boolean Rmu1NeedsUpdate() {
        // Strictly newer only: equal versions report no update. appVersion comes from the latest
        // ping, version or app-info response.
        return (rmu1ERFwHeader.version > MBP_STRUCTS.rmu1Status.appVersion);
    }

    boolean Rmu1PgmNeedsUpdate() {
        // Requires a loaded header, a programmer reported as RMU1PGM and a bundled version newer
        // than the programmer's reported application version.
        return (rmu1PgmFwHeader != null && BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU1PGM &&
                rmu1PgmFwHeader.version > MBP_STRUCTS.rmu1Status.pgmAppVersion);
    }

    /**
     * Unlike the LE910 path, the caller decides whether to update. The task validates the image,
     * erases and writes the programmer's flash, and then reboots the programmer.
     */
    void Rmu1PgmUpdateFirmware() {
        // prepare task for installing the firmware file
        TimerTask install = new TimerTask() {
            @Override
            public void run() {
                // Whole asset length, header included.
                int firmwareLength = rmu1PgmFwBuffer.limit();

                // check signature
                if (MBP_STRUCTS.unsigned(firmwareLength) < 512L) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.signature) != MBP_STRUCTS.unsigned(843204946)) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
                    return;
                }

                ((Buffer) rmu1PgmFwBuffer).position(0);
                int checksum = 0;
                for (int i = 0; i < 508; ++i) {
                    checksum += rmu1PgmFwBuffer.get(i) & 0x000000ff;
                }
                // check checksum
                if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(rmu1PgmFwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in firmware image!");
                    return;
                }
                // verify the firmware length
                if (MBP_STRUCTS.unsigned(firmwareLength) != MBP_STRUCTS.unsigned(rmu1PgmFwHeader.length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }
                // verify the new firmware length fits into flash
                if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.length) > MBP_STRUCTS.unsigned(MBP_STRUCTS.RMU1PGM_FIRMWARE_APP_MAXSIZE)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }
                // verify the firmware has good checksum
                long wordCheck = 0;
                // Sums 32-bit little-endian words from offset 512, wrapping at 32 bits, and
                // compares the result with the header checksum.
                for (int i = 512; i < rmu1PgmFwHeader.length + 512; i += 4) {
                    wordCheck += rmu1PgmFwBuffer.getInt(i) & 0x00000000ffffffffL;
                    wordCheck &= 0x00000000ffffffffL;
                }
                if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.checksum) != wordCheck) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image");
                    return;
                }

                // good firmware file!
                String firmwareText = String.format(Locale.ENGLISH, "%.02f", ((float) rmu1PgmFwHeader.version) / 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", firmwareText, rmu1PgmFwHeader.checksum));

                // erase the firmware area of flash
                BusyScreen.update("Sending RMU1PGM Firmware File v" + firmwareText, 90, 0.0f);
                // A try fails if the erase request cannot be sent or no erase response arrives
                // within 20 s; the fifth failure ends the install.
                for (int i = 0; i < 5; ++i) {
                    if (SendEraseFlash(134447104, firmwareLength, PGMDevice) == MbpError.Success &&
                            MessageWait(MBP_STRUCTS.MBPPGM_ERASEFLASH_RESP, 20000, PGMDevice) == MbpError.Success)
                        break;
                    else {
                        Log.e(TAG, "Unable to erase the flash for firmware");
                        if (i == 5 - 1) {
                            Log.e(TAG, "No more retries, returning..");
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the flash for firmware");
                            return;
                        }
                    }
                }
                // Blocks InitialReadTask until DispatchPacket's handling of the programmer reboot
                // response clears the flag.
                updatingFw = true;
                // write the firmware to flash
                final Calendar writeStarted = Calendar.getInstance();
                // report is true, so WriteFlash shows progress under the programmer's name and the
                // bundled version.
                if (WriteFlash(134447104, firmwareLength, rmu1PgmFwBuffer, true, PGMDevice) != MbpError.Success) {
                    Calendar now = Calendar.getInstance();
                    long elapsedMs = now.getTimeInMillis() - writeStarted.getTimeInMillis();
                    elapsedMs /= 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d",
                            elapsedMs / 3600, (elapsedMs / 60) % 60, elapsedMs % 60));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "FW Write flash failed!");
                    updatingFw = false;
                } else {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_FW_WRITE);
                    // True means no reboot response after three tries. The disconnect task
                    // scheduled by the reboot response runs only after this task returns, because
                    // both share the mMbpQueue thread.
                    if (PgmSendWaitGeneric(MBP_STRUCTS.MBPPGM_REBOOT)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the RMU1PGM");
                        updatingFw = false;
                    }
                }

            } // run()
        };

        // schedule the install now
        mMbpQueue.schedule(install, 0);
    }

    /**
     * Validates the image, puts the RMU1ER into its bootloader and holds it there, then erases and
     * writes the application area. It then asks the bootloader whether the application is valid,
     * reboots the unit and hands over to ShowRmu1FirmwareLoading, which may chain the radio
     * update.
     */
    void Rmu1UpdateFirmware() {
        // prepare task for installing the firmware file
        TimerTask install = new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Checking RMU1ER Firmware file", 30);
                // Whole asset length, header included; the later erase and write use the same
                // value.
                int firmwareLength = rmu1ERFwBuffer.limit();
                Log.d(TAG, "firmwareLength = " + firmwareLength);

                // check signature
                if (MBP_STRUCTS.unsigned(firmwareLength) < 512L) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(rmu1ERFwHeader.signature) != MBP_STRUCTS.unsigned(1380266322)) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
                    return;
                }

                ((Buffer) rmu1ERFwBuffer).position(0);
                int checksum = 0;
                for (int i = 0; i < 508; ++i) {
                    checksum += rmu1ERFwBuffer.get(i) & 0x000000ff;
                }
                // check checksum
                if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(rmu1ERFwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in firmware image!");
                    return;
                }
                // verify the firmware length
                if (MBP_STRUCTS.unsigned(firmwareLength) != MBP_STRUCTS.unsigned(rmu1ERFwHeader.length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }
                // verify the new firmware length fits into flash
                if (MBP_STRUCTS.unsigned(rmu1ERFwHeader.length) > MBP_STRUCTS.unsigned(359936)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }
                // verify the firmware has good checksum
                long wordCheck = 0;
                // Sums 32-bit little-endian words from offset 512, wrapping at 32 bits, and
                // compares the result with the header checksum.
                for (int i = 512; i < rmu1ERFwHeader.length + 512; i += 4) {
                    wordCheck += rmu1ERFwBuffer.getInt(i) & 0x00000000ffffffffL;
                    wordCheck &= 0x00000000ffffffffL;
                }
                if (MBP_STRUCTS.unsigned(rmu1ERFwHeader.checksum) != wordCheck) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image");
                    return;
                }

                // reboot the RMU1ER into its bootloader and lock it there
                if (!RMU1Device.inBootMode) {
                    if (SendWaitGeneric(MBP_STRUCTS.MBP_REBOOT)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the RMU1ER");
                        return;
                    }
                    // Must be set before the lock command, so Encapsulate sends it with the boot
                    // protocol byte.
                    RMU1Device.inBootMode = true;
                    // Up to 60 rounds of sending the lock command and waiting 250 ms for its
                    // response, which gives roughly 15 s for the bootloader to start answering.
                    for (int i = 0; i < 60; ++i) {
                        // A failed send means the link is down; inBootMode is restored so later
                        // packets use the application protocol again.
                        if (SendGeneric(MBP_STRUCTS.MBP_LOCKINBOOT, RMU1Device) != MbpError.Success) {
                            RMU1Device.inBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock RMU1ER bootloader! Verify RMU1ER is powered.");
                            return;
                        }
                        if (MessageWait(MBP_STRUCTS.MBP_LOCKINBOOT_RESP, 250, RMU1Device) == MbpError.Success)
                            break;
                        // The last round; without a lock response the install is abandoned.
                        if (i == 59) {
                            RMU1Device.inBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock RMU1ER bootloader! Verify RMU1ER is powered.");
                            return;
                        }
                    }
                }
                // Confirms the bootloader answers before anything is erased.
                if (SendWaitGeneric(MBP_STRUCTS.MBP_PING)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping RMU1ER bootloader! Verify RMU1ER is powered.");
                    return;
                }

                // good firmware file!
                String firmwareText = String.format(Locale.ENGLISH, "%.02f", ((float) rmu1ERFwHeader.version) / 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", firmwareText, rmu1ERFwHeader.checksum));
                BusyScreen.update("Sending RMU1ER Firmware File v" + firmwareText, 60, 0.0f);

                // erase the firmware area of flash
                int eraseLength = rmu1ERFwBuffer.limit();
                for (int i = 0; i < 5; ++i) {
                    if (SendEraseFlash(134250496, eraseLength, RMU1Device) == MbpError.Success &&
                            MessageWait(MBP_STRUCTS.MBP_ERASEFLASH_RESP, 20000, RMU1Device) == MbpError.Success)
                        break;
                    else {
                        Log.e(TAG, "Unable to erase the flash for firmware");
                        if (i == 5 - 1) {
                            Log.e(TAG, "No more retries, returning..");
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the flash for firmware");
                            return;
                        }
                    }
                }
                updatingFw = true;
                // write the firmware to flash
                final Calendar writeStarted = Calendar.getInstance();
                // A failed write only logs the elapsed time here; the app-info query below then
                // decides whether an error is reported.
                if (WriteFlash(134250496, eraseLength, rmu1ERFwBuffer, true, RMU1Device) != MbpError.Success) {
                    Calendar now = Calendar.getInstance();
                    long elapsedMs = now.getTimeInMillis() - writeStarted.getTimeInMillis();
                    elapsedMs /= 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d",
                            elapsedMs / 3600, (elapsedMs / 60) % 60, elapsedMs % 60));
                }

                // ask the bootloader whether the application area is valid
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETAPPINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping RMU1ER bootloader! Verify RMU1ER is powered.");
                    updatingFw = false;
                    return;
                }
                // 0 means the bootloader rejects the application area, so no reboot is attempted.
                if (MBP_STRUCTS.rmu1Status.appValid == 0) {
                    Log.d(TAG, String.format(Locale.ENGLISH, "RMU1ER indicates application area is invalid (Dev Check=0x%08X Firm Check=0x%08X",
                            MBP_STRUCTS.rmu1Status.appChecksum, rmu1ERFwHeader.checksum));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "RMU1ER application area is invalid. Retry update process!");
                    updatingFw = false;
                    return;
                }

                // reboot into the new application
                if (SendWaitGeneric(MBP_STRUCTS.MBP_REBOOT)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the RMU1ER!");
                    updatingFw = false;
                }
                // Cleared so the next requests use the application protocol once the unit
                // restarts.
                RMU1Device.inBootMode = false;
                ShowRmu1FirmwareLoading();
            } // run()
        };

        // schedule the install now
        mMbpQueue.schedule(install, 0);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="RMU123PGM">

    private ByteBuffer OpenFwFile(AssetManager assetManager, String FW_FILE) {
        // Reads the asset in 2040-byte reads, keeps each read as its own trimmed chunk, and copies
        // all chunks into one little-endian buffer of the combined length. If the asset cannot be
        // opened or is empty, the chunk list stays empty and buffers.get(0) throws
        // IndexOutOfBoundsException.
        int k = 0;
        ArrayList<ByteBuffer> buffers = new ArrayList<>();
        InputStream is = null;
        try {
            is = assetManager.open(FW_FILE);
            do {
                try {
                    byte[] chunk = new byte[2040];
                    // read returns the count actually read, or -1 at end of stream, which ends the
                    // do-while.
                    k = is.read(chunk);
                    if (k > 0) {
                        // copyOfRange keeps only the bytes actually read.
                        ByteBuffer chunkBuffer = ByteBuffer.wrap(Arrays.copyOfRange(chunk, 0, k));
                        chunkBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffers.add(chunkBuffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            while (k > 0);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The total is taken as all chunks but the last at the first chunk's size plus the last
        // chunk; for example chunks of 2040, 2040 and 100 bytes give 4180.
        int firmwareLength = (buffers.size() - 1) * buffers.get(0).limit() + buffers.get(buffers.size() - 1).limit();
        Log.i(TAG, "firmwareLength = " + firmwareLength);
        ByteBuffer firmwareBuffer = ByteBuffer.allocate(firmwareLength);
        firmwareBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) firmwareBuffer).position(0);
        ((Buffer) firmwareBuffer).limit(firmwareLength);
        // Each put advances the position, so the returned buffer has position equal to its limit;
        // the update tasks use absolute gets or reset the position first.
        for (ByteBuffer b : buffers) {
            firmwareBuffer.put(b);
        }
        return firmwareBuffer;
    }

    /**
     * Loads four bundled images and parses each header from the start of its buffer. Every
     * NeedsUpdate check, version getter and install task reads these fields.
     */
    void loadFwHeader(AssetManager assetManager) {
        rmu1ERFwBuffer = OpenFwFile(assetManager, MBP_STRUCTS.RMU1ER_FW_NAME);
        rmu1ERFwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1ERFwBuffer);
        rmu1PgmFwBuffer = OpenFwFile(assetManager, MBP_STRUCTS.RMU1PGM_FW_NAME);
        rmu1PgmFwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1PgmFwBuffer);
        rmu123PgmFwBuffer = OpenFwFile(assetManager, MBP_STRUCTS.RMU123PGM_FW_NAME);
        rmu123PgmFwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu123PgmFwBuffer);
        le910FwBuffer = OpenFwFile(assetManager, MBP_STRUCTS.LE910_FW_NAME);
        le910FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(le910FwBuffer);
    }

    boolean Rmu123pgmNeedsUpdate() {
        // Requires a loaded header, a programmer reported as RMU123PGM and a bundled version newer
        // than the programmer's reported application version.
        return (rmu123PgmFwHeader != null && BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU123PGM &&
                rmu123PgmFwHeader.version > MBP_STRUCTS.rmu1Status.pgmAppVersion);
    }

    /**
     * Same flow as the RMU1PGM install, except that the task itself checks the programmer type,
     * allows at most 196096 payload bytes, writes at a different flash base and reports errors as
     * ACTION_MBP_ERROR broadcasts.
     */
    void Rmu123pgmUpdateFirmware() {
        // prepare task for installing the firmware file
        TimerTask install = new TimerTask() {
            @Override
            public void run() {
                int firmwareLength = rmu123PgmFwBuffer.limit();

                // This guard runs first, so nothing is validated or sent to a programmer of
                // another type.
                if (BTService.programmerType != MBP_STRUCTS.PROGRAMMERTYPE_RMU123PGM) {
                    Log.e(TAG, "Not a RMU123 Programmer!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Not a RMU123 Programmer!");
                    return;
                }

                // check signature
                if (MBP_STRUCTS.unsigned(firmwareLength) < 512L) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Bad firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.signature) != MBP_STRUCTS.unsigned(-262054524)) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Bad signature in firmware image!");
                    return;
                }

                ((Buffer) rmu123PgmFwBuffer).position(0);
                int checksum = 0;
                for (int i = 0; i < 508; ++i) {
                    checksum += rmu123PgmFwBuffer.get(i) & 0x000000ff;
                }
                // check checksum
                if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(rmu123PgmFwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Bad header checksum in firmware image!");
                    return;
                }
                // verify the firmware length
                if (MBP_STRUCTS.unsigned(firmwareLength) != MBP_STRUCTS.unsigned(rmu123PgmFwHeader.length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Incorrect firmware image size!");
                    return;
                }
                // verify the new firmware length fits into flash
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.length) > MBP_STRUCTS.unsigned(196096)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Firmware image too large to fit!");
                    return;
                }
                // verify the firmware has good checksum
                long wordCheck = 0;
                // Sums 32-bit little-endian words from offset 512, wrapping at 32 bits, and
                // compares the result with the header checksum.
                for (int i = 512; i < rmu123PgmFwHeader.length + 512; i += 4) {
                    wordCheck += rmu123PgmFwBuffer.getInt(i) & 0x00000000ffffffffL;
                    wordCheck &= 0x00000000ffffffffL;
                }
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.checksum) != wordCheck) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Checksum error in firmware image");
                    return;
                }

                // good firmware file!
                String firmwareText = String.format(Locale.ENGLISH, "%d.%02d", rmu123PgmFwHeader.version / 100, rmu123PgmFwHeader.version % 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", firmwareText, rmu123PgmFwHeader.checksum));

                // erase the firmware area of flash
                BusyScreen.update("Sending " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware File v" + firmwareText, 60, 0.0f);
                // A try fails if the erase request cannot be sent or no erase response arrives
                // within 20 s; the fifth failure ends the install.
                for (int i = 0; i < 5; ++i) {
                    if (SendEraseFlash(134742016, firmwareLength, PGMDevice) == MbpError.Success &&
                            MessageWait(MBP_STRUCTS.MBPPGM_ERASEFLASH_RESP, 20000, PGMDevice) == MbpError.Success)
                        break;
                    else {
                        Log.e(TAG, "Unable to erase the flash for firmware");
                        if (i == 5 - 1) {
                            Log.e(TAG, "No more retries, returning..");
                            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to erase the flash for firmware");
                            return;
                        }
                    }
                }
                updatingFw = true;
                // write the firmware to flash
                final Calendar writeStarted = Calendar.getInstance();
                if (WriteFlash(134742016, firmwareLength, rmu123PgmFwBuffer, true, PGMDevice) != MbpError.Success) {
                    Calendar now = Calendar.getInstance();
                    long elapsedMs = now.getTimeInMillis() - writeStarted.getTimeInMillis();
                    elapsedMs /= 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d",
                            elapsedMs / 3600, (elapsedMs / 60) % 60, elapsedMs % 60));
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "FW Write flash failed!");
                    updatingFw = false;
                } else {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_FW_WRITE);
                    // True means no reboot response after three tries; in that case updatingFw is
                    // cleared here instead of by the reboot handling.
                    if (PgmSendWaitGeneric(MBP_STRUCTS.MBPPGM_REBOOT)) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to reboot the RMU123PGM");
                        updatingFw = false;
                    }
                }

            } // run()
        };

        // schedule the install now
        mMbpQueue.schedule(install, 0);
    }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="RX/TX">

    MbpError RxProcess(ByteArrayInputStream inputBuffer) {
        // Consumes every byte available in the stream and returns Success unless a frame fails its
        // CRC. Escaping is removed here, and the CRC is accumulated as the bytes are stored.
        // Complete frames go to DispatchPacket, which updates device state for waiting tasks.
        byte rxByte;
        // The count is taken once, so the loop handles exactly the bytes present at entry.
        int bytesToProcess = inputBuffer.available();

        // process each byte in the buffer
        while (bytesToProcess > 0) {
            rxByte = (byte) inputBuffer.read();
            // A flag byte closes the current frame and opens the next one, so one flag can end one
            // packet and start another. Frames under 5 raw bytes, such as the empty frame between
            // two adjacent flags, skip the CRC check and dispatch and only reset the state.
            --bytesToProcess;

            // check for flag
            if (rxByte == MBP_STRUCTS.MBP_FLAG) {
                // process the collected packet
                if (rxBuffer.getRawLength() >= 5) {
                    // we have a reasonable length packet, is it a good packet?
                    if (rxBufferCrc != FCS16.FCS16_GOOD ||
                            !FCS16.fcs16_Verify(rxBuffer.getRawBuffer())) {
                        Log.e(TAG, "CRC Check failed");

                        // A CRC failure returns at once and leaves any remaining input bytes
                        // unread; the state machine is reset, so the next flag restarts
                        // collection from a clean buffer.
                        rxBufferCrc = FCS16.FCS16_INIT;
                        // On a CRC failure, the method returns at once and leaves any remaining
                        // input bytes unread.
                        rxState = RxStates.GetData;
                        rxBuffer.resetRaw();
                        return MbpError.CrcError;
                    }

                    // Drops the two CRC bytes so that DispatchPacket sees only the header and the
                    // payload.
                    rxBuffer.removeCrc();
                    // process the packet
                    if (DispatchPacket() != MbpError.Success) {
                        // Dispatch failures are only logged; the loop continues with the next
                        // byte.
                        Log.e(TAG, "DispatchPacket Error!");
                    }
                }

                // reset the receive packet state machine
                Log.v(TAG, "Resetting RxProcess");

                // After any flag the state is GetData, so a FlagSearch entered after an overflow
                // ends at the next flag.
                rxBufferCrc = FCS16.FCS16_INIT;
                rxState = RxStates.GetData;
                rxBuffer.resetRaw();
                continue;
            }

            switch (rxState) {
                case FlagSearch:
                    // searching for the flag, throw this byte away
                    Log.d(TAG, "Searching for flag...");
                    // Bytes are dropped here until a flag arrives.
                    break;

                case GetData:
                    // is it the escape byte?
                    if (rxByte == MBP_STRUCTS.MBP_ESCAPE) {
                        // don't add the escape byte, decode the next one
                        rxState = RxStates.GetEscData;
                    } else {
                        // is there room in buffer?
                        if (rxBuffer.getRawLength() < 2052) {
                            // yes, add the current byte to the packet
                            rxBuffer.appendPayload(rxByte);

                            // adjust crc
                            rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, rxByte);
                        } else {
                            // no, packet size exceeded, search for flag
                            Log.d(TAG, "MBP maximum packet size exceeded");
                            // Overflow stops collection; the bytes already gathered stay in
                            // rxBuffer until the next flag runs the length and CRC checks on them.
                            rxState = RxStates.FlagSearch;
                        }
                    }
                    break;

                case GetEscData:
                    // is there room in buffer?
                    if (rxBuffer.getRawLength() < 2052) {
                        // yes, decode the escaped byte
                        rxByte = (byte) (rxByte ^ 0x20);
                        // add the decoded byte to the packet
                        rxBuffer.appendPayload(rxByte);

                        // adjust crc
                        rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, rxByte);
                        rxState = RxStates.GetData;
                    } else {
                        // no, packet size exceeded, search for flag
                        Log.d(TAG, "MBP maximum packet size exceeded");
                        // Overflow stops collection; the bytes already gathered stay in rxBuffer
                        // until the next flag runs the length and CRC checks on them.
                        rxState = RxStates.FlagSearch;
                    }
                    break;

                default:
                    rxState = RxStates.FlagSearch;
                    Log.d(TAG, "Unknown RxState = " + Integer.toString(rxState.rawValue));
                    break;
            }
        }

        return MbpError.Success;
    }

    private MbpError Transmit() {
        // The frame is a flag, then the packet bytes with each flag or escape byte replaced by the
        // escape byte followed by that byte XOR 0x20, then a closing flag. Output goes to
        // BTService in pieces once 2047 bytes collect, so one packet can span several sendMessage
        // calls.
        ByteArrayOutputStream txArray = new ByteArrayOutputStream();

        // put the header flag
        txArray.write(MBP_STRUCTS.MBP_FLAG);

        // clear the last message code of the addressed device
        for (MbpDevice dev : allDevices) {
            // Clearing the addressed device's last message code keeps a response received before
            // this send from matching the next MessageWait.
            if (txBuffer.getAddress() == dev.address) {
                dev.lastRxMsgCode = -1;
                break;
            }
        }

        // Covers only the used part of txBuffer; a null result returns Timeout without sending
        // anything.
        ByteBuffer txBufferSegment = MBP_STRUCTS.subByteBufferOf(txBuffer.getRawBuffer(), 0, txBuffer.getRawLength());
        if (txBufferSegment == null)
            return MbpError.Timeout;

        // process each byte in the buffer
        for (byte txByte : txBufferSegment.array()) {
            // check for escape requirement
            if (txByte == MBP_STRUCTS.MBP_FLAG || txByte == MBP_STRUCTS.MBP_ESCAPE) {
                // put escape indicator
                txArray.write(MBP_STRUCTS.MBP_ESCAPE);
                // send when the buffer is full
                if (txArray.size() >= 2047) {
                    // This size check sits between the escape byte and its transformed byte, so
                    // the pair may go out in separate sendMessage calls.
                    mBTService.sendMessage(ByteBuffer.wrap(txArray.toByteArray()));
                    txArray.reset();
                }

                // convert the byte
                txArray.write(txByte ^ 0x20);
            } else {
                txArray.write(txByte);
            }

            // send when the buffer is full
            if (txArray.size() >= 2047) {
                mBTService.sendMessage(ByteBuffer.wrap(txArray.toByteArray()));
                txArray.reset();
            }
        }

        // put the footer flag
        txArray.write(MBP_STRUCTS.MBP_FLAG);
        // The closing flag is always sent, even when it is the only byte left after the chunked
        // sends.
        mBTService.sendMessage(ByteBuffer.wrap(txArray.toByteArray()));

        return MbpError.Success;
    }

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Helpers">

    private void ResetLastRxValid(MbpDevice device) {
        // Clears the received flag and the ack before a request, so MessageWait and the ack checks
        // only see a response that arrives afterwards.
        device.msgReceived = false;
        device.ack = 0;
    }

    void ResetRxBuffer() {
        // Only the packet buffer is reset; rxState and rxBufferCrc keep their values.
        this.rxBuffer.reset();
    }

    /**
     * Builds the packet as protocol byte, address, message type and optional payload, appends the
     * FCS-16 of those bytes low byte first, and transmits it. When the link is down it returns
     * Disconnected without touching txBuffer; otherwise it returns Transmit's result.
     */
    private MbpError Encapsulate(byte msgType, ByteBuffer payload, MbpDevice device) {
        short crc;
        byte lowByte;
        byte addr = device.address;
        // The protocol follows the device's inBootMode flag at the moment of sending.
        byte protocol = device.getProtocol();

        // is the device connected?
        if (!mBTService.isConnected()) {
            Log.e(TAG, "Not connected, Encapsulate failed.");
            return MbpError.Disconnected;
        }

        // build the packet, the ordering is critical
        txBuffer.reset();
        txBuffer.setProtocolType(protocol);
        txBuffer.setAddress(addr);
        txBuffer.setMessageType(msgType);
        // copy the payload to the txBuffer
        if (payload != null)
            txBuffer.setPayload(payload);

        // generate and append the CRC, 2 bytes
        crc = FCS16.fcs16_Add(txBuffer.getRawBuffer());
        // low byte goes in first
        lowByte = (byte) FCS16.LOWBYTE(crc);
        txBuffer.appendPayload(lowByte);
        // high byte goes in second
        txBuffer.appendPayload((byte) FCS16.HIGHBYTE(crc));

        // transmit the txBuffer
        return Transmit();
    }

    /**
     * Polls about every millisecond until the deadline. The first response for this device ends
     * the wait: a matching code gives Success, and any other code gives Timeout at once. A dropped
     * link gives Disconnected. The ack is not checked here, so callers test device.ack themselves.
     * The flags persist until the next ResetLastRxValid, so repeating a wait without a new send
     * returns the same result immediately.
     */
    MbpError MessageWait(byte responseMsgCode, int waitMs, MbpDevice device) {
        // start timer
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.MILLISECOND, waitMs);

        Calendar now = Calendar.getInstance();
        boolean timeout = true;
        while (now.before(expires)) {
            if (device.msgReceived) {
                if (device.lastRxMsgCode == responseMsgCode) {
                    timeout = false;
                    // Elapsed time is the wait minus the time left; with a 5000 ms wait and 4880
                    // ms left, it logs 120 ms.
                    Log.d(TAG, "Received expected response " + Integer.toHexString(responseMsgCode & 0xff) + " in " + (waitMs - (expires.getTimeInMillis() - now.getTimeInMillis())) + "ms");
                } else {
                    Log.w(TAG, "lastRxMsgCode = " + device.lastRxMsgCode + ", expectedResp = " + responseMsgCode);
                }
                // a response arrived, expected or not
                break;
            } else if (!mBTService.isConnected()) {
                return MbpError.Disconnected;
            }

            now = Calendar.getInstance();
            SystemClock.sleep(1);
        }
        if (timeout) {
            Log.w(TAG, "Failed to receive expected response " + Integer.toHexString(responseMsgCode & 0xff) + " in " + waitMs + " ms");
        }

        return timeout ? MbpError.Timeout : MbpError.Success;
    }

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="PGM">

    private boolean SendEnablePowerOut(byte what) {
        // Returns true on failure: the request could not be sent or no response arrived within 5
        // s. The one-byte payload carries the requested output state.
        Log.i(TAG, "SendEnablePowerOut state " + what);

        // build the device payload
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        payload.put(what);

        ResetLastRxValid(PGMDevice);

        // send the txBuffer
        if (Encapsulate(MBP_STRUCTS.MBPPGM_ENABLEPWROUT, payload, PGMDevice) != MbpError.Success ||
                MessageWait(MBP_STRUCTS.MBPPGM_ENABLEPWROUT_RESP, 5000, PGMDevice) != MbpError.Success)
            return true;
        else
            return false;
    }

    // </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Flash reading/writing">

    private MbpError WriteFlash(int address, int size, ByteBuffer buffer, boolean report, MbpDevice device) {
        // Writes size bytes from buffer to flash in chunks of at most 768 bytes; each chunk must
        // get MBP_WRITEFLASH_RESP within 20 s with a nonzero ack. attempts counts failures over
        // the whole transfer and is reset only after a reconnect, so five failures end the write
        // with Timeout. For example, size 2000 is sent as 768, 768 and 464 bytes.
        int pos = 0;
        int remaining;
        int attempts = 0;
        int maxData = 768;

        // write until complete or max retries
        remaining = size;
        final Calendar writeStarted = Calendar.getInstance();
        while (remaining > 0 && attempts < 5) {
            int dataRequested = maxData;
            if (maxData > remaining)
                dataRequested = remaining;
            {
                Calendar now = Calendar.getInstance();
                // progress = fraction that's been written
                float progress = (1.0f - (float) remaining / size) % 100;
                long elapsedMs = now.getTimeInMillis() - writeStarted.getTimeInMillis();
                elapsedMs /= 1000;
                Log.i(TAG, String.format(Locale.ENGLISH, "\tWriting flash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d",
                        address, 100f * progress, elapsedMs / 3600, (elapsedMs / 60) % 60, elapsedMs % 60, (now.getTimeInMillis() - writeStarted.getTimeInMillis()) % 1000));
                // notify busy dialog of progress
                if (report) {
                    String progressText = "Sending ";
                    // The text names the programmer type and the bundled version that matches it,
                    // or the RMU1ER and its bundled version.
                    if (device == PGMDevice) {
                        progressText += MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware File v" +
                                String.format(Locale.ENGLISH, "%.02f", (BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU1PGM) ? rmu1PgmFwHeader.version / 100.0 : rmu123PgmFwHeader.version / 100.0);
                        BusyScreen.update(progressText, 60, progress);
                    } else if (device == RMU1Device) {
                        progressText += device.name + " Firmware File v" + String.format(Locale.ENGLISH, "%.02f", (float) RMU1ER_FIRMWARE_CURRENT() / 100.0);
                        BusyScreen.update(progressText, 60, progress);
                    }
                }
            }
            // The chunk is cut from pos and does not advance until its write is acknowledged, so a
            // retry resends the same bytes.
            ByteBuffer dataBuffer = MBP_STRUCTS.subByteBufferOf(buffer, pos, dataRequested);
            // check for connectivity
            if (!mBTService.isConnected()) {
                BusyScreen.update(MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " disconnected, attempting to reconnect...", 12);
                SystemClock.sleep(10000);
                Log.w(TAG, "Disconnected during WriteDF, reconnecting...");
                mBTService.connect(mBTService.getAddress(), 1);

                // try to reconnect for 1 minute then bail
                for (int i = 60000; i > 0 && !mBTService.isConnected(); i = i - 5000) {
                    SystemClock.sleep(5000);
                }

                if (!mBTService.isConnected()) {
                    mBTService.connectTrials = -1;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                } else {
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                    attempts = 0;
                    continue;
                }
            }
            // A failed send counts as an attempt here only once attempts has reached 4; at lower
            // counts the code goes on to the response wait below, which then counts the failure.
            if (SendWriteFlash(address, dataBuffer, device) != MbpError.Success && attempts >= 5 - 1)
            {
                // send failed and we've run out of retries, increment attempts
                ++attempts;
                continue;
            }
            // wait for the write response
            if (MessageWait(MBP_STRUCTS.MBP_WRITEFLASH_RESP, 20000, device) != MbpError.Success
                    // didn't get the response
                    || device.ack == 0) { // didn't get a good response
                ++attempts;
                continue;
            }

            // good response, advance the position and iterate again
            address += dataRequested;
            remaining -= dataRequested;
            pos += dataRequested;
        }

        // Success requires remaining to reach 0 with fewer than five failures; a reconnect failure
        // has already returned Disconnected.
        return (attempts >= 5) ? MbpError.Timeout : MbpError.Success;
    }

    private MbpError SendEraseFlash(int address, int size, MbpDevice device) {
        // The payload is two 4-byte fields from intToBytes, the start address and then the length;
        // only the send result is returned, and the caller waits for the response.
        ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        payload.put(MBP_STRUCTS.intToBytes(address));
        payload.put(MBP_STRUCTS.intToBytes(size));

        ResetLastRxValid(device);
        // send the txBuffer
        return (Encapsulate(MBP_STRUCTS.MBP_ERASEFLASH, payload, device));
    }

    /**
     * Chunks over 2040 bytes return SizeMismatch without sending, which keeps the 8-byte header
     * plus data within 2048 bytes.
     */
    private MbpError SendWriteFlash(int address, ByteBuffer buffer, MbpDevice device) {
        // Check the buffer size
        if (buffer.limit() > 2040)
            return MbpError.SizeMismatch;

        ByteBuffer payload = ByteBuffer.allocate(8 + buffer.limit());

        payload.put(MBP_STRUCTS.intToBytes(address)); // start address
        payload.put(MBP_STRUCTS.intToBytes(buffer.limit())); // length

        // add the user data
        ((Buffer) buffer).position(0);
        payload.put(buffer);

        ResetLastRxValid(device);

        // send the txBuffer
        return (Encapsulate(MBP_STRUCTS.MBP_WRITEFLASH, payload, device));
    }

    /**
     * Like WriteFlash, but remaining is rounded up to a multiple of 4 on each pass, each chunk
     * waits only 5 s for MBP_WRITEDF_RESP, and attempts resets after every acknowledged chunk.
     * Only five consecutive failures therefore end the transfer. Progress is always shown under
     * feedbackMsg.
     */
    private MbpError WriteDataFlash(int address, int size, ByteBuffer buffer, String feedbackMsg, MbpDevice device) {
        int pos = 0;
        int remaining;
        int attempts = 0;
        int maxData = 768;

        // write until complete or max retries
        remaining = size;
        final int startAddress = address;
        final Calendar writeStarted = Calendar.getInstance();
        while (remaining > 0 && attempts < 5) {
            // 4 byte align the remaining bytes
            if ((remaining & 3) > 0)
            {
                // Clearing the low two bits and adding 4 rounds up, and the mask also clears the
                // sign bit; 1001 becomes 1004, so with 768-byte chunks a 1001-byte image goes out
                // as 768 and then 236 bytes.
                remaining &= 0x7ffffffc;
                remaining += 4;
            }
            // this is the amount of data to be sent in this loop iteration
            int dataRequested = maxData;
            if (maxData > remaining)
                dataRequested = remaining;
            float progress;
            {
                Calendar now = Calendar.getInstance();
                // progress = fraction that's been written
                progress = (1.0f - (float) remaining / size) % 100;
                long elapsedMs = now.getTimeInMillis() - writeStarted.getTimeInMillis();
                elapsedMs /= 1000;
                // The last value logged is the throughput in KiB per second since the first chunk:
                // bytes written divided by whole elapsed seconds times 1024.
                Log.i(TAG, String.format(Locale.ENGLISH, "\tWriting dataflash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d @ %.02f",
                        address, 100f * progress, elapsedMs / 3600, (elapsedMs / 60) % 60, elapsedMs % 60, (now.getTimeInMillis() - writeStarted.getTimeInMillis()) % 1000, (address - startAddress) / ((float) elapsedMs * 1024)));
                // progress
                BusyScreen.update(feedbackMsg, 180, progress);

            }
            ByteBuffer dataBuffer = MBP_STRUCTS.subByteBufferOf(buffer, pos, dataRequested);
            // check for connectivity
            if (!mBTService.isConnected()) {
                // The progress bar keeps its value while the reconnect message is shown.
                BusyScreen.update(60, progress);
                BusyScreen.update(MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " disconnected, attempting to reconnect...", 12);
                SystemClock.sleep(10000);
                Log.w(TAG, "Disconnected during WriteDF, reconnecting...");
                mBTService.connect(mBTService.getAddress(), 1);

                // try to reconnect for 1 minute then bail
                for (int i = 60000; i > 0 && !mBTService.isConnected(); i = i - 5000) {
                    SystemClock.sleep(5000);
                }

                if (!mBTService.isConnected()) {
                    mBTService.connectTrials = -1;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                } else {
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                    attempts = 0;
                    continue;
                }
            }
            // A failed send counts as an attempt here only once attempts has reached 4; at lower
            // counts the 5 s response wait below counts the failure.
            if (SendWriteDataFlash(address, dataBuffer, device) != MbpError.Success && attempts >= 5 - 1)
            {
                // send failed and we've run out of retries, increment attempts
                ++attempts;
                continue;
            }
            // wait for the write response
            if (MessageWait(MBP_STRUCTS.MBP_WRITEDF_RESP, 5000, device) != MbpError.Success
                    // didn't get the response
                    || device.ack == 0) { // didn't get a good response
                ++attempts;
                continue;
            }

            // good response, advance the position and iterate again
            address += dataRequested;
            remaining -= dataRequested;
            pos += dataRequested;
            // A good chunk clears the failure count, so the five-try limit applies to consecutive
            // failures only.
            attempts = 0;
        }

        return (attempts >= 5) ? MbpError.Timeout : MbpError.Success;
    }

    private MbpError SendEraseDataFlash(int address, int size, int series, MbpDevice device) {
        // The payload is three 4-byte fields from intToBytes: the start address, the length and
        // the series value; only the send result is returned.
        ByteBuffer payload = ByteBuffer.allocate(12);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        payload.put(MBP_STRUCTS.intToBytes(address));
        payload.put(MBP_STRUCTS.intToBytes(size));
        payload.put(MBP_STRUCTS.intToBytes(series));

        ResetLastRxValid(device);
        // send the txBuffer
        return (Encapsulate(MBP_STRUCTS.MBP_ERASEDF, payload, device));
    }

    /**
     * Dataflash chunks are capped at 2032 bytes; larger ones return SizeMismatch without sending
     * anything.
     */
    private MbpError SendWriteDataFlash(int address, ByteBuffer buffer, MbpDevice device) {
        // Check the buffer size
        if (buffer.limit() > 2032)
            return MbpError.SizeMismatch;

        ByteBuffer payload = ByteBuffer.allocate(8 + buffer.limit());

        payload.put(MBP_STRUCTS.intToBytes(address)); // start address
        payload.put(MBP_STRUCTS.intToBytes(buffer.limit())); // length

        // add the user data
        ((Buffer) buffer).position(0);
        payload.put(buffer);

        ResetLastRxValid(device);

        // send the txBuffer
        return (Encapsulate(MBP_STRUCTS.MBP_WRITEDF, payload, device));
    }

    /**
     * Sends a one-byte flag, 1 or 0, and returns true when no response arrives after three tries.
     * Results appear in rmu1Status through DispatchPacket.
     */
    private boolean SendGetLE910NVMInfo(boolean useNewVersionFirst) {
        byte bytes[] = new byte[1];
        bytes[0] = (byte) (useNewVersionFirst ? 1 : 0);
        return (SendWaitGenericBuffer(MBP_STRUCTS.MBP_GETLE910NVMAPPINFO, ByteBuffer.wrap(bytes), RMU1Device));
    }

    /**
     * Reads size bytes from device EEPROM in requests of at most 1024 bytes, for example 1024 and
     * then 476 for size 1500. DispatchPacket appends each response payload after the ack byte to
     * device.dataBuffer. Success needs fewer than five failed requests and a collected length
     * exactly equal to size; a dropped link returns Disconnected at once.
     */
    private MbpError ReadEeprom(int address, int size, MbpDevice device) {
        int retries = 0;
        int dataRequested;
        int remaining = size;

        // prep the device data buffer
        ((Buffer) device.dataBuffer).clear();

        while (remaining > 0 && retries < 5) {
            // data to be read this loop iteration
            dataRequested = 1024;
            if (dataRequested > remaining)
                dataRequested = remaining;

            // check for connectivity
            if (!mBTService.isConnected())
                return MbpError.Disconnected;

            // send the readEEPROM and wait for its response
            if (SendReadEEPROM(address, dataRequested, device) != MbpError.Success
                    || MessageWait(MBP_STRUCTS.MBP_READEEPROM_RESP, 10000, device) != MbpError.Success  // didn't get the response
                    || device.ack == 0)  // didn't get a good response
            {
                ++retries;
                continue;
            }

            // good response, advance the position and iterate again
            address += dataRequested;
            remaining -= dataRequested;
        }

        // Catches responses that carried more or fewer bytes than requested, as well as any other
        // payload DispatchPacket appended to dataBuffer during the read, such as a boot-mode ping
        // response.
        if (device.dataBuffer.position() != size) // Received EEPROM size is different from requested EEPROM size
        {
            Log.e(TAG, "databuffer position " + device.dataBuffer.position() + " != size " + size);
            return MbpError.Eeprom;
        }
        if (retries >= 5) {
            Log.d(TAG, "Unable to receive EEPROM from RMU1");
            return MbpError.Eeprom;
        }

        return MbpError.Success; // all is well
    }

    private MbpError SendReadEEPROM(int address, int size, MbpDevice device) {
        // The payload is two 4-byte fields from intToBytes, the start address and the byte count;
        // only the send result is returned.
        ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        payload.put(MBP_STRUCTS.intToBytes(address)); // starting address
        payload.put(MBP_STRUCTS.intToBytes(size)); // length of data

        ResetLastRxValid(device);
        // send the txBuffer
        return (Encapsulate(MBP_STRUCTS.MBP_READEEPROM, payload, device));
    }

    /**
     * Chunks with a limit over 2040 bytes return SizeMismatch. The length field and the payload
     * size come from the chunk's capacity, and the data is copied from position 0.
     */
    private MbpError SendWriteEEPROM(int address, ByteBuffer buffer, MbpDevice device) {
        // Check the buffer size
        if (buffer.limit() > 2040)
            return MbpError.SizeMismatch;

        ByteBuffer payload = ByteBuffer.allocate(8 + buffer.capacity());

        payload.put(MBP_STRUCTS.intToBytes(address)); // starting address
        payload.put(MBP_STRUCTS.intToBytes(buffer.capacity())); // length of data

        ((Buffer) buffer).position(0);
        payload.put(buffer); // the data packet
        ResetLastRxValid(device);

        // send the txBuffer
        return Encapsulate(MBP_STRUCTS.MBP_WRITEEEPROM, payload, device);
    }

    /**
     * Sends a command with no payload after clearing the device's response flags; the caller does
     * the waiting.
     */
    MbpError SendGeneric(byte commandCode, MbpDevice dev) {
        ResetLastRxValid(dev);
        // send the command, 0 data length
        return Encapsulate(commandCode, null, dev);
    }

    /**
     * Rejects a buffer whose position is beyond 2048 with SizeMismatch, after the device flags
     * have already been cleared.
     */
    private MbpError SendGenericBuffer(byte commandCode, ByteBuffer data, MbpDevice dev) {
        ResetLastRxValid(dev);
        // send the command and data
        if (data.position() > 2048)
            return MbpError.SizeMismatch;

        return Encapsulate(commandCode, data, dev);
    }

    /**
     * Uses its own non-daemon Timer, separate from mMbpQueue, to animate an estimated install
     * time: 5 s plus 1 s per 10000 payload bytes, so a 45000-byte image gives 9 s. Once that time
     * has passed it stops the busy screen, starts a 20-unit scan and cancels the timer.
     */
    void PgmShowFirmwareLoading() {
        final Timer rebootQueue = new Timer();
        rebootQueue.schedule(new TimerTask() {
            @Override
            public void run() {
                // estimated install time: 5 seconds plus 1 second per 10000 bytes
                final int installTime = 5 + (((BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU1PGM) ? rmu1PgmFwHeader : rmu123PgmFwHeader).length / 10000);
                Log.d(TAG, "installTime=" + installTime);
                // start a timer to update the BusyScreen
                final Calendar startTime = Calendar.getInstance();
                TimerTask updateTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Milliseconds since the estimate started; the progress fraction is this
                        // value divided by the estimated total.
                        long now = Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis();
                        if (now < installTime * 1000L) {
                            // update the progress
                            BusyScreen.update(MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " loading new Firmware...", 5, now / (installTime * 1000.0f));
                        } else {
                            // The final step runs as its own task 100 ms later, and the repeating
                            // task cancels itself so that no further progress updates are sent.
                            rebootQueue.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    BusyScreen.stop();
                                    mBTService.startScanning(20);
                                    rebootQueue.cancel();
                                }
                            }, 100);

                            // cancel this task
                            cancel();
                        }
                    }
                };
                // Progress updates start after 500 ms and repeat every 100 ms.
                rebootQueue.scheduleAtFixedRate(updateTask, 500, 100);
            }
        }, 0);
    }

    /**
     * Same estimated-time display for the RMU1ER: 5 s plus 1 s per 10000 payload bytes. After that
     * it clears updatingFw and either starts the radio firmware update or queues the initial read.
     */
    private void ShowRmu1FirmwareLoading() {
        final Timer rebootQueue = new Timer();
        rebootQueue.schedule(new TimerTask() {
            @Override
            public void run() {
                // estimated install time: 5 seconds plus 1 second per 10000 bytes
                final int installTime = 5 + (rmu1ERFwHeader.length / 10000);
                Log.d(TAG, "installTime=" + installTime);
                final Calendar startTime = Calendar.getInstance();
                TimerTask updateTask = new TimerTask() {
                    @Override
                    public void run() {
                        long now = Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis();
                        if (now < installTime * 1000L) {
                            // update the progress
                            BusyScreen.update("RMU1ER loading new Firmware...", 5, now / (installTime * 1000.0f));
                        } else {
                            // schedule the radio update or InitialRead
                            rebootQueue.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Must be cleared before InitialReadTask, which does nothing
                                    // while a firmware update is flagged.
                                    updatingFw = false;
                                    if (Le910NeedsUpdate())
                                        Le910UpdateFirmware(true);
                                    else
                                        InitialReadTask();
                                    rebootQueue.cancel();
                                }
                            }, 200);

                            // cancel this task
                            cancel();
                        }
                    }
                };
                rebootQueue.scheduleAtFixedRate(updateTask, 500, 100);
            }
        }, 0);
    }

    // </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Dispatch">

    private MbpError DispatchPacket() {
        // Routes each frame by address and protocol to the RMU1ER bootloader, the RMU1ER
        // application or the programmer; any other pair is ignored and sets no flag. Each branch
        // records the message type and the ack byte, and decodes the rest of the payload into
        // rmu1Status or the device's dataBuffer. It then broadcasts new values and sets
        // msgReceived last, so a waiting MessageWait sees the decoded fields.
        Log.d(TAG, "Dispatching packet: ln=" + rxBuffer.getRawLength() +
                ", addr=0x" + Integer.toHexString(rxBuffer.getAddress()) +
                ", prt=0x" + Integer.toHexString(rxBuffer.getProtocolType()) +
                ", msgType=0x" + Integer.toHexString(rxBuffer.getMessageType() & 0xff));

        // flip turns the appended payload into a readable buffer starting at position 0 whose
        // limit is the end of the data.
        ByteBuffer plb = rxBuffer.getPayload();
        ((Buffer) plb).flip();
        plb.order(ByteOrder.LITTLE_ENDIAN);

        if (rxBuffer.getAddress() == RMU1Device.address &&
                rxBuffer.getProtocolType() == RMU1Device.bootProtocol) {
            // RMU1ER bootloader
            RMU1Device.inBootMode = true;
            RMU1Device.lastRxMsgCode = rxBuffer.getMessageType();
            // Reading the ack byte moves the position to 1, so each field below is parsed from the
            // byte after it; an empty payload throws BufferUnderflowException here.
            RMU1Device.ack = plb.get();
            // the acknowledge byte is at position 0
            switch (RMU1Device.lastRxMsgCode) {
                case MBP_STRUCTS.MBP_PING_RESP:
                case MBP_STRUCTS.MBP_GETVERSION_RESP:
                    // Version, board type and options come first; the case then falls through and
                    // appends the remaining bytes to dataBuffer like a read response.
                    MBP_STRUCTS.rmu1Status.bootAppVersion = plb.getShort();
                    MBP_STRUCTS.rmu1Status.bootBoardType = plb.get();
                    MBP_STRUCTS.rmu1Status.bootOptions = plb.get();
                    // fall through, keep the rest of the data
                case MBP_STRUCTS.MBP_READEEPROM_RESP:
                    RMU1Device.dataBuffer.put(plb);
                    break;

                case MBP_STRUCTS.MBP_WRITEEEPROM_RESP:
                case MBP_STRUCTS.MBP_ERASEFLASH_RESP:
                case MBP_STRUCTS.MBP_WRITEFLASH_RESP:
                case MBP_STRUCTS.MBP_ERASEDF_RESP:
                case MBP_STRUCTS.MBP_WRITEDF_RESP:
                case MBP_STRUCTS.MBP_REBOOT_RESP:
                case MBP_STRUCTS.MBP_LOCKINBOOT_RESP:
                    break;

                case MBP_STRUCTS.MBP_READFLASH_RESP:
                    RMU1Device.dataBuffer.put(plb);
                    break;

                case MBP_STRUCTS.MBP_READDF_RESP:
                    RMU1Device.dataBuffer.put(plb);
                    break;

                case MBP_STRUCTS.MBP_GETAPPINFO_RESP:
                    MBP_STRUCTS.rmu1Status.appValid = plb.get();
                    MBP_STRUCTS.rmu1Status.appVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.appChecksum = plb.getInt();
                    break;

                default:
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            // mark the message now as processed
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MbpError.Success);

            // Set only after decoding and the broadcast, so MessageWait returns only once
            // rmu1Status is up to date.
            RMU1Device.msgReceived = true;
        } else if (rxBuffer.getAddress() == RMU1Device.address &&
                rxBuffer.getProtocolType() == RMU1Device.appProtocol) {
            // RMU1ER application
            RMU1Device.inBootMode = false;
            RMU1Device.lastRxMsgCode = rxBuffer.getMessageType();
            RMU1Device.ack = plb.get();
            // the acknowledge byte is at position 0
            switch (RMU1Device.lastRxMsgCode) {
                // Parsed only if the stored application version is at least 103 and the stored
                // radio type is cellular, so those values must come from an earlier ping or
                // version response; otherwise the module fields stay unchanged.
                case -88:
                    // LE910 firmware info, only from firmware 1.03 with a cellular radio
                    if (MBP_STRUCTS.rmu1Status.appVersion >= 103 &&
                            MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_CELLULAR) {
                        MBP_STRUCTS.rmu1Status.le910AppValid = plb.get() != 0;
                        MBP_STRUCTS.rmu1Status.le910AppVersion = plb.getInt();
                        MBP_STRUCTS.rmu1Status.le910Checksum = plb.getInt();
                        MBP_STRUCTS.rmu1Status.le910Length = plb.getInt();
                    }
                    break;

                case MBP_STRUCTS.MBP_DEBUGINFO_RESP:
                    break;

                case MBP_STRUCTS.MBP_PING_RESP:
                case MBP_STRUCTS.MBP_GETVERSION_RESP:
                    // Fields are read in this exact order and width, little-endian; any change in
                    // order or width shifts every field after it.
                    MBP_STRUCTS.rmu1Status.appVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.bootVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.serialNumber = plb.getInt();
                    MBP_STRUCTS.rmu1Status.paramVersion = plb.get();
                    MBP_STRUCTS.rmu1Status.storageUsedBytes = plb.getInt();
                    MBP_STRUCTS.rmu1Status.storageTotalBytes = plb.getInt();
                    MBP_STRUCTS.rmu1Status.hwVersion = plb.get();
                    MBP_STRUCTS.rmu1Status.radioType = plb.get();
                    MBP_STRUCTS.rmu1Status.runTimeSeconds = plb.getInt();
                    MBP_STRUCTS.rmu1Status.optionTypes = plb.get();
                    break;

                case MBP_STRUCTS.MBP_READEEPROM_RESP:
                case MBP_STRUCTS.MBP_READFLASH_RESP:
                case MBP_STRUCTS.MBP_READDF_RESP:
                    RMU1Device.dataBuffer.put(plb);
                    break;

                case MBP_STRUCTS.MBP_WRITEEEPROM_RESP:
                case MBP_STRUCTS.MBP_ERASEFLASH_RESP:
                case MBP_STRUCTS.MBP_WRITEFLASH_RESP:
                case MBP_STRUCTS.MBP_ERASEDF_RESP:
                case MBP_STRUCTS.MBP_WRITEDF_RESP:
                case MBP_STRUCTS.MBP_LOCKINBOOT_RESP:
                case MBP_STRUCTS.MBP_POWERDOWN_RESP:
                    break;

                case MBP_STRUCTS.MBP_REBOOT_RESP:
                    // reboot response
                    BusyScreen.update("Rebooting...", 60);
                    // The rebooted broadcast is queued on mMbpQueue with a 4 s delay, so it also
                    // waits behind any task that is still running there.
                    mMbpQueue.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_REBOOTED);
                        }
                    }, 4000);
                    break;

                case MBP_STRUCTS.MBP_GETAPPINFO_RESP:
                    MBP_STRUCTS.rmu1Status.appValid = plb.get();
                    MBP_STRUCTS.rmu1Status.appVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.appChecksum = plb.getInt();
                    break;

                case MBP_STRUCTS.MBP_GETGPSINFO_RESP:
                    MBP_STRUCTS.rmu1Status.gpsInfo.parse(plb);
                    break;

                case MBP_STRUCTS.MBP_GETBATTERYINFO_RESP:
                    MBP_STRUCTS.rmu1Status.batteryVolts = plb.getFloat();
                    MBP_STRUCTS.rmu1Status.batteryTemperature = plb.getFloat();
                    break;

                case MBP_STRUCTS.MBP_GETFAULTS_RESP:
                    MBP_STRUCTS.rmu1Status.faults = plb.getInt();
                    MBP_STRUCTS.rmu1Status.faultHistory.parse(plb);
                    break;

                case MBP_STRUCTS.MBP_GETALLINPUTS_RESP:
                    // Six 16-bit input port values.
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.inputPorts[i] = plb.getShort();
                    break;

                case MBP_STRUCTS.MBP_SETPORTOUTPUT_RESP:
                case MBP_STRUCTS.MBP_SETGPSPWR_RESP:
                case MBP_STRUCTS.MBP_SETRTC_RESP:
                case MBP_STRUCTS.MBP_CLEARSTORAGESTART_RESP:
                case MBP_STRUCTS.MBP_SETSERIAL_RESP:
                case MBP_STRUCTS.MBP_SETINPUTRANGE_RESP:
                case MBP_STRUCTS.MBP_READRAWANALOG_RESP:
                case MBP_STRUCTS.MBP_READSCALEDANALOG_RESP:
                case MBP_STRUCTS.MBP_CLEARFAULTHISTORY_RESP:
                case MBP_STRUCTS.MBP_STARTCONV_RESP:
                case MBP_STRUCTS.MBP_TESTTX_RESP:
                case MBP_STRUCTS.MBP_READRAWADC_RESP:
                case MBP_STRUCTS.MBP_SETMFGLOCKS_RESP:
                case MBP_STRUCTS.MBP_SETRADIOTEST_RESP:
                case MBP_STRUCTS.MBP_SETRADIOPWR_RESP:
                    break;

                case MBP_STRUCTS.MBP_GETRTC_RESP:
                    MBP_STRUCTS.rmu1Status.rtcTime = plb.getInt();
                    break;

                case MBP_STRUCTS.MBP_CLEARSTORAGESTATUS_RESP:
                    MBP_STRUCTS.rmu1Status.storageClearBusy = plb.get();
                    MBP_STRUCTS.rmu1Status.storageClearPercent = plb.get();
                    MBP_STRUCTS.rmu1Status.storageClearFailure = plb.get();
                    break;

                case MBP_STRUCTS.MBP_GETREADINGS_RESP:
                    // slot readings
                    MBP_STRUCTS.rmu1Status.slotReadingsBusy = plb.get();
                    for (int i = 0; i < 6; ++i)
                        MBP_STRUCTS.rmu1Status.slotReadings[i] = plb.getFloat();
                    for (int i = 0; i < 6; ++i)
                        MBP_STRUCTS.rmu1Status.slotDisabled[i] = plb.get();
                    for (int i = 0; i < 6; ++i)
                        MBP_STRUCTS.rmu1Status.slotOverPos[i] = plb.get();
                    for (int i = 0; i < 6; ++i)
                        MBP_STRUCTS.rmu1Status.slotOverNeg[i] = plb.get();
                    for (int i = 0; i < 6; ++i)
                        MBP_STRUCTS.rmu1Status.slotLimitEnabled[i] = plb.get();
                    for (int i = 0; i < 6; ++i)
                        MBP_STRUCTS.rmu1Status.slotLimitViolation[i] = plb.get();
                    // This extra broadcast tells listeners that slot readings changed, in addition
                    // to the generic one sent after the switch.
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_NEW_READINGS);
                    break;

                case MBP_STRUCTS.MBP_GETLIGHTLEVELS_RESP:
                    // light levels
                    MBP_STRUCTS.rmu1Status.proximityLevel = plb.getShort();
                    MBP_STRUCTS.rmu1Status.ambientLevel = plb.getShort();
                    MBP_STRUCTS.rmu1Status.ambientIrLevel = plb.getShort();
                    break;

                case MBP_STRUCTS.MBP_GETRADIOINFO_RESP:
                    // radio info
                    MBP_STRUCTS.rmu1Status.radioType = plb.get();
                    // Cellular and Iridium radios share the same info parser; any other radio type
                    // leaves the stored info unchanged.
                    switch (MBP_STRUCTS.rmu1Status.radioType) {
                        case MBP_STRUCTS.RADIOTYPE_STX3:
                            MBP_STRUCTS.rmu1Status.stxRadioInfo.parse(plb);
                            break;
                        case MBP_STRUCTS.RADIOTYPE_IRIDIUM:
                        case MBP_STRUCTS.RADIOTYPE_CELLULAR:
                            MBP_STRUCTS.rmu1Status.iridiumRadioInfo.parse(plb);
                            break;
                    }
                    break;

                default:
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }
            // mark the message now as processed
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MbpError.Success);

            RMU1Device.msgReceived = true;
        } else if (rxBuffer.getAddress() == PGMDevice.address &&
                rxBuffer.getProtocolType() == PGMDevice.appProtocol) {
            // programmer
            PGMDevice.lastRxMsgCode = rxBuffer.getMessageType();
            PGMDevice.ack = plb.get();
            // the acknowledge byte is at position 0
            switch (PGMDevice.lastRxMsgCode) {
                case MBP_STRUCTS.MBPPGM_PING_RESP:
                case MBP_STRUCTS.MBPPGM_GETVERSION_RESP:
                    MBP_STRUCTS.rmu1Status.pgmAppVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.pgmBootVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.pgmSerialVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.pgmParamVersion = plb.get();
                    break;

                case MBP_STRUCTS.MBPPGM_READEEPROM_RESP:
                    PGMDevice.dataBuffer.put(plb);
                    break;

                case MBP_STRUCTS.MBPPGM_DEBUGINFO_RESP:
                    // payload is a string
                    Log.d(TAG, String.format("%s", rxBuffer.getRawBuffer().asCharBuffer()));
                    break;

                case MBP_STRUCTS.MBPPGM_READFLASH_RESP:
                    PGMDevice.dataBuffer.put(plb);
                    break;

                case MBP_STRUCTS.MBPPGM_GETAPPINFO_RESP:
                    MBP_STRUCTS.rmu1Status.pgmAppValid = plb.get();
                    MBP_STRUCTS.rmu1Status.pgmAppVersion = plb.getInt();
                    MBP_STRUCTS.rmu1Status.pgmAppChecksum = plb.getInt();
                    break;

                case MBP_STRUCTS.MBPPGM_REBOOT_RESP:
                    // reboot response
                    if (!pairingCodeChanged) {
                        BusyScreen.update("Rebooting...", 60);
                        TimerTask unpair = new TimerTask() {
                            @Override
                            public void run() {
                                mBTService.setStatus(BTService.STATE_REBOOTING);
                                if (updatingFw) {
                                    updatingFw = false;
                                    mBTService.manualDisconnect();
                                } else {
                                    mBTService.manualDisconnect();
                                }
                            }
                        };
                        mMbpQueue.schedule(unpair, 0);
                    } else {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unpair device",
                                "Changing the pairing code caused the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " to forget all of its paired devices.\n\n" +
                                        "Please close this app and open Settings -> Bluetooth " +
                                        "There, please click on the gear icon of the " + mBTService.mDeviceName +
                                        " and then \"Unpair\". \n\nOnce unpaired, return to the app and \"Connect to RMU1\" with your new pairing code.");
                    }
                    break;

                default:
                    break;
            }

            // mark the message now as processed
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MbpError.Success);

            // Set only after decoding and the broadcast, so MessageWait returns only once the
            // programmer fields are stored.
            PGMDevice.msgReceived = true;
        }

        return MbpError.Success;
    }

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Complex Operations">

    void SendWaitGenericTask(final byte commandCode) {
        // Runs SendWaitGeneric on mMbpQueue and reports either an error or a broadcast carrying
        // MBP_COMMAND_PREFIX combined with the command code.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric(commandCode))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(),
                            String.format(Locale.ENGLISH, "Unable to send command 0x%02X", commandCode));
                else
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_COMMAND_PREFIX + commandCode);
            }
        };
        mMbpQueue.schedule(task, 0);
    }

    private boolean SendWaitGeneric(byte commandCode) {
        // Defaults to the RMU1ER.
        return SendWaitGeneric(commandCode, RMU1Device);
    }

    private boolean SendWaitGeneric(byte commandCode, MbpDevice dev) {
        // the response code is the command code with the high bit set
        byte resp = (byte) (commandCode + 128);
        Log.d(TAG, String.format("SendWaitGeneric 0x%02x", commandCode));
        int retries = 0;
        // Three rounds of sending and waiting 5 s each; returns false on the first matching
        // response and true after three misses. The send result is not checked, but MessageWait
        // returns Disconnected at once when the link is down.
        while (retries++ < 3) {
            // send the command
            this.SendGeneric(commandCode, dev);
            // wait for the response
            if (MessageWait(resp, 5000, dev) == MbpError.Success)
                return false; // no errors
        }
        Log.e(TAG, "No response from SendWaitGeneric");
        return true; // no good response after 3 attempts
    }

    private boolean SendWaitGenericBuffer(byte commandCode, ByteBuffer data, MbpDevice dev) {
        // Same retry scheme as SendWaitGeneric, but each round sends the same data buffer again.
        byte resp = (byte) (commandCode + 128);
        int retries = 0;
        while (retries++ < 3) {
            // send the command
            this.SendGenericBuffer(commandCode, data, dev);
            // wait for the response
            if (MessageWait(resp, 5000, dev) == MbpError.Success)
                return false; // no errors
        }
        return true; // no good response after 3 attempts
    }

    // </editor-fold>
// <editor-fold defaultstate="collapsed" desc="RFWConfig actions">

    void PgmSetPairingCode() {
        // Sends the change key and the new pairing code. The command and response codes depend on
        // the programmer type. It then reboots the programmer and removes the phone's bond with
        // it.
        TimerTask setPairingTask = new TimerTask() {
            @Override
            public void run() {
                ByteBuffer databuffer = ByteBuffer.allocate(8);
                databuffer.order(ByteOrder.LITTLE_ENDIAN);

                databuffer.putInt(MBP_STRUCTS.MBP_BT_CHANGE_KEY);
                databuffer.putInt(MBP_STRUCTS.rmu1Status.pgmParamData.bluetoothPairingCode);
                // send the pairing code and value
                if (SendGenericBuffer((BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU123PGM) ? MBP_STRUCTS.MBPRMU123PGM_SETBTPAIRCODE : MBP_STRUCTS.MBPRMU1PGM_SETBTPAIRCODE, databuffer, PGMDevice) != MbpError.Success ||
                        MessageWait((BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU123PGM) ? MBP_STRUCTS.MBPRMU123PGM_SETBTPAIRCODE_RESP : MBP_STRUCTS.MBPRMU1PGM_SETBTPAIRCODE_RESP, 10000, PGMDevice) != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set pairing code");
                    return;
                }

                // Set before the reboot, so that DispatchPacket shows unpair instructions instead
                // of disconnecting when the reboot response arrives.
                pairingCodeChanged = true;

                // reboot the programmer
                if (PgmSendWaitGeneric(MBP_STRUCTS.MBPPGM_REBOOT)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]);
                } else {
                    // remove the bond
                    mBTService.unpair();
                }
                // Cleared on every path after the reboot attempt.
                pairingCodeChanged = false;

            }

        };
        mMbpQueue.schedule(setPairingTask, 0);
    }

    private boolean PgmSendWaitGeneric(byte command) {
        return SendWaitGeneric(command, PGMDevice);
    }

    public MbpError PgmWriteParamData() {
        ByteBuffer payload;

        // clear the CRC before composing
        MBP_STRUCTS.rmu1Status.pgmParamData.crc = 0;
        payload = MBP_STRUCTS.rmu1Status.pgmParamData.compose();

        // The return value is ignored. After a successful round, msgReceived and lastRxMsgCode
        // still hold the version response, so the wait below returns Success at once.
        PgmSendWaitGeneric(MBP_STRUCTS.MBPPGM_GETVERSION);
        if (MessageWait(MBP_STRUCTS.MBPPGM_GETVERSION_RESP, 5000, PGMDevice) != MbpError.Success)
            return MbpError.Timeout;

        // verify param data version
        if (MBP_STRUCTS.rmu1Status.pgmParamData.paramVersion != MBP_STRUCTS.PGM_PARAM_VERSION) {
            Log.d(TAG, "Target pgm param data version is not compatible with this version of RMU1-Config");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Target param data version is not compatible with this version of RMU1-Config");
            return MbpError.ParameterVersion;
        }
        // verify matching versions
        if (MBP_STRUCTS.rmu1Status.pgmAppVersion < RMU1PGM_FIRMWARE_CURRENT()) {
            Log.d(TAG, "Target RMU1PGM firmware version is not current, update before saving parameters");
        }

        return WriteEeprom(MBP_STRUCTS.PGM_PARAM_EEPROM_OFFSET, MBP_STRUCTS.T_PGMPARAM_PARAMETERS.size, payload, PGMDevice);
    }

    /**
     * Composes the RMU1ER parameters, confirms the unit answers a version request and checks the
     * parameter version. It then writes the parameter block to EEPROM. For an STX3 radio the
     * GPS-disable flag is cleared and the payload recomposed first.
     */
    private MbpError WriteParamData() {
        ByteBuffer payload = MBP_STRUCTS.rmu1Status.paramData.compose();
        SendGeneric(MBP_STRUCTS.MBP_GETVERSION, RMU1Device);
        if (MessageWait(MBP_STRUCTS.MBP_GETVERSION_RESP, 5000, RMU1Device) != MbpError.Success)
            return MbpError.Timeout;

        // verify param data version
        if (MBP_STRUCTS.rmu1Status.paramData.paramVersion != MBP_STRUCTS.PARAM_VERSION) {
            Log.d(TAG, "Target param data version is not compatible with this version of RMU1Config");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Target param data version is not compatible with this version of RMU1ER-Config");
            return MbpError.ParameterVersion;
        }
        // verify matching versions
        if (MBP_STRUCTS.rmu1Status.appVersion < RMU1ER_FIRMWARE_CURRENT()) {
            Log.d(TAG, "Target RMU1ER firmware version is not current, update before saving parameters");
        }

        // STX3 radio: clear SYSTEMFLAGS_DISABLE_GPS before writing
        if (MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_STX3)
        {
            MBP_STRUCTS.rmu1Status.paramData.systemFlags &= ~MBP_STRUCTS.SYSTEMFLAGS_DISABLE_GPS;
            // Recomposed because payload was built before the flag changed.
            payload = MBP_STRUCTS.rmu1Status.paramData.compose();
        }

        return WriteEeprom(MBP_STRUCTS.PARAM_PARAM_OFFSET, MBP_STRUCTS.T_PARAM_PARAMETERS.size, payload, RMU1Device);
    }

    private MbpError WriteEeprom(int address, int size, ByteBuffer buffer, MbpDevice device) {
        // Writes size bytes in chunks of at most 2040 bytes, each needing MBP_WRITEEEPROM_RESP
        // within 20 s with a nonzero ack, for example 5000 bytes as 2040, 2040 and 920. retries
        // counts failures over the whole transfer, and five of them end the write with Timeout. A
        // dropped link returns Disconnected at once.
        int pos = 0;
        int retries = 0;
        int dataRequested;

        while (size > 0 && retries < 5) {
            // For the programmer, size is rounded up to a multiple of 4 on every pass; 1001
            // becomes 1004.
            if (device == PGMDevice && (size & 3) > 0) {
                size &= 0x7ffffffc;
                size += 4; // word alignment
            }

            // data to be written this loop iteration
            dataRequested = 2040;
            if (dataRequested > size)
                dataRequested = size;

            ByteBuffer dataBuffer = MBP_STRUCTS.subByteBufferOf(buffer, pos, dataRequested);
            // check for connectivity
            if (!mBTService.isConnected())
                return MbpError.Disconnected;

            // A failed send counts as a retry here only once retries has reached 4; at lower
            // counts the response wait below counts the failure.
            if (SendWriteEEPROM(address, dataBuffer, device) != MbpError.Success &&
                    retries >= 5 - 1)
            {
                // send failed and we've run out of retries
                ++retries;
                continue;
            }
            // wait for the writeEEPROM response
            if (MessageWait(MBP_STRUCTS.MBP_WRITEEEPROM_RESP, 20000, device) != MbpError.Success || // didn't get the response
                    device.ack == 0) // didn't get a good response
            {
                ++retries;
                continue;
            }

            // good response, advance the position and iterate again
            address += dataRequested;
            size -= dataRequested;
            pos += dataRequested;
        }

        return (retries >= 5) ? MbpError.Timeout : MbpError.Success;
    }

    /**
     * Reads the programmer parameter block into PGMDevice.dataBuffer, verifies its CRC and parses
     * it. The result replaces the stored parameters only when its version equals the version
     * already held.
     */
    private MbpError PgmReadParamData() {
        // read the parameters from the PGM EEPROM
        MbpError err = ReadEeprom(MBP_STRUCTS.PGM_PARAM_EEPROM_OFFSET, MBP_STRUCTS.T_PGMPARAM_PARAMETERS.size, PGMDevice);
        if (err != MbpError.Success)
            return err;

        // verify the CRC
        if (!FCS16.fcs16_Verify(PGMDevice.dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }

        // extract param data
        ((Buffer) PGMDevice.dataBuffer).position(0);
        MBP_STRUCTS.T_PGMPARAM_PARAMETERS tempParams = new MBP_STRUCTS.T_PGMPARAM_PARAMETERS(PGMDevice.dataBuffer);

        if (MBP_STRUCTS.rmu1Status.pgmParamData.paramVersion != tempParams.paramVersion) // param data version
        {
            Log.d(TAG, "Parameter version mismatch, " + MBP_STRUCTS.rmu1Status.pgmParamData.paramVersion + " != " + tempParams.paramVersion);
            return MbpError.ParameterVersion;
        }

        MBP_STRUCTS.rmu1Status.pgmParamData = tempParams;

        return MbpError.Success;
    }

    void StartWriteParamData() {
        // Queues a parameter write, retried once, and broadcasts MBP_WRITE_PARAMS on success.
        Log.i(TAG, "StartWriteParamData started");

        TimerTask writeTask = new TimerTask() {
            public void run() {
                Log.i(TAG, "Write Config Data");

                // A failed write is retried once; only a failed retry ends with an error and no
                // success broadcast.
                if (WriteParamData() != MbpError.Success && WriteParamData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to write  Config Data to the RMU1");
                } else {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_WRITE_PARAMS);
                }
            }
        };
        mMbpQueue.schedule(writeTask, 0); // no delay
    }

    void StartReadParamData() {
        // Queues a parameter read, tried twice, followed by battery, faults, radio, clock, GPS and
        // manufacturing data reads in that order. The first failure reports an error and stops, so
        // MBP_READ_PARAMS is broadcast only after every step succeeds.
        Log.i(TAG, "StartReadParamData started");

        TimerTask readTask = new TimerTask() {
            public void run() {
                BusyScreen.update("Reading Config Data", 60);

                Log.i(TAG, "Read Config Data");

                // try twice
                if (ReadParamData() != MbpError.Success && ReadParamData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the RMU1");
                    return;
                }
                Log.i(TAG, "Battery Info");
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETBATTERYINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the RMU1ER");
                    return;
                }
                Log.i(TAG, "Faults Info");
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETFAULTS)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the RMU1ER");
                    return;
                }
                Log.i(TAG, "Radio Info");
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETRADIOINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1ER");
                    return;
                }
                Log.i(TAG, "RTC Info");
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETRTC)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get RTC Info from the RMU1ER");
                    return;
                }
                Log.i(TAG, "Gps Info");
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETGPSINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get GPS Info from the RMU1ER");
                    return;
                }
                Log.i(TAG, "Mfg Data");
                if (ReadMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get MFG Data from the RMU1ER");
                    return;
                }
                Log.i(TAG, "StartReadParamData finished");
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_READ_PARAMS);
            }
        };
        mMbpQueue.schedule(readTask, 0); // no delay

    }

    /**
     * Reads the RMU1ER parameter block, checks its CRC and version, and stores it together with a
     * second copy in originalParamData. It may then apply the current GPS position.
     */
    private MbpError ReadParamData() {
        // read the parameters from the EEPROM
        MbpError err = ReadEeprom(MBP_STRUCTS.PARAM_PARAM_OFFSET, MBP_STRUCTS.T_PARAM_PARAMETERS.size, RMU1Device);
        if (err != MbpError.Success)
            return err;

        // verify the CRC
        if (!FCS16.fcs16_Verify(RMU1Device.dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }

        // extract param data
        ((Buffer) RMU1Device.dataBuffer).position(0);
        MBP_STRUCTS.T_PARAM_PARAMETERS tempParams = new MBP_STRUCTS.T_PARAM_PARAMETERS(RMU1Device.dataBuffer);

        // check version
        if (tempParams.paramVersion != MBP_STRUCTS.PARAM_VERSION) {
            Log.d(TAG, "Parameter version mismatch, 0 != " + tempParams.paramVersion);
            return MbpError.ParameterVersion;
        }
        MBP_STRUCTS.rmu1Status.paramData = tempParams;

        MBP_STRUCTS.rmu1Status.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS(tempParams);

        // if LocationPage not visited yet and AutoSetLocation set and current location is available -> update RF with location
        if (!MBP_STRUCTS.rmu1Status.visitedLocationPage) {
            if (MBP_STRUCTS.rmu1Status.autoSetLocation) {
                if (MBP_STRUCTS.rmu1Status.hasGpsPosition()) {
                    MBP_STRUCTS.rmu1Status.UpdateRfWithLocation(MBP_STRUCTS.rmu1Status.currentLocation.getLatitude(), MBP_STRUCTS.rmu1Status.currentLocation.getLongitude());
                }
            }
        }

        return MbpError.Success;
    }

    /**
     * Pings the RMU1ER, then sends the activation code up to three times. On an accepted code it
     * shows success, queues a parameter write and rereads the manufacturing data. Each retry path
     * counts failed sends and rejected or missing responses alike.
     */
    void SendActivationCode(final OkayScreen okayMessageScreen, final byte[] activationCode) {
        TimerTask activationTask = new TimerTask() {

            public void run() {
                // ping the RMU1
                if (SendWaitGeneric(MBP_STRUCTS.MBP_PING)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping the RMU1ER");
                    return;
                }
                // try sending up to 3 times
                int retry = 0;
                while (retry < 3) {
                    if (SendGenericBuffer(MBP_STRUCTS.MBP_SETMFGLOCKS, ByteBuffer.wrap(activationCode), RMU1Device) != MbpError.Success) {
                        if (++retry == 3) {
                            okayMessageScreen.start("Error", "Error sending activation code to RMU1ER.");
                            return;
                        }
                        continue;
                    }

                    // wait for the response
                    if (MessageWait(MBP_STRUCTS.MBP_SETMFGLOCKS_RESP, 5000, RMU1Device) == MbpError.Success && RMU1Device.ack != 0) {
                        okayMessageScreen.start("Success!", "Activation code accepted");
                        Log.d(TAG, "Activation Code sent successfully");

                        // the activation code also affects the params
                        StartWriteParamData();
                        break;
                    }
                    if (++retry == 3) {
                        okayMessageScreen.start("Error", "RMU1ER rejected activation code. Please try again.");
                        return;
                    }
                }

                if (ReadMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Mfg Data from the RMU1ER");
                }
            }
        };
        mMbpQueue.schedule(activationTask, 0);
    }

    /**
     * Reads the manufacturing block into RMU1Device.dataBuffer, checks its CRC and version, and
     * only then replaces the stored manufacturing data.
     */
    private MbpError ReadMfgData() {
        // read the manufacturing data from the EEPROM
        MbpError err = ReadEeprom(MBP_STRUCTS.EEPROM_MFG_OFFSET, MBP_STRUCTS.T_PARAM_MFGDATA.size, RMU1Device);
        if (err != MbpError.Success)
            return err;

        // verify the CRC
        if (!FCS16.fcs16_Verify(RMU1Device.dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }
        ((Buffer) RMU1Device.dataBuffer).position(0);
        MBP_STRUCTS.T_PARAM_MFGDATA tempParams = new MBP_STRUCTS.T_PARAM_MFGDATA(RMU1Device.dataBuffer);

        if (tempParams.paramVersion != MBP_STRUCTS.PARAM_MFG_VERSION) {
            Log.d(TAG, "Parameter version mismatch, 0 != " + tempParams.paramVersion);
            return MbpError.ParameterVersion;
        }
        MBP_STRUCTS.rmu1Status.mfgData = tempParams;
        return MbpError.Success;
    }

    MbpError ReadCapDetect() {
        // Reads the cap detect block and parses it into rmu1Status without a CRC check, then
        // broadcasts new values with no extra data.
        Log.d(TAG, "ReadCapDetect() START");
        // read the cap detect data from the EEPROM
        MbpError err = ReadEeprom(MBP_STRUCTS.RMU1_PARAM_CAPDETECTPARAM_OFFSET, MBP_STRUCTS.T_PARAM_CAPDETECT.size, RMU1Device);
        if (err != MbpError.Success)
            return err;

        ((Buffer) RMU1Device.dataBuffer).position(0);

        MBP_STRUCTS.rmu1Status.capParam.parse(RMU1Device.dataBuffer);

        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES);

        Log.d(TAG, "ReadCapDetect() END");
        return MbpError.Success;
    }

    MbpError WriteCapDetect() {
        // Writes the composed cap detect parameters to the RMU1ER EEPROM and returns WriteEeprom's
        // result.
        Log.d(TAG, "WriteCapDetect() START");
        // write the cap detect data to the EEPROM
        MbpError err = WriteEeprom(MBP_STRUCTS.RMU1_PARAM_CAPDETECTPARAM_OFFSET, MBP_STRUCTS.T_PARAM_CAPDETECT.size, MBP_STRUCTS.rmu1Status.capParam.compose(), RMU1Device);
        if (err != MbpError.Success)
            return err;
        Log.d(TAG, "WriteCapDetect() END");
        return MbpError.Success;
    }

    MbpError GetLightLevels(byte options) {
        // Sends the one-byte options value and blocks up to 5 s for the light level response,
        // which DispatchPacket stores in rmu1Status.
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.put(options);

        ResetLastRxValid(RMU1Device);
        MbpError err = Encapsulate(MBP_STRUCTS.MBP_GETLIGHTLEVELS, payload, RMU1Device);
        if (err != MbpError.Success)
            return err;

        // wait for the response
        return MessageWait(MBP_STRUCTS.MBP_GETLIGHTLEVELS_RESP, 5000, RMU1Device);
    }

    /**
     * Queues a clock update that sends the current Unix time in seconds; for example 1700000000123
     * ms becomes 1700000000. Epoch milliseconds do not depend on the calendar's time zone.
     */
    void SendSetRtc() {
        TimerTask setClockTask = new TimerTask() {
            public void run() {
                // build the device payload
                ByteBuffer payload = ByteBuffer.allocate(4);
                payload.order(ByteOrder.LITTLE_ENDIAN);

                // get the current time
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                // add the current number of seconds since the epoch
                payload.putInt((int) (now.getTimeInMillis() / 1000));

                ResetLastRxValid(RMU1Device);
                if (Encapsulate(MBP_STRUCTS.MBP_SETRTC, payload, RMU1Device) != MbpError.Success)
                    return;

                // The response result is ignored.
                MessageWait(MBP_STRUCTS.MBP_SETRTC_RESP, 5000, RMU1Device);
            }
        };
        mMbpQueue.schedule(setClockTask, 0);
    }

    /**
     * Returns true on failure: a mode above MBP_MODE_RMU1, a failed send, or no response within 5
     * s.
     */
    private boolean SendSetMode(byte mode) {
        // check if mode is valid before sending
        if (mode > MBP_STRUCTS.MBP_MODE_RMU1) {
            Log.e(TAG, "Illegal mode number");
            return true; // failure
        }

        Log.i(TAG, "PgmSetMode mode " + mode);

        // build the device payload
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        payload.put(mode);

        ResetLastRxValid(PGMDevice);

        // send the txBuffer
        return (Encapsulate(MBP_STRUCTS.MBPPGM_SETMODE, payload, PGMDevice) != MbpError.Success ||
                MessageWait(MBP_STRUCTS.MBPPGM_SETMODE_RESP, 5000, PGMDevice) != MbpError.Success);
    }

    /**
     * Pings and starts a conversion; failures of these two steps are reported, but the task still
     * continues. It then requests readings about every 2 s while the unit reports busy, for up to
     * 30 s, and finally broadcasts MBP_NEW_READINGS.
     */
    void UpdateReadings() {
        BusyScreen.update("Updating Readings", 60);
        TimerTask SendUpdateReadingsTask = new TimerTask() {
            public void run() {
                // ping the RMU1
                if (SendWaitGeneric(MBP_STRUCTS.MBP_PING)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping the RMU1ER");
                }

                if (SendWaitGeneric(MBP_STRUCTS.MBP_STARTCONV)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                }

                BusyScreen.update("Updating Readings", 30);

                // wait up to 30 seconds for the readings to be ready
                Calendar expires = Calendar.getInstance();
                expires.add(Calendar.SECOND, 30);

                // The loop runs while requests succeed. A busy unit before the deadline causes
                // another request; otherwise the task broadcasts and ends, with an error first if
                // the deadline has passed. A failed request leaves the loop and reports an error.
                while (!SendWaitGeneric(MBP_STRUCTS.MBP_GETREADINGS)) {
                    // will give busy screen time to react
                    SystemClock.sleep(2000);
                    // still busy?
                    if (MBP_STRUCTS.rmu1Status.slotReadingsBusy != 0 && Calendar.getInstance().before(expires))
                        continue;

                    if (Calendar.getInstance().after(expires)) {
                        BusyScreen.stop();
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                    }
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_NEW_READINGS);
                    BusyScreen.stop();
                    return;
                }
                // no response
                BusyScreen.stop();
                MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
            }
        }; // timertask

        mMbpQueue.schedule(SendUpdateReadingsTask, 0);
    }

    /**
     * Requests ping, GPS, radio, battery and clock data in order; the first failure reports an
     * error and stops, and only a full pass broadcasts new readings.
     */
    void ReadDetailedStatus() {
        TimerTask detailedReadTask = new TimerTask() {

            public void run() {
                // ping the RMU1
                if (SendWaitGeneric(MBP_STRUCTS.MBP_PING)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETGPSINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETRADIOINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETBATTERYINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETRTC)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_NEW_READINGS);

                // stop the busy screen (if used)
                BusyScreen.stop();
            }
        };

        mMbpQueue.schedule(detailedReadTask, 0);
    }

    /**
     * Resets the local fault history, then clears and rereads faults on the unit. Errors are
     * reported, but MBP_FAULTS_CLEARED is always broadcast.
     */
    void ClearFaults() {
        Log.i(TAG, "ClearFaults Start");

        TimerTask clearFaultsTask = new TimerTask() {
            public void run() {
                // clear fault history structure
                MBP_STRUCTS.rmu1Status.faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();

                if (SendWaitGeneric(MBP_STRUCTS.MBP_CLEARFAULTHISTORY))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Clear Faults on the RMU1ER");

                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETFAULTS))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Get Faults on the RMU1ER");

                Log.i(TAG, "ClearFaults End");

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_FAULTS_CLEARED);
            }
        };

        mMbpQueue.schedule(clearFaultsTask, 0);
    }

    /**
     * Builds the connection sequence. It checks the programmer and, for an RMU123PGM, sets RMU1ER
     * mode and enables the power output. It then detects whether the RMU1ER is in boot or
     * application mode, reads programmer and unit parameters, manufacturing data, cap detect data
     * and status, and finally waits for readings.
     */
    private TimerTask getInitialReadTask() {
        TimerTask initialReadTask = new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Contacting the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType], 60);

                // ensure that the programmer responds
                Log.d(TAG, "InitialRead() start");
                // One ping with a 5 s wait, then up to three more rounds through
                // PgmSendWaitGeneric before giving up.
                if (SendGeneric(MBP_STRUCTS.MBPPGM_PING, PGMDevice) == MbpError.Success) {
                    if (MessageWait(MBP_STRUCTS.MBPPGM_PING_RESP, 5000, PGMDevice) != MbpError.Success)
                        // no response, try again
                        if (PgmSendWaitGeneric(MBP_STRUCTS.MBPPGM_PING)) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnected from us.");
                            BusyScreen.stop();
                            return;
                        }
                } else {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnected from us.");
                    BusyScreen.stop();
                    return;
                }

                if (BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU123PGM) {
                    if (SendSetMode(MBP_STRUCTS.MBP_MODE_RMU1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set the programmer into RMU1ER Mode.");
                        BusyScreen.stop();
                        return;
                    }

                    if (SendEnablePowerOut((byte) 0x01)) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to turn on the RMU1ADP.");
                        return;
                    }
                }

                BusyScreen.update("Contacting the RMU1ER", 60);
                // Boot mode is assumed first, so the ping carries the boot protocol byte. Only the
                // bootloader answers it.
                RMU1Device.inBootMode = true;
                // if RMU1-boot responds, we're in boot mode, otherwise make sure it's in app mode
                if (SendGeneric(MBP_STRUCTS.MBP_PING, RMU1Device) != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to connect with the RMU1ER");
                    return;
                } else {
                    // Nothing is reset between the two waits, so the second one returns Success as
                    // soon as the first has; one bootloader response is enough to broadcast boot
                    // mode.
                    if (MessageWait(MBP_STRUCTS.MBP_PING_RESP, 250, RMU1Device) == MbpError.Success &&
                            MessageWait(MBP_STRUCTS.MBP_PING_RESP, 250, RMU1Device) == MbpError.Success) {
                        /* device is in boot mode */
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_IN_BOOT_MODE);
                        return;
                    }

                    // else, check if the device is in app mode
                    RMU1Device.inBootMode = false;
                    int dat = 0;
                    while (true) {
                        if (SendGeneric(MBP_STRUCTS.MBP_PING, RMU1Device) == MbpError.Success) {
                            if (MessageWait(MBP_STRUCTS.MBP_PING_RESP, 500, RMU1Device) == MbpError.Success)
                                break;
                            else {
                                BusyScreen.update("Contacting the RMU1ER", 2);
                                SystemClock.sleep(1000);
                                if (dat == 60) {
                                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NO_RMU1);
                                    return;
                                }
                                ++dat;
                            }
                        } else {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to connect with the RMU1ER");
                            return;
                        }
                    }
                }

                // read PGM info
                if (PgmSendWaitGeneric(MBP_STRUCTS.MBPPGM_GETAPPINFO)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " application information.");
                    BusyScreen.stop();
                    return;
                }

                // final check, then read the pgm param data
                if (!mBTService.isConnected()) {
                    BusyScreen.stop();
                    return;
                }

                if (PgmReadParamData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the programmer");
                    BusyScreen.stop();
                    return;
                }

                // The conversion is started before the parameter reads, so readings can be ready
                // by the time the polling loop runs.
                if (SendWaitGeneric(MBP_STRUCTS.MBP_STARTCONV)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to start getting new readings");
                    BusyScreen.stop();
                    return;
                }

                BusyScreen.update("Reading Config Data", 50);

                if (ReadParamData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                if (ReadMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Mfg Data from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                // get cap board data
                if(ReadCapDetect() != MbpError.Success)
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Cap Detect Data from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                // get light levels, continue on failure
                if(GetLightLevels((byte)0xE4) != MbpError.Success)
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Cap Detect Data from the RMU1ER");
                    BusyScreen.stop();
                }

                if(SendWaitGeneric(MBP_STRUCTS.MBP_GETBATTERYINFO))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                if(SendWaitGeneric(MBP_STRUCTS.MBP_GETFAULTS))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                if(SendWaitGeneric(MBP_STRUCTS.MBP_GETRTC))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get RTC Info from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                if(SendWaitGeneric(MBP_STRUCTS.MBP_GETRADIOINFO))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                if(SendWaitGeneric(MBP_STRUCTS.MBP_GETGPSINFO))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get GPS Info from the RMU1ER");
                    BusyScreen.stop();
                    return;
                }

                // The radio module info is requested only for application version 103 or later
                // with a cellular radio, the same condition DispatchPacket uses to decode it.
                if (MBP_STRUCTS.rmu1Status.appVersion >= 103 &&
                        MBP_STRUCTS.rmu1Status.radioType == MBP_STRUCTS.RADIOTYPE_CELLULAR) {
                    // grab the LE910 info
                    Log.i(TAG, "LE910 Info");

                    if (SendGetLE910NVMInfo(true)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1");
                        return;
                    }
                }

                // wait for up to 30 seconds for new readings
                BusyScreen.update("Updating Readings", 30);

                Calendar expires = Calendar.getInstance();
                expires.add(Calendar.SECOND, 30);

                // The loop runs while requests succeed. A busy unit before the 30 s deadline
                // causes another request; otherwise the task broadcasts MBP_INITIAL_READ and ends,
                // with an error first if the deadline has passed.
                while (!SendWaitGeneric(MBP_STRUCTS.MBP_GETREADINGS)) {
                    // will give busy screen time to react
                    SystemClock.sleep(2000);
                    // still busy?
                    if (MBP_STRUCTS.rmu1Status.slotReadingsBusy != 0 && Calendar.getInstance().before(expires))
                        continue;

                    if (Calendar.getInstance().after(expires)) {
                        BusyScreen.stop();
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                    }
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_VALUES, MBP_STRUCTS.MBP_INITIAL_READ);
                    Log.i(TAG, "InitialRead() stop");
                    return;
                }
                // no response
                BusyScreen.stop();
                MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
            }
        };

        return initialReadTask;
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Operation queue">
    void InitialReadTask() {
        // schedule InitialRead
        if (updatingFw) {
            // No initial read is queued while a firmware write is flagged; ShowRmu1FirmwareLoading
            // clears the flag before calling here.
            Log.w(TAG, "Updating Firmware, skipping InitialReadTask");
        } else {
            Log.i(TAG, "InitialReadTask");
            // Queued with a 1 s delay, behind any task already on mMbpQueue.
            mMbpQueue.schedule(getInitialReadTask(), 1000);
        }
    }

    void reset() {
        // A cancelled Timer cannot schedule again, so a new daemon Timer replaces it. Queued tasks
        // are discarded, while a task already running is not interrupted.
        Log.d(TAG, "reset");
        // prepare the mbp task queue
        mMbpQueue.cancel();
        mMbpQueue.purge();
        mMbpQueue = new Timer(true);
    }// </editor-fold>
// </editor-fold>// </editor-fold>
}
