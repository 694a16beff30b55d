/*
 * Tests that FlowPainter draws its overlay images onto a recording canvas only once the heatmap
 * geometry is known, redraws the same set of shapes, and removes them on dispose. The factory
 * hands out canvases that add and remove shapes in one shared list and count dispose calls, so
 * that list mirrors what is on screen. painter() feeds the painter fixed suppliers: one footprint
 * bar, a two-level ladder, one iceberg track, a status text, a style and two summary lines.
 */
package com.fenrerel.flowbook.bookmap;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowPainterTest {
    static final long T = 1_772_550_000_000_000_000L, S = 1_000_000_000L, M = 60 * S;

    /**
     * Every shape currently on any canvas from the factory; all canvases share this list.
     */
    private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
    /**
     * Dispose calls summed over every canvas the factory created.
     */
    private int disposed;
    /**
     * The type argument is ignored, so every canvas behaves the same.
     */
    private final ScreenSpaceCanvasFactory factory = type -> new ScreenSpaceCanvas() {
        public void addShape(CanvasShape shape) { shapes.add(shape); }
        public void removeShape(CanvasShape shape) { shapes.remove(shape); }
        public void dispose() { disposed++; }
    };

    private FlowPainter painter() {
        // One bar spanning one minute from T, with four price rows at 99 to 102.
        var bar = new Snapshots.FpBar(T, T + M, 100, 102, 99, 101, 5, 100, List.of(new Snapshots.FpRow(99, 3, 1),
                new Snapshots.FpRow(100, 5, 9), new Snapshots.FpRow(101, 2, 4), new Snapshots.FpRow(102, 1, 2)));
        var ladder = new Snapshots.Ladder(T + M, List.of(
                new Snapshots.LadderLevel(true, 100, 65, new long[]{5, 60}, new int[]{9000, 200}, new byte[]{0, Snapshots.BIG}, 14, 4, 0, 0, 3),
                new Snapshots.LadderLevel(false, 101, 7, new long[]{7}, new int[]{400}, new byte[]{Snapshots.ICEBERG}, 6, 2, 7, 0, 0)),
                true, List.of());
        var track = new Snapshots.IceTrack(true, new long[]{T + 10 * S}, new int[]{100}, T + 50 * S, 120, 0);
        var style = new DomStyle(300, true, "SIZE", "ORDERS", true, false, false, false, false, false, true, true, 8, false);
        // The time supplier returns T + M, which is the bar's end and the ladder's time.
        return new FlowPainter(factory, () -> List.of(bar), () -> ladder, () -> T + M, () -> List.of(track),
                () -> "AK: WARMING UP", () -> style, () -> List.of("AK SESSION 20260303", "Stop runs: none"));
    }

    private List<String> imageSizes() {
        // Assumes every shape is a CanvasIcon; each size is written as width x height.
        return shapes.stream().map(s -> ((ScreenSpaceCanvas.CanvasIcon) s).image.image)
                .map(i -> i.getWidth() + "x" + i.getHeight()).toList();
    }

    @Test
    void refreshDrawsEachPartOnceAndDisposeRemovesThem() {
        FlowPainter p = painter();
        p.refresh();
        // Without time and price geometry from the heatmap callbacks nothing is drawn.
        assertTrue(shapes.isEmpty(), "drawn without geometry");
        // The view spans two minutes from T and 12 ticks up from price 95, over 1200 by 480
        // pixels: 10 px per second and 40 px per tick.
        p.onHeatmapTimeLeft(T);
        p.onHeatmapActiveTimeWidth(2 * M);
        p.onHeatmapPriceBottom(95);
        p.onHeatmapPriceHeight(12);
        p.onHeatmapActivePixelsWidth(1200);
        p.onHeatmapPixelsHeight(480);
        p.refresh();
        List<String> first = imageSizes();
        assertEquals(6, first.size(), first.toString());
        // The bar covers 60 s x 10 px = 600 px and 4 ticks x 40 px = 160 px; the track runs from T
        // + 10 s to T + 50 s, 40 s x 10 px = 400 px.
        assertTrue(first.containsAll(List.of("600x160", "400x2", "300x480")), first.toString()); // bar, track, ladder
        // Exactly two icons are anchored 8 px from the pixel-zero edge.
        assertEquals(2, shapes.stream().filter(s -> ((ScreenSpaceCanvas.CanvasIcon) s).x1.base
                == ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO && ((ScreenSpaceCanvas.CanvasIcon) s).x1.pixels == 8).count());
        // A move end redraws, but must yield the same sizes in the same order.
        p.onMoveEnd();
        assertEquals(first, imageSizes());
        p.dispose();
        assertTrue(shapes.isEmpty());
        // The dispose calls reach the canvases twice in total.
        assertEquals(2, disposed);
        // A refresh after dispose must draw nothing.
        p.refresh();
        assertTrue(shapes.isEmpty());
    }
}
