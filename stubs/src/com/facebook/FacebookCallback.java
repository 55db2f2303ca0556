// Stand-in for the Facebook SDK (com.facebook:facebook-core, not served by Maven Central): the result callback of its dialogs.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
