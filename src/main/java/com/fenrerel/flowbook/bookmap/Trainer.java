package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.io.LineWriter;
import com.fenrerel.flowbook.core.rules.MiniJson;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;

/**
 * Replay practice: a LONG or SHORT request enters at the next print with a
 * fixed stop and target in ticks and a maximum hold. R and net R follow the
 * paper-outcome rule ({@code net_r = r - cost / risk}). Each finished trade is
 * one JSON line in the training file, created at the first finished trade.
 */
final class Trainer {

    record Result(String result, double netR) {}

    private final Path file;
    private final String alias;
    private final double costTicks;
    private final Consumer<int[]> onEntry;
    private final Consumer<Result> onExit;
    private LineWriter out;

    // the request or open trade; side 0 = none
    private int side, sl, tp, entry;
    private long maxHoldNs, entryNs;
    private boolean entered;
    private int n, targets, stops, timeouts;
    private double sumNetR;

    Trainer(Path file, String alias, double costTicks, Consumer<int[]> onEntry, Consumer<Result> onExit) {
        this.file = file;
        this.alias = alias;
        this.costTicks = costTicks;
        this.onEntry = onEntry;
        this.onExit = onExit;
    }

    /** Enters at the next print unless a request or trade is already open. */
    synchronized void request(int side, int slTicks, int tpTicks, int maxMinutes) {
        if (this.side != 0) return;
        this.side = side > 0 ? 1 : -1;
        sl = Math.max(1, slTicks);
        tp = Math.max(1, tpTicks);
        maxHoldNs = maxMinutes * 60_000_000_000L;
        entered = false;
    }

    synchronized void trade(int tick, long now) {
        if (side == 0) return;
        if (!entered) {
            entered = true;
            entry = tick;
            entryNs = now;
            onEntry.accept(new int[]{side, tick});
            return;
        }
        int target = entry + side * tp, stop = entry - side * sl;
        if (side * (tick - target) >= 0) exit("TARGET", target, now);
        else if (side * (tick - stop) <= 0) exit("STOP", stop, now);
        else if (now - entryNs > maxHoldNs) exit("TIME", tick, now);
    }

    private void exit(String result, int exit, long now) {
        double r = (double) side * (exit - entry) / sl;
        double netR = r - costTicks / sl;
        n++;
        sumNetR += netR;
        switch (result) {
            case "TARGET" -> targets++;
            case "STOP" -> stops++;
            default -> timeouts++;
        }
        LinkedHashMap<String, Object> line = new LinkedHashMap<>();
        line.put("alias", alias);
        line.put("side", side);
        line.put("entry", entry);
        line.put("exit", exit);
        line.put("result", result);
        line.put("sl", sl);
        line.put("tp", tp);
        line.put("r", Math.round(r * 100) / 100.0);
        line.put("net_r", Math.round(netR * 100) / 100.0);
        line.put("entry_t", entryNs);
        line.put("exit_t", now);
        if (out == null) out = new LineWriter(file, false, Log::warn);
        out.write(MiniJson.write(line));
        side = 0;
        onExit.accept(new Result(result, netR));
    }

    synchronized String statsText() {
        return String.format(Locale.ROOT, "practice: n=%d TP %d / SL %d / time %d, net avg %+.2fR, sum %+.1fR",
                n, targets, stops, timeouts, n == 0 ? 0 : sumNetR / n, sumNetR);
    }

    synchronized void close() {
        if (out != null) out.close();
    }
}
