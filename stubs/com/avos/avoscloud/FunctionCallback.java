// Stand-in for the LeanCloud Android SDK's FunctionCallback: gets a cloud function's answer.
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T object, AVException e);
}
