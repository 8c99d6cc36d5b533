/*
 * Stand-in for the Newland reader SDK's second-issuance request: the issuer's answer to an
 * online request, by its authorisation response code.
 */
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {

    String authorisationResponseCode;

    public void setAuthorisationResponseCode(String authorisationResponseCode) {
        this.authorisationResponseCode = authorisationResponseCode;
    }
}
