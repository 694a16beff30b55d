package com.fenrerel.flowbook.core;

import com.fenrerel.flowbook.core.bars.FootprintDetectors;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-instrument scale factors applied to the GC-tuned engine thresholds:
 * <ul>
 *   <li>{@code agg} — aggressor sizes: BLOCK, SWEEP, STOP_RUN and the
 *       stop-volume level,
 *   <li>{@code passive} — resting order size: large-order minimum,
 *   <li>{@code volume} — cumulative thresholds: absorption, iceberg execution,
 *       footprint detectors, bar-context CVD tolerance,
 *   <li>{@code dist} — tick distances: iceberg cluster/break/hold, large-order
 *       proximity, footprint close ticks, bar context, book-imbalance depth.
 * </ul>
 */
public final class Instruments {
	private Instruments() {
	}

	/** How the core obtains its scale. */
	public enum Mode {
		/** Adapt automatically: seed scale now, self-measured scale once calibration is ready. */
		AUTO,
		/** Apply the built-in preset for the instrument (GC defaults if none). */
		PRESET,
		/** Always apply GC defaults, even for a recognized instrument. */
		GC_DEFAULTS,
		/** Apply a user-supplied scale. */
		MANUAL
	}

	public record Scale(double agg, double passive, double volume, double dist, String source) {
		public static final Scale GC = new Scale(1, 1, 1, 1, "GC defaults");

		public Scale with(String newSource) {
			return new Scale(agg, passive, volume, dist, newSource);
		}

		@Override public String toString() {
			return String.format(Locale.ROOT, "agg x%.2f, passive x%.2f, volume x%.2f, dist x%.2f (%s)",
				agg, passive, volume, dist, source);
		}
	}

	private static final Map<String, Scale> PRESETS = new HashMap<>();
	static {
		PRESETS.put("GC", Scale.GC);
		PRESETS.put("CL", new Scale(1.10, 0.75, 0.92, 0.53, "preset (22 CL days)"));
		PRESETS.put("ES", new Scale(2.60, 1.06, 3.10, 0.50, "preset (23 ES days)"));
		PRESETS.put("NQ", new Scale(0.77, 2.06, 1.75, 2.40, "preset (23 NQ days)"));
		PRESETS.put("YM", new Scale(0.59, 1.50, 0.40, 0.81, "preset (24 YM days)"));
		PRESETS.put("6E", new Scale(2.90, 2.70, 1.08, 0.29, "preset (17 6E days)"));
		PRESETS.put("SI", new Scale(1.00, 0.51, 0.48, 0.61, "preset (22 SI days)"));
	}

	/** Built-in preset for an instrument root, or null. */
	public static Scale preset(String root) {
		return PRESETS.get(root);
	}

	/** Contract month codes: Jan=F .. Dec=Z. */
	private static final String MONTHS = "FGHJKMNQUVXZ";
	/**
	 * The pattern is a root of one to four characters, then one month code, then one or two year
	 * digits. Longer roots do not match and are returned unchanged.
	 */
	private static final Pattern FUT = Pattern
		.compile("^([A-Z0-9]{1,4}?)[" + MONTHS + "]\\d{1,2}$");

	/** Strips separators/suffixes and a futures contract month+year: {@code GCJ26->GC}, {@code ESM6->ES}, {@code M2MEU26@GLBX->M2ME}. */
	public static String root(String alias) {
		if (alias == null) return "";
		// Only the part before the first '.', '@', space, '_' or ':' is kept. For example,
		// "GCJ26@GLBX" becomes "GCJ26", and an empty alias yields "".
		String a = alias.toUpperCase(Locale.ROOT).split("[.@ _:]")[0];
		Matcher m = FUT.matcher(a);
		return m.matches() ? m.group(1) : a;
	}

	public static boolean isGc(String root) {
		// Expects a non-null root; root() never returns null.
		return root.equals("GC");
	}

	/** Registers/overrides a built-in preset. */
	public static void putPreset(String root, Scale scale) {
		// Entries go into the shared static map and affect every later preset() lookup.
		PRESETS.put(root, scale);
	}

