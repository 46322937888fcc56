/*
 * Stand-in for the host platform: the ledger report search. Selects store entity gl_ledgerrow
 * rows by the parameters org, bookType, startperiod..endperiod (period ids) and, when given,
 * account (Long[]); keeps them as a report page in memory and returns its id, or null when no
 * row matches.
 */
package kd.bos.servicehelper.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReportServiceHelper {

    private ReportServiceHelper() {
    }

    public static String search(String formId, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        Object org = params.get("org");
        if (org != null) {
            filters.add(new QFilter("org", org instanceof Collection || org.getClass().isArray() ? "in" : "=", org));
        }
        if (params.get("bookType") != null) {
            filters.add(new QFilter("booktype", "=", params.get("bookType")));
        }
        Object start = params.get("startperiod");
        Object end = params.get("endperiod");
        if (start != null && end != null && EntityStore.same(start, end)) {
            filters.add(new QFilter("period", "=", start));
        } else {
            if (start != null) {
                filters.add(new QFilter("period", ">=", start));
            }
            if (end != null) {
                filters.add(new QFilter("period", "<=", end));
            }
        }
        if (params.get("account") != null) {
            filters.add(new QFilter("account", "in", params.get("account")));
        }
        List<DynamicObject> rows = EntityStore.match("gl_ledgerrow", filters.toArray(new QFilter[0]));
        return rows.isEmpty() ? null : EntityStore.newPage(rows);
    }
}
