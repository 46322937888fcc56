/*
 * Business parameters kept per bill type in aef_billconfig.
 */
package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizParamUtils {

    /**
     * Maps each bill type that has an archive organisation field configured to that field; bill
     * types without one are left out, and their entity's main organisation applies.
     */
    public static Map<String, String> getBillType2ArchiveOrgCfgFieldMap(Set<String> billTypes) {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject cfg : QueryServiceHelper.query("aef_billconfig", "billtype,archiveorgfield",
            new QFilter[] {new QFilter("billtype", "in", billTypes)})) {
            if (StringUtils.isNotBlank(cfg.getString("archiveorgfield"))) {
                result.put(cfg.getString("billtype"), cfg.getString("archiveorgfield").trim());
            }
        }
        return result;
    }
}
