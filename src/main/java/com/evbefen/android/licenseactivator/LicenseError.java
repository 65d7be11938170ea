/*
 * Defines the program's integer error codes. Each code is a type prefix in the high bits ORed with
 * a small number in the low bits, so masking with 0xFF000000 gives the type. For example,
 * LSA_LOAD_PRIV_FAIL is 0x21000000 | 0x5 = 0x21000005. The LBR group adds a second level: its
 * sub-type prefixes share the LBR top byte and mark bits 12 to 15. Apart from the two zero-valued
 * OK codes, every constant carries a non-zero type prefix.
 */
package com.evbefen.android.licenseactivator;

public final class LicenseError {

	/*
	 * Error Type
	 */
	public static final int LSA_JNI_ERROR = 0x20000000;
	/**
	 * Each type prefix takes its own top byte (0x20 to 0x23), so codes from different layers can
	 * never collide even when their low bits match.
	 */
	public static final int LSA_NATIVE_ERROR = 0x21000000;
	public static final int CURL_ERROR = 0x22000000;
	public static final int LBR_ERROR = 0x23000000;

	/*
	 * Error Type
	 */
	public static final int LBR_SERVER_ERROR = 0x23001000;
	/**
	 * These sub-types keep LBR_ERROR's top byte, so any of their codes masked with 0xFF000000
	 * equals LBR_ERROR. Masking with 0xFFFFF000 picks the sub-type; for example, 0x23002003 gives
	 * LBR_NATIVE_ERROR.
	 */
	public static final int LBR_NATIVE_ERROR = 0x23002000;
	public static final int LBR_JAVA_ERROR = 0x23003000;
	/********************************************************************************************************/
	/*
	 * LSA Java Layer Error Code
	 */
	/********************************************************************************************************/

	// Error Code

	// Parameter Error
	public static final int LSA_ERROR_OK = 0;
	/**
	 * These reuse low numbers that the native group also uses. LSA_ERROR_INVALID_AES is 0x20000001
	 * while LSA_INVALID_AES is 0x21000001, so callers must compare whole values and not just the
	 * low bits.
	 */
	public static final int LSA_ERROR_INVALID_AES = LSA_JNI_ERROR | 0x1;
	public static final int LSA_ERROR_INVALID_INTERNAL_PATH = LSA_JNI_ERROR | 0x2;
	public static final int LSA_ERROR_INVALID_DEST_PATH = LSA_JNI_ERROR | 0x3;
	public static final int LSA_ERROR_INVALID_ANDROID_VESION = LSA_JNI_ERROR | 0x4;

	/********************************************************************************************************/
	/*
	 * LSA Native Error Code
	 */
	/********************************************************************************************************/

	// Error Code

	public static final int LSA_INVALID_AES = LSA_NATIVE_ERROR | 0x1;
	public static final int LSA_CREATE_LS_DIR_FAIL = LSA_NATIVE_ERROR | 0x2;
	public static final int LSA_VALIDATE_DOWNLOAD_FAIL = LSA_NATIVE_ERROR | 0x3;
	public static final int LSA_WRITE_CA_FAIL = LSA_NATIVE_ERROR | 0x4;
	public static final int LSA_LOAD_PRIV_FAIL = LSA_NATIVE_ERROR | 0x5;
	public static final int LSA_DECODE_BASE64_TOKEN_FAIL = LSA_NATIVE_ERROR | 0x6;
	public static final int LSA_PARSE_XML_TOKEN_FAIL = LSA_NATIVE_ERROR | 0x7;
	public static final int LSA_READ_DOWNLOADED_FILE_FAIL = LSA_NATIVE_ERROR | 0x8;
	public static final int LSA_ENCRYPT_FAIL = LSA_NATIVE_ERROR | 0x9;
	public static final int LSA_DECRYPT_FAIL = LSA_NATIVE_ERROR | 0xA;
	public static final int LSA_NEW_CIPHER_FAIL = LSA_NATIVE_ERROR | 0xB;
	public static final int LSA_INIT_CIPHER_FAIL = LSA_NATIVE_ERROR | 0xC;
	public static final int LSA_RAND_FAIL_IV = LSA_NATIVE_ERROR | 0xD;
	public static final int LSA_STORE_ENCRYPTED_FAIL = LSA_NATIVE_ERROR
			| 0xE;
	public static final int LSA_READ_FILE_FAIL = LSA_NATIVE_ERROR | 0xF;
	public static final int LSA_WRITE_FILE_FAIL = LSA_NATIVE_ERROR | 0x10;
	public static final int LSA_CREATE_DM_IRTECH_DIR_FAIL = LSA_NATIVE_ERROR
			| 0x11;
	public static final int LSA_CREATE_LIB_DIR_FAIL = LSA_NATIVE_ERROR | 0x12;

