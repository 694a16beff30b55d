/*
 * Tests MiniJson, a small JSON parser and writer, and OfflineReplay.evJson. Parsing yields maps
 * that keep key order, lists, a Double for every number, strings, booleans and null; writing then
 * parsing gives an equal tree, and malformed input raises IllegalArgumentException with its
 * position. evJson writes an Ev as one object with the fixed keys first and its extra fields
 * after, in the order given.
 */
package com.fenrerel.flowbook.core.rules;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.tools.OfflineReplay;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MiniJsonTest {

    @Test
    @SuppressWarnings("unchecked")
    void ruleFileRoundTrips() {
        String json = "{\"cost_ticks\": 1, \"rules\": [{\"name\": \"say \\\"hi\\\" \\\\ caf\\u00e9 ü\","
                + " \"steps\": [{\"event\": \"STOP_RUN|SWEEP\", \"min\": {\"lots\": -2.5e1, \"m\": 0.75}}],"
                + " \"enabled\": true, \"veto\": [], \"note\": null}]}";
        Map<String, Object> doc = (Map<String, Object>) MiniJson.parse(json);
        // Numbers come back as Double even when written as integers.
        assertEquals(1.0, doc.get("cost_ticks"));
        Map<String, Object> rule = (Map<String, Object>) ((List<Object>) doc.get("rules")).get(0);
        assertEquals("say \"hi\" \\ café ü", rule.get("name"));
        Map<String, Object> min = (Map<String, Object>) ((Map<String, Object>) ((List<Object>) rule.get("steps")).get(0)).get("min");
        assertEquals(-25.0, min.get("lots"));
        assertEquals(0.75, min.get("m"));
        assertEquals(Boolean.TRUE, rule.get("enabled"));
        // An explicit null is kept as a key with a null value, unlike an absent key.
        assertTrue(rule.containsKey("note") && rule.get("note") == null);
        rule.put("added", List.of(1.0)); // parsed trees are mutable, as Sweep needs

        String written = MiniJson.write(doc);
        // The writer prints 1.0 as 1 and leaves non-ASCII characters unescaped, while quotes and
        // backslashes stay escaped.
        assertTrue(written.startsWith("{\"cost_ticks\":1,\"rules\":[{\"name\":\"say \\\"hi\\\" \\\\ café ü\""), written);
        assertEquals(doc, MiniJson.parse(written));
    }

    @Test
    void malformedInputNamesThePosition() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> MiniJson.parse("{\"a\": [1, 2,, 3]}"));
        // Position 12 is the zero-based offset of the second comma.
        assertTrue(e.getMessage().contains("position 12"), e.getMessage());
        // Trailing text after a complete value and an unterminated string both fail.
        assertThrows(IllegalArgumentException.class, () -> MiniJson.parse("{\"a\": 1} x"));
        assertThrows(IllegalArgumentException.class, () -> MiniJson.parse("\"open"));
    }

    @Test
    void evJsonIsOneObjectWithTheFieldsInOrder() {
        // Ev.of takes type, side, price, score, time, known time and quality, then name/value
        // pairs.
        Ev e = Ev.of("BLOCK", -1, 2650, 44.5, 10, 20, "EXACT_TAPE", "rule", "a \"b\"", "lots", 44L, "exact", true);
        String line = OfflineReplay.evJson(e);
        assertEquals("{\"type\":\"BLOCK\",\"side\":-1,\"price\":2650,\"t\":10,\"known\":20,\"score\":44.5,"
                + "\"quality\":\"EXACT_TAPE\",\"rule\":\"a \\\"b\\\"\",\"lots\":44,\"exact\":true}", line);
        Map<?, ?> back = (Map<?, ?>) MiniJson.parse(line);
        assertEquals(List.of("type", "side", "price", "t", "known", "score", "quality", "rule", "lots", "exact"),
                List.copyOf(back.keySet()));
        assertEquals("a \"b\"", back.get("rule"));
        // Long 44 is written without a decimal point but parses back as the double 44.0.
        assertEquals(44.0, back.get("lots"));
        assertEquals(true, back.get("exact"));
    }
}
