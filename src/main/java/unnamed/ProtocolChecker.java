/*
 * Checks whether peer capability data offers a supported protocol version for the AST or AST
 * device role, and builds the bytes that advertise the supported versions. Both role lists hold
 * the single version 5.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ProtocolChecker {

	private static final List<Integer> deviceTypes = Arrays.asList(new Integer[] { 5 });
	private static final List<Integer> astTypes = Arrays.asList(new Integer[] { 5 });

	/**
	 * Returns the highest version found for the peer type among the given types, or -2 when
	 * parsing throws CodecException or IllegalArgumentException; -2 is in neither list, so the
	 * checks then return false.
	 */
	private static int parseVersion(PeerType t, byte[] data, List<Integer> types) {
		int version = -2;
		try {
			HashMap<Integer, List<Integer>> parsed = (HashMap<Integer, List<Integer>>) TlvParser.Tlv.parseCapabilities(data);

			version = TlvParser.Tlv.findHighestSupported(t.getCode(), types, parsed);

		} catch (ProtocolCodec.CodecException e) {
			// ignored, the default version is returned
		} catch (IllegalArgumentException ex) {
			// ignored, the default version is returned
		}

		return version;
	}

	public static boolean isAst(byte[] data) {
		int v = parseVersion(PeerType.AST, data, astTypes);
		return astTypes.contains(v);
	}

	public static byte[] astTypeBytes() {
		return encodeList(PeerType.AST, astTypes);
	}

	/**
	 * Each version takes four bytes, so one version gives a 4-byte result. The offset advances by
	 * 4 whatever encodeShorts returns, so each encoded entry must fit in four bytes.
	 */
	private static byte[] encodeList(PeerType entry, List<Integer> types) {
		int bytes = types.size() * 4;
		byte[] result = new byte[bytes];

		int offset = 0;
		for (Integer i : types) {
			byte[] entryBytes = TlvParser.Tlv.encodeShorts(entry.getCode(), i);
			System.arraycopy(entryBytes, 0, result, offset,
					entryBytes.length);
			offset += 4;
		}

		return result;
	}

	public static boolean isAstDevice(byte[] data) {
		int v = parseVersion(PeerType.AST_DEVICE, data, deviceTypes);
		return deviceTypes.contains(v);
	}

	public static byte[] astDeviceBytes() {
		return encodeList(PeerType.AST_DEVICE, deviceTypes);
	}
}
