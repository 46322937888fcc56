/*
 * Helpers of the logic units and their provider: attachment, filing-id and image-number queries
 * (one copy in SingleArchiveUtil, here with the logic units' types), the image configuration, and
 * the copy of an upload item.
 */
package kd.fi.aef.logic.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.FpyUploadItem;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;

public class LogicUtils {

    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids, String attachtabJson) {
        return SingleArchiveUtil.getIdAndAttacheFiles(billType, ids, attachtabJson, Attach::new);
    }

    public static List<Attach> getIdAndProcessAttacheFiles(String billType, Long id) {
        return SingleArchiveUtil.getIdAndProcessAttacheFiles(billType, id, Attach::new);
    }

    public static Set<Long> getFilingIds(String billType, Set<?> ids) {
        return SingleArchiveUtil.getFilingIds(billType, toLongIds(ids));
    }

    /**
     * Image numbers by kind and bill id, with the bill ids as plain objects.
     */
    public static Map<String, Map<Object, List<String>>> getImageNumberMap(String billType, Set<Object> ids) {
        Map<String, Map<Object, List<String>>> result = new HashMap<>();
        SingleArchiveUtil.getImageNumberMap(billType, toLongIds(ids)).forEach((kind, numbers) -> result.put(kind, new HashMap<>(numbers)));
        return result;
    }

    /**
     * The image system configured for the archive server (bas_imageconfig "FPY"), with the image
     * numbers under "numbermap"; empty when there is none.
     */
    public static Map<String, Object> getImgConfig(Map<String, Map<Object, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<>();
        DynamicObject imageConfig = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig",
                "number,imagesystermip,imageport", new QFilter[]{new QFilter("number", "=", "FPY")});
        if (imageConfig != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imageConfig.getString("number"));
            imageMap.put("imagesysip", imageConfig.getString("imagesystermip"));
            imageMap.put("imagesysport", imageConfig.getString("imageport"));
        }
        return imageMap;
    }

    /**
     * A new item with the archive, book, period, batch, business type, file name, url, institution
     * and bill of the given one (no content, no bill-id map).
     */
    public static FileUploadItem copyUploadItem(FpyUploadItem source) {
        FileUploadItem item = new FileUploadItem(source.getArchivesCode(), source.getAccountBookNo(),
                source.getAccountBookName(), source.getPeriod(), source.getBatchCode(), source.getBusinessType(),
                source.getFileName(), source.getUrl(), source.getInstitutionIssuesNo(), source.getInstitutionIssuesName());
        item.setBillType(source.getBillType());
        item.setBillId(source.getBillId());
        return item;
    }

    private static Set<Long> toLongIds(Set<?> ids) {
        return ids.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toSet());
    }
}
