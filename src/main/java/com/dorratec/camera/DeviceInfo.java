package com.dorratec.camera;

/**
 * Holds fields parsed from advertising data. The third argument is stored in flags, which has no
 * getter.
 */
class DeviceInfo {

    private int companyId;
    private String name;
    private int flags;

    public DeviceInfo(int companyId, String name, int flags) {
        this.companyId = companyId;
        this.name = name;
        this.flags = flags;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getName() {
        return name;
    }

}
