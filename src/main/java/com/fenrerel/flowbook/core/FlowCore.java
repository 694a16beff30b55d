package com.fenrerel.flowbook.core;

import com.fenrerel.flowbook.core.bars.BarClock;
import com.fenrerel.flowbook.core.bars.FootprintBar;
import com.fenrerel.flowbook.core.bars.FootprintDetectors;
import com.fenrerel.flowbook.core.book.L3Book;
import com.fenrerel.flowbook.core.detect.AbsorptionEngine;
import com.fenrerel.flowbook.core.detect.BarContextEngine;
import com.fenrerel.flowbook.core.detect.BookImbalanceEngine;
import com.fenrerel.flowbook.core.detect.IcebergEngine;
import com.fenrerel.flowbook.core.detect.LargeOrderEngine;
import com.fenrerel.flowbook.core.detect.StopRunEngine;
import com.fenrerel.flowbook.core.detect.StopVolumeEngine;
import com.fenrerel.flowbook.core.detect.SweepEngine;
import com.fenrerel.flowbook.core.profile.Profile;
import com.fenrerel.flowbook.core.rules.RuleEngine;
import com.fenrerel.flowbook.core.tape.Tape;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The engine core: book, tape, bars, profile and every engine (iceberg,
 * absorption, sweep, large orders, stop runs, bar context, stop volume, book
 * imbalance) wired together behind one facade. Feed it book orders, trades and
 * the clock; read out fired {@link Ev}s through the sink.
 *
 * <p>Quality note: when an input blackout is reported ({@link #setQuality(boolean)}),
 * book-dependent events ({@link #BOOK_DEPENDENT} below) are withheld — never
 * fired from incomplete data — and counted, so the report can disclose the gap.
 */
public final class FlowCore {
	public static final String VERSION = "0.7.3";

	/** Tunables. Defaults are GC-tuned; instruments scale them. */
	public static final class Config {
		public long reconcileNs = 250_000_000L;          // exchange-order -> tape reconcile lag
		public long barNs = 60_000_000_000L;             // footprint bar = 1 minute
		public long aggSealNs = 1_000_000_000L;          // aggressive order seal window
		public long blockMinLots = 44;                   // aggressive order size that fires BLOCK alone
		public long stopRunLots = 152;                   // aggressive burst marked as stop run
		public long stopChainGapNs = 5_000_000L;         // max gap between prints of one stop chain
		public ZoneId sessionZone = ZoneId.of("America/Chicago");
		public LocalTime sessionStart = LocalTime.of(17, 0); // CME 17:00 CT
		public FootprintDetectors.Params footprint = new FootprintDetectors.Params();
		public IcebergEngine.Params iceberg = new IcebergEngine.Params();
		public AbsorptionEngine.Params absorption = new AbsorptionEngine.Params();
		public SweepEngine.Params sweep = new SweepEngine.Params();
		public LargeOrderEngine.Params largeOrders = new LargeOrderEngine.Params();
		public BarContextEngine.Params barContext = new BarContextEngine.Params();
		public StopVolumeEngine.Params stopVolume = new StopVolumeEngine.Params();
		public BookImbalanceEngine.Params bookImbalance = new BookImbalanceEngine.Params();
	}

	/** Prior-session reference levels, rolled automatically at each new trading day. */
	public record PriorDay(int high, int low, int close, int poc, int vah, int val, double vwap) {
	}

	/** Completed-bar snapshot for the renderer. */
	public record BarSummary(long closeNs, long knownAtNs, int open, int high, int low,
		int close, long volume, long delta, long cvd, int poc, long maxPrint, Profile.Value day) {
	}

	/** Events whose correctness depends on the full book (gets silenced on dirty feed). */
	private static final Set<String> BOOK_DEPENDENT = Set.of(
		"ICE", "ICE_ZONE", "ICE_HELD", "ICE_BREAK", "ICE_MOVE",
		"BIG_ADD", "BIG_PULL", "BIG_FILLED", "STOP_RUN", "STOP_VOL", "BOOK_IMB", "ABS");

	private final Config c;
	private final Consumer<Ev> sink;
	private final Consumer<BarSummary> bars;

	public final L3Book book;
	public final Tape tape;
	public final BarClock clock;
	public final Profile day = new Profile();

	private final FootprintDetectors fp;
	private final IcebergEngine iceberg;
	private final AbsorptionEngine absorption;
	private final SweepEngine sweep;
	private final LargeOrderEngine largeOrders;
	private final StopRunEngine stopRuns;
	private final BarContextEngine barContext;
	private final StopVolumeEngine stopVolume;
	private final BookImbalanceEngine bookImbalance;
	private RuleEngine rules;
	private Consumer<FootprintBar> footprintListener = b -> {};

	private LocalDate tradingDay;
	private long now, cvd, eventCount;
	private int lastPrice, dayClose;
	private Profile.Value lastValue;
	private PriorDay priorDay;
	private String alias = "", root = "GC";
	private Instruments.Mode mode = Instruments.Mode.GC_DEFAULTS;
	private Instruments.Scale scale = Instruments.Scale.GC;
	private AutoCalibrator cal;
	private boolean calibrated = true;
	private final List<Instruments.Scale> dayScales = new ArrayList<>();
	private boolean quality = true;
	private long withheld;

	public FlowCore(Config c, Consumer<Ev> sink, Consumer<BarSummary> bars) {
		this.c = c;
		this.sink = sink;
		this.bars = bars;
		this.book = new L3Book(c.reconcileNs);
		this.fp = new FootprintDetectors(c.footprint);
		this.iceberg = new IcebergEngine(c.iceberg, this::publish);
		this.absorption = new AbsorptionEngine(c.absorption, this::publish);
		this.sweep = new SweepEngine(c.sweep, this::publish);
		this.largeOrders = new LargeOrderEngine(c.largeOrders, book::bestBid, book::bestAsk, this::publish);
		this.stopRuns = new StopRunEngine(c.stopChainGapNs, c.stopRunLots, book::wasResting, this::publish);
		this.barContext = new BarContextEngine(c.barContext, this::publish);
		this.stopVolume = new StopVolumeEngine(c.stopVolume, this::publish);
		this.bookImbalance = new BookImbalanceEngine(c.bookImbalance, book, this::publish);
		this.tape = new Tape(c.aggSealNs, 256, this::aggOrder);
		this.clock = new BarClock(c.barNs, this::barClosed);

		book.setListener(new L3Book.Listener() {
			@Override public void onAdd(L3Book.Order o, long timeNs) {
				largeOrders.onAdd(o, timeNs);
				if (cal != null) cal.restingOrder(o.size);
			}
			@Override public void onFill(L3Book.Order o, long size, long timeNs) {
				iceberg.onFill(o, size, timeNs);
				absorption.fill(o.bid, o.price, size, timeNs);
			}
			@Override public void onPull(L3Book.Order o, long size, long timeNs) {
				largeOrders.onPull(o, size, timeNs);
			}
			@Override public void onRefill(L3Book.Order o, int size, long timeNs) {
				iceberg.onRefill(o, size, timeNs);
			}
			@Override public void onRemove(L3Book.Order o, boolean filled, long timeNs) {
				iceberg.onRemove(o, filled, timeNs);
				largeOrders.onRemove(o, filled, timeNs);
			}
			@Override public void onMove(L3Book.Order o, int fromPrice, int toPrice, long timeNs) {
				iceberg.onMove(o, fromPrice, toPrice, timeNs);
			}
		});
	}

	/**
	 * Configures scale behavior. {@code PRESET}/{@code MANUAL} apply a scale now;
	 * {@code AUTO} starts from the supplied scale, the preset or GC values and
	 * replaces it with a self-measured scale once calibration is ready.
	 */
	public void setInstrument(String alias, Instruments.Mode mode, Instruments.Scale manual) {
		// A null alias becomes ""; root() also maps null to "".
		this.alias = alias == null ? "" : alias;
		this.root = Instruments.root(alias);
		this.mode = mode;
		// Each call discards any collector and its progress. calibrated is false only for AUTO on
		// a non-GC root with neither a supplied nor a preset scale.
		this.cal = null;
		this.calibrated = true;
		Instruments.Scale builtin = Instruments.preset(root);
		Instruments.Scale resolved;
		switch (mode) {
		case GC_DEFAULTS -> resolved = Instruments.Scale.GC;
		case MANUAL -> resolved = manual == null ? Instruments.Scale.GC : manual.with("manual");
		case PRESET -> resolved = builtin != null ? builtin
			: Instruments.Scale.GC.with("no preset for " + root + ": GC values");
		case AUTO -> {
			if (Instruments.isGc(root))
				resolved = Instruments.Scale.GC;
			else {
				cal = new AutoCalibrator();
				if (manual != null) resolved = manual;                 // supplied scale seeds day 1
				else if (builtin != null) resolved = builtin;          // built-in preset seeds day 1
				else { resolved = Instruments.Scale.GC.with("provisional until calibrated"); calibrated = false; }
			}
		}
		// This keeps the current scale for any mode the cases above do not cover.
		default -> resolved = scale;
		}
		scale = resolved;
		// apply rewrites the thresholds in c and its Params objects. stopRuns received its
		// threshold as a value at construction, so it has to be pushed again.
		Instruments.apply(c, scale);
		stopRuns.setThreshold(c.stopRunLots);
		if (rules != null) {
			rules.setInstrument(root, scale);
			rules.setMuted(!calibrated);
		}
	}

	/** Arms the measurement collector under any mode. */
	public void enableMeasurement() {
		// calibrated is left unchanged, so outside an unseeded AUTO setup this only collects data
		// for dayScales and measuredScale.
		if (cal == null) cal = new AutoCalibrator();
	}

	/** Daily re-measurements, one per completed trading day while measuring. */
	public List<Instruments.Scale> dayScales() {
		return dayScales;
	}

	/** The current measured scale, once the collector has enough data. */
	public Instruments.Scale measuredScale(String source) {
		// Returns null until the collector is ready, and always null when no collector is armed.
		return cal != null && cal.ready(now) ? cal.scale(source) : null;
	}

	public String root() {
		return root;
	}

	public Instruments.Scale scale() {
		return scale;
	}

	public boolean calibrated() {
		return calibrated;
	}

	public Instruments.Mode mode() {
		return mode;
	}

	public String calibrationStatus() {
		// Shows progress only while a collector is waiting to replace a provisional scale;
		// otherwise shows the active scale.
		return cal != null && !calibrated ? cal.progress(now) : scale.toString();
	}

	private void applyScale(Instruments.Scale xs) {
		scale = xs;
		calibrated = true;
		Instruments.apply(c, xs);
		stopRuns.setThreshold(c.stopRunLots);
		if (rules != null) {
			rules.setInstrument(root, xs);
			rules.setMuted(false);
		}
		// AUTO_SCALE is not in BOOK_DEPENDENT, so it is emitted even during a blackout.
		publish(Ev.of("AUTO_SCALE", 0, lastPrice, 0.0, now, now, "CALIBRATION",
			"root", root, "agg", xs.agg(), "passive", xs.passive(),
			"volume", xs.volume(), "dist", xs.dist(), "source", xs.source()));
	}

	/** Loads a rule set bound to this core's live state. */
	public RuleEngine loadRules(String json) {
		this.rules = RuleEngine.fromJson(json, new RuleEngine.Context() {
			@Override public int lastPrice() {
				return lastPrice;
			}
			@Override public Double vwap() {
				return day.vwap();
			}
			@Override public Integer vah() {
				return lastValue == null ? null : lastValue.vah();
			}
			@Override public Integer val() {
				return lastValue == null ? null : lastValue.val();
			}
			@Override public long now() {
				return now;
			}
			@Override public Integer bestBid() {
				return book.bestBid();
			}
			@Override public Integer bestAsk() {
				return book.bestAsk();
			}
		}, this::publish);
		rules.setInstrument(root, scale);
		rules.setMuted(!calibrated);
		return rules;
	}

	public void setFootprintListener(Consumer<FootprintBar> l) {
		this.footprintListener = l;
	}

	public long now() {
		return now;
	}

	public long eventCount() {
		return eventCount;
	}

	public int lastPrice() {
		return lastPrice;
	}

	public void setPriorDay(PriorDay pd) {
		this.priorDay = pd;
	}

	public PriorDay priorDay() {
		return priorDay;
	}

	public Profile.Value lastValue() {
		return lastValue;
	}

	public int largeOrdersTracked() {
		return largeOrders.tracked();
	}

	public int icebergZones() {
		return iceberg.zoneCount();
	}

	/** Disarms book-dependent emission; in-flight state is left to age and expire. */
	public void setQuality(boolean clean) {
		this.quality = clean;
	}

	public boolean quality() {
		return quality;
	}

	public long withheld() {
		return withheld;
	}

	private void publish(Ev e) {
		// Withheld events bump withheld instead of eventCount, and neither the sink nor the rules
		// see them.
		if (!quality && BOOK_DEPENDENT.contains(e.type())) {
			withheld++;
			return;
		}
		eventCount++;
		sink.accept(e);
		// Rules see an event only after the sink, so anything the rules publish in response
		// reaches the sink later.
		if (rules != null) rules.onEvent(e);
	}

	// ---- ingestion API (called by MBO feeds) ----

	/**
	 * Drives the clock to {@code now}; stamps that do not move forward are
	 * ignored, so engines never see time move backwards.
	 */
	public void time(long now) {
		// Stamps equal to the current time are dropped as well as earlier ones, so each engine's
		// time() runs at most once per distinct nanosecond.
		if (now <= this.now) return;
		this.now = now;
		// A measured scale replaces the provisional one before any engine is advanced, so expiries
		// and seals at this stamp already use the new thresholds. This only happens in AUTO with
		// no seed scale, because every other path leaves calibrated true.
		if (cal != null && !calibrated && cal.ready(now)) {
			applyScale(cal.scale("auto: first 6 hours of data"));
		}
		book.time(now);
		tape.time(now);
		clock.time(now);
		stopRuns.time(now);
		absorption.time(now);
		iceberg.time(now);
		if (rules != null) rules.time(now);
	}

	public void send(String id, boolean bid, int price, int size) {
		book.send(id, bid, price, size, now);
	}

	public void replace(String id, int price, int size) {
		book.replace(id, price, size, now);
	}

	public void cancel(String id) {
		book.cancel(id, now);
	}

	public void trade(int price, int size, boolean buyer, String aggId, String restId) {
		// Non-positive sizes return before any state changes, including the day roll and the last
		// price.
		if (size <= 0) return;
		// The bar clock is brought to this stamp before rollDay, so a bar closing here still reads
		// the old day's profile and cvd in barClosed, before they are cleared.
		clock.time(now);
		rollDay(now);
		lastPrice = price;
		if (cal != null) cal.print(price, now);
		// Only prints that carry a resting id reach the book; the others only feed tape, bars,
		// profile and the engines.
		if (restId != null && !restId.isEmpty()) book.fill(restId, size, now);
		tape.print(new Tape.Print(now, price, size, buyer, aggId, restId));
		clock.print(now, price, size, buyer);
		day.add(price, size, buyer);
		cvd += buyer ? size : -size;
		dayClose = price;

		// The stop-run engine runs first because its exhausted size feeds stop volume. The second
		// amount is passed only when the last print carried no aggressor id, and is 0 otherwise.
		long exhausted = stopRuns.trade(price, size, buyer, aggId, now);
		stopVolume.trade(price, buyer, exhausted, stopRuns.lastNoId() ? exhausted : 0, now);
		bookImbalance.trade(price, now);
		iceberg.trade(price, now);
		absorption.trade(price, now);
		largeOrders.trade(price, now);
		barContext.trade(price, now);
		if (rules != null) rules.trade(price, now);
	}

	/** Releases everything pending and closes the current bar (end of data). */
	public void end() {
		tape.end(now);
		FootprintBar open = clock.current();
		// The clock is pushed one nanosecond past the later of now and the bar's close, so the
		// open bar closes even when data stops before its scheduled end.
		if (open != null) clock.time(Math.max(now, open.closeNs) + 1);
		if (rules != null) rules.abort("OPEN_AT_END", now);
	}

	/** Trading date = the calendar day a session starting now belongs to. */
	private void rollDay(long now) {
		// now is epoch nanoseconds; ofEpochSecond normalizes the nano part into seconds.
		ZonedDateTime at = Instant.ofEpochSecond(0, now).atZone(c.sessionZone);
		// Prints at or after the session start carry the next calendar date. For example, Monday
		// 16:59 CT is Monday's session, and Monday 17:00 CT is Tuesday's.
		LocalDate td = at.toLocalTime().isBefore(c.sessionStart) ? at.toLocalDate() : at.toLocalDate().plusDays(1);
		if (td.equals(tradingDay)) return;
		// daily re-measurement: freeze yesterday's collector, start today's fresh
		if (cal != null) {
			// The first day has no prior day to freeze, and an unready collector yields no scale.
			// Only AUTO adopts the measurement; other modes just record it in dayScales.
			if (tradingDay != null && cal.ready(now)) {
				dayScales.add(cal.scale("measured " + tradingDay));
				if (mode == Instruments.Mode.AUTO) applyScale(cal.scale("auto: prior trading day"));
			}
			cal.dayRolled();
		}
		// The prior day is snapshotted before clear(). If the ending day had no prints, the
		// previous priorDay, or the one from setPriorDay, carries over.
		if (tradingDay != null && !day.empty()) {
			// This uses the same 0.70 fraction as the intraday levels in barClosed, so prior-day
			// and current value areas are comparable.
			Profile.Value v = day.value(0.70);
			priorDay = new PriorDay(day.high(), day.low(), dayClose,
				v.poc(), v.vah(), v.val(), v.vwap());
		}
		tradingDay = td;
		day.clear();
		cvd = 0;
		lastValue = null;
		barContext.newDay();
		// Levels are re-registered after newDay(), which runs first on every roll.
		if (priorDay != null) {
			barContext.level("PD_POC", priorDay.poc());
			barContext.level("PD_VAH", priorDay.vah());
			barContext.level("PD_VAL", priorDay.val());
			barContext.level("PD_HIGH", priorDay.high());
			barContext.level("PD_LOW", priorDay.low());
			barContext.level("PD_CLOSE", priorDay.close());
		}
	}

	private void aggOrder(Tape.AggOrder o) {
		sweep.order(o);
		if (cal != null) cal.aggressiveOrder(o.volume());
		// Sweep and the calibrator see every aggressive order; only BLOCK is gated by size.
		if (o.volume() < c.blockMinLots) return;
		// The numeric field is the volume capped at 100. The vwap is rounded to two decimals, for
		// example 1234.5678 becomes 1234.57.
		publish(Ev.of("BLOCK", o.side(), o.p0(), Math.min(100, o.volume()), o.lastNs(),
			o.sealedNs(), o.exactId() ? "EXACT_TAPE" : "ESTIMATED",
			"lots", o.volume(), "prints", o.prints(), "levels", o.levels(),
			"p1", o.p1(), "vwap", Math.round(o.vwap() * 100) / 100.0, "aggressor_id", o.id()));
	}

	private void barClosed(FootprintBar bar, long knownAt) {
		footprintListener.accept(bar);
		if (cal != null) cal.bar(bar.volume);
		// Footprint events are published before lastValue is refreshed, so rules they trigger
		// still see the previous bar's value area.
		for (Ev e : fp.onClose(bar, knownAt)) publish(e);
		// This may be null, so the value-area levels are only updated when it is not.
		lastValue = day.value(0.70);
		if (lastValue != null) {
			barContext.level("VWAP", (int) Math.round(lastValue.vwap()));
			barContext.level("POC", lastValue.poc());
			barContext.level("VAH", lastValue.vah());
			barContext.level("VAL", lastValue.val());
		}
		barContext.bar(new BarContextEngine.Bar(bar.closeNs, knownAt, bar.open, bar.high,
			bar.low, bar.close, cvd));
		bars.accept(new BarSummary(bar.closeNs, knownAt, bar.open, bar.high, bar.low, bar.close,
			bar.volume, bar.delta(), cvd, bar.poc(), bar.maxPrint, lastValue));
	}
}
