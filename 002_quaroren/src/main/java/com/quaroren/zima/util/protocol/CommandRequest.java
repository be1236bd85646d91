/*
 * Base request type holding the command byte table and the fields that subclasses fill in. Each
 * subclass constructor stores deviceType and picks a command byte, mostly choosing the *_KEY
 * constant for type 0x02 and the *_LOCK constant otherwise. The fields are public, so callers may
 * also set them directly or through the accessors.
 */
package com.quaroren.zima.util.protocol;

public class CommandRequest {
	
	/**
	 * COMM_LINK_KEY is 0x00, the same value as the default of command, so a request whose command
	 * was never assigned looks like a link-key request.
	 */
	public static final byte COMM_LINK_KEY=(byte)0x00;
	public static final byte COMM_LINK_LOCK=(byte)0x0D;
	/**
	 * Several key and lock pairs share one byte (AUTH 0x0E, DELMKEY 0x05, CHAMKEY 0x10, GETMODE
	 * 0x0F), so the command alone does not tell the device type; deviceType carries that.
	 */
	public static final byte COMM_AUTH_KEY=(byte)0x0E;
	public static final byte COMM_AUTH_LOCK=(byte)0x0E;
	public static final byte COMM_DELMKEY_KEY=(byte)0x05;
	public static final byte COMM_DELMKEY_LOCK=(byte)0x05;
	public static final byte COMM_CHAMODE_KEY=(byte)0x02;
	public static final byte COMM_CHAMODE_LOCK=(byte)0x1D;
	public static final byte COMM_CHAMKEY_KEY=(byte)0x10;
	public static final byte COMM_CHAMKEY_LOCK=(byte)0x10;
	public static final byte COMM_GETMODE_KEY=(byte)0x0F;
	public static final byte COMM_GETMODE_LOCK=(byte)0x0F;
	public static final byte COMM_CLOSE_LOCK=(byte)0x11;
	public static final byte COMM_DELMAP_KEY=(byte)0x0B;
	public static final byte COMM_DELMAP_LOCK=(byte)0x0A;
	public static final byte COMM_SET_CAP_KEY=(byte)0x17;	
	public static final byte COMM_SET_CAP_LOCK=(byte)0x41;
	public static final byte COMM_SET_PRO_KEY=(byte)0x43;
	public static final byte COMM_SET_PRO_LOCK=(byte)0x44;
	public static final byte COMM_LIST_KEY=(byte)0x09;	
	public static final byte COMM_LIST_LOCK=(byte)0x08;	
	public static final byte COMM_CAP_KEY=(byte)0x07;
	public static final byte COMM_CAP_LOCK=(byte)0x06;
	public static final byte COMM_RESET_LOCK=(byte)0x1E;
	public static final byte COMM_OPEN_BYNKEY_LOCK=(byte)0x25;
	public static final byte COMM_CLOSE_EKEYS=(byte)0x42;
	public static final byte COMM_SEARCH_KEY=(byte)0x1B;	
	public static final byte COMM_ALIAS_LOCK=(byte)0x1A;	
	public static final byte COMM_ALIAS_KEY=(byte)0x19;	
	public static final byte COMM_INIT_LOCK=(byte)0x0C;	
	public static final byte COMM_APPEND_KEY_LOCK=(byte)0x12;	

	public static final byte COMM_CHANKEY_KEY=(byte)0x26;	
	public static final byte COMM_ECDH_TEST=(byte)0x15;	
	public static final byte COMM_ECDH_KEY=(byte)0x1C;

	/**
	 * Only PasswordRequest reads these sub-command values to choose its command byte.
	 */
	public static final byte SUB_COMM_AUTH=0x00;	
	public static final byte SUB_COMM_PWD=0x01;	
	public static final byte SUB_COMM_MODE=0x02;	
	public static final byte SUB_COMM_OPEN=0x03;	
	public static final byte SUB_COMM_NPWD=0x04;	

	
	/**
	 * The BIOS classes use these lock variants only when deviceType is exactly 0x01; all other
	 * types get 0x21 or 0x22.
	 */
	public static final byte COMM_BIOS_DATA_LOCK=(byte)0x61;
	public static final byte COMM_BIOS_CHECK_LOCK=(byte)0x62;
	public static final byte COMM_BIOS_DATA=(byte) 0x21;
	public static final byte COMM_BIOS_CHECK=(byte) 0x22;
	
	public byte command=0;
	public byte subCommand=0;
	/**
	 * Of the requests shown, only ListQueryRequest sets length, to 2; all others keep 0.
	 */
	public byte length=0;
	public int bufferLen=0;
	/**
	 * Branching is not uniform: most subclasses treat any type other than 0x02 as a lock, but the
	 * BIOS requests test for 0x01, so type 0x03 gets COMM_CAP_LOCK yet plain COMM_BIOS_DATA.
	 */
	public byte deviceType=0;
	public int getBufferLen() {
		return bufferLen;
	}
	public byte getCommand() {
		return command;
	}
	public byte getDeviceType() {
		return deviceType;
	}
	public byte getLength() {
		return length;
	}
	public byte getSubCommand() {
		return subCommand;
	}
	public void setBufferLen(int bufferLen) {
		this.bufferLen = bufferLen;
	}
	public void setCommand(byte command) {
		this.command = command;
	}
	public void setDeviceType(byte deviceType) {
		this.deviceType = deviceType;
	}
	public void setLength(byte length) {
		this.length = length;
	}
	public void setSubCommand(byte subCommand) {
		this.subCommand = subCommand;
	}
	
}
