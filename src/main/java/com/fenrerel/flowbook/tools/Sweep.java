/*
 * Runs a parameter sweep end to end from the command-line arguments. main reads the rule and sweep
 * files, picks the held-out days, and turns each grid combination into a deep-copied rule whose
 * name records its settings. It writes every variant to variants.json and backtests them together.
 * It then joins the resulting trades back to variants by that name to build the in-sample,
 * out-of-sample and overall tallies, the CSV and the console tables. product expands the grids and
 * set writes each value into its copy.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.rules.MiniJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Parameter sweep with an out-of-sample check.
 *
 * Expands every rule sweep in the sweep file into concrete variants — grid
 * keys are read as dot-paths into the rule through numeric segments, so
 * "steps.0.zone.max.above" reaches steps[0].zone.max.above — and runs all of
 * them through Backtest in one pass.
 *
 * The newest sessions are held out as an out-of-sample window. The report
 * ranks by in-sample average and shows the out-of-sample column of the same
 * variants side by side, together with per-day P&L and per-parameter plateaus.
 */
public final class Sweep {

    /**
     * The name is both the rule name written to variants.json and the key that trade rule names
     * are matched against; params holds one grid combination in grid-key order.
     */
    private record Variant(String name, String base, Map<String, Object> params) {}

    /**
     * An immutable tally where wins counts only TARGET results; avg gives 0 for an empty tally, so
     * variants without trades show 0 rather than NaN.
     */
    private record Stat(int n, double sum, int wins) {
        double avg() { return n == 0 ? 0 : sum / n; }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] argv) throws IOException {
        // Argument order is rule file, sweep file, output directory, and then session files from
        // index 3 onwards.
        Map<String, Object> rules = (Map<String, Object>)
                MiniJson.parse(Files.readString(Path.of(argv[0]), StandardCharsets.UTF_8));
        Map<String, Object> file = (Map<String, Object>)
                MiniJson.parse(Files.readString(Path.of(argv[1]), StandardCharsets.UTF_8));
        Path outDir = Path.of(argv[2]);
        Files.createDirectories(outDir);
        List<Path> files = new ArrayList<>();
        for (int i = 3; i < argv.length; i++) files.add(Path.of(argv[i]));

        List<Path> sessions = Backtest.chronological(files);
        int minTrades = (int) num(file.getOrDefault("min_trades", 8.0));
        // The default holds out a third of the sessions, at least one: 10 sessions give 3, and 2
        // sessions give max(1, 0) = 1.
        int oosSessions = file.containsKey("oos_sessions")
                ? (int) num(file.get("oos_sessions"))
                : Math.max(1, sessions.size() / 3);
        // A window covering every session shrinks to 1, or to 0 when there is a single session,
        // which leaves the whole run in-sample; for example, oos_sessions 5 with 3 sessions
        // becomes 1.
        if (oosSessions >= sessions.size())
            oosSessions = sessions.size() > 1 ? 1 : 0;
        // Trades are classed by day string, so any trade whose day matches a held-out session's
        // day counts as out-of-sample.
        Set<String> oosDays = new HashSet<>();
        for (int i = sessions.size() - oosSessions; i < sessions.size(); i++)
            oosDays.add(Backtest.dayOf(sessions.get(i)));

        Map<String, Map<String, Object>> baseRules = new HashMap<>();
        // A later rule with the same name replaces an earlier one here.
        for (Map<String, Object> r : (List<Map<String, Object>>) rules.getOrDefault("rules", List.of()))
            baseRules.put(String.valueOf(r.get("name")), r);

        List<Map<String, Object>> variantRules = new ArrayList<>();
        List<Variant> variants = new ArrayList<>();
        for (Map<String, Object> sw : (List<Map<String, Object>>) file.getOrDefault("sweeps", List.of())) {
            String ruleName = String.valueOf(sw.get("rule"));
            Map<String, Object> base = baseRules.get(ruleName);
            if (base == null)
                throw new IllegalArgumentException("Sweep rule not in rule file: " + ruleName);
            Map<String, Object> grid = (Map<String, Object>) sw.get("grid");
            for (Map<String, Object> combo : product(new ArrayList<>(grid.keySet()), grid)) {
                // Writing and reparsing the base gives a deep copy, so setting paths cannot change
                // the base rule or earlier variants.
                Map<String, Object> variant = (Map<String, Object>) MiniJson.parse(MiniJson.write(base));
                StringJoiner tag = new StringJoiner(",");
                for (Map.Entry<String, Object> e : combo.entrySet()) {
                    set(variant, e.getKey(), e.getValue());
                    tag.add(shortKey(e.getKey()) + "=" + MiniJson.write(e.getValue()));
                }
                // The tag uses shortened keys, so "steps.0.zone.max.above" appears as
                // "s0.zone.<=above=" followed by the written value.
                String name = ruleName + "{" + tag + "}";
                variant.put("name", name);
                // Each variant is marked enabled whatever the base rule's flag says.
                variant.put("enabled", true);
                variantRules.add(variant);
                variants.add(new Variant(name, ruleName, combo));
            }
        }
        if (variants.isEmpty())
            throw new IllegalArgumentException("No sweeps in " + argv[1]);
        // The cap is checked only after every grid has been expanded.
        if (variants.size() > 2000)
            throw new IllegalArgumentException("Too many variants (" + variants.size() + "), max 2000");

        LinkedHashMap<String, Object> doc = new LinkedHashMap<>();
        // Only cost_ticks, defaulting to 1.0, and the variant list are carried into the backtest
        // document.
        doc.put("cost_ticks", rules.getOrDefault("cost_ticks", 1.0));
        doc.put("rules", variantRules);
        String variantsJson = MiniJson.write(doc);
        Files.writeString(outDir.resolve("variants.json"), variantsJson, StandardCharsets.UTF_8);

        System.out.printf(Locale.ROOT, "variants: %d | sessions: %d (held out: %s)%n",
                variants.size(), sessions.size(), oosDays);

        // One backtest over all variants, whose trades carry the variant name as their rule.
        List<Backtest.Trade> trades = Backtest.run(variantsJson, sessions, new ArrayList<>(), null);
        Map<String, Stat> is = new HashMap<>(), oos = new HashMap<>(), all = new HashMap<>();
        Map<String, Map<String, Double>> days = new HashMap<>();
        for (Backtest.Trade t : trades) {
            // Each trade lands in exactly one of is or oos, and always in all.
            add(oosDays.contains(t.day()) ? oos : is, t);
            add(all, t);
            // A per-variant day map, sorted by day, holding the summed net of that day's trades.
            days.computeIfAbsent(t.rule(), k -> new TreeMap<>()).merge(t.day(), t.net(), Double::sum);
        }

        StringBuilder csv = new StringBuilder(
                "variant,base,n_is,avg_is,n_oos,avg_oos,n_all,avg_all,sum_all,win_pct,days_positive,days_traded\n");
        List<Variant> ranked = new ArrayList<>(variants);
        // Qualifying variants sort by descending in-sample average; the rest get 1e9 and sink to
        // the bottom, and List.sort is stable, so they keep their expansion order.
        ranked.sort(Comparator.comparingDouble(v -> {
            Stat s = is.getOrDefault(v.name(), new Stat(0, 0, 0));
            return s.n() >= minTrades ? -s.avg() : 1e9;
        }));
        System.out.printf(Locale.ROOT, "%n%-74s %5s %8s %5s %8s %5s %8s %6s %6s%n",
                "variant (ranked on in-sample avg net R, n_is>=" + minTrades + ")",
                "n_is", "avg_is", "n_oos", "avg_oos", "n", "avg", "win%", "days+");
        int shown = 0;
        for (Variant v : ranked) {
            Stat si = is.getOrDefault(v.name(), new Stat(0, 0, 0));
            Stat so = oos.getOrDefault(v.name(), new Stat(0, 0, 0));
            Stat sa = all.getOrDefault(v.name(), new Stat(0, 0, 0));
            Map<String, Double> d = days.getOrDefault(v.name(), Map.of());
            long posDays = d.values().stream().filter(x -> x > 0).count();
            // Double quotes inside names become single quotes so the quoted CSV field stays
            // intact; every variant is written, qualifying or not.
            csv.append(String.format(Locale.ROOT,
                    "\"%s\",%s,%d,%.3f,%d,%.3f,%d,%.3f,%.2f,%.1f,%d,%d%n",
                    v.name().replace("\"", "'"), v.base(), si.n(), si.avg(), so.n(), so.avg(),
                    sa.n(), sa.avg(), sa.sum(), sa.n() == 0 ? 0 : 100.0 * sa.wins() / sa.n(),
                    posDays, d.size()));
            // Short-circuiting means shown only counts qualifying variants, so at most 25 rows
            // print, and it stays non-zero once any has qualified.
            if (si.n() >= minTrades && shown++ < 25)
                System.out.printf(Locale.ROOT, "%-74s %5d %+8.3f %5d %8s %5d %+8.3f %5.1f%% %3d/%-2d%n",
                        cut(v.name(), 74), si.n(), si.avg(), so.n(),
                        so.n() == 0 ? "-" : String.format(Locale.ROOT, "%+.3f", so.avg()),
                        sa.n(), sa.avg(), sa.n() == 0 ? 0 : 100.0 * sa.wins() / sa.n(),
                        posDays, d.size());
        }
        if (shown == 0) System.out.println("(no variant reached " + minTrades + " in-sample trades)");
        Files.writeString(outDir.resolve("sweep.csv"), csv.toString(), StandardCharsets.UTF_8);

        // parameter plateaus: per param value, mean in-sample avg over >=min variants
        System.out.println("\nparameter plateaus (mean in-sample avg net R over variants with n_is>=" + minTrades + ", count):");
        // The union of parameter paths in first-seen order.
        LinkedHashSet<String> paramNames = new LinkedHashSet<>();
        for (Variant v : variants) paramNames.addAll(v.params().keySet());
        for (String p : paramNames) {
            // Keys join base rule and value, so the same path under different rules stays
            // separate; the TreeMap orders them as text, not numerically.
            TreeMap<String, double[]> byVal = new TreeMap<>(); // value -> [sumAvg, count]
            for (Variant v : variants) {
                Stat s = is.get(v.name());
                if (s == null || s.n() < minTrades || !v.params().containsKey(p)) continue;
                String val = v.base() + " " + MiniJson.write(v.params().get(p));
                double[] acc = byVal.computeIfAbsent(val, k -> new double[2]);
                // A plateau is the unweighted mean of variant averages, so a variant with 8 trades
                // counts as much as one with 80.
                acc[0] += s.avg(); acc[1]++;
            }
            StringBuilder line = new StringBuilder();
            byVal.forEach((val, acc) -> line.append(String.format(Locale.ROOT,
                    "  %s=%+.3f(%d)", val, acc[0] / acc[1], (int) acc[1])));
            System.out.println(shortKey(p) + ":" + (line.length() == 0 ? " (none)" : line));
        }
        System.out.printf(Locale.ROOT,
                "%n%d variants tested: the top in-sample row is biased upwards. Trust a setting only if its OOS column and its plateau agree.%n",
                variants.size());
        System.out.println("Full table: " + outDir.resolve("sweep.csv"));
    }

    private static void add(Map<String, Stat> m, Backtest.Trade t) {
        // The first trade for a rule is stored as a single-trade Stat; later ones are summed field
        // by field.
        m.merge(t.rule(),
                new Stat(1, t.net(), t.result().equals("TARGET") ? 1 : 0),
                (a, b) -> new Stat(a.n() + b.n(), a.sum() + b.sum(), a.wins() + b.wins()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> product(List<String> keys, Map<String, Object> grid) {
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(new LinkedHashMap<>());
        for (String k : keys) {
            Object v = grid.get(k);
            List<Object> values = v instanceof List<?> l ? new ArrayList<>(l) : List.of(v);
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> combo : out)
                for (Object val : values) {
                    LinkedHashMap<String, Object> c = new LinkedHashMap<>(combo);
                    c.put(k, val);
                    next.add(c);
                }
            out = next;
        }
        return out;
    }

    /**
     * Sets a dot-path, e.g. "steps.0.veto.zone.max.above"; numeric segments index
     * lists, missing map levels are created.
     */
    @SuppressWarnings("unchecked")
    static void set(Map<String, Object> root, String path, Object value) {
        // The dot is escaped because split takes a regex.
        String[] part = path.split("\\.");
        Object node = root;
        for (int i = 0; i < part.length - 1; i++) {
            // List segments must parse as integers within range or the call throws; missing or
            // null map entries are replaced by new maps, so the null check can only trip on a null
            // list element.
            Object child = node instanceof List<?> l
                    ? l.get(Integer.parseInt(part[i]))
                    : ((Map<String, Object>) node).computeIfAbsent(part[i], k -> new LinkedHashMap<String, Object>());
            if (child == null)
                throw new IllegalArgumentException("Bad sweep path " + path);
            node = child;
        }
        String last = part[part.length - 1];
        // The last segment replaces an existing list element (it cannot append) or puts a map key.
        if (node instanceof List<?>) ((List<Object>) node).set(Integer.parseInt(last), value);
        else ((Map<String, Object>) node).put(last, value);
    }

    private static String shortKey(String p) {
        // Display-only abbreviations, applied in order; "steps." has to go first, before ".max."
        // and ".min." are shortened.
        return p.replace("steps.", "s").replace("veto.", "v")
                .replace(".min.", ".>=").replace(".max.", ".<=")
                .replace("target_rr", "rr").replace("within_s", "win")
                .replace("near_ticks", "near").replace("stop.ticks", "stop")
                .replace("expire_min", "exp");
    }

    private static String cut(String s, int width) {
        // At width 74, a longer name keeps 73 characters plus "~".
        return s.length() <= width ? s : s.substring(0, width - 1) + "~";
    }

    private static double num(Object o) {
        // Accepts either a JSON number or a numeric string.
        return o instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(o));
    }
}
