// Stand-in for Epson's ePOS2 SDK, which no registry serves: only the members this app calls.
package com.epson.epos2.discovery;

public class DeviceInfo {

    private final String target;
    private final String deviceName;

    DeviceInfo(String target, String deviceName) {
        this.target = target;
        this.deviceName = deviceName;
    }

    public String getTarget() {
        return target;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
