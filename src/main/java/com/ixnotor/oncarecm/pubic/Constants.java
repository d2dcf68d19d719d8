/*
 * Gathers the app's fixed values in one class of static finals. It holds preference keys paired
 * with their defaults, and identifiers for fragments, dialogs, callbacks and intents. It also
 * holds status and error codes, device command numbers, frame sizes, XML element names, CSV
 * labels, and lookup tables for sample rates, sample counts, units and languages. Nothing here
 * holds state or runs logic, so the links between these values lie in shared numbers, such as unit
 * indices that match positions in AVAILABLE_UNITS_OF_MEASUREMENT. Several groups reuse the same
 * integers, so a value only has meaning together with the group it is read from.
 */
package com.ixnotor.oncarecm.pubic;

import com.ixnotor.oncarecm.R;

import java.util.UUID;

/**
 * Every field is static, so the class is used by name. The int, float, boolean and String fields
 * set from constant expressions are inlined by Java into each class that reads them, so changing
 * one needs those classes rebuilt. BT_UUID and the arrays are ordinary fields read at run time.
 * Three offsets are private and appear only through the values derived from them.
 */
@SuppressWarnings("all")
public class Constants {

    /**
     * Tag used for logging
     */
    public static final String LOG_TAG = "LogOnCareCM";

    /**
     * Shared preference keys and default values
     */
    public final static String SHARED_KEY_CONNECT_TO_ONCARECM = "PREF_KEY_CONNECT_TO_ONCARECM";
    /**
     * Default used for SHARED_KEY_CONNECT_TO_ONCARECM when that key has never been written, so a
     * fresh install reads true.
     */
    public static final boolean DEFAULT_VALUE_CONNECT_TO_ONCARECM = true;

    /**
     * A key string is the name a value is saved under, so renaming a key leaves earlier stored
     * values under the old name, and reads fall back to the default.
     */
    public final static String SHARED_KEY_LAST_DEVICE_NAME = "PREF_KEY_LAST_DEVICE_NAME";
    /**
     * Pairs with SHARED_KEY_LAST_DEVICE_NAME, and neither key has a default defined in this class.
     */
    public final static String SHARED_KEY_LAST_DEVICE_MAC_ADDRESS = "PREF_KEY_LAST_DEVICE_MAC_ADDRESS";

    /**
     * Upper limit of stored measurements
     */
    public static final int MAX_NUMBER_OF_STORED_MEASUREMENT = 50;

    /**
     * The stored count starts at 0 when the key is absent, and MAX_NUMBER_OF_STORED_MEASUREMENT
     * above sets the upper limit at 50.
     */
    public final static String SHARED_KEY_CUR_NUMBER_OF_STORED_MEASUREMENT = "PREF_KEY_CUR_NUMBER_OF_STORED_MEASUREMENT";
    public static final int DEFAULT_VALUE_CUR_NUMBER_OF_STORED_MEASUREMENT = 0;

    /**
     * The measuring point and section positions both default to 0, the first entry of whatever
     * list they are read against.
     */
    public final static String SHARED_KEY_CUR_MEASURING_POINT_INDEX = "PREF_KEY_CUR_MEASURING_POINT_INDEX";
    public static final int DEFAULT_VALUE_CUR_MEASURING_POINT_INDEX = 0;

    public final static String SHARED_KEY_CUR_SECTION_INDEX = "PREF_KEY_CUR_SECTION_INDEX";
    public static final int DEFAULT_VALUE_CUR_SECTION_INDEX = 0;

    /**
     * Shared preference keys and default values
     */
    public final static String SHARED_KEY_LANGUAGE = "PREF_KEY_LANGUAGE";
    /**
     * The DEFAULT_VALUE_INDEX_* values are positions, not the values themselves. Read against
     * AVAILABLE_LANGUAGES, 0 picks "de".
     */
    public static final int DEFAULT_VALUE_INDEX_LANGUAGE = 0;

    /**
     * Position 0 in AVAILABLE_SAMPLE_RATES is 125, and position 0 in AVAILABLE_SAMPLE_COUNTS is
     * 512. Read against those tables, these two defaults give the smallest rate and the smallest
     * count.
     */
    public final static String SHARED_KEY_SAMPLE_RATE = "PREF_KEY_SAMPLE_RATE";
    public final static int DEFAULT_VALUE_INDEX_SAMPLE_RATE = 0;

    public final static String SHARED_KEY_SAMPLE_COUNT = "PREF_KEY_SAMPLE_COUNT";
    public final static int DEFAULT_VALUE_INDEX_SAMPLE_COUNT = 0;

    /**
     * Position 0 in AVAILABLE_UNITS_OF_MEASUREMENT is the m/s² entry.
     */
    public final static String SHARED_KEY_UNIT_OF_MEASUREMENT = "PREF_KEY_UNIT_OF_MEASUREMENT";
    public final static int DEFAULT_VALUE_INDEX_UNITS_OF_MEASUREMENT = 0;

    /**
     * Position 0 matches MEASUREMENT_VALUE_ACCELERATION, the first resource in
     * AVAILABLE_DEFAULT_MEASUREMENT_VALUE_R_STRING.
     */
    public final static String SHARED_KEY_DEFAULT_MEASUREMENT_VALUE = "PREF_KEY_DEFAULT_MEASUREMENT_VALUE";
    public final static int DEFAULT_VALUE_INDEX_DEFAULT_MEASUREMENT_VALUE = 0;

    public final static String SHARED_KEY_CHART_REFRESH_TIME = "PREF_KEY_CHART_REFRESH_TIME";
    /**
     * In this settings group, this default is stored as a plain number rather than as a list
     * position.
     */
    public final static int DEFAULT_VALUE_CHART_REFRESH_TIME = 50;

