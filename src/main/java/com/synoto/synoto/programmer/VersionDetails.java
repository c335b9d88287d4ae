/*
 * Immutable pair holding the version and serial number strings that FirmwareProgrammer reads from
 * the device.
 */
package com.synoto.synoto.programmer;

public class VersionDetails {
    private final String version;
    private final String serialNumber;

    public VersionDetails(String version, String serialNumber) {
        this.version = version;
        this.serialNumber = serialNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
