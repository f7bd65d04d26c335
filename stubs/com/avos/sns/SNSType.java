// Stand-in for the LeanCloud SNS module's SNSType: the sign-in platforms, with the authData key each
// is kept under and the key of its user id there.
package com.avos.sns;

public enum SNSType {
    AVOSCloudSNSQQ("qq", "openid"),
    AVOSCloudSNSSinaWeibo("weibo", "uid");

    final String platform;
    final String idKey;

    SNSType(String platform, String idKey) {
        this.platform = platform;
        this.idKey = idKey;
    }
}
