/*
 * Jobs 2 and 3: the general ledger (one file per first-level account) and the subsidiary ledger
 * (one file per leaf account), each run through the runner on its request file.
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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import stubs.runner.ArchiveRunner;

class LedgerJobsTest {

    /**
     * Gives the file names in a folder, sorted so the expected lists below can be written in a
     * fixed order. A folder that was never created gives an empty list, so a batch that wrote
     * nothing compares equal to List.of() instead of throwing.
     */
    private static List<String> files(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // Files.list holds the folder open until its stream is closed, so the try-with-resources
        // is needed here.
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * 202601: accounts 1001 and the second account have rows, the third has none; 202602 with the
     * archive range names the second account only; 202603 has no rows; then 202601 is reversed.
     * The subsidiary ledger also deletes the old whole-period record (key 100-10-202601).
     */
    @ParameterizedTest
    @CsvSource({"job2, gl_rpt_generalledger, GLA01/G, 1002, 7002, 1122",
            "job3, gl_rpt_subledger, SLA01/S, 1002.01, 7021, 1122.01"})
    void archivesOneFilePerAccountWithRowsThenReverses(String job, String billType, String batch, String second,
            String secondId, String third) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The run's log goes to an in-memory stream so it can be searched below, and the folder
        // that run returns is where each batch's folder is resolved.
        Path out = ArchiveRunner.run(Paths.get("stubs/data/" + job + ".json"), new PrintStream(log, true, StandardCharsets.UTF_8));
        String text = log.toString(StandardCharsets.UTF_8);
        // Any "!! " in the log fails the test, and the whole log is the failure message.
        assertFalse(text.contains("!! "), text);
        String prefix = billType + "_A01_01_";
        // b is the last character of the batch, "G" for job2 and "S" for job3, so "GLA01/G" + "1"
        // gives the folder GLA01/G1 and the XML is named with it, e.g. ..._202601_G1.xml.
        String b = batch.substring(batch.length() - 1);

        Path g1 = out.resolve(batch + "1");
        // For job2 this expects ..._202601_1001.pdf, ..._202601_1002.pdf and ..._202601_G1.xml. No
        // PDF is expected for 1122, which has no rows.
        assertEquals(List.of(prefix + "202601_1001.pdf", prefix + "202601_" + second + ".pdf", prefix + "202601_" + b + "1.xml"), files(g1));
        String pdf = Files.readString(g1.resolve(prefix + "202601_1001.pdf"));
        assertTrue(pdf.contains("2 rows") && pdf.contains("account=7001") && !pdf.contains("account=" + secondId), pdf);
        String xml = Files.readString(g1.resolve(prefix + "202601_" + b + "1.xml"));
        // Operation 1 marks an archive. The index must list both PDFs and never mention the third
        // account.
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<file>" + prefix + "202601_1001.pdf</file>")
                && xml.contains("<file>" + prefix + "202601_" + second + ".pdf</file>") && !xml.contains(third), xml);
        assertEquals(List.of(prefix + "202602_" + second + ".pdf", prefix + "202602_" + b + "2.xml"), files(out.resolve(batch + "2")));
        assertEquals(List.of(), files(out.resolve(batch + "3")));
        Path reverse = out.resolve(batch + "4/reverse/" + prefix + "202601_" + b + "4.xml");
        assertTrue(Files.readString(reverse).contains("<operation>2</operation>"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of notices even when the log ends with one. The three expected match the three
        // batches above that wrote files.
        assertEquals(3, text.split("\\[archive-server] notice", -1).length - 1, text);

        // Only rows of this job's bill type are kept. Equality with the expected map then also
        // rules out any extra record of that type.
        Map<String, String> records = new TreeMap<>();
        for (DynamicObject r : EntityStore.rows("aef_acelre")) {
            if (billType.equals(r.getString("billtype"))) {
                records.put(r.getString("uniquekey"), r.getString("billno") + " " + r.getString("status") + " " + r.getString("batchcode"));
            }
        }
        // In this expectation, both 202601 records end with status 2 and the reversal's batch code
        // (e.g. G4), while the 202602 record keeps status 1 and batch code G2.
        assertEquals(Map.of("100-10-202601-7001", "1001 2 " + b + "4", "100-10-202601-" + secondId, second + " 2 " + b + "4",
                "100-10-202602-" + secondId, second + " 1 " + b + "2"), records);
    }
}
