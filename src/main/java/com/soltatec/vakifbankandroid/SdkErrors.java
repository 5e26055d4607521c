/*
 * Maps each pair of SDK subsystem number and error code to an int used as a message string
 * resource id. find scans all constants in declaration order and returns the first whose pair
 * matches, or ERROR_0_0 when none does. Most entries hold an R.string id, but ERROR_2_1101 and all
 * subsystem-3 entries hold the literal 1, and ERROR_0_0 holds 0. The stored value can be replaced
 * at run time through setErrorString.
 */
package com.soltatec.vakifbankandroid;

import com.ralririx.mobile.R;

public enum SdkErrors {
	// EVENT_TYPE 1
	ERROR_1_1008(1, 1008,R.string.err_ssms_server_disconnected),
	/**
	 * Codes 1004, 1005 and 1008 of subsystem 1 share one message.
	 */
	ERROR_1_1004(1, 1004,R.string.err_ssms_server_disconnected),
	ERROR_1_103(1, 103,R.string.err_ssms_server_not_established_pin_not_changed),
	ERROR_1_101(1, 101,R.string.err_ssms_server_not_established),
	ERROR_1_1005(1, 1005,R.string.err_ssms_server_disconnected),

	// EVENT_TYPE 2
	ERROR_2_2000(2, 2000,R.string.err_ssms_server_secure_not_established),
	/**
	 * Holds the literal 1 rather than an R.string id, so getErrorString returns 1 for this pair.
	 */
	ERROR_2_1101(2, 1101,1),
	ERROR_2_1100(2, 1100,R.string.err_wrong_pin),
	ERROR_2_1702(2, 1702,R.string.err_web_server_not_established),
	ERROR_2_1512(2, 1512,R.string.err_unexpected_transaction),
	ERROR_2_1575(2, 1575,R.string.err_server_does_not_reply),
	ERROR_2_1588(2, 1588,R.string.err_server_cannot_communicate),
	
	// EVENT_TYPE 3
	ERROR_3_1001(3, 1001, 1),
	ERROR_3_1003(3, 1003, 1),
	ERROR_3_1004(3, 1004, 1),
	ERROR_3_1005(3, 1005, 1),
	ERROR_3_1008(3, 1008, 1),
	ERROR_3_1009(3, 1009, 1),
	ERROR_3_1010(3, 1010, 1),
	ERROR_3_1011(3, 1011, 1),
	ERROR_3_1012(3, 1012, 1),
	ERROR_3_1013(3, 1013, 1),
	ERROR_3_1014(3, 1014, 1),
	ERROR_3_1016(3, 1016, 1),
	ERROR_3_1018(3, 1018, 1),
	ERROR_3_1019(3, 1019, 1),
	ERROR_3_1021(3, 1021, 1),
	ERROR_3_1026(3, 1026, 1),
	ERROR_3_1027(3, 1027, 1),
	ERROR_3_1030(3, 1030, 1),
	ERROR_3_1033(3, 1033, 1),
	ERROR_3_1035(3, 1035, 1),
	ERROR_3_1036(3, 1036, 1),
	ERROR_3_1051(3, 1051, 1),
	ERROR_3_1052(3, 1052, 1),
	ERROR_3_1053(3, 1053, 1),
	ERROR_3_1054(3, 1054, 1),
	ERROR_3_1056(3, 1056, 1),
	ERROR_3_1057(3, 1057, 1),
	ERROR_3_1058(3, 1058, 1),
	ERROR_3_1059(3, 1059, 1),
	ERROR_3_1060(3, 1060, 1),
	ERROR_3_1061(3, 1061, 1),
	ERROR_3_1062(3, 1062, 1),
	ERROR_3_1063(3, 1063, 1),
	ERROR_3_1064(3, 1064, 1),
	ERROR_3_1065(3, 1065, 1),
	
	// EVENT_TYPE 5
	ERROR_5_1(5, 1, R.string.err_connect_to_device_failed),
	ERROR_5_2(5, 2, R.string.err_dev_connection_lost),
	ERROR_5_10000(5, 10000, R.string.err_dev_no_device_discovered),
	ERROR_5_9006(5, 9006, R.string.err_dev_did_not_answer),
	ERROR_5_13003(5, 13003, R.string.err_xml_parsing),
	ERROR_5_13010(5, 13010, R.string.err_connection_to_device_lost),
	ERROR_5_13011(5, 13011, R.string.err_connection_to_device_lost),
	ERROR_5_13012(5, 13012, R.string.err_connection_to_device_lost),
	ERROR_5_13013(5, 13013, R.string.err_connection_to_device_lost),
	ERROR_5_13014(5, 13014, R.string.err_connection_to_device_lost),
	ERROR_5_13015(5, 13015, R.string.err_connection_to_device_lost),
	ERROR_5_13016(5, 13016, R.string.err_connection_to_device_lost),
	ERROR_5_13017(5, 13017, R.string.err_connection_to_device_lost),
	ERROR_5_13018(5, 13018, R.string.err_connection_to_device_lost),
	ERROR_5_13019(5, 13019, R.string.err_connection_to_device_lost),
	ERROR_5_13020(5, 13020, R.string.err_connection_to_device_lost),
	ERROR_5_13021(5, 13021, R.string.err_connection_to_device_lost),
	ERROR_5_13022(5, 13022, R.string.err_connection_to_device_lost),
	ERROR_5_13023(5, 13023, R.string.err_connection_to_device_lost),
	ERROR_5_13024(5, 13024, R.string.err_no_smart_card),
	ERROR_5_13025(5, 13025, R.string.err_connect_to_device_failed),
	
