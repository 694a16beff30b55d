/*
 * Connects one chart instrument to a FlowCore engine. Order-by-order events (send, replace,
 * cancel), aggregated depth and trades go into the engine, and its events and bars come back out
 * as indicator lines, icon labels, popup and Telegram alerts, cross-chart messages and journal
 * rows. Data callbacks change plain fields on one thread and publish immutable lists through
 * volatile fields, which the screen-space painter reads through suppliers; a 300 ms Swing timer
 * repaints when viewDirty is set. Every callback first checks licensed(), so nothing runs until
 * initialize holds an allowed licence. stop() stops the timers, closes the writers and unregisters
 * the painter, the alert and the licence.
 */
package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.Ev;
import com.fenrerel.flowbook.core.FlowCore;
import com.fenrerel.flowbook.core.Instruments;
import com.fenrerel.flowbook.core.bars.FootprintBar;
import com.fenrerel.flowbook.core.book.L3Book;
import com.fenrerel.flowbook.core.io.CalibrationStore;
import com.fenrerel.flowbook.core.io.LineWriter;
import com.fenrerel.flowbook.core.profile.Profile;
import com.fenrerel.flowbook.core.rules.RuleEngine;
import com.fenrerel.flowbook.licensing.LicenseClient;
import com.fenrerel.flowbook.tools.OfflineReplay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterAdapter;
import velox.api.layer1.messages.Layer1ApiAlertSettingsMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertDeclarationMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.settings.StrategySettingsVersion;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModule;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.DepthDataListener;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.Indicator;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.OrdersListener;
import velox.api.layer1.simplified.SnapshotEndListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

