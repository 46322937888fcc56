/*
 * Job 4: the fixed-asset card list report (ArchiveFaRptCardReportLogicUnit), run through the runner.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.runner.ArchiveRunner;

/**
 * Each test runs the runner over a request and then checks three outputs: the files written under
 * the ARC4 folder, the log text the runner printed, and the aef_acelre rows that EntityStore holds
 * afterwards.
 */
class Job4FaRptCardReportTest {

    /**
     * Made absolute so that paths built from it still name these files when they are written into
     * a request that lives in a temporary directory.
     */
    private static final Path DATA = Paths.get("stubs/data").toAbsolutePath();
    /**
     * Base name shared by the report and its descriptors; a descriptor appends "_" and the batch
     * code, for example fa_rpt_card_A01_202603_R4001.xml.
     */
    private static final String NAME = "fa_rpt_card_A01_202603";
    /**
     * JUnit creates a fresh instance for each test method by default, so each test reads only its
     * own run's log.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * Autoflush is on and the charset is UTF-8, so log.toString(UTF_8) returns every line printed,
     * Chinese text included; the returned path is the output root that callers resolve ARC4 under.
     */
    private Path run(Path request) throws Exception {
        return ArchiveRunner.run(request, new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    /**
     * Returns sorted, '/'-separated paths relative to dir, so the comparison does not depend on
     * walk order or the OS separator; a missing dir gives an empty list instead of letting
     * Files.walk throw, and try-with-resources closes the walk.
     */
    private static List<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
            return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void archivesTheQualifyingCardsSkipsEmptyRunsThenReverses() throws Exception {
        Path out = run(DATA.resolve("job4.json")).resolve("ARC4");
        String text = log.toString(StandardCharsets.UTF_8);
        // A line starting with "!! " marks a failed request, as the refused second archive in the
        // next test shows.
        assertFalse(text.contains("!! "), text);
        // Only the org with cards uploads: its report, its descriptor, and the reversal's descriptor.
        assertEquals(List.of("R4001/" + NAME + ".pdf", "R4001/" + NAME + "_R4001.xml", "R4001/reverse/" + NAME + "_R4001.xml"), files(out));
        String pdf = Files.readString(out.resolve("R4001/" + NAME + ".pdf"));
        // Cards CF-101 and CF-102 qualify for the report; CF-103 and CF-104 must be left out.
        assertTrue(pdf.contains("CF-101") && pdf.contains("CF-102") && !pdf.contains("CF-103") && !pdf.contains("CF-104"), pdf);
        String xml = Files.readString(out.resolve("R4001/" + NAME + "_R4001.xml"));
        // Operation 1 marks the archive descriptor; the reversal's descriptor carries operation 2.
        assertTrue(xml.contains("<operation>1</operation>") && xml.contains("<file>" + NAME + ".pdf</file>")
                && xml.contains("<depreuse>01</depreuse>"), xml);
        assertTrue(Files.readString(out.resolve("R4001/reverse/" + NAME + "_R4001.xml")).contains("<operation>2</operation>"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: two notices, one for the archive and one for its reversal.
        assertEquals(2, text.split("\\[archive-server] notice", -1).length - 1, text);
        assertTrue(text.contains("-- aef_acelre (1)") && text.contains("status=1 uniquekey=100-20-202603"), text);
        // The reversal keeps the single record and moves it to status 2.
        List<DynamicObject> records = EntityStore.rows("aef_acelre");
        assertEquals(1, records.size());
        DynamicObject r = records.get(0);
        assertEquals("100-20-202603 fa_depreuse 资产清单 100 2", String.join(" ", r.getString("uniquekey"),
                r.getString("booktypedim"), r.getString("billno"), r.getString("org"), r.getString("status")));
    }

    /** A second archive of the same report is refused at its descriptor and saves no record. */
    @Test
    void refusedDescriptorSavesNoRecord(@TempDir Path tmp) throws Exception {
        JSONObject req = JSON.parseObject(Files.readString(DATA.resolve("job4.json")));
        // Round-tripping through JSON text gives an independent copy, so setting batchcode R4005
        // on it leaves the first request unchanged.
        JSONObject again = JSON.parseObject(req.getJSONArray("requests").getJSONObject(0).toJSONString());
        again.getJSONObject("context").put("batchcode", "R4005");
        req.put("data", new JSONArray(List.of(DATA.resolve("common.json").toString(), DATA.resolve("facard-data.json").toString())));
        // Only the two archive requests remain, so no reversal runs and no reverse folder appears.
        req.put("requests", new JSONArray(List.of(req.getJSONArray("requests").get(0), again)));
        Files.writeString(tmp.resolve("req.json"), req.toJSONString());
        Path out = run(tmp.resolve("req.json")).resolve("ARC4");
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("!! "));
        // Batch R4005 still writes its report, but its refused descriptor leaves no XML behind.
        assertEquals(List.of("R4001/" + NAME + ".pdf", "R4001/" + NAME + "_R4001.xml", "R4005/" + NAME + ".pdf"), files(out));
        List<DynamicObject> records = EntityStore.rows("aef_acelre");
        assertEquals(1, records.size());
        // The single record belongs to R4001 and stays at status 1 because nothing reversed it.
        assertEquals("R4001 1", records.get(0).getString("batchcode") + " " + records.get(0).getString("status"));
    }
}
