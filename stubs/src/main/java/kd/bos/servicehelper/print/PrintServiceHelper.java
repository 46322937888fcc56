/*
 * Stand-in for the host platform: printing. Writes the printed bills ("billForm": every field of
 * each bill, its entry lines, the number and name of referenced rows) or report page ("report":
 * a header and one line per ledger row) as plain UTF-8 text lines into the file service under
 * /print/<formId>_<n>.pdf and returns that path. A templateId that is not the id of a
 * bos_printtemplate row for formId is refused.
 */
package kd.bos.servicehelper.print;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.stub.store.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintServiceHelper {

    private PrintServiceHelper() {
    }

    public static String createPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds, String printType) {
        DynamicObject template = templateId == null ? null : EntityStore.find("bos_printtemplate", templateId);
        if (template == null || !formId.equals(EntityStore.text(EntityStore.raw(template, "formid")))) {
            throw new KDBizException("print template " + templateId + " not found for " + formId);
        }
        List<String> lines = new ArrayList<>();
        lines.add(formId + " printed with template " + EntityStore.text(EntityStore.raw(template, "number")));
        if ("billForm".equals(printType)) {
            for (Object pk : pkIds) {
                DynamicObject bill = EntityStore.find(formId, pk);
                if (bill == null) {
                    throw new KDBizException("bill " + pk + " of " + formId + " not found");
                }
                lines.add("---");
                for (Map.Entry<String, Object> e : bill.values().entrySet()) {
                    if (e.getValue() instanceof DynamicObjectCollection) {
                        int n = 0;
                        for (DynamicObject line : (DynamicObjectCollection) e.getValue()) {
                            lines.add(e.getKey() + "[" + (++n) + "]: " + fields(line, ", "));
                        }
                    } else {
                        lines.add(e.getKey() + ": " + value(bill, e.getKey(), e.getValue()));
                    }
                }
            }
        } else if ("report".equals(printType)) {
            List<DynamicObject> rows = EntityStore.page(pageId);
            if (rows == null) {
                throw new KDBizException("report page " + pageId + " not found");
            }
            lines.add("report page " + pageId + ", " + rows.size() + " rows");
            for (DynamicObject row : rows) {
                lines.add(fields(row, " | "));
            }
        } else {
            throw new KDBizException("unknown print type " + printType);
        }
        return EntityStore.writePrintFile(formId, lines);
    }

    private static String fields(DynamicObject obj, String separator) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            parts.add(e.getKey() + "=" + value(obj, e.getKey(), e.getValue()));
        }
        return String.join(separator, parts);
    }

    /** A value; a reference adds the number and name of the referenced row. */
    private static String value(DynamicObject obj, String field, Object value) {
        String ref = EntityStore.refTarget(obj.getDataEntityType().getEntity(), obj.getDataEntityType().getPrefix() + field);
        DynamicObject target = ref == null || value == null ? null : EntityStore.find(ref, value);
        if (target == null) {
            return EntityStore.text(value);
        }
        String names = (EntityStore.text(EntityStore.raw(target, "number")) + " "
                + EntityStore.text(EntityStore.raw(target, "name"))).trim();
        return EntityStore.text(value) + " [" + names + "]";
    }
}
