/*
 * Checks Config's YAML persistence: a workspace seeded from a global Config keeps only some keys,
 * save and load round-trip values through a file, and unreadable values or a non-map document load
 * as defaults.
 */
package com.jalsalix.agr.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void seededWorkspaceRoundTripsThroughYaml(@TempDir Path dir) throws Exception {
        Config global = Config.empty();
        global.setTheme("Night");
        global.setCodeFontSize(15);
        global.setHoganModelPath("/models/m.gguf");
        global.setDocWindowX(40);

        Config ws = global.seedWorkspace();
        // Only the SEEDED keys travel into a new workspace.
        assertEquals("Night", ws.getTheme());
        assertEquals(15.0, ws.getCodeFontSize());
        assertNull(ws.getHoganModelPath());
        // An unset window position reads as NaN, and JUnit's double assertEquals counts NaN as
        // equal to NaN, so this passes for the unset value.
        assertEquals(Double.NaN, ws.getDocWindowX());

        ws.setWindowMaximized(false);
        // The nested directory doesn't exist yet, so save has to create it.
        Path file = dir.resolve("nested/config.yaml");
        ws.save(file);
        Config back = Config.load(file);
        assertEquals("Night", back.getTheme());
        assertEquals(15.0, back.getCodeFontSize());
        assertFalse(back.isWindowMaximized());
    }

    @Test
    void malformedOrBlankValuesFallBackToDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.yaml");
        // The blank theme falls back to the default, the non-numeric width falls back to 1280, and
        // the padded ' 0.3 ' is trimmed and read as 0.3.
        Files.writeString(file, "theme: '  '\nwindowWidth: wide\nouterDivider: ' 0.3 '\n");
        Config c = Config.load(file);
        assertEquals(Config.DEFAULT_THEME, c.getTheme());
        assertEquals(1280.0, c.getWindowWidth());
        assertEquals(0.3, c.getOuterDivider());

        Files.writeString(file, "- not\n- a map\n");
        assertEquals(Config.DEFAULT_THEME, Config.load(file).getTheme());
    }
}
