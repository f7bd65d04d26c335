// Stand-in for Qupai's com.duanqu.qupai.auth.QupaiAuthListener: the answer of an authorization.
package com.duanqu.qupai.auth;

public interface QupaiAuthListener {
    void onAuthError(int responseCode, String responseMessage);

    /** responseMessage is the access token. */
    void onAuthComplte(int responseCode, String responseMessage);
}