@Layer1SimpleAttachable
@Layer1StrategyName("AK FlowBook BM - MBO")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public final class AkFlowBookMbo implements CustomModule, TradeDataListener, TimeListener, MarketByOrderDepthDataListener,
        DepthDataListener, SnapshotEndListener, HistoricalModeListener, CustomSettingsPanelProvider,
        OrdersListener {
    /**
     * Appears only in the log line written when licence acquisition fails; the load message and
     * the status panel use FlowCore.VERSION instead.
     */
    static final String VERSION = "0.7.3-lic3";
    private LicenseClient licence;
    /**
     * Generation captured once in initialize; licensed() treats any later change of
     * licence.generation() as the end of this session.
     */
    private long licenceGeneration;
    /**
     * Volatile because the painter suppliers and the Swing timers read it through licensed(), as
     * well as the data callbacks.
     */
    private volatile boolean licenceSession;
    private volatile boolean stopped;
    private String licenceFailure = "Licence unavailable";
    /**
     * Latches off: once the licence stops being allowed or its generation changes, licenceSession
     * becomes false and only initialize sets it true again. After a lapse every callback returns
     * early for the life of this instance until the chart is reloaded. Returns false before
     * acquisition, after a failed start and after stop().
     */
    private boolean licensed() {
        if (stopped || !licenceSession || licence == null) return false;
        if (licence.allowed() && licence.generation() == licenceGeneration) return true;
        licenceSession = false; return false;
    }
    /**
     * Builds the only panel shown while unlicensed. Activate and deactivate run asynchronously in
     * LicenseClient and re-enable their buttons through invokeLater, skipping the update once
     * stop() has run. Both buttons stay disabled when acquisition failed and licence is null.
     */
    private StrategyPanel licencePanel(){
        StrategyPanel p=panel("AK FlowBook licence");
        JLabel status=new JLabel(licence==null?licenceFailure:licence.status());
        JPasswordField key=new JPasswordField(30);
        key.setToolTipText("AKFB-XXXXX-XXXXX-XXXXX-XXXXX");
        javax.swing.JButton activate=new javax.swing.JButton("Activate / refresh");
        javax.swing.JButton deactivate=new javax.swing.JButton("Deactivate this computer");
        javax.swing.JButton reload=new javax.swing.JButton("Reload after activation");
        p.add(status); p.add(row("Licence key",key));
        p.add(note("Online activation binds this Windows user and computer. A signed lease lasts up to 7 days. The key is encrypted locally with Windows DPAPI."));
        p.add(activate); p.add(deactivate); p.add(reload);
        activate.setEnabled(licence!=null); deactivate.setEnabled(licence!=null);
        // The key is taken as a char array, copied into a String for the call, and then both the
        // array and the text field are cleared, so the field does not keep the key after the
        // click.
        activate.addActionListener(event->{ char[] chars=key.getPassword(); String value=new String(chars); java.util.Arrays.fill(chars,'\0'); key.setText(""); activate.setEnabled(false); deactivate.setEnabled(false); licence.activate(value,()->SwingUtilities.invokeLater(()->{ if(stopped) return; status.setText(licence.status()); activate.setEnabled(true); deactivate.setEnabled(true); })); });
        deactivate.addActionListener(event->{ activate.setEnabled(false); deactivate.setEnabled(false); licence.deactivate(()->SwingUtilities.invokeLater(()->{ if(stopped) return; status.setText(licence.status()); activate.setEnabled(true); deactivate.setEnabled(true); })); });
        // Reload is the way back after a lapse, because licensed() never turns true again without
        // a fresh initialize.
        reload.addActionListener(event->{ if(licence!=null&&licence.allowed()) api.reload(); });
        // The one-second ticker keeps the status text current and enables Reload only while the
        // licence is allowed. It goes into panelTimers so that the next panel build, and stop(),
        // can stop it.
        Timer ticker=new Timer(1_000,event->{status.setText(licence==null?licenceFailure:licence.status());reload.setEnabled(licence!=null&&licence.allowed());}); ticker.start(); panelTimers.add(ticker); return p;
    }
    /**
     * Base folder for calibration, rules, session journals, event logs, telegram.json and training
     * files, under the user's Documents folder.
     */
    private static final Path HOME = Paths.get(System.getProperty("user.home"), "Documents", "AK_FlowBook");
    private static final Path CALIBRATION = HOME.resolve("calibration.json");

    // ---- core & settings ----
    private Api api; private String alias; private FlowCore core; private Settings settings;
    /**
     * The four level curves and the SL/TP lines are drawn through line(); markers and setups carry
     * only icon labels.
     */
    private Indicator vwap, vah, val, poc, markers, setups, slLine, tpLine;
    // published views for the painter
    private static final int BAR_HISTORY = 600;
    /**
     * Mutable history used only on the data thread; painters only ever see the immutable copy in
     * closedView.
     */
    private final Deque<Snapshots.FpBar> closed = new ArrayDeque<>();
    private volatile List<Snapshots.FpBar> closedView = List.of();
    /**
     * closedView plus the forming bar, rebuilt on each snapshot.
     */
    private volatile List<Snapshots.FpBar> barsView = List.of();
    private volatile Snapshots.Ladder ladderView;
    private volatile long latestT;
    // MBP book: fallback ladder without MBO data and cross-check of the MBO book
    private final TreeMap<Integer, Integer> mbpBids = new TreeMap<>(), mbpAsks = new TreeMap<>();
    /**
     * depthSinceMbo counts depth updates since the last MBO event and is reset by send, replace
     * and cancel; mboStall uses it to tell a stalled MBO feed from a quiet market.
     */
    private long mboEvents, depthEvents, lastMboT, lastDepthT, depthSinceMbo;
    /**
     * pendingT holds the last timestamp until onTimestamp knows whether to journal it as an M row.
     * lastJournalT is the data time of the last row written, which suppresses duplicate markers.
     */
    private volatile String dataWarning; private volatile boolean viewDirty; private long pendingT, lastJournalT;
    private final FeedHealth health=new FeedHealth();
    // ---- latency instrumentation ----
    private final long[] lat = new long[0x4000]; private long latN;
    /**
     * Copy-on-write because the painter factory adds to it while the repaint timer iterates it.
     */
    private final List<Object> painters = new CopyOnWriteArrayList<>();
    private Layer1ApiUserMessageModifyScreenSpacePainter painterMessage;
    private Layer1ApiSoundAlertDeclarationMessage alertDeclaration;
    // rendered-overlay label cache
    private final LinkedHashMap<String, BufferedImage> labels = new LinkedHashMap<>(64, 0.75f, true);
    // iceberg label milestones (x1/x2/x3/x5)
    private final Map<String, Integer> iceSteps = new HashMap<>();
    // iceberg order tracks (polyline: price levels over event time) for the footprint painter
    private static final int MAX_TRACKS = 400;
    /**
     * Insertion-ordered, because accessOrder is left false, so the first key is always the oldest
     * track.
     */
    private final LinkedHashMap<String, TrackB> tracks = new LinkedHashMap<>();
    private volatile List<Snapshots.IceTrack> tracksView = List.of();
    private boolean tracksDirty;
    // setup outcome stats per rule, split into live and historical signals
    private final Map<String, Stats> stats = new TreeMap<>();
    /**
     * Entries are removed when the outcome arrives; the whole map is cleared past 5000 entries.
     */
    private final Map<String, Boolean> signalLive = new HashMap<>(); // signalId -> realtime flag
    // ---- journal + status ----
    private LineWriter journal, eventLog;
    private volatile String status = "starting", rulesStatus = "no rules";
    /**
     * lastSnapshotWall is a System.nanoTime value, so the snapshot throttle follows wall time and
     * not data time. drawnSignal is the signal whose SL/TP lines are currently drawn.
     */
    private long lastSnapshotWall; private volatile boolean realtime; private String drawnSignal;
    /**
     * timers live for the whole module; panelTimers belong to the latest settings panels only and
     * are stopped whenever panels are rebuilt.
     */
    private final List<Timer> timers = new ArrayList<>();
    private final List<Timer> panelTimers = new ArrayList<>();
    // DOM aggregation, own-order track, session summary, cross-asset bus,
    // Telegram alerter, replay trainer
    private final DomTracker dom = new DomTracker();
    private final OwnOrders own = new OwnOrders();
    private final SessionSummary summary = new SessionSummary();
    private volatile List<String> summaryView = List.of();
    /**
     * Filled by the CrossBus subscriber and drained only in onTimestamp, so summary and marker
     * updates stay on the data thread.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<CrossBus.Msg> crossIn = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private java.util.function.Consumer<CrossBus.Msg> crossSub;
    private TelegramAlerter telegram; private Trainer trainer;
    /**
     * pips is the instrument's price step, defaulting to 1.0 when InstrumentInfo gives none.
     * lastDayTotal is the day volume seen at the previous trade; a drop in it signals a new day.
     */
    private double pips = 1.0; private long lastDayTotal;

    // ---------------- lifecycle ----------------
    /** Applies a named preset; unknown names fall back to TRADING. */
    static void applyProfile(Settings s, String name) {
        // Any name other than "RESEARCH", including null, gives TRADING. The preset never touches
        // rulesPath, instrumentMode, the manual factors or the training values. Sweeps and
        // spoof-like pull labels are off in both presets. TRADING reproduces the Settings field
        // defaults.
        boolean r = "RESEARCH".equals(name);
        s.profile = r ? "RESEARCH" : "TRADING";
        s.journalSessions=true; s.journalGcOnly=!r; s.logEvents=true;
        s.showFootprint=r; s.showLadder=true; s.showLevels=true; s.showSummary=true;
        s.showCrossAsset=true; s.publishCrossAsset=true; s.showIcebergs=true;
        s.showBlocks=true; s.showSweeps=false; s.showAbsorption=r; s.showFootprintEvents=r;
        s.showStopRuns=true; s.showLargeOrders=false; s.showSetups=r; s.alertSetups=r; s.alertUnvalidated=r;
        s.showStopVolume=true; s.showBookImbalance=r; s.showBigDelta=true;
        s.blockLabelLots=100; s.iceLabelLots=75; s.stopLabelLots=100; s.absLabelLots=150;
        s.domLevels=500; s.domWidth=r?360:300; s.domMirror=true; s.domColTotal=true;
        s.domColVol=r; s.domColDelta=r; s.domColFlow=r; s.domColAbs=r;
        s.domHeader=r; s.domOwn=true; s.domFlags=true; s.domColorMode="SIZE"; s.domBarMode="ORDERS";
        s.domBackground=r?"PANEL":"HEATMAP"; s.domTextPx=8;
    }

    /**
     * Records elapsed nanoseconds since t0 into the ring without allocating, so it can run inside
     * every data callback.
     */
    private void lat(long t0){ lat[(int) (latN++ & 0x3fff)]=System.nanoTime()-t0; } // zero-alloc in callback

    @Override
    public void initialize(String alias, InstrumentInfo info, Api api, InitialState state) {
        this.api = api; this.alias = alias;
        // A zero or negative step from InstrumentInfo is ignored and the 1.0 default kept;
        // onOrderUpdated divides limit prices by this value.
        if (info != null && info.pips > 0) pips = info.pips;
        // With no stored settings the Settings field defaults apply, which equal the TRADING
        // preset.
        Settings saved = api.getSettings(Settings.class); settings = saved == null ? new Settings() : saved;
        // Acquire the licence before any data callback runs; a failure is logged and leaves the module inactive.
        try { licence = LicenseClient.acquire(); }
        catch (RuntimeException | LinkageError failure) {
            // Walks to the innermost cause, stopping on a self-referencing cause, so the panel
            // shows the root exception's simple class name.
            Throwable cause = failure; while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            licenceFailure = "Licence startup failed (" + cause.getClass().getSimpleName() + "). See Bookmap log.";
            // Returning here leaves licence and core null, so licensed() stays false and the
            // settings show only the licence panel with this message.
            Log.warn("AK licence initialization failed (" + VERSION + ")", new RuntimeException(failure)); return;
        }
        // A licence that is not allowed also returns before any indicator, engine, writer or
        // painter is created; stop() checks each of these for null.
        licenceGeneration = licence.generation(); licenceSession = licence.allowed(); if (!licenceSession) return;

        // indicators: one per curve
        vwap = line("AK FB VWAP", new Color(255, 200, 0)); poc = line("AK FB day POC", new Color(255, 120, 0));
        vah = line("AK FB VAH", new Color(120, 170, 255)); val = line("AK FB VAL", new Color(120, 170, 255));
        markers = api.registerIndicator("AK FB events", Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY);
        setups = api.registerIndicator("AK FB setups", Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY);
        slLine = line("AK FB setup SL", new Color(220, 60, 60));
        tpLine = line("AK FB setup TP", new Color(40, 180, 90));

        // The engine calls back into onEvent for detected events and onBar for bar summaries;
        // keep() receives each closed footprint bar.
        core = new FlowCore(new FlowCore.Config(), this::onEvent, this::onBar);
        core.setFootprintListener(this::keep);
        // The scale is chosen as follows: MANUAL builds one from the four manual factors; AUTO on
        // a non-GC root loads this root's entry from calibration.json; every other case passes
        // null and leaves the scale to FlowCore.
        Instruments.Mode mode = mode(); String root = Instruments.root(alias);
        Instruments.Scale scale = mode == Instruments.Mode.MANUAL ? new Instruments.Scale(settings.manualAgg, settings.manualPassive, settings.manualVolume, settings.manualDist, "manual")
                : mode == Instruments.Mode.AUTO && !Instruments.isGc(root) ? CalibrationStore.load(CALIBRATION, root) : null;
        core.setInstrument(alias, mode, scale);
        // Needs core to exist, since the parsed rules are installed into the engine.
        loadRules();

        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now());
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "GC Z4/x" becomes "GC_Z4_x" and the alias is usable in file names.
        String relativeName = alias.replaceAll("[^A-Za-z0-9._-]", "_");
        // Sessions are journaled only when enabled and, with the GC-only option on, only for a GC
        // root.
        if (settings.journalSessions && (!settings.journalGcOnly || Instruments.isGc(core.root()))) {
            journal = new LineWriter(HOME.resolve("sessions").resolve(relativeName + "_" + stamp + ".tsv.gz"), true, this::warn);
            Instruments.Scale used = core.scale(); journal.write(String.format(Locale.ROOT, "I\t0\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%s", alias, core.mode(), used.agg(), used.passive(), used.volume(), used.dist(), core.calibrated() ? 1 : 0, used.source().replace('\t', ' '))); // instrument scale as the header of the journal
            // The V row records the engine version, the hex hash of the settings serialised by
            // Gson and the rules path, so a journal can be matched to the configuration that
            // produced it.
            journal.write("V\t0\t" + FlowCore.VERSION + "\t" + Integer.toHexString(new com.google.gson.Gson().toJson(settings).hashCode()) + "\t" + settings.rulesPath.replace('\t', ' '));
        }
        if (settings.logEvents) eventLog = new LineWriter(HOME.resolve("events").resolve(relativeName + "_" + stamp + ".jsonl"), false, this::warn);

        telegram = new TelegramAlerter(HOME.resolve("telegram.json"), this::warn);
        // The first callback receives {direction, price}: a positive direction gives a LONG icon
        // at that price. The second receives the finished trade and labels its result and net R at
        // the last price.
        trainer = new Trainer(HOME.resolve("training").resolve(relativeName + "_" + stamp + ".jsonl"), alias, 1.0,
                entry -> markers.addIcon(entry[1], cachedLabel("AK TRAIN " + (entry[0] > 0 ? "LONG" : "SHORT"), entry[0] > 0 ? new Color(0, 110, 200) : new Color(200, 90, 0)), 0, 0),
                r -> markers.addIcon(core.lastPrice(), cachedLabel(String.format(Locale.ROOT, "AK TRAIN %s %+.1fR", r.result(), r.netR()), r.netR() > 0 ? new Color(0, 120, 70) : new Color(160, 40, 50)), 0, 0));
        // Messages from this same root are dropped so a chart never echoes its own events. Only
        // queueing happens here; onTimestamp does the actual work.
        crossSub = m -> { if (licensed() && !m.root().equals(core.root()))
                crossIn.add(m); }; // folded into the session summary from the bookmap thread
        CrossBus.subscribe(crossSub);

        // Each painter reads every view through a supplier, so a repaint always sees the latest
        // published list. The licence is checked on each read, so after a lapse it shows empty
        // views and the inactive-licence text. A painter that fails to build is replaced by an
        // empty adapter and a warning.
        painterMessage = Layer1ApiUserMessageModifyScreenSpacePainter.builder(AkFlowBookMbo.class, "AK FB footprint+ladder " + alias)
                .setScreenSpacePainterFactory((a, s, f) -> {
                    try {
                        FlowPainter fp = new FlowPainter(f,
                                () -> licensed() && settings.showFootprint ? barsView : List.of(),
                                () -> licensed() && settings.showLadder ? ladderView : null,
                                () -> latestT,
                                () -> licensed() && settings.showIcebergs ? tracksView : List.of(),
                                () -> licensed() ? dataWarning : "AK FlowBook: licence inactive - open add-on settings",
                                () -> new DomStyle(settings.domWidth, settings.domMirror, settings.domColorMode,
                                        settings.domBarMode, settings.domColTotal, settings.domColVol,
                                        settings.domColDelta, settings.domColFlow, settings.domColAbs,
                                        settings.domHeader, settings.domOwn, settings.domFlags, settings.domTextPx,
                                        "HEATMAP".equals(settings.domBackground)),
                                () -> licensed() && settings.showSummary ? summaryView : List.of());
                        painters.add(fp); return fp;
                    } catch (RuntimeException x) { warn("painter disabled: " + x); return new ScreenSpacePainterAdapter() {};
                    }
                })
                .setAliasFilter(new AliasFilter() { public boolean isDisplayedForAlias(String a) { return a.equals(alias); } })
                .setIsAdd(true).build();
        // A failed registration leaves the data processing running and only records a warning.
        try { api.sendUserMessage(painterMessage); } catch (RuntimeException x) { warn("painter registration failed: " + x); }

        // ~3 Hz repaint when the views changed or the licence is no longer valid
        Timer repaint = new Timer(300, e -> { if (viewDirty || !licensed()) { viewDirty = false; for (Object o : painters) if (o instanceof FlowPainter painter) painter.refresh(); } });
        repaint.start(); timers.add(repaint);

        // Declares a popup-only alert for this alias; setup() later refers to its id when sending
        // alerts.
        alertDeclaration = Layer1ApiSoundAlertDeclarationMessage.builder().setTriggerDescription("AK FlowBook setup")
                .setSource(AkFlowBookMbo.class).setPopupAllowed(true).setSoundAllowed(false).setAliasMatcher(a -> a.equals(alias)).build();
        try { api.sendUserMessage(alertDeclaration);
              api.sendUserMessage(Layer1ApiAlertSettingsMessage.builder().setDeclarationId(alertDeclaration.id).setPopup(true).setSound(false).setSource(AkFlowBookMbo.class).build());
        } catch (RuntimeException x) { warn("alert declaration failed: " + x); }
        status = "loaded"; Log.info("AK FlowBook BM " + FlowCore.VERSION + " loaded for " + alias + " | " + rulesStatus);
    }

    /**
     * If the rules file is missing, its folder is created and the bundled default is copied in;
     * when that resource is absent no file appears and the read fails. Any failure leaves the
     * previous rules in the engine and sets the "RULES NOT LOADED" status shown in the status
     * panel.
     */
    private void loadRules() {
        try {
            Path file = Paths.get(settings.rulesPath);
            if (!Files.exists(file)) { Files.createDirectories(file.getParent());
                try (InputStream in = AkFlowBookMbo.class.getResourceAsStream("/ak-default-rules.json")) { if (in != null) Files.copy(in, file); } }
            RuleEngine engine = core.loadRules(Files.readString(file, StandardCharsets.UTF_8));
            // Example status: "12 rules from rules.json (cost 1 tick)".
            rulesStatus = engine.ruleNames().size() + " rules from " + file.getFileName() + " (cost " + engine.costTicks() + " tick)";
        } catch (Exception x) { rulesStatus = "RULES NOT LOADED: " + x.getMessage(); warn(rulesStatus); }
    }

    /**
     * Registers a primary-chart indicator drawn as a short-dashed line in the given colour.
     */
    private Indicator line(String name, Color color) {
        Indicator i = api.registerIndicator(name, Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY);
        i.setColor(color); i.setLineStyle(velox.api.layer1.simplified.LineStyle.SHORT_DASH); return i;
    }

    /**
     * The status panel shows only the latest warning; each new one overwrites it.
     */
    private void warn(String s) { status = s; Log.warn("AK FB: " + s); }

    // ---------------- data listeners (Bookmap thread) ----------------
    @Override public void onTimestamp(long t) {
        if(!licensed()) return;
        // A timestamp is journaled as an M row only when a different timestamp follows and no
        // other row was written at that time. For example, after 100 with no data and then 200,
        // the row "M 100" is written; if a trade at 100 set lastJournalT to 100, the marker is
        // skipped.
        if (journal != null && pendingT != 0 && t != pendingT && pendingT != lastJournalT) journal.write("M\t" + pendingT);
        pendingT = t; // the time marker is journaled only once data followed it
        long t0 = System.nanoTime();
        core.time(t); latestT = t; health.data(t);
        // The MBO book is compared with the aggregated book only when both feeds have delivered
        // data and FeedHealth says a sample is due.
        if (depthEvents > 0 && mboEvents > 0 && health.dueSample(t)) bookMatch(t);
        // Only when evaluate returns a state does the engine's quality flag change (true only for
        // READY) and a Q row get written with the match ratio to four decimals.
        FeedHealth.State healthState = health.evaluate(t, mboStall());
        if (healthState != null) {
            core.setQuality(healthState == FeedHealth.State.READY);
            if (journal != null) {
                lastJournalT = t;
                journal.write("Q\t" + t + "\t" + healthState + "\t" + String.format(Locale.ROOT, "%.4f", health.match()) + "\t" + health.reason().replace('\t', ' '));
            }
            if (healthState == FeedHealth.State.DEGRADED) warn("feed DEGRADED: " + health.reason() + " - book-dependent events withheld");
        }
        // The latency sample covers the engine and health work only; cross-bus handling and the
        // snapshot come after it.
        lat(t0);
        // cross-asset events from other AK charts (non-blocking)
        CrossBus.Msg m; while ((m = crossIn.poll()) != null) {
            // The message time is in epoch nanoseconds and is shown as HH:mm:ss in UTC.
            String msg = m.root() + " " + m.text() + " " + DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(0, m.timeNs()));
            summary.cross(msg);
            // The icon goes at the last traded price; before the first trade there is no price to
            // put it at.
            if (settings.showCrossAsset && core.lastPrice() != 0)
                markers.addIcon(core.lastPrice(), cachedLabel("AK " + m.root() + " " + m.text(), m.side() > 0 ? new Color(30, 100, 140) : new Color(140, 60, 100)), 0, 0);
        }
        // snapshot the volatile views for the painter (<=7 Hz)
        long n = System.nanoTime(); if (n - lastSnapshotWall >= 150_000_000L) snapshot(t, n);
    }

    /**
     * Returns the data-time gap in nanoseconds between the last depth update and the last MBO
     * event, but only after 50 or more depth updates with no MBO event in between; otherwise 0.
     * Example: last MBO at 10 s and last depth at 45 s with 80 depth updates since gives 35e9,
     * which snapshot reports as "MBO STALLED 35 s".
     */
    private long mboStall() { return mboEvents > 0 && depthSinceMbo >= 50 ? lastDepthT - lastMboT : 0; }

    /**
     * Compares up to 20 best bids (highest first) and 20 best asks (lowest first) of the
     * aggregated book with the MBO book's level totals. A level counts only on exact equality and
     * a level missing from the MBO book counts as unmatched, so 38 equal levels out of 40 give a
     * 38/40 sample.
     */
    private void bookMatch(long t) {
        int checked = 0; int matched = 0; int levels = 0;
        for (Map.Entry<Integer, Integer> e : mbpBids.descendingMap().entrySet()) {
            if (levels++ >= 20) break; checked++;
            L3Book.Level mine = core.book.level(true, e.getKey()); if (mine != null && mine.total == e.getValue()) matched++;
        }
        levels = 0;
        for (Map.Entry<Integer, Integer> e : mbpAsks.entrySet()) {
            if (levels++ >= 20) break; checked++;
            L3Book.Level mine = core.book.level(false, e.getKey()); if (mine != null && mine.total == e.getValue()) matched++;
        }
        health.sample(t, matched, checked);
    }

    /**
     * Publishes fresh immutable views for the painter and sets viewDirty so the repaint timer
     * picks them up. The warning takes the first condition that holds, in this order: no MBO data
     * (at least 500 depth updates and no MBO event), a stall over 30 s, DEGRADED, WARMUP;
     * otherwise null.
     */
    private void snapshot(long t, long wall) {
        if (!licensed()) return;
        lastSnapshotWall = wall; viewDirty = true;
        boolean missingMbo = mboEvents == 0 && depthEvents >= 500; long stall = mboStall();
        // live health overrides any stale warning: the strongest condition wins
        dataWarning = missingMbo ? "AK: NO MBO DATA in this feed - DOM from aggregated depth; icebergs, stop runs, STOPVOL, OBI, big orders and blocks are OFF"
                : stall > 30_000_000_000L ? "AK: MBO STALLED " + (stall / 1_000_000_000L) + " s (depth still updating) - order-level events and the DOM are stale"
                : health.state() == FeedHealth.State.DEGRADED ? "AK: FEED DEGRADED (" + health.reason() + ") - icebergs, stops, OBI, big orders withheld"
                : health.state() == FeedHealth.State.WARMUP ? "AK: WARMING UP (" + health.reason() + ") - book-dependent signals start when the book is complete"
                : null;
        // Without MBO data the ladder is built from the aggregated book. Either way it shows half
        // of domLevels per side, at least 5: 500 gives 250, and 6 gives 5. The second threshold is
        // 50 times the passive scale, rounded and at least 1, so a passive factor of 0.5 gives 25.
        ladderView = missingMbo ? Snapshots.mbpLadder(mbpBids, mbpAsks, t, Math.max(5, settings.domLevels / 2))
                : dom.build(core.book, core.day, t, Math.max(5, settings.domLevels / 2),
                Math.max(1, Math.round(50 * core.scale().passive())), own.snapshot(core.book));
        if (settings.showSummary) summaryView = List.copyOf(summary.lines(core.root(), this::px));
        // The forming bar is appended to a new list, so closedView itself is never changed.
        FootprintBar open = core.clock.current(); // forming bar appended to the closed history
        if (open != null && !open.empty()) { ArrayList<Snapshots.FpBar> l = new ArrayList<>(closedView); l.add(Snapshots.bar(open)); barsView = List.copyOf(l); }
        else barsView = closedView;
        // Tracks are turned into parallel time and price arrays only when an event changed them
        // since the last snapshot.
        if (tracksDirty) { tracksDirty = false; ArrayList<Snapshots.IceTrack> l = new ArrayList<>(tracks.size());
            for (TrackB x : tracks.values()) { long[] tt = new long[x.seg.size()]; int[] pt = new int[x.seg.size()];
                for (int i = 0; i < tt.length; i++) { tt[i] = x.seg.get(i)[0]; pt[i] = (int) x.seg.get(i)[1]; }
                l.add(new Snapshots.IceTrack(x.bid, tt, pt, x.end, x.executed, x.moves)); }
            tracksView = List.copyOf(l); }
    }

    /**
     * A size of zero or less removes the level. lastDepthT uses the engine's data time, which
     * mboStall compares with lastMboT.
     */
    @Override public void onDepth(boolean isBid, int price, int size) { if(!licensed()) return; depthEvents++; depthSinceMbo++; lastDepthT=core.now();
        // MBP book: fallback ladder without MBO data and cross-check of the MBO book
        TreeMap<Integer, Integer> side = isBid ? mbpBids : mbpAsks; if (size <= 0) side.remove(price); else side.put(price, size);
    }

    /**
     * Each MBO callback resets depthSinceMbo, stamps lastMboT and journals one row: S with order
     * id, side (1 for bid), price and size; R with old id, price and size; C with id, all at the
     * engine's current time.
     */
    @Override public void send(String orderId, boolean isBid, int price, int size) { if(!licensed()) return; long t0 = System.nanoTime(); mboEvents++; depthSinceMbo=0; lastMboT=core.now(); core.send(orderId, isBid, price, size); lat(t0); if (journal != null) { lastJournalT=core.now(); journal.write("S\t" + core.now() + "\t" + orderId + "\t" + (isBid ? 1 : 0) + "\t" + price + "\t" + size); } }
    @Override public void replace(String oldOrderId, int price, int size) { if(!licensed()) return; long t0 = System.nanoTime(); mboEvents++; depthSinceMbo=0; lastMboT=core.now(); core.replace(oldOrderId, price, size); lat(t0); if (journal != null) { lastJournalT=core.now(); journal.write("R\t" + core.now() + "\t" + oldOrderId + "\t" + price + "\t" + size); } }
    @Override public void cancel(String orderId) { if(!licensed()) return; long t0 = System.nanoTime(); mboEvents++; depthSinceMbo=0; lastMboT=core.now(); core.cancel(orderId); lat(t0); if (journal != null) { lastJournalT=core.now(); journal.write("C\t" + core.now() + "\t" + orderId); } }

    @Override public void onTrade(double price, int size, TradeInfo info) {
        if(!licensed()) return;
        // Prices arrive in ticks; prints more than 1e-6 away from a whole tick and OTC prints are
        // dropped before any state is changed.
        if (info == null || info.isOtc || Math.abs(price - Math.rint(price)) > 1e-6) return; // whole-tick, non-OTC prints only
        int tick = (int) Math.round(price); long t0 = System.nanoTime();
        core.trade(tick, size, info.isBidAggressor, info.aggressorOrderId, info.passiveOrderId);
        // The flag tells FeedHealth whether the print came without an aggressor order id.
        health.print(core.now(), size, info.aggressorOrderId == null || info.aggressorOrderId.isEmpty()); lat(t0);
        // A fall in the engine's day volume means its day profile restarted, so the session
        // summary is reset too; for example 12000 followed by 300 resets it.
        long dayTotal = core.day.total(); if (dayTotal < lastDayTotal) summary.reset(); lastDayTotal = dayTotal; // daily-bin reset
        dom.trade(tick, size, core.now()); own.trade(tick, size, info.isBidAggressor); summary.trade(tick, size);
        trainer.trade(tick, core.now());
        // The T row holds time, tick, size, aggressor side (1 for buyer) and both order ids, with
        // empty text for a missing id.
        if (journal != null) { lastJournalT=core.now(); journal.write("T\t" + core.now() + "\t" + tick + "\t" + size + "\t" + (info.isBidAggressor ? 1 : 0) + "\t" + nz(info.aggressorOrderId) + "\t" + nz(info.passiveOrderId)); }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * The E row marks where the initial book snapshot ended in the journal.
     */
    @Override public void onSnapshotEnd() { if(!licensed()) return; health.snapshotEnd(); if (journal != null) { lastJournalT=core.now(); journal.write("E\t" + core.now()); } }
    /**
     * Flips once from history to live data; events after this point count as live and may raise
     * popup alerts. The immediate snapshot shows the live state without waiting for the throttle.
     */
    @Override public void onRealtimeStart() { if(!licensed()) return; realtime = true; snapshot(core.now(), System.nanoTime()); }

    // ---------------- engine callbacks ----------------
    private void onBar(FlowCore.BarSummary summary) {
        if(!licensed()) return;
        Profile.Value day = summary.day();
        if (day != null && settings.showLevels) { vwap.addPoint(day.vwap()); poc.addPoint(day.poc()); vah.addPoint(day.vah()); val.addPoint(day.val()); }
        this.summary.cvd(summary.cvd());
    }

    /**
     * The event log line gets "historical" inserted as its first JSON key by replacing the first
     * brace. The summary threshold is iceLabelLots times the volume scale, at least 1 (75 at scale
     * 1.0). ICE and ICE_MOVE both extend the track and may be labelled. AUTO_SCALE saves the new
     * scale with the event's knowledge time, and a save failure becomes a warning.
     */
    private void onEvent(Ev event) {
        if(!licensed()) return;
        if (eventLog != null) eventLog.write(OfflineReplay.evJson(event).replaceFirst("\\{", "{\"historical\":" + !realtime + ","));
        summary.event(event, Math.max(1, Math.round(settings.iceLabelLots * core.scale().volume())));
        share(event);
        switch (event.type()) {
            case "SETUP"     -> setup(event);
            case "ENTRY"     -> entry(event);
            case "OUTCOME"   -> outcome(event);
            case "ICE", "ICE_MOVE" -> { iceTrack(event); marker(event); }
            case "AUTO_SCALE" -> { try { CalibrationStore.save(CALIBRATION, core.root(), core.scale(), Instant.ofEpochSecond(0, event.knownAtNs()).toString()); Log.info("AK FlowBook " + alias + " calibrated: " + core.scale()); } catch (IllegalStateException x) { warn(x.getMessage()); } }
            default -> marker(event);
        }
    }

    /** Shares major events with other charts and sends them to Telegram. */
    private void share(Ev event) {
        if(!licensed()) return;
        String message = switch (event.type()) {
            case "STOP_RUN" -> num(event,"lots") >= settings.stopLabelLots * core.scale().agg() ? "STOP RUN " + (event.side() > 0 ? "BUY " : "SELL ") + event.fields().get("lots") + " lots" : null;
            case "STOP_VOL" -> "STOP VOLUME " + (event.side() > 0 ? "BUY " : "SELL ") + event.fields().get("value");
            case "DB2" -> "BIG DELTA " + String.format(Locale.ROOT, "%+d", (long) num(event,"delta"));
            case "BOOK_IMB" -> "BOOK IMBALANCE " + (event.side() > 0 ? "BID " : "ASK ") + Math.round(100 * Math.abs(num(event,"imb"))) + "% (fade)";
            case "ICE" -> ("FINAL".equals(event.fields().get("life")) || "CANCELED".equals(event.fields().get("life")))
                    && num(event,"executed") >= 2 * settings.iceLabelLots * core.scale().volume()
                    ? "ICEBERG " + (event.side() > 0 ? "BID " : "ASK ") + (long) num(event,"executed") + " lots " + String.valueOf(event.fields().get("life")).toLowerCase(Locale.ROOT) : null;
            default -> null;
        };
        if (message == null || event.type().equals("BOOK_IMB") && !settings.alertUnvalidated) return;
        if (settings.publishCrossAsset && !event.type().equals("ICE") && !event.type().equals("BOOK_IMB"))
            CrossBus.publish(new CrossBus.Msg(core.root(), event.type(), event.side(),
                    message.replace("STOP RUN", "SR").replace("STOP VOLUME", "STOPVOL").replace("BIG DELTA", "DELTA"), event.knownAtNs()));
        telegram.send(event.type(), "AK " + alias + " | " + message + " @ " + px(event.priceTicks()) + " | " + utc(event.knownAtNs()), realtime, event.knownAtNs());
    }

    /**
     * Turns a tick count into price text using the instrument's step.
     */
    private String px(int ticks) { return PriceText.format(ticks, pips); }

    /**
     * Formats epoch nanoseconds as a UTC date and time with a " UTC" suffix.
     */
    private static String utc(long ns) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochSecond(0, ns)) + " UTC";
    }

    /**
     * Only limit orders on this chart's alias are tracked. The limit price becomes ticks by
     * dividing by pips and rounding, so 2345.3 at a 0.1 step gives 23453. An order counts as
     * working only while its status is active and not pending cancel.
     */
    @Override public void onOrderUpdated(OrderInfoUpdate u) {
        if(!licensed()) return;
        if (u == null || !alias.equals(u.instrumentAlias) || u.type != OrderType.LMT || pips <= 0) return;
        own.update(u.orderId, u.isBuy, (int) Math.round(u.limitPrice / pips), u.unfilled,
                u.status != null && u.status.isActive() && u.status != OrderStatus.PENDING_CANCEL);
    }

    @Override public void onOrderExecuted(ExecutionInfo exec) { if(!licensed()) return; }

    /**
     * Picks the label text for each event type. Block and stop-run thresholds scale by the
     * aggressive factor; iceberg and absorption thresholds scale by the volume factor. Footprint
     * imbalances need at least 3 levels. A null text adds no icon; otherwise the icon is green for
     * buy side and red for sell side.
     */
    private void marker(Ev ev) {
        if(!licensed()) return;
        String text = switch (ev.type()) {
            case "BLOCK"       -> settings.showBlocks && num(ev,"lots") >= settings.blockLabelLots * core.scale().agg() ? "BLK " + ev.fields().get("lots") + (ev.side() > 0 ? " B" : " S") : null;
            case "ICE"         -> settings.showIcebergs ? iceLabel(ev) : null;
            case "ICE_MOVE"    -> settings.showIcebergs && num(ev,"executed") >= settings.iceLabelLots * core.scale().volume()
                    ? "ICE MOV " + ev.fields().get("executed") + (Boolean.TRUE.equals(ev.fields().get("toward")) ? " >>" : " <<") : null;
            case "ICE_HELD"    -> settings.showIcebergs && num(ev,"executed") >= settings.iceLabelLots * core.scale().volume() ? "ICE HELD " + ev.fields().get("executed") : null;
            case "ICE_BREAK"   -> settings.showIcebergs && num(ev,"executed") >= settings.iceLabelLots * core.scale().volume() ? "ICE BRK " + ev.fields().get("executed") : null;
            case "ABS"         -> settings.showAbsorption && num(ev,"lots") >= settings.absLabelLots * core.scale().volume() ? "ABS " + ev.fields().get("lots") : null;
            case "DB2"                -> settings.showBigDelta ? "DELTA " + (ev.side()>0?"+":"") + ev.fields().get("delta") : null;
            case "SWEEP"       -> settings.showSweeps ? "SWP " + ev.fields().get("lots") : null;
            case "STOP_RUN"    -> settings.showStopRuns && num(ev,"lots") >= settings.stopLabelLots * core.scale().agg() ? "SR " + ev.fields().get("lots") : null;
            case "STOP_VOL"    -> settings.showStopVolume ? "STOPVOL " + ev.fields().get("value") + (ev.side() > 0 ? " B" : " S") : null;
            case "BOOK_IMB"    -> settings.showBookImbalance ? "OBI " + (ev.side() > 0 ? "BID " : "ASK ") + Math.round(100 * Math.abs(num(ev,"imb"))) + "%" : null;
            case "BIG_PULL"    -> settings.showLargeOrders && Boolean.TRUE.equals(ev.fields().get("spoof_like")) ? "PULL " + ev.fields().get("lots") : null;
            case "IMB2"                -> settings.showFootprintEvents && num(ev,"levels") >= 3 ? "IMB" + ev.fields().get("levels") : null;
            case "ABS2"                -> settings.showFootprintEvents ? "ABS2" : null;
            case "EXH2"                -> settings.showFootprintEvents ? "EXH" : null;
            case "CVD_DIV"             -> settings.showFootprintEvents ? "CVD DIV" : null;
            default -> null;
        };
        if (text != null) markers.addIcon(ev.priceTicks(), cachedLabel("AK " + text, ev.side() > 0 ? new Color(0, 140, 85) : new Color(190, 55, 65)), 0, 0);
    }

    /** Marks a setup, remembers whether it fired in realtime and sends its alerts;
     *  the popup alert fires only in realtime (never while the chart back-calculates history). */
    private void setup(Ev ev) {
        if(!licensed()) return;
        String rule = String.valueOf(ev.fields().get("rule"));
        signalLive.put(String.valueOf(ev.fields().get("signal_id")), realtime);
        if (signalLive.size() > 5000) signalLive.clear();
        if (settings.showSetups) {
            setups.addIcon(ev.priceTicks(), cachedLabel("AK " + rule + (ev.side() > 0 ? " LONG" : " SHORT"), ev.side() > 0 ? new Color(0, 110, 200) : new Color(200, 90, 0)), 0, 0);
        }
        if (settings.alertUnvalidated) telegram.send("SETUP", "AK " + alias + " | SETUP " + rule + (ev.side() > 0 ? " LONG" : " SHORT") + " @ " + px(ev.priceTicks()) + " | " + utc(ev.knownAtNs()), realtime, ev.knownAtNs());
        if (realtime && settings.alertSetups) {
            String text = "AK " + rule + (ev.side() > 0 ? " LONG " : " SHORT ") + alias + " @ " + px(ev.priceTicks()) + " | " + ev.fields().get("evidence");
            try {
                api.sendUserMessage(Layer1ApiSoundAlertMessage.builder().setAlias(alias).setTextInfo(text)
                        .setAdditionalInfo("AK FlowBook").setShowPopup(true).setAlertDeclarationId(alertDeclaration.id)
                        .setSource(AkFlowBookMbo.class).build());
            } catch (RuntimeException x) { warn("alert failed: " + x.getMessage()); }
        }
    }

    /**
     * Adds one SL and one TP point; outcome() ends both lines with NaN points when this signal
     * finishes.
     */
    private void entry(Ev ev) {
        if(!licensed()) return;
        if (!settings.showSetups) return;
        slLine.addPoint(num(ev,"stop")); tpLine.addPoint(num(ev,"target"));
        drawnSignal = String.valueOf(ev.fields().get("signal_id"));
    }

    /**
     * The lines are ended even for unscored outcomes, but only scored ones reach the stats. A
     * missing live flag counts as HIST. Results other than TARGET and STOP count as time exits.
     */
    private void outcome(Ev ev) {
        if(!licensed()) return;
        String sid = String.valueOf(ev.fields().get("signal_id")), rule = String.valueOf(ev.fields().get("rule")),
                res = String.valueOf(ev.fields().get("result"));
        if (sid.equals(drawnSignal)) { slLine.addPoint(Double.NaN); tpLine.addPoint(Double.NaN); drawnSignal = null; } // gap the lines
        Boolean live = signalLive.remove(sid);
        if (!Boolean.TRUE.equals(ev.fields().get("scored"))) return;
        double net = ((Number) ev.fields().get("net_r")).doubleValue();
        synchronized (stats) { Stats s = stats.computeIfAbsent((Boolean.TRUE.equals(live) ? "LIVE " : "HIST ") + rule, k -> new Stats());
            s.n++; s.net += net; if (res.equals("TARGET")) s.tp++; else if (res.equals("STOP")) s.sl++; else s.to++; }
        if (settings.showSetups) {
            String label = res.equals("TARGET") ? "TP" : res.equals("STOP") ? "SL" : "TIME";
            setups.addIcon(ev.priceTicks(), cachedLabel(String.format(Locale.ROOT, "AK %s %+.1fR", label, net),
                    res.equals("TARGET") ? new Color(0, 120, 70) : res.equals("STOP") ? new Color(160, 40, 50) : Color.DARK_GRAY), 0, 0);
        }
    }

    /**
     * A missing or non-numeric field reads as 0, so a threshold check on it simply fails.
     */
    private static double num(Ev ev, String key) { Object v = ev.fields().get(key); return v instanceof Number n ? n.doubleValue() : 0; }

    /** Labels an active iceberg only when its executed size first reaches the
     *  x1/x2/x3/x5 milestones of the label threshold. */
    private String iceLabel(Ev ev) {
        Object life = ev.fields().get("life");
        if (!"UPDATED".equals(life) && !"DETECTED".equals(life)) return null;
        long lots = (long) num(ev, "executed"); String orderId = String.valueOf(ev.fields().get("order_id"));
        long m = Math.max(1, Math.round(settings.iceLabelLots * core.scale().volume()));
        int step = lots >= 5 * m ? 4 : lots >= 3 * m ? 3 : lots >= 2 * m ? 2 : lots >= m ? 1 : 0;
        if (step == 0 || iceSteps.getOrDefault(orderId, 0) >= step) return null;
        iceSteps.put(orderId, step); if (iceSteps.size() > 5000) iceSteps.clear();
        return "ICE " + lots;
    }

    /** Builds the iceberg order tracks for the footprint painter from the event stream.
     *  Callback thread only. */
    private void iceTrack(Ev ev) {
        if(!licensed()) return;
        String orderId = String.valueOf(ev.fields().get("order_id"));
        long lots = (long) num(ev, "executed");
        long m = Math.max(1, Math.round(settings.iceLabelLots * core.scale().volume()));
        TrackB track = tracks.get(orderId);
        if (ev.type().equals("ICE_MOVE")) { if (track != null && track.end < 0) {
            track.seg.add(new long[]{ev.knownAtNs(), ev.priceTicks()}); track.moves = (int) num(ev, "moves"); track.executed = lots; tracksDirty = true; } return; }
        Object life = ev.fields().get("life");
        if ("FINAL".equals(life) || "CANCELED".equals(life)) { if (track != null) { track.end = ev.knownAtNs(); track.executed = lots; tracksDirty = true; } return; }
        if (track == null) { if (lots < m) return;
            track = new TrackB(ev.side() > 0); track.seg.add(new long[]{ev.knownAtNs(), ev.priceTicks()});
            tracks.put(orderId, track); if (tracks.size() > MAX_TRACKS) tracks.remove(tracks.keySet().iterator().next()); }
        track.executed = lots; track.moves = (int) num(ev, "moves"); tracksDirty = true;
    }

    /**
     * The full immutable copy is rebuilt on each closed bar, at most 600 elements, so painters
     * never see the deque while it changes.
     */
    private void keep(FootprintBar bar) { if(!licensed()) return; closed.addLast(Snapshots.bar(bar)); while (closed.size() > BAR_HISTORY) closed.removeFirst(); closedView = List.copyOf(closed); }

    /**
     * The key is the text followed by the colour's RGB integer. The LRU order means the least
     * recently used label goes first once there are more than 512.
     */
    private BufferedImage cachedLabel(String s, Color c) {
        String key = s + c.getRGB(); BufferedImage img = labels.get(key);
        if (img == null) { img = label(s, c); labels.put(key, img); if (labels.size() > 512) labels.remove(labels.keySet().iterator().next()); }
        return img;
    }

    /**
     * A 1x1 probe image measures the text; the label is the text width plus 8 px by the line
     * height plus 2 px, a rounded rectangle with white text drawn 4 px in from the left and
     * bottom.
     */
    private static BufferedImage label(String s, Color c) {
        Font f = new Font("SansSerif", Font.BOLD, 10);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(); probe.setFont(f);
        int w = probe.getFontMetrics().stringWidth(s) + 8, h = probe.getFontMetrics().getHeight() + 2; probe.dispose();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics(); g.setColor(c); g.fillRoundRect(0, 0, w, h, 6, 6);
        g.setColor(Color.WHITE); g.setFont(f); g.drawString(s, 4, h - 4); g.dispose(); return img;
    }

    // ---------------- UI ----------------
    // Without a valid licence only the licence panel is shown, so activation stays reachable.
    @Override public StrategyPanel[] getCustomSettingsPanels() { if(!licensed()){ for(Timer t:panelTimers) t.stop(); panelTimers.clear(); return new StrategyPanel[]{licencePanel()}; }
        // ---- Profile ----
        StrategyPanel profilePanel = panel("Profile");
        JComboBox<String> profileChoice = new JComboBox<>(new String[]{"TRADING", "RESEARCH"});
        profileChoice.setSelectedItem("RESEARCH".equals(settings.profile) ? "RESEARCH" : "TRADING");
        JButton profileApply = new JButton("Apply");
        // Applying a preset saves it and reloads the module, because the preset changes journal
        // and logging options that initialize reads only once.
        profileApply.addActionListener(e -> { applyProfile(settings, String.valueOf(profileChoice.getSelectedItem())); save(); api.reload(); });
        JPanel profileRow = new JPanel(new BorderLayout(6, 0)); profileRow.add(profileChoice, BorderLayout.CENTER); profileRow.add(profileApply, BorderLayout.EAST);
        profilePanel.add(row("Now: " + settings.profile, profileRow));
        profilePanel.add(note("TRADING: clean chart, DOM over the heatmap, validated events only, GC journal. RESEARCH: everything on, all instruments journaled. Editing an option below = CUSTOM."));
        // ---- Status ----
        StrategyPanel statusPanel = panel("AK FlowBook BM " + FlowCore.VERSION + " - status");
        JLabel statusLines = new JLabel(), instrumentLine = new JLabel(), counters = new JLabel(), stats = new JLabel();
        statusPanel.add(statusLines); statusPanel.add(instrumentLine); statusPanel.add(counters); statusPanel.add(stats);
        // Runs once a second on the Swing thread, reading engine counters and health state that
        // the data thread updates.
        Timer tick = new Timer(1000, e -> {
            statusLines.setText("<html>" + (dataWarning != null ? "<b>" + dataWarning.replace("AK: ", "") + "</b><br>" : "")
                    + status + " | " + rulesStatus + "<br>"
                    + health.text() + " | withheld " + core.withheld() + "<br>"
                    + latencyText() + " | book: unknown fills " + core.book.unknownFill()
                    + ", trade-first " + core.book.tradeFirst() + ", book-first " + core.book.bookFirst() + "</html>");
            instrumentLine.setText("<html>Instrument " + core.root() + " | " + core.mode() + " | "
                    + core.calibrationStatus() + (core.calibrated() ? "" : " | setups muted until calibrated") + "</html>");
            counters.setText(String.format(Locale.ROOT, "orders=%d  events=%d  ice zones=%d  big orders=%d  journal=%s",
                    core.book.orderCount(), core.eventCount(), core.icebergZones(), core.largeOrdersTracked(),
                    journal == null ? "off" : journal.written() + " rows"
                            + (journal.dropped() > 0 ? " DROPPED " + journal.dropped() : "")));
            stats.setText(statsHtml());
        });
        // Timers of earlier panel builds are stopped so only this set updates. The licence panel's
        // ticker is added after this clear, when licencePanel() runs for the return array.
        for (Timer old : panelTimers) old.stop(); panelTimers.clear(); tick.start(); panelTimers.add(tick);
        // ---- Composite rules ----
        StrategyPanel rulesPanel = panel("Composite setups (rule file)");
        JTextField rulesPath = new JTextField(settings.rulesPath, 40); JButton loadRules = new JButton("Save path and reload");
        loadRules.addActionListener(e -> { settings.rulesPath = rulesPath.getText().trim(); save(); api.reload(); });
        rulesPanel.add(row("Rule file", rulesPath)); rulesPanel.add(loadRules);
        rulesPanel.add(new JLabel("Rules are evaluated on knowledge time; paper entry = first print after completion."));
        // ---- Instrument profile ----
        StrategyPanel instrumentPanel = panel("Instrument profile");
        // The selected mode and the four manual factors are saved and the module reloaded, since
        // the scale is chosen only in initialize.
        JComboBox<String> mode = new JComboBox<>(new String[]{"AUTO", "PRESET", "GC_DEFAULTS", "MANUAL"});
        mode.setSelectedItem(mode().name()); instrumentPanel.add(row("Mode", mode));
        instrumentPanel.add(note("AUTO: GC uses validated GC thresholds; other instruments calibrate from their own data (preset or calibration.json first, recalibrated daily; unknown ones wait 6 h with setups muted)."));
        JSpinner aggressive = dbl(settings.manualAgg), passive = dbl(settings.manualPassive), volume = dbl(settings.manualVolume), dist = dbl(settings.manualDist);
        instrumentPanel.add(row("MANUAL aggressive size x", aggressive)); instrumentPanel.add(row("MANUAL resting size x", passive));
        instrumentPanel.add(row("MANUAL volume x", volume)); instrumentPanel.add(row("MANUAL distance x", dist));
        JButton applyMode = new JButton("Apply profile and reload");
        applyMode.addActionListener(e -> { settings.instrumentMode = String.valueOf(mode.getSelectedItem())
                ; settings.manualAgg = (Double) aggressive.getValue(); settings.manualPassive = (Double) passive.getValue(); settings.manualVolume = (Double) volume.getValue(); settings.manualDist = (Double) dist.getValue(); save(); api.reload(); });
        instrumentPanel.add(applyMode);
        // ---- Display ----
        StrategyPanel displayPanel = panel("Display");
        // Each checkbox marks the profile CUSTOM and saves immediately. Display flags are read
        // live by the painter suppliers and the label code, while the recording flags at the
        // bottom apply only after a reload.
        flag(displayPanel, "Footprint", settings.showFootprint, v -> settings.showFootprint = v);
        flag(displayPanel, "DOM (order composition, pinned right)", settings.showLadder, v -> settings.showLadder = v);
        flag(displayPanel, "Session summary panel", settings.showSummary, v -> settings.showSummary = v);
        flag(displayPanel, "Show other instruments' major events (needs AK on them)", settings.showCrossAsset, v -> settings.showCrossAsset = v);
        flag(displayPanel, "Share this instrument's major events with other charts", settings.publishCrossAsset, v -> settings.publishCrossAsset = v);
        flag(displayPanel, "VWAP / POC / VAH / VAL lines", settings.showLevels, v -> settings.showLevels = v);
        flag(displayPanel, "Iceberg labels", settings.showIcebergs, v -> settings.showIcebergs = v);
        flag(displayPanel, "Block print labels", settings.showBlocks, v -> settings.showBlocks = v);
        flag(displayPanel, "Sweep labels", settings.showSweeps, v -> settings.showSweeps = v);
        flag(displayPanel, "Absorption labels", settings.showAbsorption, v -> settings.showAbsorption = v);
        flag(displayPanel, "Footprint event labels", settings.showFootprintEvents, v -> settings.showFootprintEvents = v);
        flag(displayPanel, "Stop run labels", settings.showStopRuns, v -> settings.showStopRuns = v);
        flag(displayPanel, "Stop volume labels (STOPVOL)", settings.showStopVolume, v -> settings.showStopVolume = v);
        flag(displayPanel, "Book imbalance labels (OBI, fade)", settings.showBookImbalance, v -> settings.showBookImbalance = v);
        flag(displayPanel, "Big bar delta labels (DELTA, |delta| >= 180 on GC)", settings.showBigDelta, v -> settings.showBigDelta = v);
        flag(displayPanel, "Spoof-like pull labels", settings.showLargeOrders, v -> settings.showLargeOrders = v);
        flag(displayPanel, "Setup signals, SL/TP and outcomes", settings.showSetups, v -> settings.showSetups = v);
        flag(displayPanel, "Setup popup alerts (realtime)", settings.alertSetups, v -> settings.alertSetups = v);
        number(displayPanel, "Block label minimum lots", settings.blockLabelLots, v -> settings.blockLabelLots = v);
        number(displayPanel, "Iceberg label lots", settings.iceLabelLots, v -> settings.iceLabelLots = v);
        number(displayPanel, "Stop run label minimum lots", settings.stopLabelLots, v -> settings.stopLabelLots = v);
        number(displayPanel, "Absorption label minimum lots", settings.absLabelLots, v -> settings.absLabelLots = v);
        // ---- DOM (pinned overlay styling) ----
        StrategyPanel domPanel = panel("DOM (pinned to the right edge of the chart)");
        // The level count is halved per side and floored at 5 when the ladder is built.
        number(domPanel, "Levels in total (half above, half below)", settings.domLevels, v -> settings.domLevels = v);
        number(domPanel, "Width (px)", settings.domWidth, v -> settings.domWidth = v);
        number(domPanel, "Show text from row height (px)", settings.domTextPx, v -> settings.domTextPx = v);
        choice(domPanel, "Bars", new String[]{"ORDERS", "TOTAL"}, settings.domBarMode, v -> settings.domBarMode = v);
        choice(domPanel, "Colour", new String[]{"SIZE", "AGE", "SIDE"}, settings.domColorMode, v -> settings.domColorMode = v);
        choice(domPanel, "Background", new String[]{"PANEL", "HEATMAP"}, settings.domBackground, v -> settings.domBackground = v);
        domPanel.add(note("PANEL = dark panel with columns. HEATMAP = bars over the heatmap, values as small tags."));
        flag(domPanel, "Bars grow toward the chart (mirror)", settings.domMirror, v -> settings.domMirror = v);
        flag(domPanel, "Column: total at level", settings.domColTotal, v -> settings.domColTotal = v);
        flag(domPanel, "Column: session volume at price", settings.domColVol, v -> settings.domColVol = v);
        flag(domPanel, "Column: session delta at price", settings.domColDelta, v -> settings.domColDelta = v);
        flag(domPanel, "Column: +added / -pulled in 10 s", settings.domColFlow, v -> settings.domColFlow = v);
        flag(domPanel, "Column: traded share % (5 min traded / (traded + resting); not a confirmed absorption)", settings.domColAbs, v -> settings.domColAbs = v);
        flag(domPanel, "Header row", settings.domHeader, v -> settings.domHeader = v);
        flag(domPanel, "Iceberg / large-order marks", settings.domFlags, v -> settings.domFlags = v);
        flag(domPanel, "My working orders and queue estimate", settings.domOwn, v -> settings.domOwn = v);
        // ---- Replay practice ----
        StrategyPanel trainPanel = panel("Replay practice (LONG / SHORT at the next print, fixed SL / TP)");
        JLabel trainStats = new JLabel(trainer.statsText());
        // Training values are saved without switching the profile to CUSTOM, since presets do not
        // cover them.
        trainNumber(trainPanel, "Stop (ticks)", settings.trainSl, v -> settings.trainSl = v);
        trainNumber(trainPanel, "Target (ticks)", settings.trainTp, v -> settings.trainTp = v);
        trainNumber(trainPanel, "Max hold (minutes)", settings.trainMaxMin, v -> settings.trainMaxMin = v);
        JButton trainLong = new JButton("LONG"), trainShort = new JButton("SHORT");
        // Requests a paper entry at the next print with the current stop, target and hold time.
        trainLong.addActionListener(e -> { if(licensed()) trainer.request(1, settings.trainSl, settings.trainTp, settings.trainMaxMin); });
        trainShort.addActionListener(e -> { if(licensed()) trainer.request(-1, settings.trainSl, settings.trainTp, settings.trainMaxMin); });
        JPanel trainButtons = new JPanel(new GridLayout(1, 2, 6, 0)); trainButtons.add(trainLong); trainButtons.add(trainShort);
        trainPanel.add(trainButtons); trainPanel.add(trainStats);
        // ---- Telegram ----
        StrategyPanel telePanel = panel("Telegram alerts (English)");
        JLabel teleStatus = new JLabel("<html>" + telegram.status() + "<br>Edit Documents\\AK_FlowBook\\telegram.json (bot_token, chat_id, enabled), then reload.</html>");
        JButton teleReload = new JButton("Reload telegram.json");
        // Re-reads telegram.json and shows the new status.
        teleReload.addActionListener(e -> { telegram.reload(); teleStatus.setText("<html>" + telegram.status() + "</html>"); });
        telePanel.add(teleStatus); telePanel.add(teleReload);
        Timer trainTick = new Timer(1000, e -> trainStats.setText(trainer.statsText()));
        trainTick.start(); panelTimers.add(trainTick);
        // ---- Recording ----
        StrategyPanel logPanel = panel("Recording");
        flag(logPanel, "Journal every session for backtests (Documents\\AK_FlowBook\\sessions)", settings.journalSessions, v -> settings.journalSessions = v);
        flag(logPanel, "Journal GC only (other instruments are not recorded)", settings.journalGcOnly, v -> settings.journalGcOnly = v);
        flag(logPanel, "Write event log (Documents\\AK_FlowBook\\events)", settings.logEvents, v -> settings.logEvents = v);
        JButton applyLogging = new JButton("Apply / reload"); applyLogging.addActionListener(e -> { save(); api.reload(); }); logPanel.add(applyLogging);

        // The licence panel comes first so deactivation stays reachable while licensed.
        return new StrategyPanel[]{licencePanel(), profilePanel, statusPanel, instrumentPanel, rulesPanel, displayPanel, domPanel, trainPanel, telePanel, logPanel};
    }

    /**
     * Uses up to the last 16384 samples, sorting a copy. With n = 1000 the p50, p95 and p99 values
     * are a[500], a[950] and a[990]; p99 is capped at n - 1 for small n. Heap figures are bytes
     * shifted right by 20, which gives MB.
     */
    private String latencyText() {
        int n = (int) Math.min(latN, lat.length);
        if (n == 0) return "latency n/a"; long[] a = Arrays.copyOf(lat, n); Arrays.sort(a);
        Runtime rt = Runtime.getRuntime();
        return String.format(Locale.ROOT, "latency per callback p50 %.1f / p95 %.1f / p99 %.1f us | heap %d / %d MB",
                a[n / 2] / 1e3, a[(int) (n * 0.95)] / 1e3, a[Math.min(n - 1, (int) (n * 0.99))] / 1e3,
                (rt.totalMemory() - rt.freeMemory()) >> 20, rt.maxMemory() >> 20);
    }

    /**
     * One line per LIVE or HIST rule key in sorted order, with the average guarded against n = 0.
     */
    String statsHtml() {
        StringBuilder html = new StringBuilder("<html>Setups (paper, net of cost):");
        synchronized (stats) { if (stats.isEmpty()) html.append("<br>none yet"); stats.forEach((key, s) ->
                html.append(String.format(Locale.ROOT, "<br>%s: n=%d TP %d / SL %d / time %d, net avg %+.2fR, sum %+.1fR",
                        key, s.n, s.tp, s.sl, s.to, s.n == 0 ? 0 : s.net / s.n, s.net))); }
        return html.append("</html>").toString();
    }

    /**
     * Every added component is left-aligned, which a vertical BoxLayout needs so rows and labels
     * line up.
     */
    private static StrategyPanel panel(String title) {
        StrategyPanel p = new StrategyPanel(title) {
            @Override protected void addImpl(Component c, Object con, int i) { if (c instanceof JComponent component) component.setAlignmentX(0f); super.addImpl(c, con, i); }
        };
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS)); return p;
    }

    private static JPanel row(String name, JComponent control) {
        // The maximum height is pinned to the preferred height so the vertical BoxLayout does not
        // stretch rows.
        JPanel p = new JPanel(new BorderLayout(6, 0)) { @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); } };
        p.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0)); p.add(new JLabel(name), BorderLayout.WEST); p.add(control, BorderLayout.CENTER); return p;
    }

    private static JLabel note(String html) {
        // The fixed-width div makes long notes wrap at 330 px.
        JLabel l = new JLabel("<html><div style='width:330px'>" + html + "</div></html>");
        l.setForeground(new Color(150, 160, 170)); return l;
    }

    private void flag(StrategyPanel p, String text, boolean value, java.util.function.Consumer<Boolean> a) {
        JCheckBox c = new JCheckBox(text, value);
        // The new value is stored and saved at once, and the profile becomes CUSTOM.
        c.addActionListener(e -> { a.accept(c.isSelected()); settings.profile = "CUSTOM"; save(); });
        p.add(c);
    }

    private void number(StrategyPanel p, String name, int value, java.util.function.IntConsumer a) {
        // Range 1 to 10000 in steps of 1; every change is saved and marks the profile CUSTOM.
        JSpinner s = new JSpinner(new SpinnerNumberModel(value, 1, 10000, 1)); s.addChangeListener(e -> { a.accept((Integer) s.getValue()); settings.profile = "CUSTOM"; save(); }); p.add(row(name, s));
    }

    private void trainNumber(StrategyPanel p, String name, int value, java.util.function.IntConsumer a) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(value, 1, 10000, 1)); s.addChangeListener(e -> { a.accept((Integer) s.getValue()); save(); }); p.add(row(name, s));
    }

    private void choice(StrategyPanel p, String name, String[] values, String value, java.util.function.Consumer<String> a) {
        JComboBox<String> c = new JComboBox<>(values); c.setSelectedItem(value);
        c.addActionListener(e -> { a.accept(String.valueOf(c.getSelectedItem())); settings.profile = "CUSTOM"; save(); }); p.add(row(name, c));
    }
    /**
     * Saving also sets viewDirty so open painters redraw with the new settings.
     */
    private void save() { api.setSettings(settings); viewDirty = true; }

    /**
     * Manual scale factors range from 0.05 to 50 in steps of 0.05.
     */
    private static JSpinner dbl(double value) { return new JSpinner(new SpinnerNumberModel(value, .05, 50.0, .05)); }
    /**
     * A null or unknown stored mode falls back to AUTO.
     */
    private Instruments.Mode mode() { try { return Instruments.Mode.valueOf(settings.instrumentMode); } catch (RuntimeException x) { return Instruments.Mode.AUTO; } }

    @Override public void stop() {
        // Set first, so pending licence callbacks and licensed() stop acting on this instance.
        stopped=true;
        for (Timer t : timers) t.stop(); timers.clear(); for (Timer t : panelTimers) t.stop(); panelTimers.clear();
        // Writes the marker held back in pendingT before the journal is closed.
        if (journal != null && pendingT != 0 && pendingT != lastJournalT) journal.write("M\t" + pendingT); // final time marker
        if (crossSub != null) CrossBus.unsubscribe(crossSub);
        if (trainer != null) trainer.close();
        if (core != null) core.end();
        if (journal != null) journal.close(); if (eventLog != null) eventLog.close();
        // Unregisters the painter and the alert declaration by resending copies of their messages
        // with isAdd set to false; failures are ignored during shutdown.
        try { if (painterMessage != null) api.sendUserMessage(new Layer1ApiUserMessageModifyScreenSpacePainter.Builder(painterMessage).setIsAdd(false).build()); } catch (RuntimeException ignored) {}
        try { if (alertDeclaration != null) api.sendUserMessage(new Layer1ApiSoundAlertDeclarationMessage.Builder(alertDeclaration).setIsAdd(false).build()); } catch (RuntimeException ignored) {}
        // The licence is released last and cleared, so a later licensed() check returns false.
        if (licence != null) { licence.release(); licence = null; }
    }

    /**
     * Persisted through api.getSettings and setSettings. The field defaults equal the TRADING
     * preset of applyProfile.
     */
    @StrategySettingsVersion(currentVersion = 2, compatibleVersions = {})
    public static class Settings {
        public String profile = "TRADING";
        public String rulesPath = AkFlowBookMbo.HOME.resolve("rules.json").toString();
        public boolean journalSessions = true, journalGcOnly = true, logEvents = true, showFootprint = false, showLadder = true,
                showLevels = true, showIcebergs = true, showBlocks = true, showSweeps = false, showAbsorption = false,
                showFootprintEvents = false, showStopRuns = true, showLargeOrders = false, showSetups = false,
                alertSetups = false, alertUnvalidated = false, showStopVolume = true, showBookImbalance = false, showBigDelta = true;
        public int blockLabelLots = 100, iceLabelLots = 75, stopLabelLots = 100, absLabelLots = 150, domLevels = 500, domWidth = 300;
        public boolean showSummary = true, showCrossAsset = true, publishCrossAsset = true;
        public boolean domMirror = true, domColTotal = true, domColVol = false, domColDelta = false,
                domColFlow = false, domColAbs = false, domHeader = false, domOwn = true, domFlags = true;
        public String domColorMode = "SIZE", domBarMode = "ORDERS", domBackground = "HEATMAP";
        public int domTextPx = 8;
        public int trainSl = 20, trainTp = 40, trainMaxMin = 30;
        public String instrumentMode = "AUTO";
        public double manualAgg = 1, manualPassive = 1, manualVolume = 1, manualDist = 1;
    }
    /**
     * Per-rule outcome counts: n is the total, tp/sl/to count the exit kinds and net is the summed
     * net R.
     */
    private static final class Stats { int n, tp, sl, to; double net; }

    /** Event-sourced iceberg segments for the footprint painter; mutated on the
     *  callback thread only, published to the painter as value snapshots. */
    private static final class TrackB { final boolean bid; final List<long[]> seg = new ArrayList<>(); long end = -1, executed; int moves;
        TrackB(boolean bid) { this.bid = bid; } }
}
