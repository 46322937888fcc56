/*
 * Job 7: the fixed-asset card list report the FPY way (ArchiveFaRptCardReportByFpyLogicUnit), run
 * through the runner.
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
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import org.junit.jupiter.api.Test;
import stubs.runner.ArchiveRunner;

/**
 * Runs job7.json once and checks the files under ARC7, the runner log, a counter in the archive
 * cache and the aef_acelre rows.
 */
class Job7FaRptCardReportByFpyTest {

    /**
     * The report base name; a descriptor appends "_" and the batch code, for example
     * fa_rpt_card_A01_202603_R7001.xml.
     */
    private static final String NAME = "fa_rpt_card_A01_202603";

    @Test
    void archivesTheCardReportSkipsTheOrgWithoutCardsThenReverses() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Path out = ArchiveRunner.run(Paths.get("stubs/data/job7.json"), new PrintStream(log, true, StandardCharsets.UTF_8)).resolve("ARC7");
        String text = log.toString(StandardCharsets.UTF_8);
        // "!! " marks a failed request, so none may appear.
        assertFalse(text.contains("!! "), text);
        List<String> files;
        try (Stream<Path> s = Files.walk(out)) {
            // Relative, '/'-separated and sorted, so the list does not depend on walk order or the
            // OS separator.
            files = s.filter(Files::isRegularFile).map(p -> out.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
        // Org 102 has no cards: nothing of batch R7002.
        assertEquals(List.of("R7001/" + NAME + ".pdf", "R7001/" + NAME + "_R7001.xml", "R7001/reverse/" + NAME + "_R7001.xml"), files);
        String pdf = Files.readString(out.resolve("R7001/" + NAME + ".pdf"));
        assertTrue(pdf.contains("CF-101") && pdf.contains("CF-102") && !pdf.contains("CF-103") && !pdf.contains("CF-104"), pdf);
        String xml = Files.readString(out.resolve("R7001/" + NAME + "_R7001.xml"));
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<file>" + NAME + ".pdf</file>")
                && xml.split("<bill>", -1).length == 2, xml);
        // Both the archive descriptor (isReverse=1) and the reversal descriptor (isReverse=2)
        // carry one key.
        assertTrue(text.contains("descriptor isReverse=1 keys=1") && text.contains("descriptor isReverse=2 keys=1"), text);
        // The count of notices found by the split: one for the archive and one for the reversal.
        assertEquals(2, text.split("\\[archive-server] notice", -1).length - 1, text);
        assertTrue(text.contains("-- aef_acelre (1)") && text.contains("status=1 uniquekey=100-202603"), text);
        // The empty run only lowers the page's archived counter.
        assertEquals("-1", CacheHelper.getDistributeCache(CacheModule.archive).get("p7hasarchievecount"));
        List<DynamicObject> records = EntityStore.rows("aef_acelre");
        assertEquals(1, records.size());
        // This uniquekey has two parts, 100-202603, where Job4's card report uses three; the
        // record ends reversed at status 2.
        assertEquals("100-202603 100 2", records.get(0).getString("uniquekey") + " " + records.get(0).getString("org")
                + " " + records.get(0).getString("status"));
    }
}
