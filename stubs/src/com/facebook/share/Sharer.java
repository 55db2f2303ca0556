// Stand-in for the Facebook SDK (facebook-share, a sign-in and share service not rebuilt here): the
// result of a share.
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /** The id of the post, or null when the app did not say. */
        public String getPostId() {
            return postId;
        }
    }
}
