// Stand-in for the Google Analytics Tracker, which no registry serves: keeps the hits it is sent
// on this machine instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        // The key is tid here, not the &tid that Google Analytics uses.
        hit.put("tid", trackingId);
        hits.add(hit);
    }
}
