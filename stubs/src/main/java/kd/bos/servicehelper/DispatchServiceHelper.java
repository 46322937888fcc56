/*
 * Stand-in for the host platform: calls of remote business services. Serves only the
 * fixed-asset card-list print (fi/fa AssetListPrintService.printCardListRpt): lists the
 * fa_card_fin cards of the given orgs, depreciation use and period (without cleared cards
 * unless includeClearCard, without unaudited ones, billstatus not "C", unless includeUnAudit)
 * into one text file in the file service and returns its path in a set; empty when no card
 * qualifies.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        if (!"fi".equals(cloud) || !"fa".equals(app) || !"AssetListPrintService".equals(service) || !"printCardListRpt".equals(method)) {
            throw new KDBizException("unknown service " + cloud + "." + app + "." + service + "." + method);
        }
        return printCardList((Map<?, ?>) params[0]);
    }

    private static Set<String> printCardList(Map<?, ?> p) {
        QFilter filter = new QFilter("org", "in", p.get("org"))
                .and(new QFilter("assetbook.depreuse", "=", p.get("depreuseId")))
                .and(new QFilter("period", "=", p.get("periodId")));
        List<String> lines = new ArrayList<>();
        lines.add("fa_rpt_card org " + p.get("org") + " depreuse " + p.get("depreuseId") + " period " + p.get("periodId")
                + " template " + p.get("templateId") + " lang " + p.get("printlang"));
        lines.add("bill | card | asset | category | department | original value | currency");
        try (DataSet set = QueryServiceHelper.queryDataSet("AssetListPrintService", "fa_card_fin",
                "billno,realcard.number cardno,realcard.assetname assetname,realcard.assetcat.name category,"
                        + "realcard.headusedept.name dept,originalval,basecurrency.number currency,isclear,billstatus",
                filter.toArray(), "billno")) {
            for (Row row : set) {
                boolean clear = "true".equalsIgnoreCase(row.getString("isclear")) || "1".equals(row.getString("isclear"));
                if (clear && !Boolean.TRUE.equals(p.get("includeClearCard"))
                        || !"C".equals(row.getString("billstatus")) && !Boolean.TRUE.equals(p.get("includeUnAudit"))) {
                    continue;
                }
                lines.add(String.join(" | ", text(row.getString("billno")), text(row.getString("cardno")), text(row.getString("assetname")),
                        text(row.getString("category")), text(row.getString("dept")),
                        text(row.getString("originalval")), text(row.getString("currency"))));
            }
        }
        Set<String> urls = new LinkedHashSet<>();
        if (lines.size() > 2) {
            urls.add(EntityStore.writePrintFile("fa_rpt_card", lines));
        }
        return urls;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
