/*
 * Maps package kinds to numeric codes; fromCode scans a copy of the values and returns null for
 * unknown codes.
 */
package unnamed;

public enum PackageType {
	APP(0x00),
	FIRMWARE(0x01);

	private int code;

	private PackageType(int code) {
		this.code = code;
	}

	public static PackageType fromCode(int code) {
		for (PackageType pt : copyValues()) {
			if (pt.code == code) {
				return pt;
			}
		}
		return null;
	}
	
	public static PackageType[] copyValues() {
		return PackageType.values().clone();
	}
}