	// EVENT_TYPE 403
	ERROR_403_2108(403, 2108, R.string.err_dev_wrong_state),
	
	// EVENT_TYPE 6
	ERROR_6_2005(6, 2005, R.string.err_ssms_server_secure_invalid_data),
	ERROR_6_2100(6, 2100, R.string.err_debug_wrong_sdk),
	ERROR_6_2300(6, 2300, R.string.err_ssms_server_secure_not_established),
	ERROR_6_3000(6, 3000, R.string.err_ssms_server_disconnect_failed),
	
	// EVENT_TYPE 7
	ERROR_7_503(7, 503, R.string.err_service_unavailable),
	ERROR_7_1503(7, 1503, R.string.err_service_unavailable),
	
	// EVENT_TYPE 10
	ERROR_10_106(10, 106, R.string.err_ssms_server_couldnt_resolve_host),
	ERROR_10_107(10, 107, R.string.err_ssms_server_secure_not_established),
	ERROR_10_128(10, 128, R.string.err_ssms_server_operation_timedout),
	ERROR_10_135(10, 135, R.string.err_ssms_server_ssl_error),
	ERROR_10_160(10, 160, R.string.err_ssms_server_ssl_error),
	
	// EVENT_TYPE 15
	ERROR_15_4003(15, 4003, R.string.err_wrong_credentials),
	
	// EVENT_TYPE 17
	ERROR_17_1006(17, 1006, R.string.empty_string),
	
	// EVENT_TYPE 401
	ERROR_401_17(401,17, R.string.err_app_retries_exceeded),
	ERROR_401_18(401,18, R.string.err_puk_locked),
	
	// EVENT_TYPE 500
	ERROR_500_25(500,25, R.string.err_wrong_credentials),
	ERROR_500_26(500,26, R.string.err_wrong_credentials),
	ERROR_500_29(500,29, R.string.err_certificate_locked),
	ERROR_500_30(500,30, R.string.err_app_retries_exceeded),
	ERROR_500_31(500,31, R.string.err_locked_user_by_helpdesk),
	ERROR_500_33(500,33, R.string.err_retries_exceeded),
	ERROR_500_34(500,34, R.string.err_certificate_expired),
	ERROR_500_35(500, 35, R.string.err_certificate_not_yet_valid),
	ERROR_500_38(500, 38, R.string.err_session_terminated),
	ERROR_500_46(500, 46, R.string.err_session_inactiv),
	ERROR_500_52(500,52, R.string.err_xml_parsing),
	
	// Default
	ERROR_0_0(0, 0, 0);

	/**
	 * Compared together with errorCode in find; the same code can appear under several subsystems,
	 * for example 1008 under subsystems 1 and 3.
	 */
	private int subSystem;
	private int errorCode;
	private int errorString;

	private SdkErrors(int subSystem, int errorCode, int errorString) {
		this.subSystem = subSystem;
		this.errorCode = errorCode;
		this.errorString = errorString;
	}
	
	/**
	 * Example: find(2, 1100) returns ERROR_2_1100, so getErrorString gives R.string.err_wrong_pin;
	 * find(2, 9999) matches nothing and returns ERROR_0_0, whose value is 0. Each call walks the
	 * array from values() again.
	 */
	public static SdkErrors find(int subSystem, int errorCode) {
        for (SdkErrors tempError: values()) {
            if ((tempError.subSystem == subSystem) && (tempError.errorCode == errorCode))
                return tempError;
        }
        return ERROR_0_0;
    }

	/**
	 * Returns 0 for ERROR_0_0 and 1 for the entries built with the literal 1.
	 */
	public int getErrorString() {
		return errorString;
	}

	/**
	 * Enum constants are single shared instances, so a change here affects every later find result
	 * for that pair until the process ends.
	 */
	public void setErrorString(int errorString) {
		this.errorString = errorString;
	}
    	
}