	/** Class of an event's size unit — the engine thresholds are tuned in GC lots. */
	public static String sizeClass(String type, String unit) {
		return switch (unit) {
		// Only size-like units are scaled; the type then chooses which factor applies.
		case "lots", "executed", "volume", "delta", "fill", "cvd" -> switch (type) {
		case "BLOCK", "SWEEP", "STOP_RUN" -> "agg";      // aggressor marking
		case "BIG_ADD", "BIG_PULL", "BIG_FILLED" -> "passive"; // rest size
		default -> "volume";                             // cumulative
		};
		default -> null; // price/distance/percent: already scale free
		};
	}

	public static double factor(Scale x, String cls) {
		if (cls == null) return 1.0;
		return switch (cls) {
		case "agg" -> x.agg();
		case "passive" -> x.passive();
		// Any non-null class other than agg or passive uses the volume factor.
		default -> x.volume();
		};
	}

	/**
	 * Applies a scale to the GC-tuned engine configuration: size-denominated
	 * thresholds scale by their factor, tick-denominated distances by
	 * {@code dist}; other parameters stay untouched. Idempotent — always
	 * recomputed from the GC defaults.
	 */
	public static void apply(FlowCore.Config c, Scale x) {
		// A fresh Config is the baseline, so repeated calls never compound. For example, ES
		// blockMinLots = round(44 × 2.60) = 114, however often apply runs.
		FlowCore.Config d = new FlowCore.Config();
		c.blockMinLots = lots(d.blockMinLots, x.agg());
		c.stopRunLots = lots(d.stopRunLots, x.agg());
		c.sweep.minLots = lots(d.sweep.minLots, x.agg());
		c.sweep.chainMinLots = lots(d.sweep.chainMinLots, x.agg());
		c.largeOrders.minLots = lots(d.largeOrders.minLots, x.passive());
		c.absorption.minLots = lots(d.absorption.minLots, x.volume());
		c.iceberg.minExecuted = lots(d.iceberg.minExecuted, x.volume());
		// A new array is assigned rather than written into the existing one, so anything holding
		// the old array keeps the old values.
		c.iceberg.steps = new long[d.iceberg.steps.length];
		for (int i = 0; i < d.iceberg.steps.length; i++) c.iceberg.steps[i] = lots(d.iceberg.steps[i], x.volume());

		c.footprint.deltaMin = lots(d.footprint.deltaMin, x.volume());
		c.footprint.imbMinVol = lots(d.footprint.imbMinVol, x.volume());
		c.footprint.ladderRowDelta = lots(d.footprint.ladderRowDelta, x.volume());
		c.footprint.absFillMin = lots(d.footprint.absFillMin, x.volume());
		c.footprint.uaMinAbs = lots(d.footprint.uaMinAbs, x.volume());
		c.footprint.absCloseTicks = ticks(d.footprint.absCloseTicks, x.dist());
		c.footprint.exhCloseTicks = ticks(d.footprint.exhCloseTicks, x.dist());

		c.barContext.cvdTol = lots(d.barContext.cvdTol, x.volume());
		c.barContext.armTicks = ticks(d.barContext.armTicks, x.dist());
		c.barContext.acceptTicks = ticks(d.barContext.acceptTicks, x.dist());
		c.barContext.rejectTicks = ticks(d.barContext.rejectTicks, x.dist());

		c.iceberg.clusterTicks = ticks(d.iceberg.clusterTicks, x.dist());
		c.iceberg.breakTicks = ticks(d.iceberg.breakTicks, x.dist());
		c.iceberg.holdTicks = ticks(d.iceberg.holdTicks, x.dist());
		c.largeOrders.nearTicks = ticks(d.largeOrders.nearTicks, x.dist());
		c.largeOrders.spoofTicks = ticks(d.largeOrders.spoofTicks, x.dist());

		c.stopVolume.level = lots(d.stopVolume.level, x.agg());
		c.bookImbalance.domTicks = ticks(d.bookImbalance.domTicks, x.dist());
	}

	/** Rounded lot threshold, never collapsing below one contract. */
	public static long lots(long base, double factor) {
		// Rounds half up, then clamps. For example, 44 × 0.01 = 0.44 rounds to 0 and is clamped to
		// 1.
		return Math.max(1, Math.round(base * factor));
	}

	/** Rounded tick distance, never collapsing below one tick. */
	public static int ticks(int base, double factor) {
		// Math.round on a double returns a long, so the result is clamped and then narrowed to
		// int.
		return (int) Math.max(1, Math.round(base * factor));
	}
}
