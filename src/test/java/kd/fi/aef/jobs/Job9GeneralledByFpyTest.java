/*
 * Job 9: the general ledger the FPY way (ArchiveGeneralledByFpyLogicUnit), run through the runner.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.stub.store.EntityStore;
import org.junit.jupiter.api.Test;
import stubs.runner.ArchiveRunner;

/**
 * Runs job9.json and checks two general-ledger batches: which template each PDF used, the
 * descriptor, the count of notices and the final records.
 */
class Job9GeneralledByFpyTest {

    /**
     * Each name goes on with the period, for example 202603.pdf or 202603_G9001.xml.
     */
    private static final String PREFIX = "gl_rpt_generalledger_A01_01_";

    @Test
    void archivesWithPrintSampleAndWithTemplateListThenReverses() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Path out = ArchiveRunner.run(Paths.get("stubs/data/job9.json"), new PrintStream(log, true, StandardCharsets.UTF_8)).resolve("ARC9");
        String text = log.toString(StandardCharsets.UTF_8);
        assertFalse(text.contains("!! "), text);
        // Scheme 2's print sample wins over the context's template list; scheme 1 uses the list.
        String pdf3 = Files.readString(out.resolve("G9001/" + PREFIX + "202603.pdf"));
        // Batch G9001 renders two rows with voucher 记-0036, and 记-0101 must not appear.
        assertTrue(pdf3.contains("template GL_TPL_01") && pdf3.contains("2 rows") && pdf3.contains("voucherno=记-0036")
                && !pdf3.contains("记-0101"), pdf3);
        // Batch G9002 covers period 202602, renders one row and uses template GL_TPL_02.
        String pdf2 = Files.readString(out.resolve("G9002/" + PREFIX + "202602.pdf"));
        assertTrue(pdf2.contains("template GL_TPL_02") && pdf2.contains("1 rows") && pdf2.contains("voucherno=记-0021"), pdf2);
        String xml = Files.readString(out.resolve("G9001/" + PREFIX + "202603_G9001.xml"));
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<desc>总公司主账簿2026年3期总账</desc>")
                && xml.contains("<file>" + PREFIX + "202603.pdf</file>") && xml.split("<bill>", -1).length == 2, xml);
        assertTrue(Files.readString(out.resolve("G9001/reverse/" + PREFIX + "202603_G9001.xml")).contains("<operation>2</operation>"));
        // Four notices: an archive and a reversal for each of the two batches.
        assertEquals(4, text.split("\\[archive-server] notice", -1).length - 1, text);
        assertTrue(text.contains("status=1 uniquekey=100-10-202603") && text.contains("status=1 uniquekey=100-10-202602"), text);
        Map<String, String> records = new TreeMap<>();
        EntityStore.rows("aef_acelre").forEach(r -> records.put(r.getString("uniquekey"),
                r.getString("billid") + " " + r.getString("booktypedim") + " " + r.getString("status")));
        // Both records end reversed at status 2, and each one's billid is its period.
        assertEquals(Map.of("100-10-202603", "202603 bd_accountbookstype 2", "100-10-202602", "202602 bd_accountbookstype 2"), records);
    }
}
