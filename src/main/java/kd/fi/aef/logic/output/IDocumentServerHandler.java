/*
 * Builds the descriptor file of a logic unit's run for the document server of the scheme's upload
 * way. A server refusal of some bills surfaces as a KDBizException whose args are maps
 * {errorId, errorBillidOrUniquekey}.
 */
package kd.fi.aef.logic.output;

import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;

public interface IDocumentServerHandler {

    /**
     * The descriptor upload item, or null when there is nothing to describe.
     */
    FileUploadItem generateDescriptFile(ArchiveContext context, ContextData contextData, DescriptType type);
}
