/*
 * Stand-in for the host platform: an approval attachment of a workflow task; the id is a
 * bd_attachment id.
 */
package kd.bos.workflow.component.approvalrecord;

public class ApprovalAttachmentInfo {

    private final String id;

    public ApprovalAttachmentInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
