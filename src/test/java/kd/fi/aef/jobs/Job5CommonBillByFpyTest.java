/*
 * Job 5: business bills and bank e-statements archived the FPY way (ArchiveCommonBillByFpyLogicUnit),
 * through the runner's setup.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;
import stubs.runner.ArchiveRunner;

/**
 * Each test runs the runner over a job5 request, then checks the batch folders under ARC1, the log
 * text, and the aef_acelre, aef_errorlog and aef_archieveconfig rows in EntityStore.
 */
class Job5CommonBillByFpyTest {

    /**
     * JUnit makes a new instance for each test by default, so this buffer holds one run's log.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private Path run(Path request) throws Exception {
        return ArchiveRunner.run(request, new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    /**
     * Maps each aef_acelre row's billid to "batchcode:status"; a second row for the same bill
     * would overwrite the first, and the comparison with Map.of ignores entry order.
     */
    private static Map<Long, String> statusByBill() {
        Map<Long, String> map = new TreeMap<>();
        EntityStore.rows("aef_acelre").forEach(r -> map.put(r.getLong("billid"), r.getString("batchcode") + ":" + r.getString("status")));
        return map;
    }

    @Test
    void archivesBillsAndStatementsThenReversesTheBills() throws Exception {
        Path out = run(Paths.get("stubs/data/job5.json"));
        Path b1 = out.resolve("ARC1/B001");
        assertTrue(Files.readString(b1.resolve("ap_finapbill_1001.pdf")).contains("billno: AP-001"));
        assertTrue(Files.exists(b1.resolve("ap_finapbill_1003.pdf")));
        // Bill 1002 gets no PDF; the error log checked below records that no usable print template
        // was found for it.
        assertFalse(Files.exists(b1.resolve("ap_finapbill_1002.pdf")));
        // Attachments are copied under names that start with the bill id, next to the bill's own
        // PDF.
        assertEquals("contract text", Files.readString(b1.resolve("1001_13_contract.pdf")));
        assertEquals("note", Files.readString(b1.resolve("1001_4_note.txt")));
        assertEquals("approved", Files.readString(b1.resolve("1001_8_approval.txt")));
        String xml = Files.readString(b1.resolve("总公司202603单据B001.xml"));
        // The bill's rendered PDF goes under files and its attachment copies under attachments, in
        // that order.
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<billid>1001</billid>") && xml.contains(
            "<files><item>ap_finapbill_1001.pdf</item></files><attachments><item>1001_13_contract.pdf</item><item>1001_4_note.txt</item>"));
        assertFalse(xml.contains("<billid>1002</billid>"));
        // Bill 1003's descriptor entry lists the image id IMG-1003-01.
        assertTrue(xml.contains("<images><item>IMG-1003-01</item></images>"), xml);
        assertTrue(Files.readString(b1.resolve("reverse/总公司202603单据B001.xml")).contains("<operation>2</operation>"));
        Path b2 = out.resolve("ARC1/B002");
        assertEquals("statement 2b", Files.readString(b2.resolve("es2b.pdf")));
        // A statement bill lists every statement file it has, here es2a.pdf and es2b.pdf, with
        // refiled set to 0.
        assertTrue(Files.readString(b2.resolve("总公司202603单据B002.xml"))
            .contains("<billid>2002</billid><billtype>bei_elecstatement</billtype><billno>ES-002</billno><bizdate>2026-03-31</bizdate>"
                + "<refiled>0</refiled><files><item>es2a.pdf</item><item>es2b.pdf</item></files>"));
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("notice file=总公司202603单据B001.xml") && text.contains("notice file=总公司202603单据B002.xml"));
        // The B001 bills end at status 2, since job5.json reverses that batch, while the B002
        // statements stay at 1.
        assertEquals(Map.of(1001L, "B001:2", 1003L, "B001:2", 2001L, "B002:1", 2002L, "B002:1"), statusByBill());
        DynamicObject error = EntityStore.rows("aef_errorlog").get(0);
        assertEquals(1, EntityStore.rows("aef_errorlog").size());
        assertEquals(1002L, error.getLong("billid"));
        assertTrue(error.getString("message").contains("找不到适用的打印模板"));
        // After the run, the only aef_archieveconfig row is B002's; the reversed batch B001 has
        // none.
        assertEquals(1, EntityStore.rows("aef_archieveconfig").size());
        assertEquals("B002", EntityStore.rows("aef_archieveconfig").get(0).getString("batchcode"));
    }

    /**
     * A descriptor naming a bill the archive already holds is refused with its keys and nothing of
     * that batch is saved; an attachment the server refuses (its name is too long to store) ends
     * the run as an IOException.
     */
    @Test
    void refusedUploads(@TempDir Path dir) throws Exception {
        // Fifty repeats of a two-character word plus ".pdf" give a 104-character name, which the
        // server refuses as too long.
        String longName = "附件".repeat(50) + ".pdf";
        // Adds bill 1004 and one attachment with the long name on it; the file is named by its
        // relative name in data and sits beside request.json.
        Files.writeString(dir.resolve("extra.json"), "{\"data\":{\"ap_finapbill\":[{\"id\":1004,\"billno\":\"AP-004\",\"org\":100,"
            + "\"bizdate\":\"2026-03-08\"}],\"bos_attachment\":[{\"id\":3,\"fbilltype\":\"ap_finapbill\",\"finterid\":\"1004\","
            + "\"fextname\":\"pdf\",\"fattachmentname\":\"" + longName + "\",\"ffileid\":\"/attachments/a1.pdf\"}]}}");
        JSONObject request = JSON.parseObject(Files.readString(Paths.get("stubs/data/job5.json")));
        JSONObject archive = request.getJSONArray("requests").getJSONObject(0);
        JSONArray requests = new JSONArray();
        // Three batches: B001 archives 1001 and 1003, B009 archives 1001 again, and B010 archives
        // 1004 with the long attachment.
        for (Object[] batch : new Object[][] {{"B001", new long[] {1001, 1003}}, {"B009", new long[] {1001}}, {"B010", new long[] {1004}}}) {
            JSONObject copy = JSON.parseObject(archive.toJSONString());
            copy.getJSONObject("context").put("batchcode", batch[0]);
            copy.getJSONObject("context").put("ids", batch[1]);
            requests.add(copy);
        }
        // Replacing the requests drops the reversal, so the bills of B001 stay archived.
        request.put("requests", requests);
        // The shared data files are given as absolute paths because the request now lives in the
        // temp directory.
        request.put("data", new String[] {Paths.get("stubs/data/common.json").toAbsolutePath().toString(),
            Paths.get("stubs/data/job5-data.json").toAbsolutePath().toString(), "extra.json"});
        Files.writeString(dir.resolve("request.json"), request.toJSONString());
        run(dir.resolve("request.json"));
        String text = log.toString(StandardCharsets.UTF_8);
        // B009 is refused, and the log lists the key of the bill already held.
        assertTrue(text.contains("!! kd.bos.exception.KDBizException: 档案服务器拒绝了请求：bills already archived: [1001.ap_invoice_1001]"));
        assertTrue(text.contains("!! kd.bos.exception.KDBizException: IOException财务应付单上传至文件服务器失败"));
        // Only B001's bills are recorded, at status 1; the refused batch and the failed batch add
        // no records.
        assertEquals(Map.of(1001L, "B001:1", 1003L, "B001:1"), statusByBill());
        assertEquals(1, EntityStore.rows("aef_archieveconfig").size());
    }
}
