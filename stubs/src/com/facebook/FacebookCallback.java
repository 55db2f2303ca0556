// Stand-in for the Facebook SDK (facebook-core, a sign-in and share service not rebuilt here): the result callback of its dialogs.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
