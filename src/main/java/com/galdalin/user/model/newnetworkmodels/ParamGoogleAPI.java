/*
 * Wraps a BodyGoogleAPI in one GoogleAPI field, set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGoogleAPI {
    /*GoogleAPI*/
    public BodyGoogleAPI GoogleAPI;

    public ParamGoogleAPI(BodyGoogleAPI googleAPI) {
        this.GoogleAPI = googleAPI;
    }
}
