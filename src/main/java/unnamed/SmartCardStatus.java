/*
 * Maps integer codes to smart card states, with SC_INVALID also serving as the result for unknown
 * codes.
 */
package unnamed;

public enum SmartCardStatus {

	SC_INVALID(0x00),
	SC_NEED_PUK_PIN(0x01),
	SC_NEED_PIN(0x02),
	SC_OK(0x0F),
	SC_BLOCKED(0x10);
	
	private SmartCardStatus(int code){
		this.code = code;
	}
	
	private int code;
		
	/**
	 * For example 0x0F returns SC_OK, while 0x03 matches no constant and returns SC_INVALID.
	 */
	public static SmartCardStatus fromCode(int code){
		for (SmartCardStatus v : SmartCardStatus.valuesCopy())
			if (v.code == code)
				return v;
		return SC_INVALID;
	}

	public static SmartCardStatus[] valuesCopy() {
		return values().clone();
	}
}
