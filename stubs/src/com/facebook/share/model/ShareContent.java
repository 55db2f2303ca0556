// Stand-in for the Facebook SDK (com.facebook:facebook-share, not served by Maven Central): what a
// share dialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
