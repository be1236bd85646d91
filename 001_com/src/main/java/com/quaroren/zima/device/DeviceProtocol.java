/*
 * Base class for a request/response protocol over a DeviceConnection. transceive encodes a
 * function number and payload with CommUtils, writes the frame, waits, reads and decodes the reply
 * into the caller's buffer, and records any failure as a negative value in errorCode.
 * sendAddressedData and sendStringCommand build fixed-layout payloads and choose the function
 * number from deviceType before calling transceive. receiveData decodes data already held in the
 * connection's notify buffer instead of writing a request. setConnection must be called first;
 * without a connection, transceive fails with -100 and receiveData returns -1.
 */
package com.quaroren.zima.device;

import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ble.DeviceConnection;

import java.util.Random;

public abstract class DeviceProtocol{
	public String payloadText = "";
	public byte sequence = 0;
	public int status = 0;
	public int errorCode = 0;
	public int subErrorCode = 0;
	public String errorMessage;
	protected byte deviceType;
	public byte retries = 0;
	public int timeoutMs = 0;
	public int versionCode = 0;
	public boolean connected = false;
	public boolean opened = false;
	public String deviceName, serialNumber;
	protected CommUtils utils;
	protected Random random = new Random();
	protected DeviceConnection connection;
	
	
	//返回状态
	public int getStatus(){
		return status;
	}
	
	/**
	 * The high byte and low byte become two hex fields, so versionCode 258 (0x0102) is shown as
	 * "01.02".
	 */
	public String getVersionString(){
		//格式化版本号
		return String.format("%02X.%02X", versionCode / 256, versionCode % 256);
	}
	
	//发送命令并读取应答，返回应答数据长度，失败时返回错误码
	public int transceive(int nFunction, byte[] data, int nDatasize, byte[] responesData, int[] responesDatasize) {
		// On success the decoded length is returned and also stored in responesDatasize[0]; on
		// failure a negative code is returned, kept in errorCode, and responesDatasize is not
		// changed.
		if (connection == null) {
			setErrorCode(-100);
			return errorCode;
		}
		
		// Both codes are cleared so a successful call leaves errorCode at 0 rather than the result
		// of an earlier failure.
		setSubErrorCode(0);
		setErrorCode(0);
		
		byte[] byteSendBuffer = new byte[300];
		byte[] byteReceiveBuffer = new byte[300];
		int result = 0;
		
		StringUtils2.sleepQuietly(100);

		int nSendDataLength = utils.encodeSendData(nFunction, nDatasize, data, byteSendBuffer);
		try {
			// An exception leaves result at 0, so a write that throws is reported as a short
			// write, -202.
			result = connection.writeBuffer(byteSendBuffer, nSendDataLength, 5000);
		} catch (Exception e) {
		}
		if (result < nSendDataLength) {
			setErrorCode(-202);
			return errorCode;
		}
		
		int nRecvDataLength = 0;
		if (nFunction == 82) {
			StringUtils2.sleepQuietly(1000 * 8 + 100);						//该命令需额外等待约 8 秒
		}
		try {
			// At most 32 bytes are read, with a 5000 ms timeout; an exception leaves the length at
			// 0, which gives -201.
			nRecvDataLength = connection.readBuffer(byteReceiveBuffer, 32, 5000);
		} catch (Exception e) {
		}
		
		if (nRecvDataLength < 5) {
			setErrorCode(-201);
			return errorCode;
		}
		
		StringUtils2.sleepQuietly(100);
		
		// A negative value from the decoder is passed on unchanged as the error code.
		result = utils.decodeRecvData(nFunction, nRecvDataLength, byteReceiveBuffer, responesData);
		if (result < 0) {
			setErrorCode(result);
			return errorCode;
		}
						
		//应答首字节非0时，仅以下命令不视为错误
		if (responesData[0] != (byte) 0) {
			// For any other function a nonzero status byte gives errorCode -5 and subErrorCode set
			// to that byte, for example status 3 gives -5 and 3.
			switch (nFunction)
			{
				case 76:
				case 74:
				case 69:
				case 81:
				case 73:
				case 102:
					break;
				default:
					setError(-5, responesData[0]);
					
					return errorCode;
			}
		}
		// Function 69 accepts a nonzero status only when it is 4 and at least 17 bytes were
		// decoded: status 4 with 20 bytes passes, while status 4 with 10 bytes gives -5 with
		// sub-error 4.
		if (nFunction == 69) {
			if (responesData[0] != (byte) 0) {
				if (result < 17 || responesData[0] != (byte) 4) {
					setError(-5, responesData[0]);
					
					return errorCode;
				}
			}
		}

		responesDatasize[0] = result;
		return result;
	}
	
