package unnamed;

/**
 * Codes follow declaration order, 0 to 3, and nothing here maps a code back to a constant.
 */
public enum ConfirmationType{
	/**
	 * This field MUST not be used any more.
	 */
	@Deprecated
	NO_CONFIRMATION(0),
	FULL_CONFIRMATION(1),
	SPLIT_CONFIRMATION(2),
	HARDWARE_CONFIRMATION(3);

	private int code;

	private ConfirmationType(final int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
