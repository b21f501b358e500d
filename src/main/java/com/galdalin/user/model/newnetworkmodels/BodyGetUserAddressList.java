/*
 * Holds paging, type and filter values as strings, plus a session key.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetUserAddressList {

    public String PageIndex;
    public String PageSize;
    public String AddressType;
    public String FilterKey;
    public String LoginSessionKey;

    /**
     * Argument order differs from the field order: the first argument is the page size and the
     * second is the page index.
     */
    public BodyGetUserAddressList(String pageSize, String pageIndex, String addressType, String filterKey, String loginSessionKey) {
        this.PageIndex = pageIndex;
        this.PageSize = pageSize;
        this.AddressType = addressType;
        this.FilterKey = filterKey;
        this.LoginSessionKey = loginSessionKey;
    }
}
