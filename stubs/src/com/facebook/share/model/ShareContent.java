// Stand-in for the Facebook SDK (facebook-share, a sign-in and share service not rebuilt here): what a
// share dialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
