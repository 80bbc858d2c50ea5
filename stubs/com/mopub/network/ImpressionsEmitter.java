/* Stand-in for MoPub's impression emitter (see com.mopub.common.MoPub): tells each listener. */
package com.mopub.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImpressionsEmitter {

    private static final List<ImpressionListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ImpressionListener listener) {
        listeners.add(listener);
    }

    public static void send(String adUnitId, ImpressionData impressionData) {
        for (ImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
