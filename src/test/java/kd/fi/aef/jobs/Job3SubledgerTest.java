/*
 * Job 3: the subsidiary ledger, one file per leaf account, run through the runner.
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

class Job3SubledgerTest {

    private static final String PREFIX = "gl_rpt_subledger_A01_01_";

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
        Path out = ArchiveRunner.run(Paths.get("stubs/data/job3.json"), new PrintStream(log, true, StandardCharsets.UTF_8));
        String text = log.toString(StandardCharsets.UTF_8);
        assertFalse(text.contains("!! "), text);

        // 202601: leaf accounts 1001 and 1002.01 have rows, 1122.01 has none; 202602 with the range names 1002.01 only.
        Path g1 = out.resolve("SLA01/S1");
        assertEquals(List.of(PREFIX + "202601_1001.pdf", PREFIX + "202601_1002.01.pdf", PREFIX + "202601_S1.xml"), files(g1));
        String pdf = Files.readString(g1.resolve(PREFIX + "202601_1001.pdf"));
        assertTrue(pdf.contains("2 rows") && pdf.contains("account=7001") && !pdf.contains("account=7021"), pdf);
        String xml = Files.readString(g1.resolve(PREFIX + "202601_S1.xml"));
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<file>" + PREFIX + "202601_1001.pdf</file>")
                && xml.contains("<file>" + PREFIX + "202601_1002.01.pdf</file>") && !xml.contains("1122.01"), xml);
        assertEquals(List.of(PREFIX + "202602_1002.01.pdf", PREFIX + "202602_S2.xml"), files(out.resolve("SLA01/S2")));
        // 202603 has no rows: no file, no descriptor, no notice.
        assertEquals(List.of(), files(out.resolve("SLA01/S3")));
        assertEquals(List.of(PREFIX + "202601_S4.xml"), files(out.resolve("SLA01/S4/reverse")));
        assertTrue(Files.readString(out.resolve("SLA01/S4/reverse/" + PREFIX + "202601_S4.xml")).contains("<operation>2</operation>"));
        assertEquals(3, text.split("\\[archive-server] notice", -1).length - 1, text);

        // One record per uploaded account, key org-booktype-period-account; the 202601 ones reversed;
        // the old whole-period record (key 100-10-202601) deleted.
        Map<String, String> records = new TreeMap<>();
        for (DynamicObject r : EntityStore.rows("aef_acelre")) {
            if ("gl_rpt_subledger".equals(r.getString("billtype"))) {
                records.put(r.getString("uniquekey"), r.getString("billno") + " " + r.getString("status") + " " + r.getString("batchcode"));
            }
        }
        assertEquals(Map.of("100-10-202601-7001", "1001 2 S4", "100-10-202601-7021", "1002.01 2 S4",
                "100-10-202602-7021", "1002.01 1 S2"), records);
    }
}
