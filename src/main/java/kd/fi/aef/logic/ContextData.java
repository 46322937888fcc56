/*
 * The data of one archive run of a logic unit: the output each unit leaves for its descriptor, the
 * archive records collected from the rows, and other data a caller hands to a provider.
 */
package kd.fi.aef.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.aef.logic.output.model.CommonBillOutputData;
import kd.fi.aef.logic.output.model.FaRptCartOutputData;
import kd.fi.aef.logic.output.model.SubledgerOutputData;

public class ContextData {

    private final CommonBillOutputData commonBillOutputData = new CommonBillOutputData();
    private final SubledgerOutputData subledgerOutputData = new SubledgerOutputData();
    private final FaRptCartOutputData faRptCartOutputData = new FaRptCartOutputData();
    private final List<DynamicObject> archiveObjects = new ArrayList<>();
    private final Map<String, Object> otherData = new HashMap<>();

    public CommonBillOutputData getCommonBillOutputData() {
        return commonBillOutputData;
    }

    public SubledgerOutputData getSubledgerOutputData() {
        return subledgerOutputData;
    }

    public FaRptCartOutputData getFaRptCartOutputData() {
        return faRptCartOutputData;
    }

    public List<DynamicObject> getArchiveObjects() {
        return archiveObjects;
    }

    public Map<String, Object> getOtherData() {
        return otherData;
    }
}
