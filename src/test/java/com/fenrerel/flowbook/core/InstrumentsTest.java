/*
 * Tests Instruments: root() trims a symbol down to its product root, and apply() rescales a
 * FlowCore.Config from its built-in defaults by an Instruments.Scale, with sizes and distances the
 * test expects rounded and kept at least 1 while ratios are left alone.
 */
package com.fenrerel.flowbook.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InstrumentsTest {

    @Test
    void rootStripsTheContractMonthAndSuffixes() {
        assertEquals("GC", Instruments.root("GCJ26"));
        assertEquals("ES", Instruments.root("ESM6"));
        assertEquals("6E", Instruments.root("6EH6"));
        assertEquals("MNQ", Instruments.root("mnqz5.cme"));
        assertEquals("M2ME", Instruments.root("M2MEU26@GLBX"));
        assertEquals("GC", Instruments.root("GC"));
        // A null symbol is accepted and yields an empty root.
        assertEquals("", Instruments.root(null));
    }

    @Test
    void applyScalesSizesAndDistancesFromTheGcDefaults() {
        FlowCore.Config c = new FlowCore.Config();
        Instruments.Scale x = new Instruments.Scale(2, 3, 0.5, 0.5, "test");
        // The second apply gives the same values, so apply scales from the defaults and not from
        // the values already in c.
        Instruments.apply(c, x);
        Instruments.apply(c, x);               // idempotent
        assertEquals(88, c.blockMinLots);
        assertEquals(304, c.stopRunLots);
        assertEquals(400, c.stopVolume.level);
        assertEquals(150, c.largeOrders.minLots);
        assertEquals(50, c.absorption.minLots);
        assertEquals(30, c.iceberg.steps[0]);
        assertEquals(90, c.footprint.deltaMin);
        assertEquals(1, c.iceberg.clusterTicks);
        assertEquals(3, c.barContext.armTicks);
        assertEquals(5, c.bookImbalance.domTicks);
        assertEquals(4.5, c.footprint.imbRatio);  // ratios are scale free

        // Scales near zero still leave each checked size and distance at 1, never 0.
        Instruments.apply(c, new Instruments.Scale(0.001, 0.001, 0.001, 0.001, "tiny"));
        assertEquals(1, c.blockMinLots);
        assertEquals(1, c.iceberg.holdTicks);
    }
}