    public final static String SHARED_KEY_SERVER_IP_ADDRESS = "PREF_KEY_SERVER_IP_ADDRESS";
    public final static String DEFAULT_VALUE_SERVER_IP_ADDRESS = "0.0.0.0";

    public final static String SHARED_KEY_ROUTE_USERNAME = "PREF_KEY_ROUTE_USERNAME";
    public final static String DEFAULT_VALUE_ROUTE_USERNAME = "";

    public final static String SHARED_KEY_ROUTE_PASSWORD = "PREF_KEY_ROUTE_PASSWORD";
    public final static String DEFAULT_VALUE_ROUTE_PASSWORD = "";

    public final static String SHARED_KEY_ROUTE_ITEM = "PREF_KEY_ROUTE_ITEM";
    public final static String DEFAULT_VALUE_ROUTE_ITEM = "";

    /**
     * Unlike its neighbours, this key has no paired default in the class.
     */
    public final static String SHARED_KEY_ROUTE_MEASUREMENT_LOAD = "PREF_KEY_ROUTE_MEASUREMENT_LOAD";

    /**
     * Unit of measurement indices
     */
    public static final int UNIT_INDEX_MS2 = 0;
    /**
     * Unit indices match positions in AVAILABLE_UNITS_OF_MEASUREMENT: 0 is m/s², 1 is mG and 2 is
     * G. Reordering that array changes what each index means.
     */
    public static final int UNIT_INDEX_MG = 1;
    public static final int UNIT_INDEX_G = 2;
    /**
     * Resolves to 1, the mG entry.
     */
    public static final int DEFAULT_UNIT_INDEX = UNIT_INDEX_MG;

    /**
     * Values to store default measurement values
     */
    public static final int MEASUREMENT_VALUE_ACCELERATION = 0;
    /**
     * 0 and 1 follow the order of AVAILABLE_DEFAULT_MEASUREMENT_VALUE_R_STRING, with acceleration
     * first and speed second. Both must change together.
     */
    public static final int MEASUREMENT_VALUE_SPEED = 1;

    /**
     * Value to handle double click
     */
    public final static int MAX_DOUBLE_CLICK_DURATION_MS = 200;

    /**
     * name of application folder and files
     */
    public final static String APPLICATION_ROOT_FOLDER = "OnCareCM";
    /**
     * Each folder name is a single path segment with no separator characters in it.
     */
    public final static String APPLICATION_MEASUREMENT_FOLDER = "Measurement";
    public final static String APPLICATION_ROUTE_FOLDER = "Route";
    public final static String APPLICATION_TEMP_FOLDER = "Temp";
    public final static String APPLICATION_MANUAL_FOLDER = "Manual";
    /**
     * This name carries no extension, unlike the two XML file names below.
     */
    public final static String APPLICATION_FILE_USER_MANUAL = "USER_MANUAL";

    /**
     * The .xml extension is part of these constants, so the names are complete file names as they
     * stand.
     */
    public final static String APPLICATION_FILE_ROUTE_LIST_XML = "RouteList.xml";
    public final static String APPLICATION_FILE_ROUTE_XML = "Route.xml";

    /**
     * Name of the temporary attachment picture
     */
    public static final String TMP_ATTACHEMENT_PICTURE = "TmpAttachement.jpg";

    /**
     * CSV file name and values
     */
    public static final String CSV_FILE = "CSV OnCare CM file";
    /**
     * None of these header labels contains a comma, so each fits in one comma-separated field
     * without quoting.
     */
    public static final String CSV_ONCARE_CM_DEVICE = "OnCareCM device";
    public static final String CSV_TIMERIES_VALUE_FLAG = "TIMESERIES";
    public static final String CSV_TIME_CREATED = "CSV file created";
    public static final String CSV_APPLICATION_VERSION = "Application version";
    public static final String CSV_USER_NAME = "User name";
    public static final String CSV_PROJECT_NAME = "Projectname";
    public static final String CSV_MEASURING_LOCATION = "Measuring location";
    public static final String CSV_MEASUREMENT_START_TIME = "Measurement start time";
    public static final String CSV_MEASUREMENT_STATUS = "Measurement status";
    public static final String CSV_SAMPLE_COUNT = "Sample count";
    public static final String CSV_SAMPLE_RATE = "Sample rate";
    public static final String CSV_FILE_NAME = "File name";
    public static final String CSV_CHANNELS = "Channels";
    public static final String CSV_TIME = "Time";
    public static final String CSV_RESOURCE_FILE = "Resource file";
    public static final String CSV_COMMENT = "Comment";

    /**
     * Sensor labels form a second group after the measurement header labels, and none of them
     * contains a comma either.
     */
    public static final String CSV_SENSOR_NAME = "Sensor name";
    public static final String CSV_SENSOR_TYPE = "Sensor type";
    public static final String CSV_SENSOR_SENSITY = "Sensor sensity";
    public static final String CSV_SENSOR_INTERNAL = "Internal sensor";

    /**
     * Unit strings
     */
    public static final String UNIT_STRING_MV_G = "mV/G";
    /**
     * UNIT_STRING_MG is also the middle entry of AVAILABLE_UNITS_OF_MEASUREMENT, so both places
     * show the same text.
     */
    public static final String UNIT_STRING_MG = "mG";
    public static final String UNIT_STRING_HZ = "Hz";
    public static final String UNIT_STRING_MS = "ms";

    /**
     * Intent request identifier
     */
    public static final int ACTIVITY_REQUEST_GET_IMAGE = 0;
    /**
     * Request codes 0 to 3 are all distinct, so a result handler can tell which request a
     * returning activity answers.
     */
    public static final int ACTIVITY_REQUEST_GET_CSV_FILE = 1;
    public static final int ACTIVITY_REQUEST_SEND_EMAIL = 2;
    public static final int ACTIVITY_REQUEST_SHOW_IMAGE = 3;

