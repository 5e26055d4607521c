/*
 * Holds the fields of a protocol message header and decodes them from a stream. readHeader does
 * not read the version byte from the stream: it writes it at index 0 from the version argument,
 * reads the other 15 bytes with a timeout, and unpacks fields. Byte 2 carries security mode and
 * direction bits. Byte 3 carries flag, extended bit and 3-bit destination and source ids. Bytes
 * 4-5 hold the command, byte 6 the status, bytes 8-11 the request id and bytes 12-13 the checksum.
 * Headers made by the constructor for outgoing packets start as requests with default values and
 * have no raw bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import unnamed.ProtocolCodec.CodecException;
import unnamed.ProtocolCodec.ProtocolVersion;

public final class PacketHeader {
	
	/**
	 * Only readHeader sets the raw 16 bytes. The field is null for headers made through the
	 * constructor.
	 */
	private byte[] headerBytes;
	private SecurityMode securityMode;
	private Direction direction;
	private boolean flag;
	/**
	 * Set only from byte 3 in readHeader. No setter exists, so constructed headers keep false.
	 */
	private boolean extended;
	
	private ProtocolVersion version = ProtocolVersion.Version_2;
	private Endpoint destination = Endpoint.CLIENT;
	private Endpoint source = Endpoint.CLIENT;
	private int command = 0;
	
	private CommandStatus status = CommandStatus.OK;
	/**
	 * requestId and checksum come only from readHeader and stay 0 otherwise.
	 */
	private long requestId;
	private int checksum;
	
	
	
	/**
	 * Leaves securityMode null until a setter or readHeader assigns it.
	 */
	PacketHeader(ProtocolVersion version) {
		this.version = version;
		direction = Direction.REQUEST;
	}

	public static PacketHeader readHeader(InputStream is, ProtocolVersion version) throws CodecException {
		PacketHeader header = new PacketHeader(version);
		header.headerBytes = new byte[16];
		header.headerBytes[0] = (byte) version.getValue();
		try {
			// The method fills indices 1 to 15, using the shared timeout and retry interval. Its
			// returned array replaces headerBytes.
			header.headerBytes = ProtocolCodec.readFullyWithTimeout(header.headerBytes, 1, 15, is, ProtocolCodec.timeout, ProtocolCodec.retryInterval);
		} catch (IOException e) {
			throw new CodecException("IOException, when reading the protocol header.", CodecErrorCode.IO_HEADER, e);
		}
		
		// Masking with 0xFF turns the signed byte into 0..255 before bits are tested.
		int tmp = (int) header.headerBytes[2] & 0xFF;
		
		// Bit 0 set means MAC, otherwise NO. Bit 1 set means RESPONSE, otherwise REQUEST.
		boolean mode = (tmp & 1) == 1;
		header.securityMode = mode ? SecurityMode.MAC : SecurityMode.NO;
		
		mode = (tmp & 2) == 2;
		header.direction = mode ? Direction.RESPONSE : Direction.REQUEST;
		
		tmp = (int) header.headerBytes[3] & 0xFF;
		
		// Byte 3 packs bit 0 as flag, bit 1 as extended, bits 2-4 as destination and bits 5-7 as
		// source. For example, 0x29 gives flag true, extended false, destination (0x08 >> 2) = 2
		// and source (0x20 >> 5) = 1.
		header.flag = (tmp & 1) == 1;
		header.extended = (tmp & 2) == 2;

		// The three bits can hold 0..7. A value matching none of the five endpoint ids aborts
		// decoding with INVALID_DESTINATION.
		int destinationEnumVal = (tmp & 0x1c) >> 2;
		Endpoint endpoint = null;
		if (destinationEnumVal == Endpoint.CLIENT.getId()) {
			endpoint = Endpoint.CLIENT;
		} else if (destinationEnumVal == Endpoint.DEVICE.getId()) {
			endpoint = Endpoint.DEVICE;
		} else if (destinationEnumVal == Endpoint.APP_SDK.getId()) {
			endpoint = Endpoint.APP_SDK;
		} else if (destinationEnumVal == Endpoint.SSMS.getId()) {
			endpoint = Endpoint.SSMS;
		} else if (destinationEnumVal == Endpoint.BID_REQUESTER.getId()) {
			endpoint = Endpoint.BID_REQUESTER;
		} else {
			throw new CodecException("Unknown destination detected.", CodecErrorCode.INVALID_DESTINATION);
		}
		header.destination = endpoint;
			
        // The top three bits are matched the same way. An unknown id aborts with INVALID_SOURCE.
        int sourceEnumVal = (tmp & 0xe0) >> 5;
        if (sourceEnumVal == Endpoint.CLIENT.getId()) {
			endpoint = Endpoint.CLIENT;
		} else if (sourceEnumVal == Endpoint.DEVICE.getId()) {
			endpoint = Endpoint.DEVICE;
		} else if (sourceEnumVal == Endpoint.APP_SDK.getId()) {
			endpoint = Endpoint.APP_SDK;
		} else if (sourceEnumVal == Endpoint.SSMS.getId()) {
			endpoint = Endpoint.SSMS;
		} else if (sourceEnumVal == Endpoint.BID_REQUESTER.getId()) {
			endpoint = Endpoint.BID_REQUESTER;
		} else {
			throw new CodecException("Unknown source detected.", CodecErrorCode.INVALID_SOURCE);
		}
		header.source = endpoint;
		
		// The command is big-endian: bytes 0x01, 0x02 give 0x0102 = 258.
		header.command   = 
				((header.headerBytes[4] & 0xFF) << 8) | 
				((header.headerBytes[5] & 0xFF));
		
		byte b = header.headerBytes[6];
		// An unknown status code aborts decoding. Byte 7 is not decoded and remains only in
		// headerBytes.
		CommandStatus cs = CommandStatus.fromCode(b);
		if (cs == null) {
			throw new CodecException("Invalid command status: " + b, 
					CodecErrorCode.INVALID_COMMANDSTATUS);
		}
		header.status = cs;
		
		// Each byte is widened to long before shifting, so a top byte of 0xFF gives 4278190080
		// rather than a negative int.
		header.requestId =
                ((long) (header.headerBytes[8] & 0xFF) << 24) |
                ((long) (header.headerBytes[9] & 0xFF) << 16) |
                ((long) (header.headerBytes[10] & 0xFF) << 8)	|
				((long) (header.headerBytes[11] & 0xFF));

		// Bytes 12-13 are read big-endian. Bytes 14 and 15 stay only in headerBytes.
		header.checksum = 
		        ((header.headerBytes[12] & 0xFF) << 8) | 
		        ((header.headerBytes[13] & 0xFF));
		
		
		return header;
	}

	public final ProtocolVersion getVersion() {
		return version;
	}

	public final void setCommand(int command) {
		this.command = command;
	}

	public final void setVersion(ProtocolVersion version) {
		this.version = version;
	}

	public final void setStatus(CommandStatus status) {
		this.status = status;
	}
	
	public final void setDirection(Direction direction) {
		this.direction = direction;
	}

	public final void setDestination(Endpoint destination) {
		this.destination = destination;
	}

	public final void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	public final void setFlag(boolean flag) {
		this.flag = flag;
	}

	public final SecurityMode getSecurityMode() {
		return securityMode;
	}

	public final void setSource(Endpoint source) {
		this.source = source;
	}

	public final Direction getDirection() {
		return direction;
	}

	public final boolean isFlag() {
		return flag;
	}

	public final boolean isExtended() {
		return extended;
	}

	public final Endpoint getDestination() {
		return destination;
	}

	public final Endpoint getSource() {
		return source;
	}

	public final int getCommand() {
		return command;
	}

	public final CommandStatus getStatus() {
		return status;
	}

	public final long getRequestId() {
		return requestId;
	}

	public final int getChecksum() {
		return checksum;
	}

	/**
	 * Returns the internal array itself, not a copy. The result is null unless the header came
	 * from readHeader.
	 */
	public final byte[] getHeaderBytes() {
		return headerBytes;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(60);
		// Output looks like "[PacketHeader: cmd=0x102(...) mode=REQUEST CLIENT->DEVICE]", with the
		// MessageType lookup result inside the parentheses.
		sb.append("[").append(this.getClass().getSimpleName())
		  .append(": cmd=0x").append(Integer.toHexString(command)).append("(")
		  .append(MessageType.fromCode(command))
		  .append(") mode=").append(direction.name())
		  .append(' ').append(source).append("->").append(destination).append(']');
		return sb.toString();
	}
	
}
