// Stand-in for the Facebook SDK (facebook-share, a sign-in and share service not rebuilt here): builds
// the send intent that hands share content to one Facebook app. Not an SDK class; the stand-in's
// ShareDialog and MessageDialog share it.
package com.facebook.share.widget;

import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

final class AppShareIntents {
    private AppShareIntents() {}

    /** A link goes as text, photos as streams; null for content without either. */
    static Intent create(String appPackage, ShareContent content) {
        Intent intent;
        if (content instanceof ShareLinkContent) {
            Uri url = ((ShareLinkContent) content).getContentUrl();
            if (url == null) {
                return null;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url.toString());
        } else if (content instanceof SharePhotoContent) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                uris.add(photo.getImageUrl());
            }
            if (uris.isEmpty()) {
                return null;
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            return null;
        }
        intent.setPackage(appPackage);
        return intent;
    }
}
