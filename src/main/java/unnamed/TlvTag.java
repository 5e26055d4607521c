/*
 * Defines the tags of the TLV parameters carried in packets, each pairing a numeric tag with the
 * type of value it holds. BidRequesterProtocol passes DISPLAY_MESSAGE, ALERT_ERROR_CODE and
 * ALERT_SUB_SYSTEM to TlvCodec, in that order, to read the parameters of an alert.
 */
package unnamed;

public enum TlvTag {
	CARDHOLDER_CERTIFICATE(0x7F21, TlvType.OCTETSTRING),
	USER_ID(0x9F58, TlvType.UTF8STRING),
	CERT_SERIAL_NUMBER(0x9F59, TlvType.OCTETSTRING),
	CERT_ISSUER(0x9F5A, TlvType.UTF8STRING),
	DEVICE_KEY(0x9F5B, TlvType.OCTETSTRING),
	ACTIVATION_CODE(0x9F5C, TlvType.IA5STRING),
	HASH_PIN(0x9F5D, TlvType.OCTETSTRING),
	DISPLAY_MESSAGE(0x9F5E, TlvType.UTF8STRING),
	/**
	 * Reserved entries carry a null value type, so any code reading getValueType must allow null
	 * for these five constants.
	 */
	RESERVED_DO_NOT_USE1(0x9F5F, null),	       
	CERTIFICATE(0x9F60, TlvType.OCTETSTRING), 
	ALERT_ERROR_CODE(0x9F61, TlvType.INTEGER),
	RETRY_COUNTER(0x9F62, TlvType.INTEGER),
	TIMEOUT_VALUE(0x9F63, TlvType.INTEGER),
	PKCS7_DATA(0x9F64, TlvType.OCTETSTRING), 
	MESSAGE_TYPE(0x9F65, TlvType.INTEGER),
	REQUIRES_USER_CONFIRMATION(0x9F66, TlvType.BOOLEAN), 
	REQUIRES_PIN_ENTRY(0x9F67, TlvType.BOOLEAN), 
	LOGIN_OTP(0x9F68, TlvType.OCTETSTRING), 
	LOCALE(0x9F69, TlvType.IA5STRING),
	PIN_DIALOG_REASON(0x9F6A, TlvType.INTEGER),
	SERVER_VERSION(0x9F6B, TlvType.OCTETSTRING),
	NEW_PIN(0x9F6E, TlvType.UTF8STRING),
	ALERT_SUB_SYSTEM(0x9F6F, TlvType.INTEGER),
	HASH_UDID(0x9F70, TlvType.OCTETSTRING),
	SHORT_OTP(0x9F73, TlvType.BOOLEAN),	
	DISPLAY_HEIGHT(0x9F74, TlvType.INTEGER), 
	DISPLAY_WIDTH(0x9F75, TlvType.INTEGER), 
	DEVICE_TYPE(0x9F76, TlvType.INTEGER),
	CLIENT_TYPE(0x9F77, TlvType.INTEGER),
	CLIENT_VERSION(0x9F78, TlvType.OCTETSTRING),
	CLIENT_CHECKSUM(0x9F79, TlvType.OCTETSTRING),
	DEVICE_VERSION(0x9F7A, TlvType.OCTETSTRING),
	SIGNATURE_PKCS_1_5(0x9F7B, TlvType.OCTETSTRING), 
	CONFIRMATION_TYPE(0x9F7E, TlvType.INTEGER),
	RESERVED_DO_NOT_USE2(0x9F7F, null),
	PUK(0x9F80, TlvType.UTF8STRING),
	CERT_COMMON_NAME(0x9F81, TlvType.UTF8STRING),
	RESERVED_DO_NOT_USE3(0x9F83, null),
	RESERVED_DO_NOT_USE4(0x9F84, null),
	RESERVED_DO_NOT_USE5(0x9F85, null), 
	CAPABILITIES(0x9F86, TlvType.OCTETSTRING), 
	PIN_STATE(0x9F87, TlvType.INTEGER), 
	PIN_MIN_LENGTH(0x9F88, TlvType.INTEGER), 
	PIN_MAX_LENGTH(0x9F89, TlvType.INTEGER), 
	PUK_MIN_LENGTH(0x9F8A, TlvType.INTEGER), 
	PUK_MAX_LENGTH(0x9F8B, TlvType.INTEGER), 
	ACTIVATION_DIALOG_REASON(0x9F8C, TlvType.INTEGER), 
	PROPERTY_TIME_TO_LIVE(0x9F8E, TlvType.INTEGER),
	EMBEDDED_COMMAND(0x9F91, TlvType.OCTETSTRING),
	EMBEDDED_RESPONSE(0x9F92, TlvType.OCTETSTRING),
	BLUETOOTH_VERSION(0x9F93, TlvType.OCTETSTRING), 

	/**
	 * Tags from here on use the 0xDF high byte instead of 0x9F; every tag number in the enum is
	 * distinct, so a lookup has at most one match.
	 */
	PIN(0xDF08, TlvType.UTF8STRING),
	CLIENT_OS_VERSION(0xDF27, TlvType.UTF8STRING),
	CLIENT_DEVICE(0xDF28, TlvType.UTF8STRING), 
	CLIENT_RISKS(0xDF29, TlvType.OCTETSTRING),
	AES2(0xDF2A, TlvType.OCTETSTRING), 
	APP_NAME(0xDF2B, TlvType.UTF8STRING),
	PROPERTY_OWNER(0xDF2C, TlvType.INTEGER),
	PROPERTY_KEY(0xDF2D, TlvType.IA5STRING),
	PROPERTY_VALUE(0xDF2E, TlvType.OCTETSTRING),
	PROPERTY_TYPE(0xDF2F, TlvType.INTEGER),
	PROPERTY_FLAGS(0xDF30, TlvType.INTEGER),
	DOWNLOAD_URL(0xDF31, TlvType.UTF8STRING), 
	UPDATE_TYPE(0xDF32, TlvType.INTEGER), 
	DIGEST(0xDF33, TlvType.OCTETSTRING), 
	EXPIRED_IN_SECONDS(0xDF34, TlvType.INTEGER), 
	INFO_URL(0xDF35, TlvType.UTF8STRING),
	HW_SERIAL_NO(0xDF36, TlvType.IA5STRING),
	PERSONALIZED_CERTIFICATE(0xDF37, TlvType.OCTETSTRING), 
	RETRY_AGAIN_DELAY(0xDF38, TlvType.INTEGER),
	;

	private int tagNumber;
	private TlvType valueType;

	private TlvTag(final int tagNumber, final TlvType valueType) {
		this.tagNumber = tagNumber;
		this.valueType = valueType;
	}

	/**
	 * Linear scan over all constants: for example 0x9F61 yields ALERT_ERROR_CODE, while 0x9F6C,
	 * which no constant has, yields null, so callers must check for null before using the result.
	 */
	public static TlvTag fromNumber(final int tagNumber) {
		for (TlvTag tag : TlvTag.values()) {
			if (tag.getNumber() == tagNumber) {
				return tag;
			}
		}
		return null;
	}

	public final int getNumber() {
		return tagNumber;
	}

	/**
	 * Returns null only for the RESERVED_DO_NOT_USE entries; every other tag has a concrete type.
	 */
	public final TlvType getValueType() {
		return valueType;
	}
}
