// Stand-in for the LeanCloud Android SDK's CountCallback: gets the number of rows a query matches.
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
