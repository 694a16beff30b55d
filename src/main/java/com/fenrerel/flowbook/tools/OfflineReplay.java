package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.rules.MiniJson;

import java.util.LinkedHashMap;

/** The one-line JSON form of an event, shared by the tools' outputs and the add-on's event log. */
public final class OfflineReplay {

    private OfflineReplay() {}

    /** {@code {"type","side","price","t","known","score","quality"}, then every field in order. */
    public static String evJson(Ev e) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("type", e.type());
        m.put("side", e.side());
        m.put("price", e.priceTicks());
        m.put("t", e.eventTimeNs());
        m.put("known", e.knownAtNs());
        m.put("score", e.score());
        m.put("quality", e.quality());
        m.putAll(e.fields());
        return MiniJson.write(m);
    }
}
