/*
 * Job 1: business bills archived with ArchiveCommonBillLogicUnit, then reversed, run through the runner.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.store.EntityStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.runner.ArchiveRunner;

/**
 * The first test runs job1.json as given; the second builds a two-request file from it so that the
 * server refuses a descriptor.
 */
class Job1CommonBillTest {

    /**
     * Absolute, so the request file written into a temp folder can still name the data files by
     * full path.
     */
    private static final Path DATA = Paths.get("stubs/data").toAbsolutePath();

    /** Runs a request file; returns the runner's printed output and sets out to the server's folder. */
    private static String run(Path request, Path[] out) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The one-element array is the out parameter, since the method already returns the log
        // text.
        out[0] = ArchiveRunner.run(request, new PrintStream(log, true, StandardCharsets.UTF_8));
        return log.toString(StandardCharsets.UTF_8);
    }

    /** bill id -> "status batchcode" of the archive records. */
    private static Map<Long, String> records() {
        Map<Long, String> m = new TreeMap<>();
        // A TreeMap keyed by bill id: a later row for the same bill replaces an earlier one, and
        // comparing with Map.of ignores order.
        EntityStore.rows("aef_acelre").forEach(r -> m.put(r.getLong("billid"), r.getString("status") + " " + r.getString("batchcode")));
        return m;
    }

    @Test
    void archivesPrintedBillsAttachmentsAndDescriptorThenReverses() throws Exception {
        Path[] out = new Path[1];
        String log = run(DATA.resolve("job1.json"), out);
        // Files land under the archive code, then the batch code.
        Path batch = out[0].resolve("ARC-ER/ER001");
        String pdf = Files.readString(batch.resolve("er_dailyreimbursebill_1001.pdf"));
        assertTrue(pdf.contains("billno: BX-001") && pdf.contains("差旅费") && pdf.contains("e_expense=住宿"), pdf);
        assertEquals("approved by A", Files.readString(batch.resolve("1001_approval.txt")));
        assertTrue(Files.exists(batch.resolve("1001_invoice.pdf")) && Files.exists(batch.resolve("1001_itinerary.txt")));
        assertTrue(Files.exists(batch.resolve("er_dailyreimbursebill_1002.pdf")));
        // Bill 1003 gets no PDF; the error log checked below records why.
        assertFalse(Files.exists(batch.resolve("er_dailyreimbursebill_1003.pdf")));
        String xml = Files.readString(batch.resolve("er_dailyreimbursebill_ER001.xml"));
        for (String part : new String[]{"<operation>1</operation>", "<billid>1001</billid><billcode>BX-001</billcode>",
            "<file>er_dailyreimbursebill_1001.pdf</file>", "<item>1001_approval.txt</item></attachments><sourcebillcount>2</sourcebillcount>", "<billid>1002</billid>"}) {
            assertTrue(xml.contains(part), part);
        }
        // only 1001 has changed source bills
        assertEquals(1, xml.split("<sourcebillcount>", -1).length - 1, xml);
        // 1003 must not appear anywhere in the descriptor.
        assertFalse(xml.contains("1003"), xml);
        // The descriptor's notice must go out exactly once, counted the same way.
        assertEquals(1, log.split("notice file=er_dailyreimbursebill_ER001.xml", -1).length - 1);
        // the rows printed after the archive request: archived, batch and period of each bill
        List<String> archived = log.lines().filter(l -> l.startsWith("aef_acelre ")).limit(2).collect(Collectors.toList());
        assertTrue(archived.get(0).contains("batchcode=ER001") && archived.get(0).contains("filingperiod=202601")
            && archived.get(0).contains("status=1") && archived.get(1).contains("billid=1002"), archived.toString());
        // After the reversal request both records carry status 2 and the reversal's batch ER002 in
        // place of ER001.
        assertEquals(Map.of(1001L, "2 ER002", 1002L, "2 ER002"), records());
        EntityStore.rows("aef_acelre").forEach(r -> assertEquals("报销金额有误", r.getString("reason")));
        // Exactly one error row, for 1003; its message says no applicable print template was
        // found.
        assertEquals(1, EntityStore.rows("aef_errorlog").size());
        assertEquals(1003L, EntityStore.rows("aef_errorlog").get(0).getLong("billid"));
        assertTrue(EntityStore.rows("aef_errorlog").get(0).getString("message").contains("找不到适用的打印模板"));
    }

    @Test
    void refusedDescriptorKeepsAlreadyArchivedBillsOutAndRethrows(@TempDir Path tmp) throws Exception {
        // archive 1001, then 1001 and 1002 again in another batch: the server refuses the descriptor for 1001
        JSONObject req = JSON.parseObject(Files.readString(DATA.resolve("job1.json")));
        JSONObject first = req.getJSONArray("requests").getJSONObject(0);
        first.getJSONObject("context").put("ids", List.of(1001));
        // A JSON round-trip copy, so the edits to the second request leave the first one archiving
        // only 1001.
        JSONObject second = JSON.parseObject(first.toJSONString());
        second.getJSONObject("context").put("ids", List.of(1001, 1002));
        second.getJSONObject("context").put("batchcode", "ER009");
        req.put("requests", new JSONArray(List.of(first, second)));
        // The data files are given by absolute path because the request file now sits in the temp
        // folder.
        req.put("data", new JSONArray(List.of(DATA.resolve("common.json").toString(), DATA.resolve("job1-data.json").toString())));
        Files.writeString(tmp.resolve("req.json"), req.toJSONString());
        Path[] out = new Path[1];
        String log = run(tmp.resolve("req.json"), out);
        // The descriptor refusal is rethrown as a KDBizException, which the runner prints after
        // "!! ".
        assertTrue(log.contains("!! kd.bos.exception.KDBizException"), log);
        // No descriptor file is kept for ER009 once the server refuses it.
        assertFalse(Files.exists(out[0].resolve("ARC-ER/ER009/er_dailyreimbursebill_ER009.xml")));
        // 1001 keeps the record of its first archive; 1002, which the server did not refuse, is saved
        assertEquals(Map.of(1001L, "1 ER001", 1002L, "1 ER009"), records());
    }
}
