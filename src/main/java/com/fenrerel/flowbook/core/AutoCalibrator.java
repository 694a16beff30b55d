package com.fenrerel.flowbook.core;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Self-measured instrument scale. Collects the instrument's own aggressive
 * order volumes, resting order sizes, 1-minute bar volumes and 1-minute price
 * ranges, and once 6 hours of prints are in, divides each statistic by the
 * same statistic for GC (see {@link Instruments} for which thresholds each
 * factor scales). {@link #dayRolled()} starts a fresh collection.
 */
final class AutoCalibrator {
	static final long NEEDED_NS = 6 * 3_600_000_000_000L;
	private static final long MINUTE_NS = 60_000_000_000L;
	private static final double SIZE_QUANTILE = 0.90;

	/** GC reference: 90th percentile of an aggressive order's volume, lots. */
	static final double GC_AGG_Q90 = 6;
	/** GC reference: 90th percentile of a resting order's size, lots. */
	static final double GC_PASSIVE_Q90 = 5;
	/** GC reference: median volume of a 1-minute bar, lots. */
	static final double GC_BAR_VOLUME_MEDIAN = 150;
	/** GC reference: median high-low range of a minute of prints, ticks. */
	static final double GC_MINUTE_RANGE_MEDIAN = 8;

	/** Counts per value, so hours of samples stay small. */
	private static final class Dist {
		final TreeMap<Long, Long> counts = new TreeMap<>();
		long n;

		void add(long v) {
			counts.merge(v, 1L, Long::sum);
			n++;
		}

		double quantile(double q) {
			long rank = Math.max(1, (long) Math.ceil(q * n)), seen = 0;
			for (Map.Entry<Long, Long> e : counts.entrySet()) {
				seen += e.getValue();
				if (seen >= rank) return e.getKey();
			}
			return 0;
		}
	}

	private Dist agg = new Dist(), passive = new Dist(), bars = new Dist(), ranges = new Dist();
	private long firstNs = -1;
	private long minute = Long.MIN_VALUE;
	private int minuteHigh, minuteLow;

	void restingOrder(long size) {
		if (size > 0) passive.add(size);
	}

	void aggressiveOrder(long volume) {
		if (volume > 0) agg.add(volume);
	}

	void bar(long volume) {
		if (volume > 0) bars.add(volume);
	}

	void print(int price, long now) {
		if (firstNs < 0) firstNs = now;
		long m = Math.floorDiv(now, MINUTE_NS);
		if (m != minute) {
			if (minute != Long.MIN_VALUE) ranges.add(minuteHigh - minuteLow);
			minute = m;
			minuteHigh = price;
			minuteLow = price;
		}
		minuteHigh = Math.max(minuteHigh, price);
		minuteLow = Math.min(minuteLow, price);
	}

	boolean ready(long now) {
		return firstNs >= 0 && now - firstNs >= NEEDED_NS
			&& agg.n > 0 && passive.n > 0 && bars.n > 0 && ranges.n > 0;
	}

	Instruments.Scale scale(String source) {
		return new Instruments.Scale(
			agg.quantile(SIZE_QUANTILE) / GC_AGG_Q90,
			passive.quantile(SIZE_QUANTILE) / GC_PASSIVE_Q90,
			bars.quantile(0.5) / GC_BAR_VOLUME_MEDIAN,
			ranges.quantile(0.5) / GC_MINUTE_RANGE_MEDIAN,
			source);
	}

	String progress(long now) {
		double hours = firstNs < 0 ? 0 : Math.min(NEEDED_NS, now - firstNs) / 3_600_000_000_000.0;
		return String.format(Locale.ROOT, "calibrating: %.1f h of 6 h", hours);
	}

	void dayRolled() {
		agg = new Dist();
		passive = new Dist();
		bars = new Dist();
		ranges = new Dist();
		firstNs = -1;
		minute = Long.MIN_VALUE;
	}
}
