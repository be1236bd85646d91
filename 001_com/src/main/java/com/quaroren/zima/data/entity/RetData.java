/*
 * Groups the lists a single result can carry, one public list field per kind of record, so a
 * caller reads whichever lists were filled and ignores the rest. No constructor or method here
 * sets them, so each starts as null.
 */
package com.quaroren.zima.data.entity;

import java.util.List;

public class RetData {
    public List<SysName> sysNames;
    public List<OperDist> operDist;
    public List<Operator> operators;

    public List<Device> devices;
    public List<DeviceType> deviceTypes;
    public List<LockNKey> lockNKeys;
    /**
     * Holds the same element type as lockNKeys, but in a separate list.
     */
    public List<LockNKey> lockParams;
    public List<Carrier> carriers;
    public List<KeyboardPwd> keyboardPwds;
    public List<Keys> keys;
    public List<KeyDist> keyDists;
    public List<LockAuth> lockAuths;
    public List<WorkType> workTypes;
    public List<WorkSheel> workSheels;

    public List<Company> companys;

    public List<Station> stations;

    public List<InspectItem> inspectItems;

    public List<Config> configs;

    public List<TroubleItem> troubleItems;

    public List<Holiday> holidays;

    public List<OperatorKey> operatorKeys;
}
