/*
 * Checks that ConfigOverrides.apply writes semicolon-separated name=value pairs into a
 * FlowCore.Config, following dots into nested objects and parsing integers, doubles and comma
 * lists into long arrays, and that it rejects unknown fields and unsupported types with a message.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigOverridesTest {

    @Test
    void overridesSetDottedFieldsAndRefuseWhatTheyCannot() {
        FlowCore.Config c = new FlowCore.Config();
        // Pairs may be separated with or without a space after the semicolon.
        ConfigOverrides.apply(c, "blockMinLots=10; sweep.minLevels=4;iceberg.steps=1,2,3;bookImbalance.trigger=0.6");
        assertEquals(10, c.blockMinLots);
        assertEquals(4, c.sweep.minLevels);
        assertArrayEquals(new long[]{1, 2, 3}, c.iceberg.steps);
        assertEquals(0.6, c.bookImbalance.trigger);

        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> ConfigOverrides.apply(c, "sweep.nope=1"));
        assertTrue(bad.getMessage().startsWith("bad override sweep.nope=1"), bad.getMessage());
        IllegalArgumentException type = assertThrows(IllegalArgumentException.class,
                () -> ConfigOverrides.apply(c, "sessionZone=UTC"));
        assertTrue(type.getMessage().startsWith("unsupported type class java.time.ZoneId"), type.getMessage());
    }
}
