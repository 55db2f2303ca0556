// Stand-in for the Facebook SDK (com.facebook:facebook-core, not served by Maven Central): the SDK's error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
