// Stand-in for the LeanCloud Android SDK's DeleteCallback: told when a delete ends (e is null on success).
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
