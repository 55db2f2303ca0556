// Stand-in for the Facebook SDK (facebook-share, a sign-in and share service not rebuilt here): shares
// to the Messenger app and reports its result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    /** The SDK's request code offset 0xface plus the message dialog's slot. */
    private static final int REQUEST_CODE = 0xface + 2;

    public MessageDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    @Override
    protected Intent createIntent(ShareContent content) {
        return AppShareIntents.create("com.facebook.orca", content);
    }

    @Override
    protected Sharer.Result createResult(Intent data) {
        return new Sharer.Result(data == null ? null : data.getStringExtra("postId"));
    }
}
