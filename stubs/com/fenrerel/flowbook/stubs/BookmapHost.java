/*
 * Host example, a stand-in for Bookmap itself: it does Bookmap's part for the AK FlowBook
 * add-on and nothing more. It creates AkFlowBookMbo, calls initialize with the stand-in Api,
 * feeds a recorded session journal into the module's listener callbacks row by row as
 * Bookmap feeds its data, shows getCustomSettingsPanels() in a window as Bookmap's settings
 * dialog does, and calls stop() when the window closes. It needs a display (Xvfb on a server).
 * Not packaged into the add-on jar.
 *
 * Usage: BookmapHost <journal.tsv[.gz]> [alias] [pips]   (alias defaults to the journal's I row)
 */
package com.fenrerel.flowbook.stubs;

import com.fenrerel.flowbook.bookmap.AkFlowBookMbo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

public final class BookmapHost {

    private final Path journal;
    private final String alias;
    private final double pips;
    private final Api api;
    private final JFrame frame;
    private AkFlowBookMbo module;

    private BookmapHost(Path journal, String alias, double pips) {
        this.journal = journal;
        this.alias = alias;
        this.pips = pips;
        this.api = new Api(alias, this::restart);
        this.frame = new JFrame("AK FlowBook on " + alias + " - Bookmap host example");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                module.stop();
                System.exit(0);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Path journal = Paths.get(args[0]);
        String alias = args.length > 1 ? args[1] : headerAlias(journal);
        new BookmapHost(journal, alias, args.length > 2 ? Double.parseDouble(args[2]) : 0.1).start();
    }

    /** Starts a module, feeds it the journal and shows its settings panels. */
    private void start() throws IOException {
        module = new AkFlowBookMbo();
        module.initialize(alias, new InstrumentInfo(pips), api, new InitialState());
        feed();
        module.onRealtimeStart();
        SwingUtilities.invokeLater(this::show);
    }

    /** The module's reload: stop it and start a new one. */
    private void restart() {
        module.stop();
        try {
            start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void show() {
        JPanel all = new JPanel();
        all.setLayout(new BoxLayout(all, BoxLayout.Y_AXIS));
        for (StrategyPanel p : module.getCustomSettingsPanels()) all.add(p);
        frame.setContentPane(new JScrollPane(all));
        frame.pack();
        frame.setVisible(true);
    }

    /** Journal rows into the listener callbacks: time first, then the row's own call. */
    private void feed() throws IOException {
        long last = 0;
        try (BufferedReader in = open(journal)) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 2) continue;
                long t = Long.parseLong(f[1]);
                if (t > 0 && t != last) {
                    module.onTimestamp(t);
                    last = t;
                }
                switch (f[0]) {
                    case "S" -> module.send(f[2], f[3].equals("1"), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                    case "R" -> module.replace(f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                    case "C" -> module.cancel(f[2]);
                    case "T" -> module.onTrade(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            new TradeInfo(false, f[4].equals("1"), f[5].isEmpty() ? null : f[5], f[6].isEmpty() ? null : f[6]));
                    case "E" -> module.onSnapshotEnd();
                    default -> { }
                }
            }
        }
    }

    private static String headerAlias(Path journal) throws IOException {
        try (BufferedReader in = open(journal)) {
            String first = in.readLine();
            return first != null && first.startsWith("I\t") ? first.split("\t", -1)[2] : journal.getFileName().toString();
        }
    }

    private static BufferedReader open(Path f) throws IOException {
        InputStream in = Files.newInputStream(f);
        if (f.toString().endsWith(".gz")) in = new GZIPInputStream(in);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