    /**
     * A/D converter resolution in bits
     */
    public static final int RESOULTION_AD_BIT = 16;

    /**
     * Sample count used in demonstration mode
     */
    public static final int DEMO_SAMPLE_COUNT = 2048;

    /**
     * Measurement wait timeout
     */
    public static final int MEASURE_WAIT_TIMEOUT_MS = 10000;

    /**
     * Callback message identifiers
     */
    public static final int CB_MSG_CUSTOM_DIALOG = 0;
    /**
     * Callback identifiers share one int space with the later CB_MSG_ groups. The values are 0 to
     * 60 here, then the 100s for measurement, the 200s for routes, the 300s for route lists, the
     * 400s for device selection and 500 for CSV. A new identifier must avoid every value already
     * taken.
     */
    public static final int CB_MSG_TITLE_SET = 10;

    public static final int CB_MSG_DEVICE_STATUS_CHANGE = 20;
    public static final int CB_MSG_FRAGMENT_SET = 30;
    public static final int CB_MSG_FINISH_APP = 40;
    public static final int CB_MSG_DELETE_PICTURE = 50;

    public static final int CB_MSG_ROUTE_FRAGMET_SET = 60;

    /**
     * Fragment identifiers
     */
    public static final int FRAGMENT_HOME = 10;
    /**
     * Fragment identifiers run in steps of 10 from 10 to 150 with no repeats. They are not
     * declared in numeric order, since 70 comes after 90.
     */
    public static final int FRAGMENT_LIVE_MEASUREMENT = 20;
    public static final int FRAGMENT_TIMESERIES = 30;
    public static final int FRAGMENT_FREQUENCY = 40;
    public static final int FRAGMENT_FREQUENCY_INTEGRAL = 50;
    public static final int FRAGMENT_ROUTE = 60;
    public static final int FRAGMENT_SETTINGS = 80;
    public static final int FRAGMENT_INFO = 90;
    public static final int FRAGMENT_CONNECT_ONCARECM = 70;
    public static final int FRAGMENT_ROUTE_LOGIN = 100;
    public static final int FRAGMENT_ROUTE_HOME = 110;
    public static final int FRAGMENT_ROUTE_LIST = 120;
    public static final int FRAGMENT_ROUTE_MEASUREMENT = 130;
    public static final int FRAGMENT_ROUTE_MEASUREMENT_DETAILS = 140;
    public static final int FRAGMENT_ROUTE_MEASUREMENT_CHARTS = 150;

    /**
     * Fragment tags
     */
    public static final String FRAGMENT_TAG_HOME = "FRAGMENT_HOME";
    /**
     * Some tag strings differ from their field names, for example FRAGMENT_TAG_ROUTE_LIST holds
     * FRAGMENT_LIST and FRAGMENT_TAG_ROUTE_LOGIN holds FRAGMENT_LOGIN. When tracing a tag, search
     * for the string value, not the field name.
     */
    public static final String FRAGMENT_TAG_LIVE_MEASUREMENT = "FRAGMENT_LIVE_MEASUREMENT";
    public static final String FRAGMENT_TAG_TIMESERIES = "FRAGMENT_TIMESERIES";
    public static final String FRAGMENT_TAG_FREQUENCY = "FRAGMENT_FREQUENCY";
    public static final String FRAGMENT_TAG_FREQUENCY_INTEGRAL = "FRAGMENT_FREQUENCY_INTEGRAL";
    public static final String FRAGMENT_TAG_ROUTE = "FRAGMENT_ROUTE";
    public static final String FRAGMENT_TAG_SETTINGS = "FRAGMENT_SETTINGS";
    public static final String FRAGMENT_TAG_START_DEMO_APPLICATION = "FRAGMENT_START_DEMO_APPLICATION";
    public static final String FRAGMENT_TAG_CUSTOM_ERROR = "FRAGMENT_CUSTOM_ERROR";
    public static final String FRAGMENT_TAG_INFO = "FRAGMENT_INFO";
    public static final String FRAGMENT_TAG_FINISH_APPLICATION = "FRAGMENT_FINISH_APPLICATION";
    public static final String FRAGMENT_TAG_CONNECT_ONCARECM = "FRAGMENT_CONNECT_ONCARECM";
    public static final String FRAGMENT_TAG_MEASUREMENT_IS_RUNNING = "FRAGMENT_MEASUREMENT_IS_RUNNING";
    public static final String FRAGMENT_TAG_LOAD_MEASURMENT = "FRAGMENT_LOAD_MEASURMENT";
    public static final String FRAGMENT_TAG_SAVE_MEASURMENT = "FRAGMENT_SAVE_MEASURMENT";
    public static final String FRAGMENT_TAG_MEASUREMENT_NAME_ALREADY_EXISTS = "FRAGMENT_MEASUREMENT_NAME_ALREADY_EXISTS";
    public static final String FRAGMENT_TAG_STORING_MEASURED_DATA = "FRAGMENT_STORING_MEASURED_DATA";
    public static final String FRAGMENT_TAG_NO_DEVICE_CONNECTED = "FRAGMENT_NO_DEVICE_CONNECTED";
    public static final String FRAGMENT_TAG_DELETE_PICTURE = "FRAGMENT_DELETE_PICTURE";
    public static final String FRAGMENT_TAG_ROUTE_HOME = "FRAGMENT_HOME";
    public static final String FRAGMENT_TAG_ROUTE_LIST_LOAD = "FRAGMENT_ROUTE_LIST_LOAD";
    public static final String FRAGMENT_TAG_ROUTE_LIST_ERROR = "FRAGMENT_ROUTE_LIST_ERROR";
    public static final String FRAGMENT_TAG_ROUTE_LOAD = "FRAGMENT_ROUTE_LOAD";
    public static final String FRAGMENT_TAG_ROUTE_NOT_COMPLETELY = "FRAGMENT_ROUTE_NOT_COMPLETELY";
    public static final String FRAGMENT_TAG_ROUTE_ERROR = "FRAGMENT_ROUTE_ERROR";
    public static final String FRAGMENT_TAG_ROUTE_LOGIN = "FRAGMENT_LOGIN";
    public static final String FRAGMENT_TAG_MEASUREMENT_INFO = "FRAGMENT_MEASUREMENT_INFO";
    public static final String FRAGMENT_TAG_ROUTE_LIST = "FRAGMENT_LIST";
    public static final String FRAGMENT_TAG_ROUTE_SYNC = "FRAGMENT_ROUTE_SYNC";
    public static final String FRAGMENT_TAG_ROUTE_SYNC_ACTION = "FRAGMENT_ROUTE_SYNC_ACTION";
    public static final String FRAGMENT_TAG_ROUTE_SYNC_ERROR = "FRAGMENT_ROUTE_SYNC_ERROR";
    public static final String FRAGMENT_TAG_ROUTE_SYNC_COMPLETED = "FRAGMENT_ROUTE_SYNC_COMPLETED";
    public static final String FRAGMENT_TAG_ROUTE_MEASUREMENT = "FRAGMENT_MEASUREMENT";
    public static final String FRAGMENT_TAG_ROUTE_ERASE = "FRAGMENT_ROUTE_ERASE";
    public static final String FRAGMENT_TAG_ROUTE_BREAK = "FRAGMENT_ROUTE_BREAK";
    public static final String FRAGMENT_TAG_ROUTE_MEASUREMENT_ACTIVATE_REQUEST = "FRAGMENT_ROUTE_MEASUREMENT_ACTIVATE_REQUEST";
    public static final String FRAGMENT_TAG_ROUTE_MEASUREMENT_ALREADY_EXISTS = "FRAGMENT_ROUTE_MEASUREMENT_ALREADY_EXISTS";
    public static final String FRAGMENT_TAG_ROUTE_MEASUREMENT_DETAILS = "FRAGMENT_MEASUREMENT_DETAILS";
    public static final String FRAGMENT_TAG_ROUTE_MEASUREMENT_CHARTS = "FRAGMENT_MEASUREMENT_CHARTS";
    public static final String FRAGMENT_TAG_SELECT_CSV_FILE = "FRAGMENT_SELECT_CSV_FILE";
    public static final String FRAGMENT_TAG_SHOW_RESOURCE = "FRAGMENT_SHOW_RESOURCE";

