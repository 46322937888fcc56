/*
 * Stand-in for the host's side of an archive run (the runner): loads the entity store from the
 * JSON files a request file names, starts the archive server stand-in on a free port and writes
 * its address into the archive schemes, sets the current user, runs each request (a logic unit
 * with its archive context, or a data-provider load) in order on the same store, and prints the
 * archived files and the rows of the module's own entities. A request may empty store entities
 * first ("clear") and print the module's rows after its unit ran ("printRows").
 */
package stubs.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.store.EntityStore;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.datainput.DataProvider;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.model.Bill;
import stubs.archiveserver.FpyArchiveServer;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ArchiveRunner {

    private static final String[] MODULE_ENTITIES = {"aef_acelre", "aef_errorlog", "aef_archieveconfig", "aef_invoicepool"};

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ArchiveRunner <request file>");
            System.exit(2);
        }
        Path out = run(Path.of(args[0]), System.out);
        System.out.println("archive server output folder: " + out);
    }

    public static Path run(Path requestFile, PrintStream out) throws Exception {
        JSONObject request = JSON.parseObject(Files.readString(requestFile, StandardCharsets.UTF_8));
        Path base = requestFile.toAbsolutePath().getParent();
        Path work = Files.createTempDirectory("aef-run");
        Path files = Files.createDirectories(work.resolve("files"));
        EntityStore.reset();
        EntityStore.setFileRoot(files);
        JSONArray data = request.getJSONArray("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            EntityStore.load(base.resolve(data.getString(i)));
        }
        List<DynamicObject> schemes = EntityStore.rows("aef_archivescheme");
        DynamicObject first = schemes.isEmpty() ? null : schemes.get(0);
        FpyArchiveServer server = new FpyArchiveServer(work.resolve("archive"),
                first == null ? null : first.getString("username"), first == null ? null : first.getString("password"), out);
        int port = server.start();
        try {
            for (DynamicObject scheme : schemes) {
                scheme.set("serviceip", "127.0.0.1");
                scheme.set("serviceport", String.valueOf(port));
            }
            SaveServiceHelper.save(schemes.toArray(new DynamicObject[0]));
            List<DynamicObject> users = EntityStore.rows("bos_user");
            RequestContext.get().setCurrUserId(users.isEmpty() ? 1L : ((Number) users.get(0).getPkValue()).longValue());
            JSONArray requests = request.getJSONArray("requests");
            for (int i = 0; requests != null && i < requests.size(); i++) {
                runRequest(requests.getJSONObject(i), out);
            }
        } finally {
            server.stop();
        }
        printFiles(server.getOutDir(), out);
        printRows(out);
        return server.getOutDir();
    }

    /** Prints all rows of the module's entities. */
    private static void printRows(PrintStream out) throws Exception {
        for (String entity : MODULE_ENTITIES) {
            List<DynamicObject> rows = EntityStore.rows(entity);
            out.println("-- " + entity + " (" + rows.size() + ")");
            Set<String> fields = fieldsOf(entity);
            for (DynamicObject row : rows) {
                StringBuilder line = new StringBuilder(entity);
                for (String field : fields) {
                    String value = fmt(row.get(field));
                    if (value != null && !value.isEmpty()) {
                        line.append(' ').append(field).append('=').append(value);
                    }
                }
                out.println(line);
            }
        }
    }

    private static void runRequest(JSONObject req, PrintStream out) {
        String unit = req.getString("unit");
        String load = req.getString("load");
        String title = req.getString("title");
        out.println("== " + (title != null ? title : unit != null ? unit : load));
        try {
            JSONArray clear = req.getJSONArray("clear");
            for (int i = 0; clear != null && i < clear.size(); i++) {
                DeleteServiceHelper.delete(clear.getString(i), new QFilter[0]);
            }
            ArchiveContext context = toContext(req.getJSONObject("context"));
            if (unit != null) {
                Object logic = Class.forName(unit).getDeclaredConstructor().newInstance();
                if (logic instanceof kd.fi.aef.logic.AbstractArchiveLogicUnit) {
                    ((kd.fi.aef.logic.AbstractArchiveLogicUnit) logic).archive(context);
                } else {
                    ((kd.fi.aef.logicunit.AbstractArchiveLogicUnit) logic).archive(context);
                }
                if (req.getBooleanValue("printRows")) {
                    printRows(out);
                }
            } else {
                DataProvider provider = DataProviderFactory.getCurrentDataProvider();
                List<Bill> bills;
                if ("getVoucherData".equals(load)) {
                    ContextData contextData = new ContextData();
                    JSONObject other = req.getJSONObject("otherData");
                    JSONObject ext = other == null ? null : other.getJSONObject("extVoucherMap");
                    if (ext != null) {
                        Map<Long, JSONObject> extVoucherMap = new HashMap<>();
                        ext.forEach((k, v) -> extVoucherMap.put(Long.valueOf(k), (JSONObject) v));
                        contextData.getOtherData().put("extVoucherMap", extVoucherMap);
                    }
                    bills = provider.getVoucherData(context, contextData);
                } else if ("getFacardBillData".equals(load)) {
                    bills = provider.getFacardBillData(context);
                } else if ("getBillData".equals(load)) {
                    bills = provider.getBillData(context);
                } else {
                    throw new IllegalArgumentException("request has neither a known unit nor a known load: " + req);
                }
                out.println("bills: " + bills.size());
                for (Bill b : bills) {
                    out.println("bill billId=" + fmt(b.getBillId()) + " billNo=" + b.getBillNo() + " orgNo=" + b.getOrgNo()
                            + " orgName=" + b.getOrgName() + " orgId=" + fmt(b.getOrgId())
                            + " bookNumber=" + b.getBookNumber() + " bookName=" + b.getBookName()
                            + " periodId=" + fmt(b.getPeriodId()) + " periodNumber=" + b.getPeriodNumber() + " desc=" + b.getDesc()
                            + " date=" + fmt(b.getDate()) + " field2ValueMap=" + fmt(b.getField2ValueMap()));
                }
            }
        } catch (Throwable e) {
            Throwable t = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            out.println("!! " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /** JSON arrays/objects given for the string properties are passed as their JSON text; an
     *  "archiverange" array of account ids becomes the Base64 of the serialised list, as the page sends it. */
    private static ArchiveContext toContext(JSONObject json) {
        JSONObject c = json == null ? new JSONObject() : json;
        for (String key : new String[] {"printTemplatetag", "attachtabJson"}) {
            if (c.get(key) instanceof JSON) {
                c.put(key, ((JSON) c.get(key)).toJSONString());
            }
        }
        if (c.get("archiverange") instanceof JSONArray) {
            c.put("archiverange", SerializationUtils.serializeToBase64(new ArrayList<>(c.getJSONArray("archiverange").toJavaList(String.class))));
        }
        return c.toJavaObject(ArchiveContext.class);
    }

    /** The declared fields (and top-level refs) of a module entity, from the module schema. */
    private static Set<String> fieldsOf(String entity) throws Exception {
        Set<String> fields = new TreeSet<>();
        fields.add("id");
        try (InputStream in = ArchiveRunner.class.getClassLoader().getResourceAsStream("aef_entities.json")) {
            JSONObject meta = in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("meta");
            JSONObject em = meta == null ? null : meta.getJSONObject(entity);
            if (em != null) {
                if (em.getJSONArray("fields") != null) {
                    fields.addAll(em.getJSONArray("fields").toJavaList(String.class));
                }
                if (em.getJSONObject("refs") != null) {
                    em.getJSONObject("refs").keySet().stream().filter(k -> !k.contains(".")).forEach(fields::add);
                }
            }
        }
        return fields;
    }

    private static void printFiles(Path dir, PrintStream out) throws Exception {
        List<Path> list;
        try (Stream<Path> walk = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
            list = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        out.println("-- archive files (" + list.size() + ")");
        for (Path p : list) {
            byte[] bytes = Files.readAllBytes(p);
            out.println("file " + dir.relativize(p).toString().replace('\\', '/') + " (" + bytes.length + " bytes)");
            try {
                String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
                text.lines().limit(200).forEach(l -> out.println("    " + l));
            } catch (CharacterCodingException e) {
                out.println("    (binary)");
            }
        }
    }

    private static String fmt(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Map) {
            Map<String, String> sorted = new TreeMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> sorted.put(String.valueOf(k), fmt(x)));
            return sorted.toString();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(ArchiveRunner::fmt).collect(Collectors.toList()).toString();
        }
        return v.toString();
    }
}