	/*
	 * Internal Error
	 */
	public static final int LSA_NO_LIC_FOUND = LSA_NATIVE_ERROR | 0x13;
	/**
	 * The internal errors continue the native numbering rather than restarting, so they share the
	 * LSA_NATIVE_ERROR prefix and stay distinct from the codes above.
	 */
	public static final int LSA_FAKE_IRI_FILE = LSA_NATIVE_ERROR | 0x14;
	public static final int LSA_LIC_EXPIRED = LSA_NATIVE_ERROR | 0x15;
	public static final int LSA_IRI_REQUEST_INFO_INVALID = LSA_NATIVE_ERROR | 0x16;
	public static final int LSA_IRI_REQUEST_INFO_NOT_FOUND = LSA_NATIVE_ERROR
			| 0x17;
	public static final int LSA_IRI_REQUEST_READ_INFO_FAIL = LSA_NATIVE_ERROR
			| 0x18;
	public static final int LSA_READ_CUSTOMER_FILE_FAIL = LSA_NATIVE_ERROR
			| 0x19;

	/**
	 * The low part goes from 0x19 straight to 0x20 here, so the native numbers are not one
	 * contiguous run and cannot be checked with a simple range test.
	 */
	public static final int LSA_INVALID_SERIAL_NUMBER = LSA_NATIVE_ERROR | 0x20;
	public static final int LSA_INVALID_HOST_FP_GENERATOR = LSA_NATIVE_ERROR
			| 0x21;

	/********************************************************************************************************/
	/*
	 * Curl Error Code
	 */
	/********************************************************************************************************/
	/*
	 * libcurl CURLcode values combined with CURL_ERROR
	 */
	public static final int CURLE_OK = 0 | CURL_ERROR;
	/**
	 * The low part is the libcurl result number, e.g. CURLE_COULDNT_CONNECT = 0x22000000 | 7 =
	 * 0x22000007. Subtracting CURL_ERROR gives back 7. CURLE_OK is therefore 0x22000000, not zero,
	 * unlike LSA_ERROR_OK and LBR_OK, so a test against 0 does not detect curl success.
	 */
	public static final int CURLE_UNSUPPORTED_PROTOCOL = (1)
			| CURL_ERROR; /* 1 */
	public static final int CURLE_FAILED_INIT = (2) | CURL_ERROR; /* 2 */
	public static final int CURLE_URL_MALFORMAT = (3) | CURL_ERROR; /* 3 */
	public static final int CURLE_NOT_BUILT_IN = (4) | CURL_ERROR; /* 4 */
	public static final int CURLE_COULDNT_RESOLVE_PROXY = (5)
			| CURL_ERROR; /* 5 */
	public static final int CURLE_COULDNT_RESOLVE_HOST = (6)
			| CURL_ERROR; /* 6 */
	public static final int CURLE_COULDNT_CONNECT = (7) | CURL_ERROR; /* 7 */
	public static final int CURLE_WEIRD_SERVER_REPLY = (8)
			| CURL_ERROR; /* 8 */
	public static final int CURLE_REMOTE_ACCESS_DENIED = (9)
			| CURL_ERROR; /* 9 */
	public static final int CURLE_FTP_ACCEPT_FAILED = (10)
			| CURL_ERROR; /* 10 */
	public static final int CURLE_FTP_WEIRD_PASS_REPLY = (11)
			| CURL_ERROR; /* 11 */
	public static final int CURLE_FTP_ACCEPT_TIMEOUT = (12)
			| CURL_ERROR; /* 12 */
	public static final int CURLE_FTP_WEIRD_PASV_REPLY = (13)
			| CURL_ERROR; /* 13 */
	public static final int CURLE_FTP_WEIRD_227_FORMAT = (14)
			| CURL_ERROR; /* 14 */
	public static final int CURLE_FTP_CANT_GET_HOST = (15)
			| CURL_ERROR; /* 15 */
	public static final int CURLE_HTTP2 = (16) | CURL_ERROR; /* 16 */
	public static final int CURLE_FTP_COULDNT_SET_TYPE = (17)
			| CURL_ERROR; /* 17 */
	public static final int CURLE_PARTIAL_FILE = (18) | CURL_ERROR; /* 18 */