    /**
     * Activity result codes
     */
    public static final int ACTIVITY_RESULT_DELETE = 100;
    /**
     * 100 and 200 differ from Android's Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so these
     * custom results cannot be mistaken for the standard ones.
     */
    public static final int ACTIVITY_RESULT_NEW_RESOURCE = 200;

    /**
     * Custom dialog button identifiers
     */
    public static final int BTN_INFO_CUSTOM_DIALOG_YES = 0;
    /**
     * Button identifiers 0 to 6 are a separate set from the PARAM_CB_MSG_ values. Those also name
     * yes, no, ok, cancel, erase, sync and repeat, but with numbers from 1000 up.
     */
    public static final int BTN_INFO_CUSTOM_DIALOG_NO = 1;
    public static final int BTN_INFO_CUSTOM_DIALOG_OK = 2;
    public static final int BTN_INFO_CUSTOM_DIALOG_CANCEL = 3;
    public static final int BTN_INFO_CUSTOM_DIALOG_ERASE = 4;
    public static final int BTN_INFO_CUSTOM_DIALOG_SYNC = 5;
    public static final int BTN_INFO_CUSTOM_DIALOG_REPEAT = 6;

    /**
     * Callback message parameters
     */
    public static final int PARAM_CB_MSG_DONE = 0;
    /**
     * Apart from DONE at 0, the parameters start at 1000 and rise by one up to 1012, each
     * distinct.
     */
    public static final int PARAM_CB_MSG_CANCEL = 1000;
    public static final int PARAM_CB_MSG_KLICK = 1001;
    public static final int PARAM_CB_MSG_PREPARE = 1002;
    public static final int PARAM_CB_MSG_PROGRESS = 1003;
    public static final int PARAM_CB_MSG_PERFORM = 1004;
    public static final int PARAM_CB_MSG_MANUAL = 1005;
    public static final int PARAM_CB_MSG_ERROR = 1006;
    public static final int PARAM_CB_MSG_REPEAT = 1007;
    public static final int PARAM_CB_MSG_ERASE = 1008;
    public static final int PARAM_CB_MSG_SYNC = 1009;
    public static final int PARAM_CB_MSG_OK = 1010;
    public static final int PARAM_CB_MSG_YES = 1011;
    public static final int PARAM_CB_MSG_NO = 1012;

    /**
     * Popup menu entries are numbered 0 to 2, one per item.
     */
    public static final int POPUP_MENU_USER_MANUAL = 0;
    public static final int POPUP_MENU_DEVICE_INFO = 1;
    public static final int POPUP_MENU_DISCONNECT_ONCARECM = 2;

