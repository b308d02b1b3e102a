package com.dorratec.camera;

/**
 * Holds fields parsed from advertising data. The product id is stored but has no getter.
 */
class DeviceInfo {

    private int companyId;
    private String name;
    private int productId;

    public DeviceInfo(int companyId, String name, int productId) {
        this.companyId = companyId;
        this.name = name;
        this.productId = productId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getName() {
        return name;
    }

}
