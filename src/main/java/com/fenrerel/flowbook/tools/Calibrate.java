/*
 * Replays each journal named on the command line through its own core, measuring at GC defaults
 * with no seed, and prints every measured daily scale, or a partial one when no full day was
 * measured. The scales are pooled by instrument root, and each root then gets the median of each
 * of its four components as a preset suggestion. The journal header and row replay come from
 * Backtest's helpers.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;

import java.nio.file.Paths;
import java.util.Locale;

/**
 * Measures each file's own scale and prints it — per day and as a root median.
 */
public final class Calibrate {

    public static void main(String[] args) throws Exception {
        var byRoot = new java.util.TreeMap<String, java.util.List<Instruments.Scale>>();
        for (String a : args) {
            var p = Paths.get(a);
            Backtest.Header h = Backtest.header(p);
            String alias = h != null ? h.alias() : p.getFileName().toString();
            String root = Instruments.root(alias);
            // A new core per file keeps one file's measurements out of the next; its events and
            // its second callback are discarded.
            var core = new FlowCore(new FlowCore.Config(), ev -> {}, c -> {});
            // Measured at GC defaults, with no seed scale.
            core.setInstrument(alias,
                    Instruments.Mode.GC_DEFAULTS, null);
            core.enableMeasurement();
            Backtest.replay(p, core);
            core.end();
            var days = new java.util.ArrayList<>(core.dayScales());
            var partial = core.measuredScale("measured (partial last day)");
            // The partial last-day scale is used only when no whole day was measured, so a file
            // with any full day never reports it.
            if (partial != null && days.isEmpty()) {
                days.add(partial);
            }
            for (Instruments.Scale s : days)
                System.out.printf(Locale.ROOT, "%-6s %-55s %s%n", root, p.getFileName().toString(), s);
            if (days.isEmpty())
                System.out.printf(Locale.ROOT, "%-6s %-55s not enough data%n", root,
                        p.getFileName().toString());
            // A file with nothing measured still creates an empty list for its root; the median
            // loop below skips such roots.
            byRoot.computeIfAbsent(root, k -> new java.util.ArrayList<>()).addAll(days);
        }
        System.out.println("\nmedian per root (preset suggestion):");
        byRoot.forEach((root, days) -> {
            if (days.isEmpty()) return;
            System.out.printf(Locale.ROOT,
                    "%-5s n=%d  agg %.2f  passive %.2f  volume %.2f  dist %.2f%n", root,
                    days.size(),
                    med(days.stream().mapToDouble(Instruments.Scale::agg)),
                    med(days.stream().mapToDouble(Instruments.Scale::passive)),
                    med(days.stream().mapToDouble(Instruments.Scale::volume)),
                    med(days.stream().mapToDouble(Instruments.Scale::dist)));
        });
    }

    private static double med(java.util.stream.DoubleStream s) {
        double[] v = s.sorted().toArray();
        // For an odd count this takes the middle value; for an even count it averages the two
        // middle ones, e.g. 1,2,3,4 gives (2+3)/2 = 2.5.
        return v.length == 0 ? 0 : v.length % 2 == 1
                ? v[v.length / 2] : (v[v.length / 2 - 1] + v[v.length / 2]) / 2.0;
    }
}
