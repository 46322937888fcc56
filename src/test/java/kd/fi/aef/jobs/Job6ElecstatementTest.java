/*
 * Job 6: bank e-statements with their XBRL rendering and invoice-pool entries, run through the runner.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.runner.ArchiveRunner;

/**
 * The tests rewrite job6.json and its data file into a temp directory to archive the e-statements
 * alone, then check the batch folder, the XBRL files, the descriptor and the aef_acelre,
 * aef_archieveconfig and aef_invoicepool rows.
 */
class Job6ElecstatementTest {

    private static final Path DATA = Paths.get("stubs/data").toAbsolutePath();

    /** job6.json with only its archive request, and isinvoice of the receipt setting as given. */
    private static Path archiveOnly(Path dir, String isinvoice) throws Exception {
        // Only the first aef_billconfig row is changed; the edited data file is written beside
        // req.json under the relative name data.json, while common.json stays absolute.
        JSONObject data = JSON.parseObject(Files.readString(DATA.resolve("job6-data.json")));
        data.getJSONObject("data").getJSONArray("aef_billconfig").getJSONObject(0).put("isinvoice", isinvoice);
        Files.writeString(dir.resolve("data.json"), data.toJSONString());
        JSONObject req = JSON.parseObject(Files.readString(DATA.resolve("job6.json")));
        req.put("data", new JSONArray(List.of(DATA.resolve("common.json").toString(), "data.json")));
        // Keeping only the first request leaves out everything after the archive, including the
        // reversal.
        req.put("requests", new JSONArray(List.of(req.getJSONArray("requests").get(0))));
        Files.writeString(dir.resolve("req.json"), req.toJSONString());
        return dir.resolve("req.json");
    }

    /**
     * Lists only the direct file names, sorted; unlike a recursive walk it leaves out subfolders'
     * contents, and a missing dir makes Files.list throw.
     */
    private static List<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static List<DynamicObject> rows(String entity) {
        return EntityStore.rows(entity);
    }

    @Test
    void archivesStatementsWithXbrlAndPoolEntriesThenReverses(@TempDir Path tmp) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Path out = ArchiveRunner.run(archiveOnly(tmp, "0"), new PrintStream(log, true, StandardCharsets.UTF_8)).resolve("ARC6/E6001");
        // This descriptor name writes the period with a hyphen, 2026-03, where job5's names use
        // 202603.
        String xmlName = "总公司2026-03单据E6001.xml";
        // 6002 has two statements: one XBRL file each
        assertEquals(List.of("6001_bkrs_BS-6001.xbrl", "6002_bkrs_BS-6002-1.xbrl", "6002_bkrs_BS-6002-2.xbrl", "statement-6001.pdf", xmlName), files(out));
        assertTrue(Files.readString(out.resolve("statement-6001.pdf")).contains("closing 95.00"));
        String x1 = Files.readString(out.resolve("6001_bkrs_BS-6001.xbrl"));
        String x2 = Files.readString(out.resolve("6002_bkrs_BS-6002-1.xbrl"));
        // Bill 6001's XBRL carries its closing balance 95.00 and the bank name, and no bill id.
        assertTrue(x1.contains("<bkrs:closingbalance contextRef=\"c1\">95.00</bkrs:closingbalance>") && x1.contains(">工商银行<") && !x1.contains("billid"), x1);
        // 6002's first statement opens at 95.00, the closing balance of 6001, and also shows
        // 92.00.
        assertTrue(x2.contains("<bkrs:openingbalance contextRef=\"c1\">95.00</bkrs:openingbalance>") && x2.contains(">92.00<"), x2);
        String xml = Files.readString(out.resolve(xmlName));
        // Bill 6003 is in the descriptor even though no file of its own is in the folder; each
        // statement's trade ids and 6002's two XBRL items appear as well.
        for (String part : new String[]{"<operation>1</operation>", "<billid>6003</billid>", "<file>statement-6001.pdf</file>",
            "<tradeid>T-6001-1</tradeid>", "<tradeid>T-6001-2</tradeid>", "<tradeid>T-6002-1</tradeid>", "<item>6002_bkrs_BS-6002-1.xbrl</item><item>6002_bkrs_BS-6002-2.xbrl</item>"}) {
            assertTrue(xml.contains(part), part);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[archive-server] notice file=" + xmlName));
        // There are three records, for 6001, 6002 and 6003, all at status 1 after the archive
        // alone.
        assertEquals(List.of("1", "1", "1"), rows("aef_acelre").stream().map(r -> r.getString("status")).collect(Collectors.toList()));
        assertEquals(1, rows("aef_archieveconfig").size());
        assertEquals("E6001", rows("aef_archieveconfig").get(0).getString("batchcode"));
        Map<String, String> pool = new TreeMap<>();
        // Pool rows are keyed by file name, which lacks the bill-id prefix the files on disk
        // carry; 6002 has one pool row for each of its two XBRL files.
        rows("aef_invoicepool").forEach(r -> pool.put(r.getString("filename"), r.getLong("billid") + " " + r.getLong("org") + " " + r.getString("sourcebillno") + " " + r.getString("tickettype")));
        assertEquals(Map.of("bkrs_BS-6001.xbrl", "6001 100 ES-2026-001 bkrs", "bkrs_BS-6002-1.xbrl", "6002 100 ES-2026-002 bkrs",
            "bkrs_BS-6002-2.xbrl", "6002 100 ES-2026-002 bkrs"), pool);

        // Runs the whole job6.json; afterwards all three records are at status 2 with the
        // re-archive reason, and the config and pool rows are gone.
        ArchiveRunner.run(Paths.get("stubs/data/job6.json"), new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        assertEquals(3, rows("aef_acelre").size());
        rows("aef_acelre").forEach(r -> assertEquals("2 对账单重新归档", r.getString("status") + " " + r.getString("reason")));
        assertTrue(rows("aef_archieveconfig").isEmpty());
        assertTrue(rows("aef_invoicepool").isEmpty());
    }

    @Test
    void noStatementJsonWithoutReceiptSettings(@TempDir Path tmp) throws Exception {
        // an aef_billconfig row marked as invoice is no receipt setting: no XBRL, no pool entries
        Path out = ArchiveRunner.run(archiveOnly(tmp, "1"), new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        // With isinvoice set to 1, no XBRL and no PDF is written, yet all three bills are still
        // recorded and the pool stays empty.
        List<String> names = files(out.resolve("ARC6/E6001"));
        assertFalse(names.stream().anyMatch(n -> n.endsWith(".xbrl") || n.endsWith(".pdf")), names.toString());
        assertEquals(3, rows("aef_acelre").size());
        assertTrue(rows("aef_invoicepool").isEmpty());
    }
}