    /**
     * Define measuring thread status
     */
    public static final int THR_STATUS_START_SCAN = 1;
    /**
     * Thread status numbers repeat across groups: 1 is START_SCAN, LOAD_MEASUREMENT_CSV and
     * GET_ROUTE_LIST, and 2 is MEASURE and LOAD_MEASUREMENT_SET_CSV_VALUES. Java rejects duplicate
     * case values, so one switch cannot list these names side by side. Only values from a single
     * group should be compared.
     */
    public static final int THR_STATUS_MEASURE = 2;
    public static final int THR_STATUS_STOP_SCAN = 3;
    public static final int THR_STATUS_END_SCAN = 4;
    public static final int THR_STATUS_WAIT = 0;
    public static final int THR_STATUS_LOAD_MEASUREMENT_CSV = 1;
    public static final int THR_STATUS_GET_ROUTE_LIST = 1;
    public static final int THR_STATUS_LOAD_MEASUREMENT_SET_CSV_VALUES = 2;


    /**
     * There are four distinct states, 0 to 3. DEACTIVATE at 2 sits between SOME_VALUES and
     * ALL_VALUES, so a numeric test such as status >= MEASURING_STATUS_SOME_VALUES also takes in
     * deactivated points.
     */
    public static final int MEASURING_STATUS_NO_VALUES = 0;
    public static final int MEASURING_STATUS_SOME_VALUES = 1;
    public static final int MEASURING_STATUS_DEACTIVATE = 2;
    public static final int MEASURING_STATUS_ALL_VALUES = 3;

    /**
     * TCP/IP connect timeout in ms
     */
    public static final int TCP_IP_CONNECT_TIMEOUT_MS = 1500;

    /**
     * Limit for waiting for answer from OnCareCM in ms
     */
    public static final int WAIT_FOR_ANSWER_TIMOUT_MS = 10000;

    /**
     * Timeout for terminating a thread in ms
     */
    public static final int TERMINATE_THREAD_TIMOUT_MS = 5000;

    /**
     * Values of accepted blutooth names
     */
    public static final String[] ACCEPTED_BLUETOOTH_NAME = {
            "OnCareCM",
            "SONS_BT",
            "BT_SONS",
            "MD200"
    };

    /**
     * Colors of the chart data lines
     */
    public final static String[] COLOR_DATALINE = {
            "#990000",
            "#009900",
            "#000099"
    };

    /**
     * OnCareCM constants
     */
    public final static int ONCARECM_CHANNEL_FLAG_IEPE1 = 0x01;
    /**
     * Channel flags are single bits from 0x01 to 0x10, with IEPE1 declared just above. They
     * combine with | into one mask: IEPE1 | IEPE3 gives 0x05, and mask &
     * ONCARECM_CHANNEL_FLAG_IEPE3 is nonzero only when that channel is set.
     */
    public final static int ONCARECM_CHANNEL_FLAG_IEPE2 = 0x02;
    public final static int ONCARECM_CHANNEL_FLAG_IEPE3 = 0x04;
    public final static int ONCARECM_CHANNEL_FLAG_DI = 0x08;
    public final static int ONCARECM_CHANNEL_FLAG_AI20MA = 0x10;

    /**
     * The scan range flags reuse the bit values 0x04 and 0x08, the same as IEPE3 and DI above. A
     * channel mask and a scan flag must therefore stay in separate values, because OR-ing them
     * together would make 0x04 mean two things.
     */
    public final static int ONCARECM_SCAN_FLAG_RANGE_PLUS_MINUS_10V = 0x04;
    public final static int ONCARECM_SCAN_FLAG_RANGE_PLUS_MINUS_5V = 0x08;

    /**
     * length of array for header frame
     */
    public static final int MESSAGE_HEAD_LEN = 18;
    /**
     * These are byte counts for fixed parts of a header frame: 18 for the head, 8 for the command
     * head and 6 for the key.
     */
    public static final int MESSAGE_COMMAND_HEAD_LEN = 8;
    /**
     * Must equal the length of MESSAGE_HEAD_KEY. *START is six ASCII characters, so it takes six
     * bytes in any single-byte charset.
     */
    public static final int MESSAGE_HEAD_KEY_LEN = 6;
    public static final String MESSAGE_HEAD_KEY = "*START";
    public static final int MESSAGE_FRAME_BYTE_LENGTH = 64768;
    public static final int MAX_VC_DATA_LENGTH = 8192;

    /**
     * Message types run 1 to 3, and 0 is unassigned, so a zero type matches none of them.
     */
    public static final int MESSAGE_TYPE_SEND_ACKREQ = 1;
    public static final int MESSAGE_TYPE_SEND_NOACKREQ = 2;
    public static final int MESSAGE_TYPE_ACK = 3;

    /**
     * XML element names
     */

    public static final String XML_ID = "ID";
    /**
     * XML element names are case-sensitive, so these strings must match the element names exactly
     * as written. ROUTE and route would be different elements.
     */
    public static final String XML_RFID = "RFID";
    public static final String XML_NAME = "NAME";
    public static final String XML_ROUTE = "ROUTE";
    public static final String XML_ROUTELIST = "ROUTELIST";

