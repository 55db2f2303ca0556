// Stand-in for Unity's player (the host engine is not rebuilt here): UnitySendMessage keeps each
// message, in order, where the example host and the tests read it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {
    /** Every message sent so far, as "object.method: message". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(gameObject + "." + method + ": " + message);
    }
}
