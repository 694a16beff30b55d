/*
 * Detects ordered patterns of market events and turns each completed one into a trade setup.
 * fromJson builds rules from a JSON config, each an ordered list of steps plus veto steps, and
 * setInstrument rescales their base thresholds for a symbol and drops in-flight matches. onEvent
 * first discards partial matches hit by a veto, then advances partials whose next step the event
 * satisfies, then opens partials for each active rule whose first step matches. A completed match
 * that passes mute, cooldown, context and risk checks emits a SETUP event to the sink and arms the
 * Outcomes tracker, which trade, time and abort then drive.
 */
package com.fenrerel.flowbook.core.rules;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.Instruments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class RuleEngine {

    /** Read-only market state the engine may consult when arming/firing. */
    public interface Context {
        int lastPrice();
        Double vwap();
        Integer vah();
        Integer val();
        long now();
        /** Top of book, for fill modelling; defaults null when unavailable. */
        default Integer bestBid() { return null; }
        default Integer bestAsk() { return null; }
    }

    /**
     * One pattern step: an event must have one of the listed types, meet every min and max bound,
     * equal every eq value as a string, and, once an anchor exists, satisfy the side and near
     * constraints.
     */
    static final class Step {
        final Set<String> events = new HashSet<>();
        final Map<String, Double> min = new HashMap<>();
        final Map<String, Double> max = new HashMap<>();
        final Map<String, String> eq = new HashMap<>();
        String side = "any";             // any | buy | sell | same | opposite
        Integer near;                    // |price - anchorPrice| <= near (ticks)
        /**
         * Long.MAX_VALUE means no gap limit, and time() skips the gap test for exactly this value.
         */
        long withinNs = Long.MAX_VALUE;  // max gap from the previous step
        // base (in-config) thresholds rescaled per instrument; live fields are rebuilt from these
        final Map<String, Double> baseMin = new HashMap<>();
        final Map<String, Double> baseMax = new HashMap<>();
        Integer baseNear;
        String firstEvent = "";          // first alias, used as the size-class key

        /**
         * Rebuilds live min, max and near from the base copies, so repeated instrument switches
         * never compound. When enabled, each threshold is multiplied by the factor for the size
         * class of firstEvent and the field, with the abs: prefix stripped for min keys.
         */
        void rescale(Instruments.Scale sc, boolean enabled) {
            min.clear(); max.clear();
            baseMin.forEach((f, b) -> min.put(f, enabled
                ? b * Instruments.factor(sc, Instruments.sizeClass(firstEvent, f.startsWith("abs:") ? f.substring(4) : f))
                : b));
            baseMax.forEach((f, b) -> max.put(f, enabled
                ? b * Instruments.factor(sc, Instruments.sizeClass(firstEvent, f)) : b));
            near = baseNear == null ? null : enabled
                ? Instruments.ticks(baseNear, sc.dist()) : baseNear;
        }
    }

    static final class Rule {
        String name;
        final List<Step> steps = new ArrayList<>();
        final List<Step> veto = new ArrayList<>();
        boolean reverse;
        String stopFrom = "anchor";      // anchor, otherwise a plain tick distance
        int stopTicks = 3;
        double rr = 2.0;
        long expireNs = 3_600_000_000_000L;
        long cooldownNs = 60_000_000_000L;
        // context filter
        Integer maxRisk;                 // skip arming when stop distance exceeds this
        String vsVwap;                   // above | below | with_trend | against_trend
        String vsVa;                     // above | inside | below
        int utcFrom = -1, utcTo = -1;    // minutes since midnight UTC, -1 = unbounded
        /**
         * Half of Long.MIN_VALUE keeps tsNs - lastFire from overflowing on a rule's first fire, so
         * the cooldown test passes.
         */
        long lastFire = Long.MIN_VALUE / 2;
        int baseStopTicks = 3;
        Integer baseMaxRisk;
        Set<String> instruments;         // null = fires on every symbol
        boolean scale = true;
        boolean active = true;
    }

    /**
     * An in-progress match: the anchor satisfied step 0, so next starts at 1 and always names the
     * step still awaited.
     */
    private static final class Partial {
        final Rule rule;
        final Ev anchor;
        Ev last;
        int next;
        final List<String> evidence = new ArrayList<>();
        Partial(Rule r, Ev anchor) {
            this.rule = r; this.anchor = anchor; this.last = anchor; this.next = 1;
            evidence.add(anchor.type() + "@" + anchor.priceTicks());
        }
    }

    private final List<Rule> rules = new ArrayList<>();
    private final List<Partial> partials = new ArrayList<>();
    private final Context ctx;
    private final Consumer<Ev> out;
    private final Outcomes outcomes;
    private int costTicks = 1;
    private int baseCost = 1;
    /**
     * Counter behind the SU1, SU2, ... signal ids.
     */
    private long serial;
    private boolean muted;
    /**
     * Per-root cost overrides, keyed by upper-cased root.
     */
    private final Map<String, Integer> costByRoot = new HashMap<>();
    private String root = "GC";

    /**
     * An engine built here has no rules, so onEvent never opens a partial; rules are added only by
     * fromJson.
     */
    public RuleEngine(Context ctx, Consumer<Ev> sink) {
        this.ctx = ctx; this.out = sink; this.outcomes = new Outcomes(1, sink);
    }

    private RuleEngine(Context ctx, Consumer<Ev> out, int costTicks) {
        this.ctx = ctx; this.out = out; this.costTicks = costTicks;
        this.outcomes = new Outcomes(costTicks, out);
    }

    // ── AST from JSON ─────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static RuleEngine fromJson(String json, Context ctx, Consumer<Ev> out) {
        Map<String, Object> root = (Map<String, Object>) MiniJson.parse(json);
        // num accepts numbers or numeric strings; the value is truncated to int, e.g. 1.7 gives 1.
        int cost = (int) num(root.getOrDefault("cost_ticks", 1));
        RuleEngine engine = new RuleEngine(ctx, out, cost);
        engine.baseCost = cost;
        // Any fill_model other than "touch", compared case-insensitively, selects the conservative
        // model; top-of-book prices are read live from the context.
        engine.outcomes.setFill(!"touch".equalsIgnoreCase(
                String.valueOf(root.getOrDefault("fill_model", "conservative"))),
            (int) num(root.getOrDefault("slip_ticks", 1)), ctx::bestBid, ctx::bestAsk);
        if (root.get("cost_ticks_by_root") instanceof Map<?, ?> byRoot) {
            byRoot.forEach((k, v) ->
                engine.costByRoot.put(String.valueOf(k).toUpperCase(java.util.Locale.ROOT),
                                      (int) num(v)));
        }
        for (Map<String, Object> rm : (List<Map<String, Object>>)
                root.getOrDefault("rules", List.of())) {
            // Only an explicit false disables a rule; a missing key keeps it.
            if (Boolean.FALSE.equals(rm.get("enabled"))) continue;
            Rule r = new Rule();
            r.name = String.valueOf(rm.get("name"));
            for (Object so : (List<Object>) rm.getOrDefault("steps", List.of()))
                r.steps.add(step((Map<String, Object>) so));
            for (Object so : (List<Object>) rm.getOrDefault("veto", List.of()))
                r.veto.add(step((Map<String, Object>) so));
            // Every rule needs a step 0, which onEvent reads for each event.
            if (r.steps.isEmpty()) throw new IllegalArgumentException("Rule " + r.name + " has no steps");
            r.reverse = "reverse".equals(rm.get("direction"));
            if (rm.get("stop") instanceof Map<?, ?> st) {
                r.stopFrom = String.valueOf(((Map<String, Object>) st).getOrDefault("from", "anchor"));
                r.stopTicks = (int) num(((Map<String, Object>) st).getOrDefault("ticks", 3));
            }
            r.rr = num(rm.getOrDefault("target_rr", 2));
            // Fractional minutes are allowed, e.g. expire_min 1.5 gives 90,000,000,000 ns.
            r.expireNs = (long) (num(rm.getOrDefault("expire_min", 60)) * 60_000_000_000L);
            r.cooldownNs = (long) (num(rm.getOrDefault("cooldown_s", 60)) * 1_000_000_000L);
            if (rm.containsKey("max_risk_ticks")) r.maxRisk = (int) num(rm.get("max_risk_ticks"));
            // Base copies let setInstrument rescale from the configured values rather than from an
            // earlier rescale.
            r.baseStopTicks = r.stopTicks; r.baseMaxRisk = r.maxRisk;
            if (Boolean.FALSE.equals(rm.get("scale"))) r.scale = false;
            if (rm.get("instruments") instanceof List<?> list) {
                r.instruments = new HashSet<>();
                for (Object o : list)
                    r.instruments.add(String.valueOf(o).toUpperCase(java.util.Locale.ROOT));
            }
            if (rm.get("context") instanceof Map<?, ?> ctxMap) {
                Map<String, Object> c = (Map<String, Object>) ctxMap;
                r.vsVwap = (String) c.get("price_vs_vwap");
                r.vsVa = (String) c.get("price_vs_va");
                // Times are "HH:MM" strings, e.g. "09:30" becomes 570.
                if (c.containsKey("utc_from")) r.utcFrom = hhmm((String) c.get("utc_from"));
                if (c.containsKey("utc_to")) r.utcTo = hhmm((String) c.get("utc_to"));
            }
            engine.rules.add(r);
        }
        return engine;
    }

    private static Step step(Map<String, Object> m) {
        Step s = new Step();
        // Alternatives are split on "|", e.g. "A | B" accepts A or B, and A becomes the size-class
        // key.
        for (String ev : String.valueOf(m.get("event")).split("\\|")) {
            s.events.add(ev.trim());
            if (s.firstEvent.isEmpty()) s.firstEvent = ev.trim();
        }
        if (m.get("min") instanceof Map<?, ?> mi)
            mi.forEach((k, v) -> s.min.put(String.valueOf(k), num(v)));
        if (m.get("max") instanceof Map<?, ?> ma)
            ma.forEach((k, v) -> s.max.put(String.valueOf(k), num(v)));
        // Absolute-value minimums share the min map under an "abs:" prefix, which matches strips
        // before reading the field.
        if (m.get("min_abs") instanceof Map<?, ?> mia)
            mia.forEach((k, v) -> s.min.put("abs:" + k, num(v)));
        if (m.get("eq") instanceof Map<?, ?> eq)
            eq.forEach((k, v) -> s.eq.put(String.valueOf(k),
                    v instanceof Double d && d == Math.rint(d) ? Long.toString(d.longValue()) : String.valueOf(v)));
        if (m.containsKey("side")) s.side = String.valueOf(m.get("side"));
        if (m.containsKey("near_ticks")) s.near = (int) num(m.get("near_ticks"));
        // Base copies are taken before within_s, so time gaps are never rescaled.
        s.baseMin.putAll(s.min); s.baseMax.putAll(s.max); s.baseNear = s.near;
        if (m.containsKey("within_s")) s.withinNs = (long) (num(m.get("within_s")) * 1_000_000_000L);
        return s;
    }

    private static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    /**
     * A string without a colon or with non-numeric parts throws.
     */
    private static int hhmm(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public List<String> ruleNames() {
        List<String> out = new ArrayList<>();
        for (Rule r : rules) out.add(r.name);
        return out;
    }

    public int costTicks() { return costTicks; }

    /** Switch instrument: applies the per-root cost and rescales (or restores) thresholds, stops
     *  and risk caps by the instrument's scale. */
    public void setInstrument(String instrumentRoot, Instruments.Scale sc) {
        // A null root becomes the empty string, which falls back to the base cost.
        this.root = instrumentRoot == null ? "" : instrumentRoot.toUpperCase(java.util.Locale.ROOT);
        this.costTicks = costByRoot.getOrDefault(root, baseCost);
        outcomes.setCostTicks(costTicks);
        for (Rule r : rules) {
            // A rule with an instruments list stays active only when that list contains the root.
            r.active = r.instruments == null || r.instruments.contains(root);
            for (Step s : r.steps) s.rescale(sc, r.scale);
            for (Step s : r.veto) s.rescale(sc, r.scale);
            // The scaled stop is floored at min(2, base): base 3 scaled to 1 becomes 2, while base
            // 1 stays 1.
            r.stopTicks = r.scale
                ? Math.max(Math.min(2, r.baseStopTicks), Instruments.ticks(r.baseStopTicks, sc.dist()))
                : r.baseStopTicks;
            r.maxRisk = r.baseMaxRisk == null ? null
                : (r.scale ? Instruments.ticks(r.baseMaxRisk, sc.dist()) : r.baseMaxRisk);
        }
        // In-flight partials are dropped because their steps were matched under the previous
        // thresholds.
        partials.clear();
    }

    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean muted() { return muted; }
    public List<String> activeRuleNames() {
        List<String> out = new ArrayList<>();
        for (Rule r : rules) if (r.active) out.add(r.name);
        return out;
    }

    // ── per-event ─────────────────────────────────────────────────────────

    public void onEvent(Ev ev) {
        // Without these checks the engine's own emissions, fed back in, could start or advance
        // patterns.
        if (ev.type().equals("SETUP")) return;   // engine emissions never retrigger
        if (ev.type().equals("OUTCOME")) return; // outcome events never retrigger
        if (ev.type().equals("ENTRY")) return;   // entry events never retrigger

        // 1. veto kills matching partials
        partials.removeIf(p -> p.rule.veto.stream().anyMatch(v -> matches(v, ev, p.anchor)));

        // 2. advance / complete existing partials
        List<Partial> done = new ArrayList<>();
        for (Partial p : partials) {
            // p.next is always below the step count, because finished partials are removed right
            // after this loop.
            Step nxt = p.rule.steps.get(p.next);
            // The gap is measured from the last matched event, not from the anchor; each event
            // advances a partial at most one step.
            if (ev.knownAtNs() - p.last.knownAtNs() > nxt.withinNs) continue;
            if (!matches(nxt, ev, p.anchor)) continue;
            p.last = ev; p.evidence.add(ev.type() + "@" + ev.priceTicks()); p.next++;
            // Finished partials are collected and removed after the loop, since removing during
            // iteration would fail.
            if (p.next == p.rule.steps.size()) done.add(p);
        }
        partials.removeAll(done);
        for (Partial p : done) complete(p, ev);

        // 3. start new partials
        for (Rule r : rules) {
            if (!r.active) continue;
            // The first step is matched without an anchor, so its same, opposite and near settings
            // have no effect.
            if (!matches(r.steps.get(0), ev, null)) continue;
            Partial p = new Partial(r, ev);
            // Single-step rules fire at once. Otherwise partials are capped at 5000 per rule in
            // total, and matches beyond the cap are dropped silently.
            if (r.steps.size() == 1) complete(p, ev);
            else if (partials.size() < 5000 * rules.size()) partials.add(p); // cap
        }
    }

    public void trade(int priceTicks, long tsNs) { outcomes.trade(priceTicks, tsNs); }

    /** Clock tick without a trade: lets outcomes and partials expire. */
    public void time(long nowNs) {
        // Expiry since the anchor is enforced only here, not in onEvent.
        outcomes.time(nowNs);
        partials.removeIf(p -> {
            Step nxt = p.rule.steps.get(p.next);
            // A partial goes when its bounded gap to the next step has elapsed or its age since
            // the anchor passes expireNs.
            return (nxt.withinNs != Long.MAX_VALUE && nowNs - p.last.knownAtNs() > nxt.withinNs)
                    || nowNs - p.anchor.knownAtNs() > p.rule.expireNs;
        });
    }

    /** Close everything and forget in-flight partials. */
    public void abort(String reason, long tsNs) {
        partials.clear();
        outcomes.abort(reason, tsNs);
    }

    // ── matching ──────────────────────────────────────────────────────────

    private boolean matches(Step s, Ev ev, Ev anchor) {
        if (!s.events.contains(ev.type())) return false;
        for (var e : s.min.entrySet()) {
            String f = e.getKey();
            boolean abs = f.startsWith("abs:");
            if (abs) f = f.substring(4);
            Object v = ev.fields().get(f);
            // "score" is read from ev.score(); a missing or non-numeric field becomes NaN and
            // fails the bound.
            double d = f.equals("score") ? ev.score() : v instanceof Number n ? n.doubleValue() : Double.NaN;
            if (abs) d = Math.abs(d);
            if (!(d >= e.getValue())) return false;   // NaN-safe: missing field fails
        }
        for (var e : s.max.entrySet()) {
            Object v = ev.fields().get(e.getKey());
            double d = e.getKey().equals("score") ? ev.score() : v instanceof Number n ? n.doubleValue() : Double.NaN;
            if (!(d <= e.getValue())) return false;   // NaN-safe: missing field fails
        }
        for (var e : s.eq.entrySet())
            if (!e.getValue().equals(String.valueOf(ev.fields().get(e.getKey())))) return false;
        // buy and sell are absolute, so they apply to the first step as well.
        if (s.side.equals("buy") && !(ev.side() > 0)) return false;
        if (s.side.equals("sell") && !(ev.side() < 0)) return false;
        // With no anchor (first step), the relative checks are skipped.
        if (anchor == null) return true;
        if (s.side.equals("same") && ev.side() != anchor.side()) return false;
        if (s.side.equals("opposite") && ev.side() != -anchor.side()) return false;
        // The long cast keeps the price difference from overflowing int.
        if (s.near != null && Math.abs((long) ev.priceTicks() - anchor.priceTicks()) > s.near) return false;
        return true;
    }

    // ── completion / arming ───────────────────────────────────────────────

    private void complete(Partial p, Ev trigger) {
        Rule r = p.rule;
        long tsNs = trigger.knownAtNs();
        // Direction follows the anchor's side, flipped for reverse rules; an anchor with side 0
        // yields no setup.
        int dir = (r.reverse ? -1 : 1) * p.anchor.side();
        // Cooldown runs per rule from its last fire: last fire at 100 s, cooldown 60 s, trigger at
        // 150 s is blocked.
        if (muted || dir == 0 || tsNs - r.lastFire < r.cooldownNs) return;
        if (!context(r, dir)) return;

        int stop = 0;
        int stopTicks = r.stopTicks;
        if (r.stopFrom.equals("anchor")) {
            // For example, anchor 1000, dir 1, stopTicks 3 gives an absolute stop of 997.
            stop = p.anchor.priceTicks() - dir * r.stopTicks;
            stopTicks = -1;   // stop is an absolute price, not a tick distance
        }
        int px = ctx.lastPrice();
        if (stopTicks < 0) {
            // Risk is the distance from the current price to the stop in the trade's direction: px
            // 1002 against stop 997 gives 5. A price at or beyond the stop gives risk of 0 or
            // less, and the setup is skipped.
            long risk = dir * ((long) px - stop);
            if (risk <= 0 || (r.maxRisk != null && risk > r.maxRisk)) return;
        } else if (r.maxRisk != null && stopTicks > r.maxRisk) {
            return;
        }

        // lastFire is set only after every check passes, so rejected matches do not start a
        // cooldown.
        r.lastFire = tsNs;
        String id = "SU" + (++serial);
        Map<String, Object> extra = new LinkedHashMap<>();
        var vwap = ctx.vwap();
        var vah = ctx.vah();
        var val = ctx.val();
        // A price equal to VWAP counts as BELOW.
        extra.put("vwap_side", vwap == null ? "NA" : (px > vwap ? "ABOVE" : "BELOW"));
        extra.put("va_side", vah == null || val == null ? "NA"
            : (px > vah ? "ABOVE" : px < val ? "BELOW" : "INSIDE"));

        // The SETUP event carries the signal id, rule name, anchor type and price, the evidence
        // chain joined with " > ", and both context sides.
        out.accept(Ev.of("SETUP", dir, px, 0, p.anchor.eventTimeNs(), tsNs, "RULE",
                "signal_id", id, "rule", r.name, "anchor", p.anchor.type(),
                "anchor_price", p.anchor.priceTicks(),
                "evidence", String.join(" > ", p.evidence),
                "vwap_side", extra.get("vwap_side"), "va_side", extra.get("va_side")));

        extra.put("evidence", String.join(" > ", p.evidence));
        // stop is 0 with a tick distance, or an absolute price with stopTicks -1.
        outcomes.arm(id, r.name, dir, stop, stopTicks, r.rr, r.expireNs, tsNs, extra);
    }

    /**
     * Any filter whose input the context does not supply rejects the setup.
     */
    private boolean context(Rule r, int dir) {
        int px = ctx.lastPrice();
        if (r.vsVwap != null) {
            Double vwap = ctx.vwap();
            if (vwap == null) return false;
            if (r.vsVwap.equals("above") && !(px > vwap)) return false;
            if (r.vsVwap.equals("below") && !(px < vwap)) return false;
            // with_trend needs price on the trade's side of VWAP: dir -1, px 990, vwap 995 gives 5
            // and passes.
            if (r.vsVwap.equals("with_trend") && dir * (px - vwap) <= 0.0) return false;
            if (r.vsVwap.equals("against_trend") && dir * (px - vwap) >= 0.0) return false;
        }
        if (r.vsVa != null) {
            Integer vah = ctx.vah(), val = ctx.val();
            if (vah == null || val == null) return false;
            // A price exactly at VAH or VAL counts as inside.
            String at = px > vah ? "above" : px < val ? "below" : "inside";
            if (!r.vsVa.equals(at)) return false;
        }
        if (r.utcFrom >= 0 || r.utcTo >= 0) {
            // ctx.now() is nanoseconds; floorMod keeps the minute of the day between 0 and 1439.
            long minute = Math.floorMod(ctx.now() / 60_000_000_000L, 1440);
            int from = r.utcFrom < 0 ? 0 : r.utcFrom;
            int to = r.utcTo < 0 ? 1440 : r.utcTo;
            // The end is exclusive. When from is after to the window wraps midnight: 22:00 to
            // 02:00 admits 1400 and 60, and equal bounds admit nothing.
            boolean inWindow = from <= to ? (minute >= from && minute < to)
                                          : (minute >= from || minute < to);
            if (!inWindow) return false;
        }
        return true;
    }

}