    public static final String XML_ROUTETOOL = "ROUTETOOL";
    public static final String XML_INSTRUCTION = "INSTRUCTION";
    public static final String XML_SENSOR = "SENSOR";
    /**
     * The acceleration sensor has six integer and six float parameter names numbered 1 to 6, plus
     * sample rate and sample count. The digital and analog sensors below have two of each kind,
     * plus type, name, unit and conversion factor.
     */
    public static final String XML_ACCELERATIONSENSORIPARAM1 = "ACCELERATIONSENSORIPARAM1";
    public static final String XML_ACCELERATIONSENSORIPARAM2 = "ACCELERATIONSENSORIPARAM2";
    public static final String XML_ACCELERATIONSENSORIPARAM3 = "ACCELERATIONSENSORIPARAM3";
    public static final String XML_ACCELERATIONSENSORIPARAM4 = "ACCELERATIONSENSORIPARAM4";
    public static final String XML_ACCELERATIONSENSORIPARAM5 = "ACCELERATIONSENSORIPARAM5";
    public static final String XML_ACCELERATIONSENSORIPARAM6 = "ACCELERATIONSENSORIPARAM6";
    public static final String XML_ACCELERATIONSENSORFPARAM1 = "ACCELERATIONSENSORFPARAM1";
    public static final String XML_ACCELERATIONSENSORFPARAM2 = "ACCELERATIONSENSORFPARAM2";
    public static final String XML_ACCELERATIONSENSORFPARAM3 = "ACCELERATIONSENSORFPARAM3";
    public static final String XML_ACCELERATIONSENSORFPARAM4 = "ACCELERATIONSENSORFPARAM4";
    public static final String XML_ACCELERATIONSENSORFPARAM5 = "ACCELERATIONSENSORFPARAM5";
    public static final String XML_ACCELERATIONSENSORFPARAM6 = "ACCELERATIONSENSORFPARAM6";
    public static final String XML_ACCELERATIONSENSORSAMPLERATE = "ACCELERATIONSENSORSAMPLERATE";
    public static final String XML_ACCELERATIONSENSORSAMPLECOUNT = "ACCELERATIONSENSORSAMPLECOUNT";
    public static final String XML_DIGITALSENSORTYPE = "DIGITALSENSORTYPE";
    public static final String XML_DIGITALSENSORNAME = "DIGITALSENSORNAME";
    public static final String XML_DIGITALSENSORFPARAM1 = "DIGITALSENSORFPARAM1";
    public static final String XML_DIGITALSENSORFPARAM2 = "DIGITALSENSORFPARAM2";
    public static final String XML_DIGITALSENSORIPARAM1 = "DIGITALSENSORIPARAM1";
    public static final String XML_DIGITALSENSORIPARAM2 = "DIGITALSENSORIPARAM2";
    public static final String XML_DIGITALSENSORSAMPLERATE = "DIGITALSENSORSAMPLERATE";
    public static final String XML_DIGITALSENSORSAMPLECOUNT = "DIGITALSENSORSAMPLECOUNT";
    public static final String XML_DIGITALSENSORUNIT = "DIGITALSENSORUNIT";
    public static final String XML_DIGITALSENSORCONVERSIONFACTOR = "DIGITALSENSORCONVERSIONFACTOR";
    public static final String XML_ANALOGSENSORTYPE = "ANALOGSENSORTYPE";
    public static final String XML_ANALOGSENSORNAME = "ANALOGSENSORNAME";
    public static final String XML_ANALOGSENSORFPARAM1 = "ANALOGSENSORFPARAM1";
    public static final String XML_ANALOGSENSORFPARAM2 = "ANALOGSENSORFPARAM2";
    public static final String XML_ANALOGSENSORIPARAM1 = "ANALOGSENSORIPARAM1";
    public static final String XML_ANALOGSENSORIPARAM2 = "ANALOGSENSORIPARAM2";
    public static final String XML_ANALOGSENSORSAMPLERATE = "ANALOGSENSORSAMPLERATE";
    public static final String XML_ANALOGSENSORSAMPLECOUNT = "ANALOGSENSORSAMPLECOUNT";
    public static final String XML_ANALOGSENSORUNIT = "ANALOGSENSORUNIT";
    public static final String XML_ANALOGSENSORCONVERSIONFACTOR = "ANALOGSENSORCONVERSIONFACTOR";
    /**
     * Measuring points and sections each have a plain name element and a LANGUAGENAME variant.
     */
    public static final String XML_MEASURINGPOINT = "MEASURINGPOINT";
    public static final String XML_MEASURINGPOINTNAME = "MEASURINGPOINTNAME";
    public static final String XML_MEASURINGPOINTLANGUAGENAME = "MEASURINGPOINTLANGUAGENAME";
    public static final String XML_MEASURINGPOINTTOOL = "MEASURINGPOINTTOOL";
    public static final String XML_SECTION = "SECTION";
    public static final String XML_SECTIONNAME = "SECTIONNAME";
    public static final String XML_SECTIONLANGUAGENAME = "SECTIONLANGUAGENAME";
    public static final String XML_MEASURINGLOCATIONNAME = "MEASURINGLOCATIONNAME";
    public static final String XML_PROJECTNAME = "PROJECTNAME";
    public static final String XML_RESOURCEXISTS = "RESOURCEXISTS";
    public static final String XML_RESOURCEXTENSION = "RESOURCEXTENSION";
    /**
     * The generic FPARAM and IPARAM names run 1 to 4, separate from the sensor-prefixed parameter
     * names above.
     */
    public static final String XML_FPARAM1 = "FPARAM1";
    public static final String XML_FPARAM2 = "FPARAM2";
    public static final String XML_FPARAM3 = "FPARAM3";
    public static final String XML_FPARAM4 = "FPARAM4";
    public static final String XML_IPARAM1 = "IPARAM1";
    public static final String XML_IPARAM2 = "IPARAM2";
    public static final String XML_IPARAM3 = "IPARAM3";
    public static final String XML_IPARAM4 = "IPARAM4";

    /**
     * Reconnect counts and connection status identifiers
     */
    public static final int BT_RECONNECT_COUNT = 3;
    /**
     * Both link types allow 3 reconnect attempts.
     */
    public static final int TCPIP_RECONNECT_COUNT = 3;

