/*
 * Archives general ledger reports as one PDF per account for a single organization, book type and
 * period. prepareListData resolves the account ids and fills the shared SubledgerOutputData with
 * book, period and account details. handleEachRowForList then renders, prints and uploads each
 * account's report, or in reversal mode only records its data, and adds descriptor rows and
 * archive record objects. saveArchiveRecords runs last: it builds and uploads the descriptor file,
 * sends the notice, and saves or reverses the records. The rows depend on prepareListData having
 * filled the account name and number maps and the book fields first; the fileUploadItem field and
 * context.needArchiveIds are shared across all three steps.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.constant.ComonConstant;
import kd.fi.aef.constant.FpyBusinessType;
import kd.fi.aef.constant.OptCacheField;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.model.SubledgerOutputData;

public class ArchiveGeneralledgerLogicUnitNew extends AbstractArchiveLogicUnit {

	/**
	 * 类名
	 */
	private static final String CLASS_NAME = ArchiveGeneralledgerLogicUnitNew.class.getSimpleName();

	private final static Log logger = LogFactory.getLog(ArchiveGeneralledgerLogicUnitNew.class);

	/**
	 * Builds the list of account ids to process. It also writes organization, book type and period
	 * values into the shared output data, which every later row reads.
	 */
	@Override
	protected List<?> prepareListData() {
		// 总账账簿输出数据
		SubledgerOutputData outputData = this.contextData.getSubledgerOutputData();
		Long orgId = this.context.getOrgId();
		Long periodId = this.context.getPeriodId();
		Long booktypeId = this.context.getBooktypeId();
		HashMap<String, Object> map = new HashMap<>(5);
		map.put("org", orgId);
		map.put("startperiod", periodId);
		map.put("endperiod", periodId);
		map.put("bookType", booktypeId);
		// Same query parameters as the per-row report search: a single-period range covering all
		// currencies.
		map.put("currency", "allcurrency");
		Set<Long> accountIdList;
		if (StringUtils.isNotEmpty(this.context.getArchiverange())) {
			// The archive range is a Base64-serialized list of id strings, each parsed to Long; a
			// non-numeric entry throws NumberFormatException.
			List<String> list = (List<String>) SerializationUtils.deSerializeFromBase64(this.context.getArchiverange());
			accountIdList = list.stream().map(Long::parseLong).collect(Collectors.toSet());
		} else {
			accountIdList = SingleArchiveUtil.getAllFirstLevelAccountId(map);
		}
		// Ordered by account number; only ids that exist in bd_accountview come back.
		DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id,name,number",
				new QFilter("id", "in", accountIdList).toArray(), "number");
		// The set is emptied and refilled from the query result below, so requested ids with no
		// matching account are dropped.
		accountIdList.clear();
		// 归档参数 写入输出数据
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
		String orgName = org.getString("name");
		String orgNumber = org.getString("number");
		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype",
				"number,name");
		String booktypeName = booktype.getString("name");
		String booktypeNumber = booktype.getString("number");
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
		String periodName = period.getString("name");

		String periodNumber;
		if (this.context.isAws()) {
			// AWS uses one period-number conversion and all other cases use the adjustment-period
			// variant; each row repeats this same choice so that file names stay consistent.
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		} else {
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}

		String accountBookNo = orgNumber;
		String accountBookName = orgName;
		// Only when both split book and AWS are set does the book get a combined number:
		// organization "1001" with book type "01" gives "100101", and the names are joined the
		// same way.
		if (this.context.isSplitBook() && this.context.isAws()) {
			accountBookNo += booktypeNumber;
			accountBookName += booktypeName;
		}

		// For example book type number "01" gives "gl_01".
		String institutionIssuesNo = "gl_" + booktypeNumber;
		outputData.setInstitutionIssuesNo(institutionIssuesNo);
		outputData.setInstitutionIssuesName(booktypeName);
		outputData.setPeriodName(periodName);
		outputData.setPeriodNumber(periodNumber);
		outputData.setAccountBookNo(accountBookNo);
		outputData.setAccountBookName(accountBookName);
		for (DynamicObject dyn : dyns) {
			accountIdList.add(dyn.getLong("id"));
			outputData.getAccountIdAndName().put(dyn.getLong("id"), dyn.getString("name"));
			outputData.getAccountIdAndNumber().put(dyn.getLong("id"), dyn.getString("number"));
		}
		logger.info("accountIdList :{}", accountIdList);
		// When isReverse is "2", each account id becomes a need-archive id; otherwise the set
		// holds only the period id. saveArchiveRecords turns each of these ids into an
		// org-booktype-period-id key.
		if (ComonConstant.REVERSE.equals(this.context.getIsReverse())) {
			this.context.setNeedArchiveIds(new HashSet<>(accountIdList));
		} else {
			this.context.setNeedArchiveIds(Collections.singleton(periodId));
		}

		return new ArrayList<>(accountIdList);
	}

	@Override
	protected Map<String, Object> prePareMapData() {
		return new HashMap<>();
	}

	@Override
	protected RowResult handleEachRowForList(Object obj) {
		RowResult result = new RowResult();
		Long accountId = (Long) obj;
		// 总账账簿输出数据
		SubledgerOutputData outputData = this.contextData.getSubledgerOutputData();

		Long orgId = this.context.getOrgId();
		Long periodId = this.context.getPeriodId();
		Long booktypeId = this.context.getBooktypeId();
		// For example organization 1, book type 2 and period 3 give "1-2-3"; the account id is
		// appended later to make the record key.
		String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
		String billType = this.context.getBillType();
		String batchCode = this.context.getBatchcode();

		// 查询归档参数
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
		String orgName = org.getString("name");
		String orgNumber = org.getString("number");
		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype",
				"number,name");
		String booktypeName = booktype.getString("name");
		String booktypeNumber = booktype.getString("number");
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
		String periodName = period.getString("name");
		String periodNumber;
		if (this.context.isAws()) {
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		} else {
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}

		String xmlFileDesc = "";// 描述文件中的arcFileID
		String xmlDesc = "";// 描述文件中的fileDesc
		// Becomes the descriptor's arcFileID, for example billType_1001_01_202401_batch, using the
		// converted period number.
		xmlFileDesc = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_" + batchCode;
		// The localized "%s总账" pattern is filled with the organization, book type and period names
		// joined without separators.
		xmlDesc = String.format(
				ResManager.loadKDString("%s总账", "ArchiveGeneralledByFpyLogicUnit_0", "fi-aef-common"),
				orgName + booktypeName + periodName);
		Map<String, Object> map = new HashMap<>(10);
		// 查询数据，开始调用单据渲染
		try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
			map.put("isAsynQuery", Boolean.FALSE);
			map.put("org", orgId);
			map.put("startperiod", periodId);
			map.put("endperiod", periodId);
			map.put("bookType", booktypeId);
			map.put("currency", "allcurrency");
			// A one-element account array limits the report search to the current account.
			map.put("account", new Long[] { accountId });
			// Numeric sum of the four Long ids, not a concatenation: ids 1, 2, 3 and 4 give 10.
			Long uniqueId = orgId + booktypeId + periodId + accountId;
			// The account number comes from the map filled by prepareListData; an account missing
			// from that map puts the text "null" into the name.
			String fileName = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_"
					+ outputData.getAccountIdAndNumber().get(accountId) + ".pdf";
			String fileSrcName = periodNumber + "_" + this.billName + "_" + orgNumber + "_"
					+ outputData.getAccountIdAndNumber().get(accountId) + "_" + booktypeName + ".pdf";

			// Reversal mode: no report is rendered or uploaded. The upload item has a null URL,
			// and the method returns early, so it sets the bill name and descriptions itself
			// because the shared tail is skipped.
			if (ComonConstant.REVERSE.equals(this.context.getIsReverse())) {
				this.fileUploadItem = new FileUploadItem(this.context.getArchivesCode(),
						outputData.getAccountBookNo(), outputData.getAccountBookName(), periodNumber, batchCode, FpyBusinessType.GENERALLEDGER,
						fileName, null, outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());
				Map<String, String> xmlInfo = new HashMap<>();
				xmlInfo.put("billid", accountId + "");
				xmlInfo.put("period", periodNumber);
				xmlInfo.put("periodname", periodName);
				xmlInfo.put("voucherorgnumber", outputData.getAccountBookNo());
				xmlInfo.put("voucherorgname", outputData.getAccountBookName());
				xmlInfo.put("subjno", outputData.getAccountIdAndNumber().get(accountId));
				xmlInfo.put("subj", outputData.getAccountIdAndName().get(accountId));
				xmlInfo.put("file", fileName);
				xmlInfo.put("filesrc", fileSrcName);

				outputData.getXmlInfos().add(xmlInfo);
				// 唯一标示添加科目id
				String uniqueKey2 = uniqueKey + "-" + accountId;
				DynamicObject temp = ArchiveRecordUtils.getGlRptDynamicObject(billType, // 单据类型
						outputData.getAccountIdAndNumber().get(accountId), // 科目编码
						this.context.getApplicationId(), // 所属应用
						this.context.getSchemeId() + "", // 归档方案
						map, // 参数
						new Date(), // 发送时间
						this.context.getUploadWay(), // 执行方式
						uniqueId, // billid
						this.userId, // 人员
						"1", // 下载状态
						null, // 云平台编码
						null, // filepath
						uniqueKey2, // 唯一标示 组织id - 账簿类型id - 期间id - 科目id
						batchCode, // 批量归档唯一编码
						this.context.getBooktypeId());
				// Marks the record's book type dimension so that it is tied to the
				// bd_accountbookstype entity.
				temp.set("booktypedim", "bd_accountbookstype");
				temp.set("bookstype", this.context.getBooktypeId());
				this.contextData.getArchiveObjects().add(temp);
				map.remove("account");
				outputData.setBillName(this.billName);
				outputData.setXmlDesc(xmlDesc);
				outputData.setXmlFileDesc(xmlFileDesc);
				return result;
			}
			// A null page id means the search produced no page, so this account gets no PDF,
			// descriptor row or archive record.
			String pageId = reportUtil.simulateReportSearch(billType, map);
			logger.info("pageId :{} , account :{}", pageId, accountId);
			if (pageId != null) {
				// 利用打印方案生成PDF
				String pdfUrl = null;
				// An explicit printId wins and uses the context print type. Otherwise the first
				// entry of the JSON template list supplies the template number and print type, and
				// an empty list throws IndexOutOfBoundsException.
				if (StringUtils.isNotBlank(this.printId)) {
					pdfUrl = FileUtils.getPrintUrl(pageId, billType, this.printId, null, "report", this.context.getPrintType());
				} else {
					List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(
							this.context.getPrintTemplatetag(), PrintTemplate.class);
					String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),
							templateList.get(0).getPrintType());
					pdfUrl = FileUtils.getPrintUrl(pageId, billType, print, null, "report", templateList.get(0).getPrintType());
				}
				try {
					// The fileUploadItem field is overwritten for each account; whichever item is
					// set last is what saveArchiveRecords hands to the descriptor step.
					this.fileUploadItem = buildPrintFileUploadItem(
							this.context.getArchivesCode(), 
							outputData.getAccountBookNo(), 
							outputData.getAccountBookName(),
							periodNumber, 
							batchCode, 
							FpyBusinessType.GENERALLEDGER,
							fileName, 
							pdfUrl, 
							null, 
							outputData.getInstitutionIssuesNo(),
							outputData.getInstitutionIssuesName());
					this.fileUploadItem.setBillId(uniqueId);
					this.fileUploadItem.setBillType(this.context.getBillType());
					// The PDF is uploaded immediately with the flag set to FALSE; the descriptor
					// upload in saveArchiveRecords passes TRUE.
					uploadFile(this.fileUploadItem, this.billName, CLASS_NAME, Boolean.FALSE);
				} catch (IOException e) {
					// An upload IOException is logged and rethrown as a localized KDBizException,
					// which ends processing of this row.
					logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", this.billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
					throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败，原因为“%2$s”。", "ArchiveGeneralledgerLogicUnitNew_0", "fi-aef-common"), this.billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
				}
				// These descriptor rows use the same keys as the reversal branch and are what the
				// descriptor file is generated from.
				Map<String, String> xmlInfo = new HashMap<>();
				xmlInfo.put("billid", accountId + "");
				xmlInfo.put("period", periodNumber);
				xmlInfo.put("periodname", periodName);
				xmlInfo.put("voucherorgnumber", outputData.getAccountBookNo());
				xmlInfo.put("voucherorgname", outputData.getAccountBookName());
				xmlInfo.put("subjno", outputData.getAccountIdAndNumber().get(accountId));
				xmlInfo.put("subj", outputData.getAccountIdAndName().get(accountId));
				xmlInfo.put("file", fileName);
				xmlInfo.put("filesrc", fileSrcName);
				outputData.getXmlInfos().add(xmlInfo);
				// 唯一标示添加科目id
				String uniqueKey2 = uniqueKey + "-" + accountId;
				DynamicObject temp = ArchiveRecordUtils.getGlRptDynamicObject(billType, // 单据类型
																						// 科目编码
						outputData.getAccountIdAndNumber().get(accountId), 
						this.context.getApplicationId(), // 所属应用
						this.context.getSchemeId() + "", // 归档方案
						map, // 参数
						new Date(), 
						this.context.getUploadWay(), // 执行方式
						uniqueId, // billid
						this.userId, // 人员
						"1", // 下载状态
						null, // 云平台编码
						null, // filepath
						uniqueKey2, // 唯一标示 组织id - 账簿类型id - 期间id - 科目id
						batchCode, // 批量归档唯一编码
						this.context.getBooktypeId());
				temp.set("booktypedim", "bd_accountbookstype");
				temp.set("bookstype", this.context.getBooktypeId());
				this.contextData.getArchiveObjects().add(temp);
				map.remove("account");
			}
		}
		// Set even when no page was found, so the output data always carries the bill name and
		// descriptions after any row.
		outputData.setBillName(this.billName);
		outputData.setXmlDesc(xmlDesc);
		outputData.setXmlFileDesc(xmlFileDesc);
		return result;
	}

	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		// 总账账簿输出数据
		SubledgerOutputData outputData = this.contextData.getSubledgerOutputData();
		// 判断当前科目有没有需要归档的数据打包(按照单据获取的文件，不需要生成描述文件和打包)
		if (outputData.getXmlInfos().isEmpty()) {
			// With no descriptor rows, the per-page counter in the cache is decremented; a missing
			// value counts as 0, so the first decrement stores "-1".
			String hasarchieveCountKey = this.context.getPageId() + OptCacheField.HASARCHIEVE_COUNT;
			String countString = this.cache.get(hasarchieveCountKey);
			int count = (countString == null) ? 0 : Integer.parseInt(countString);
			this.cache.put(hasarchieveCountKey, (count - 1) + "");
			// 清空当前需要归档的id避免后续执行。
			context.setNeedArchiveIds(new HashSet<Long>());
			return;
		}
		// 生成描述文件进行打包
		KDBizException kdBizException = null;
		try {
			// The last row's upload item and the flag are passed through the output data before
			// the descriptor is generated.
			outputData.setFileUploadItem(this.fileUploadItem);
			outputData.setFlag(this.flag);
			
			// The field now holds the descriptor file's upload item, replacing the last PDF item;
			// a null result skips the upload.
			this.fileUploadItem = this.getDocumentServerHandler()
					.generateDescriptFile(context, this.contextData, DescriptType.SUBSIDIARY_LEDGER);
			
			if (null != this.fileUploadItem) {
				uploadFile(this.fileUploadItem, this.billName, getClass().getName(), Boolean.TRUE);
			}
		} catch (KDBizException e) {
			// 如果错误信息参数中带有错误id，则从需要归档的id中移除这些id，然后继续保存
			if (e.getArgs().length > 0) {
				kdBizException = e;
				Object[] errorMaps = e.getArgs();
				Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map<?, ?>) errorMap).get("errorId").toString())).collect(Collectors.toSet());
				context.getNeedArchiveIds().removeAll(errorIds);
	            // 移除出错的billid或uniquekey
				Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map<?, ?>) errorMap).get("errorBillidOrUniquekey").toString()).collect(Collectors.toSet());
				Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream()
						.filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey()))
						.collect(
						Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
				context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
			} else {
				throw e;
			}
		}
		// 保存归档数据
		final Set<String> keys = context.getNeedArchiveIds().stream()
				.map(id -> this.context.getOrgId() + "-" + this.context.getBooktypeId() + "-"
						+ this.context.getPeriodId() + "-" + id)
				.collect(
				Collectors.toSet());
		List<DynamicObject> objects = this.contextData.getArchiveObjects();

		// 发送通知
		noticeArchive(this.fileUploadItem);
		if (!objects.isEmpty()) {
			// Only archive objects whose uniquekey is among the remaining keys are saved or
			// reversed; objects whose ids were removed above are skipped.
			List<String> uniquekeys = objects.stream().map(t -> t.getString("uniquekey")).filter(keys::contains)
					.collect(Collectors.toList());
			// When isReverse is "1", the objects are batch-saved as new records; any other value
			// marks the matching report records as reversed, with the reason and batch code.
			if (ComonConstant.ARCHIEVE.equals(this.context.getIsReverse())) {
				SaveArchiveUtils.batchSaveSubObjects(CLASS_NAME, objects, this.context.getBillType(), this.billName,
						uniquekeys);
			} else {
				ReversalUtils.updateRptRecordToReserve(CLASS_NAME, uniquekeys, this.context.getBillType(),
						this.context.getReverseReason(), this.context.getBatchcode());
			}
		}
		// The kept error is raised only after the error-free records have been persisted.
		if (kdBizException != null) {
			throw kdBizException;
		}
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	}

	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		return null;
	}

	@Override
	protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
		return null;
	}

	@Override
	protected String getBillidOrUniquekey(Object accountId) {
		// Same key format as the record keys built in handleEachRowForList and saveArchiveRecords,
		// so all three must change together.
		return context.getOrgId() + "-" + context.getBooktypeId() + "-" + context.getPeriodId() + "-" + accountId;
	}

}
