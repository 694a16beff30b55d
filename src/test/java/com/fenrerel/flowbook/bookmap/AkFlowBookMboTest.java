package com.fenrerel.flowbook.bookmap;

import com.fenrerel.flowbook.core.FlowCore;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AkFlowBookMboTest {
    static final long T = 1_772_550_000_000_000_000L;

    @Test
    void theDefaultRuleFileLoads() throws Exception {
        try (InputStream in = AkFlowBookMbo.class.getResourceAsStream("/ak-default-rules.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            var core = new FlowCore(new FlowCore.Config(), e -> {}, b -> {});
            assertEquals(List.of("stop_run_follow", "iceberg_held"), core.loadRules(json).ruleNames());
        }
    }

    @Test
    void withoutALicenceTheModuleStaysInactive() {
        Path home = Paths.get(System.getProperty("user.home"), "Documents", "AK_FlowBook");
        AkFlowBookMbo module = new AkFlowBookMbo();
        Api api = new Api("GCJ6", () -> {});
        module.initialize("GCJ6", new InstrumentInfo(0.1), api, new InitialState());
        StrategyPanel[] panels = module.getCustomSettingsPanels();
        assertEquals(1, panels.length);
        assertEquals("AK FlowBook licence", ((TitledBorder) panels[0].getBorder()).getTitle());
        assertEquals("Licence server not configured (ak.licence.url)", ((JLabel) panels[0].getComponent(0)).getText());

        module.onTimestamp(T);
        module.onSnapshotEnd();
        module.send("o1", true, 26500, 60);
        module.onTrade(26500, 60, new TradeInfo(false, true, "a1", "o1"));
        module.onRealtimeStart();
        assertFalse(Files.exists(home.resolve("rules.json")));
        assertFalse(Files.exists(home.resolve("sessions")));
        assertEquals(1, module.getCustomSettingsPanels().length);
        module.stop();
    }

    @Test
    void profilesSetTheirOptionsAndUnknownNamesFallBackToTrading() {
        AkFlowBookMbo.Settings s = new AkFlowBookMbo.Settings();
        AkFlowBookMbo.applyProfile(s, "RESEARCH");
        assertEquals("RESEARCH", s.profile);
        assertTrue(s.showFootprint && s.showSetups && s.domColFlow);
        assertFalse(s.journalGcOnly);
        assertEquals("PANEL", s.domBackground);
        AkFlowBookMbo.applyProfile(s, "SCALPING");
        assertEquals("TRADING", s.profile);
        assertFalse(s.showFootprint || s.showSetups || s.domColFlow);
        assertTrue(s.journalGcOnly);
        assertEquals("HEATMAP", s.domBackground);
        assertEquals(300, s.domWidth);
    }
}
