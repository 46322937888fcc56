/*
 * Job 8: fixed-asset financial cards archived the FPY way (ArchiveFacardfinByFpyLogicUnit), through
 * the runner's setup.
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
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.store.EntityStore;
import stubs.runner.ArchiveRunner;

/**
 * Runs the runner over job8 requests and checks the F001 batch folder under ARC1, the log, and the
 * aef_acelre and aef_errorlog rows.
 */
class Job8FacardfinByFpyTest {

    /**
     * JUnit creates a new instance per test by default, so this buffer holds only one test's log.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private Path run(Path request) throws Exception {
        return ArchiveRunner.run(request, new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    /**
     * Maps billid to the given field of each row of entity; a later row for the same bill
     * overwrites an earlier one.
     */
    private static Map<Long, String> rows(String entity, String field) {
        Map<Long, String> map = new TreeMap<>();
        EntityStore.rows(entity).forEach(r -> map.put(r.getLong("billid"), r.getString(field)));
        return map;
    }

    @Test
    void archivesCardsThenReverses() throws Exception {
        Path batch = run(Paths.get("stubs/data/job8.json")).resolve("ARC1/F001");
        assertTrue(Files.readString(batch.resolve("fa_card_fin_4001.pdf")).contains("billno: CF-1"));
        assertTrue(Files.exists(batch.resolve("fa_card_fin_4003.pdf")));
        // Card 4002 gets no PDF; its error log entry below says no usable print template was
        // found.
        assertFalse(Files.exists(batch.resolve("fa_card_fin_4002.pdf")));
        // A card's attachment is copied under a name starting with the card id.
        assertEquals("purchase invoice", Files.readString(batch.resolve("4001_invoice.txt")));
        String xml = Files.readString(batch.resolve("fa_card_fin_A01_202603_F001.xml"));
        assertTrue(xml.contains("<operation>1</operation><desc>总公司会计折旧2026年3期固定资产卡片</desc>"));
        // The fields of one card appear in this exact order, ending with its PDF and then its
        // attachments.
        assertTrue(xml.contains("<billid>4001</billid><voucherorgnumber>A01</voucherorgnumber><voucherorgname>总公司</voucherorgname>"
            + "<period>202603</period><depreuse>会计折旧</depreuse><billno>CF-1</billno><assetcode>FA-0001</assetcode>"
            + "<assetname>笔记本电脑</assetname><assettype>电子设备</assettype><usedept>财务部</usedept><usestarttime>2025-01-10"
            + "</usestarttime><depreciation>平均年限法</depreciation><originalvalue>5000.00</originalvalue><currency>CNY</currency>"
            + "<file>fa_card_fin_4001.pdf</file><attachments><item>4001_invoice.txt</item></attachments>"));
        assertTrue(xml.contains("<billid>4003</billid>") && !xml.contains("<billid>4002</billid>"));
        // The reversal writes a second descriptor under reverse/ with operation 2.
        assertTrue(Files.readString(batch.resolve("reverse/fa_card_fin_A01_202603_F001.xml")).contains("<operation>2</operation>"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("notice file=fa_card_fin_A01_202603_F001.xml"));
        // Both archived cards end at status 2 after the reversal in job8.json.
        assertEquals(Map.of(4001L, "2", 4003L, "2"), rows("aef_acelre", "status"));
        Map<Long, String> errors = rows("aef_errorlog", "message");
        assertEquals(1, errors.size());
        assertTrue(errors.get(4002L).contains("找不到适用的打印模板"));
    }

    /**
     * An attachment the server refuses (its name is too long to store) drops only its card, which
     * gets an error log; the other card is archived.
     */
    @Test
    void refusedAttachmentDropsOnlyItsCard(@TempDir Path dir) throws Exception {
        // Gives card 4003 an attachment whose name is 50 repeats of a two-character word plus
        // ".txt", too long for the server.
        Files.writeString(dir.resolve("extra.json"), "{\"data\":{\"bos_attachment\":[{\"id\":82,\"fbilltype\":\"fa_card_fin\","
            + "\"finterid\":\"4003\",\"fextname\":\"txt\",\"fattachmentname\":\"" + "附件".repeat(50) + ".txt\",\"ffileid\":\"/fa/invoice.txt\"}]}}");
        JSONObject request = JSON.parseObject(Files.readString(Paths.get("stubs/data/job8.json")));
        // Keeping only the first request leaves out the reversal, so archived cards stay at status
        // 1.
        request.put("requests", request.getJSONArray("requests").subList(0, 1));
        // The shared data files are absolute, while extra.json is named relatively and sits beside
        // request.json.
        request.put("data", new String[] {Paths.get("stubs/data/common.json").toAbsolutePath().toString(),
            Paths.get("stubs/data/job8-data.json").toAbsolutePath().toString(), "extra.json"});
        Files.writeString(dir.resolve("request.json"), request.toJSONString());
        String xml = Files.readString(run(dir.resolve("request.json")).resolve("ARC1/F001/fa_card_fin_A01_202603_F001.xml"));
        // Here a refused attachment drops only card 4003 while 4001 is still archived, unlike
        // Job5, where the same refusal ends the run.
        assertTrue(xml.contains("<billid>4001</billid>") && !xml.contains("<billid>4003</billid>"));
        assertEquals(Map.of(4001L, "1"), rows("aef_acelre", "status"));
        assertTrue(rows("aef_errorlog", "message").get(4003L).contains("附件文件上传失败"));
    }
}