	/********************************************************************************************************/
	/*
	 * LBR Error Code
	 */
	/********************************************************************************************************/
	/*
	 * A. LBR Server 
	 * B. LBR Native 
	 * C. LBR Java
	 */
	public static final int LBR_OK = 0;

	/**
	 * LBR_ERROR, 
	 * LBR_SERVER_ERROR
	 */
	public static final int LBR_REQ_NOT_TRUST = LBR_SERVER_ERROR | 0x01;
	/**
	 * Server codes run from 0x23001001 to 0x23001008, one per low value with no repeats.
	 */
	public static final int LBR_FAIL_TO_EXE_SQL_QUERY = LBR_SERVER_ERROR | 0x02;
	public static final int LBR_ANDROID_ID_NOT_EXIST = LBR_SERVER_ERROR | 0x03;
	public static final int LBR_ANDROID_ID_SAME_WITH_BACKUP = LBR_SERVER_ERROR
			| 0x04;
	public static final int LBR_ANDROID_ID_ALREADY_RESTORED = LBR_SERVER_ERROR
			| 0x05;
	public static final int LBR_TOKEN_INVALID = LBR_SERVER_ERROR | 0x06;
	public static final int LBR_SESSION_EXPIRED = LBR_SERVER_ERROR | 0x07;
	public static final int LBR_ANDROID_ID_NOT_REGISTERED = LBR_SERVER_ERROR | 0x08;

	/**
	 * LBR_ERROR 
	 * LBR_JAVA_ERROR
	 */
	public static final int LBR_INVALID_BACKUP_LICENSE = LBR_JAVA_ERROR | 0x03;
	/**
	 * The Java codes are declared out of numeric order; by value they run CUSTOMER_ID 0x23003001,
	 * LICENSE_ID 0x23003002, BACKUP_LICENSE 0x23003003, CONTEXT 0x23003004.
	 */
	public static final int LBR_INVALID_LICENSE_ID = LBR_JAVA_ERROR | 0x02;
	public static final int LBR_INVALID_CUSTOMER_ID = LBR_JAVA_ERROR | 0x01;
	public static final int LBR_INVALID_CONTEXT = LBR_JAVA_ERROR | 0x04;

	/**
	 * LBR_ERROR 
	 * LBR_NATIVE_ERROR
	 */
	public static final int LBR_INVALID_INTERNAL_PATH = LBR_NATIVE_ERROR | 0x01;
	/**
	 * LBR_INVALID_INTERNAL_PATH (0x23002001) and the LSA code of the same meaning (0x20000002)
	 * have different values, so each layer's constant must be checked against its own layer's
	 * results.
	 */
	public static final int LBR_INVALID_ANDROID_VERSION = LBR_NATIVE_ERROR | 0x02;
	public static final int LBR_INVALID_LICENSE_PATH = LBR_NATIVE_ERROR | 0x03;

}