    /**
     * Bluetooth and TCP/IP statuses use the same numbers 0 to 3 for none, connecting, reconnecting
     * and connected. A value alone does not say which link it describes.
     */
    public static final int BT_STATUS_NONE = 0;
    public static final int BT_STATUS_CONNECTING = 1;
    public static final int BT_STATUS_RECONNECTING = 2;
    public static final int BT_STATUS_CONNECTED = 3;

    public static final int TCPIP_STATUS_NONE = 0;
    public static final int TCPIP_STATUS_CONNECTING = 1;
    public static final int TCPIP_STATUS_RECONNECTING = 2;
    public static final int TCPIP_STATUS_CONNECTED = 3;

    /**
     * Measurement, route and selection callback messages
     */
    public static final int CB_MSG_MEASUREMENT_WAIT = 100;
    /**
     * Measurement callbacks run 100 to 110 without gaps, counting CB_MSG_MEASUREMENT_WAIT at 100
     * above.
     */
    public static final int CB_MSG_MEASUREMENT_START = 101;
    public static final int CB_MSG_MEASUREMENT_STOP = 102;
    public static final int CB_MSG_MEASUREMENT_COMPLETE = 103;
    public static final int CB_MSG_MEASUREMENT_SAMPLE_COUNT = 104;
    public static final int CB_MSG_MEASUREMENT_SAVE = 105;
    public static final int CB_MSG_MEASUREMENT_LOAD_CSV_FILE = 106;
    public static final int CB_MSG_MEASUREMENT_SET_VALUES = 107;
    public static final int CB_MSG_MEASUREMENT_SCREENSHOT_FRAGMENT = 108;
    public static final int CB_MSG_MEASUREMENT_COMMUNICATION_ERROR = 109;
    public static final int CB_MSG_MEASUREMENT_CALC_FFT = 110;

    /**
     * Route callbacks run 200 to 211 without gaps.
     */
    public static final int CB_MSG_ROUTE_LOAD = 200;
    public static final int CB_MSG_ROUTE_LOAD_DIALOG = 201;
    public static final int CB_MSG_ROUTE_SERVER_LOGIN = 202;
    public static final int CB_MSG_ROUTE_SYNC = 203;
    public static final int CB_MSG_ROUTE_SYNC_COMPLETED = 204;
    public static final int CB_MSG_ROUTE_ERASE = 205;
    public static final int CB_MSG_ROUTE_BREAK = 206;
    public static final int CB_MSG_ROUTE_MEASUREMENT_DETAILS = 207;
    public static final int CB_MSG_ROUTE_MEASUREMENT_CHARTS = 208;
    public static final int CB_MSG_ROUTE_MEASUREMENT_RESOURCE = 209;
    public static final int CB_MSG_ROUTE_MEASUREMENT_GET_IMAGE = 210;
    public static final int CB_MSG_ROUTE_MEASUREMENT_ACTION = 211;

    public static final int CB_MSG_ROUTE_LIST_LOAD = 300;
    public static final int CB_MSG_ROUTE_LIST_LOAD_DIALOG = 301;

    /**
     * Device selection callbacks sit at 400 and 401, and the CSV callback at 500. Each group keeps
     * its own hundred.
     */
    public static final int CB_MSG_BT_SELECTION_LOAD_DEMO_MODE = 400;
    public static final int CB_MSG_BT_SELECTION_CONNECT_DEVICE = 401;

    public static final int CB_MSG_CSV_BUILD = 500;

    /**
     * Values for the FFT calculation
     */
    public static final float FFT_STANDARD_FLAT_TOP_AUSGLEICH = 2.85F;
    /**
     * 2.85F is a float and 2 is an int, so any expression combining the two is evaluated in float
     * arithmetic.
     */
    public static final int FFT_STANDARD_FLAT_TOP_TEILER = 2;

    /**
     * Default value
     */
    public static final int DEFAULT_VALUE = -1;

    /**
     * This is the well-known Serial Port Profile UUID on the Bluetooth base UUID. UUID.fromString
     * parses it once, when the class loads.
     */
    public static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String SDP_BT_NAME = "ONCARECMBT";
    /**
     * 11009 lies in the registered port range 1024 to 49151.
     */
    public static final int VIBROCHECK_TCP_IP_SERVER_PORT = 11009;

    /**
     * Error code for SONS
     */
    public static final int ERROR_SONS_SUCCESS = 0;

    /**
     * ERROR_SONS_SUCCESS is 0 and every failure code in this class is negative, so a test for < 0
     * catches all of them. The run goes from -1 to -10, with -9 declared after -10.
     */
    public static final int ERROR_SONS_EXCEPTION = -1;
    public static final int ERROR_SONS_COMM_TIMEOUT = -2;
    public static final int ERROR_SONS_RECV_DATA_ERROR = -3;
    public static final int ERROR_SONS_SEND_DATA_ERROR = -4;
    public static final int ERROR_SONS_NO_BT_CONNECTION = -5;
    public static final int ERROR_SONS_NO_TCP_IP_CONNECTION = -6;
    public static final int ERROR_SONS_INVALID_CSV_FILE = -7;
    public static final int ERROR_SONS_WRITE_DATA_ERROR = -8;
    public static final int ERROR_SONS_CALC_FFT_ERROR = -10;

    public static final int ERROR_SONS_SENSOR_NOT_ACCEPTED = -9;

    /**
     * The server-side login, access and version codes sit in the -300s, apart from the -1 to -10
     * run.
     */
    public static final int ERROR_SONS_ONCARECM_VC_USER_NOT_EXISTS = -303;
    public static final int ERROR_SONS_ONCARECM_VC_PASSWORD_WRONG = -304;
    public static final int ERROR_SONS_ONCARECM_VC_ACCESSDENIED = -311;
    public static final int ERROR_SONS_ONCARECM_VC_SERVER_OLDER = -312;
    public static final int ERROR_SONS_ONCARECM_VC_SERVER_NEWER = -313;

