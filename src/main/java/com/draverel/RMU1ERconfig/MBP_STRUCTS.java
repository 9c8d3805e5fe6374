/*
 * Defines the shared vocabulary the app uses to talk to RMU1ER units and their programmers:
 * command and reply codes, flag bit masks, EEPROM and flash offsets, firmware image limits,
 * broadcast action names, and fixed-size binary structures. Each structure that implements
 * T_STRUCT maps one packed little-endian block. parse fills the fields from a ByteBuffer at its
 * current position, and compose writes them back into a fresh buffer of exactly the declared size.
 * compareTo is used as a change detector that returns zero for matching content. Static helpers
 * handle byte and hex conversion, unsigned widening, flag arithmetic, fixed-length string padding,
 * Android broadcasts for errors and status, and an approximate distance test against a table of
 * radio astronomy sites.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

 /**
  * Serves only as a namespace: every member is static, and the nested types are static classes, so
  * callers create them without ever making an MBP_STRUCTS instance.
  */
 class MBP_STRUCTS {
    /**
     * Public, static and not final, so this is one object shared by the whole process; any code
     * can read, change or replace it, and every reader sees whatever was last stored.
     */
    public static Rmu1Status rmu1Status=new Rmu1Status();

    //--------------------------------------------------------------- Common structures ---
    final static int MBP_BT_CHANGE_KEY = 0x12AA0F33;

    /**
     * Contract for a fixed-layout block. parse must consume exactly the implementing class's size
     * bytes from the buffer's current position. compose must return a buffer of that size rewound
     * to position 0. compareTo is a difference count rather than an ordering: zero means the
     * content matches, and null compares as 1.
     */
    interface T_STRUCT<T> extends Comparable<T> {

        /**
         * Interface fields are implicitly public static final, so this is a constant zero. Each
         * implementing class declares its own static size that hides it, and code inside those
         * classes sees the class's own value. Writing T_STRUCT.size always yields 0.
         */
        int size = 0;

        /**
         * Implementations read with whatever byte order the buffer already has and advance its
         * position by the bytes consumed. Callers must set little-endian to match compose. With
         * too few bytes remaining, a BufferUnderflowException is thrown after the earlier fields
         * have already been overwritten.
         */
        void parse(ByteBuffer buffer);

        /**
         * Implementations allocate a new little-endian buffer, write every field, check that
         * exactly size bytes went in and rewind to 0. On a mismatch they log and return null, so a
         * parent structure that passes the result straight to ByteBuffer.put fails with a
         * NullPointerException.
         */
        ByteBuffer compose();

        @Override
        int compareTo(T rhs);
    }

    //--------------------------------------------------------------- Common constants begin ---
    final static String FOLDER_NAME = "/Draverel Data/";
    /**
     * Resolves to "MBP_STRUCTS" and tags every log line written by the helpers and the structures'
     * size checks.
     */
    private final static String TAG = MBP_STRUCTS.class.getSimpleName();
    final static String LE910_FW_NAME = "LE910NVM.bin";
    final static String RMU1ER_FW_NAME = "rmu1er.bin";
    final static String RMU1PGM_FW_NAME = "rmu1pgm_104.bin";
    final static String RMU123PGM_FW_NAME = "rmu3pgm_112.bin";
    final static String MANUAL_NAME = "RMU1ER-MAN-001-201.pdf";

    /**
     * Used as the default firmwareVerParamWrite of a new T_PARAM_PARAMETERS, so a block composed
     * from defaults carries 101 in that field.
     */
    final static short APPVERSION = 101;

    /**
     * These framing bytes share their values with MBP_FLAG and MBP_ESCAPE further down.
     */
    final static byte BIP_FLAG = (byte) 0x7E;
    final static byte BIP_ESCAPE = (byte) 0x7D;


    //-------------- RMU1ER constants ---
    final static byte BIP_PROTOCOL = 0x01;
    final static byte BIP_ADDRESS = 0;

    final static byte BIP_MSGTYPE = 0x02;
    final static byte BIP_START_OF_PAYLOAD = 3;
    final static byte BIP_PCBASE_PROTOCOL = 0x01;
    final static byte BIP_PCBASE_ADDRESS = 0x02;
    final static byte BIP_PCPGM_PROTOCOL = 0x01;
    final static byte BIP_PCPGM_ADDRESS = 0x03;

    final static byte BIP_BOOT_PROTOCOL = 0x02;

    final static byte BIP_PCPGM_BOOT_PROTOCOL = 0x00;
    final static byte BIP_PCANT_PROTOCOL = 0x03;
    final static byte BIP_PCANT_ADDRESS = 0x10;


    final static int BIP_MAXIMUM_TX_PAYLOAD = 256 * 8;
    final static int BIP_MAXIMUM_RX_PAYLOAD = 256 * 8;
    final static int BIP_TX_BUFFER_SIZE = 4108;
    final static int BIP_RX_BUFFER_SIZE = 2053;
    final static int MBP_MAX_PAYLOAD = 0x7f8;
    /**
     * The maximum payload 0x7F8 is 2040 bytes; adding 2 and the 3-byte header gives a 2045-byte
     * packet.
     */
    final static int MBP_MAX_PACKET_SIZE = MBP_MAX_PAYLOAD + 2 + 3;//3 Byte header
    final static int MBP_MAX_MSG_SIZE = 2048;


    /**
     * Sits 0x200 (512) bytes above RMU1ER_FIRMWARE_APPSTART_BASE, which is exactly
     * T_FIRMWARE_HEADER.size.
     */
    final static int RMU1ER_FIRMWARE_APPHEADER_BASE = (0x00008200);
    final static int RMU1ER_FIRMWARE_APPSTART_BASE = (0x00008000);
    /**
     * 0x8200 + 0x57E00 = 0x60000, which equals RMU1ER_FIRMWARE_FLASH_END −
     * RMU1ER_FIRMWARE_FLASH_BASE + 1. An image of maximum size placed at the header base therefore
     * ends on the last flash byte.
     */
    final static int RMU1ER_FIRMWARE_APP_MAXSIZE = 0x57E00;


    final static int RMU1ER_FIRMWARE_FLASH_BASE = (0x08000000);
    final static int RMU1ER_FIRMWARE_FLASH_END = (0x0805FFFF);
    final static int RMU1ER_FIRMWARE_SIGNATURE_KEY = (0x52453152);
    final static int RMU1ER_FIRMWARE_KILL_KEY = (0xAA55A55A);

    //EEPROM
    final static short EEPROM_FAULTQUEUE_OFFSET = (0xC00);
    /**
     * The EEPROM blocks sit at 0x800 (manufacturing) and 0xC00 (fault queue) within the
     * 0x1000-byte space given by EEPROM_SIZE.
     */
    final static short EEPROM_MFG_OFFSET = (0x800);
    final static short EEPROM_CELL_OFFSET = (0x1000);

    /**
     * The serial number occupies the last four bytes of the 0x1000-byte EEPROM, at 0xFFC through
     * 0xFFF.
     */
    final static short EEPROM_SERIAL_NUM = (0xFFC);
    /**
     * Evaluates to 0xFF4; EEPROM_TEST_COMPLETE below evaluates to 0xFF8. Together with the serial
     * number at 0xFFC, these are three consecutive four-byte slots at the top of EEPROM.
     */
    final static short EEPROM_TEST_VERSION = (0xFFC - 0x08);
    final static short EEPROM_TEST_COMPLETE = (0xFFC - 0x04);
    final static short EEPROM_SIZE = (0x1000);

    //-------------- RMU1PGM constants ---
    final static int RMU1PGM_FIRMWARE_APPUPDHEADER_BASE = (0x00038000);
    final static int RMU1PGM_FIRMWARE_APP_MAXSIZE = 0x27E00;

    final static int RMU1PGM_FIRMWARE_FLASH_BASE = 0x08000000;
    final static int RMU1PGM_FIRMWARE_SIGNATURE_KEY = 0x32424952;

    //-------------- RMU123PGM constants ---
    final static int RMU123PGM_FIRMWARE_APPUPDHEADER_BASE = (0x00080000);
    final static int RMU123PGM_FIRMWARE_APP_MAXSIZE = 0x2FE00;

    final static int RMU123PGM_FIRMWARE_FLASH_BASE = 0x08000000;
    final static int RMU123PGM_FIRMWARE_SIGNATURE_KEY = (0xF0615D84);

    //-------------- LE910 constants ---
    final static int LE910_FIRMWARE_FLASH_BASE = (0x00F80200);
    final static int LE910_FIRMWARE_SIGNATURE_KEY = 0x3139454C;
    final static int LE910_FIRMWARE_APP_MAXSIZE = (0x7FE00);
    /**
     * Lies exactly 0x200 bytes below LE910_FIRMWARE_FLASH_BASE (0xF80000 + 0x200 = 0xF80200),
     * which is room for one 512-byte T_FIRMWARE_HEADER.
     */
    final static int LE910_FIRMWARE_APPUPDHEADER_BASE = (0x00F80000);

    //GPS DEFINITIONS
    private static final double EARTH_DIAMETER_D = 12756300;
    /**
     * Distance multiplies this by EARTH_DIAMETER_D to get a circumference of about 40,075,098 m.
     * Dividing by 360 gives roughly 111,320 m per degree.
     */
    private static final double PI_D = 3.14159265358979323846;
    private static final double GPS_ASTRONOMY_EXCLUSION_DISTANCE = 160934.40000000002;// 100 miles converted to meters

    private static final int EEP_TIMEBASEPRESCALERPOINTER_MODULO = 8;

    final static byte BOARDTYPE_UNKNOWN = 0;
    final static byte BOARDTYPE_G1 = 1;
    final static byte BOARDTYPE_G2 = 2;
    final static byte BOARDTYPE_G3 = 3;
    final static byte BOARDTYPE_ER1 = 32;

    final static byte DEVICETYPE_RMU123 = 0x00;
    final static byte DEVICETYPE_RMU123BT = 0x01;
    final static byte DEVICETYPE_RMU1 = 0x02;
    final static byte DEVICETYPE_RMU1BT = 0x03;

    /**
     * These codes reuse the values 0 to 2 that the DEVICETYPE_RMU* group above also uses. A
     * device-type byte can only be interpreted once it is known which kind of unit sent it.
     */
    final static byte DEVICETYPE_RMU3PGM1 = 0x00;
    final static byte DEVICETYPE_RMU3PGM1C = 0x01;
    final static byte DEVICETYPE_RMU3PGM2 = 0x02;

    /**
     * The four selectors 0 to 3 pick an erase granularity, with DATAFLASH_SECTOR_ALL as the
     * largest.
     */
    final static byte DATAFLASH_SECTOR_4K = 0;
    final static byte DATAFLASH_SECTOR_32K = 1;
    final static byte DATAFLASH_SECTOR_64K = 2;
    final static byte DATAFLASH_SECTOR_ALL = 3;

    // Digital IO mapping
    final static int MBP_PORT_GPIOA = 0;
    final static int MBP_PORT_GPIOB = 1;
    final static int MBP_PORT_GPIOC = 2;
    final static int MBP_PORT_ADC = 3;
    final static int MBP_PORT_GPIOD = 4;
    final static int MBP_PORT_CALMODE = 5;
    final static int MBP_PORT_DISCRELAY = 6;
    final static int MBP_PORT_INPUTRELAY = 7;
    final static int MBP_PORT_GPIOE = 8;
    final static int MBP_PORT_GPIOH = 9;

    // MBP analog
    final static int MBP_ANALOG_DCPS = 0;
    final static int MBP_ANALOG_ACPS = 1;
    final static int MBP_ANALOG_RAS = 2;
    final static int MBP_ANALOG_CAC = 3;
    final static int MBP_ANALOG_SPARE4 = 4;
    final static int MBP_ANALOG_VBATT = 5;
    final static int MBP_ANALOG_TEMP = 6;
    final static int MBP_ANALOG_3V3 = 7;
    final static int MBP_ANALOG_ZERO = 8;
    final static int MBP_ANALOG_RACCAC = 9;


    /**
     * Kept as a short so it can be used directly with the short EEPROM offsets above without a
     * cast.
     */
    final static short MBP_MAX_EEPROM_READ = 125;
    final static int MBP_RX_TIMEOUT = (5000);
    final static int MBP_RX_EEPROM_TIMEOUT = (10000);
    final static int MBP_TX_EEPROM_TIMEOUT = (20000);
    final static int PARAM_USERNAME_MAXSTRING = 20;       // Max string size for username
    final static int PARAM_PASSWORD_MAXSTRING = 20;       // Max string size for password
    final static int PARAM_GSMPHONENUMBERSIZE = 20;
    /**
     * The APN arrays in T_PARAM_PARAMETERS and T_PARAM_MFGDATA are 41 bytes, one more than this
     * limit. The username and password arrays are likewise 21 against 20, so a maximum-length
     * string still ends in a NUL.
     */
    final static int PARAM_APN_NAME_MAXSTRING = 40;        // Max number of characters in the APN string
    final static int PARAM_DNSNAME_MAXSIZE = 64;        // Max size of Domain Name or IP
    /**
     * Intent action names sent through SendBroadcast; a receiver only gets an intent whose action
     * matches one of these strings exactly.
     */
    final static String MBP_FAULTS_CLEARED = "com.draverel.mbp.MBP_FAULTS_CLEARED";
    final static String MBP_REBOOTED = "com.draverel.mbp.MBP_REBOOTED";
    final static String MBP_INITIAL_READ = "com.draverel.mbp.MBP_INITIAL_READ";
    final static String MBP_NEW_READINGS = "com.draverel.mbp.MBP_NEW_READINGS";
    final static String MBP_READ_PARAMS = "com.draverel.mbp.MBP_READ_PARAMS";
    final static String MBP_WRITE_PARAMS = "com.draverel.mbp.MBP_WRITE_PARAMS";
    final static String MBP_RECURRING_TASK = "com.draverel.mbp.MBP_RECURRING_TASK";
    /** Followed by a command code, tells that the unit answered that command. */
    final static String MBP_COMMAND_PREFIX = "com.draverel.mbp.MBP_COMMAND_";
    final static byte MBP_MODE_RMU3 = 0x00;
    final static byte MBP_MODE_RMU2 = 0x01;
    final static byte MBP_MODE_RMU2FIRM = 0x02;
    final static byte MBP_MODE_GTX2FIRM = 0x03;
    final static byte MBP_MODE_RMU1 = 0x04;
    final static int MBP_MFGLOCKS_OP_SET = 0;
    final static int MBP_MFGLOCKS_OP_CLR = 1;
    final static int MBP_MFGLOCKS_OP_WRITE = 2;
    final static int MBP_MFGLOCKS_FUNC_UPDATEBYTE = 0;
    final static int MBP_MFGLOCKS_FUNC_UPDATEWORD = 1;
    final static int MBP_MFGLOCKS_FUNC_UPDATEDWORD = 2;
    final static int MBP_MFGLOCKS_FUNC_SETOVERRIDES = 3;
    final static int MBP_MFGLOCKS_FUNC_SETREPORTINDEX = 4;

    /**
     * These values index PROGRAMMERTYPE_NAMES: 0 gives "RMU1PGM" and 1 gives "RMU123PGM".
     */
    final static int PROGRAMMERTYPE_RMU1PGM = 0x00;
    final static int PROGRAMMERTYPE_RMU123PGM = 0x01;

    final static int PARAM_PARAM_OFFSET = 0x0000;
    final static int PGMPARAM_PARAM_OFFSET = 0x0000;

    final static int PARAM_MFG_OFFSET = 0x0800;
    final static int RMU1_PARAM_EEPROM_SIZE = 0x1000;
    /**
     * Holds the same value as EEPROM_SERIAL_NUM (0xFFC), so either constant addresses the serial
     * number slot.
     */
    final static int RMU1_PARAM_SERIALNUM_OFFSET = 0xFFC;
    final static int RMU1_PARAM_MFGTESTTIME_OFFSET = 0xFF8;
    final static int RMU1_PARAM_MFGTESTDONE_OFFSET = 0xFF4;
    final static int RMU1_PARAM_CAPDETECTPARAM_OFFSET = 0xFE0;

    /**
     * The distinct values 1, 2 and 199 let a single result callback that switches on the code tell
     * the requests apart; a new code must not reuse any of them.
     */
    final static int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    // Request Bluetooth permission.
    final static int MY_PERMISSIONS_REQUEST_BLUETOOTH = 2;

    final static int REQUEST_LOCATION = 199;

    /**
     * The eight schedule codes run from 0 to 7. The report arrays in the parameter blocks also
     * have eight entries each.
     */
    final static byte REPORT_SCHEDULE_6HRS = 0x00;
    final static byte REPORT_SCHEDULE_1DAY = 0x01;
    final static byte REPORT_SCHEDULE_2DAYS = 0x02;
    final static byte REPORT_SCHEDULE_4DAYS = 0x03;
    final static byte REPORT_SCHEDULE_7DAYS = 0x04;
    final static byte REPORT_SCHEDULE_14DAYS = 0x05;
    final static byte REPORT_SCHEDULE_30DAYS = 0x06;
    final static byte REPORT_SCHEDULE_1HR = 0x07;

    /**
     * New T_PGMPARAM_PARAMETERS objects start with this as paramVersion.
     */
    final static byte PGM_PARAM_VERSION = 0x00;
    final static short PGM_PARAM_EEPROM_OFFSET = 0;

    final static int PGMSYSTEMFLAGS_ENABLEBLUETOOTHDEBUG = BV(0);

    final static int PARAM_VERSION = 0x00;
    final static byte PARAM_MFG_VERSION = 0x00;
    /**
     * The cap-detect byte packs several fields. Bits 0–3 are the drive level, bits 4–5 the gain
     * (mask 0x30, shift 4), bit 6 reduces gain and bit 7 selects the small sensor. For 0xA5 this
     * gives drive 5, gain (0xA5 & 0x30) >> 4 = 2, reduce-gain clear and small-sensor set.
     */
    final static byte PARAM_CAPDETECT_DRIVEMASK = 0x0F;
    final static byte PARAM_CAPDETECT_USERSMALLSENSOR = (byte) 0x80;
    final static byte PARAM_CAPDETECT_PSGAINMASK = 0x30;
    final static byte PARAM_CAPDETECT_PSGAINSHIFT = 0x04;
    final static byte PARAM_CAPDETECT_REDUCEGAIN = 0x40;

    /**
     * These are bit masks, not bit numbers, for T_PARAM_PARAMETERS.systemFlags. Combine them with
     * SetFlag, ClearFlag and IsFlagSet; the default systemFlags value is just bit 0.
     */
    final static int SYSTEMFLAGS_ENABLE_CAPDETECT_REPORT = BV(0);
    final static int SYSTEMFLAGS_ENABLE_DATALOGGER = BV(1);
    final static int SYSTEMFLAGS_DISABLE_GPS = BV(3);
    final static int SYSTEMFLAGS_DISABLE_CAPDETECTOR = BV(4);
    final static int SYSTEMFLAGS_ENABLE_SAT_NO_RETRIES_OLD_BEHAVIOR = BV(5);      // If set use the old style tries even when no retries time is set
    final static int SYSTEMFLAGS_50HZ_LINE = BV(10);
    final static int SYSTEMFLAGS_DISABLE_COMMS_TX = BV(9);

    /**
     * radioFlags packs three fields. Bit 0 disables auto channel, bits 1–3 hold the test mode and
     * bits 4–5 the certification test mode. For example, 0x06 >> RADIOFLAG_TESTMODE_SHIFT gives
     * test mode 3, and 0x20 >> RADIOFLAG_CERTTESTMODE_SHIFT gives 2.
     */
    final static int RADIOFLAG_DISABLEAUTOCHANNEL = 0x01;
    final static int RADIOFLAG_TESTMODE_MASK = 0x0E;
    final static int RADIOFLAG_TESTMODE_SHIFT = 1;
    final static int RADIOFLAG_TESTMODE_DISABLED = 0x00;
    final static int RADIOFLAG_TESTMODE_1_PACKET = 0x02;
    final static int RADIOFLAG_TESTMODE_2_PACKET = 0x04;
    final static int RADIOFLAG_TESTMODE_3_PACKET = 0x06;
    final static int RADIOFLAG_TESTMODE_4_PACKET = 0x08;
    final static int RADIOFLAG_TESTMODE_5_PACKET = 0x0A;
    final static int RADIOFLAG_TESTMODE_6_PACKET = 0x0C;
    final static int RADIOFLAG_TESTMODE_7_PACKET = 0x0E;
    final static int RADIOFLAG_CERTTESTMODE_MASK = 0x30;
    final static int RADIOFLAG_CERTTESTMODE_SHIFT = 4;
    final static int RADIOFLAG_CERTTESTMODE_NORMAL = 0x00;
    final static int RADIOFLAG_CERTTESTMODE_CW = 0x10;
    final static int RADIOFLAG_CERTTESTMODE_TESTPACKET = 0x20;
    final static int RADIOFLAG_CERTTESTMODE_CONTMOD = 0x30;

    /**
     * Stored as a byte, so "none" is the bit pattern 0xFF and compares equal only to a byte read
     * as −1.
     */
    final static byte RADIOTYPE_NONE = -1;
    final static byte RADIOTYPE_STX3 = 0;
    final static byte RADIOTYPE_IRIDIUM = 1;
    final static byte RADIOTYPE_CELLULAR = 2;

    /**
     * These lengths size T_RADIO_INFO's fields: 25 for each identity field and 100 for cellinfo.
     * Changing one breaks that structure's 302-byte layout.
     */
    final static int RADIO_ID_FIELDS_LENGTH = 25;
    final static int RADIO_CELLINFO_LENGTH = 100;

    /**
     * These share their values with BIP_FLAG and BIP_ESCAPE.
     */
    final static byte MBP_FLAG = (byte) 0x7E;
    final static byte MBP_ESCAPE = (byte) 0x7D;

    // MBPPGM commands
    final static byte MBPPGM_PING = (byte) 0;
    final static byte MBPPGM_GETVERSION = (byte) 1;
    final static byte MBPPGM_READEEPROM = (byte) 2;
    final static byte MBPPGM_WRITEEEPROM = (byte) 3;
    final static byte MBPPGM_ERASEFLASH = (byte) 4;
    final static byte MBPPGM_READFLASH = (byte) 5;
    final static byte MBPPGM_WRITEFLASH = (byte) 6;
    final static byte MBPPGM_REBOOT = (byte) 10;
    final static byte MBPPGM_LOCKINBOOT = (byte) 11;
    final static byte MBPPGM_GETAPPINFO = (byte) 12;
    final static byte MBPPGM_SETMODE = (byte) 13;
    final static byte MBPPGM_READGPS = (byte) 14;
    final static byte MBPPGM_ENABLEPWROUT = (byte) 15;
    /**
     * The pairing-code command differs by programmer type: 8 on the RMU123 programmer and 17 on
     * the RMU1 programmer. Their replies follow the same bit-7 rule as the other commands, giving
     * 0x88 and 0x91.
     */
    final static byte MBPRMU123PGM_SETBTPAIRCODE = (byte) 8;
    final static byte MBPRMU1PGM_SETBTPAIRCODE = (byte) 17;

    /**
     * Each programmer reply code is its command code with bit 7 set, for example MBPPGM_READGPS 14
     * (0x0E) becomes 0x8E. MBPPGM_DEBUGINFO_RESP (0xFF) does not pair with any command.
     */
    final static byte MBPPGM_PING_RESP = (byte) 0x80;
    final static byte MBPPGM_GETVERSION_RESP = (byte) 0x81;
    final static byte MBPPGM_READEEPROM_RESP = (byte) 0x82;
    final static byte MBPPGM_WRITEEEPROM_RESP = (byte) 0x83;
    final static byte MBPPGM_ERASEFLASH_RESP = (byte) 0x84;
    final static byte MBPPGM_READFLASH_RESP = (byte) 0x85;
    final static byte MBPPGM_WRITEFLASH_RESP = (byte) 0x86;
    final static byte MBPPGM_REBOOT_RESP = (byte) 0x8A;
    final static byte MBPPGM_LOCKINBOOT_RESP = (byte) 0x8B;
    final static byte MBPPGM_GETAPPINFO_RESP = (byte) 0x8C;
    final static byte MBPPGM_SETMODE_RESP = (byte) 0x8D;
    final static byte MBPPGM_READGPS_RESP = (byte) 0x8E;
    final static byte MBPPGM_ENABLEPWROUT_RESP = (byte) 0x8F;
    final static byte MBPRMU123PGM_SETBTPAIRCODE_RESP = (byte) 0x88;
    final static byte MBPRMU1PGM_SETBTPAIRCODE_RESP = (byte) 0x91;
    final static byte MBPPGM_DEBUGINFO_RESP = (byte) 0xFF;

    // MBP commands
    final static byte MBP_PING = (byte) 0;                //ping
    final static byte MBP_GETVERSION = (byte) 1;            //get firmware version
    final static byte MBP_READEEPROM = (byte) 2;            //read EEPROM
    final static byte MBP_WRITEEEPROM = (byte) 3;        //write EEPROM
    final static byte MBP_ERASEFLASH = (byte) 4;            //erase a block of flash
    final static byte MBP_READFLASH = (byte) 5;            //read flash
    final static byte MBP_WRITEFLASH = (byte) 6;            //writes data to a block of flash
    final static byte MBP_ERASEDF = (byte) 7;            //erase a block of dataflash
    final static byte MBP_READDF = (byte) 8;                //read from dataflash
    final static byte MBP_WRITEDF = (byte) 9;            //write data to a block of dataflash
    final static byte MBP_REBOOT = (byte) 10;            //restart the code
    final static byte MBP_LOCKINBOOT = (byte) 11;        //lock in bootloader
    final static byte MBP_GETAPPINFO = (byte) 12;            //get info about the application code
    final static byte MBP_GETGPSINFO = (byte) 13;            //get the GPS info
    final static byte MBP_GETBATTERYINFO = (byte) 14;    //get battery info
    final static byte MBP_GETFAULTS = (byte) 15;            //get system faults
    final static byte MBP_POWERDOWN = (byte) 16;            //put device in power down mode
    final static byte MBP_SETTESTMODE = (byte) 17;            //set test mode
    final static byte MBP_GETALLINPUTS = (byte) 18;    //get all inputs
    final static byte MBP_SETPORTOUTPUT = (byte) 19;    //set GPIO level
    final static byte MBP_SETGPSPWR = (byte) 20;            //Set state of GPS
    final static byte MBP_SETRTC = (byte) 21;            //Set RTC
    final static byte MBP_GETRTC = (byte) 22;            //Get RTC
    final static byte MBP_CLEARSTORAGESTART = (byte) 23;    //Clear all measurement storage
    final static byte MBP_CLEARSTORAGESTATUS = (byte) 24;    //Check measurement storage clear progress
    final static byte MBP_SETSERIAL = (byte) 25;            //Write the unique serial number
    final static byte MBP_SETINPUTRANGE = (byte) 26;    //set input range
    final static byte MBP_READRAWANALOG = (byte) 27;    //Raw analog readings
    final static byte MBP_READSCALEDANALOG = (byte) 28;    //Scaled analog readings
    final static byte MBP_CLEARFAULTHISTORY = (byte) 29;    //Clear the fault history
    final static byte MBP_STARTCONV = (byte) 30;        //Start A to D conversion
    final static byte MBP_GETREADINGS = (byte) 31;        //Discrete readings
    final static byte MBP_TESTTX = (byte) 32;            //Test the transmitter
    final static byte MBP_GETLIGHTLEVELS = (byte) 33;    //Get light levels
    final static byte MBP_GETRADIOINFO = (byte) 34;        //Get Radio Statistics
    final static byte MBP_READRAWADC = (byte) 35;        //Raw A to D reading
    final static byte MBP_SETMFGLOCKS = (byte) 36;        //Write to manufacturing locks
    final static byte MBP_SETRADIOTEST = (byte) 37;        //commands to control radio in test mode
    final static byte MBP_SETRADIOPWR = (byte) 38;        //power on the radio
    final static byte MBP_SENDATCOMMAND = (byte) 39;        //send an AT command to the radio
    final static byte MBP_GETLE910NVMAPPINFO = (byte) 40;    //get firmware info from the application stored in the LE910
    // MBP command responses
    final static byte MBP_ERASEFLASH_RESP = (byte) 0x84;            //message response
    final static byte MBP_SENDATCOMMAND_RESP = (byte) 0xA7;        //message response
    final static byte MBP_SETRADIOPWR_RESP = (byte) 0xA6;            //message response
    final static byte MBP_SETRADIOTEST_RESP = (byte) 0xA5;            //message response
    final static byte MBP_SETMFGLOCKS_RESP = (byte) 0xA4;            //message response
    final static byte MBP_READRAWADC_RESP = (byte) 0xA3;        //message response
    final static byte MBP_GETRADIOINFO_RESP = (byte) 0xA2;        //message response
    final static byte MBP_GETLIGHTLEVELS_RESP = (byte) 0xA1;    //message response
    final static byte MBP_TESTTX_RESP = (byte) 0xA0;            //message response
    final static byte MBP_GETREADINGS_RESP = (byte) 0x9F;        //message response
    final static byte MBP_STARTCONV_RESP = (byte) 0x9E;        //message response
    final static byte MBP_CLEARFAULTHISTORY_RESP = (byte) 0x9D;    //message response
    final static byte MBP_READSCALEDANALOG_RESP = (byte) 0x9C;    //message response
    final static byte MBP_READRAWANALOG_RESP = (byte) 0x9B;        //message response
    final static byte MBP_SETINPUTRANGE_RESP = (byte) 0x9A;        //message response
    final static byte MBP_SETSERIAL_RESP = (byte) 0x99;            //message response
    final static byte MBP_CLEARSTORAGESTATUS_RESP = (byte) 0x98;    //message response
    final static byte MBP_CLEARSTORAGESTART_RESP = (byte) 0x97;    //message response
    final static byte MBP_GETRTC_RESP = (byte) 0x96;            //message response
    final static byte MBP_SETRTC_RESP = (byte) 0x95;            //message response
    final static byte MBP_SETGPSPWR_RESP = (byte) 0x94;        //message response
    final static byte MBP_GETALLINPUTS_RESP = (byte) 0x92;    //message response
    final static byte MBP_SETPORTOUTPUT_RESP = (byte) 0x93;            //message response
    final static byte MBP_SETTESTMODE_RESP = (byte) 0x91;            //message response
    final static byte MBP_POWERDOWN_RESP = (byte) 0x90;            //message response
    final static byte MBP_GETFAULTS_RESP = (byte) 0x8F;            //message response
    final static byte MBP_GETBATTERYINFO_RESP = (byte) 0x8E;    //message response
    final static byte MBP_GETGPSINFO_RESP = (byte) 0x8D;            //message response
    final static byte MBP_GETAPPINFO_RESP = (byte) 0x8C;        //message response
    final static byte MBP_LOCKINBOOT_RESP = (byte) 0x8B;        //message response
    final static byte MBP_REBOOT_RESP = (byte) 0x8A;            //message response
    final static byte MBP_WRITEDF_RESP = (byte) 0x89;            //message response
    final static byte MBP_READDF_RESP = (byte) 0x88;            //message response
    final static byte MBP_ERASEDF_RESP = (byte) 0x87;            //message response
    final static byte MBP_WRITEFLASH_RESP = (byte) 0x86;        //message response
    final static byte MBP_READFLASH_RESP = (byte) 0x85;            //message response
    final static byte MBP_WRITEEEPROM_RESP = (byte) 0x83;            //message response
    final static byte MBP_READEEPROM_RESP = (byte) 0x82;            //message response
    final static byte MBP_GETVERSION_RESP = (byte) 0x81;            //message response
    final static byte MBP_PING_RESP = (byte) 0x80;            //message response
    final static byte MBP_DEBUGINFO_RESP = (byte) 0xFF;            //debug info message
    final static int MBP_SETSERIALKEY = 0xAA551234;
    // following constants refer to craft channel numbers
    final static int ANALOGTYPE_CHAN_MASK = 0x07;
    final static int ANALOGTYPE_CHAN_SHIFT = 0;
    final static int ANALOGTYPE_CHAN_PS_DC = 0;
    final static int ANALOGTYPE_CHAN_PS_AC = 1;
    final static int ANALOGTYPE_CHAN_ML = 2;
    final static int ANALOGTYPE_AC = 0x08;
    /**
     * These counts set the dimensions of T_CHANNEL_ER_CALIBRATION: two frequencies by eight
     * ranges. The raw channel count of 2 matches the two chanERCal entries in T_PARAM_MFGDATA,
     * with index 0 for RAC and 1 for CAC.
     */
    final static int CAL_ER_FREQ_COUNT = 2;
    final static int CAL_ER_RAWCHANNEL_COUNT = 2;
    final static int CAL_ER_RAWCHANNEL_RAC = 0;
    final static int CAL_ER_RAWCHANNEL_CAC = 1;
    final static int CAL_ER_RANGE_COUNT = 8;

    /**
     * Extra keys shared by senders and receivers. SendBroadcast uses EXTRA_MESSAGE, EXTRA_TITLE,
     * EXTRA_ERROR and EXTRA_DISCONNECT, so renaming one breaks every receiver that reads it.
     */
    final static String EXTRA_TITLE = "com.draverel.EXTRA_TITLE";
    final static String EXTRA_MESSAGE = "com.draverel.EXTRA_MESSAGE";
    final static String EXTRA_ERROR = "com.draverel.EXTRA_ERROR";
    final static String EXTRA_DISCONNECT = "com.draverel.EXTRA_DISCONNECT";
    final static String PROMPT_RMU1_FW_UPDATE = "com.draverel.PROMPT_RMU1_FW_UPDATE";
    final static String PROMPT_RMU1PGM_FW_UPDATE = "com.draverel.PROMPT_RMU1PGM_FW_UPDATE";
    final static String PROMPT_RMU123PGM_FW_UPDATE = "com.draverel.PROMPT_RMU123PGM_FW_UPDATE";
    final static String AUTO_SET_RMU1_LOCATION = "com.draverel.AUTO_SET_RMU1_LOCATION";

    final static String FEATURE_ENABLE_CALIBRATION = "com.draverel.EnableCalibration";
    final static String FEATURE_ENABLE_DEBUG_CONSOLE = "com.draverel.EnableDebugConsole";
    final static String FEATURE_ENABLE_ENABLE_LIMIT_EDITS = "com.draverel.EnableLimitEdits";
    final static String FEATURE_ENABLE_SATELLITE_PARAMETER_EDITS = "com.draverel.EnableSatelliteParameterEdits";
    final static String FEATURE_ENABLE_4TO20MA_LOOP_EDITS = "com.draverel.Enable4To20mALoopEdits";
    final static String FEATURE_ENABLE_DOOR_ALARM_EDITS = "com.draverel.EnableDoorAlarmEdits";
    final static String FEATURE_ENABLE_SCHEDULE_EDITS = "com.draverel.EnableScheduleEdits";
    final static String FEATURE_ENABLE_CHANNEL_MAP_EDITOR = "com.draverel.EnableChannelMapEditor";
    final static String FEATURE_ENABLE_AC_SENSE_EDITS = "com.draverel.EnableACSenseEdits";
    final static String FEATURE_ENABLE_GEOLOCATION_EDITS = "com.draverel.EnableGeolocationEdits";
    final static String FEATURE_ENABLE_FACTORY_DEFAULTS_PROGRAMMING = "com.draverel.EnableFactoryDefaultsProgramming";
    final static String FEATURE_ENABLE_PEAK_HOLD_MODE = "com.draverel.EnablePeakHoldMode";

    static final int MEASUREMENT_DESCRIPTION_SLOT1 = 0;
    static final int MEASUREMENT_DESCRIPTION_SLOT2 = 1;
    static final int MEASUREMENT_DESCRIPTION_SLOT3 = 2;
    static final int MEASUREMENT_DESCRIPTION_SLOT4 = 3;
    static final int MEASUREMENT_DESCRIPTION_SLOT5 = 4;
    static final int MEASUREMENT_DESCRIPTION_SLOT6 = 5;

    /**
     * Bit masks for T_PARAM_SLOT_PARAMETERS.configFlags. The default parameter block enables the
     * first three slots with only SLOTCONFIGFLAGS_SLOT_ENABLED (0x01) set.
     */
    final static byte SLOTCONFIGFLAGS_SLOT_ENABLED = 0x01;
    final static byte SLOTCONFIGFLAGS_LOWLIMIT_ENABLED = 0x02;
    final static byte SLOTCONFIGFLAGS_HIGHLIMIT_ENABLED = 0x04;
    final static byte SLOTCONFIGFLAGS_OPTOCOUPLER_ENABLED = 0x08;

    final static short DATALOG_OPTION_OVERRANGEPOS = 0x01;
    final static short DATALOG_OPTION_OVERRANGENEG = 0x02;

    /**
     * These codes fill T_PARAM_ANALOG_TYPE.datalogType, and DATALOG_TYPE_NULL marks unused
     * entries. The values cover 0x00 to 0x21 without gaps, although DATALOG_TYPE_SERIAL (0x19) is
     * declared out of order.
     */
    final static byte DATALOG_TYPE_SERIAL = 0x19;
    final static byte DATALOG_TYPE_NULL = 0x00;
    final static byte DATALOG_TYPE_BATTERYVOLTS = 0x01;
    final static byte DATALOG_TYPE_TEMPERATURE = 0x02;
    final static byte DATALOG_TYPE_COUPON_DC_VOLTS = 0x03;
    final static byte DATALOG_TYPE_COUPON_AC_VOLTS = 0x04;
    final static byte DATALOG_TYPE_COUPON_DC_DISC_VOLTS = 0x05;
    final static byte DATALOG_TYPE_COUPON_AC_AM2 = 0x06;
    final static byte DATALOG_TYPE_COUPON_DC_AM2 = 0x07;
    final static byte DATALOG_TYPE_COUPON_DC_DEPOL_VOLTS = 0x08;
    final static byte DATALOG_TYPE_COUPON_DC_NATIVE_VOLTS = 0x09;
    final static byte DATALOG_TYPE_AC_MIT_AMPS = 0x0A;
    final static byte DATALOG_TYPE_PS1_DC_VOLTS = 0x0B;
    final static byte DATALOG_TYPE_PS1_AC_VOLTS = 0x0C;
    final static byte DATALOG_TYPE_PS2_DC_VOLTS = 0x0D;
    final static byte DATALOG_TYPE_PS2_AC_VOLTS = 0x0E;
    final static byte DATALOG_TYPE_BOND_DC_AMPS = 0x0F;
    final static byte DATALOG_TYPE_BOND_AC_AMPS = 0x10;
    final static byte DATALOG_TYPE_PEAKACDENSITY = 0x11;
    final static byte DATALOG_TYPE_LATITUDE = 0x12;
    final static byte DATALOG_TYPE_LONGITUDE = 0x13;
    final static byte DATALOG_TYPE_CAPDET_ON = 0x14;
    final static byte DATALOG_TYPE_CAPDET_OFF = 0x15;
    final static byte DATALOG_TYPE_CAPDET_THRES = 0x16;
    final static byte DATALOG_TYPE_FIRMWARE_VER = 0x17;
    final static byte DATALOG_TYPE_RMUGEN = 0x18;
    final static byte DATALOG_TYPE_OPTIONS = 0x1A;
    final static byte DATALOG_TYPE_FAULTS = 0x1B;
    final static byte DATALOG_TYPE_RESETTYPE = 0x1C;
    final static byte DATALOG_TYPE_PGMSTATE = 0x1D;
    final static byte DATALOG_TYPE_TSTSTATE = 0x1E;
    final static byte DATALOG_TYPE_MEASTYPESCH = 0x1F;
    final static byte DATALOG_TYPE_SYSTEMFLAGS = 0x20;
    final static byte DATALOG_TYPE_METALLOSS_MILS = 0x21;

    final static String ACTION_MBP_NEW_VALUES = "com.draverel.mbp.ACTION_MBP_NEW_VALUES";
    final static String ACTION_MBP_ERROR = "com.draverel.mbp.ACTION_MBP_ERROR";
    final static String ACTION_MBP_SAVE = "com.draverel.mbp.ACTION_MBP_SAVE";
    final static String ACTION_MBP_FW_WRITE = "com.draverel.mbp.ACTION_MBP_FW_WRITE";
    final static String ACTION_MBP_NO_RMU1 = "com.draverel.mbp.ACTION_MBP_NO_RMU1";
    final static String ACTION_MBP_IN_BOOT_MODE = "com.draverel.mbp.ACTION_MBP_IN_BOOT_MODE";
    /**
     * Collects the six ACTION_MBP strings in declaration order so they can be iterated in one
     * loop, for instance to add them all to one filter.
     */
    final static String MbpActionStrings[] = {
            ACTION_MBP_NEW_VALUES,
            ACTION_MBP_ERROR,
            ACTION_MBP_SAVE,
            ACTION_MBP_FW_WRITE,
            ACTION_MBP_NO_RMU1,
            ACTION_MBP_IN_BOOT_MODE
    };
    // LCD annunciator bit numbers
    final static int LCD_ANNUN_DC = 0x00;
    final static int LCD_ANNUN_MINUS = 0x01;
    final static int LCD_ANNUN_AC = 0x02;
    final static int LCD_ANNUN_COLON = 0x03;
    final static int LCD_ANNUN_AMPS = 0x04;
    final static int LCD_ANNUN_VOLTS = 0x05;
    final static int LCD_ANNUN_AM2 = 0x06;
    final static int LCD_ANNUN_DEG = 0x07;
    final static int LCD_ANNUN_MILLI = 0x08;
    final static int LCD_ANNUN_PS1 = 0x09;
    final static int LCD_ANNUN_PS2 = 0x0A;
    final static int LCD_ANNUN_LOBAT = 0x0B;
    final static int LCD_ANNUN_BOND = 0x0C;
    final static int LCD_ANNUN_CURRENT = 0x0D;
    final static int LCD_ANNUN_INSTANTDISC = 0x0E;
    final static int LCD_ANNUN_ALM = 0x0F;
    final static int LCD_ANNUN_NATIVE = 0x10;
    final static int LCD_ANNUN_COUPON = 0x11;
    final static int LCD_ANNUN_WARN = 0x12;
    final static int LCD_ANNUN_ACMITIGATION = 0x13;
    final static int LCD_ANNUN_DEPOLARIZED = 0x14;
    final static int LCD_ANNUN_RLYOPEN = 0x15;
    final static int LCD_ANNUN_GPS = 0x16;
    final static int LCD_ANNUN_ANT = 0x17;
    final static int LCD_ANNUN_RLYCLOSED = 0x18;
    final static int LCD_ANNUN_ANTX = 0x19;
    final static int LCD_ANNUN_TX = 0x1A;
    /**
     * The LCD_ANNUN values are bit numbers, not masks, so wrap them in BV, for example
     * BV(LCD_ANNUN_COUPON) = BV(17) = 0x20000. The count of 27 icons means every annunciator fits
     * in the 32-bit lcdIcons ints of T_PARAM_ANALOG_TYPE.
     */
    final static int LCD_ANNUN_COUNT = 0x1B;
    final static int FIRMWARE_APP_BLOCKSIZE_SMALL = 348;
    final static int FIRMWARE_APP_BLOCKSIZE_LARGE = 768;

    /**
     * These are masks for T_PARAM_MFGDATA.optionFlags. BV(31) is 0x80000000, a negative int, so
     * test it with IsFlagSet rather than a greater-than-zero check.
     */
    final static int OPTIONFLAGS_PROTOTYPE = BV(31);
    final static int OPTIONFLAGS_SETEXCEPTIONLIMIT = BV(9);
    final static int OPTIONFLAGS_ENABLEACPEAKDETECT = BV(8);
    final static int OPTIONFLAGS_OVERRIDENOTXRETRIES = BV(6);
    final static int OPTIONFLAGS_NOTIMINGOVERRIDE = BV(5);
    final static int OPTIONFLAGS_FACTORYSIM = BV(4);
    final static int OPTIONFLAGS_DATALOGENABLED = BV(3);
    final static int OPTIONFLAGS_OVERRIDESCHEDULE = BV(2);
    final static int OPTIONFLAGS_DISABLECAPALARM = BV(1);
    final static int OPTIONFLAGS_DISABLELIMITSALARMS = BV(0);
    /**
     * The calculator types 0 to 2 select no calculator, the coupon calculator or the shunt
     * calculator.
     */
    final static int CALCULATOR_TYPE_SHUNT = 2;
    final static int CALCULATOR_TYPE_COUPON = 1;
    final static int CALCULATOR_TYPE_NONE = 0;
    /**
     * The five area unit names, indexed from 0 ("square meters") to 4 ("square feet").
     */
    final static String couponUnits[] = {"square meters", "square centimeters", "square millimeters", "square inches",
            "square feet"};
    final static String[] PROGRAMMERTYPE_NAMES = {"RMU1PGM", "RMU123PGM"};
    // Fault bitmasks
    final static int FAULT_CONFIG_INVALID = BV(0);   //!<EEPROM structures for one or more sections are invalid, or firmware signature is invalid
    final static int FAULT_GPS_INIT = BV(1);
    final static int FAULT_EEPROM = BV(2);
    final static int FAULT_BATTERY = BV(3);
    final static int FAULT_ADC = BV(4);
    final static int FAULT_DATAFLASH = BV(5);
    final static int FAULT_CALIBRATION = BV(6);
    final static int FAULT_PROXSENSOR = BV(7);
    final static int FAULT_STXSENDPKT = BV(8);
    final static int FAULT_STXCFG = BV(9);
    final static int FAULT_STXABORT = BV(10);
    final static int FAULT_GPSACQ = BV(11);
    final static int FAULT_RADIO_INIT = BV(12);
    final static int FAULT_RADIO_COVERAGE = BV(13);
    final static int FAULT_HSE_OSC_FAIL = BV(14);
    final static int FAULT_HSI_OSC_FAIL = BV(15);
    final static int FAULT_PLL_FAIL = BV(16);
    final static int FAULT_IRIDIUM_TIME = BV(17);
    final static int FAULT_RADIO_REGISTRATION = BV(18);   //!< LE910 could not connect to the network
    final static int FAULT_RADIO_SIMFAULT = BV(19);
    final static int FAULT_ADC1 = BV(30);
    final static int FAULT_ADC2 = BV(31);
    /**
     * Eight history entries, each with a four-byte time and a four-byte code, give the 64 bytes
     * that T_FAULT_HISTORY.size declares.
     */
    final static int FAULT_HISTORY_SIZE = 8;

    /**
     * There is one string per bit position, 32 in all, so the text for a single FAULT_ mask is
     * found at the index of its set bit. For example, FAULT_GPSACQ = BV(11) maps to index 11, "GPS
     * acquisition fault".
     */
    final static String[] FAULT_STRINGS = new String[]{
            "Configuration fault",			/* 0x00                     */
            "GPS initialization fault",     /* 0x01                     */
            "EEPROM fault",                 /* 0x02                     */
            "Battery fault",                /* 0x03                     */
            "ADC fault",                    /* 0x04                     */
            "Dataflash fault",              /* 0x05                     */
            "Calibration fault",            /* 0x06                     */
            "Proximity sensor fault",       /* 0x07                     */
            "Satellite transmitter send fault",
            "Satellite transmitter configuration fault",
            "Satellite transmitter abort fault",
            "GPS acquisition fault",
            "Radio init failure",
            "Radio coverage failure",
            "HSE oscillator failure",
            "HSI oscillator failure",
            "PLL failure",
            "Iridium time acquisition fault",
            "Network registration fault",
            "SIM fault",                   /* 0x13  */
            "Reserved 0x00100000",          /* 0x14  */
            "Reserved 0x00200000",          /* 0x15  */
            "Reserved 0x00400000",          /* 0x16 */
            "Reserved 0x00800000",          /* 0x17 */
            "Reserved 0x01000000",			/* 0x18 */
            "Reserved 0x02000000",
            "Reserved 0x04000000",			 /* 0x1A */
            "Reserved 0x08000000",			 /* 0x1B */
            "Reserved 0x10000000",			 /* 0x1C */
            "Reserved 0x20000000",           /* 0x1D */
            "Reserved 0x40000000",           /* 0x1E */
            "Reserved 0x80000000"            /* 0x1F */
    };
    /**
     * Always shows at least three and at most six fraction digits, using DecimalFormat's default
     * half-even rounding: 1.5 becomes "1.500" and 0.1234567 becomes "0.123457". This single
     * instance is shared by all callers, and DecimalFormat is not synchronized, so concurrent use
     * from several threads needs outside locking.
     */
    static final DecimalFormat decimalFormat = new DecimalFormat("0.000###");
    /**
     * Prints the abbreviated weekday, abbreviated month, day, four-digit year, 12-hour time with
     * an AM/PM marker and a numeric zone offset. It uses English names whatever the device locale
     * is. Like decimalFormat, it is one unsynchronized shared instance.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd, yyyy hh:mm:ss a Z", Locale.ENGLISH);
    /**
     * Six image names at indices 0 to 5, the same count as the MEASUREMENT_DESCRIPTION_SLOT
     * constants.
     */
    static final String[] MEASUREMENT_DESCRIPTION_IMAGES = new String[]{
            "singlecoupon",
            "dualcoupon",
            "singlecouponAcMit",
            "bond",
            "testpoint",
            "separatedcaccoupons"
    };
    /**
     * Six text labels at indices 0 to 5; an index outside that range raises
     * ArrayIndexOutOfBoundsException.
     */
    static final String[] SMS_REGISTRATION_STRINGS = new String[]{
            "Not registered",
            "Home",
            "Searching",
            "Denied",
            "Unknown",
            "Roaming"
    };
    /**
     * Parallel to MEASUREMENT_DESCRIPTION_UNITS: the same index gives a description and its unit,
     * so "Metal Loss" pairs with "mils". Both arrays must change together.
     */
    static final String[] MEASUREMENT_DESCRIPTIONS = new String[]{"Metal Loss", "Potential AC", "Potential DC"};
    static final String[] MEASUREMENT_DESCRIPTION_UNITS = new String[]{"mils", "V AC", "V DC"};
    /**
     * Six probe names at indices 0 to 5.
     */
    static final String[] PROBE_DESCRIPTION = new String[]{"Tube (TU)", "Wire (WR)", "Cylinder (CT)", "Flush (FL/FM)",
            "Spiral (SP)", "Strip (SL)"};

    /**
     * Each site is a name plus whole degrees, minutes and seconds for latitude and longitude.
     * IsInRadioAstronomyArea walks this table in order and stops at the first site within the
     * exclusion distance.
     */
    static final T_GPS_COORDINATE[] gps_AstronomySites = {
            new T_GPS_COORDINATE("Brewster, WA (VLBA)", new T_GPS_DMS(48, 7, 53), new T_GPS_DMS(-119, 40, 55)),
            new T_GPS_COORDINATE("Ft. Davis, TX (VLBA)", new T_GPS_DMS(30, 38, 6), new T_GPS_DMS(-103, 56, 39)),
            new T_GPS_COORDINATE("Green Bank Telescope, WV", new T_GPS_DMS(38, 25, 59), new T_GPS_DMS(-79, 50, 24)),
            new T_GPS_COORDINATE("Hancock, NH (VLBA)", new T_GPS_DMS(42, 56, 1), new T_GPS_DMS(-71, 59, 12)),
            new T_GPS_COORDINATE("Kitt Peak, AZ (VLBA)", new T_GPS_DMS(31, 57, 22), new T_GPS_DMS(-111, 36, 42)),
            new T_GPS_COORDINATE("Los Alamos, NM (VLBA)", new T_GPS_DMS(35, 46, 30), new T_GPS_DMS(-106, 14, 42)),
            new T_GPS_COORDINATE("Mauna Kea, HI (VLBA)", new T_GPS_DMS(19, 48, 16), new T_GPS_DMS(-155, 27, 29)),
            new T_GPS_COORDINATE("N. Liberty, IA (VLBA)", new T_GPS_DMS(41, 46, 17), new T_GPS_DMS(-91, 34, 26)),
            new T_GPS_COORDINATE("Owens Valley, CA (VLBA)", new T_GPS_DMS(37, 13, 54), new T_GPS_DMS(-118, 16, 34)),
            new T_GPS_COORDINATE("Pie Town, NM (VLBA)", new T_GPS_DMS(34, 18, 4), new T_GPS_DMS(-108, 7, 7)),
            new T_GPS_COORDINATE("St. Croix, VI (VLBA)", new T_GPS_DMS(17, 45, 31), new T_GPS_DMS(-64, 35, 3)),
            new T_GPS_COORDINATE("Very Large Array, Socorro, NM", new T_GPS_DMS(34, 4, 43), new T_GPS_DMS(-107, 37, 4))
    };


//--------------------------------------------------------------------- HELPERS ---

    static String toHexString(ByteBuffer buffer) {
        // Works on a duplicate so the caller's position and limit stay untouched. Because it runs
        // from index 0 to capacity, it prints every byte in the buffer, including any before the
        // position or past the limit. Each byte becomes two upper-case hex digits with a space on
        // each side, so {0x0A, 0xFF} prints "[ 0A  FF ]".
        ByteBuffer dup = buffer.duplicate();
        dup.position(0);
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        while (dup.position() < dup.capacity()) {
            sb.append(String.format(" %02X ", dup.get()));
        }
        sb.append("]");
        return sb.toString();
    }


    /**
     * Copies the input into a zero-filled array of exactly requiredSize. For example, the 8 bytes
     * of "55501234" padded to 20 leave bytes 8 to 19 as NUL. An input longer than requiredSize is
     * logged and yields null, so a field initialized this way would then hold null.
     */
    static byte[] paddedArray(byte[] inArray, int requiredSize) {

        if (inArray.length > requiredSize) {
            Log.e(TAG, "provided array is larger than max length");
            return null;
        }

        byte[] outArray = new byte[requiredSize];
        System.arraycopy(inArray, 0, outArray, 0, inArray.length);
        return outArray;
    }

    /**
     * The short overloads default the title to null and the disconnect flag to true. Every error
     * therefore asks the receiver to disconnect unless the four-argument form is used.
     */
    static void SendError(Context ctx, String msg) {
        SendError(ctx, null, msg, true);
    }

    static void SendError(Context ctx, String title, String msg) {
        SendError(ctx, title, msg, true);
    }

    /**
     * All errors go out as ACTION_MBP_ERROR with message, title and disconnect extras, so a
     * receiver registered for that single action sees every error.
     */
    static void SendError(Context ctx, String title, String msg, boolean bDisconnect) {
        SendBroadcast(ctx, MBP_STRUCTS.ACTION_MBP_ERROR, title, msg, bDisconnect);
    }

    /**
     * Sends a bare intent with no extras; receivers must not expect EXTRA_MESSAGE or the other
     * keys.
     */
    static void SendBroadcast(Context ctx, String action) {
        final Intent intent = new Intent(action);
        ctx.sendBroadcast(intent);
    }

    static void SendBroadcast(Context ctx, String action, String msg) {
        final Intent intent = new Intent(action);
        intent.putExtra(MBP_STRUCTS.EXTRA_MESSAGE, msg);
        ctx.sendBroadcast(intent);
    }

    /**
     * Only the error's rawValue is put under EXTRA_ERROR, not the object itself, so a receiver
     * must read it with the getter that matches that value's type.
     */
    static void SendBroadcast(Context ctx, String action, Mbp.MbpError error) {

        final Intent intent = new Intent(action);
        intent.putExtra(MBP_STRUCTS.EXTRA_ERROR, error.rawValue);
        ctx.sendBroadcast(intent);
    }

    /**
     * Puts one int extra under a caller-chosen key, so sender and receiver must agree on the key
     * string.
     */
    static void SendBroadcast(Context ctx, String action, String key, int value) {

        final Intent intent = new Intent(action);
        intent.putExtra(key, value);
        ctx.sendBroadcast(intent);
    }

    /**
     * Always puts all three extras, even when title or msg is null, so a receiver can read
     * EXTRA_DISCONNECT without a presence check.
     */
    static void SendBroadcast(Context ctx, String action, String title, String msg, boolean disconnect) {
        final Intent intent = new Intent(action);
        intent.putExtra(MBP_STRUCTS.EXTRA_MESSAGE, msg);
        intent.putExtra(MBP_STRUCTS.EXTRA_TITLE, title);
        intent.putExtra(MBP_STRUCTS.EXTRA_DISCONNECT, disconnect);
        ctx.sendBroadcast(intent);
    }

    /**
     * Uses the view's window token to say which window's soft keyboard to hide. If the input
     * method service is unavailable (null), it does nothing.
     */
    static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Writes the int little-endian into a four-byte array, lowest byte first, so 0x12345678
     * becomes {0x78, 0x56, 0x34, 0x12}. This is the same order compose uses.
     */
    static byte[] intToBytes(int data) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, data);
        return buffer.array();

    }

    /**
     * Writes the value little-endian into two bytes, so 0x1234 becomes {0x34, 0x12}.
     */
    static byte[] shortToBytes(short data) {
        ByteBuffer buffer = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(0, data);
        return buffer.array();
    }

    /**
     * Reads a little-endian int from exactly four bytes, so {0x01, 0x00, 0x00, 0x00} gives 1.
     * Fewer than four bytes makes getInt throw BufferUnderflowException after flip, and more than
     * four makes put throw BufferOverflowException.
     */
    static int bytesToInt(byte[] src) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(src, 0, src.length);
        buffer.flip();
        return buffer.getInt();
    }

    /**
     * Copies size bytes starting at offset by absolute index, ignoring src's position and limit.
     * Any index at or past src's capacity becomes zero, so an offset of 8 and size of 4 on a
     * 10-byte source gives two real bytes followed by two zeros. The result is little-endian and
     * rewound to 0, ready for sequential reads.
     */
    static ByteBuffer subByteBufferOf(ByteBuffer src, int offset, int size) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(size);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < size; i++) {
            if (i + offset < src.capacity())
                dataBuffer.put(src.get(i + offset));
            else
                dataBuffer.put((byte) 0x00);
        }
        dataBuffer.position(0);
        return dataBuffer;
    }

    /**
     * Unlike subByteBufferOf, this does not pad: if fewer than size bytes lie between offset and
     * capacity, it returns null. For example, capacity 10, offset 8 and size 4 gives null. The
     * reads are absolute, so src's position is left unchanged.
     */
    static byte[] bytesFromBuffer(ByteBuffer src, int offset, int size) {
        byte[] data = new byte[size];
        if (src.capacity() - offset < size)
            return null;

        for (int i = 0; i < size; i++) {
            data[i] = src.get(i + offset);
        }

        return data;
    }

    /**
     * Turns a bit number into a mask: BV(3) is 0x08. BV(31) is 0x80000000, which is negative as an
     * int.
     */
    static int BV(int bit) {
        return (0x00000001 << (bit));
    }

    /**
     * Sets or clears the given mask bits and returns the new value without touching the argument.
     * For example, flags 0x05, flag 0x04 and Set false gives 0x01.
     */
    static int MngFlag(int flags, int flag, boolean Set) {
        return Set ? flags | flag : flags & (~flag);
    }

    /**
     * Widening to long keeps bit 31 masks such as OPTIONFLAGS_PROTOTYPE working.
     */
    static boolean IsFlagSet(int flags, int flag) {
        return (unsigned(flags) & unsigned(flag)) != 0;
    }

    /**
     * Takes (flags, flag) and returns the updated value; the caller must store the result, because
     * ints are passed by value.
     */
    static int SetFlag(int flags, int flag) {
        return MngFlag(flags, flag, true);
    }

    static int ClearFlag(int flags, int flag) {
        return MngFlag(flags, flag, false);
    }

    // True when both values match within one step of 1/32768
    static boolean approx(double lhs, double rhs) {
        // The int cast truncates toward zero, so −0.00002 and 0.00002 both scale to 0 and match.
        // For example, 1.0 scales to 32768 and 1.00005 to 32769, which is a match; 1.0001 scales
        // to 32771, which is not. Magnitudes above 65536 saturate at the int limits, so any two
        // such values compare as equal, and NaN casts to 0.
        int lhsScaled = (int) (lhs * 32768.0);
        int rhsScaled = (int) (rhs * 32768.0);
        return lhsScaled - 1 == rhsScaled || lhsScaled == rhsScaled || lhsScaled + 1 == rhsScaled;
    }

    /**
     * Widens without sign extension, so (byte) 0xFF becomes 255 instead of −1.
     */
    static short unsigned(byte src) {
        return (short) (0x00FF & src);
    }

    /**
     * (short) 0x8000 becomes 32768 instead of −32768.
     */
    static int unsigned(short src) {
        return 0x0000FFFF & src;
    }

    /**
     * The long mask keeps bit 31 as a positive value, so 0x80000000 becomes 2147483648.
     */
    static long unsigned(int src) {
        return 0x00000000FFFFFFFFL & src;
    }

    /**
     * Formats every array element the same way as the ByteBuffer overload, so (byte) −1 prints as
     * FF because Formatter formats a negative Byte as its unsigned two-hex-digit value.
     */
    static String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (byte aBuffer : buffer) sb.append(String.format(" %02X ", aBuffer));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Prints each byte as an unsigned decimal padded to two digits, so {5, (byte) 200} gives "[ 05
     * 200 ]".
     */
    static String toDecString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (byte byt : data) {
            builder.append(String.format(Locale.ENGLISH, " %02d ", unsigned(byt)));
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Decodes only the bytes before the first NUL as UTF-8, so a fixed-length field such as
     * apnName yields just its text. A field whose first byte is NUL yields "". UTF-8 is a charset
     * every Java platform must support, so the catch branch is not expected to run.
     */
    static String toString(byte[] data) {
        int stringSize = MBP_STRUCTS.findNull(data);
        String result = "";
        try {
            result = new String(data, 0, stringSize, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to to print string");
            e.printStackTrace();
        }
        return result;
    }

    static String toString(final long value) {
        return Long.toString(value);
    }

    static String toString(final int value) {
        return Integer.toString(value);
    }

    /**
     * Keeps the sign, so (byte) 0xFF prints as "-1"; use unsigned(byte) first to get "255".
     */
    static String toString(final byte value) {
        return Integer.toString(value);
    }

    /**
     * Float.toString switches to scientific notation for small magnitudes, so 0.0001f prints as
     * "1.0E-4".
     */
    static String string(final float value) {
        return Float.toString(value);
    }

    /**
     * Returns the array length when no NUL is present, and 0 when the first byte is NUL;
     * toString(byte[]) relies on both cases.
     */
    static int findNull(byte[] data) {
        // Used to find the meaningful size of a buffer. i.e. find the end of a string
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\0')
                return i;
        }
        return data.length;
    }

    /**
     * Converts with F = C × 9 / 5 + 32, so 25.0 prints as "25.0°C" and "77.0°F" separated by two
     * tabs, each to one decimal place.
     */
    static String temperatureString(final float temp) {
        float fahrenheit = (temp * 9.0f / 5.0f) + 32.0f;
        return String.format(Locale.ENGLISH, "%.1f°C\t\t%.1f°F", temp, fahrenheit);
    }


    /**
     * Each site's degrees, minutes and seconds are summed as degrees + minutes/60 + seconds/3600,
     * the minutes and seconds taking the sign of the degrees; for example, 48°7'53" becomes about
     * 48.1314 and -119°40'55" about -119.6819. Both points are given zero altitude. Every
     * checked site's distance is logged in kilometres, and the method returns true at the first
     * site strictly closer than GPS_ASTRONOMY_EXCLUSION_DISTANCE, or false after the whole table.
     */
    static boolean IsInRadioAstronomyArea(double latitude, double longitude) {
        for (int i = 0; i < gps_AstronomySites.length; ++i) {
            double current_lat = gps_AstronomySites[i].latitude.degrees +
                    (gps_AstronomySites[i].latitude.minutes / 60.0) + (gps_AstronomySites[i].latitude.seconds / 3600.0);
            double current_long = gps_AstronomySites[i].longitude.degrees + Math.copySign(
                    (gps_AstronomySites[i].longitude.minutes / 60.0) + (gps_AstronomySites[i].longitude.seconds / 3600.0), gps_AstronomySites[i].longitude.degrees);

            double distance = Distance(current_lat, current_long, 0, latitude, longitude, 0);
            Log.d(TAG, String.format(Locale.ENGLISH, "Checked radioastronomy site %s distance=%7.2fkm", gps_AstronomySites[i].name, distance / 1000.0));
            if (distance < GPS_ASTRONOMY_EXCLUSION_DISTANCE) {
                Log.d(TAG, String.format(Locale.ENGLISH, "In a radioastronomy area. %s distance=%7.2fkm", gps_AstronomySites[i].name, distance / 1000.0));
                return true;
            }
        }
        return false;
    }

    /**
     * This is a planar approximation, not a great-circle formula. The first line adds the sum of
     * both altitudes to the Earth diameter and multiplies by PI_D to get a circumference. The
     * north-south span is that circumference times |ΔLat|/360. The east-west span is the
     * circumference scaled by the cosine of the mean latitude, times |ΔLong|/360. The result is
     * the hypotenuse in metres, so one degree of latitude apart at zero altitude gives about
     * 111,320 m.
     */
    static double Distance(double StartLat, double StartLong, double StartAlt, double EndLat, double EndLong, double EndAlt) {
        double two_D = 2.0;
        double dEqLat = (EARTH_DIAMETER_D + (StartAlt + EndAlt) / two_D * two_D) * PI_D;

        double dEqLon = dEqLat * Math.cos(Math.abs((StartLat + EndLat) / two_D * PI_D / 180));

        double dEqNorthSouth = dEqLat * Math.abs((StartLat - EndLat) / 360);
        double dEqEastWest = dEqLon * Math.abs((StartLong - EndLong) / 360);

        return (Math.sqrt(dEqNorthSouth * dEqNorthSouth + dEqEastWest * dEqEastWest));
    }

    /**
     * @param current_lat Latitude in decimal form
     */
    static boolean IsChannelAArea(double current_lat, double current_long) {
        // Latitude 8.73 -90.00 N
        // Longitude 180.00-36.79 W
        if ((current_lat >= 8.73 && current_lat <= 90.0) &&
                (current_long >= -180 && current_long <= -36.79)) {
            // Reached only when both ranges match, with inclusive bounds. The default parameter
            // position, 51.085503 and −113.99709, lands here, while latitude 8.72 or longitude
            // −36.78 falls through to false.
            Log.d(TAG, "In Channel-A area.");
            return true;
        }

        return false;
    }

    /**
     * The main 882-byte parameter block. Its field initializers hold the defaults that a new
     * object starts with, parse overwrites all of them from the device, and compose writes them
     * back with a freshly computed checksum. The field order below is the wire order, so it must
     * not be rearranged independently of parse and compose.
     */
    static final class T_PARAM_PARAMETERS implements T_STRUCT<T_PARAM_PARAMETERS> {
        /**
         * The layout sums to 882 bytes. There are 53 header bytes, then 8 × 42 = 336 bytes of
         * analog types from offset 53, then 6 × 17 = 102 bytes of slots from 389. The scalar,
         * string and spare fields follow, with firmwareVerParamWrite at 878 and crc16 at 880.
         */
        static final int size = 882;
        byte paramVersion = 0x0;
        /**
         * The default is BV(0) = 1, so only the cap-detect report flag is set.
         */
        int systemFlags = MBP_STRUCTS.SYSTEMFLAGS_ENABLE_CAPDETECT_REPORT;    // System flags (see SYSTEMFLAGS_*)
        float latitude = 51.085503f;
        float longitude = -113.99709f;
        short reportScheduledExcMult[] = new short[]{0x01, 0x04, 0x08, 0x10, 0x1C, 0x38, 0x78, 0x01};
        /**
         * The default is 21600 seconds (six hours) for seven entries and 3600 for the last. These
         * are signed shorts, so any value above 32767 would wrap negative.
         */
        short reportExceptionTimeSec[] = new short[]{
                60 * 60 * 6, 60 * 60 * 6, 60 * 60 * 6, 60 * 60 * 6, 60 * 60 * 6, 60 * 60 * 6, 60 * 60 * 6, 60 * 60,
        };
        int timeOfDayReportSec = 0;
        short timeOfDayReportFlags = 0;
        byte reportSchedule = MBP_STRUCTS.REPORT_SCHEDULE_1DAY;
        byte slotMapSelect = 0;
        /**
         * Only the first analog type has content. Its slot shorts are 0x0A (AC, channel ML) and
         * 0x09 (AC, channel PS_AC). Its icon masks are 0x20000 (coupon), 0x20024 (coupon, AC,
         * volts) and 0x20021 (coupon, DC, volts). Its three datalog types are metal loss, coupon
         * AC volts and coupon DC volts. The other seven types are all zeros.
         */
        T_PARAM_ANALOG_TYPE[] analogType = new T_PARAM_ANALOG_TYPE[]{
                new T_PARAM_ANALOG_TYPE(
                        new short[]{
                                MBP_STRUCTS.ANALOGTYPE_AC | MBP_STRUCTS.ANALOGTYPE_CHAN_ML,
                                MBP_STRUCTS.ANALOGTYPE_AC | MBP_STRUCTS.ANALOGTYPE_CHAN_PS_AC,
                                0,
                                0,
                                0,
                                0
                        },
                        new int[]{
                                BV(MBP_STRUCTS.LCD_ANNUN_COUPON),
                                BV(MBP_STRUCTS.LCD_ANNUN_COUPON) | BV(MBP_STRUCTS.LCD_ANNUN_AC) | BV(MBP_STRUCTS.LCD_ANNUN_VOLTS),
                                BV(MBP_STRUCTS.LCD_ANNUN_COUPON) | BV(MBP_STRUCTS.LCD_ANNUN_DC) | BV(MBP_STRUCTS.LCD_ANNUN_VOLTS),
                                0,
                                0,
                                0
                        },
                        new byte[]{
                                DATALOG_TYPE_METALLOSS_MILS,
                                DATALOG_TYPE_COUPON_AC_VOLTS,
                                DATALOG_TYPE_COUPON_DC_VOLTS,
                                DATALOG_TYPE_NULL,
                                DATALOG_TYPE_NULL,
                                DATALOG_TYPE_NULL
                        }
                ),
                new T_PARAM_ANALOG_TYPE(),
                new T_PARAM_ANALOG_TYPE(),
                new T_PARAM_ANALOG_TYPE(),
                new T_PARAM_ANALOG_TYPE(),
                new T_PARAM_ANALOG_TYPE(),
                new T_PARAM_ANALOG_TYPE(),
                new T_PARAM_ANALOG_TYPE()
        };
        /**
         * Six slots: the first three are enabled (flags 1) and the last three disabled. All share
         * limits of −999 to 999, a scale of 1 and an offset of 0.
         */
        T_PARAM_SLOT_PARAMETERS[] slot = new T_PARAM_SLOT_PARAMETERS[]{
                new T_PARAM_SLOT_PARAMETERS((byte) 1, -999.0f, 999.0f, 1.0f, 0.0f),
                new T_PARAM_SLOT_PARAMETERS((byte) 1, -999.0f, 999.0f, 1.0f, 0.0f),
                new T_PARAM_SLOT_PARAMETERS((byte) 1, -999.0f, 999.0f, 1.0f, 0.0f),
                new T_PARAM_SLOT_PARAMETERS((byte) 0, -999.0f, 999.0f, 1.0f, 0.0f),
                new T_PARAM_SLOT_PARAMETERS((byte) 0, -999.0f, 999.0f, 1.0f, 0.0f),
                new T_PARAM_SLOT_PARAMETERS((byte) 0, -999.0f, 999.0f, 1.0f, 0.0f)
        };
        float erProbeThicknessMil = 40.0f;
        float erProbeUsefulThickness = 20.0f;
        byte probeType = 0;
        short radioFlags = 0;    // Radio option flags (see RADIOFLAG_*)
        byte stxChannel = 0;
        byte stxTries = 3;
        byte stxRetryMinInterval = 60;
        byte stxRetryMaxInterval = (byte) 120;
        short wakeUpDitherSec = 600;
        short stxMinimumMessageInterval = 120;
        short batteryLowThreshold = 4000;
        short batteryDeadThreshold = 3600;
        int capOpenDebounceTimeMs = 0;
        int capCloseDebounceTimeMs = 0;
        int capOpenLCDTimeSec = 60 * 5;
        short maxExceptionReports = 6;
        int rtcGPSUpdateIntervalSec = 60 * 60 * 24 * 365;
        short gpsMaximumOnTimeSec = 60 * 5;
        /**
         * The lengths of these arrays (20, 41, 21, 21, 64, 21, 21) define the wire layout, because
         * compose writes each whole array and parse reads these same counts. Replacing one with an
         * array of another length breaks the 882-byte size check.
         */
        byte[] gsmPhoneNumberServer = paddedArray("55501234".getBytes(), PARAM_GSMPHONENUMBERSIZE);
        byte[] apnName = paddedArray("a105.2way.net".getBytes(), 41);
        byte[] apnUsername = paddedArray("".getBytes(), 21);
        byte[] apnPassword = paddedArray("".getBytes(), 21);
        byte[] ftpServer = paddedArray("ftp.example".getBytes(), PARAM_DNSNAME_MAXSIZE);
        byte[] ftpUsername = paddedArray("ftpuser".getBytes(), 21);
        byte[] ftpPassword = paddedArray("FTP_PASSWORD".getBytes(), 21);
        int stxNoRetriesTimeThresholdSeconds = (60 * 60 * 6);
        byte multiDataQueueHighWaterThreshold = 12;
        short gsmHostDataPort = 10802;
        short gsmWaitForCommandsSec = 30;
        short spare16 = 0x00;
        /**
         * Thirty-one spare ints make 124 bytes, filling offsets 754 to 877.
         */
        int[] spare = new int[31];
        short firmwareVerParamWrite = APPVERSION;
        /**
         * compose never writes this field; it computes a new checksum instead, so this only holds
         * what parse or the copy constructor stored.
         */
        short crc16 = 0x0000;

        /**
         * Keeps every field initializer default; nothing is read from a device.
         */
        T_PARAM_PARAMETERS() {
        }

        /**
         * Field initializers run before this body, so the arrays and nested objects exist when
         * parse fills them in place. src must be little-endian and positioned at the block start.
         */
        T_PARAM_PARAMETERS(ByteBuffer src) {
            parse(src);
        }

        /**
         * Builds a deep copy: arrays are copied element by element and each analog type and slot
         * gets a new object, so changing the copy never alters src. Both objects must have the
         * default array lengths.
         */
        T_PARAM_PARAMETERS(T_PARAM_PARAMETERS src) {
            paramVersion = src.paramVersion;
            systemFlags = src.systemFlags;
            latitude = src.latitude;
            longitude = src.longitude;

            System.arraycopy(src.reportScheduledExcMult, 0, reportScheduledExcMult, 0, reportScheduledExcMult.length);
            System.arraycopy(src.reportExceptionTimeSec, 0, reportExceptionTimeSec, 0, reportScheduledExcMult.length);
            timeOfDayReportSec = src.timeOfDayReportSec;
            timeOfDayReportFlags = src.timeOfDayReportFlags;
            reportSchedule = src.reportSchedule;
            slotMapSelect = src.slotMapSelect;
            int i = 0;
            for (i = 0; i < analogType.length; i++) {
                analogType[i] = new T_PARAM_ANALOG_TYPE(
                        src.analogType[i]
                );
            }

            for (i = 0; i < slot.length; i++) {
                slot[i] = new T_PARAM_SLOT_PARAMETERS(
                        src.slot[i]
                );
            }
            erProbeThicknessMil = src.erProbeThicknessMil;
            erProbeUsefulThickness = src.erProbeUsefulThickness;
            probeType = src.probeType;
            radioFlags = src.radioFlags;
            stxChannel = src.stxChannel;
            stxTries = src.stxTries;
            stxRetryMinInterval = src.stxRetryMinInterval;
            stxRetryMaxInterval = src.stxRetryMaxInterval;
            wakeUpDitherSec = src.wakeUpDitherSec;
            stxMinimumMessageInterval = src.stxMinimumMessageInterval;
            batteryLowThreshold = src.batteryLowThreshold;
            batteryDeadThreshold = src.batteryDeadThreshold;
            capOpenDebounceTimeMs = src.capOpenDebounceTimeMs;
            capCloseDebounceTimeMs = src.capCloseDebounceTimeMs;
            capOpenLCDTimeSec = src.capOpenLCDTimeSec;
            maxExceptionReports = src.maxExceptionReports;
            rtcGPSUpdateIntervalSec = src.rtcGPSUpdateIntervalSec;
            gpsMaximumOnTimeSec = src.gpsMaximumOnTimeSec;
            System.arraycopy(src.gsmPhoneNumberServer, 0, gsmPhoneNumberServer, 0, gsmPhoneNumberServer.length);
            System.arraycopy(src.apnName, 0, apnName, 0, apnName.length);
            System.arraycopy(src.apnUsername, 0, apnUsername, 0, apnUsername.length);
            System.arraycopy(src.apnPassword, 0, apnPassword, 0, apnPassword.length);
            System.arraycopy(src.ftpServer, 0, ftpServer, 0, ftpServer.length);
            System.arraycopy(src.ftpUsername, 0, ftpUsername, 0, ftpUsername.length);
            System.arraycopy(src.ftpPassword, 0, ftpPassword, 0, ftpPassword.length);
            stxNoRetriesTimeThresholdSeconds = src.stxNoRetriesTimeThresholdSeconds;
            multiDataQueueHighWaterThreshold = src.multiDataQueueHighWaterThreshold;
            gsmHostDataPort = src.gsmHostDataPort;
            gsmWaitForCommandsSec = src.gsmWaitForCommandsSec;
            spare16 = src.spare16;

            System.arraycopy(src.spare, 0, spare, 0, spare.length);

            firmwareVerParamWrite = src.firmwareVerParamWrite;
            crc16 = src.crc16;
        }

        /**
         * Returns the low three bits of slotMapSelect, a value from 0 to 7.
         */
        int getChannel() {
            return slotMapSelect & ANALOGTYPE_CHAN_MASK;
        }

        /**
         * Replaces only the low three bits and keeps the rest. For example, slotMapSelect 0x0A
         * with setChannel(5) gives (0x0A & ~7) | 5 = 0x0D. A channel above 7 is masked, so 9 is
         * stored as 1.
         */
        void setChannel(final int channel) {
            slotMapSelect = (byte) ((slotMapSelect & ~ANALOGTYPE_CHAN_MASK) | (channel & ANALOGTYPE_CHAN_MASK));
        }

        @Override
        public void parse(ByteBuffer src) {
            // The start position is remembered so the size check can measure bytes consumed rather
            // than the absolute position. Multi-byte fields sit at odd offsets, such as
            // systemFlags at 1, because the layout is packed with no alignment padding.
            int startPos = src.position();
            int i = 0;

            paramVersion = src.get();
            systemFlags = src.getInt();
            latitude = src.getFloat();
            longitude = src.getFloat();

            for (i = 0; i < 8; i++) reportScheduledExcMult[i] = src.getShort();
            for (i = 0; i < 8; i++) reportExceptionTimeSec[i] = src.getShort();
            timeOfDayReportSec = src.getInt();
            timeOfDayReportFlags = src.getShort();
            reportSchedule = src.get();
            slotMapSelect = src.get();
            // Nested objects parse in place from the same buffer and advance it by 42 and 17 bytes
            // per entry. That is why the arrays must already hold non-null objects.
            for (T_PARAM_ANALOG_TYPE analogType1 : analogType) {
                analogType1.parse(src);
            }

            for (T_PARAM_SLOT_PARAMETERS aSlot : slot) {
                aSlot.parse(src);
            }
            erProbeThicknessMil = src.getFloat();
            erProbeUsefulThickness = src.getFloat();
            probeType = src.get();
            radioFlags = src.getShort();
            stxChannel = src.get();
            stxTries = src.get();
            stxRetryMinInterval = src.get();
            stxRetryMaxInterval = src.get();
            wakeUpDitherSec = src.getShort();
            stxMinimumMessageInterval = src.getShort();
            batteryLowThreshold = src.getShort();
            batteryDeadThreshold = src.getShort();
            capOpenDebounceTimeMs = src.getInt();
            capCloseDebounceTimeMs = src.getInt();
            capOpenLCDTimeSec = src.getInt();
            maxExceptionReports = src.getShort();
            rtcGPSUpdateIntervalSec = src.getInt();
            gpsMaximumOnTimeSec = src.getShort();
            for (i = 0; i < PARAM_GSMPHONENUMBERSIZE; i++) gsmPhoneNumberServer[i] = src.get();
            for (i = 0; i < 41; i++) apnName[i] = src.get();
            for (i = 0; i < 21; i++) apnUsername[i] = src.get();
            for (i = 0; i < 21; i++) apnPassword[i] = src.get();
            for (i = 0; i < PARAM_DNSNAME_MAXSIZE; i++) ftpServer[i] = src.get();
            for (i = 0; i < 21; i++) ftpUsername[i] = src.get();
            for (i = 0; i < 21; i++) ftpPassword[i] = src.get();
            stxNoRetriesTimeThresholdSeconds = src.getInt();
            multiDataQueueHighWaterThreshold = src.get();
            gsmHostDataPort = src.getShort();
            gsmWaitForCommandsSec = src.getShort();
            spare16 = src.getShort();

            for (i = 0; i < spare.length; i++) spare[i] = src.getInt();

            firmwareVerParamWrite = src.getShort();
            crc16 = src.getShort();
            // A mismatch is only logged; the fields have already been overwritten and src has
            // advanced, so callers cannot tell from here that the data was misaligned.
            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }
        }

        @Override
        public ByteBuffer compose() {
            // The buffer is allocated at exactly 882 bytes, so writing more raises
            // BufferOverflowException before the size check can run.
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            dest.put(paramVersion);
            dest.putInt(systemFlags);
            dest.putFloat(latitude);
            dest.putFloat(longitude);

            for (short aReportScheduledExcMult : reportScheduledExcMult) {
                dest.putShort(aReportScheduledExcMult);
            }
            for (short aReportExceptionTimeSec : reportExceptionTimeSec) {
                dest.putShort(aReportExceptionTimeSec);
            }

            dest.putInt(timeOfDayReportSec);
            dest.putShort(timeOfDayReportFlags);
            dest.put(reportSchedule);
            dest.put(slotMapSelect);
            // Each nested compose returns a rewound buffer, and put copies it whole into dest. If
            // a nested compose returned null, this put would throw a NullPointerException.
            for (T_PARAM_ANALOG_TYPE anAnalogType : analogType) {
                dest.put(anAnalogType.compose());
            }

            for (T_PARAM_SLOT_PARAMETERS aSlot : slot) {
                dest.put(aSlot.compose());
            }

            dest.putFloat(erProbeThicknessMil);
            dest.putFloat(erProbeUsefulThickness);
            dest.put(probeType);
            dest.putShort(radioFlags);
            dest.put(stxChannel);
            dest.put(stxTries);
            dest.put(stxRetryMinInterval);
            dest.put(stxRetryMaxInterval);
            dest.putShort(wakeUpDitherSec);
            dest.putShort(stxMinimumMessageInterval);
            dest.putShort(batteryLowThreshold);
            dest.putShort(batteryDeadThreshold);
            dest.putInt(capOpenDebounceTimeMs);
            dest.putInt(capCloseDebounceTimeMs);
            dest.putInt(capOpenLCDTimeSec);
            dest.putShort(maxExceptionReports);
            dest.putInt(rtcGPSUpdateIntervalSec);
            dest.putShort(gpsMaximumOnTimeSec);
            for (byte b : gsmPhoneNumberServer) dest.put(b);
            for (byte b : apnName) dest.put(b);
            for (byte b : apnUsername) dest.put(b);
            for (byte b : apnPassword) dest.put(b);
            for (byte b : ftpServer) dest.put(b);
            for (byte b : ftpUsername) dest.put(b);
            for (byte b : ftpPassword) dest.put(b);
            dest.putInt(stxNoRetriesTimeThresholdSeconds);
            dest.put(multiDataQueueHighWaterThreshold);
            dest.putShort(gsmHostDataPort);
            dest.putShort(gsmWaitForCommandsSec);
            dest.putShort(spare16);

            for (int aSpare : spare) dest.putInt(aSpare);

            dest.putShort(firmwareVerParamWrite);
            // FCS16.fcs16_Add receives dest once the first 880 bytes are written. Its result
            // becomes the last two bytes, so the stored crc16 field is ignored and the checksum
            // always matches the content being sent.
            dest.putShort(FCS16.fcs16_Add(dest));    // crc16 written last

            // A mismatch returns null instead of a partial block, so callers must check for null
            // before sending.
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            // Rewinding lets a caller put or send the whole 882 bytes without calling flip.
            dest.position(0);
            return dest;
        }

        @Override
        public int compareTo(T_PARAM_PARAMETERS obj) {
            // Null counts as 1; otherwise each differing field or array adds 1, and each nested
            // analog type or slot adds at most 1, so zero means no change. crc16 is left out
            // because compose recomputes it.
            if (obj == null)
                return 1;

            int diffIndex = 0;
            int i;

            diffIndex += paramVersion == obj.paramVersion ? 0x00 : 0x01;
            diffIndex += systemFlags == obj.systemFlags ? 0x00 : 0x01;
            diffIndex += latitude == obj.latitude ? 0x00 : 0x01;
            diffIndex += longitude == obj.longitude ? 0x00 : 0x01;

            diffIndex += !Arrays.equals(reportScheduledExcMult, obj.reportScheduledExcMult) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(reportExceptionTimeSec, obj.reportExceptionTimeSec) ? 0x01 : 0x00;
            diffIndex += timeOfDayReportSec == obj.timeOfDayReportSec ? 0x00 : 0x01;
            diffIndex += timeOfDayReportFlags == obj.timeOfDayReportFlags ? 0x00 : 0x01;
            diffIndex += reportSchedule == obj.reportSchedule ? 0x00 : 0x01;
            diffIndex += slotMapSelect == obj.slotMapSelect ? 0x00 : 0x01;
            for (i = 0; i < analogType.length; i++) {
                diffIndex += (analogType[i].compareTo(obj.analogType[i]) == 0 ? 0x00 : 0x01);
            }

            for (i = 0; i < slot.length; i++) {
                diffIndex += (slot[i].compareTo(obj.slot[i]) == 0 ? 0x00 : 0x01);
            }

            diffIndex += erProbeThicknessMil == obj.erProbeThicknessMil ? 0x00 : 0x01;
            diffIndex += erProbeUsefulThickness == obj.erProbeUsefulThickness ? 0x00 : 0x01;
            diffIndex += probeType == obj.probeType ? 0x00 : 0x01;
            diffIndex += radioFlags == obj.radioFlags ? 0x00 : 0x01;
            diffIndex += stxChannel == obj.stxChannel ? 0x00 : 0x01;
            diffIndex += stxTries == obj.stxTries ? 0x00 : 0x01;
            diffIndex += stxRetryMinInterval == obj.stxRetryMinInterval ? 0x00 : 0x01;
            diffIndex += stxRetryMaxInterval == obj.stxRetryMaxInterval ? 0x00 : 0x01;
            diffIndex += wakeUpDitherSec == obj.wakeUpDitherSec ? 0x00 : 0x01;
            diffIndex += stxMinimumMessageInterval == obj.stxMinimumMessageInterval ? 0x00 : 0x01;
            diffIndex += batteryLowThreshold == obj.batteryLowThreshold ? 0x00 : 0x01;
            diffIndex += batteryDeadThreshold == obj.batteryDeadThreshold ? 0x00 : 0x01;
            diffIndex += maxExceptionReports == obj.maxExceptionReports ? 0x00 : 0x01;
            diffIndex += capOpenDebounceTimeMs == obj.capOpenDebounceTimeMs ? 0x00 : 0x01;
            diffIndex += capCloseDebounceTimeMs == obj.capCloseDebounceTimeMs ? 0x00 : 0x01;
            diffIndex += capOpenLCDTimeSec == obj.capOpenLCDTimeSec ? 0x00 : 0x01;
            diffIndex += rtcGPSUpdateIntervalSec == obj.rtcGPSUpdateIntervalSec ? 0x00 : 0x01;
            diffIndex += gpsMaximumOnTimeSec == obj.gpsMaximumOnTimeSec ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(gsmPhoneNumberServer, obj.gsmPhoneNumberServer) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(apnName, obj.apnName) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(apnUsername, obj.apnUsername) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(apnPassword, obj.apnPassword) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(ftpServer, obj.ftpServer) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(ftpUsername, obj.ftpUsername) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(ftpPassword, obj.ftpPassword) ? 0x01 : 0x00;

            diffIndex += stxNoRetriesTimeThresholdSeconds == obj.stxNoRetriesTimeThresholdSeconds ? 0x00 : 0x01;
            diffIndex += multiDataQueueHighWaterThreshold == obj.multiDataQueueHighWaterThreshold ? 0x00 : 0x01;
            diffIndex += gsmHostDataPort == obj.gsmHostDataPort ? 0x00 : 0x01;
            diffIndex += gsmWaitForCommandsSec == obj.gsmWaitForCommandsSec ? 0x00 : 0x01;
            diffIndex += spare16 == obj.spare16 ? 0x00 : 0x01;

            diffIndex += !Arrays.equals(spare, obj.spare) ? 0x01 : 0x00;

            diffIndex += firmwareVerParamWrite == obj.firmwareVerParamWrite ? 0x00 : 0x01;

            return diffIndex;
        }

    }

    /**
     * One analog input type: six slot codes, six LCD icon masks and six datalog types, laid out on
     * the wire as all slots, then all icons, then all types.
     */
    static final class T_PARAM_ANALOG_TYPE implements T_STRUCT<T_PARAM_ANALOG_TYPE> {

        /* configuration for a single analog input type */
        static final int size = 42;
        /**
         * Six shorts (12 bytes), six ints (24) and six bytes (6) give the 42 declared in size. All
         * three arrays must stay at six entries.
         */
        short slot[];
        int lcdIcons[];
        byte datalogType[];

        /**
         * Starts with all zeros: no channel, no icons and DATALOG_TYPE_NULL in every slot.
         */
        T_PARAM_ANALOG_TYPE() {
            slot = new short[6];
            lcdIcons = new int[6];
            datalogType = new byte[6];
        }

        /**
         * Copies exactly the first six elements of each argument into new arrays, so later changes
         * to the arguments do not reach this object. An argument shorter than six makes
         * System.arraycopy throw IndexOutOfBoundsException.
         */
        T_PARAM_ANALOG_TYPE(
                short slots[],
                int icons[],
                byte datalogTypes[]
        ) {
            slot = new short[6];
            lcdIcons = new int[6];
            datalogType = new byte[6];

            System.arraycopy(slots, 0, slot, 0, slot.length);
            System.arraycopy(icons, 0, lcdIcons, 0, lcdIcons.length);
            System.arraycopy(datalogTypes, 0, datalogType, 0, datalogType.length);
        }

        /**
         * Deep copy into new arrays, used by the T_PARAM_PARAMETERS copy constructor.
         */
        T_PARAM_ANALOG_TYPE(T_PARAM_ANALOG_TYPE obj) {
            slot = new short[6];
            lcdIcons = new int[6];
            datalogType = new byte[6];
            System.arraycopy(obj.slot, 0, slot, 0, slot.length);
            System.arraycopy(obj.lcdIcons, 0, lcdIcons, 0, lcdIcons.length);
            System.arraycopy(obj.datalogType, 0, datalogType, 0, datalogType.length);
        }


        /**
         * Reads the six slot shorts at offsets 0 to 11, the six icon ints at 12 to 35 and the six
         * type bytes at 36 to 41, all relative to the starting position.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();
            int i;

            for (i = 0; i < slot.length; i++) {
                slot[i] = src.getShort();
            }

            for (i = 0; i < lcdIcons.length; i++) {
                lcdIcons[i] = src.getInt();
            }
            for (i = 0; i < datalogType.length; i++) {
                datalogType[i] = src.get();
            }

            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }

        }

        /**
         * datalogType is written with one bulk put, which is equivalent to writing its six bytes
         * one by one.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);

            for (short aSlot : slot) {
                dest.putShort(aSlot);
            }

            for (int aLcdIcon : lcdIcons) {
                dest.putInt(aLcdIcon);
            }
            dest.put(datalogType);

            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }


        /**
         * Returns 0 to 3, one for each of the three arrays that differs element-wise.
         */
        @Override
        public int compareTo(T_PARAM_ANALOG_TYPE obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += !Arrays.equals(slot, obj.slot) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(lcdIcons, obj.lcdIcons) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(datalogType, obj.datalogType) ? 0x01 : 0x00;
            return diffIndex;
        }
    }

    /**
     * A 17-byte per-slot setting: a flag byte followed by four floats.
     */
    static final class T_PARAM_SLOT_PARAMETERS implements T_STRUCT<T_PARAM_SLOT_PARAMETERS> {
        /**
         * One flag byte plus four four-byte floats make 17 bytes, so the floats start at offsets
         * 1, 5, 9 and 13.
         */
        static final int size = 17;
        byte configFlags;//!< Configuration flags for this slot (see SLOTCONFIGFLAGS_*)
        float lowLimit;    //!< Low limit alarm threshold
        float highLimit;    //!< High limit alarm threshold
        float slotScaleFactor;    //!< Scale factor applied to the value reported for this slot
        float slotOffsetFactor;    //!< Offset factor applied to the value reported for this slot

        /**
         * Everything zero, including a zero scale factor, unlike the defaults T_PARAM_PARAMETERS
         * passes in, which use a scale of 1.
         */
        T_PARAM_SLOT_PARAMETERS() {
            configFlags = 0x00;
            lowLimit = 0.0f;
            highLimit = 0.0f;
            slotScaleFactor = 0.0f;
            slotOffsetFactor = 0.0f;
        }

        /**
         * Copies the five fields from obj; all are primitives, so the two objects share nothing.
         */
        T_PARAM_SLOT_PARAMETERS(T_PARAM_SLOT_PARAMETERS obj) {
            configFlags = 0x00;
            lowLimit = 0.0f;
            highLimit = 0.0f;
            slotScaleFactor = 0.0f;
            slotOffsetFactor = 0.0f;
            configFlags = obj.configFlags;
            lowLimit = obj.lowLimit;
            highLimit = obj.highLimit;
            slotScaleFactor = obj.slotScaleFactor;
            slotOffsetFactor = obj.slotOffsetFactor;
        }

        T_PARAM_SLOT_PARAMETERS(
                byte conflags,
                float lowlimit,
                float highlimit,
                float scalefactor,
                float offset
        ) {
            configFlags = conflags;
            lowLimit = lowlimit;
            highLimit = highlimit;
            slotScaleFactor = scalefactor;
            slotOffsetFactor = offset;

        }

        /**
         * configFlags is read first, then low limit, high limit, scale and offset, each as a float
         * in src's byte order.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();
            configFlags = src.get();
            lowLimit = src.getFloat();
            highLimit = src.getFloat();
            slotScaleFactor = src.getFloat();
            slotOffsetFactor = src.getFloat();

            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }
        }

        /**
         * Writes the fields in the same order parse reads them, so parse(compose()) restores an
         * equal object.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            dest.put(configFlags);
            dest.putFloat(lowLimit);
            dest.putFloat(highLimit);
            dest.putFloat(slotScaleFactor);
            dest.putFloat(slotOffsetFactor);

            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }


        /**
         * Floats are compared with ==, so a NaN field never equals itself and always counts as a
         * difference, while 0.0f and −0.0f count as equal. The result ranges from 0 to 5.
         */
        @Override
        public int compareTo(T_PARAM_SLOT_PARAMETERS obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += configFlags == obj.configFlags ? 0x00 : 0x01;
            diffIndex += lowLimit == obj.lowLimit ? 0x00 : 0x01;
            diffIndex += highLimit == obj.highLimit ? 0x00 : 0x01;
            diffIndex += slotScaleFactor == obj.slotScaleFactor ? 0x00 : 0x01;
            diffIndex += slotOffsetFactor == obj.slotOffsetFactor ? 0x00 : 0x01;
            return diffIndex;
        }
    }


    /**
     * The programmer's own 137-byte parameter block: version, Bluetooth pairing code, flags,
     * spares, writing firmware version and a checksum.
     */
    static final class T_PGMPARAM_PARAMETERS implements T_STRUCT<T_PGMPARAM_PARAMETERS> {

        /**
         * The layout is 1 + 4 + 4 + 31 × 4 + 2 + 2 = 137 bytes. paramVersion is at 0, the pairing
         * code at 1, systemFlags at 5, the spares at 9 to 132, the firmware version at 133 and crc
         * at 135.
         */
        static final int size = 137;

        byte paramVersion;        //!< Parameter structure version of this element
        int bluetoothPairingCode;
        int systemFlags;            // see PGMSYSTEMFLAGS_*

        int spare[];

        short firmwareVerParamWrite;        //!< version where parameters were written
        short crc;

        /**
         * The default pairing code is 123456 and all flags are clear. spare must be allocated here
         * because this class has no field initializers.
         */
        T_PGMPARAM_PARAMETERS() {
            paramVersion = PGM_PARAM_VERSION;
            bluetoothPairingCode = 123456;
            systemFlags = 0;
            spare = new int[31];
            firmwareVerParamWrite = 0;
            crc = 0;
        }

        /**
         * this() runs first so that spare exists; without it, parse would throw a
         * NullPointerException at the first spare element.
         */
        T_PGMPARAM_PARAMETERS(ByteBuffer src) {
            this();
            parse(src);
        }

        /**
         * Reads the 31 spare ints into the existing array, so spare must already have at least 31
         * entries.
         */
        @Override
        public void parse(ByteBuffer src) {
            int origPos = src.position();
            paramVersion = src.get();
            bluetoothPairingCode = src.getInt();
            systemFlags = src.getInt();
            for (int i = 0; i < 31; i++) spare[i] = src.getInt();
            firmwareVerParamWrite = src.getShort();
            crc = src.getShort();

            if (src.position() - origPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + src.position() + " != Size " + size);
            }
        }

        /**
         * As in T_PARAM_PARAMETERS, the stored crc field is not written. FCS16.fcs16_Add receives
         * dest once the first 135 bytes are in place, and its result fills the last two bytes.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);

            dest.put(paramVersion);
            dest.putInt(bluetoothPairingCode);
            dest.putInt(systemFlags);
            for (int i = 0; i < 31; i++) dest.putInt(spare[i]);
            dest.putShort(firmwareVerParamWrite);
            dest.putShort(FCS16.fcs16_Add(dest));

            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }


        /**
         * Counts differing fields, with spare as one entry; crc is excluded because compose
         * recomputes it.
         */
        @Override
        public int compareTo(T_PGMPARAM_PARAMETERS obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;
            diffIndex += paramVersion == obj.paramVersion ? 0 : 1;
            diffIndex += bluetoothPairingCode == obj.bluetoothPairingCode ? 0 : 1;
            diffIndex += systemFlags == obj.systemFlags ? 0 : 1;
            diffIndex += !Arrays.equals(spare, obj.spare) ? 1 : 0;
            diffIndex += firmwareVerParamWrite == obj.firmwareVerParamWrite ? 0 : 1;

            return diffIndex;
        }
    }

    //-------------------------------------------------------------------- COMMON STRUCTURES ----

    static final class T_STX2_CONFIG implements T_STRUCT<T_STX2_CONFIG> {
        /**
         * A four-byte unit ID followed by five single-byte settings gives 9 bytes.
         */
        static final int size = 9;

        int unitID;   ///< Unique ID that identifies this board

        byte rfChannel;      ///< Radio Channel number
        byte tries;          ///< Number of times message is transmitted
        byte minInterval;    ///< Minimum time between retries in minutes
        byte maxInterval;    ///< Maximum time between retries in minutes

        byte txPower;

        /**
         * All settings start at zero.
         */
        T_STX2_CONFIG() {
            unitID = 0;
            rfChannel = 0;
            tries = 0x00;
            minInterval = 0x00;
            maxInterval = 0x00;

            txPower = 0x00;
        }

        /**
         * Fills every field from src with no prior defaults; src must hold at least 9 bytes from
         * its position.
         */
        T_STX2_CONFIG(ByteBuffer src) {
            parse(src);
        }

        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        /**
         * Reads unitID at offset 0 and the five bytes at 1 to 5 in field order.
         */
        @Override
        public void parse(ByteBuffer src) {
            int origPos = src.position();

            unitID = src.getInt();
            rfChannel = src.get();
            tries = src.get();
            minInterval = src.get();
            maxInterval = src.get();
            txPower = src.get();

            if (src.position() - origPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + src.position() + " != Size " + size);
            }
        }

        /**
         * Returns 0 to 6, one for each differing field.
         */
        @Override
        public int compareTo(T_STX2_CONFIG obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += unitID == obj.unitID ? 0x00 : 0x01;
            diffIndex += rfChannel == obj.rfChannel ? 0x00 : 0x01;
            diffIndex += tries == obj.tries ? 0x00 : 0x01;
            diffIndex += minInterval == obj.minInterval ? 0x00 : 0x01;
            diffIndex += maxInterval == obj.maxInterval ? 0x00 : 0x01;
            diffIndex += txPower == obj.txPower ? 0x00 : 0x01;
            return diffIndex;
        }
    }


    static final class T_STX_RADIOINFO implements T_STRUCT<T_STX_RADIOINFO> {
        /**
         * The layout is radioPowered (1), the nested T_STX2_CONFIG (9), firmwareVer (2), two
         * single bytes and three shorts (6), for 20 bytes in all. firmwareVer therefore sits at
         * offset 10.
         */
        static final int size = 20;

        byte radioPowered = 0x00;        ///<Set if the radio is currently powered.
        /**
         * Created here so parse can fill it in place; replacing it with null would make parse
         * throw.
         */
        T_STX2_CONFIG configInfo = new T_STX2_CONFIG();        ///<Currently programmed configuration values
        short firmwareVer =0x00;        ///<The version number for the firmware in the transmitter
        byte burstsRemaining = 0x00;        ///<Indicates the number of transmitter bursts currently queued
        byte initFailures = 0x00;
        short transmissionAttempts = 0x00;        ///<Total number of transmission attempts
        short transmissionFailures = 0x00;        ///<Number of transmission failures
        short commsFailures =0x00;


        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        /**
         * The nested config is parsed from the same buffer and advances it by 9, so the reads that
         * follow continue at offset 10.
         */
        @Override
        public void parse(ByteBuffer src) {
            int origPos = src.position();

            radioPowered = src.get();
            configInfo.parse(src);
            firmwareVer = src.getShort();
            burstsRemaining = src.get();
            initFailures = src.get();
            transmissionAttempts = src.getShort();
            transmissionFailures = src.getShort();
            commsFailures = src.getShort();

            if (src.position() - origPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + src.position() + " != Size " + size);
            }
        }

        /**
         * The nested config counts as one difference however many of its own fields differ, so the
         * result ranges from 0 to 8.
         */
        @Override
        public int compareTo(T_STX_RADIOINFO obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += radioPowered == obj.radioPowered ? 0x00 : 0x01;
            diffIndex += configInfo.compareTo(obj.configInfo) == 0 ? 0x00 : 0x01;
            diffIndex += firmwareVer == obj.firmwareVer ? 0x00 : 0x01;
            diffIndex += burstsRemaining == obj.burstsRemaining ? 0x00 : 0x01;
            diffIndex += initFailures == obj.initFailures ? 0x00 : 0x01;
            diffIndex += transmissionAttempts == obj.transmissionAttempts ? 0x00 : 0x01;
            diffIndex += transmissionFailures == obj.transmissionFailures ? 0x00 : 0x01;
            diffIndex += commsFailures == obj.commsFailures ? 0x00 : 0x01;

            return diffIndex;
        }
    }

    static final class T_RADIO_INFO implements T_STRUCT<T_RADIO_INFO> {
        /**
         * The layout is four 25-byte identity fields (0–99), rssi at 100, registration at 101,
         * cellinfo at 102–201 and two bytes at 202–203. Four ints follow at 204–219, a byte at
         * 220, an int at 221, 66 bytes at 225–290, an int at 291 and 7 padding bytes at 295–301.
         * The ints fall on unaligned offsets because the layout is packed.
         */
        static final int size = 302;
        /**
         * toString(byte[]) reads one of these fields up to its first NUL, or all 25 bytes when
         * there is none.
         */
        byte[] imsi = new byte[RADIO_ID_FIELDS_LENGTH];
        byte[] sim = new byte[RADIO_ID_FIELDS_LENGTH];
        byte[] imei = new byte[RADIO_ID_FIELDS_LENGTH];
        byte[] revision = new byte[RADIO_ID_FIELDS_LENGTH];
        byte rssi = 0x00;
        byte registration = 0x00;
        byte[] cellinfo = new byte[RADIO_CELLINFO_LENGTH];
        byte lastRSSI = 0;
        byte radioPowered = 0;
        int radioInitFailureCount = 0;
        int txMessagesSubmitted = 0;
        int txMessagesFailed = 0;
        int txMessageTries = 0;
        byte txExchangeFailures = 0;
        int rxMessagesReceived = 0;
        byte[] txResultCodeCount = new byte[66];
        int accumulatedOnTimeMilliseconds = 0;
        byte[] padding = new byte[7];

        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        /**
         * Loop counts are constants rather than the array lengths, so changing an array's size
         * without changing its loop breaks the 302-byte layout.
         */
        @Override
        public void parse(ByteBuffer src) {
            int origPos = src.position();

            for (int i = 0; i < RADIO_ID_FIELDS_LENGTH; i++)
                imsi[i] = src.get();
            for (int i = 0; i < RADIO_ID_FIELDS_LENGTH; i++)
                sim[i] = src.get();
            for (int i = 0; i < RADIO_ID_FIELDS_LENGTH; i++)
                imei[i] = src.get();
            for (int i = 0; i < RADIO_ID_FIELDS_LENGTH; i++)
                revision[i] = src.get();
            rssi = src.get();
            registration = src.get();
            for (int i = 0; i < RADIO_CELLINFO_LENGTH; i++)
                cellinfo[i] = src.get();
            lastRSSI = src.get();
            radioPowered = src.get();
            radioInitFailureCount = src.getInt();
            txMessagesSubmitted = src.getInt();
            txMessagesFailed = src.getInt();
            txMessageTries = src.getInt();
            txExchangeFailures = src.get();
            rxMessagesReceived = src.getInt();
            for (int i = 0; i < 66; i++)
                txResultCodeCount[i] = src.get();
            accumulatedOnTimeMilliseconds = src.getInt();
            for (int i = 0; i < 7; i++)
                padding[i] = src.get();
            if (src.position() - origPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + src.position() + " != Size " + size);
            }
        }

        @Override
        public int compareTo(T_RADIO_INFO obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += !Arrays.equals(imsi, obj.imsi) ? 1 : 0;
            diffIndex += !Arrays.equals(sim, obj.sim) ? 1 : 0;
            diffIndex += !Arrays.equals(imei, obj.imei) ? 1 : 0;
            diffIndex += !Arrays.equals(revision, obj.revision) ? 1 : 0;
            diffIndex += rssi == obj.rssi ? 0x00 : 0x01;
            diffIndex += registration == obj.registration ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(cellinfo, obj.cellinfo) ? 1 : 0;
            diffIndex += lastRSSI == obj.lastRSSI ? 0x00 : 0x01;
            diffIndex += radioPowered == obj.radioPowered ? 0x00 : 0x01;
            diffIndex += radioInitFailureCount == obj.radioInitFailureCount ? 0x00 : 0x01;
            diffIndex += txMessagesSubmitted == obj.txMessagesSubmitted ? 0x00 : 0x01;
            diffIndex += txMessagesFailed == obj.txMessagesFailed ? 0x00 : 0x01;
            diffIndex += txMessageTries == obj.txMessageTries ? 0x00 : 0x01;
            diffIndex += txExchangeFailures == obj.txExchangeFailures ? 0x00 : 0x01;
            diffIndex += rxMessagesReceived == obj.rxMessagesReceived ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(txResultCodeCount, obj.txResultCodeCount) ? 1 : 0;
            diffIndex += accumulatedOnTimeMilliseconds == obj.accumulatedOnTimeMilliseconds ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(padding, obj.padding) ? 1 : 0;
            return diffIndex;
        }
    }

    static final class T_GPSDATA_DEF implements T_STRUCT<T_GPSDATA_DEF> {
        /**
         * Time fields occupy offsets 0–8 and latitude, longitude and altitude are ints at 9, 13
         * and 17. They are followed by satellite counts, validity fields and gpsWeek at 30, the 12
         * svid bytes at 32, the 12 snr bytes at 44 and powerState at 56, for 57 bytes in all.
         */
        static final int size = 57;

        short utcYear;
        byte utcMonth;
        byte utcDay;
        byte utcHours;
        byte utcMinutes;
        byte utcSeconds;
        short utcMilliSeconds;

        int latitude;
        int longitude;
        int altitude;

        byte satsInFix;
        byte satsTracked;
        short solValid;
        short hpodValid;
        byte timeMarkSeconds;
        byte timeMarkValid;
        byte timeMarkNew;
        short gpsWeek;
        byte svid[];
        byte snr[];
        byte powerState;

        /**
         * The two 12-element arrays are allocated before anything else because parse fills them in
         * place.
         */
        T_GPSDATA_DEF() {
            svid = new byte[12];
            snr = new byte[12];

            utcYear = 0x00;
            utcMonth = 0x00;
            utcDay = 0x00;
            utcHours = 0x00;
            utcMinutes = 0x00;
            utcSeconds = 0x00;
            utcMilliSeconds = 0x00;

            latitude = 0x00;
            longitude = 0x00;
            altitude = 0x00;

            satsInFix = 0x00;
            satsTracked = 0x00;
            solValid = 0x00;
            hpodValid = 0x00;
            timeMarkSeconds = 0x00;
            timeMarkValid = 0x00;
            timeMarkNew = 0x00;
            gpsWeek = 0x00;

            powerState = 0x00;
        }


        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        /**
         * latitude, longitude and altitude are kept as raw ints exactly as received, with no
         * scaling applied here.
         */
        @Override
        public void parse(ByteBuffer src) {
            int origPos = src.position();

            utcYear = src.getShort();
            utcMonth = src.get();
            utcDay = src.get();
            utcHours = src.get();
            utcMinutes = src.get();
            utcSeconds = src.get();
            utcMilliSeconds = src.getShort();

            latitude = src.getInt();
            longitude = src.getInt();
            altitude = src.getInt();

            satsInFix = src.get();
            satsTracked = src.get();
            solValid = src.getShort();
            hpodValid = src.getShort();
            timeMarkSeconds = src.get();
            timeMarkValid = src.get();
            timeMarkNew = src.get();
            gpsWeek = src.getShort();

            for (int i = 0; i < 12; i++) {
                svid[i] = src.get();
            }
            for (int i = 0; i < 12; i++) {
                snr[i] = src.get();
            }
            powerState = src.get();


            if (src.position() - origPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - origPos) + " != Size " + size);
            }
        }


        @Override
        public int compareTo(T_GPSDATA_DEF obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += utcYear == obj.utcYear ? 0x00 : 0x01;
            diffIndex += utcMonth == obj.utcMonth ? 0x00 : 0x01;
            diffIndex += utcDay == obj.utcDay ? 0x00 : 0x01;
            diffIndex += utcHours == obj.utcHours ? 0x00 : 0x01;
            diffIndex += utcMinutes == obj.utcMinutes ? 0x00 : 0x01;
            diffIndex += utcSeconds == obj.utcSeconds ? 0x00 : 0x01;
            diffIndex += utcMilliSeconds == obj.utcMilliSeconds ? 0x00 : 0x01;

            diffIndex += latitude == obj.latitude ? 0x00 : 0x01;
            diffIndex += longitude == obj.longitude ? 0x00 : 0x01;
            diffIndex += altitude == obj.altitude ? 0x00 : 0x01;

            diffIndex += satsInFix == obj.satsInFix ? 0x00 : 0x01;
            diffIndex += satsTracked == obj.satsTracked ? 0x00 : 0x01;
            diffIndex += solValid == obj.solValid ? 0x00 : 0x01;
            diffIndex += hpodValid == obj.hpodValid ? 0x00 : 0x01;
            diffIndex += timeMarkSeconds == obj.timeMarkSeconds ? 0x00 : 0x01;
            diffIndex += timeMarkValid == obj.timeMarkValid ? 0x00 : 0x01;
            diffIndex += timeMarkNew == obj.timeMarkNew ? 0x00 : 0x01;
            diffIndex += gpsWeek == obj.gpsWeek ? 0x00 : 0x01;

            diffIndex += !Arrays.equals(svid, obj.svid) ? 1 : 0;
            diffIndex += !Arrays.equals(snr, obj.snr) ? 1 : 0;
            diffIndex += powerState == obj.powerState ? 0x00 : 0x01;
            return diffIndex;
        }
    }

    // EEPROM structures
    static final class T_PARAM_CAPDETECT implements T_STRUCT<T_PARAM_CAPDETECT> {
        /**
         * A short, one byte and five spare bytes make 8.
         */
        static final int size = 8;
        short capDetectThreshold;
        byte capLedDriveLevel;
        byte spare[];

        /**
         * spare must be allocated here because parse and compose index into it.
         */
        T_PARAM_CAPDETECT() {
            spare = new byte[5];

            capDetectThreshold = 0x00;
            capLedDriveLevel = 0x00;
        }


        /**
         * Returns 0 to 3, with all five spare bytes counting together as one.
         */
        @Override
        public int compareTo(T_PARAM_CAPDETECT obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += capDetectThreshold == obj.capDetectThreshold ? 0x00 : 0x01;
            diffIndex += capLedDriveLevel != obj.capLedDriveLevel ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(spare, obj.spare) ? 0x01 : 0x00;

            return diffIndex;
        }


        /**
         * The threshold is read at offset 0, the drive level at 2 and the spare bytes at 3 to 7.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();

            capDetectThreshold = src.getShort();
            capLedDriveLevel = src.get();
            for (int i = 0; i < 5; i++) {
                spare[i] = src.get();
            }
            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }

        }

        /**
         * Writes the spare array whole, so it must stay at five bytes to keep the size at 8.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);

            dest.putShort(capDetectThreshold);
            dest.put(capLedDriveLevel);
            for (byte aSpare : spare) {
                dest.put(aSpare);
            }

            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }


    }


    // Common faultHistory handling
    static final class T_FAULT_HISTORY implements T_STRUCT<T_FAULT_HISTORY> {
        /**
         * Eight four-byte times and eight four-byte codes make 64 bytes.
         */
        static final int size = 64;
        /**
         * Parallel arrays: entry i is time[i] with faultCode[i]. On the wire, all eight times come
         * first and all eight codes follow.
         */
        int[] time;
        int[] faultCode;

        T_FAULT_HISTORY() {

            time = new int[FAULT_HISTORY_SIZE];
            faultCode = new int[FAULT_HISTORY_SIZE];
        }


        @Override
        public int compareTo(T_FAULT_HISTORY obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;
            diffIndex += Arrays.equals(time, obj.time) ? 0x00 : 0x01;
            diffIndex += Arrays.equals(faultCode, obj.faultCode) ? 0x00 : 0x01;
            return diffIndex;
        }

        /**
         * Reads the times at offsets 0–31 and the codes at 32–63.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();

            for (int i = 0; i < time.length; i++) time[i] = src.getInt();
            for (int i = 0; i < faultCode.length; i++) faultCode[i] = src.getInt();

            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + src.position() + " != Size " + size);
            }
        }


        /**
         * Writes the same split order parse reads, so a round trip keeps each time paired with its
         * code.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);

            for (int aTime : time) dest.putInt(aTime);
            for (int aFaultCode : faultCode) dest.putInt(aFaultCode);
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }


            dest.position(0);
            return dest;
        }

        // Number of entries with a positive time stamp
        int count() {
            // Only strictly positive times count. Times {5, 0, −1, 0, ...} give 1, because a zero
            // or a time with bit 31 set reads as not positive in a signed int.
            int count = 0;
            for (int i : time) {
                if (i > 0) count++;
            }

            return count;
        }
    }

    /**
     * Calibration for one PS channel: a short zero offset, a float scale and a short AC floor, 8
     * bytes in all.
     */
    static final class T_CHANNEL_PS_CALIBRATION implements T_STRUCT<T_CHANNEL_PS_CALIBRATION> {
        short zeroCal;
        float scaleFactor;
        short acFloorCal;
        /**
         * All zero, including the scale.
         */
        T_CHANNEL_PS_CALIBRATION() {
            zeroCal = 0x00;
            scaleFactor = 0.0f;
            acFloorCal = 0x00;
        }

        /**
         * Copies the three primitives, so the two objects share nothing.
         */
        T_CHANNEL_PS_CALIBRATION(T_CHANNEL_PS_CALIBRATION obj) {
            zeroCal = obj.zeroCal;
            scaleFactor = obj.scaleFactor;
            acFloorCal = obj.acFloorCal;
        }


        T_CHANNEL_PS_CALIBRATION(short zerocal, float scale, short acfloor) {
            zeroCal = zerocal;
            scaleFactor = scale;
            acFloorCal = acfloor;
            }
        /**
         * 2 + 4 + 2 bytes, with scaleFactor at offset 2 and acFloorCal at 6.
         */
        static final int size = 8;

        /**
         * Reads in the order zero, scale, floor, matching compose.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();
            zeroCal = src.getShort();
            scaleFactor = src.getFloat();
            acFloorCal = src.getShort();

            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }
        }

        /**
         * Writes the same three fields in parse order.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            dest.putShort(zeroCal);
            dest.putFloat(scaleFactor);
            dest.putShort(acFloorCal);

            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        /**
         * Returns 0 to 3. The float is compared with ==, so a NaN scale always counts as a
         * difference.
         */
        @Override
        public int compareTo(T_CHANNEL_PS_CALIBRATION obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;


            diffIndex += zeroCal == obj.zeroCal ? 0x00 : 0x01;
            diffIndex += scaleFactor == obj.scaleFactor ? 0x00 : 0x01;
            diffIndex += acFloorCal == obj.acFloorCal ? 0x00 : 0x01;
            return diffIndex;
        }
    }

    /**
     * ER channel calibration: zero and AC-floor tables indexed [frequency][range], plus one scale
     * per range.
     */
    static final class T_CHANNEL_ER_CALIBRATION implements T_STRUCT<T_CHANNEL_ER_CALIBRATION> {
        /**
         * Two frequencies by eight ranges for zeroCal and acFloorCal, and eight scales. Only these
         * dimensions add up to size 96.
         */
        short[][] zeroCal = new short[CAL_ER_FREQ_COUNT][CAL_ER_RANGE_COUNT];
        float[] scaleFactor = new float[CAL_ER_RANGE_COUNT];
        short[][] acFloorCal = new short[CAL_ER_FREQ_COUNT][CAL_ER_RANGE_COUNT];

        /**
         * Leaves every table at its default of zero.
         */
        T_CHANNEL_ER_CALIBRATION() {
        }

        /**
         * Copies row by row into this object's own arrays, so changes to obj do not reach the
         * copy. obj must have the standard 2 × 8 and 8 dimensions.
         */
        T_CHANNEL_ER_CALIBRATION(T_CHANNEL_ER_CALIBRATION obj) {
            for (int i = 0; i < CAL_ER_FREQ_COUNT; i++) {
                System.arraycopy(obj.zeroCal[i], 0, zeroCal[i], 0, CAL_ER_RANGE_COUNT);
                System.arraycopy(obj.acFloorCal[i], 0, acFloorCal[i], 0, CAL_ER_RANGE_COUNT);
            }

            System.arraycopy(obj.scaleFactor, 0, scaleFactor, 0, CAL_ER_RANGE_COUNT);
        }

        T_CHANNEL_ER_CALIBRATION(short[][] zerocal, float[] scalefactor, short[][] acfloorcal) {
            // The tables come as a row per range with a column per frequency; arguments of
            // unexpected dimensions leave the calibration at zero
            if (zerocal.length!=CAL_ER_RANGE_COUNT||
            scalefactor.length!=CAL_ER_RANGE_COUNT||
            acfloorcal.length!=CAL_ER_RANGE_COUNT)
                return;
            for (int i = 0; i < CAL_ER_RANGE_COUNT; i++) {
                if (zerocal[i].length!=CAL_ER_FREQ_COUNT ||
                        acfloorcal[i].length!=CAL_ER_FREQ_COUNT)
                    return;
                for (int j = 0; j < CAL_ER_FREQ_COUNT; j++) {
                    zeroCal[j][i] = zerocal[i][j];
                    acFloorCal[j][i] = acfloorcal[i][j];
                }
            }

            System.arraycopy(scalefactor, 0, scaleFactor, 0, CAL_ER_RANGE_COUNT);
        }
        /**
         * The layout is 16 shorts (32 bytes), 8 floats (32) and 16 shorts (32), giving 96 bytes.
         */
        static final int size = 96;

        /**
         * Rows are read in order: zeroCal[0][0..7] at offsets 0–15, zeroCal[1] at 16–31,
         * scaleFactor at 32–63, then acFloorCal[0] at 64–79 and acFloorCal[1] at 80–95.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();

            for (int i = 0; i < zeroCal.length; i++) {
                for (int j = 0; j < zeroCal[i].length; j++) {
                    zeroCal[i][j] = src.getShort();
                }
            }

            for (int i = 0; i < scaleFactor.length; i++) {
                scaleFactor[i] = src.getFloat();
            }

            for (int i = 0; i < acFloorCal.length; i++) {
                for (int j = 0; j < acFloorCal[i].length; j++) {
                    acFloorCal[i][j] = src.getShort();
                }
            }

            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }
        }

        /**
         * Uses the same row-major order as parse, so the table positions survive a round trip.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);
            for( short[] row : zeroCal) {
                for( short col : row) {
                    dest.putShort(col);
                }
            }
            for( float scale : scaleFactor) {
                dest.putFloat(scale);
            }

            for( short[] row : acFloorCal) {
                for( short col : row) {
                    dest.putShort(col);
                }
            }
            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        /**
         * Each row of zeroCal and acFloorCal adds at most 1 and the scale array adds at most 1, so
         * the result ranges from 0 to 5.
         */
        @Override
        public int compareTo(T_CHANNEL_ER_CALIBRATION obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;
            for (int i = 0; i < zeroCal.length; i++) {
                diffIndex += Arrays.equals(zeroCal[i],obj.zeroCal[i]) ? 0 : 1;
            }
            diffIndex += Arrays.equals(scaleFactor,obj.scaleFactor) ? 0 : 1;
            for (int i = 0; i < acFloorCal.length; i++) {
                diffIndex += Arrays.equals(acFloorCal[i],obj.acFloorCal[i]) ? 0 : 1;
            }

            return diffIndex;
        }
    }

    /**
     * The 599-byte manufacturing block: option flags, report defaults, communication strings,
     * spares, then the PS and ER calibrations, calibration date and temperature, and a checksum.
     */
    static final class T_PARAM_MFGDATA implements T_STRUCT<T_PARAM_MFGDATA> {
        /**
         * Offsets: optionFlags 1, the two report arrays at 5 and 21, reportSchedule 37, the
         * strings from 38 through 246, then stxNoRetriesTimeThresholdSeconds 247, gsmHostDataPort
         * 251, maxExceptionReports 253, spare 255–382, chanPSDCCal 383, chanPSACCal 391, chanERCal
         * 399 and 495, calDate 591, calTemperature 595 and crc16 597.
         */
        static final int size = 599;
        byte paramVersion = PARAM_MFG_VERSION;
        /**
         * Combine OPTIONFLAGS masks with SetFlag, ClearFlag and IsFlagSet; the default is 0,
         * meaning no option set.
         */
        int optionFlags = 0;	// Option settings (see OPTIONFLAGS_*)
        short reportScheduledExcMult[] = new short[]{ 0x0001,0x0004,0x0008, 0x0010, 0x001C,0x0038, 0x0078, 0x0001};
        short reportExceptionTimeSec[] = new short[]{ (60 * 60 * 6), (60 * 60 * 6), (60 * 60 * 6), (60 * 60 * 6), (60 * 60 * 6), (60 * 60 * 6), (60 * 60 * 6),(3600)};
        byte reportSchedule = REPORT_SCHEDULE_1DAY;
        byte serverPhoneNum[] = paddedArray("55501234".getBytes(), PARAM_GSMPHONENUMBERSIZE);
        byte apnName[] = paddedArray("a105.2way.net".getBytes(), 41);			//APN (Access Point Name)
        byte apnUsername[] = paddedArray("".getBytes(), 21);		//APN username
        byte apnPassword[] = paddedArray("".getBytes(), 21);   	//APN password
        byte ftpServer[] = paddedArray("ftp.example".getBytes(), 64);
        byte ftpUsername[] = paddedArray("ftpuser".getBytes(), 21);	//FTP username
        byte ftpPassword[] = paddedArray("FTP_PASSWORD".getBytes(), 21);	//FTP password
        int stxNoRetriesTimeThresholdSeconds = (60*60*6);
        short gsmHostDataPort = 10801;
        short maxExceptionReports = 6;
        int[] spare = new int[32];
        /**
         * Default PS calibrations: the DC channel has a negative scale and an AC floor of 0, and
         * the AC channel has a positive scale and an AC floor of 1. Both have a zero offset of 0.
         */
        T_CHANNEL_PS_CALIBRATION chanPSDCCal = new T_CHANNEL_PS_CALIBRATION((short) 0, -0.0010390083f, (short) 0);
        T_CHANNEL_PS_CALIBRATION chanPSACCal = new T_CHANNEL_PS_CALIBRATION((short) 0, 0.0005195121f, (short) 1);
        T_CHANNEL_ER_CALIBRATION[] chanERCal = new T_CHANNEL_ER_CALIBRATION[]{
                new T_CHANNEL_ER_CALIBRATION(new short[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                        new float[]{1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f},
                        new short[][]{{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}}),
                new T_CHANNEL_ER_CALIBRATION(new short[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                        new float[]{1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f, 1.0032067f},
                        new short[][]{{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}}),
        };
        int calDate = 0x00;
        short calTemperature = 0x00;
        short crc16 = 0x00;

        /**
         * Keeps the field-initializer defaults.
         */
        T_PARAM_MFGDATA(){
        }

        /**
         * Field initializers run first, so the arrays and calibration objects exist before parse
         * fills them in place.
         */
        T_PARAM_MFGDATA(ByteBuffer src) {
            parse(src);
        }

        T_PARAM_MFGDATA(T_PARAM_MFGDATA obj){
            paramVersion= obj.paramVersion;
            optionFlags = obj.optionFlags;
            System.arraycopy(obj.reportScheduledExcMult,0,reportScheduledExcMult,0,8);
            System.arraycopy(obj.reportExceptionTimeSec,0,reportExceptionTimeSec,0,8);
            reportSchedule 	= obj.reportSchedule;
            System.arraycopy(obj.serverPhoneNum,0,serverPhoneNum,0,PARAM_GSMPHONENUMBERSIZE);
            System.arraycopy(obj.apnName,0,apnName,0,41);
            System.arraycopy(obj.apnUsername,0,apnUsername,0,21);
            System.arraycopy(obj.apnPassword,0,apnPassword,0,21);
            System.arraycopy(obj.ftpServer,0,ftpServer,0,64);
            System.arraycopy(obj.ftpUsername,0,ftpUsername,0,21);
            System.arraycopy(obj.ftpPassword,0,ftpPassword,0,21);
            stxNoRetriesTimeThresholdSeconds = obj.stxNoRetriesTimeThresholdSeconds;
            gsmHostDataPort		= obj.gsmHostDataPort;
            maxExceptionReports = obj.maxExceptionReports;
            System.arraycopy(obj.spare,0,spare,0,32);
            chanPSDCCal 			= new T_CHANNEL_PS_CALIBRATION(obj.chanPSDCCal);
            chanPSACCal 			= new T_CHANNEL_PS_CALIBRATION(obj.chanPSACCal);
            for (int i = 0; i < CAL_ER_RAWCHANNEL_COUNT; i++) chanERCal[i] = new T_CHANNEL_ER_CALIBRATION(obj.chanERCal[i]);

            calDate				= obj.calDate;
            calTemperature= obj.calTemperature;
            crc16                   = obj.crc16;
        }


        /**
         * The calibration objects are parsed in place and advance the buffer by 8, 8, 96 and 96
         * bytes, so they must be non-null when parse runs.
         */
        @Override
        public void parse(ByteBuffer src) {
            int startPos = src.position();
            int i;

            paramVersion = src.get();
            optionFlags = src.getInt();
            for(i=0;i<8;i++) reportScheduledExcMult[i]=src.getShort();
            for(i=0;i<8;i++)reportExceptionTimeSec[i]= src.getShort();
            reportSchedule =  src.get();
            for(i=0;i<PARAM_GSMPHONENUMBERSIZE;i++)
                serverPhoneNum[i]= src.get();
            for(i=0;i<41;i++)             apnName[i]= src.get();
            for(i=0;i<21;i++)         apnUsername[i]= src.get();
            for(i=0;i<21;i++)         apnPassword[i]= src.get();
            for(i=0;i<64;i++)        ftpServer[i] = src.get();
            for(i=0;i<21;i++)             ftpUsername[i]= src.get();
            for(i=0;i<21;i++)            ftpPassword[i]= src.get();
                    stxNoRetriesTimeThresholdSeconds= src.getInt();
                    gsmHostDataPort = src.getShort();
                    maxExceptionReports =src.getShort();
            for(i=0;i<32;i++) spare[i]= src.getInt();
            chanPSDCCal.parse(src);
            chanPSACCal.parse(src);
            for(i=0;i<CAL_ER_RAWCHANNEL_COUNT;i++) chanERCal[i].parse(src);
            calDate = src.getInt();
            calTemperature= src.getShort();
           crc16               = src.getShort();

            if (src.position() - startPos != size) {
                Log.e(TAG, "Parsing error, mismatched size. Position " + (src.position() - startPos) + " != Size " + size);
            }
        }

        /**
         * crc16 is written back as stored, whatever parse or the copy constructor put there; no
         * checksum is computed here.
         */
        @Override
        public ByteBuffer compose() {
            ByteBuffer dest = ByteBuffer.allocate(size);
            dest.order(ByteOrder.LITTLE_ENDIAN);

            dest.put(paramVersion);
            dest.putInt(optionFlags    );
            for (short value : reportScheduledExcMult) dest.putShort(value);
            for (short value : reportExceptionTimeSec) dest.putShort(value);
            dest.put(reportSchedule				);
            for (byte value : serverPhoneNum) dest.put(value);
            for (byte value : apnName) dest.put(value);
            for (byte value : apnUsername) dest.put(value);
            for (byte value : apnPassword) dest.put(value);
            for (byte value : ftpServer) dest.put(value);
            for (byte value : ftpUsername) dest.put(value);
            for (byte value : ftpPassword) dest.put(value);
            dest.putInt(stxNoRetriesTimeThresholdSeconds);
            dest.putShort(gsmHostDataPort		);
            dest.putShort(maxExceptionReports);
            for (int i = 0; i < 32; i++) dest.putInt(spare[i]);
            dest.put(chanPSDCCal.compose());
            dest.put(chanPSACCal.compose());
            for (int i = 0; i < CAL_ER_RAWCHANNEL_COUNT; i++) {dest.put(chanERCal[i].compose());}
            dest.putInt(calDate);
            dest.putShort(calTemperature);
            dest.putShort(crc16);

            if (dest.position() != size) {
                Log.e(TAG, "compose() size mismatch!");
                return null;
            }

            dest.position(0);
            return dest;
        }

        @Override
        public int compareTo(T_PARAM_MFGDATA obj) {
            if (obj == null)
                return 1;

            int diffIndex = 0;

            diffIndex += paramVersion == obj.paramVersion ? 0x00 : 0x01;
            diffIndex += optionFlags == obj.optionFlags ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(reportScheduledExcMult,obj.reportScheduledExcMult) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(reportExceptionTimeSec,obj.reportExceptionTimeSec) ? 0x01 : 0x00;
            diffIndex += reportSchedule == obj.reportSchedule ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(serverPhoneNum,obj.serverPhoneNum) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(apnName,obj.apnName) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(apnUsername,obj.apnUsername) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(apnPassword,obj.apnPassword) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(ftpServer,obj.ftpServer) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(ftpUsername,obj.ftpUsername) ? 0x01 : 0x00;
            diffIndex += !Arrays.equals(ftpPassword,obj.ftpPassword) ? 0x01 : 0x00;
            diffIndex += stxNoRetriesTimeThresholdSeconds == obj.stxNoRetriesTimeThresholdSeconds ? 0x00 : 0x01;
            diffIndex += gsmHostDataPort == obj.gsmHostDataPort ? 0x00 : 0x01;
            diffIndex += !Arrays.equals(spare,obj.spare) ? 0x01 : 0x00;
            diffIndex += chanPSDCCal.compareTo(obj.chanPSDCCal) == 0 ? 0x00 : 0x01;
            diffIndex += chanPSACCal.compareTo(obj.chanPSACCal) == 0 ? 0x00 : 0x01;
            for (int i = 0; i < CAL_ER_RAWCHANNEL_COUNT; i++) {
                diffIndex += chanERCal[i].compareTo(obj.chanERCal[i]) == 0 ? 0x00 : 0x01;
            }
            diffIndex += calDate == obj.calDate ? 0x00 : 0x01;
            diffIndex += calTemperature == obj.calTemperature ? 0x00 : 0x01;

            return diffIndex;
        }
    }

    /**
     * The 512-byte header read from the start of a firmware image. It is only parsed, never
     * composed, so it implements Comparable directly rather than T_STRUCT.
     */
    static final class T_FIRMWARE_HEADER implements Comparable<T_FIRMWARE_HEADER> {
        /**
         * Offsets: signature 0, version 4, length 8, checksum 12, notes 16–143, fill 144–499,
         * forceUpdate 500, enabled 504 and headerChecksum 508.
         */
        static final int size = 512;
        int signature;
        int    version           ;
        int    length            ;
        int    checksum          ;
        byte notes[]            ;
        int    fill[]            ;
        int    forceUpdate       ;
        int    enabled           ;
        int    headerChecksum    ;

        /**
         * Every field is zeroed and the arrays are allocated first, so a buffer that is too short
         * leaves a header whose signature and the rest are 0.
         */
        T_FIRMWARE_HEADER(ByteBuffer buffer){
            signature = 0;
            version = 0;
            length = 0;
            checksum = 0;
            notes = new byte[128];
            fill = new int[89];
            forceUpdate = 0;
            enabled = 0;
            headerChecksum = 0;
            // The check uses the limit, but subByteBufferOf copies from absolute index 0 whatever
            // the buffer's position is, so the header is always taken from the buffer's first 512
            // bytes.
            if (buffer.limit()<size) {
                return;
            }
            // subByteBufferOf returns a little-endian buffer, so the fields decode little-endian
            // regardless of the source buffer's own byte order.
            ByteBuffer source=subByteBufferOf(buffer,0,size);
            signature = source.getInt();
            version = source.getInt();
            length  = source.getInt();
            checksum = source.getInt();
            source.get(notes,0,128);
            for (int i=0;i<89;i++)
            fill[i]   = source.getInt();
            forceUpdate = source.getInt();
            enabled = source.getInt();
            headerChecksum = source.getInt();

        }

                /**
                 * Counts differing fields and arrays from 0 to 9, with null counting as 1.
                 */
                @Override
        public int compareTo(T_FIRMWARE_HEADER obj) {
                    if (obj == null)
                        return 1;

                    int diffIndex = 0;


                    diffIndex+= signature==obj.signature ?0 :1;
                    diffIndex+= version==obj.version ?0 :1;
                    diffIndex+= length==obj.length ?0 :1;
                    diffIndex+= checksum==obj.checksum ?0 :1;
                    diffIndex+= (Arrays.equals(notes,obj.notes) ?0 :1);
                    diffIndex+= Arrays.equals(fill,obj.fill) ?0 :1;
                    diffIndex+= forceUpdate==obj.forceUpdate ?0 :1;
                    diffIndex+= enabled==obj.enabled ?0 :1;
                    diffIndex+= headerChecksum==obj.headerChecksum ?0 :1;

        return diffIndex;
    }
    }

    /**
     * A named site in the astronomy table; latitude and longitude each hold degrees, minutes and
     * seconds.
     */
    private static class T_GPS_COORDINATE {
        String name;
        T_GPS_DMS latitude;
        T_GPS_DMS longitude;

        T_GPS_COORDINATE(String siteName, T_GPS_DMS Latitude, T_GPS_DMS Longitude) {
            name = siteName;
            latitude = Latitude;
            longitude = Longitude;
        }

    }

    /**
     * The int arguments are narrowed to short, which holds any degree, minute or second value used
     * in the table.
     */
    private static class T_GPS_DMS {
        short degrees;
        short minutes;
        short seconds;

        T_GPS_DMS(int Degrees, int Minutes, int Seconds) {
            degrees = (short) Degrees;
            minutes = (short) Minutes;
            seconds = (short) Seconds;
        }
    }

    /**
     * Each constant carries one bit as its rawValue, from bit 0 (dataflash) to bit 31, with
     * noFault as 0.
     */
    enum Fault {
        noFault(0x00000000),
        dataflash(0x00000001),
        configInvalid(0x00000002),
        radioInit(0x00000004),
        gpsInit(0x00000008),
        eeprom(0x00000010),
        motionSensor(0x00000020),
        extIo(0x00000040),
        battery(0x00000080),
        RMU1BComm(0x00000100),
        maxExceptions(0x00000200),
        noHostAck(0x00000400),
        radioRegistration(0x00000800),
        procWd(0x00001000),
        msgWd(0x00002000),
        rmi1Comm(0x00004000),
        modbusComm(0x00008000),
        reserved0001(0x00010000),
        reserved0002(0x00020000),
        reserved0004(0x00040000),
        reserved0008(0x00080000),
        reserved0010(0x00100000),
        reserved0020(0x00200000),
        reserved0040(0x00400000),
        reserved0080(0x00800000),
        reserved0100(0x01000000),
        reserved0200(0x02000000),
        reserved0400(0x04000000),
        reserved0800(0x08000000),
        reserved1000(0x10000000),
        reserved2000(0x20000000),
        reserved4000(0x40000000),
        /**
         * The literal 0x80000000 is a negative int (−2147483648).
         */
        reserved8000(0x80000000);

        /**
         * The bit mask this constant was declared with; getDescription switches on it.
         */
        final int rawValue;

        Fault(int faultNumber) {
            rawValue = faultNumber;
        }

        /**
         * Only noFault and the seventeen named bits have text. Every reserved constant falls to
         * the default, which prints rawValue as a signed decimal, so reserved8000 gives "Unknown
         * fault number: -2147483648".
         */
        String getDescription() {
            switch (rawValue) {
                case 0x00000000:
                    return "No Faults";
                case 0x00000001:
                    return "Dataflash fault";
                case 0x00000002:
                    return "Configuration reset to defaults";
                case 0x00000004:
                    return "Cellular radio initialization failure";
                case 0x00000008:
                    return "GPS initialization failure";
                case 0x00000010:
                    return "EEPROM access fault";
                case 0x00000020:
                    return "Motions sensor access fault";
                case 0x00000040:
                    return "External IO access fault";
                case 0x00000080:
                    return "Battery gas gauge access fault";
                case 0x00000100:
                    return "Communications failure with RMU1ER base";
                case 0x00000200:
                    return "Maximum door/AC/test exceptions exceeded";
                case 0x00000400:
                   return "Host power-up acknowledgment not received";
                case 0x00000800:
                    return "Failed to register on cellular network";
                case 0x00001000:
                    return "Process watchdog triggered reboot";
                case 0x00002000:
                    return "Message watchdog triggered reboot";
                case 0x00004000:
                    return "Communications failure with RMI1 interface";
                case 0x00008000:
                    return "Communications failure with Modbus device";

                default:
                    return "Unknown fault number: " + rawValue;
            }
        }

    }
}