	//读取通知缓冲中的数据
	public int receiveData(int nFunction, byte[] pbyteReceiveBuffer, int[] pnReceiveSize) {
		// Unlike transceive, a missing connection here returns -1 without setting errorCode.
		setSubErrorCode(0);
		setErrorCode(0);
		
		byte[] receiveBuffer = new byte[300];
		if (connection != null){
			int byteReceiveLength = connection.getBufferNotify(receiveBuffer);
			// The same five-byte minimum as transceive applies to notified data.
			if (byteReceiveLength < 5) {
				setErrorCode(-201);
				
				return errorCode;
			}
			
			int result = utils.decodeRecvData(nFunction, byteReceiveLength, receiveBuffer, pbyteReceiveBuffer);
			if (result < 0) {
				setErrorCode(result);
				
				return errorCode;
			}
			
			pnReceiveSize[0] = result;
			
			return result;
		}
		
		return -1;
	}

	//intValue 以 intValue/256, intValue%256 写在数据之后
	public int sendAddressedData(int intValue, byte[] byteData) {
		// The payload is 130 bytes: 128 data bytes, truncated or zero-padded, then the two bytes
		// of intValue; intValue 300 gives 1 and 44.
		int nSendDataLength = 130;
		byte[] byteSendBuffer = new byte[300];
		byte[] byteReceiveBuffer = new byte[300];
		int[] pnReceiveSize = new int[1];

		System.arraycopy(byteData, 0, byteSendBuffer, 0, Math.min(byteData.length, 128));
		byteSendBuffer[128] = (byte) (intValue / 256);
		byteSendBuffer[129] = (byte) (intValue % 256);

		// Device type 2 uses function 106 and all other types use 109; the reply is discarded, so
		// the method returns 0 on success or the negative error code.
		int result = transceive(deviceType == 2 ? 106 : 109, byteSendBuffer, nSendDataLength, byteReceiveBuffer, pnReceiveSize);
		if (result < 0) {
			return result;
		}
		
		return 0;
	}

	/**
	 * The hex text fills payload bytes 0 to 3 (shorter input leaves zeros), then nFunction is
	 * written big-endian in bytes 4 to 7, so 0x01020304 becomes 01 02 03 04; function 105 is used
	 * for device type 2 and 110 otherwise.
	 */
	public int sendStringCommand(int nFunction, String strText) {
		int nSendDataLength = 8;
		byte[] byteSendBuffer = new byte[300];
		byte[] byteReceiveBuffer = new byte[300];

		int[] pnReceiveSize = new int[1];
		byte[] onerror = StringUtils2.hexToBytes(strText);
		System.arraycopy(onerror, 0, byteSendBuffer, 0, Math.min(onerror.length, 4));
		byteSendBuffer[4] = (byte) (nFunction >> 24 & 0xFF);
		byteSendBuffer[5] = (byte) (nFunction >> 16 & 0xFF);
		byteSendBuffer[6] = (byte) (nFunction >> 8 & 0xFF);
		byteSendBuffer[7] = (byte) (nFunction & 0xFF);

		int result = transceive(deviceType == 2 ? 105 : 110, byteSendBuffer, nSendDataLength, byteReceiveBuffer, pnReceiveSize);
		if (result < 0) {
			return result;
		}
		
		return 0;
	}
	
	public void setError(int errorCode, int subErrorCode) {
		this.errorCode = errorCode;
		this.subErrorCode = subErrorCode;
		
		// errorMessage is cleared only when both codes are zero; otherwise it keeps whatever was
		// stored before.
		if ((errorCode == 0) && (subErrorCode == 0)) {
			errorMessage = "";
		}
	}
	
	public void setErrorCode(int nErrorCode) {
		errorCode = nErrorCode;
	}
	
	public void setSubErrorCode(int nSubErrorCode) {
		subErrorCode = nSubErrorCode;
	}
	
	public void setConnection(DeviceConnection connection) {
		this.connection = connection;
	}
}
