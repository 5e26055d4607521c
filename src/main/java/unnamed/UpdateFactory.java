/*
 * Creates NativeConnection update objects and maps a numeric package type code to a public update
 * type.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.sdk.comm.SdkConfig;

public final class UpdateFactory {

	public static NativeConnection createUpdate(SdkConfig config,
			AbstractSessionProtocol protocol, ComponentType mask) {
		return new NativeConnection(config, protocol, mask);
	}

	/**
	 * Maps APP to CLIENT and FIRMWARE to FIRMWARE; any other package type leaves the result null.
	 */
	public static AstUpdateType toUpdateType(int pk) {
		AstUpdateType ut = null;

		PackageType p = PackageType.fromCode(pk);
		switch (p) {
		case APP:
			ut = AstUpdateType.CLIENT;
			break;
		case FIRMWARE:
			ut = AstUpdateType.FIRMWARE;
			break;
        default:
            break;
		}

		return ut;
	}
}
