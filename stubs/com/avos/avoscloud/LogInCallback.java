// Stand-in for the LeanCloud Android SDK's LogInCallback: gets the user a login signed in.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
