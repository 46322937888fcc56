/*
 * Stand-in for the host platform: approval attachments of a bill's workflow, read from store
 * entity wf_approvalattachment (billtype, businesskey, attachmentid). All are given under one
 * task key; the map is empty when there are none.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entity, String businessKey) {
        QFilter filter = new QFilter("billtype", "=", entity).and(new QFilter("businesskey", "=", businessKey));
        Map<String, List<ApprovalAttachmentInfo>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_approvalattachment", "attachmentid", filter.toArray(), "id")) {
            map.computeIfAbsent("task_" + businessKey, k -> new ArrayList<>()).add(new ApprovalAttachmentInfo(row.getString("attachmentid")));
        }
        return map;
    }
}
