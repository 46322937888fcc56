/*
 * Resolves the print templates of an archive run: a template number to its template id, and the
 * bills of a batch to the first template of the scheme's list that applies to each bill's
 * archive organisation.
 */
package kd.fi.aef.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.BizParamUtils;
import kd.fi.aef.entity.PrintIdandType;

public class ArchiveSchemeHelper {

    private static final String PRINT_TEMPLATE = "bos_printtemplate";

    /**
     * The id of the print template with this number, or null when there is none. The print type
     * does not take part: a template number names one template.
     */
    public static String queryPrintId(String templateNumber, int printType) {
        DynamicObject template = QueryServiceHelper.queryOne(PRINT_TEMPLATE, "id",
            new QFilter[] {new QFilter("number", "=", templateNumber)});
        return template == null ? null : template.getString("id");
    }

    /**
     * Maps each bill to the first template of printTemplatetag (a JSON list of templateNumber and
     * printType) whose template row belongs to the bill type and has no organisation or the
     * bill's archive organisation. Bills that no template fits get no entry.
     */
    public static Map<Long, PrintIdandType> getBillIdAndPrintIdMap(String billType, Set<Long> ids, String printTemplatetag) {
        Map<Long, PrintIdandType> result = new HashMap<>();
        if (!StringUtils.isNotBlank(printTemplatetag) || ids == null || ids.isEmpty()) {
            return result;
        }
        List<Candidate> candidates = new ArrayList<>();
        JSONArray templates = JSON.parseArray(printTemplatetag);
        for (int i = 0; i < templates.size(); i++) {
            JSONObject template = templates.getJSONObject(i);
            for (DynamicObject row : QueryServiceHelper.query(PRINT_TEMPLATE, "id,org", new QFilter[] {
                new QFilter("number", "=", template.getString("templateNumber")), new QFilter("formid", "=", billType)})) {
                candidates.add(new Candidate(row.getString("id"), row.getLong("org"), template.getIntValue("printType")));
            }
        }
        String orgField = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType)).get(billType);
        if (orgField == null) {
            orgField = EntityMetadataCache.getDataEntityType(billType).getMainOrg();
        }
        String select = StringUtils.isNotBlank(orgField) ? "id," + orgField + ".id org" : "id";
        for (DynamicObject bill : QueryServiceHelper.query(billType, select, new QFilter[] {new QFilter("id", "in", ids)})) {
            long org = StringUtils.isNotBlank(orgField) ? bill.getLong("org") : 0L;
            for (Candidate candidate : candidates) {
                if (candidate.org == 0L || candidate.org == org) {
                    result.put(bill.getLong("id"), new PrintIdandType(candidate.id, candidate.printType));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A template row in list order; org 0 means the template serves every organisation.
     */
    private record Candidate(String id, long org, int printType) {
    }
}
