/*
 * One entry of the list that GetLogisticLogos returns, holding a logo's URL.
 */
package com.galdalin.user.model;

public class CompanyLogoData {
    private String url;

    public String getUrl() {
        return url;
    }
}
