/*
 * Replays synthetic journals for a root with no preset through FlowCore in AUTO mode, checking the
 * single AUTO_SCALE event, the muting of rules until it arrives, and the Calibrate tool's printed
 * report. day writes a journal; calibrate replays one and returns its scale event.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.Journal;
import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;
import com.fenrerel.flowbook.core.rules.RuleEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.fenrerel.flowbook.Journal.S;
import static com.fenrerel.flowbook.Journal.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The self-measured scale of an instrument with no preset, as FlowCore and Calibrate use it. */
class AutoCalibrationTest {
    @TempDir Path dir;

    /** A resting order and an aggressive order every 10 s for {@code minutes}, every size times {@code k}. */
    static Path day(Path file, int k, int minutes) throws Exception {
        Journal j = new Journal("ZZZ");
        // Six iterations per minute: 390 minutes gives 2,340 rows of each kind over 6.5 hours, 120
        // minutes only 2 hours.
        for (int i = 0; i < minutes * 6; i++) {
            long t = T0 + i * 10 * S;
            // Resting orders cycle through 997 to 999 with sizes k × 1 to 5; the trade 1 ms later
            // cycles 1000 to 1003 with sizes k × 1 to 6, alternating buyer and seller.
            j.send(t, "o" + i, true, 997 + i % 3, k * (1 + i % 5));
            j.trade(t + 1_000_000, 1000 + i % 4, k * (1 + i % 6), i % 2 == 0, "a" + i);
        }
        return j.write(file);
    }

    private Ev calibrate(Path journal) throws Exception {
        List<Ev> events = new ArrayList<>();
        FlowCore core = new FlowCore(new FlowCore.Config(), events::add, b -> {});
        core.setInstrument("ZZZ", Instruments.Mode.AUTO, null);
        // Rules loaded before calibration start muted, as the asserts below check.
        RuleEngine rules = core.loadRules("{\"rules\":[{\"name\":\"blk\",\"steps\":[{\"event\":\"BLOCK\"}]}]}");
        assertFalse(core.calibrated());
        assertTrue(rules.muted());
        assertTrue(core.calibrationStatus().startsWith("calibrating: "), core.calibrationStatus());
        Backtest.replay(journal, core);
        List<Ev> scales = events.stream().filter(e -> e.type().equals("AUTO_SCALE")).toList();
        assertEquals(1, scales.size());
        // The scale is known no earlier than six hours after the first row at T0.
        assertTrue(scales.get(0).knownAtNs() >= T0 + 6 * 3600 * S);
        assertTrue(core.calibrated());
        assertFalse(rules.muted());
        return scales.get(0);
    }

    @Test
    void anUnknownRootCalibratesAfterSixHoursAndScalesWithItsSizes() throws Exception {
        Ev one = calibrate(day(dir.resolve("one.tsv"), 1, 390));
        Ev two = calibrate(day(dir.resolve("two.tsv"), 2, 390));
        // Doubling every size should roughly double both agg and passive, allowing 0.2 either way
        // on the ratio.
        assertEquals(2.0, (double) two.fields().get("agg") / (double) one.fields().get("agg"), 0.2);
        assertEquals(2.0, (double) two.fields().get("passive") / (double) one.fields().get("passive"), 0.2);
    }

    @Test
    void calibratePrintsAScaleOnlyForSixHoursOfData() throws Exception {
        Path longDay = day(dir.resolve("long.tsv"), 1, 390);
        Path shortDay = day(dir.resolve("short.tsv"), 1, 120);
        String out = Journal.printed(() -> {
            // Calibrate takes journal paths as arguments; its printed output is captured as one
            // string.
            Calibrate.main(new String[]{longDay.toString(), shortDay.toString()});
            return null;
        });
        assertTrue(out.matches("(?s).*ZZZ +long\\.tsv +agg x.*"), out);
        assertTrue(out.matches("(?s).*ZZZ +short\\.tsv +not enough data.*"), out);
        // n=1 counts only the long journal, since the two-hour one reports not enough data.
        assertTrue(out.contains("ZZZ   n=1"), out);
    }
}