    /**
     * Error code for OnCare CM
     */
    private static final int ERROR_ONCARECM_OFFSET = -3000;

    /**
     * These codes subtract 1 to 6 from a private offset of -3000, giving -3001 for CONNECTION_LOST
     * down to -3006 for FLASH. All of them lie below every SONS code.
     */
    public static final int ERROR_ONCARECM_CONNECTION_LOST = ERROR_ONCARECM_OFFSET - 1;
    public static final int ERROR_ONCARECM_INVALID_CMD = ERROR_ONCARECM_OFFSET - 2;
    public static final int ERROR_ONCARECM_DEVICE_NOT_AVAILABLE = ERROR_ONCARECM_OFFSET - 3;
    public static final int ERROR_ONCARECM_INVALID_PARAMETER = ERROR_ONCARECM_OFFSET - 4;
    public static final int ERROR_ONCARECM_MAX_THREAD_COUNT = ERROR_ONCARECM_OFFSET - 5;
    public static final int ERROR_ONCARECM_FLASH = ERROR_ONCARECM_OFFSET - 6;

    public static final String RESOURCE_NAME_VC = "VCResource";

    /**
     * Base OnCare CM Command
     */
    private static final int CMD_ONCARECM_OFFSET = 8192;

    /**
     * Device commands are a private base of 8192 (0x2000) plus a step. GET_VERSION is 8193,
     * STARTSCAN 8194, STOPSCAN 8195, ENABLE_ADC 8196, GET_ADC_STATUS 8197, RUNSCAN 8198, ENDSCAN
     * 8199, GET_ACCU_STATUS 8200, GET_SENSOR_ID 8211 and GET_DEVICENAME 8212. They are not
     * declared in numeric order, so check the numbers already used before adding a step.
     */
    public static final int CMD_ONCARECM_GET_VERSION = CMD_ONCARECM_OFFSET + 1;
    public static final int CMD_ONCARECM_RUNSCAN = CMD_ONCARECM_OFFSET + 6;
    public static final int CMD_ONCARECM_ENABLE_ADC = CMD_ONCARECM_OFFSET + 4;
    public static final int CMD_ONCARECM_GET_ADC_STATUS = CMD_ONCARECM_OFFSET + 5;
    public static final int CMD_ONCARECM_STARTSCAN = CMD_ONCARECM_OFFSET + 2;
    public static final int CMD_ONCARECM_STOPSCAN = CMD_ONCARECM_OFFSET + 3;
    public static final int CMD_ONCARECM_ENDSCAN = CMD_ONCARECM_OFFSET + 7;
    public static final int CMD_ONCARECM_GET_ACCU_STATUS = CMD_ONCARECM_OFFSET + 8;
    public static final int CMD_ONCARECM_GET_SENSOR_ID = CMD_ONCARECM_OFFSET + 19;
    public static final int CMD_ONCARECM_GET_DEVICENAME = CMD_ONCARECM_OFFSET + 20;

    /**
     * Base OnCare CM Command - VibroCheck
     */
    private static final int CMD_ONCARECM_VC_OFFSET = 12288;

    /**
     * VibroCheck commands use a base of 12288 (0x3000) plus 1 to 6, giving 12289 for LOGIN through
     * 12294 for SET_MEASUREMENT_VALUES. None of them overlaps the 8193 to 8212 device commands.
     */
    public static final int CMD_ONCARECM_VC_LOGIN = CMD_ONCARECM_VC_OFFSET + 1;
    public static final int CMD_ONCARECM_VC_GET_ROUTE_LIST = CMD_ONCARECM_VC_OFFSET + 2;
    public static final int CMD_ONCARECM_VC_GET_ROUTE = CMD_ONCARECM_VC_OFFSET + 3;
    public static final int CMD_ONCARECM_VC_GET_RESOURCE = CMD_ONCARECM_VC_OFFSET + 4;
    public static final int CMD_ONCARECM_VC_SET_RESOURCE = CMD_ONCARECM_VC_OFFSET + 5;
    public static final int CMD_ONCARECM_VC_SET_MEASUREMENT_VALUES = CMD_ONCARECM_VC_OFFSET + 6;

    /**
     * Available sample rates and sample counts
     */
    public static final int[] AVAILABLE_SAMPLE_RATES = {
            125,
            250,
            500,
            1250,
            2500,
            5000
    };

    /**
     * Sample counts are the powers of two from 2^9 to 2^16, that is 512 to 65536, and
     * DEMO_SAMPLE_COUNT of 2048 is the entry at position 2. The units array that follows builds
     * m/s² from a superscript-two escape. Its order must match UNIT_INDEX_*, and the resource
     * array's order must match MEASUREMENT_VALUE_*. The resource array holds string resource IDs,
     * not text, so they need resolving through a Context before display.
     */
    public static final int[] AVAILABLE_SAMPLE_COUNTS = {
            512,
            1024,
            2048,
            4096,
            8192,
            16384,
            32768,
            65536
    };

    /**
     * Available units of measurements
     */
    public static final String[] AVAILABLE_UNITS_OF_MEASUREMENT = {
            "m/s" + "\u00B2",
            UNIT_STRING_MG,
            "G"
    };

    /**
     * Available default measurement values
     */
    public static final int[] AVAILABLE_DEFAULT_MEASUREMENT_VALUE_R_STRING = {
            R.string.sSettingsDefaultMeasurementValueAcceleration,
            R.string.sSettingsDefaultMeasurementValueSpeed
    };

    /**
     * Supported languages of application
     */
    public static final String[] AVAILABLE_LANGUAGES = {
            "de",
            "en"
    };
}
