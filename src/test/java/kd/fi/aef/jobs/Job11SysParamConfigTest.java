/*
 * Job 11: the system parameters read through the cache (SysParamConfig), as the card list report
 * of job 4 reads them, run through the runner.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.store.EntityStore;
import kd.fi.aef.common.util.SysParamConfig;
import org.junit.jupiter.api.Test;
import stubs.runner.ArchiveRunner;

/**
 * Both tests run job11.json through the runner before checking; the second then works against the
 * SysParamConfig cache directly.
 */
class Job11SysParamConfigTest {

    /**
     * Updates the row with this key if one exists, else makes a new one, so repeated calls never
     * add a duplicate key; the test below expects the cache not to see this write until the key is
     * removed.
     */
    private static void store(String key, String value) {
        DynamicObject row = EntityStore.rows("aef_sysparam").stream().filter(r -> key.equals(r.getString("key"))).findFirst()
                .orElseGet(() -> BusinessDataServiceHelper.newDynamicObject("aef_sysparam"));
        row.set("key", key);
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    void bothSwitchesListTheUnauditedCardToo() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Path out = ArchiveRunner.run(Paths.get("stubs/data/job11.json"), new PrintStream(log, true, StandardCharsets.UTF_8));
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("!! "));
        String pdf = Files.readString(out.resolve("ARC11/R11001/fa_rpt_card_A01_202603.pdf"));
        // The report must list CF-101, CF-102 and CF-103 and leave out CF-104.
        assertTrue(pdf.contains("CF-101") && pdf.contains("CF-102") && pdf.contains("CF-103") && !pdf.contains("CF-104"), pdf);
        // Status 2 is the reversed state that the base unit's reversal sets, so the report record
        // read back from the first aef_acelre row was archived and then reversed.
        assertEquals("100-20-202603 2", EntityStore.rows("aef_acelre").get(0).getString("uniquekey") + " "
                + EntityStore.rows("aef_acelre").get(0).getString("status"));
    }

    /** Read-through cache: keys are trimmed, a found value stays cached until removed, a miss is not cached. */
    @Test
    void readsThroughTheCache() throws Exception {
        ArchiveRunner.run(Paths.get("stubs/data/job11.json"), new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String key = SysParamConfig.KEY_ISINCLUDEUNAUDIT;
        // A key padded with spaces still hits, because keys are trimmed before lookup.
        assertTrue(SysParamConfig.getBoolean(" " + key + " ", false));
        store(key, "false");
        // Still true after the row changed to false: the value cached by the previous read wins.
        assertTrue(SysParamConfig.getBoolean(key, false));
        SysParamConfig.remove(key);
        // After remove, the next read goes to the store and finds false, so the default true is
        // not used.
        assertFalse(SysParamConfig.getBoolean(key, true));

        // BATCHNUM has no row yet, so get gives null and getInt falls back to its default of 50.
        assertNull(SysParamConfig.get(SysParamConfig.BATCHNUM));
        assertEquals(50, SysParamConfig.getInt(SysParamConfig.BATCHNUM, 50));
        assertTrue(SysParamConfig.getBoolean(SysParamConfig.ISPRINTLOG, true));
        store(SysParamConfig.BATCHNUM, "200");
        // Because the earlier miss was not cached, the row stored just before is seen on the very
        // next read, giving 200 instead of the default.
        assertEquals(200, SysParamConfig.getInt(SysParamConfig.BATCHNUM, 50));
    }
}
