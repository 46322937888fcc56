/*
 * Job 2: the general ledger, one file per first-level account, run through the runner.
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
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;
import org.junit.jupiter.api.Test;
import stubs.runner.ArchiveRunner;

class Job2GeneralledgerTest {

    private static final String PREFIX = "gl_rpt_generalledger_A01_01_";

    private static List<String> files(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void archivesOneFilePerAccountWithRowsThenReverses() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Path out = ArchiveRunner.run(Paths.get("stubs/data/job2.json"), new PrintStream(log, true, StandardCharsets.UTF_8));
        String text = log.toString(StandardCharsets.UTF_8);
        assertFalse(text.contains("!! "), text);

        // 202601: accounts 1001 and 1002 have rows, 1122 has none; 202602 with the range names 1002 only.
        Path g1 = out.resolve("GLA01/G1");
        assertEquals(List.of(PREFIX + "202601_1001.pdf", PREFIX + "202601_1002.pdf", PREFIX + "202601_G1.xml"), files(g1));
        String pdf = Files.readString(g1.resolve(PREFIX + "202601_1001.pdf"));
        assertTrue(pdf.contains("2 rows") && pdf.contains("account=7001") && !pdf.contains("account=7002"), pdf);
        String xml = Files.readString(g1.resolve(PREFIX + "202601_G1.xml"));
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<file>" + PREFIX + "202601_1001.pdf</file>")
                && xml.contains("<file>" + PREFIX + "202601_1002.pdf</file>") && !xml.contains("1122"), xml);
        assertEquals(List.of(PREFIX + "202602_1002.pdf", PREFIX + "202602_G2.xml"), files(out.resolve("GLA01/G2")));
        // 202603 has no rows: no file, no descriptor, no notice.
        assertEquals(List.of(), files(out.resolve("GLA01/G3")));
        assertEquals(List.of(PREFIX + "202601_G4.xml"), files(out.resolve("GLA01/G4/reverse")));
        assertTrue(Files.readString(out.resolve("GLA01/G4/reverse/" + PREFIX + "202601_G4.xml")).contains("<operation>2</operation>"));
        assertEquals(3, text.split("\\[archive-server] notice", -1).length - 1, text);

        // One record per uploaded account, key org-booktype-period-account; the 202601 ones reversed.
        Map<String, String> records = new TreeMap<>();
        for (DynamicObject r : EntityStore.rows("aef_acelre")) {
            if ("gl_rpt_generalledger".equals(r.getString("billtype"))) {
                records.put(r.getString("uniquekey"), r.getString("billno") + " " + r.getString("status") + " " + r.getString("batchcode"));
            }
        }
        assertEquals(Map.of("100-10-202601-7001", "1001 2 G4", "100-10-202601-7002", "1002 2 G4",
                "100-10-202602-7002", "1002 1 G2"), records);
    }
}
