/*
 * Paints order-flow overlays onto a chart through two screen-space canvases: a tinted image per
 * footprint bar, stepped lines with end labels for tracked orders, a depth ladder at the right
 * edge of the heatmap, and warning and summary panels. The chart's view callbacks only store the
 * visible time and price window and its pixel size in fields. Each redraw turns these into pixels
 * per price level and per nanosecond, removes the shapes from the previous pass, and pulls fresh
 * data from the suppliers. Every shape added to the heatmap canvas is also recorded in heatShapes,
 * so the next redraw or dispose can remove it.
 */
package com.fenrerel.flowbook.bookmap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;

@SuppressWarnings("deprecation")
final class FlowPainter implements ScreenSpacePainter {

    /**
     * Receives every shape this painter adds, placed in data coordinates (time, price), pixel
     * coordinates, or a mix of both.
     */
    private final ScreenSpaceCanvas heatmap;
    /**
     * Cleared on every redraw and disposed together with the heatmap canvas.
     */
    private final ScreenSpaceCanvas right;
    /**
     * Read once per footprint pass; bars fully outside the visible time window are skipped.
     */
    private final Supplier<List<Snapshots.FpBar>> bars;
    /**
     * A null snapshot makes drawLadder draw nothing.
     */
    private final Supplier<Snapshots.Ladder> ladder;
    /**
     * Current time in nanoseconds, used as the end of tracks whose endNs is negative.
     */
    private final Supplier<Long> latest;
    private final Supplier<List<Snapshots.IceTrack>> tracks;
    /**
     * A null value means no warning panel is drawn.
     */
    private final Supplier<String> warning;
    /**
     * A null style makes drawLadder draw nothing; it also picks overlay versus single-image
     * ladder, the columns and the colour mode.
     */
    private final Supplier<DomStyle> style;
    /**
     * Null or empty skips the summary panel.
     */
    private final Supplier<List<String>> summary;
    /**
     * Preferred over pxWidth when positive, so the ladder sits against the full right edge of the
     * heatmap.
     */
    private int fullPxWidth;
    /**
     * Mirrors every shape added to the heatmap canvas; clear() removes exactly these.
     */
    private final List<ScreenSpaceCanvas.CanvasShape> heatShapes = new ArrayList<>();
    private final List<ScreenSpaceCanvas.CanvasShape> rightShapes = new ArrayList<>();

    /**
     * Visible window: time in nanoseconds from timeLeft for timeWidth, price in levels from
     * priceBottom for priceHeight; the pixel fields below give its size on screen.
     */
    private long timeLeft;
    private long timeWidth;
    private long priceBottom;
    private long priceHeight;
    private int pxWidth;
    private int pxHeight;
    private int rightWidth;
    /**
     * Set only by dispose; after that refresh does nothing.
     */
    private boolean disposed;
    /**
     * Pass counter, incremented only in drawFootprint, used to throttle the diagnostic log.
     */
    private long redraws;

