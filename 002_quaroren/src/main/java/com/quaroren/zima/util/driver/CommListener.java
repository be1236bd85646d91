package com.quaroren.zima.util.driver;

/**
 * The serial link that CommUtils reads and writes through (BLE or USB reader).
 */
public interface CommListener {
	void open();
	void close();
	int read(byte[] buf, int timeoutMillis);
	int write(byte[] buf, int timeoutMillis);
	void setParameters(int baudRate, int dataBits, int stopBits, int parity);
	boolean getCD();
	boolean getCTS();
	boolean getDSR();
	boolean getDTR();
	void setDTR(boolean value);
	boolean getRI();
	boolean getRTS();
	void setRTS(boolean value);
	boolean purgeHwBuffers(boolean read, boolean write);
	int getReaderType();
	int readBuffer(byte[] buf, int expectedLength, int timeoutMillis);
	int writeBuffer(byte[] buf, int len, int timeoutMillis);
}
