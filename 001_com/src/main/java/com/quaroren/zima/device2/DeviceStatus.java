package com.quaroren.zima.device2;

/**
 * Connection and communication state of the device link, held by DeviceManager.state.
 * state: the screen step the device UI is in; deviceNo: which device the step talks to;
 * connectState: 1 while the link is up, 0 otherwise; commCode/commResult: the stage and
 * result of the running exchange (DeviceManager.updateState).
 */
public class DeviceStatus {

    public int state;
    public int deviceNo;
    public int connectState;
    public int commCode;
    public int commResult;

    public void setConnected(boolean connected) {
        connectState = connected ? 1 : 0;
    }

    public boolean isConnected() {
        return connectState != 0;
    }

    public void setCode(byte code) {
        commCode = code;
    }

    public void setStatus(byte status) {
        commResult = status;
    }
}