    FlowPainter(ScreenSpaceCanvasFactory factory,
                Supplier<List<Snapshots.FpBar>> bars, Supplier<Snapshots.Ladder> ladder, Supplier<Long> latest,
                Supplier<List<Snapshots.IceTrack>> tracks, Supplier<String> warning, Supplier<DomStyle> style,
                Supplier<List<String>> summary) {
        this.heatmap = factory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        this.right = factory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.RIGHT_OF_TIMELINE);
        this.bars = bars;
        this.ladder = ladder;
        this.latest = latest;
        this.tracks = tracks;
        this.warning = warning;
        this.style = style;
        this.summary = summary;
    }

    /**
     * These callbacks only store geometry; nothing is redrawn until onMoveEnd or refresh. Values
     * with empty bodies are not used.
     */
    public void onHeatmapTimeLeft(long v) { timeLeft = v; }
    public void onHeatmapActiveTimeWidth(long v) { timeWidth = v; }
    public void onHeatmapFullTimeWidth(long v) {}
    public void onHeatmapPriceBottom(long v) { priceBottom = v; }
    public void onHeatmapPriceHeight(long v) { priceHeight = v; }
    public void onHeatmapPixelsLeft(int v) {}
    public void onHeatmapActivePixelsWidth(int v) { pxWidth = v; }
    public void onHeatmapFullPixelsWidth(int v) { fullPxWidth = v; }
    public void onHeatmapPixelsBottom(int v) {}
    public void onHeatmapPixelsHeight(int v) { pxHeight = v; }
    public void onRightOfTimelineLeft(int v) {}
    public void onRightOfTimelineWidth(int v) { rightWidth = v; }
    public void onMoveStart() {}
    /**
     * Redraws once the view stops moving, using the geometry stored by the setters above.
     */
    public synchronized void onMoveEnd() { redraw(); }

    /**
     * Entry point for data updates; synchronized with dispose and onMoveEnd so a pass does not
     * interleave with canvas disposal on this painter.
     */
    synchronized void refresh() {
        if (!disposed) redraw();
    }

    /**
     * Removes this painter's shapes before disposing both canvases; the flag turns later refresh
     * calls into no-ops.
     */
    public synchronized void dispose() {
        disposed = true;
        clear(heatmap, heatShapes);
        clear(right, rightShapes);
        heatmap.dispose();
        right.dispose();
    }

    /**
     * Removes each recorded shape from the canvas, then empties the list so the next pass starts
     * with nothing recorded.
     */
    private static void clear(ScreenSpaceCanvas canvas, List<ScreenSpaceCanvas.CanvasShape> shapes) {
        for (ScreenSpaceCanvas.CanvasShape shape : List.copyOf(shapes)) canvas.removeShape(shape);
        shapes.clear();
    }

    /**
     * For example, 600 px showing 50 price levels gives 12 px per level; 0 while the height is
     * still unknown, which redraw treats as nothing to draw.
     */
    private double pxPerLevel() {
        return priceHeight <= 0 ? 0 : (double) pxHeight / priceHeight;
    }

    /**
     * For example, 1200 px over 60 s (6e10 ns) gives 2e-8 px per ns; 0 while the time width is
     * still unknown.
     */
    private double pxPerNs() {
        return timeWidth <= 0 ? 0 : (double) pxWidth / timeWidth;
    }

    /**
     * Clears both canvases first so each pass fully replaces the last. Any RuntimeException is
     * logged and ends the pass; shapes already added stay visible but are recorded, so the next
     * pass removes them.
     */
    void redraw() {
        try {
        clear(heatmap, heatShapes);
        clear(right, rightShapes);
        double ppl = pxPerLevel();
        double ppx = pxPerNs();
        // With no usable scale the canvases stay empty after the clear above.
        if (ppl <= 0 || ppx <= 0) return;
        drawFootprint(ppl, ppx);
        drawTracks(ppx);
        drawLadder(ppl, ppx);
        drawPanels(ppl);
        } catch (RuntimeException x) {
            Log.warn("AK FlowBook: chart drawing failed", x);
        }
    }

    // footprint bars: one image per visible bar, a row per price tinted by its bid/ask delta
    private void drawFootprint(double ppl, double ppx) {
        // Right edge of the visible window in nanoseconds.
        long right = timeLeft + timeWidth;
        List<Snapshots.FpBar> list = bars.get();
        int inView = 0;
        int drawnBars = 0;
        for (Snapshots.FpBar bar : list) {
            // A bar overlapping either edge of the window is kept; only bars entirely outside are
            // skipped.
            if (bar.closeNs() < timeLeft || bar.startNs() > right) continue;
            inView++;
            // Bar duration in pixels; for example a 5 s bar (5e9 ns) at 2e-8 px/ns is 100 px wide.
            int width = (int) Math.round((bar.closeNs() - bar.startNs()) * ppx);
            // High and low are both inclusive, hence +1: high 105, low 100 at 12 px per level
            // gives 6 rows, 72 px.
            int height = (int) Math.round((bar.high() - bar.low() + 1) * ppl);
            // Bars too narrow for rows, rows under 2 px, or images over 4000 px in either
            // direction are counted as in view but not drawn.
            if (width < 12 || ppl < 2 || height <= 0 || width > 4000 || height > 4000) continue;
            drawnBars++;
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Font size follows row height, clamped to 7..12 px; 12 px rows give a 10 px font.
            int fontPx = (int) Math.max(7, Math.min(12, ppl - 2));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontPx));
            // Starting at 1 keeps the strength division below from dividing by zero when all rows
            // are empty.
            long maxVolume = 1;
            for (Snapshots.FpRow row : bar.rows()) maxVolume = Math.max(maxVolume, row.bid() + row.ask());
            for (Snapshots.FpRow row : bar.rows()) {
                // Rows are measured down from the bar's high, so the high row sits at y = 0 and
                // the low row at the bottom.
                int y = (int) Math.round((bar.high() - row.price()) * ppl);
                int rowH = Math.max(1, (int) Math.round(ppl));
                long delta = row.ask() - row.bid();
                // Busier rows are stronger, from 0.25 up to a cap of 0.85; a row with half the
                // bar's largest volume gets 0.25 + 0.3 = 0.55.
                double strength = Math.min(0.85, 0.25 + 0.6 * (row.bid() + row.ask()) / maxVolume);
                // Green when asks meet or exceed bids, red otherwise, pulled toward the dark
                // background by the strength.
                g.setColor(blend(delta >= 0 ? new Color(0, 160, 90) : new Color(200, 40, 55), strength));
                // One pixel shorter than the row to leave a gap between rows; with 1 px rows this
                // fills nothing.
                g.fillRect(0, y, width, rowH - 1);
                // The row at the bar's poc price gets a gold outline.
                if (row.price() == bar.poc()) {
                    g.setColor(new Color(255, 215, 0, 200));
                    g.drawRect(0, y, width - 1, rowH - 1);
                }
                // Bid x ask text appears only when both the bar and its rows are large enough to
                // read.
                if (width >= 60 && ppl >= 9) {
                    g.setColor(Color.WHITE);
                    g.drawString(row.bid() + " x " + row.ask(), 3, y + rowH - 2);
                }
            }
            g.dispose();
            // Spans bar start to close in time and low - 0.5 to high + 0.5 in price, so the
            // rectangle covers high - low + 1 levels, the same count the image height was built
            // from.
            ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                    new ScreenSpaceCanvas.PreparedImage(img),
                    new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                            ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, bar.startNs()),
                    new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                            ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, bar.low() - 0.5),
                    new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                            ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, bar.closeNs()),
                    new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                            ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, bar.high() + 0.5));
            heatmap.addShape(icon);
            heatShapes.add(icon);
        }
        // Logs on the first pass and every 5000th after it, because redraws starts at 0.
        if (redraws++ % 5000 == 0) {
            Log.info(String.format(Locale.ROOT,
                    "AK FB painter: bars=%d inView=%d drawn=%d ppl=%.2f ppn=%.3e timeLeft=%d width=%d pxW=%d first=%d last=%d",
                    list.size(), inView, drawnBars, ppl, ppx, timeLeft, timeWidth, pxWidth,
                    list.isEmpty() ? 0L : list.get(0).startNs(),
                    list.isEmpty() ? 0L : list.get(list.size() - 1).closeNs()));
        }
    }

    // warning panel and summary panel, stacked from the top of the visible price range
    private void drawPanels(double ppl) {
        // Pixel offset down from the top of the visible price range; the summary goes below the
        // warning with a 4 px gap, so a 23 px warning puts the summary at 6 + 23 + 4 = 33.
        int offset = 6;
        String warn = warning.get();
        if (warn != null) {
            offset += panel(List.of(warn), new Color(170, 30, 30), offset, ppl) + 4;
        }
        List<String> info = summary.get();
        if (info != null && !info.isEmpty()) {
            panel(info, new Color(28, 34, 44), offset, ppl);
        }
    }

    // draws the lines in white on a filled panel and returns the panel height
    private int panel(List<String> lines, Color background, int offset, double ppl) {
        // Returns 0 on a short chart, so the caller's offset does not grow for a panel that was
        // not drawn.
        if (pxHeight < 40 || ppl <= 0) return 0;
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        // A 1x1 scratch image supplies font metrics before the panel's size is known.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
        int widest = 0;
        for (String line : lines) widest = Math.max(widest, fm.stringWidth(line));
        int lineHeight = fm.getHeight();
        // Three px padding above and below the text; two lines of 15 px give 36 px.
        int height = lines.size() * lineHeight + 6;
        // Width is capped at 1600 px, so longer lines are cut off at the panel edge.
        int width = Math.min(1600, widest + 16);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < lines.size(); i++) {
            // Baselines sit one line height apart, lifted by the descent so descenders stay inside
            // each line.
            g.drawString(lines.get(i), 8, 3 + (i + 1) * lineHeight - fm.getDescent());
        }
        g.dispose();
        // positioned by pixel offsets from the top of the visible price range
        long top = priceBottom + priceHeight;
        // Horizontal position is 8 px from the pixel origin and vertical is a negative pixel
        // offset from the top price, so the panel keeps its screen spot while the chart scrolls in
        // time or price.
        ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                new ScreenSpaceCanvas.PreparedImage(img),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, 8, 0),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, -(offset + height), top),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, 8 + width, 0),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, -offset, top));
        heatmap.addShape(icon);
        heatShapes.add(icon);
        return height;
    }

    // the DOM ladder drawn as one image at the right edge of the heatmap
    private void drawLadder(double ppl, double ppx) {
        Snapshots.Ladder snap = ladder.get();
        DomStyle st = style.get();
        // Nothing is drawn without a snapshot, a style or a usable row height.
        if (snap == null || st == null || ppl <= 0 || pxHeight <= 0) return;
        // Overlay mode draws separate tiles per level instead of the single image below.
        if (st.overlay()) {
            drawLadderOverlay(snap, st, ppl);
            return;
        }
        long top = priceBottom + priceHeight;
        // Ladder width comes from the style, clamped to 80..1000 px.
        int ladderWidth = Math.max(80, Math.min(1000, st.width()));
        // Right-aligned in the heatmap: 1500 px wide with a 200 px ladder gives x = 1300; a ladder
        // wider than the chart starts at 0.
        int xStart = Math.max(0, (fullPxWidth > 0 ? fullPxWidth : pxWidth) - ladderWidth);
        int rowPx = Math.max(1, (int) Math.round(ppl));
        // Text is drawn only when rows are at least 6 px and at least the style's minimum.
        boolean legible = rowPx >= Math.max(6, st.minTextPx());

        // optional text columns: total, volume, delta, 10 s added/pulled, % traded.
        // only enabled columns render, and only when rows are tall enough to read.
        int[][] colSpec = {{0, 38}, {1, 46}, {2, 46}, {3, 62}, {4, 34}};
        // Same order as colSpec: entry i turns on column id colSpec[i][0], whose width is
        // colSpec[i][1].
        boolean[] colOn = {st.colTotal(), st.colVol(), st.colDelta(), st.colFlow(), st.colAbs()};
        ArrayList<int[]> cols = new ArrayList<>();
        int colsWidth = 0;
        if (legible) {
            for (int i = 0; i < colSpec.length; i++) {
                // Every column but the total needs an MBO feed; the total is allowed for any feed.
                if (colOn[i] && (snap.mbo() || i == 0)) {
                    // Each entry is {column id, x offset inside the strip, width}; total and delta
                    // on gives {0,0,38} and {2,38,46}, 84 px in all.
                    cols.add(new int[]{colSpec[i][0], colsWidth, colSpec[i][1]});
                    colsWidth += colSpec[i][1];
                }
            }
        }
        // If the columns would leave under 60 px for the bars they are all dropped; a 150 px
        // ladder with all five (226 px) shows none.
        if (colsWidth > ladderWidth - 60) {    // leave room for the depth bar
            cols.clear();
            colsWidth = 0;
        }
        // Bars fill the space left of the column strip, less a 4 px gap.
        int barWidth = ladderWidth - colsWidth - 4;
        int colsX = ladderWidth - colsWidth; // left edge of the right-hand column strip

        // Bars are scaled to the largest level in the visible price range, so the scale follows
        // what is on screen; starting at 1 avoids a zero divisor.
        long max = 1;
        for (Snapshots.LadderLevel level : snap.levels()) {
            if (level.price() >= priceBottom && level.price() <= top) max = Math.max(max, level.total());
        }

        // One image row per screen pixel of the visible price range.
        BufferedImage img = new BufferedImage(ladderWidth, pxHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(18, 22, 28));
        g.fillRect(0, 0, ladderWidth, pxHeight);
        // Font size follows row height, clamped to 7..12 px.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(7, Math.min(12, rowPx - 1)));
        if (legible) {
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        FontMetrics fm = g.getFontMetrics(font);
        // Without columns, 40 px are kept free for the size text beside the bars; a 196 px bar
        // area with max 500 gives (196 - 40) / 500 = 0.312 px per lot.
        double scale = (double) (barWidth - (legible && cols.isEmpty() ? 40 : 0)) / max;

        for (Snapshots.LadderLevel level : snap.levels()) {
            if (level.price() < priceBottom || level.price() > top || level.total() <= 0) continue;
            // Places the row so the level is centred on its price: top 110, price 105, 12 px rows
            // gives floor(4.5 * 12) = 54; the top level itself starts at -6, half above the image.
            int y = (int) Math.floor((top - (level.price() + 0.5)) * ppl);
            // Rows entirely above or below the image are skipped.
            if (y >= pxHeight || y + rowPx < 0) continue;
            int h = Math.max(1, rowPx - 1);
            int x = 0;

            // per-order segments when order-view is on and the feed is MBO, otherwise one block per level
            if (st.byOrders() && snap.mbo()) {
                // Per-order sizes in queue order; the same index selects the order's age and flag.
                long[] segs = level.sizes();
                // Segments stop once the bar area is full, so orders past that point are not
                // drawn.
                for (int i = 0; i < segs.length && x < barWidth; i++) {
                    // Each order is at least 1 px wide and is clipped to the width still free.
                    int w = (int) Math.min(barWidth - x, Math.max(1,
                            Math.round(segs[i] * scale)));
                    // mirrored bars grow from the right edge
                    int drawX = st.mirror() ? barWidth - x - w : x;
                    // Colour depends on the style's colour mode: order age, alternating side
                    // shades, or order size.
                    g.setColor(segColor(st, segs[i], level.ageMs()[i], level.bid(), i));
                    g.fillRect(drawX, y, w, h);
                    // Flag bit 1 draws a cyan outline (only for segments at least 3 px square);
                    // bit 2 draws a white line on the top edge.
                    byte flag = level.flags()[i];
                    // flag bit 1 outlines the segment, bit 2 marks its top edge
                    if (st.flags() && (flag & 1) != 0 && w >= 3 && h >= 3) {
                        g.setColor(new Color(0, 220, 255));
                        g.drawRect(drawX, y, w - 1, h - 1);
                    }
                    if (st.flags() && (flag & 2) != 0) {
                        g.setColor(Color.WHITE);
                        g.drawLine(drawX, y, drawX + w - 1, y);
                    }
                    // A dark line on the queue-back side of each segment separates adjacent
                    // orders.
                    if (w >= 3 && rowPx >= 3) {       // queue dividers
                        g.setColor(new Color(10, 12, 16));
                        int dividerEdge = st.mirror() ? drawX : drawX + w - 1;
                        g.drawLine(dividerEdge, y, dividerEdge, y + rowPx - 2);
                    }
                    // x tracks how much of the bar area is used, counted from the queue front.
                    x += w;
                }
            } else {
                // One block for the whole level, clipped to the bar area and at least 1 px.
                int w = (int) Math.min(barWidth, Math.max(1, Math.round(level.total() * scale)));
                boolean marked = false;
                boolean inferred = false;
                // The level is marked or inferred if any of its orders carries that flag bit.
                for (byte flag : level.flags()) {
                    marked |= (flag & 1) != 0;
                    inferred |= (flag & 2) != 0;
                }
                // Mirrored blocks are right-aligned in the bar area.
                int drawX = st.mirror() ? barWidth - w : 0;
                g.setColor(level.bid() ? new Color(40, 120, 200) : new Color(200, 70, 70));
                g.fillRect(drawX, y, w, h);
                if (st.flags() && snap.mbo() && marked && w >= 3 && h >= 3) {
                    g.setColor(new Color(0, 220, 255));
                    g.drawRect(drawX, y, w - 1, h - 1);
                }
                if (st.flags() && snap.mbo() && inferred) {
                    g.setColor(Color.WHITE);
                    g.drawLine(drawX, y, drawX + w - 1, y);
                }
                // Records the bar's extent so the size text below can be placed beside it.
                x = w;
            }

            // size text beside the bar, or the enabled columns in the right-hand strip
            if (legible) {
                // Baseline 2 px above the bottom of the row.
                int ty = y + rowPx - 2;
                if (cols.isEmpty()) {
                    String text = Long.toString(level.total());
                    g.setColor(Color.WHITE);
                    // The size goes just past the bar's end; it is clamped to stay inside the bar
                    // area, ending at barWidth normally or starting at 0 when mirrored.
                    g.drawString(text, st.mirror() ? Math.max(0, barWidth - x - 3
                            - fm.stringWidth(text)) : Math.min(x + 3, barWidth - fm.stringWidth(text)), ty);
                } else {
                    // The strip gets its own background so the column text stays readable over any
                    // bar.
                    g.setColor(new Color(24, 30, 38));
                    g.fillRect(colsX, y, colsWidth, h);
                    for (int[] col : cols) {
                        // Text starts 3 px into the column's slot in the strip.
                        int cx = colsX + col[1] + 3;
                        switch (col[0]) {
                            case 0 ->  {
                                g.setColor(Color.WHITE);
                                g.drawString(Long.toString(level.total()), cx, ty);
                            }
                            case 1 -> {
                                if (level.vol() > 0) {
                                    g.setColor(new Color(190, 195, 205));
                                    g.drawString(Long.toString(level.vol()), cx, ty);
                                }
                            }
                            case 2 -> {
                                if (level.delta() != 0) {
                                    g.setColor(level.delta() > 0 ? new Color(80, 210, 120) : new Color(240, 90, 90));
                                    // %+d always prints a sign, so +12 and -7 read as directions.
                                    g.drawString(String.format(Locale.ROOT, "%+d", level.delta()), cx, ty);
                                }
                            }
                            case 3 -> {          // 10-second added/pulled
                                if (level.added10() > 0 || level.pulled10() > 0) {
                                    String add = "+" + level.added10();
                                    g.setColor(new Color(90, 200, 255));
                                    g.drawString(add, cx, ty);
                                    g.setColor(new Color(255, 150, 90));
                                    // The pulled count follows the added count, 3 px after its
                                    // measured width.
                                    g.drawString("-" + level.pulled10(), cx + fm.stringWidth(add) + 3, ty);
                                }
                            }
                            default -> {         // % of level recently traded
                                long burst = level.recent();
                                if (burst > 0) {
                                    // Share of recent traded volume against what still rests: 30
                                    // traded with 70 resting gives 30%; 60% and above is shown in
                                    // gold.
                                    int pct = (int) Math.round(100.0 * burst / (burst + level.total()));
                                    g.setColor(pct >= 60 ? new Color(255, 215, 0) : new Color(170, 170, 170));
                                    g.drawString(pct + "%", cx, ty);
                                }
                            }
                        }
                    }
                }
            }
        }

        // own working orders outlined at their price, with the queue ahead
        if (st.own()) {
            // Own orders outside the visible price range are skipped.
            for (Snapshots.Own mine : snap.own()) {
                if (mine.price() < priceBottom || mine.price() > top) continue;
                // Same row formula as the levels above, with a height of at least 3 px so the
                // outline always shows.
                int y = (int) Math.floor((top - (mine.price() + 0.5)) * ppl);
                int h = Math.max(3, rowPx - 1);
                g.setColor(new Color(255, 220, 0));
                g.drawRect(0, y, barWidth - 1, h - 1);
                if (legible) {
                    String text = "YOU " + mine.size() + " | " + mine.ahead() + " ahead";
                    g.setFont(font.deriveFont(Font.BOLD));
                    // Mirrored ladders put the tag at the left; otherwise it is right-aligned in
                    // the bar area, but never left of x = 4.
                    g.drawString(text, st.mirror() ? 4 : Math.max(4, barWidth - fm.stringWidth(text) - 8), y + rowPx - 2);
                    g.setFont(font);
                }
            }
        }

        // header row: what the bars show, plus the column names
        if (st.header() && legible && pxHeight > 14) {
            // The header uses a 9 px form of the row font in a 13 px band drawn over the top rows.
            Font tiny = font.deriveFont(9f);
            g.setFont(tiny);
            FontMetrics tfm = g.getFontMetrics(tiny);
            g.setColor(new Color(40, 48, 60));
            g.fillRect(0, 0, ladderWidth, 13);
            g.setColor(new Color(220, 225, 235));
            // The header names what the bars show: price levels for non-MBO feeds, otherwise
            // per-order queues or whole-level size.
            String hdr = !snap.mbo() ? "MBP levels"
                    : st.byOrders() ? (st.mirror() ? "orders (queue front right)" : "orders (queue front left)") : "level size";
            g.drawString(hdr, st.mirror() ? Math.max(2, barWidth - tfm.stringWidth(hdr) - 4) : 4, 10);
            String[] names = {"tot", "vol", "delta", "+/- 10s", "trd%"};
            // Column names are looked up by column id, so they line up with the column slots.
            for (int[] col : cols) g.drawString(names[col[0]], colsX + col[1] + 3, 10);
        }

        // border at the left edge and before the column strip
        g.setColor(new Color(70, 80, 95));
        // Left border always; a second line separates the column strip when one is drawn.
        g.drawLine(0, 0, 0, pxHeight - 1);
        if (!cols.isEmpty()) g.drawLine(colsX, 0, colsX, pxHeight - 1);

        g.dispose();
        // Horizontal position is in pixels, so the ladder stays at the right edge during time
        // scrolling; vertically it spans priceBottom to the top price, mapping its pxHeight rows
        // onto the visible range.
        ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                new ScreenSpaceCanvas.PreparedImage(img),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, xStart, 0),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, priceBottom),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, xStart + ladderWidth, 0),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, top));
        heatmap.addShape(icon);
        heatShapes.add(icon);
    }

    // overlay mode: each level drawn as its own bar tile, with an optional text tile beside it
    private void drawLadderOverlay(Snapshots.Ladder snap, DomStyle st, double ppl) {
        long top = priceBottom + priceHeight;
        // Same width clamp, right-edge placement and legibility rule as the single-image ladder.
        int ladderWidth = Math.max(80, Math.min(1000, st.width()));
        int xStart = Math.max(0, (fullPxWidth > 0 ? fullPxWidth : pxWidth) - ladderWidth);
        int rowPx = Math.max(1, (int) Math.round(ppl));
        boolean legible = rowPx >= Math.max(6, st.minTextPx());
        // One pixel shorter than the row, leaving a gap between tiles.
        int h = Math.max(1, rowPx - 1);
        Font liq = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(7, Math.min(12, rowPx - 1)));
        // A 1x1 scratch image supplies font metrics for sizing the text and tag tiles.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(liq);

        // A non-MBO feed always shows the total, so it counts as having text.
        boolean anyText = st.colTotal() || !snap.mbo() || st.colVol() || st.colDelta()
                || st.colFlow() || st.colAbs();
        // The text column takes at most 170 px or half the ladder, and no space when nothing would
        // be written.
        int textColWidth = legible && anyText ? Math.min(170, ladderWidth / 2) : 0;
        // Bars keep at least 20 px even when the text column takes most of the ladder.
        int barMax = Math.max(20, ladderWidth - textColWidth - 4);

        long max = 1;
        for (Snapshots.LadderLevel level : snap.levels()) {
            if (level.price() >= priceBottom && level.price() <= top) max = Math.max(max, level.total());
        }
        // Same visible-range maximum as the single-image ladder, scaled to barMax.
        double scale = (double) barMax / max;
        int drawn = 0;
        for (Snapshots.LadderLevel level : snap.levels()) {
            if (level.price() < priceBottom || level.price() > top || level.total() <= 0) continue;
            // Stops after 600 drawn levels; later levels in the snapshot are not drawn.
            if (++drawn > 600) break;              // cap on levels drawn per pass
            // segments when order-view is on and the feed is mbo (an Mbp level = one block)
            long[] segs = st.byOrders() && snap.mbo() ? level.sizes() : new long[]{level.total()};
            int[] widths = new int[segs.length];
            int total = 0;
            // Segments after the bar is full keep width 0, and the fill loop below stops at the
            // first such entry.
            for (int i = 0; i < segs.length && total < barMax; i++) {
                widths[i] = (int) Math.min(barMax - total, Math.max(1, Math.round(segs[i] * scale)));
                total += widths[i];
            }
            if (total <= 0) continue;
            // The tile is exactly as wide as the segments, so no empty area is placed.
            BufferedImage bar = new BufferedImage(total, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bar.createGraphics();
            // Mirrored tiles fill from the right edge leftwards, moving x before each fill.
            int x = st.mirror() ? total : 0;
            for (int i = 0; i < widths.length && widths[i] > 0; i++) {
                if (st.mirror()) x -= widths[i];
                g.setColor(st.byOrders() && snap.mbo()
                        ? segColor(st, segs[i], level.ageMs()[i], level.bid(), i)
                        : level.bid() ? new Color(40, 120, 200) : new Color(200, 70, 70));
                g.fillRect(x, 0, widths[i], h);
                if (st.flags() && snap.mbo() && st.byOrders()) {
                    byte fl = level.flags()[i];
                    if ((fl & 1) != 0 && widths[i] >= 3 && h >= 3) {
                        g.setColor(new Color(0, 220, 255));
                        g.drawRect(x, 0, widths[i] - 1, h - 1);
                    }
                    if ((fl & 2) != 0) {
                        g.setColor(Color.WHITE);
                        g.drawLine(x, 0, x + widths[i] - 1, 0);
                    }
                }
                if (widths[i] >= 3 && h >= 2) {
                    g.setColor(new Color(10, 12, 16));
                    int edge = st.mirror() ? x : x + widths[i] - 1;
                    g.drawLine(edge, 0, edge, h - 1);
                }
                if (!st.mirror()) x += widths[i];
            }
            g.dispose();
            // Mirrored bars end at xStart + barMax with text to their right; otherwise bars start
            // after the text column with text to their left. With xStart 1300 and a 170 px text
            // column, an unmirrored bar starts at 1470.
            place(bar, st.mirror() ? xStart + barMax - total : xStart + textColWidth, level.price());
            if (!legible) continue;
            StringBuilder text = new StringBuilder();
            // The total is written when its column is on, and always for non-MBO feeds; the other
            // parts need MBO.
            if (st.colTotal() || !snap.mbo()) text.append(level.total());
            if (snap.mbo()) {
                if (st.colVol() && level.vol() > 0) text.append("  v").append(level.vol());
                if (st.colDelta() && level.delta() != 0) text.append(String.format(Locale.ROOT, "  %+d", level.delta()));
                if (st.colFlow() && (level.added10() > 0 || level.pulled10() > 0))
                    text.append("  +").append(level.added10()).append("/-").append(level.pulled10());
                if (st.colAbs() && level.recent() > 0)
                    text.append("  ").append(Math.round(100.0 * level.recent() / (level.recent() + level.total()))).append('%');
            }
            // Levels with nothing to write get no text tile.
            if (text.length() == 0) continue;
            // the text goes on a small opaque tile
            String msg = text.toString();
            // The tile fits the text plus 6 px but never exceeds the text column, so long text is
            // cut off.
            int w = Math.min(textColWidth, fm.stringWidth(msg) + 6);
            BufferedImage tile = new BufferedImage(Math.max(1, w), h, BufferedImage.TYPE_INT_RGB);
            Graphics2D tg = tile.createGraphics();
            tg.setColor(new Color(20, 24, 30));
            tg.fillRect(0, 0, w, h);
            tg.setFont(liq);
            tg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Text is tinted green or red by the delta's sign only when the delta column is on;
            // otherwise white.
            tg.setColor(level.delta() > 0 && st.colDelta() ? new Color(170, 235, 190)
                    : level.delta() < 0 && st.colDelta() ? new Color(255, 190, 190) : Color.WHITE);
            // The baseline centres the text's ascent vertically in the tile.
            tg.drawString(msg, 3, h - Math.max(1, (h - fm.getAscent()) / 2) - 1);
            tg.dispose();
            place(tile, st.mirror() ? xStart + barMax + 2 : xStart + textColWidth - w - 2, level.price());
        }

        // your working order tagged at its price with the queue ahead
        if (st.own()) {
            // Own-order tags go just left of the ladder at the order's price, never left of x = 0.
            for (Snapshots.Own mine : snap.own()) {
                if (mine.price() < priceBottom || mine.price() > top) continue;
                String text = "YOU " + mine.size() + " | " + mine.ahead() + " ahead";
                int w = fm.stringWidth(text) + 8;
                // Tags are at least 10 px high even when rows are thinner.
                BufferedImage tag = new BufferedImage(w, Math.max(10, h), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = tag.createGraphics();
                g.setColor(new Color(255, 220, 0));
                g.fillRect(0, 0, w, tag.getHeight());
                g.setColor(Color.BLACK);
                g.setFont(liq);
                g.drawString(text, 4, tag.getHeight() - 2);
                g.dispose();
                place(tag, Math.max(0, xStart - w - 4), mine.price());
            }
        }
    }

    /**
     * Places an image at pixel x with its width in pixels, spanning half a level above and below
     * the price so it is centred on that level.
     */
    private void place(BufferedImage image, int x, int price) {
        ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                new ScreenSpaceCanvas.PreparedImage(image),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, x, 0),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, price - 0.5),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, x + image.getWidth(), 0),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, price + 0.5));
        heatmap.addShape(icon);
        heatShapes.add(icon);
    }

    /**
     * Unknown colour modes fall back to size colours; SIDE alternates two shades per side by queue
     * index so neighbouring orders stay distinct.
     */
    private static Color segColor(DomStyle st, long size, int age, boolean bid, int index) {
        return switch (st.colorMode()) {
            case "AGE" -> ageColor(age, bid);
            case "SIDE" -> bid ? (index % 2 == 0 ? new Color(40, 120, 200) : new Color(30, 95, 165))
                    : (index % 2 == 0 ? new Color(200, 70, 70) : new Color(165, 55, 55));
            default -> sizeColor(size, bid);
        };
    }

    // colour by order age in ms: hot yellow at first, then the side colour fading with age
    static Color ageColor(int ageMs, boolean bid) {
        // A 30 s bid order gets the blue base blended at 0.7, e.g. red 24 + (70 - 24) * 0.7 = 56.
        if (ageMs < 1_000) return new Color(255, 230, 90);     // < 1 s   hot (yellow)
        Color base = bid ? new Color(70, 150, 240) : new Color(220, 110, 210);
        if (ageMs < 10_000) return base;                       // < 10 s  fresh
        if (ageMs < 60_000) return blend(base, 0.7);           // < 1 min cooling
        return blend(base, 0.4);                               // older   settling
    }

    /**
     * Each track is a series of price steps: horizontal lines at each price, vertical connectors
     * at each change, and a label at its end when the end is visible.
     */
    private void drawTracks(double ppx) {
        long right = timeLeft + timeWidth;
        // Open tracks (negative endNs) run to this time.
        long now = latest.get();
        for (Snapshots.IceTrack track : tracks.get()) {
            long end = track.endNs() < 0 ? now : track.endNs();
            // Skips tracks that end before the window or start after it, using the first step's
            // time as the start.
            if (end < timeLeft || track.times()[0] > right) continue;
            Color color = track.bid() ? new Color(0, 200, 255) : new Color(255, 100, 200);
            int n = track.times().length;
            for (int i = 0; i < n; i++) {
                long start = track.times()[i];
                // Each step lasts until the next step's time; the last lasts until the track's
                // end.
                long stop = i + 1 < n ? track.times()[i + 1] : end;
                if (stop < timeLeft || start > right) continue;
                // Width covers only the visible part of the step, clamped to 1..4000 px; a 2 s
                // visible step at 2e-8 px/ns is 40 px.
                int width = (int) Math.max(1, Math.min(4000,
                        Math.round((Math.min(stop, right) - Math.max(start, timeLeft)) * ppx)));
                // A 2 px tall line running from 1 px below to 1 px above the step's price.
                line(color, width, 2, Math.max(start, timeLeft), Math.min(stop, right),
                        track.prices()[i], track.prices()[i], -1, 1);
                if (i > 0) {
                    int lo = Math.min(track.prices()[i - 1], track.prices()[i]);
                    int hi = Math.max(track.prices()[i - 1], track.prices()[i]);
                    // Connector at the step's start time between the previous and current price, 4
                    // px per level and at least 2 px tall; line() widens its zero time span to 2
                    // px.
                    line(color, 2, Math.max(2, (hi - lo) * 4), start, start, lo, hi, 0, 0);
                }
            }
            // The label is drawn only when the track's end falls inside the visible window.
            if (end <= right && end >= timeLeft) {
                BufferedImage image = label("AK ICE " + track.executed()
                        + (track.moves() > 0 ? " m" + track.moves() : ""), color);
                // The label sits at the last step's price.
                int price = track.prices()[n - 1];
                // Starts 3 px right of the end time and is centred vertically on the price using
                // pixel offsets.
                ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                        new ScreenSpaceCanvas.PreparedImage(image),
                        new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 3, end),
                        new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, -image.getHeight() / 2, price),
                        new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 3 + image.getWidth(), end),
                        new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, image.getHeight() - image.getHeight() / 2, price));
                heatmap.addShape(icon);
                heatShapes.add(icon);
            }
        }
    }

    /**
     * Fills an image with a solid colour and stretches it between two data points, each shifted by
     * a pixel offset vertically.
     */
    private void line(Color color, int widthPx, int pricePx, long start, long end, int p1, int p2, int pixelDown1, int pixelDown2) {
        BufferedImage image = new BufferedImage(Math.max(1, widthPx), Math.max(1, pricePx), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        // a zero-length time span is widened by one pixel on each side
        ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                new ScreenSpaceCanvas.PreparedImage(image),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, start == end ? -1 : 0, start),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, pixelDown1, p1),
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, start == end ? 1 : 0, end),
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, pixelDown2, p2));
        heatmap.addShape(icon);
        heatShapes.add(icon);
    }

    /**
     * Measures the text on a scratch image first so the label fits it with 3 px padding on each
     * side.
     */
    private static BufferedImage label(String text, Color color) {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        measure.setFont(font);
        int width = measure.getFontMetrics().stringWidth(text) + 6;
        int height = measure.getFontMetrics().getHeight();
        measure.dispose();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The background is the track colour dimmed toward dark, leaving white text readable.
        g.setColor(blend(color, 0.35));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(font);
        g.drawString(text, 3, height - 3);
        g.dispose();
        return image;
    }

    /**
     * Linear blend toward a dark base of (24, 28, 32): factor 1 keeps the colour, 0 gives the
     * base; red 200 at 0.5 becomes 24 + 176 * 0.5 = 112.
     */
    static Color blend(Color color, double factor) {
        int baseR = 24, baseG = 28, baseB = 32;
        return new Color((int) (baseR + (color.getRed() - baseR) * factor),
                (int) (baseG + (color.getGreen() - baseG) * factor),
                (int) (baseB + (color.getBlue() - baseB) * factor));
    }

    // colour by order size: single lots grey, larger orders hotter
    static Color sizeColor(long size, boolean bid) {
        // Thresholds are checked from largest down: 30 and up red, 10..29 orange, 2..9 side
        // colour, single lots grey.
        if (size >= 30) return new Color(230, 60, 60);
        if (size >= 10) return new Color(240, 150, 40);
        if (size >= 2) return bid ? new Color(70, 140, 230) : new Color(200, 110, 200);
        return new Color(120, 120, 120);
    }

}
