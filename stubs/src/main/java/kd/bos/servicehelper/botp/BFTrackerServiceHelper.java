/*
 * Stand-in for the host platform: source-bill tracking read from store entity botp_link
 * (targetentity, targetbillid, sourceentity, sourcebillid). Gives, per target bill id that has
 * links, its source bills.
 */
package kd.bos.servicehelper.botp;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        QFilter filter = new QFilter("targetentity", "=", entity).and(new QFilter("targetbillid", "in", billIds));
        Map<Long, List<BFRow>> map = new LinkedHashMap<>();
        try (DataSet set = QueryServiceHelper.queryDataSet("BFTrackerServiceHelper", "botp_link",
                "targetbillid,sourceentity,sourcebillid", filter.toArray(), "id")) {
            for (Row row : set) {
                map.computeIfAbsent(row.getLong("targetbillid"), k -> new ArrayList<>())
                        .add(new BFRow(row.getLong("sourcebillid"), row.getString("sourceentity")));
            }
        }
        return map;
    }
}
