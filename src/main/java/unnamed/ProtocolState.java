/*
 * States a protocol moves between; the enum holds no data.
 */
package unnamed;

public enum ProtocolState {
	WAITING_ON_SERVER_RESPONSE,
	READY_FOR_GIVE_DIRECTION,
	FINAL_STATE;

	private ProtocolState() {
	}
}
