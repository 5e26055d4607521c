/*
 * Represents one protocol message as a PacketHeader plus an ordered list of tag-value parameters
 * and an optional raw payload. Almost every accessor delegates to the header, so the packet and
 * its header share one set of command, flag, security mode, direction, endpoint and status values.
 * A packet built from an existing header uses that same object, so changes through either are seen
 * by both.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

import unnamed.ProtocolCodec.ProtocolVersion;
import unnamed.TlvParser.Tlv;

public final class Packet {

	/**
	 * Package-private and set only through setPayload. toString does not include it.
	 */
	byte[] payload;
	private PacketHeader header;
	/**
	 * Parameters keep insertion order. getParameters hands out this live list, so callers' changes
	 * alter the packet.
	 */
	private List<Tlv> parameters = new LinkedList<Tlv>();

	/**
	 * The header constructor already sets the direction to REQUEST. Command, flag and security
	 * mode are then applied from the arguments.
	 */
	public Packet(ProtocolVersion version, int command, boolean flag, SecurityMode securityMode) {
    	this.header = new PacketHeader(version);
    	setCommand(command);
    	setFlag(flag);
    	setSecurityMode(securityMode);
	}
	
	private void setCommand(int command) {
		this.header.setCommand(command);
	}

	private void setSecurityMode(SecurityMode securityMode) {
		this.header.setSecurityMode(securityMode);
	}
	
	/**
	 * Takes the command code, security mode and flag from the MessageType, so these three always
	 * match that type's definition.
	 */
	public Packet(ProtocolVersion version, MessageType messageType) {
		this.header = new PacketHeader(version);
		setCommand(messageType.getCode());
		setSecurityMode(messageType.getSecurityMode());
		setFlag(messageType.isFlag());
	}
	
	/**
	 * The header is stored without a copy. The packet's setters then modify the caller's header
	 * object.
	 */
	public Packet(PacketHeader header) {
		this.header = header;
	}

	public final Direction getDirection() {
		return header.getDirection();
	}

	public final void setVersion(ProtocolVersion version) {
		header.setVersion(version);
	}
	
	public final void setStatus(CommandStatus status) {
		header.setStatus(status);
	}
	
	public final void setDirection(Direction mode) {
		header.setDirection(mode);
	}
	
	public final void setDestination(Endpoint destination) {
		header.setDestination(destination);
	}
	
	public final void addParameter(TlvTag tag, Object value) {
		Tlv p = new Tlv(tag, value);
		parameters.add(p);
	}
	
	/**
	 * Clearing before copying means a list passed in cannot be changed through the packet later.
	 * Passing the list from getParameters leaves the packet with no parameters, because that list
	 * is emptied first.
	 */
	public final void setParameters(List<Tlv> parameters) {
		this.parameters.clear();
		this.parameters.addAll(parameters);
	}
	
	public final void setFlag(boolean flag) {
		header.setFlag(flag);
	}
	
	public final void setPayload(byte[] data) {
		payload = data;
	}
	
	public final List<Tlv> getParameters() {
		return parameters;
	}
	
	public final void setSource(Endpoint source) {
		header.setSource(source);
	}
	
	public final ProtocolVersion getVersion() {
		return header.getVersion();
	}

	public final boolean isFlag() {
		return header.isFlag();
	}

	public final CommandStatus getStatus() {
		return header.getStatus();
	}

	public final int getCommand() {
		return header.getCommand();
	}

	public final Endpoint getDestination() {
		return header.getDestination();
	}

	public final Endpoint getSource() {
		return header.getSource();
	}

	public final SecurityMode getSecurityMode() {
		return header.getSecurityMode();
	}

	public final PacketHeader getHeader() {
		return header;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(100);
		// This produces text such as "M: [PacketHeader: ...]TL:2", where the number after TL is
		// the parameter count.
		sb.append("M: ").append(header).append("TL:").append(parameters.size());
		return sb.toString();
	}
	
}
