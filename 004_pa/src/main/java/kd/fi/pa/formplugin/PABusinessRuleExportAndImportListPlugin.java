/*
 * Exports one audited, enabled business rule with its derivation, share and generate step rules to
 * a text file, and imports such a file as new rules. Each line holds a key prefix and a Base64
 * snapshot from one of the Extend classes, which import reads back with Java deserialization;
 * steps come first in step order and the business rule line comes last. In both directions,
 * achieveBaseData collects the referenced base data per entity into BaseDataItem maps. One query
 * per entity then fills these maps (queryNumber on export, queryId on import), and the snapshot
 * strings are rewritten: by idConvertNumber before writing, or by numberConvertId inside
 * createDynamicObject after reading. Import saves all built objects in one new transaction, with
 * step rules before the business rule.
 */
package kd.fi.pa.formplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.model.impl.PADimensionModel;
import org.apache.commons.io.IOUtils;

/**
 * 业务规则导入导出 列表插件
 * List plugin that exports and imports business rules, also acting as an upload listener. Imported
 * data carries numbers rather than ids, so each reference is resolved against the target system
 * before a rule object is built.
 * @description   业务规则数据导入导出
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Marks problems found in the imported content. upload catches only this type and shows its
     * message as an error notification. Other exceptions raised during import are not caught in
     * upload, such as the KDBizException for an unreadable file or a file without a business rule
     * line.
     */
    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * Shared by every instance of the plugin. downLoadDto uses it to store a check entry keyed by
     * the exported temp file id, kept for 7200 seconds, that names the app, the entity and the
     * permission item for that file.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on toolbar control "toolbarap" so that files uploaded through that
        // toolbar reach upload(). Without this registration upload is never called.
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a FormOperate with key "exportdts" is handled here; every other operation passes
        // through untouched. The file is built and the download started in this handler, before
        // the operation itself runs.
        Object op = args.getSource();
        if (op instanceof FormOperate) {
            String operate = ((FormOperate) op).getOperateKey();
            if ("exportdts".equals(operate)) {
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                // Exactly one selected row is required. With no rows or with several, a tip is
                // shown and the operation is cancelled, so nothing is exported.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行导出。", "PABusinessRuleExportAndImportListPlugin_0", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    Object bizRuleId = args.getListSelectedData().get(0).getPrimaryKeyValue();
                    // The rule is loaded from the cache by the selected row's primary key,
                    // together with the step entry and references that export reads.
                    DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingleFromCache(bizRuleId, "pa_businessrule");
                    // Export goes ahead only for a rule that passes validateData. Otherwise
                    // validateData has already shown its tip, and the operation is cancelled here.
                    if (validateData(bizRuleObj)) {
                        // downLoadDto writes the export text to the temp file cache and returns
                        // its URL, which the view then offers to the browser as a download.
                        String url = downLoadDto(bizRuleObj);
                        this.getView().download(url);
                    } else {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 导出数据校验
     */
    private boolean validateData(DynamicObject bizRuleObj) {
        // Passes only when status is "C" and enable is "1". Any other pair, including null values,
        // shows the tip and returns false. Rules created by import get status "A" from
        // fillFixFieldValue, so they fail this check until their status becomes "C".
        String status = bizRuleObj.getString("status");
        String enable = bizRuleObj.getString("enable");
        if ("C".equals(status) && "1".equals(enable)) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("数据状态为“已审核”，启用状态为“可用”，方可导出，请检查数据状态和启用状态。",
                    "PABusinessRuleExportAndImportListPlugin_2", "fi-pa-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * Runs the operation with the given key through the view and uses its result as a gate. A null
     * result or a successful one lets the caller go on. A failed result is shown to the user and
     * makes the method return false, which stops the import in upload.
     */
    private boolean checkPerim(String operationKey) {
        OperationResult operationResult = this.getView().invokeOperation(operationKey);
        if (operationResult == null) {
            return true;
        } else if (operationResult.isSuccess()) {
            return true;
        } else {
            this.getView().showOperationResult(operationResult);
            return false;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL is imported; any further files in the same upload event are ignored.
        Object[] urls = evt.getUrls();
        // The "importdts" operation must succeed before the file is read. When it fails, its
        // result has already been shown and nothing is imported.
        if (!this.checkPerim("importdts")) {
            return;
        }
        if (urls.length > 0) {
            String url = (String) urls[0];
            BizRuleDataExportAndImportHandler exportAndImportHandler = new BizRuleDataExportAndImportHandler();
            boolean isError = false;
            try {
                // The target org comes from page cache key "createOrg" and falls back to the
                // current request's org when that entry is empty. A non-numeric entry makes
                // Long.parseLong throw NumberFormatException, which is not caught in this method.
                String orgIdStr = getPageCache().get("createOrg");
                Long org = StringUtils.isEmpty(orgIdStr) ? RequestContext.get().getOrgId() : Long.parseLong(orgIdStr);
                // importData returns null when everything was saved or the file was empty.
                // Otherwise it returns the OperationResult of the failing save; a non-null result
                // counts as an error and is shown instead of the success message.
                OperationResult result = exportAndImportHandler.importData(url, org);
                if (result != null) {
                    isError = true;
                    this.getView().showOperationResult(result);
                }
            } catch (ValidateException e) {
                // ValidateException carries a reason the user can read, so only its message is
                // shown; the list is not refreshed.
                isError = true;
                this.getView().showErrorNotification(e.getMessage());
            }

            // The list is refreshed and success reported only when importData neither returned a
            // result nor threw a ValidateException.
            if (!isError) {
                ((IListView)this.getView()).refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "PABusinessRuleExportAndImportListPlugin_3", "fi-pa-formplugin", new Object[0]));
            }

        }
    }

    /**
     * 业务规则单导出
     */
    // 写文件到临时区
    public String downLoadDto(DynamicObject bizRuleObj) {
        // The date part of the file name is the month then the day, two digits each; on 14 March
        // the localized pattern receives "0314". The year is not part of the name.
        LocalDate now = LocalDate.now();
        String dateStr = String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        String fileName = String.format(ResManager.loadKDString("业务规则导出_%s.dts", "PABusinessRuleExportAndImportListPlugin_1", "fi-pa-formplugin", new Object[0]), dateStr);
        BizRuleDataExportAndImportHandler exportAndImportHandler = new BizRuleDataExportAndImportHandler();
        // export builds the full text, which is stored in the temp file cache as UTF-8 bytes. The
        // value 60 is passed as the cache's timeout argument, and the returned value is a full
        // download URL.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, exportAndImportHandler.export(bizRuleObj).getBytes(StandardCharsets.UTF_8), 60);

        // The temp file id is read from the URL's "id" parameter and becomes the suffix of the
        // cache key for the check entry written below.
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap(2);
        refEntitiyMap.put("appId", "pa");
        refEntitiyMap.put("entityNum", "pa_businessrule");
        refEntitiyMap.put("permissionItemId", "4730fc9f000004ae");
        // The entry is stored as a JSON string under "TempFileCheckId:" plus the file id, for 7200
        // seconds, far longer than the 60 passed for the file itself.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
        return url;
    }

    /**
     * Holds the export and import logic and keeps no state of its own, so a new instance per call
     * is enough. Both directions first collect all references of all rules into one map per
     * entity, then run one query per entity through queryId or queryNumber, and only then touch
     * the snapshots.
     */
    private static class BizRuleDataExportAndImportHandler {

        /**
         * Reads one line's rule snapshot. Only the snapshot classes and the java.lang / java.math
         * values they hold may be read from an uploaded file; any other class is refused.
         */
        private static Object deSerializeFromBase64(String dataStr) {
            // The Base64 text is decoded in full before deserialization starts. An invalid Base64
            // string makes the decoder throw IllegalArgumentException, which importData's
            // RuntimeException handler also turns into the parse-failure message.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(dataStr)))) {
                // The filter is set before readObject so that it applies to every class in the
                // stream. A rejected class makes readObject throw InvalidClassException, an
                // IOException, which is wrapped below like any other read failure; snapshot
                // classes therefore have to keep names that start with Extend.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        PABusinessRuleExportAndImportListPlugin.class.getName() + "$Extend*;java.lang.*;java.math.*;!*"));
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // Checked failures become IllegalStateException, so importData's RuntimeException
                // handler reports them as a file that cannot be parsed.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Reads the uploaded file, rebuilds the snapshots, resolves their references against the
         * target system and saves new objects. It returns null on success and the first failed
         * OperationResult otherwise, and it throws ValidateException for content it cannot use.
         */
        OperationResult importData(String url, Long orgId) {
            // The uploaded URL is resolved through the same temp file cache that export writes to.
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

            InputStream is = null;
            List<String> contents;
            // Any failure while opening or reading the file, errors included, is rethrown as
            // KDBizException carrying the cause's message. The stream is closed quietly whether or
            // not reading succeeded.
            try {
                is = tempFileCache.getInputStream(url);
                // IOUtils.readLines splits on line terminators, so the "\r\n" separators written
                // by export are removed and the final line break does not add an extra entry.
                contents = IOUtils.readLines(is, StandardCharsets.UTF_8);
            } catch (Throwable e) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("业务规则导入数据失败：%s。",
                                "PABusinessRuleExportAndImportListPlugin_4", "fi-pa-formplugin"),
                        e.getMessage()));
            } finally {
                IOUtils.closeQuietly(is);
            }

            // An empty file returns null here, which upload reports as a successful import
            // although nothing is saved.
            if (contents.isEmpty()) {
                return null;
            }

            // One slot for each line except the business rule line. This matches export, which
            // writes exactly one business rule line plus one line per step.
            ExtendDynamicObject[] steps = new ExtendDynamicObject[contents.size() - 1];
            ExtendBizRuleDynamicObject bizRuleObj = null;
            // Running step counter. Each step is stored at the old value and then told the new
            // one, so the first step sits in slot 0 and reports itself as step 1 in messages.
            int stepIndex = 0;
            // Lines are handled in file order, which is the rule's step order; blank lines are
            // skipped and use no slot.
            for (String content : contents) {
                if (StringUtils.isNotEmpty(content)) {
                    // each line is "<serialize key>:<base64 data>"
                    int index = content.indexOf(':') + 1;
                    // The key keeps its colon: "sharerule:abc" gives key "sharerule:" and data
                    // "abc". A line without any colon gets index 0, and therefore an empty key,
                    // which falls into the default branch.
                    String serializeKey = content.substring(0, index);
                    String dataStr = content.substring(index);
                    try {
                        switch (serializeKey) {
                            case "bizrule:":
                                // If a file held more than one business rule line, the last one
                                // read would be kept.
                                bizRuleObj = (ExtendBizRuleDynamicObject) deSerializeFromBase64(dataStr);
                                break;
                            case "derivationrule:":
                                // A line whose key does not match the class it contains fails this
                                // cast with ClassCastException. That exception is reported below
                                // like any other parse failure.
                                ExtendDerivationRuleDynamicObject derivationRuleDynamicObject = (ExtendDerivationRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = derivationRuleDynamicObject;
                                derivationRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "sharerule:":
                                ExtendShareRuleDynamicObject shareRuleDynamicObject = (ExtendShareRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = shareRuleDynamicObject;
                                shareRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "generaterule:":
                                ExtendGenerateRuleDynamicObject generateruleDynamicObject = (ExtendGenerateRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = generateruleDynamicObject;
                                generateruleDynamicObject.setStepIndex(stepIndex);
                                break;
                            default:
                                // Unknown keys are rejected with the same message used for data
                                // that cannot be read.
                                throw new ValidateException(String.format(ResManager.loadKDString(
                                        "无法解析导入的文件，请检查文件内容是否被修改过。",
                                        "PABusinessRuleExportAndImportListPlugin_5",
                                        "fi-pa-formplugin"),serializeKey));
                        }
                    } catch (RuntimeException e) {
                        // Every RuntimeException from decoding, deserializing, casting or the
                        // default branch, including ValidateException, is replaced by one generic
                        // message. The detailed cause is therefore never shown to the user.
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "无法解析导入的文件，请检查文件内容是否被修改过。",
                                "PABusinessRuleExportAndImportListPlugin_5",
                                "fi-pa-formplugin"),serializeKey));
                    }
                }
            }

            // Without a business rule line there is nothing to attach the steps to, so import
            // stops with "data loss" before any lookup.
            if (bizRuleObj == null) {
                throw new KDBizException("data loss");
            }

            // The analysis system is looked up by the number held in the file. Unless exactly one
            // primary key comes back, import stops with a message naming that number.
            List<Object> systemIdList = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",
                    new QFilter[]{new QFilter("number", "=", bizRuleObj.getAnalysisSystemNumber())}, null, 1);
            if (systemIdList.size() != 1) {
                throw new ValidateException(String.format(
                        ResManager.loadKDString("当前系统中找不到编号为%s的分析体系，请检查分析体系配置。",
                                "PABusinessRuleExportAndImportListPlugin_6", "fi-pa-formplugin"),
                        bizRuleObj.getAnalysisSystemNumber()));
            }
            Object systemId = systemIdList.get(0);
            // The analysis model must belong to that system and carry the file's model number. Its
            // dimension and measure entries drive all later matching of dimensions and measures by
            // number.
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel",
                    new QFilter[]{new QFilter("analysis_system", "=", systemId),
                            new QFilter("number", "=", bizRuleObj.getAnalysisModelNumber())});
            if (analysisModel == null) {
                throw new ValidateException(String.format(
                        ResManager.loadKDString("当前系统中找不到编号为%s的分析模型，请检查分析模型配置。",
                                "PABusinessRuleExportAndImportListPlugin_7", "fi-pa-formplugin"),
                        bizRuleObj.getAnalysisModelNumber()));
            }

            // In number mode each snapshot lists, per base data entity, the numbers it references,
            // each with a null id. The business rule contributes account type, period type and
            // periods.
            Map<String, BaseDataItem> baseDataItemMap = bizRuleObj.achieveBaseData(analysisModel, false);
            // Step maps are merged into the business rule's map so that each entity is queried
            // once for all steps. When two items of one entity are merged, the filter of the item
            // already in the map is kept.
            for (ExtendDynamicObject step : steps) {
                Map<String, BaseDataItem> stepBaseDataItemMap = step.achieveBaseData(analysisModel, false);
                mergeBaseDataItem(baseDataItemMap, stepBaseDataItemMap);
            }

            // queryId fills the null ids in place. Numbers absent from this system keep a null id,
            // which createDynamicObject and numberConvertId then report as missing.
            if (!baseDataItemMap.isEmpty()) {
                for (Map.Entry<String, BaseDataItem> BaseDataItemEntry : baseDataItemMap.entrySet()) {
                    String baseEntityNumber = BaseDataItemEntry.getKey();
                    BaseDataItem baseDataItem = BaseDataItemEntry.getValue();
                    queryId(baseEntityNumber, baseDataItem);
                }
            }

            // The business rule is built first because its rebuilt step entry rows are needed to
            // attach the step rules below.
            DynamicObject bizRuleObjDynamicObject = bizRuleObj.createDynamicObject(baseDataItemMap, false,
                    analysisModel, orgId);
            // Step objects are built in file order, so stepDynamicObject[i] belongs to step entry
            // row i, as rebuilt from stepMessage.
            DynamicObject[] stepDynamicObject = new DynamicObject[steps.length];
            int index = 0;
            for (ExtendDynamicObject step : steps) {
                stepDynamicObject[index++] = step.createDynamicObject(baseDataItemMap, false, analysisModel, orgId);
            }
            DynamicObjectCollection stepEntry = bizRuleObjDynamicObject.getDynamicObjectCollection("stepentry");
            List<DynamicObject> derivationDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> shareDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> generateDataList = new ArrayList<>(stepEntry.size());

            // Each row's handle type picks both the reference field and the save list: "A"
            // derivation, "B" share, "C" generate. Any other type leaves its rule unattached and
            // unsaved.
            for (int i = 0; i < stepEntry.size(); i++) {
                DynamicObject rowObj = stepEntry.get(i);
                DynamicObject rule = stepDynamicObject[i];
                String handType = rowObj.getString("cardhandletype");
                switch (handType) {
                    case "A":
                        rowObj.set("cardderivationmodel", rule);
                        derivationDataList.add(rule);
                        break;
                    case "B":
                        rowObj.set("cardsharemodel", rule);
                        shareDataList.add(rule);
                        break;
                    case "C":
                        rowObj.set("cardgeneratemodel", rule);
                        generateDataList.add(rule);
                        break;
                    default:
                        break;
                }
            }

            // All saves run in one new transaction, independent of any outer one. Step rules are
            // saved before the business rule that references them. The first failing save marks
            // the transaction for rollback and returns its result, so the saves made before it are
            // undone too.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    if (!derivationDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_derivationrule",
                                derivationDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    if (!shareDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_sharerulenew",
                                shareDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    if (!generateDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_generaterule",
                                generateDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    OperationResult result = OperationServiceHelper.executeOperate("save", "pa_businessrule",
                            new DynamicObject[]{bizRuleObjDynamicObject}, null);
                    if (!result.isSuccess()) {
                        h.markRollback();
                        return result;
                    }
                } catch (Throwable e) {
                    // Any exception or error also marks the rollback before it propagates, so the
                    // saves already made are rolled back when the handle closes.
                    h.markRollback();
                    throw e;
                }
            }
            // null tells upload that every save succeeded.
            return null;
        }

        /**
         * Builds the export text. Step rules are loaded per rule type, and their ids are gathered
         * into one map per entity. Those ids are then resolved to numbers with one query per
         * entity and written into the snapshots. Finally each step line is appended in step order,
         * followed by the business rule line.
         */
        String export(DynamicObject bizRuleObj) {
            StringBuilder sb = new StringBuilder();

            // In id mode the business rule's achieveBaseData returns an empty map, because its
            // constructor already read every reference as a number.
            ExtendBizRuleDynamicObject bizRuleExtend = new ExtendBizRuleDynamicObject(bizRuleObj);

            Object modelId = bizRuleObj.getDynamicObject("analysismodel").getPkValue();
            // The full analysis model is loaded for its dimension entries, which decide the base
            // data entity of each dimension.
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
            Map<String, BaseDataItem> baseDataItemMap = bizRuleExtend.achieveBaseData(modelObj, true);

            DynamicObjectCollection stepEntry = bizRuleObj.getDynamicObjectCollection("stepentry");

            // Without a step entry only the business rule line is written.
            if (stepEntry != null) {
                int index = 0;
                // Maps each step rule's id to its row position, so that rules coming out of the
                // loaded maps in whatever order those maps use land in step order. Rows B with id
                // 7 then A with id 3 give 7 to 0 and 3 to 1.
                Map<Long, Integer> stepIndexMap = new HashMap<>(stepEntry.size());
                List<Long> derivationIdList = new ArrayList<>(stepEntry.size());
                List<Long> shareRuleIdList = new ArrayList<>(stepEntry.size());
                List<Long> generateRuleIdList = new ArrayList<>(stepEntry.size());

                // Sized to the step entry; each slot is filled by the loaders below through
                // stepIndexMap.
                ExtendDynamicObject[] stepDynamicObjects = new ExtendDynamicObject[stepEntry.size()];

                // Only handle types "A", "B" and "C" consume a position; rows of any other type
                // are not exported.
                for (DynamicObject entryDynamicObject : stepEntry) {
                    String handType = entryDynamicObject.getString("cardhandletype");
                    switch (handType) {
                        case "A":
                            DynamicObject derivationObj = entryDynamicObject.getDynamicObject("cardderivationmodel");
                            Long derivationId = derivationObj.getLong("id");
                            derivationIdList.add(derivationId);
                            stepIndexMap.put(derivationId, index++);
                            break;
                        case "B":
                            DynamicObject shareRuleObj = entryDynamicObject.getDynamicObject("cardsharemodel");
                            Long shareId = shareRuleObj.getLong("id");
                            shareRuleIdList.add(shareId);
                            stepIndexMap.put(shareId, index++);
                            break;
                        case "C":
                            DynamicObject generateObj = entryDynamicObject.getDynamicObject("cardgeneratemodel");
                            Long generateId = generateObj.getLong("id");
                            generateRuleIdList.add(generateId);
                            stepIndexMap.put(generateId, index++);
                            break;
                        default:
                            break;
                    }
                }

                if (!derivationIdList.isEmpty()) {
                    // Each loaded rule is wrapped in its snapshot at its step position, and its
                    // referenced ids are merged into the shared map. The same pattern repeats for
                    // share and generate rules.
                    Map<Object, DynamicObject> derivationMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_derivationrule", new QFilter[]{new QFilter("id", "in", derivationIdList)});
                    for (DynamicObject valueObj : derivationMap.values()) {
                        Long id = valueObj.getLong("id");
                        int seq = stepIndexMap.get(id);
                        stepDynamicObjects[seq] = new ExtendDerivationRuleDynamicObject(valueObj);
                        mergeBaseDataItem(baseDataItemMap,
                                stepDynamicObjects[seq].achieveBaseData(modelObj, true));
                    }
                }

                if (!shareRuleIdList.isEmpty()) {
                    Map<Object, DynamicObject> allocationMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_sharerulenew", new QFilter[]{new QFilter("id", "in", shareRuleIdList)});
                    for (DynamicObject valueObj : allocationMap.values()) {
                        Long id = valueObj.getLong("id");
                        int seq = stepIndexMap.get(id);
                        stepDynamicObjects[seq] = new ExtendShareRuleDynamicObject(valueObj);
                        mergeBaseDataItem(baseDataItemMap,
                                stepDynamicObjects[seq].achieveBaseData(modelObj, true));
                    }
                }

                if (!generateRuleIdList.isEmpty()) {
                    Map<Object, DynamicObject> generateMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_generaterule", new QFilter[]{new QFilter("id", "in", generateRuleIdList)});
                    for (DynamicObject valueObj : generateMap.values()) {
                        Long id = valueObj.getLong("id");
                        int seq = stepIndexMap.get(id);
                        stepDynamicObjects[seq] = new ExtendGenerateRuleDynamicObject(valueObj);
                        mergeBaseDataItem(baseDataItemMap,
                                stepDynamicObjects[seq].achieveBaseData(modelObj, true));
                    }
                }

                // One query per entity turns every collected id into a number; ids that are not
                // found keep a null number.
                if (!baseDataItemMap.isEmpty()) {
                    for (Map.Entry<String, BaseDataItem> BaseDataItemEntry : baseDataItemMap.entrySet()) {
                        String baseEntityNumber = BaseDataItemEntry.getKey();
                        BaseDataItem baseDataItem = BaseDataItemEntry.getValue();
                        queryNumber(baseEntityNumber, baseDataItem);
                    }
                }

                DynamicObjectCollection dimEntryCols = modelObj.getDynamicObjectCollection("dimension_entry");
                // Dimensions of the model keyed by number. Collectors.toMap throws
                // IllegalStateException if two dimensions share a number.
                Map<String, DynamicObject> numberToDimMap = dimEntryCols.stream().map(
                        rowData -> rowData.getDynamicObject("dimension")).collect(
                        Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));

                // Each snapshot is rewritten from ids to numbers before serialization, so the base
                // data values in the written file are numbers.
                for (ExtendDynamicObject stepDynamicObject : stepDynamicObjects) {
                    stepDynamicObject.idConvertNumber(baseDataItemMap, numberToDimMap);
                    // Each line is the snapshot's key, its Base64 form and "\r\n". importData
                    // splits a line at its first colon, which is the last character of every key.
                    sb.append(stepDynamicObject.serializeKey())
                            .append(SerializationUtils.serializeToBase64(stepDynamicObject))
                            .append("\r\n");
                }
            }

            // The business rule line is written last. importData accepts it at any position, but
            // it pairs steps with step entry rows by position, so the step lines have to stay in
            // step order.
            sb.append(bizRuleExtend.serializeKey())
                    .append(SerializationUtils.serializeToBase64(bizRuleExtend))
                    .append("\r\n");

            return sb.toString();

        }

        /**
         * Fills the ids of one number-mode item and does nothing for an item without numbers.
         */
        void queryId(String baseEntityNumber, BaseDataItem baseDataItem) {
            if (baseDataItem.numberToIdMap.isEmpty()) {
                return;
            }

            // The entity must be a base data type, whose metadata supplies the number property and
            // the primary key name used in the query.
            BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityNumber);
            String numberProp = entityType.getNumberProperty();
            String primaryKey = entityType.getPrimaryKey().getName();
            Object[] numbers = baseDataItem.numberToIdMap.keySet().toArray(new Object[0]);
            // The dimension's group filter is added when present, so numbers are matched only
            // within that group.
            QFilter[] qFilters = baseDataItem.groupFilters == null ?
                    new QFilter[]{new QFilter(numberProp, "in", numbers)} :
                    new QFilter[]{new QFilter(numberProp, "in", numbers), baseDataItem.groupFilters};

            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNumber", baseEntityNumber,
                    primaryKey + "," + numberProp, qFilters, null)) {
                // Each returned row overwrites the null id for its number. If several rows share a
                // number, the last one read wins.
                for (Row row : dataSet) {
                    String number = row.getString(numberProp);
                    Object primary = row.get(primaryKey);
                    baseDataItem.numberToIdMap.put(number, primary);
                }
            }
        }

        /**
         * Fills the numbers of one id-mode item and does nothing for an item without ids.
         */
        void queryNumber(String baseEntityNumber, BaseDataItem baseDataItem) {
            if (baseDataItem.idToNumberMap.isEmpty()) {
                return;
            }
            BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityNumber);
            String numberProp = entityType.getNumberProperty();
            String primaryKey = entityType.getPrimaryKey().getName();
            Object[] ids = baseDataItem.idToNumberMap.keySet().toArray(new Object[0]);
            // Ids are matched by primary key alone, so no group filter is applied in this
            // direction.
            QFilter[] qFilters = {new QFilter(primaryKey, "in", ids)};

            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNumber", baseEntityNumber,
                    primaryKey + "," + numberProp, qFilters, null)) {
                // Each row fills the number for its id. Ids absent from the database keep a null
                // number, which idConvertNumber then writes into the snapshot.
                for (Row row : dataSet) {
                    String number = row.getString(numberProp);
                    Object primary = row.get(primaryKey);
                    baseDataItem.idToNumberMap.put(primary, number);
                }
            }
        }

        /**
         * A null map adds nothing. An entity not yet present is added with the same item object
         * from mergeMap, and an existing one is replaced by a merged copy. Merging {"D1":null}
         * into {"D2":null} for one entity gives an item holding both numbers.
         */
        void mergeBaseDataItem(Map<String, BaseDataItem> baseMap, Map<String, BaseDataItem> mergeMap) {
            if (mergeMap == null) {
                return;
            }
            mergeMap.forEach((k, v) -> {
                BaseDataItem bdi = baseMap.get(k);
                if (bdi == null) {
                    baseMap.put(k, v);
                } else {
                    BaseDataItem newBdi = bdi.mergeItem(v);
                    baseMap.put(k, newBdi);
                }
            });
        }
    }

    /**
     * Collects references to one base data entity in one of two modes. In id mode (isId true)
     * idToNumberMap holds ids as keys and receives numbers from queryNumber. In number mode
     * numberToIdMap holds numbers as keys and receives ids from queryId. Only queryId reads
     * groupFilters.
     */
    private static class BaseDataItem {
        Map<Object, String> idToNumberMap;
        Map<String, Object> numberToIdMap;
        boolean isId;
        QFilter groupFilters;

        /**
         * Id-mode item; numberToIdMap stays null.
         */
        public BaseDataItem(Map<Object, String> idToNumberMap) {
            this.idToNumberMap = idToNumberMap;
            this.isId = true;
        }

        /**
         * Number-mode item; idToNumberMap stays null, and groupFilters may be null.
         */
        public BaseDataItem(Map<String, Object> numberToIdMap, QFilter groupFilters) {
            this.numberToIdMap = numberToIdMap;
            this.isId = false;
            this.groupFilters = groupFilters;
        }

        /**
         * Used by mergeItem, which passes both maps, one of them empty.
         */
        public BaseDataItem(Map<Object, String> idToNumberMap, Map<String, Object> numberToIdMap, boolean isId,
                QFilter groupFilters) {
            this.idToNumberMap = idToNumberMap;
            this.numberToIdMap = numberToIdMap;
            this.isId = isId;
            this.groupFilters = groupFilters;
        }

        /**
         * Merges two items of the same mode into a new one; items of different modes cannot be
         * combined and raise KDBizException.
         */
        BaseDataItem mergeItem(BaseDataItem antherBaseDataItem) {
            if ((this.isId && antherBaseDataItem.isId) || (!this.isId && !antherBaseDataItem.isId)) {
                Map<Object, String> newIdToNumberMap = new HashMap<>(10);
                Map<String, Object> newNumberToIdMap = new HashMap<>(10);

                // Only the map of the current mode is copied. For a duplicate key the argument's
                // value wins because it is copied second.
                if (this.isId) {
                    if (this.idToNumberMap != null) {
                        newIdToNumberMap.putAll(this.idToNumberMap);
                    }
                    if (antherBaseDataItem.idToNumberMap != null) {
                        newIdToNumberMap.putAll(antherBaseDataItem.idToNumberMap);
                    }
                } else {
                    if (this.numberToIdMap != null) {
                        newNumberToIdMap.putAll(this.numberToIdMap);
                    }
                    if (antherBaseDataItem.numberToIdMap != null) {
                        newNumberToIdMap.putAll(antherBaseDataItem.numberToIdMap);
                    }
                }
                // This item's filter is kept, and the argument's filter is used only when this one
                // has none. A second, different group filter for the same entity is therefore
                // dropped.
                QFilter filter = null;
                if (this.groupFilters != null) {
                    filter = this.groupFilters;
                }
                if (filter == null) {
                    filter = antherBaseDataItem.groupFilters;
                }

                // The new item carries both maps; the one of the other mode is empty but not null.
                return new BaseDataItem(newIdToNumberMap, newNumberToIdMap, this.isId, filter);
            }

            throw new KDBizException(
                    ResManager.loadKDString("基础资料数据转换模式不正确，基础资料数据无法合并处理。",
                            "PABusinessRuleExportAndImportListPlugin_11", "fi-pa-formplugin"));
        }
    }

    /**
     * Serializable snapshot of one rule that holds only strings, string arrays, numbers and
     * java.lang or java.math values. Each subclass gives its line key and collects referenced base
     * data per entity with achieveBaseData. On export, idConvertNumber rewrites ids to numbers. On
     * import, createDynamicObject builds a new rule and runs numberConvertId where needed. Keeping
     * serialVersionUID values unchanged keeps files exported earlier readable.
     */
    abstract static class ExtendDynamicObject implements Serializable {
        private static final long serialVersionUID = 7729625579792964779L;

        abstract String serializeKey();

        abstract Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId);

        /**
         * Combines two entity maps into a new map and changes neither input map. An entity present
         * in both gets an item built by mergeItem; any other entity keeps the item it came with.
         */
        Map<String, BaseDataItem> mergeBaseData(Map<String, BaseDataItem> thatBaseDataMap, Map<String, BaseDataItem> antherBaseDataMap) {
            Map<String, BaseDataItem> newMap = new HashMap<>(10);
            if (thatBaseDataMap != null) {
                newMap.putAll(thatBaseDataMap);
            }
            if (antherBaseDataMap != null) {
                antherBaseDataMap.forEach((baseEntityNumber, baseDataItem) -> {
                    BaseDataItem oldValue = newMap.get(baseEntityNumber);
                    if (oldValue == null) {
                        newMap.put(baseEntityNumber, baseDataItem);
                    } else {
                        BaseDataItem newValue = oldValue.mergeItem(baseDataItem);
                        newMap.put(baseEntityNumber, newValue);
                    }
                });
            }
            return newMap;
        }

        /**
         * Reads the number of the object referenced by the given field; an empty reference gives
         * null.
         */
        protected String achieveNumber(DynamicObject bizRule, String field) {
            DynamicObject dynamicObject = bizRule.getDynamicObject(field);
            return dynamicObject == null ? null : dynamicObject.getString("number");
        }

        abstract void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap);

        abstract DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId, DynamicObject analysisModel, Long orgId);

        abstract void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap);

        /**
         * Sets a reference by id through the field's "_id" property: "startperiod" is written as
         * "startperiod_id".
         */
        protected void setBaseDataId(DynamicObject bizRuleObject, String field, Object pk) {
            bizRuleObject.set(field + "_id", pk);
        }

        /**
         * Every rule that calls this starts enabled, with status "A", created by the current user
         * at the current time.
         */
        protected void fillFixFieldValue(DynamicObject ruleObj) {
            ruleObj.set("enable", "1");
            ruleObj.set("status", "A");
            RequestContext rc = RequestContext.get();
            setBaseDataId(ruleObj, "creator", rc.getCurrUserId());
            ruleObj.set("createtime", new Date());
        }

        /**
         * Builds the group filter used in number mode. For a base data dimension with a type
         * field, that field is filtered by the dimension's group_id. For an assistant data
         * dimension, "group" is filtered by its assistantsource_id. Any other type, or a base data
         * dimension without a type field, gives null, so no filter is applied.
         */
        protected QFilter achieveDimensionTypeFilter(DynamicObject dimension) {
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            QFilter qFilter = null;
            if (DimensionTypeEnum.DATABASE == dimType) {
                String typeField = dimension.getString("typefield");
                Object groupId = dimension.get("group_id");
                if (StringUtils.isNotEmpty(typeField)) {
                    qFilter = new QFilter(typeField, "=", groupId);
                }

            } else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
                Object groupId = dimension.get("assistantsource_id");
                qFilter = new QFilter("group", "=", groupId);
            }
            return qFilter;
        }
    }

    /**
     * Snapshot of the business rule header. Its references are held as numbers from the start, and
     * stepMessage keeps one row per step for rebuilding the step entry.
     */
    private static class ExtendBizRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = 5520497642644106070L;
        /**
         * Numbers of the referenced analysis system and model; importData looks up both before
         * anything else.
         */
        private String analysisSystemNumber;
        private String analysisModelNumber;
        private String name;
        private String number;
        private String periodTypeNumber;
        private String startPeriodNumber;
        private String endPeriodNumber;
        private String accountTypeNumber;
        /**
         * JSON of the account filter tag; its base data ids are cleared when the rule is built on
         * import.
         */
        private String accountFilter;
        private String desc;
        /**
         * Rows of [position, handle type, step name]; createDynamicObject reads only the last two,
         * relying on array order for position.
         */
        private String[][] stepMessage;



        /**
         * Takes the numbers of all references straight from the loaded rule, so no id conversion
         * is ever needed for this snapshot.
         */
        public ExtendBizRuleDynamicObject(DynamicObject bizRule) {
            analysisSystemNumber = achieveNumber(bizRule, "analysissystem");
            analysisModelNumber = achieveNumber(bizRule, "analysismodel");
            name = bizRule.getString("name");
            number = bizRule.getString("number");
            periodTypeNumber = achieveNumber(bizRule, "periodtype");
            startPeriodNumber = achieveNumber(bizRule, "startperiod");
            endPeriodNumber = achieveNumber(bizRule, "endperiod");
            accountTypeNumber = achieveNumber(bizRule, "accounttype");
            accountFilter = bizRule.getString("accountfilter_tag");
            desc = bizRule.getString("desc");
            DynamicObjectCollection stepEntry = bizRule.getDynamicObjectCollection("stepentry");
            if (stepEntry != null) {
                // A step entry of three rows gives a 3 by 3 array. An empty entry gives a
                // zero-length array, which createDynamicObject treats like null.
                stepMessage = new String[stepEntry.size()][3];
                int index = 0;
                for (DynamicObject entryDynamicObject : stepEntry) {
                    String[] entryValues = new String[3];
                    entryValues[0] = String.valueOf(index);
                    entryValues[1] = entryDynamicObject.getString("cardhandletype");
                    entryValues[2] = entryDynamicObject.getString("cardstepname");
                    stepMessage[index++] = entryValues;
                }
            }
        }

        @Override
        String serializeKey() {
            return "bizrule:";
        }

        /**
         * Id mode returns an empty map because nothing here is held as an id. Number mode asks for
         * account type, period type, and start and end periods. Both periods share one "bd_period"
         * item, filtered by the group of the dimension that FormPluginUtil.getDimension returns
         * for "1".
         */
        @Override
        Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            if (isId) {

                return new HashMap<>(1);
            } else {
                Map<String, BaseDataItem> baseDataItemMap = new HashMap<>();
                if (StringUtils.isNotEmpty(accountTypeNumber)) {
                    BaseDataItem accountTypeDataItem = new BaseDataItem(new HashMap(2), null);
                    accountTypeDataItem.numberToIdMap.put(accountTypeNumber, null);
                    baseDataItemMap.put("pa_accounttype", accountTypeDataItem);
                }
                if (StringUtils.isNotEmpty(periodTypeNumber)) {
                    BaseDataItem periodTypeDataItem = new BaseDataItem(new HashMap(2), null);
                    periodTypeDataItem.numberToIdMap.put(periodTypeNumber, null);
                    baseDataItemMap.put("bd_period_type", periodTypeDataItem);
                }
                // A rule with only one of the two periods still collects it, so the item holds one
                // or two numbers.
                if (StringUtils.isNotEmpty(startPeriodNumber) || StringUtils.isNotEmpty(endPeriodNumber)) {
                    DynamicObject dimension = FormPluginUtil.getDimension(analysisModel, "1");
                    QFilter qfilter = achieveDimensionTypeFilter(dimension);
                    BaseDataItem periodDataItem = new BaseDataItem(new HashMap(2), qfilter);
                    if (StringUtils.isNotEmpty(startPeriodNumber)) {
                        periodDataItem.numberToIdMap.put(startPeriodNumber, null);
                    }
                    if (StringUtils.isNotEmpty(endPeriodNumber)) {
                        periodDataItem.numberToIdMap.put(endPeriodNumber, null);
                    }
                    baseDataItemMap.put("bd_period", periodDataItem);
                }

                return baseDataItemMap;
            }
        }

        /**
         * Nothing to convert: the constructor already stored numbers.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        /**
         * Builds a new business rule for the target model and org from the snapshot. Every
         * non-empty period, period type and account type number must have an id, or the import
         * stops with a message naming it.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId, DynamicObject analysisModel, Long orgId) {
            // Has no effect for this class; the number lookups are done inline further down.
            numberConvertId(null, null);
            // A fresh global id is assigned, so the imported rule gets its own identity rather
            // than the exported rule's id.
            DynamicObject bizRuleObject = BusinessDataServiceHelper.newDynamicObject("pa_businessrule");
            bizRuleObject.set("id", DB.genGlobalLongId());
            bizRuleObject.set("analysissystem", analysisModel.get("analysis_system"));
            bizRuleObject.set("analysismodel", analysisModel);
            // The target org is loaded once and set on all three org fields.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            bizRuleObject.set("useOrg", orgObj);
            bizRuleObject.set("createorg", orgObj);
            bizRuleObject.set("org", orgObj);
            // The control strategy text may hold several comma-separated values, and the first
            // non-empty one is used. "5,6" gives "5", ",7" gives "7", and a single value such as
            // "5" is set as is. An empty string leaves the field unset.
            String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_businessrule", String.valueOf(orgId));
            if (StringUtils.isNotEmpty(ctrlStrategy)) {
                String[] ctrlStrategyArr = ctrlStrategy.split(",");
                if (ctrlStrategyArr.length > 1) {
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            bizRuleObject.set("ctrlstrategy", ctr);
                            break;
                        }
                    }
                } else {
                    bizRuleObject.set("ctrlstrategy", ctrlStrategy);
                }
            }
            fillFixFieldValue(bizRuleObject);
            bizRuleObject.set("name", name);
            // The number gets a prefix, so "BR01" is saved as "IMPORT_BR01" and does not carry the
            // exported rule's number.
            bizRuleObject.set("number", "IMPORT_" + number);
            bizRuleObject.set("periodbasetype", "bd_period");
            // The period type number is checked here: the "bd_period_type" item has to hold a
            // non-null id for it.
            if (StringUtils.isNotEmpty(periodTypeNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("bd_period_type");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(periodTypeNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("业务规则：%s对应的期间类型不存在，请检查期间类型配置。", "PABusinessRuleExportAndImportListPlugin_12", "fi-pa-formplugin", new Object[0]), periodTypeNumber));
                }
            }
            // Both periods come from the single "bd_period" item, and each non-empty number must
            // have been found by queryId.
            if (StringUtils.isNotEmpty(startPeriodNumber) || StringUtils.isNotEmpty(endPeriodNumber)) {
                BaseDataItem periodBaseDataItem = baseDataItemMap.get("bd_period");
                if (periodBaseDataItem == null) {
                    throw new ValidateException(ResManager.loadKDString("业务规则：期间不存在，请检查期间配置。", "PABusinessRuleExportAndImportListPlugin_13", "fi-pa-formplugin", new Object[0]));
                } else {
                    if (StringUtils.isNotEmpty(startPeriodNumber)) {
                        Object startPeriodId = periodBaseDataItem.numberToIdMap.get(startPeriodNumber);
                        if (startPeriodId == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("当前系统中找不到编号为%s的起始期间，请检查期间配置。", "PABusinessRuleExportAndImportListPlugin_14", "fi-pa-formplugin", new Object[0]), startPeriodNumber));
                        } else {
                            setBaseDataId(bizRuleObject, "startperiod", startPeriodId);
                        }
                    }
                    if (StringUtils.isNotEmpty(endPeriodNumber)) {
                        Object endPeriodId = periodBaseDataItem.numberToIdMap.get(endPeriodNumber);
                        if (endPeriodId == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("当前系统中找不到编号为%s的结束期间，请检查期间配置。", "PABusinessRuleExportAndImportListPlugin_28", "fi-pa-formplugin", new Object[0]), endPeriodNumber));
                        } else {
                            setBaseDataId(bizRuleObject, "endperiod", endPeriodId);
                        }
                    }
                }
            }
            if (StringUtils.isNotEmpty(accountTypeNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_accounttype");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(accountTypeNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("业务规则：%s对应的科目表不存在，请检查科目表配置。", "PABusinessRuleExportAndImportListPlugin_15", "fi-pa-formplugin", new Object[0]), accountTypeNumber));
                }
                setBaseDataId(bizRuleObject, "accounttype", baseDataItem.numberToIdMap.get(accountTypeNumber));
            }
            // The filter JSON keeps its rows but clears each row's base data ids, since ids of the
            // source system have no meaning here.
            if (StringUtils.isNotEmpty(accountFilter)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(accountFilter, FilterCondition.class);
                List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                for (SimpleFilterRow filterRow : filterRowList) {
                    filterRow.setBaseDataIds(new ArrayList<>(0));
                }
                String filterStr = SerializationUtils.toJsonString(filterCondition);
                bizRuleObject.set("accountfilter_tag", filterStr);
            }
            bizRuleObject.set("desc", desc);
            // Step rows are rebuilt in stored order, and importData relies on that order to pair
            // row i with the i-th step from the file.
            if (stepMessage != null && stepMessage.length > 0) {
                DynamicObjectCollection stepEntry = bizRuleObject.getDynamicObjectCollection("stepentry");
                for (int i = 0; i < stepMessage.length; i++) {
                    String[] rowData = stepMessage[i];
                    DynamicObject rowObj = stepEntry.addNew();
                    rowObj.set("cardhandletype", rowData[1]);
                    rowObj.set("cardstepname", rowData[2]);
                }
                bizRuleObject.set("stepentry", stepEntry);
            }
            //占位值
            bizRuleObject.set("stepname", "xxx");
            bizRuleObject.set("handletype", "xxx");

            return bizRuleObject;
        }

        /**
         * Empty; the conversion is done inline in createDynamicObject.
         */
        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getAnalysisSystemNumber() {
            return analysisSystemNumber;
        }

        public void setAnalysisSystemNumber(String analysisSystemNumber) {
            this.analysisSystemNumber = analysisSystemNumber;
        }

        public String getAnalysisModelNumber() {
            return analysisModelNumber;
        }

        public void setAnalysisModelNumber(String analysisModelNumber) {
            this.analysisModelNumber = analysisModelNumber;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPeriodTypeNumber() {
            return periodTypeNumber;
        }

        public void setPeriodTypeNumber(String periodTypeNumber) {
            this.periodTypeNumber = periodTypeNumber;
        }

        public String getStartPeriodNumber() {
            return startPeriodNumber;
        }

        public void setStartPeriodNumber(String startPeriodNumber) {
            this.startPeriodNumber = startPeriodNumber;
        }

        public String getEndPeriodNumber() {
            return endPeriodNumber;
        }

        public void setEndPeriodNumber(String endPeriodNumber) {
            this.endPeriodNumber = endPeriodNumber;
        }

        public String getAccountTypeNumber() {
            return accountTypeNumber;
        }

        public void setAccountTypeNumber(String accountTypeNumber) {
            this.accountTypeNumber = accountTypeNumber;
        }

        public String getAccountFilter() {
            return accountFilter;
        }

        public void setAccountFilter(String accountFilter) {
            this.accountFilter = accountFilter;
        }

        public String[][] getStepMessage() {
            return stepMessage;
        }

        public void setStepMessage(String[][] stepMessage) {
            this.stepMessage = stepMessage;
        }
    }

	/**
	 * Snapshot of a derivation rule. Entry collections become string arrays with fixed column
	 * positions. Dimension references stay numbers that are matched against the analysis model.
	 * Columns holding base data values are rewritten from ids to numbers on export and back to
	 * target-system ids on import.
	 */
	private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = -5260449199283975531L;
        /**
         * 1-based step position set by importData and used only in messages.
         */
        private int stepIndex;
        private String name;
        /**
         * Rows of [send dimension number, combofield, base data entity, assistant data group, JSON
         * map of values].
         */
        private String[][] sendEntry;
        private String derivationMode;
        private String mappingMap;
        private String mappingMapType;
        private String mappingRelationShipNumber;
        private String entityConditionTag;
        private String derivationMulVal;
        /**
         * Source dimension numbers, one per row.
         */
        private String[] sourceEntryEntity;
        /**
         * Rows of [target dimension number, default_text_e, default value, base data entity,
         * assistant data group].
         */
        private String[][] targetEntryEntity;
        /**
         * Rows of seven strings: the source dimension number first, then field texts that are
         * copied unchanged.
         */
        private String[][] mtSourceEntryEntity;
        /**
         * Rows of eleven strings. Position 4 holds the default value, 5 and 6 the base data entity
         * and assistant group, and 7 the target dimension number.
         */
        private String[][] mtTargetEntryEntity;
        /**
         * Rows of twelve strings. Position 1 holds filter JSON, 2 and 6 the source and target
         * dimension numbers, and 11 the default value.
         */
        private String[][] customEntryEntity;

		public ExtendDerivationRuleDynamicObject(DynamicObject derivationRule) {
			super();

			this.name = derivationRule.getString("name");

			DynamicObjectCollection sendEntryCols = derivationRule.getDynamicObjectCollection("sendentryentity");
			if (sendEntryCols != null) {
				this.sendEntry = new String[sendEntryCols.size()][5];
				int index = 0;
				for (DynamicObject sendEntryObj : sendEntryCols) {
					String[] entryDataArr = new String[5];
					// Column 0 keeps the dimension number, and columns 2 and 3 later decide which
					// entity the value map in column 4 refers to.
					entryDataArr[0] = achieveNumber(sendEntryObj, "senddimension");
					entryDataArr[1] = sendEntryObj.getString("combofield");
					entryDataArr[2] = sendEntryObj.getString("dimensiontype_basedata");
					entryDataArr[3] = sendEntryObj.getString("dimensiontype_assistant");
					entryDataArr[4] = sendEntryObj.getString("dimensiontext_tag");
					this.sendEntry[index++] = entryDataArr;
				}
			}

			this.derivationMode = derivationRule.getString("derivationmode");
			this.mappingMap = derivationRule.getString("mappingmap");
			this.mappingMapType = derivationRule.getString("mappingmaptype");
			this.mappingRelationShipNumber = achieveNumber(derivationRule, "mappingrelationship");
			this.entityConditionTag = derivationRule.getString("entitycondtionjson_tag");
			this.derivationMulVal = derivationRule.getString("derivationmulval");

			DynamicObjectCollection sourceEntryCols = derivationRule.getDynamicObjectCollection("source_entryentity");
			if (sourceEntryCols != null) {
				sourceEntryEntity = new String[sourceEntryCols.size()];
				int index = 0;
				for (DynamicObject sourceEntryCol : sourceEntryCols) {
					sourceEntryEntity[index++] = achieveNumber(sourceEntryCol, "sourcefield");
				}
			}

			DynamicObjectCollection targetEntryCols = derivationRule.getDynamicObjectCollection("target_entryentity");
			if (targetEntryCols != null) {
				targetEntryEntity = new String[targetEntryCols.size()][5];
				int index = 0;
				for (DynamicObject targetEntryCol : targetEntryCols) {
					String[] targetRow = new String[5];
					targetRow[0] = achieveNumber(targetEntryCol, "targetfield");
					targetRow[1] = targetEntryCol.getString("default_text_e");
					targetRow[2] = targetEntryCol.getString("default_text");
					targetRow[3] = targetEntryCol.getString("fieldtype_basedata");
					targetRow[4] = targetEntryCol.getString("fieldtype_assistant");
					targetEntryEntity[index++] = targetRow;
				}
			}

			DynamicObjectCollection mtSourceEntryCols = derivationRule.getDynamicObjectCollection("mt_source_entryentity");
			if (mtSourceEntryCols != null) {
				this.mtSourceEntryEntity = new String[mtSourceEntryCols.size()][7];
				int index = 0;
				for (DynamicObject mtSourceEntryCol : mtSourceEntryCols) {
					String[] mtSourceRow = new String[7];
					mtSourceRow[0] = achieveNumber(mtSourceEntryCol, "mt_source");
					mtSourceRow[1] = mtSourceEntryCol.getString("mt_sourcefield");
					mtSourceRow[2] = mtSourceEntryCol.getString("mt_sourcefield_number");
					mtSourceRow[3] = mtSourceEntryCol.getString("mt_sourcefield_type");
					mtSourceRow[4] = mtSourceEntryCol.getString("mt_m_sourcefield");
					mtSourceRow[5] = mtSourceEntryCol.getString("mt_m_sourcefield_number");
					mtSourceRow[6] = mtSourceEntryCol.getString("mt_m_sourcefield_type");
					this.mtSourceEntryEntity[index++] = mtSourceRow;
				}
			}

			DynamicObjectCollection mtTargetEntryCols = derivationRule.getDynamicObjectCollection("mt_target_entryentity");
			if (mtTargetEntryCols != null) {
				this.mtTargetEntryEntity = new String[mtTargetEntryCols.size()][11];
				int index = 0;
				for (DynamicObject mtTargetEntryCol : mtTargetEntryCols) {
					String[] mtTargetRow = new String[11];
					mtTargetRow[0] = mtTargetEntryCol.getString("mt_m_targetfield");
					mtTargetRow[1] = mtTargetEntryCol.getString("mt_m_targetfield_number");
					mtTargetRow[2] = mtTargetEntryCol.getString("mt_m_targetfield_type");
					mtTargetRow[3] = mtTargetEntryCol.getString("mt_m_default_text_e");
					mtTargetRow[4] = mtTargetEntryCol.getString("mt_m_default_text");
					mtTargetRow[5] = mtTargetEntryCol.getString("mt_m_fieldtype_basedata");
					mtTargetRow[6] = mtTargetEntryCol.getString("mt_m_fieldtype_assistant");
					mtTargetRow[7] = achieveNumber(mtTargetEntryCol, "mt_target");
					mtTargetRow[8] = mtTargetEntryCol.getString("mt_targetfield");
					mtTargetRow[9] = mtTargetEntryCol.getString("mt_targetfield_number");
					mtTargetRow[10] = mtTargetEntryCol.getString("mt_targetfield_type");
					this.mtTargetEntryEntity[index++] = mtTargetRow;
				}
			}

			DynamicObjectCollection customEntryEntityCols = derivationRule.getDynamicObjectCollection("custom_entryentity");
			// Unlike the other collections, an empty custom entry leaves this field null rather
			// than creating a zero-length array.
			if (CollectionUtils.isNotEmpty(customEntryEntityCols)) {
				this.customEntryEntity = new String[customEntryEntityCols.size()][12];
				int index = 0;
				for (DynamicObject customEntryCol : customEntryEntityCols) {
					String[] customRow = new String[12];
					customRow[0] = customEntryCol.getString("filtercondition");
					customRow[1] = customEntryCol.getString("filterconditionjson_tag");
					customRow[2] = achieveNumber(customEntryCol, "sourcedim");
					customRow[3] = customEntryCol.getString("sourcedimfield");
					customRow[4] = customEntryCol.getString("sourcedimfieldnum");
					customRow[5] = customEntryCol.getString("sourcedimfieldtype");
					customRow[6] = achieveNumber(customEntryCol, "targetdim");
					customRow[7] = customEntryCol.getString("targetdimfield");
					customRow[8] = customEntryCol.getString("targetdimfieldnum");
					customRow[9] = customEntryCol.getString("targetdimfieldtype");
					customRow[10] = customEntryCol.getString("defaulttext");
					customRow[11] = customEntryCol.getString("defaulttextvalue");
					this.customEntryEntity[index++] = customRow;
				}
			}
		}

		@Override
		String serializeKey() {
			return "derivationrule:";
		}

		/**
		 * Collects, per base data entity, the values this rule references: ids in id mode, numbers
		 * in number mode. Each row's entity comes from its base data column or, when only an
		 * assistant group is set, is "bos_assistantdata_detail".
		 */
		@Override
		Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
			DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
			Map<String, DynamicObject> dimensionMap =
					dimEntryCols.stream().map(rowData -> rowData.getDynamicObject("dimension")).collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
			Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);

			if (this.sendEntry != null) {
				for (int i = 0; i < this.sendEntry.length; i++) {
					String baseEntity = this.sendEntry[i][2];
					String groupNumber = this.sendEntry[i][3];
					// An empty entity with group "G1" gives key "bos_assistantdata_detail"; both
					// empty give null, and the row is skipped.
					String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
					if (StringUtils.isNotEmpty(key)) {
						BaseDataItem baseDataItem = baseDataItemMap.get(key);
						// The first row that names an entity creates its item. In number mode that
						// item takes this row's dimension group filter, and later rows of the same
						// entity reuse the item unchanged.
						if (baseDataItem == null) {
							if (isId) {
								baseDataItem = new BaseDataItem(new HashMap<>(10));
							} else {
								// A missing dimension is reported only in number mode, and only
								// when the row is about to create a new item.
								DynamicObject dimObj = dimensionMap.get(this.sendEntry[i][0]);
								if (dimObj == null) {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
													"PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1, this.sendEntry[i][0]));
								}
								QFilter filter = achieveDimensionTypeFilter(dimObj);
								baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
							}

							baseDataItemMap.put(key, baseDataItem);
						}

						if (StringUtils.isNotEmpty(this.sendEntry[i][4])) {
							// Keys of the value map are ids in id mode, parsed as Long unless the
							// entity uses string primary keys, and numbers in number mode. The
							// map's values are not needed here.
							boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
							BaseDataItem finalBaseDataItem = baseDataItem;
							Map<String, String> map = JSON.parseObject(this.sendEntry[i][4], new TypeReference<Map<String, String>>() {
							});
							map.forEach((k, v) -> {
								if (isId) {
									finalBaseDataItem.idToNumberMap.put(isString ? k : Long.valueOf(k), null);
								} else {
									finalBaseDataItem.numberToIdMap.put(k, null);
								}
							});
						}
					}
				}
			}

			if (this.targetEntryEntity != null) {
				for (int i = 0; i < this.targetEntryEntity.length; i++) {
					String baseEntity = this.targetEntryEntity[i][3];
					String groupNumber = this.targetEntryEntity[i][4];
					String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
					if (StringUtils.isNotEmpty(key)) {
						BaseDataItem baseDataItem = baseDataItemMap.get(key);
						if (baseDataItem == null) {
							if (isId) {
								baseDataItem = new BaseDataItem(new HashMap<>(10));
							} else {
								DynamicObject dimObj = dimensionMap.get(this.targetEntryEntity[i][0]);
								if (dimObj == null) {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
													"PABusinessRuleExportAndImportListPlugin_31", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1,
											this.targetEntryEntity[i][0]));
								}
								QFilter filter = achieveDimensionTypeFilter(dimObj);
								baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
							}

							baseDataItemMap.put(key, baseDataItem);
						}

						// The default value is a single id or number rather than a map.
						if (StringUtils.isNotEmpty(this.targetEntryEntity[i][2])) {
							boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
							if (isId) {
								baseDataItem.idToNumberMap.put(isString ? this.targetEntryEntity[i][2] : Long.valueOf(this.targetEntryEntity[i][2]), null);
							} else {
								baseDataItem.numberToIdMap.put(this.targetEntryEntity[i][2], null);
							}
						}
					}
				}
			}

			if (this.mtTargetEntryEntity != null) {
				for (int i = 0; i < this.mtTargetEntryEntity.length; i++) {
					String baseEntity = this.mtTargetEntryEntity[i][5];
					String groupNumber = this.mtTargetEntryEntity[i][6];
					String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
					if (StringUtils.isNotEmpty(key)) {
						BaseDataItem baseDataItem = baseDataItemMap.get(key);
						if (baseDataItem == null) {
							if (isId) {
								baseDataItem = new BaseDataItem(new HashMap<>(10));
							} else {
								DynamicObject dimObj = dimensionMap.get(this.mtTargetEntryEntity[i][7]);
								if (dimObj == null) {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的目标维度，请检查维度配置。",
													"PABusinessRuleExportAndImportListPlugin_32", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1,
											this.mtTargetEntryEntity[i][7]));
								}
								QFilter filter = achieveDimensionTypeFilter(dimObj);
								baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
							}

							baseDataItemMap.put(key, baseDataItem);
						}

						if (StringUtils.isNotEmpty(this.mtTargetEntryEntity[i][4])) {
							boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
							if (isId) {
								baseDataItem.idToNumberMap.put(isString ? this.mtTargetEntryEntity[i][4] : Long.valueOf(this.mtTargetEntryEntity[i][4]), null);
							} else {
								baseDataItem.numberToIdMap.put(this.mtTargetEntryEntity[i][4], null);
							}
						}
					}
				}
			}

			// The mapping relationship is held as a number from the start, so it is collected only
			// in number mode, and without a group filter.
			if (!isId && StringUtils.isNotEmpty(this.mappingRelationShipNumber)) {
				BaseDataItem baseDataItem = baseDataItemMap.get("pa_mappingrelationship");
				if (baseDataItem == null) {
					baseDataItem = new BaseDataItem(new HashMap<>(10), null);

					baseDataItemMap.put("pa_mappingrelationship", baseDataItem);
				}

				baseDataItem.numberToIdMap.put(this.mappingRelationShipNumber, null);
			}

			if (this.customEntryEntity != null) {
				for (int i = 0; i < this.customEntryEntity.length; i++) {
					// Filter rows on a field ending in ".id" name a dimension before the first
					// dot; "dept.id" gives "dept". Their base data ids are collected under that
					// dimension's entity.
					String filterConditionStr = this.customEntryEntity[i][1];
					FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
					List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();

					for (SimpleFilterRow filterRow : filterRowList) {
						String fieldName = filterRow.getFieldName();
						if (fieldName.endsWith(".id")) {
							String[] fields = fieldName.split("\\.");
							if (fields.length > 0) {
								String dimNumber = fields[0];
								DynamicObject dimObj = dimensionMap.get(dimNumber);
								if (dimObj != null) {
									String entityNumber = achieveBaseEntity(dimObj);

									BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
									if (baseDataItem == null) {
										if (isId) {
											baseDataItem = new BaseDataItem(new HashMap<>(10));
										} else {
											QFilter filter = achieveDimensionTypeFilter(dimObj);
											baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
										}

										baseDataItemMap.put(entityNumber, baseDataItem);
									}

									boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
									List<FilterValue> filterValueList = filterRow.getBaseDataIds();
									if (CollectionUtils.isNotEmpty(filterValueList)) {
										for (FilterValue filterValue : filterValueList) {
											String idStr = String.valueOf(filterValue.getValue());
											if (isId) {
												baseDataItem.idToNumberMap.put(isString ? idStr : Long.valueOf(idStr), null);
											} else {
												baseDataItem.numberToIdMap.put(idStr, null);
											}
										}
									}
								} else {
									// Unlike in the send and target rows, an unknown dimension
									// here is reported in both modes.
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段，请检查过滤条件配置。",
													"PABusinessRuleExportAndImportListPlugin_44", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1, dimNumber));
								}
							}
						} else {
							// Rows not on an ".id" field have their base data ids cleared.
							filterRow.setBaseDataIds(new ArrayList<>(0));
						}
					}

					// The filter JSON is written back, so this method also changes the snapshot.
					// Cleared rows stay cleared in the exported file and in the rule built on
					// import.
					this.customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);

					// The default value at position 11 belongs to the target dimension at position
					// 6, and is collected only when that dimension's type maps to an entity.
					if (StringUtils.isNotEmpty(this.customEntryEntity[i][11])) {
						String targetDimNumber = this.customEntryEntity[i][6];
						DynamicObject dimObj = dimensionMap.get(targetDimNumber);
						if (dimObj != null) {
							String entityNumber = achieveBaseEntity(dimObj);

							if (StringUtils.isNotEmpty(entityNumber)) {
								BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
								if (baseDataItem == null) {
									if (isId) {
										baseDataItem = new BaseDataItem(new HashMap<>(10));
									} else {
										QFilter filter = achieveDimensionTypeFilter(dimObj);
										baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
									}

									baseDataItemMap.put(entityNumber, baseDataItem);
								}

								boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
								if (isId) {
									baseDataItem.idToNumberMap.put(isString ? this.customEntryEntity[i][11] : Long.valueOf(this.customEntryEntity[i][11]), null);
								} else {
									baseDataItem.numberToIdMap.put(this.customEntryEntity[i][11], null);
								}
							}
						} else {
							// A default value whose target dimension is not in the model is
							// reported in both modes.
							throw new ValidateException(String.format(
									ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的维度，请检查目标维度配置。",
											"PABusinessRuleExportAndImportListPlugin_45", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1, targetDimNumber));
						}
					}
				}
			}

			return baseDataItemMap;
		}

		/**
		 * Maps a dimension to the entity its values come from. Base data and period dimensions use
		 * the "id" string of their dimensionsource, assistant data uses
		 * "bos_assistantdata_detail", and any other type gives null.
		 */
		private String achieveBaseEntity(DynamicObject dimObj) {
			DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
			String entityNumber = null;
			switch (dimType) {
				case DATABASE:
				case PERIOD:
					entityNumber = dimObj.getDynamicObject("dimensionsource").getString("id");
					break;
				case ASSISTANTDATA:
					entityNumber = "bos_assistantdata_detail";
					break;
				default:
					break;
			}
			return entityNumber;
		}

        /**
         * Replaces the base data ids held in the entries with the matching base data numbers.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            // Runs after queryNumber. Entries are rewritten in place, and every id without a found
            // number becomes null.
            if (sendEntry != null) {
                for (int i = 0; i < sendEntry.length; i++) {
                    String baseEntity = sendEntry[i][2];
                    String groupNumber = sendEntry[i][3];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem != null && StringUtils.isNotEmpty(sendEntry[i][4])) {
                            Map<String, String> idMap = JSON.parseObject(sendEntry[i][4], new TypeReference<Map<String, String>>() {});
                            Map<String, String> numberMap = new HashMap<>(idMap.size());
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            // Keys change from ids to numbers while values are kept. With id 1001
                            // found as "D01", {"1001":"x"} becomes {"D01":"x"}.
                            idMap.forEach((k, v) -> {
                                Object id = isString ? k : Long.valueOf(k);
                                numberMap.put(baseDataItem.idToNumberMap.get(id), v);
                            });
                            sendEntry[i][4] = JSON.toJSONString(numberMap);
                        }
                    }
                }
            }

            if (targetEntryEntity != null) {
                for (int i = 0; i < targetEntryEntity.length; i++) {
                    String baseEntity = targetEntryEntity[i][3];
                    String groupNumber = targetEntryEntity[i][4];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem != null && StringUtils.isNotEmpty(targetEntryEntity[i][2])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            // The stored default value is parsed the same way as when it was
                            // collected, so the same key is found in idToNumberMap.
                            Object id = isString ? targetEntryEntity[i][2] : Long.valueOf(targetEntryEntity[i][2]);
                            String number = baseDataItem.idToNumberMap.get(id);
                            targetEntryEntity[i][2] = number;
                        }
                    }
                }
            }

            if (mtTargetEntryEntity != null) {
                for (int i = 0; i < mtTargetEntryEntity.length; i++) {
                    String baseEntity = mtTargetEntryEntity[i][5];
                    String groupNumber = mtTargetEntryEntity[i][6];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem != null && StringUtils.isNotEmpty(mtTargetEntryEntity[i][4])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            Object id = isString ? mtTargetEntryEntity[i][4] : Long.valueOf(mtTargetEntryEntity[i][4]);
                            String number = baseDataItem.idToNumberMap.get(id);
                            mtTargetEntryEntity[i][4] = number;
                        }
                    }
                }
            }

            if (customEntryEntity != null) {
                for (int i = 0; i < customEntryEntity.length; i++) {
                    String filterConditionStr = customEntryEntity[i][1];
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        // Only filter values on ".id" fields are converted; other rows were
                        // already cleared by achieveBaseData.
                        if (fieldName.endsWith(".id")) {
                            String[] fields = fieldName.split("\\.");
                            if (fields.length > 0) {
                                String dimNumber = fields[0];
                                DynamicObject dimObj = dimensionMap.get(dimNumber);
                                if (dimObj != null) {
                                    String entityNumber = achieveBaseEntity(dimObj);
                                    BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                    List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                                    if (baseDataItem != null && CollectionUtils.isNotEmpty(filterValueList)) {
                                        for (FilterValue filterValue : filterValueList) {
                                            String idStr = String.valueOf(filterValue.getValue());
                                            Object id = isString ? idStr : Long.valueOf(idStr);
                                            String number = baseDataItem.idToNumberMap.get(id);
                                            filterValue.setValue(number);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The converted filter is serialized back into the snapshot for writing.
                    customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);

                    if (StringUtils.isNotEmpty(customEntryEntity[i][11])) {
                        String targetDimNumber = customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        if (dimObj != null) {
                            String entityNumber = achieveBaseEntity(dimObj);
                            if (StringUtils.isNotEmpty(entityNumber)) {
                                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                if (baseDataItem != null) {
                                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                    Object id = isString ? customEntryEntity[i][11] : Long.valueOf(customEntryEntity[i][11]);
                                    String number = baseDataItem.idToNumberMap.get(id);
                                    customEntryEntity[i][11] = number;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds a new derivation rule. Values are converted to ids first. Every row's dimension
         * is then matched by number in the target model, with type checks, and the remaining
         * fields are copied in stored order.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
                                          DynamicObject analysisModel, Long orgId) {
            // 分析模型中的维度，按编号索引
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream()
                    .map(row -> row.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dim -> dim.getString("number"), dim -> dim));
            // Numbers in the snapshot become target-system ids before any row is built, so the
            // value columns copied below already hold ids.
            numberConvertId(baseDataItemMap, dimensionMap);
            DynamicObject derivationRule = BusinessDataServiceHelper.newDynamicObject("pa_derivationrule");
            derivationRule.set("id", Long.valueOf(DB.genGlobalLongId()));
            derivationRule.set("analysissystem", analysisModel.get("analysis_system"));
            derivationRule.set("analysismodel", analysisModel);
            fillFixFieldValue(derivationRule);
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            derivationRule.set("useOrg", orgObj);
            derivationRule.set("createorg", orgObj);
            derivationRule.set("org", orgObj);
            // The control strategy is read for entity "pa_businessrule" with the target org and
            // applied with the same first-non-empty rule as for the business rule.
            String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_businessrule", String.valueOf(orgId));
            if (StringUtils.isNotEmpty(ctrlStrategy)) {
                String[] ctrlStrategyArr = ctrlStrategy.split(",");
                if (ctrlStrategyArr.length > 1) {
                    // 取第一个非空的管控策略
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            derivationRule.set("ctrlstrategy", ctr);
                            break;
                        }
                    }
                } else {
                    derivationRule.set("ctrlstrategy", ctrlStrategy);
                }
            }
            derivationRule.set("name", name);
            // 发送方
            DynamicObjectCollection sendEntryCols = derivationRule.getDynamicObjectCollection("sendentryentity");
            if (this.sendEntry != null) {
                // Row counter for messages, starting at 1.
                int index = 1;
                for (String[] sendRow : this.sendEntry) {
                    DynamicObject dimObj = dimensionMap.get(sendRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u53d1\u9001\u65b9\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(index), sendRow[0]));
                    }
                    DynamicObject rowData = sendEntryCols.addNew();
                    // Dimensions are matched by number in the target analysis model and referenced
                    // by that model's own ids.
                    setBaseDataId(rowData, "senddimension", dimObj.getPkValue());
                    rowData.set("combofield", sendRow[1]);
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    // A row naming a base data entity needs a base data or period dimension. A row
                    // naming an assistant group needs an assistant data dimension. Any mismatch
                    // stops the import.
                    if (StringUtils.isNotEmpty(sendRow[2]) && dimType != DimensionTypeEnum.DATABASE
                            && dimType != DimensionTypeEnum.PERIOD) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u53d1\u9001\u65b9\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(index), sendRow[0]));
                    }
                    rowData.set("dimensiontype_basedata", sendRow[2]);
                    if (StringUtils.isNotEmpty(sendRow[3]) && dimType != DimensionTypeEnum.ASSISTANTDATA) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u53d1\u9001\u65b9\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(index), sendRow[0]));
                    }
                    rowData.set("dimensiontype_assistant", sendRow[3]);
                    rowData.set("dimensiontext_tag", sendRow[4]);
                    index++;
                }
            }
            derivationRule.set("derivationmode", derivationMode);
            derivationRule.set("mappingmap", mappingMap);
            derivationRule.set("mappingmaptype", mappingMapType);
            // The mapping map type must be a known entity; any exception from the metadata lookup
            // becomes a ValidateException naming the type.
            if (StringUtils.isNotEmpty(mappingMapType)) {
                try {
                    EntityMetadataCache.getDataEntityType(mappingMapType);
                } catch (Exception e) {
                    throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%3$s\u7684\u6765\u6e90\u57fa\u7840\u8d44\u6599\u3002",
                            "PABusinessRuleExportAndImportListPlugin_39", "fi-pa-formplugin", new Object[0]),
                            Integer.valueOf(stepIndex), name, mappingMapType));
                }
            }
            if (StringUtils.isNotEmpty(mappingRelationShipNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_mappingrelationship");
                // The relationship number must have been found by queryId in the target system.
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(mappingRelationShipNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u5f53\u524d\u7cfb\u7edf\u4e2d\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%3$s\u7684\u6620\u5c04\u5173\u7cfb\uff0c\u8bf7\u68c0\u67e5\u6620\u5c04\u5173\u7cfb\u914d\u7f6e\u3002",
                            "PABusinessRuleExportAndImportListPlugin_16", "fi-pa-formplugin", new Object[0]),
                            Integer.valueOf(stepIndex), name, mappingRelationShipNumber));
                }
                setBaseDataId(derivationRule, "mappingrelationship",
                        baseDataItem.numberToIdMap.get(mappingRelationShipNumber));
            }
            derivationRule.set("entitycondtionjson_tag", entityConditionTag);
            // 未指定时默认为 A
            derivationMulVal = StringUtils.isEmpty(derivationMulVal) ? "A" : derivationMulVal;
            derivationRule.set("derivationmulval", derivationMulVal);
            // 接收方源维度
            DynamicObjectCollection sourceEntryCols = derivationRule.getDynamicObjectCollection("source_entryentity");
            // Each source dimension number must exist in the model; these rows hold dimensions
            // only.
            if (sourceEntryEntity != null) {
                for (int i = 0; i < sourceEntryEntity.length; i++) {
                    DynamicObject dimObj = dimensionMap.get(sourceEntryEntity[i]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u6e90\u7ef4\u5ea6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_33", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), sourceEntryEntity[i]));
                    }
                    DynamicObject rowData = sourceEntryCols.addNew();
                    setBaseDataId(rowData, "sourcefield", dimObj.getPkValue());
                }
                derivationRule.set("source_entryentity", sourceEntryCols);
            }
            // 接收方目标维度
            DynamicObjectCollection targetEntryCols = derivationRule.getDynamicObjectCollection("target_entryentity");
            if (targetEntryEntity != null) {
                for (int i = 0; i < targetEntryEntity.length; i++) {
                    String[] targetRow = targetEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(targetRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_31", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), targetRow[0]));
                    }
                    DynamicObject rowData = targetEntryCols.addNew();
                    setBaseDataId(rowData, "targetfield", dimObj.getPkValue());
                    rowData.set("default_text_e", targetRow[1]);
                    rowData.set("default_text", targetRow[2]);
                    // Same type rules as for the send rows, reported with this entry's message.
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    if (StringUtils.isNotEmpty(targetRow[3]) && dimType != DimensionTypeEnum.DATABASE
                            && dimType != DimensionTypeEnum.PERIOD) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_42", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), targetRow[0]));
                    }
                    rowData.set("fieldtype_basedata", targetRow[3]);
                    if (StringUtils.isNotEmpty(targetRow[4]) && dimType != DimensionTypeEnum.ASSISTANTDATA) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_42", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), targetRow[0]));
                    }
                    rowData.set("fieldtype_assistant", targetRow[4]);
                }
                derivationRule.set("target_entryentity", targetEntryCols);
            }
            // 接收方关联条件
            DynamicObjectCollection mtSourceEntryCols = derivationRule.getDynamicObjectCollection("mt_source_entryentity");
            if (mtSourceEntryEntity != null) {
                for (int i = 0; i < mtSourceEntryEntity.length; i++) {
                    String[] mtSourceRow = mtSourceEntryEntity[i];
                    // Only the source dimension is resolved; the other six columns are copied as
                    // stored.
                    DynamicObject dimObj = dimensionMap.get(mtSourceRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u5173\u8054\u6761\u4ef6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u6e90\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_34", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), mtSourceRow[0]));
                    }
                    DynamicObject rowData = mtSourceEntryCols.addNew();
                    setBaseDataId(rowData, "mt_source", dimObj.getPkValue());
                    rowData.set("mt_sourcefield", mtSourceRow[1]);
                    rowData.set("mt_sourcefield_number", mtSourceRow[2]);
                    rowData.set("mt_sourcefield_type", mtSourceRow[3]);
                    rowData.set("mt_m_sourcefield", mtSourceRow[4]);
                    rowData.set("mt_m_sourcefield_number", mtSourceRow[5]);
                    rowData.set("mt_m_sourcefield_type", mtSourceRow[6]);
                }
                derivationRule.set("mt_source_entryentity", mtSourceEntryCols);
            }
            // 接收方赋值到目标维度
            DynamicObjectCollection mtTargetEntryCols = derivationRule.getDynamicObjectCollection("mt_target_entryentity");
            if (mtTargetEntryEntity != null) {
                for (int i = 0; i < mtTargetEntryEntity.length; i++) {
                    String[] mtTargetRow = mtTargetEntryEntity[i];
                    // The target dimension at position 7 is required. The default value at
                    // position 4 already holds an id after numberConvertId.
                    DynamicObject dimObj = dimensionMap.get(mtTargetRow[7]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u8d4b\u503c\u5230\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u76ee\u6807\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_32", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), mtTargetRow[7]));
                    }
                    DynamicObject rowData = mtTargetEntryCols.addNew();
                    rowData.set("mt_m_targetfield", mtTargetRow[0]);
                    rowData.set("mt_m_targetfield_number", mtTargetRow[1]);
                    rowData.set("mt_m_targetfield_type", mtTargetRow[2]);
                    rowData.set("mt_m_default_text_e", mtTargetRow[3]);
                    rowData.set("mt_m_default_text", mtTargetRow[4]);
                    rowData.set("mt_m_fieldtype_basedata", mtTargetRow[5]);
                    rowData.set("mt_m_fieldtype_assistant", mtTargetRow[6]);
                    setBaseDataId(rowData, "mt_target", dimObj.getPkValue());
                    rowData.set("mt_targetfield", mtTargetRow[8]);
                    rowData.set("mt_targetfield_number", mtTargetRow[9]);
                    rowData.set("mt_targetfield_type", mtTargetRow[10]);
                }
                derivationRule.set("mt_target_entryentity", mtTargetEntryCols);
            }
            // 自定义条件
            DynamicObjectCollection customEntryEntityCols = derivationRule.getDynamicObjectCollection("custom_entryentity");
            if (customEntryEntity != null) {
                for (int i = 0; i < customEntryEntity.length; i++) {
                    DynamicObject rowData = customEntryEntityCols.addNew();
                    rowData.set("filtercondition", customEntryEntity[i][0]);
                    rowData.set("filterconditionjson_tag", customEntryEntity[i][1]);
                    // The source dimension is optional and set only when its number is present;
                    // the target dimension is required.
                    if (StringUtils.isNotEmpty(customEntryEntity[i][2])) {
                        DynamicObject dimObj = dimensionMap.get(customEntryEntity[i][2]);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u81ea\u5b9a\u4e49\u6761\u4ef6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u6e90\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                    "PABusinessRuleExportAndImportListPlugin_46", "fi-pa-formplugin", new Object[0]),
                                    Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), customEntryEntity[i][2]));
                        }
                        // Set directly with the dimension's primary key value, not through
                        // setBaseDataId.
                        rowData.set("sourcedim", dimObj.getPkValue());
                    }
                    rowData.set("sourcedimfield", customEntryEntity[i][3]);
                    rowData.set("sourcedimfieldnum", customEntryEntity[i][4]);
                    rowData.set("sourcedimfieldtype", customEntryEntity[i][5]);
                    DynamicObject dimObj = dimensionMap.get(customEntryEntity[i][6]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u81ea\u5b9a\u4e49\u6761\u4ef6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u76ee\u6807\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_47", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), customEntryEntity[i][6]));
                    }
                    rowData.set("targetdim", dimObj.getPkValue());
                    rowData.set("targetdimfield", customEntryEntity[i][7]);
                    rowData.set("targetdimfieldnum", customEntryEntity[i][8]);
                    rowData.set("targetdimfieldtype", customEntryEntity[i][9]);
                    rowData.set("defaulttext", customEntryEntity[i][10]);
                    rowData.set("defaulttextvalue", customEntryEntity[i][11]);
                }
                derivationRule.set("custom_entryentity", customEntryEntityCols);
            }
            return derivationRule;
        }

        // Replaces the numbers of dimension values in the rule's entries with the ids of the matching base data
        @Override
        void numberConvertId(Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            if (this.sendEntry != null) {
                for (int i = 0; i < this.sendEntry.length; i++) {
                    String baseEntity = this.sendEntry[i][2];
                    String groupNumber = this.sendEntry[i][3];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity :
                            (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
                    // Only rows with both an entity and a value map are converted. A missing
                    // entity item or any unknown number stops the import.
                    if (StringUtils.isNotEmpty(key) && !StringUtils.isEmpty(this.sendEntry[i][4])) {
                        PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("业务规则：推导规则%1$s发送方值范围第%2$d行，维度值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_19", "fi-pa-formplugin"
                                    , new Object[0]), this.name, i + 1));
                        }

                        Map<String, String> numberMap = JSON.parseObject(this.sendEntry[i][4],
                                new TypeReference<Map<String, String>>() {
                                });
                        Map<String, String> idMap = new HashMap<>(numberMap.size());
                        int finalI = i;
                        // Keys change from numbers to id strings while values are kept. With "D01"
                        // found as 1001, {"D01":"x"} becomes {"1001":"x"}.
                        numberMap.forEach((k, v) -> {
                            Object id = baseDataItem.numberToIdMap.get(k);
                            if (id == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方值范围第%3$s行找不到编号为%4$s的维度值。",
                                        "PABusinessRuleExportAndImportListPlugin_18", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, finalI + 1, k));
                            }
                            idMap.put(String.valueOf(id), v);
                        });
                        this.sendEntry[i][4] = JSON.toJSONString(idMap);
                    }

                }
            }
            if (this.targetEntryEntity != null) {
                for (int i = 0; i < this.targetEntryEntity.length; i++) {
                    String baseEntity = this.targetEntryEntity[i][3];
                    String groupNumber = this.targetEntryEntity[i][4];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity :
                            (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
                    // The default value must be found, and it is stored back as the id's string
                    // form.
                    if (StringUtils.isNotEmpty(key) && !StringUtils.isEmpty(this.targetEntryEntity[i][2])) {
                        PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("业务规则：推导规则%1$s目标维度第%2$d行，默认值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_21", "fi-pa-formplugin"
                                    , new Object[0]), this.name, i + 1));
                        }
                        Object id = baseDataItem.numberToIdMap.get(this.targetEntryEntity[i][2]);
                        if (id == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的默认值。",
                                    "PABusinessRuleExportAndImportListPlugin_20", "fi-pa-formplugin"
                                    , new Object[0]), this.stepIndex, this.name, i + 1, this.targetEntryEntity[i][2]));
                        }
                        this.targetEntryEntity[i][2] = String.valueOf(id);
                    }
                }
            }
            if (this.mtTargetEntryEntity != null) {
                for (int i = 0; i < this.mtTargetEntryEntity.length; i++) {
                    String baseEntity = this.mtTargetEntryEntity[i][5];
                    String groupNumber = this.mtTargetEntryEntity[i][6];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity :
                            (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
                    // For these rows a missing entity item is reported even when the default value
                    // is empty.
                    if (StringUtils.isNotEmpty(key)) {
                        PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("业务规则：推导规则%1$s赋值到目标维度第%2$d行，默认值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_22", "fi-pa-formplugin"
                                    , new Object[0]), this.name, i + 1));
                        }
                        if (StringUtils.isNotEmpty(this.mtTargetEntryEntity[i][4])) {
                            String number = this.mtTargetEntryEntity[i][4];
                            Object id = baseDataItem.numberToIdMap.get(number);
                            if (id == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的默认值。",
                                        "PABusinessRuleExportAndImportListPlugin_20", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, i + 1, number));
                            }
                            this.mtTargetEntryEntity[i][4] = String.valueOf(id);
                        }
                    }
                }
            }
            if (this.customEntryEntity != null) {
                for (int i = 0; i < this.customEntryEntity.length; i++) {
                    String filterConditionStr = this.customEntryEntity[i][1];
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr
                            , FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    // Filter values on ".id" fields are replaced by id strings. An unknown
                    // dimension, a missing entity item, or any number without an id stops the
                    // import.
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        if (fieldName.endsWith(".id")) {
                            String[] fields = fieldName.split("\\.");
                            if (fields.length > 0) {
                                String dimNumber = fields[0];
                                DynamicObject dimObj = dimensionMap.get(dimNumber);
                                if (dimObj == null) {
                                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段，请检查过滤条件配置。",
                                            "PABusinessRuleExportAndImportListPlugin_44", "fi-pa-formplugin"
                                            , new Object[0]), this.stepIndex, this.name, i + 1, dimNumber));
                                }
                                String entityNumber = achieveBaseEntity(dimObj);
                                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                                if (baseDataItem != null && CollectionUtils.isNotEmpty(filterValueList)) {
                                    for (FilterValue filterValue : filterValueList) {
                                        String number = String.valueOf(filterValue.getValue());
                                        Object id = baseDataItem.numberToIdMap.get(number);
                                        if (id == null) {
                                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段来源基础资料类型为%5$s编号为%6$s的数据，请检查过滤条件配置。",
                                                    "PABusinessRuleExportAndImportListPlugin_48", "fi-pa-formplugin"
                                                    , new Object[0]), this.stepIndex, this.name, i + 1, dimNumber, entityNumber, number));
                                        }
                                        filterValue.setValue(String.valueOf(id));
                                    }
                                } else {
                                    // With an entity item but no filter values there is nothing to
                                    // convert. Without an item the row is reported even if it has
                                    // no values.
                                    if (baseDataItem == null) {
                                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$d行，过滤条件维度编号为%4$s找不到对应的基础资料。",
                                                "PABusinessRuleExportAndImportListPlugin_54", "fi-pa-formplugin"
                                                , new Object[0]), this.stepIndex, this.name, i + 1, dimNumber));
                                    }
                                }
                            }
                        }
                    }
                    // The converted JSON replaces the stored filter before the row is built.
                    this.customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);
                    // The default value at position 11 is converted only when its target
                    // dimension's type maps to an entity.
                    if (StringUtils.isNotEmpty(this.customEntryEntity[i][11])) {
                        String targetDimNumber = this.customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的维度，请检查目标单维度。",
                                    "PABusinessRuleExportAndImportListPlugin_53", "fi-pa-formplugin"
                                    , new Object[0]), this.stepIndex, this.name, i + 1, targetDimNumber));
                        }
                        String entityNumber = achieveBaseEntity(dimObj);
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                            if (baseDataItem == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$d行，目标维度编号为%4$s找不到对应的基础资料。",
                                        "PABusinessRuleExportAndImportListPlugin_52", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, i + 1, targetDimNumber));
                            }
                            Object id = baseDataItem.numberToIdMap.get(this.customEntryEntity[i][11]);
                            if (id == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的默认值。",
                                        "PABusinessRuleExportAndImportListPlugin_51", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, i + 1, this.customEntryEntity[i][11]));
                            }
                            this.customEntryEntity[i][11] = String.valueOf(id);
                        }
                    }

                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String[][] getSendEntry() {
            return sendEntry;
        }

        public void setSendEntry(String[][] sendEntry) {
            this.sendEntry = sendEntry;
        }

        public String getDerivationMode() {
            return derivationMode;
        }

        public void setDerivationMode(String derivationMode) {
            this.derivationMode = derivationMode;
        }

        public String getMappingMap() {
            return mappingMap;
        }

        public void setMappingMap(String mappingMap) {
            this.mappingMap = mappingMap;
        }

        public String getMappingMapType() {
            return mappingMapType;
        }

        public void setMappingMapType(String mappingMapType) {
            this.mappingMapType = mappingMapType;
        }

        public String getMappingRelationShipNumber() {
            return mappingRelationShipNumber;
        }

        public void setMappingRelationShipNumber(String mappingRelationShipNumber) {
            this.mappingRelationShipNumber = mappingRelationShipNumber;
        }

        public String[] getSourceEntryEntity() {
            return sourceEntryEntity;
        }

        public void setSourceEntryEntity(String[] sourceEntryEntity) {
            this.sourceEntryEntity = sourceEntryEntity;
        }

        public String[][] getTargetEntryEntity() {
            return targetEntryEntity;
        }

        public void setTargetEntryEntity(String[][] targetEntryEntity) {
            this.targetEntryEntity = targetEntryEntity;
        }

        public String[][] getMtSourceEntryEntity() {
            return mtSourceEntryEntity;
        }

        public void setMtSourceEntryEntity(String[][] mtSourceEntryEntity) {
            this.mtSourceEntryEntity = mtSourceEntryEntity;
        }

        public String[][] getMtTargetEntryEntity() {
            return mtTargetEntryEntity;
        }

        public void setMtTargetEntryEntity(String[][] mtTargetEntryEntity) {
            this.mtTargetEntryEntity = mtTargetEntryEntity;
        }

        public int getStepIndex() {
            return stepIndex;
        }

        /**
         * Called by importData with the 1-based step position.
         */
        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }
    }

    /**
     * Snapshot of a share rule. Send and receive rows share one seven-column layout: dimension
     * number, combo field, value text, comma-separated value list, JSON value map, base data
     * entity and dimension type. Position 5 decides which entity positions 3 and 4 refer to.
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {

        private static final long serialVersionUID = 5282475696874233941L;

        /**
         * 1-based step position set by importData and used only in messages.
         */
        private int stepIndex;
        private String name;
        /**
         * Numbers of the measures in the multi-select measure field, matched against the model's
         * measure entry on import.
         */
        private String[] shareMeasureNumbers;
        private String[][] sendEntryEntity;
        private String receiveRule;
        private String shareFactorNumber;
        private String measureNumber;
        /**
         * Null values of the optional settings are replaced by defaults in createDynamicObject.
         */
        private String sendRateType;
        private BigDecimal sendRate;
        private String fasIndexSendRateNumber;
        private String fasIndexNumber;
        private String tailDifferenceType;
        private String accountFilter;
        private String[] relationGroupDimNumbers;
        private Boolean addShareFlag;
        private String negativeShareFactorType;
        private String zeroShareFactorType;
        /**
         * Same layout as sendEntryEntity.
         */
        private String[][] receiveEntryEntity;
        private boolean inputRatioBox;
        /**
         * Rows of [value, JSON value map, data id]. The JSON keys are a dimension number plus "_"
         * and a suffix.
         */
        private String[][] saveSubFlexData;
        private boolean limitBox;
        private String limitType;
        /**
         * Same three-column layout as saveSubFlexData.
         */
        private String[][] saveSubLimit;
        /**
         * Rows of [target dimension number, flag type, value text, value, source dimension
         * number].
         */
        private String[][] flagEntryEntity;

        @Override
        String serializeKey() {
            return "sharerule:";
        }

        /**
         * Collects referenced base data from every entry type. Both index references share one
         * "pa_fasindex" item limited to the model's analysis system. The share factor gets its own
         * item without a filter. These three are held as numbers, so they are collected only in
         * number mode.
         */
        @Override
        Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream().map(rowData -> rowData
                    .getDynamicObject("dimension")).collect(Collectors.toMap(
                    dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseDataItemMap = new HashMap<>(10);
            processSendAndReceive(this.sendEntryEntity, dimensionMap, baseDataItemMap, isId, true);
            // Read through the "analysis_system.id" path of the model.
            long systemId = analysisModel.getLong("analysis_system.id");
            // 分摊规则，系数来源指标
            if (!isId && StringUtils.isNotEmpty(this.fasIndexSendRateNumber)) {
                // computeIfAbsent lets the send-rate index and the plain index add to one item;
                // whichever comes first creates it with the system filter.
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_fasindex", k -> new BaseDataItem(new HashMap<>(10)
                        , new QFilter("system", "=", systemId)));
                baseDataItem.numberToIdMap.put(this.fasIndexSendRateNumber, null);
            }
            // 分摊规则，系数
            if (!isId && StringUtils.isNotEmpty(this.shareFactorNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_sharefactor"
                        , k -> new BaseDataItem(new HashMap<>(10), null));
                baseDataItem.numberToIdMap.put(this.shareFactorNumber, null);
            }
            if (!isId && StringUtils.isNotEmpty(this.fasIndexNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_fasindex", k -> new BaseDataItem(new HashMap<>(10)
                        , new QFilter("system", "=", systemId)));
                baseDataItem.numberToIdMap.put(this.fasIndexNumber, null);
            }

            processSendAndReceive(this.receiveEntryEntity, dimensionMap, baseDataItemMap, isId, false);
            processDetailsAndLimit(this.saveSubFlexData, dimensionMap, baseDataItemMap, isId, true);
            processDetailsAndLimit(this.saveSubLimit, dimensionMap, baseDataItemMap, isId, false);
            processFlagEntry(this.flagEntryEntity, dimensionMap, baseDataItemMap, isId);
            return baseDataItemMap;
        }

        /**
         * Same mapping as in the derivation rule snapshot: base data and period dimensions use
         * their source's "id" string, assistant data uses "bos_assistantdata_detail", and any
         * other type gives null.
         */
        private String achieveBaseEntity(DynamicObject dimObj) {
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
            String entityNumber = null;
            switch (dimType) {
                case DATABASE:
                case PERIOD:
                    entityNumber = dimObj.getDynamicObject("dimensionsource").getString("id");
                    break;
                case ASSISTANTDATA:
                    entityNumber = "bos_assistantdata_detail";
                    break;
                default:
                    break;
            }
            return entityNumber;
        }

        /**
         * Each entry type has its own id-to-number routine. Each touches only its own array, so
         * their order does not change the result.
         */
        @Override
        void idConvertNumber(Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseDataItemMap
                , Map<String, DynamicObject> dimensionMap) {
            sendAndReceiveIdConvertNumber(this.sendEntryEntity, baseDataItemMap);
            sendAndReceiveIdConvertNumber(this.receiveEntryEntity, baseDataItemMap);
            detailsAndLimitIdConvertNumber(this.saveSubFlexData, baseDataItemMap, dimensionMap, true);
            detailsAndLimitIdConvertNumber(this.saveSubLimit, baseDataItemMap, dimensionMap, false);
            flagIdConvertNumber(this.flagEntryEntity, baseDataItemMap, dimensionMap);
        }

        /**
         * Builds a new share rule. Values are converted to ids first. Measures and dimensions are
         * then matched by number in the target model, optional settings get defaults, and each
         * entry is copied with type checks.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
                                          DynamicObject analysisModel, Long orgId) {
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream()
                    .map(dimRow -> dimRow.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            // Converts all value columns to target-system ids before any row is built.
            numberConvertId(baseDataItemMap, dimensionMap);
            // Measures of the model keyed by number, used for the share measures and the single
            // measure.
            DynamicObjectCollection measureCols = analysisModel.getDynamicObjectCollection("measure_entry");
            Map<String, DynamicObject> measureMap = measureCols.stream()
                    .map(measureRow -> measureRow.getDynamicObject("measure"))
                    .collect(Collectors.toMap(measureObj -> measureObj.getString("number"), measureObj -> measureObj));
            // The share rule gets a fresh id, and below also the fixed values from
            // fillFixFieldValue.
            DynamicObject shareRule = BusinessDataServiceHelper.newDynamicObject("pa_sharerulenew");
            shareRule.set("id", DB.genGlobalLongId());
            shareRule.set("name", this.name);
            shareRule.set("analysissystem", analysisModel.get("analysis_system"));
            shareRule.set("analysismodel", analysisModel);
            fillFixFieldValue(shareRule);
            DynamicObjectCollection shareMeasureCols = shareRule.getDynamicObjectCollection("mulbasedatafield");
            if (this.shareMeasureNumbers != null) {
                for (int i = 0; i < this.shareMeasureNumbers.length; i++) {
                    DynamicObject rowData = shareMeasureCols.addNew();
                    DynamicObject measureObj = measureMap.get(this.shareMeasureNumbers[i]);
                    if (measureObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。", "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, this.shareMeasureNumbers[i]));
                    }
                    setBaseDataId(rowData, "fbasedataid", measureObj.getPkValue());
                }
                shareRule.set("mulbasedatafield", shareMeasureCols);
            }
            // Only null triggers a default: send rate type "A", send rate 100, tail difference
            // MAX_RATE, the enums' default factor types, and add-share false. An empty string is
            // copied as is.
            if (this.sendRateType == null) {
                shareRule.set("sendratetype", "A");
            } else {
                shareRule.set("sendratetype", this.sendRateType);
            }
            if (this.sendRate == null) {
                shareRule.set("sendrate", new BigDecimal(100));
            } else {
                shareRule.set("sendrate", this.sendRate);
            }
            // The send-rate index must have been found in the "pa_fasindex" item built for this
            // model's system.
            if (StringUtils.isNotEmpty(this.fasIndexSendRateNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(this.fasIndexSendRateNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的指标，请检查指标配置。", "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.fasIndexSendRateNumber));
                }
                setBaseDataId(shareRule, "fasindexsendrate",
                        baseDataItem.numberToIdMap.get(this.fasIndexSendRateNumber));
            }
            if (this.tailDifferenceType == null) {
                shareRule.set("taildifferencetype", TailDifferenceTypeEnum.MAX_RATE.getType());
            } else {
                shareRule.set("taildifferencetype", this.tailDifferenceType);
            }
            if (this.negativeShareFactorType == null) {
                shareRule.set("negativesharefactortype", NegativeShareFactorTypeEnum.getDefaultValue().getType());
            } else {
                shareRule.set("negativesharefactortype", this.negativeShareFactorType);
            }
            if (this.zeroShareFactorType == null) {
                shareRule.set("zerosharefactortype", ZeroShareFactorTypeEnum.getDefaultValue().getType());
            } else {
                shareRule.set("zerosharefactortype", this.zeroShareFactorType);
            }
            if (this.addShareFlag == null) {
                shareRule.set("addshareflag", Boolean.FALSE);
            } else {
                shareRule.set("addshareflag", this.addShareFlag);
            }
            DynamicObjectCollection sendEntryCols = shareRule.getDynamicObjectCollection("sendentryentity");
            if (this.sendEntryEntity != null) {
                for (int i = 0; i < this.sendEntryEntity.length; i++) {
                    String[] sendEntry = this.sendEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(sendEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, i + 1, sendEntry[0]));
                    }
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    DynamicObject rowData = sendEntryCols.addNew();
                    setBaseDataId(rowData, "senddimension", dimObj.getPkValue());
                    rowData.set("combofield", sendEntry[1]);
                    rowData.set("dimensionvalue", sendEntry[2]);
                    rowData.set("dimensionid", sendEntry[3]);
                    rowData.set("dimensiontext_tag", sendEntry[4]);
                    rowData.set("sendmatename", sendEntry[5]);
                    // A stored dimension type must equal the type of the dimension with the same
                    // number in the target model.
                    if (StringUtils.isNotEmpty(sendEntry[6])
                            && dimType != DimensionTypeEnum.getEnum(sendEntry[6])) {
                      throw new ValidateException(String.format(ResManager.loadKDString(
                          "执行顺序为%1$s的步骤%2$s：发送方第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]),
                          this.stepIndex, this.name, i + 1, sendEntry[0]));
                    }
                    rowData.set("senddimtype", sendEntry[6]);
                }
                shareRule.set("sendentryentity", sendEntryCols);
            }
            shareRule.set("receiverule", this.receiveRule);
            // The share factor number must have an id in the target system.
            if (StringUtils.isNotEmpty(this.shareFactorNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_sharefactor");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(this.shareFactorNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的分摊因子，请检查分摊因子配置。", "PABusinessRuleExportAndImportListPlugin_25", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.shareFactorNumber));
                }
                setBaseDataId(shareRule, "sharefactor",
                        baseDataItem.numberToIdMap.get(this.shareFactorNumber));
            }
            // The measure must exist in this model's measure entry.
            if (StringUtils.isNotEmpty(this.measureNumber)) {
                DynamicObject measureObj = measureMap.get(this.measureNumber);
                if (measureObj == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。", "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.measureNumber));
                }
                setBaseDataId(shareRule, "measure", measureObj.getPkValue());
            }
            if (StringUtils.isNotEmpty(this.fasIndexNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(this.fasIndexNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的指标，请检查指标配置。", "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.fasIndexNumber));
                }
                setBaseDataId(shareRule, "fasindex",
                        baseDataItem.numberToIdMap.get(this.fasIndexNumber));
            }
            if (StringUtils.isNotEmpty(this.accountFilter)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(this.accountFilter,
                        FilterCondition.class);
                List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                // base data ids of the source system are not valid here
                for (SimpleFilterRow filterRow : filterRowList) {
                    filterRow.setBaseDataIds(new ArrayList<>(0));
                }
                String filterStr = SerializationUtils.toJsonString(filterCondition);
                shareRule.set("accountfilter_tag", filterStr);
            }
            // Each related group dimension is resolved by number in the model.
            if (this.relationGroupDimNumbers != null) {
                DynamicObjectCollection relatedGroupDimCols = shareRule.getDynamicObjectCollection("relatedgroupdim");
                for (int i = 0; i < this.relationGroupDimNumbers.length; i++) {
                    DynamicObject dimObj = dimensionMap.get(this.relationGroupDimNumbers[i]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：接收方找不到编号为%3$s的关联分组维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_35", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, this.relationGroupDimNumbers[i]));
                    }
                    DynamicObject rowData = relatedGroupDimCols.addNew();
                    setBaseDataId(rowData, "fbasedataid", dimObj.getPkValue());
                }
                shareRule.set("relatedgroupdim", relatedGroupDimCols);
            }
            DynamicObjectCollection receiveEntryCols = shareRule.getDynamicObjectCollection("receiveentryentity");
            if (this.receiveEntryEntity != null) {
                for (int i = 0; i < this.receiveEntryEntity.length; i++) {
                    String[] receiveEntry = this.receiveEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(receiveEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_36", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, i + 1, receiveEntry[0]));
                    }
                    DynamicObject rowData = receiveEntryCols.addNew();
                    setBaseDataId(rowData, "receivedimension", dimObj.getPkValue());
                    rowData.set("comboreceive", receiveEntry[1]);
                    rowData.set("receivedimvalue", receiveEntry[2]);
                    rowData.set("receivedimid", receiveEntry[3]);
                    rowData.set("receivedimensiontext_tag", receiveEntry[4]);
                    rowData.set("receivematename", receiveEntry[5]);
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    // Receive rows follow the same type rule as send rows, with their own message.
                    if (StringUtils.isNotEmpty(receiveEntry[6])
                            && dimType != DimensionTypeEnum.getEnum(receiveEntry[6])) {
                      throw new ValidateException(String.format(ResManager.loadKDString(
                          "执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_43", "fi-pa-formplugin", new Object[0]),
                          this.stepIndex, this.name, i + 1, receiveEntry[0]));
                    }
                    rowData.set("receivedimtype", receiveEntry[6]);
                }
                shareRule.set("receiveentryentity", receiveEntryCols);
            }
            shareRule.set("inputratiobox", this.inputRatioBox);
            DynamicObjectCollection saveSubFlexDataCols = shareRule.getDynamicObjectCollection("savesubflexdata");
            if (this.saveSubFlexData != null) {
                for (int i = 0; i < this.saveSubFlexData.length; i++) {
                    String[] row = this.saveSubFlexData[i];
                    DynamicObject saveSubFlexData = saveSubFlexDataCols.addNew();
                    // The display field keeps at most the first 10 characters of the JSON, and the
                    // full JSON goes to the tag field; a 25-character string gives its first 10.
                    saveSubFlexData.set("subvalue", StringUtils.isNotEmpty(row[1]) && row[1].length() > 10
                            ? row[1].substring(0, 10) : row[1]);
                    saveSubFlexData.set("subvalue_tag", row[1]);
                    saveSubFlexData.set("subdataid", row[2]);
                }
                shareRule.set("savesubflexdata", saveSubFlexDataCols);
            }
            shareRule.set("limitbox", this.limitBox);
            shareRule.set("limittype", this.limitType);
            DynamicObjectCollection saveSubLimitCols = shareRule.getDynamicObjectCollection("savesublimit");
            if (this.saveSubLimit != null) {
                for (int i = 0; i < this.saveSubLimit.length; i++) {
                    String[] row = this.saveSubLimit[i];
                    DynamicObject saveSubLimit = saveSubLimitCols.addNew();
                    saveSubLimit.set("subvaluelimit", StringUtils.isNotEmpty(row[1]) && row[1].length() > 10
                            ? row[1].substring(0, 10) : row[1]);
                    saveSubLimit.set("subvaluelimit_tag", row[1]);
                    // The limit JSON already holds ids after numberConvertId; they are joined into
                    // the id list field below.
                    Map<String, Object> idMapType = JSON.parseObject(row[1],
                            new TypeReference<Map<String, Object>>() {}, new Feature[0]);
                    final String[] ids = new String[idMapType.size()];
                    // each key ends with "_<position>"; the ids are joined in that order
                    for (Map.Entry<String, Object> entry : idMapType.entrySet()) {
                        // The key "dept_1" gives position 1, so {"a_0":"11","b_1":"22"} yields
                        // "11,22". A suffix at or beyond the entry count throws
                        // ArrayIndexOutOfBoundsException, and an unused position is joined as
                        // "null".
                        int index = Integer.parseInt(
                                entry.getKey().substring(entry.getKey().lastIndexOf("_") + 1));
                        ids[index] = String.valueOf(entry.getValue());
                    }
                    String idsStr = String.join(",", ids);
                    saveSubLimit.set("subdataidlimit", idsStr);
                }
                shareRule.set("savesublimit", saveSubLimitCols);
            }
            DynamicObjectCollection flagEntryDyCol = shareRule.getDynamicObjectCollection("flagentryentity");
            if (this.flagEntryEntity != null) {
                for (int i = 0; i < this.flagEntryEntity.length; i++) {
                    DynamicObject rowData = flagEntryDyCol.addNew();
                    String targetDimNumber = this.flagEntryEntity[i][0];
                    String type = this.flagEntryEntity[i][1];
                    String valueText = this.flagEntryEntity[i][2];
                    String value = this.flagEntryEntity[i][3];
                    String sourceDimNumber = this.flagEntryEntity[i][4];
                    // Target dimension and flag type are required in every flag row.
                    if (StringUtils.isEmpty(targetDimNumber)) {
                        throw new ValidateException(
                                String.format(
                                        ResManager.loadKDString(
                                                "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行记录分摊标识维度为空。", "PABusinessRuleExportAndImportListPlugin_55", "fi-pa-formplugin", new Object[0]),
                                        this.stepIndex, this.name, (i + 1)));
                    }
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查记录分摊标识维度。", "PABusinessRuleExportAndImportListPlugin_56", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, i + 1, targetDimNumber));
                    }
                    setBaseDataId(rowData, "f_targetdim", targetDimDy.getPkValue());
                    if (StringUtils.isEmpty(type)) {
                        throw new ValidateException(
                                String.format(ResManager.loadKDString(
                                        "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行分摊标识值来源为空。", "PABusinessRuleExportAndImportListPlugin_57", "fi-pa-formplugin", new Object[0]),
                                        this.stepIndex, this.name, (i + 1)));
                    }
                    rowData.set("f_flagtype", type);
                    // A constant flag type needs both value text and value. A sender flag type
                    // needs a source dimension found in the model.
                    if (AllocationFlagEnum.VALUE.getCode().equals(type)) {
                        if (StringUtils.isEmpty(valueText) || StringUtils.isEmpty(value)) {
                            throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                            "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行常量为空。", "PABusinessRuleExportAndImportListPlugin_58", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, (i + 1)));
                        }
                        rowData.set("f_valuetext", valueText);
                        rowData.set("f_value", value);
                    }
                    if (AllocationFlagEnum.SENDER.getCode().equals(type)) {
                        if (StringUtils.isEmpty(sourceDimNumber)) {
                            throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                            "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行发送方维度为空。", "PABusinessRuleExportAndImportListPlugin_59", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, (i + 1)));
                        }
                        DynamicObject sourceDimDy = dimensionMap.get(sourceDimNumber);
                        if (sourceDimDy == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString(
                                    "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查发送方维度维度。", "PABusinessRuleExportAndImportListPlugin_60", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, i + 1, sourceDimNumber));
                        }
                        setBaseDataId(rowData, "f_sourcedim", sourceDimDy.getPkValue());
                    }
                }
                shareRule.set("flagentryentity", flagEntryDyCol);
            }
            return shareRule;
        }

        /**
         * Runs before any row is built. The send, receive and flag routines stop the import on an
         * unknown number, while the details and limit routine stores null instead.
         */
        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            //发送方NUMBER转id
            sendAndReceiveNumberConvertId(sendEntryEntity, baseDataItemMap, true);
            //接收方NUMBER转id
            sendAndReceiveNumberConvertId(receiveEntryEntity, baseDataItemMap, false);
            //记录明细集合
            detailsAndLimitNumberConvertId(saveSubFlexData, baseDataItemMap, dimensionMap, true);
            //记录明细限定标识组合
            detailsAndLimitNumberConvertId(saveSubLimit, baseDataItemMap, dimensionMap, false);

            //记录明细分摊标识
            flagNumberConvertId(flagEntryEntity, baseDataItemMap, dimensionMap);
        }

        /**
         * 执行记录明细和接收方限定组合的NUMBER转ID
         * 1、获取每一行分录的接收方/记录详情的状态字段
         * 2、把JSON字符串的转化为对象
         * 3、获取每一个维度Number，然后再去基础资料缓存集合获取对应的Id
         * 4、如果找不到对应的维度，则抛出异常
         * 5、遍历完Map对象后，再把值转换为JSON字符串
         *
         * @param entryData       分录数据
         * @param baseDataItemMap 基础资料缓存集合
         * @param dimensionMap    维度缓存集合
         * @param isDetails       是否为记录明细，是：记录明细  否：记录接收方限定组合
         */
        private void detailsAndLimitNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap,
                                                    Map<String, DynamicObject> dimensionMap, boolean isDetails) {
            // A missing array is left alone.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String jsonStr = entryData[i][1];
                Map<String, Object> numberMapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
                });
                Map<String, Object> idMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : numberMapType.entrySet()) {
                    //key的格式为: 维度编号_后缀
                    String dimensionNumber = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    Object value = entry.getValue();
                    // The entry is copied first, so "sharerate" entries, values of other dimension
                    // types, and values without an item keep their stored value.
                    idMapType.put(entry.getKey(), value);
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    // Every other key must name a dimension of the model, otherwise the import
                    // stops with the details or limit message.
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (dim == null) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0]) :
                                ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    //维度类型
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    //基础资料维度、期间维度、辅助资料维度从基础资料缓存集合获取Id
                    //其他类型不进行NUMBER转ID
                    String entityNumber = null;
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource").getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null || value == null) {
                            continue;
                        }
                        // An unknown number is stored as a null id without an error. Keys keep
                        // their suffixes, so with "D01" found as 1001, {"dept_0":"D01"} becomes
                        // {"dept_0":1001}.
                        Object id = baseDataItem.numberToIdMap.get(String.valueOf(value));
                        idMapType.put(entry.getKey(), id);
                    }
                }
                entryData[i][1] = JSON.toJSONString(idMapType);
            }
        }

        /**
         * 执行发送方和接收方的NUMBER转ID
         * 1、维度值映射字段不为空时，把JSON字符串转对象，再把每一个维度number到基础资料缓存集合中获取对应的ID值，
         * 遍历结束后再把集合转换为JSON字符串
         * 2、否则把NUMBER对应的ID，拼接为字符串，并用","号分隔
         * 3、找不到基础资料或对应的ID时抛出异常
         *
         * @param entryData       分录数据
         * @param baseDataItemMap 基础资料缓存集合
         * @param isSend          是否为发送方，是：发送方  否：接收方
         */
        private void sendAndReceiveNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, boolean isSend) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                //获取基础资料实体编号，用来获取对应维度number的ID
                String key = entryData[i][5];
                // Rows without an entity at position 5 are left as they are.
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    // A row naming an entity that was never collected stops the import.
                    if (baseDataItem == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("业务规则：分摊规则%1$s赋值到发送方或接收方第%2$d行，维度值找不到对应的基础资料。", "PABusinessRuleExportAndImportListPlugin_26", "fi-pa-formplugin", new Object[0]),
                                name, i + 1));
                    }
                    // The JSON value map takes precedence; the comma-separated list is converted
                    // only when there is no map.
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> numberMap = JSON.parseObject(entryData[i][4], new TypeReference<Map<String, String>>() {
                        });
                        Map<String, String> idMap = new HashMap<>(numberMap.size());
                        int finalI = i;
                        numberMap.forEach((k, v) -> {
                            Object id = baseDataItem.numberToIdMap.get(k);
                            if (id == null) {
                                String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_29", "fi-pa-formplugin", new Object[0]) :
                                        ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_27", "fi-pa-formplugin", new Object[0]);
                                throw new ValidateException(String.format(error, stepIndex, name, finalI + 1, k));
                            }
                            idMap.put(String.valueOf(id), v);
                        });
                        entryData[i][4] = JSON.toJSONString(idMap);
                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        // Empty segments are dropped: "D01,,D02" with ids 1001 and 1002 becomes
                        // "1001,1002".
                        String[] numbers = entryData[i][3].split(",");
                        List<String> idList = new ArrayList<>(numbers.length);
                        for (String number : numbers) {
                            if (StringUtils.isNotEmpty(number)) {
                                Object id = baseDataItem.numberToIdMap.get(number);
                                if (id == null) {
                                    String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_29", "fi-pa-formplugin", new Object[0]) :
                                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_27", "fi-pa-formplugin", new Object[0]);
                                    error = String.format(error, stepIndex, name, i + 1, number);
                                    throw new ValidateException(error);
                                }
                                idList.add(String.valueOf(id));
                            }
                        }
                        entryData[i][3] = String.join(",", idList);
                    }
                }
            }
        }

        /**
         * 分摊标识：执行NUMBER转ID的操作
         * 1、查找分录的分摊标识设置字段，如果找不到目标维度的话，抛出异常
         * 2、如果目标维度的维度类型为基础资料维度，则获取记录分摊标识值到对应的基础资料缓存集合中获取对应的ID值
         * 3、基础资料维度number转ID之后，回显到记录分摊标识值字段中
         *
         * @param entryData       分录数据
         * @param baseDataItemMap 基础资料缓存集合
         * @param dimensionMap    维度缓存集合
         */
        private void flagNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String value = entryData[i][3];
                // Rows without a value need no conversion and need no dimension.
                if (StringUtils.isNotEmpty(value)) {
                    String targetDimNumber = entryData[i][0];
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查记录分摊标识维度。",
                                "PABusinessRuleExportAndImportListPlugin_56", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, targetDimNumber));
                    }
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(targetDimDy.getString("dimensiontype"));
                    //非基础资料类型维度，无需NUMBER转ID，保持原值
                    if (DimensionTypeEnum.isDataBaseType(dimType)) {
                        String entityNumber = achieveBaseEntity(targetDimDy);
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$d行，记录分摊标识维度编号为%4$s找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_62", "fi-pa-formplugin", new Object[0]),
                                    stepIndex, name, i + 1, targetDimNumber));
                        }
                        // The value must be found for the dimension's entity, and it is stored
                        // back as the id's string form.
                        Object id = baseDataItem.numberToIdMap.get(value);
                        if (id == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的常量。",
                                    "PABusinessRuleExportAndImportListPlugin_61", "fi-pa-formplugin", new Object[0]),
                                    stepIndex, name, i + 1, value));
                        }
                        entryData[i][3] = String.valueOf(id);
                    }
                }
            }
        }

        /**
         * 执行记录明细和接收方限定组合的ID转NUMBER
         */
        private void detailsAndLimitIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap,
                                                    Map<String, DynamicObject> dimensionMap, boolean isDetails) {
            if (entryData == null) {
                return;
            }
            // Inverse of detailsAndLimitNumberConvertId: keys keep their suffixes, and each base
            // data value becomes a number.
            for (int i = 0; i < entryData.length; i++) {
                String jsonStr = entryData[i][1];
                Map<String, Object> mapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
                });
                Map<String, Object> numberMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                    //key的格式为: 维度编号_后缀
                    String dimensionNumber = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    Object value = entry.getValue();
                    numberMapType.put(entry.getKey(), value);
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (dim == null) {
                        // Unlike the other id-to-number routines, an unknown dimension here stops
                        // the export.
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0]) :
                                ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    //维度类型
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    //基础资料维度、期间维度、辅助资料维度从基础资料缓存集合获取编号
                    //其他类型不进行ID转NUMBER
                    String entityNumber = null;
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource").getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null || value == null) {
                            continue;
                        }
                        // Ids are looked up as Long unless the entity uses string primary keys.
                        Object id = PADimensionModel.isStringPrimaryKeyType(entityNumber)
                                ? String.valueOf(value) : Long.valueOf(String.valueOf(value));
                        // An id that queryNumber did not find gives a null number in the exported
                        // JSON; a stored value that is not numeric makes Long.valueOf throw
                        // NumberFormatException.
                        String number = baseDataItem.idToNumberMap.get(id);
                        numberMapType.put(entry.getKey(), number);
                    }
                }
                entryData[i][1] = JSON.toJSONString(numberMapType);
            }
        }

        /**
         * 执行发送方和接收方的ID转NUMBER
         */
        private void sendAndReceiveIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                //获取基础资料实体编号，用来获取对应维度ID的number
                String key = entryData[i][5];
                // Rows without an entity, or whose entity has no collected item, are skipped
                // rather than reported.
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    if (baseDataItem == null) {
                        continue;
                    }
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> idMap = JSON.parseObject(entryData[i][4], new TypeReference<Map<String, String>>() {
                        });
                        Map<String, String> numberMap = new HashMap<>(idMap.size());
                        // Keys change from ids to numbers while values are kept; an id without a
                        // number becomes a null key.
                        idMap.forEach((k, v) -> {
                            Object id = isString ? k : Long.valueOf(k);
                            String number = baseDataItem.idToNumberMap.get(id);
                            numberMap.put(number, v);
                        });
                        entryData[i][4] = JSON.toJSONString(numberMap);
                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        // The list keeps its order: "1001,1002" becomes "D01,D02" when both ids
                        // were found.
                        String[] ids = entryData[i][3].split(",");
                        List<String> numberList = new ArrayList<>(ids.length);
                        for (String id : ids) {
                            if (StringUtils.isNotEmpty(id)) {
                                Object pk = isString ? id : Long.valueOf(id);
                                String number = baseDataItem.idToNumberMap.get(pk);
                                numberList.add(number);
                            }
                        }
                        entryData[i][3] = String.join(",", numberList);
                    }
                }
            }
        }

        /**
         * 分摊标识：执行ID转NUMBER的操作
         */
        private void flagIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    String targetDimNumber = entryData[i][0];
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    // An unknown target dimension or a missing item leaves the value unchanged
                    // instead of failing.
                    if (targetDimDy == null) {
                        continue;
                    }
                    String entityNumber = achieveBaseEntity(targetDimDy);
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null) {
                            continue;
                        }
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                        // The value is converted for any dimension type that maps to an entity.
                        Object id = isString ? value : Long.valueOf(value);
                        String number = baseDataItem.idToNumberMap.get(id);
                        entryData[i][3] = number;
                    }
                }
            }
        }

        /**
         * 第一次遍历发送方或接收方集合
         * 1、找不到目标维度时抛出异常
         * 2、按分录的基础资料实体编号获取或初始化基础资料缓存对象baseDataItem，按编号收集时根据维度生成对应的过滤条件
         * 3、把分录中的每一个值放入基础资料缓存对象，数据格式为{Key:number,Value:null}/{Key:id,Value:null}
         *
         * @param entryData       发送方或接收方数据
         * @param dimensionMap    维度缓存集合
         * @param baseDataItemMap 基础资料缓存集合
         * @param isId            是否为id，是:ID  否:NUMBER，如果为true，key是id,value是number；如果为false，key是number,value是id
         * @param isSend          是否为发送方，是:发送方  否:接收方
         */
        private void processSendAndReceive(String[][] entryData, Map<String, DynamicObject> dimensionMap, Map<String, BaseDataItem> baseDataItemMap, boolean isId, boolean isSend) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                //获取基础资料实体编号，用来存放基础资料信息缓存集合
                String key = entryData[i][5];
                //获取目标维度编号，在dimensionMap中找到对应的维度对象，用来获取目标维度类型
                String dimensionNumber = entryData[i][0];
                DynamicObject dimension = dimensionMap.get(dimensionNumber);
                // The dimension must exist in both modes, even for rows without an entity.
                if (dimension == null) {
                    String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]) :
                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_36", "fi-pa-formplugin", new Object[0]);
                    throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                }
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    if (baseDataItem == null) {
                        //初始化过滤器
                        QFilter filter = null;
                        // The group filter is built only in number mode, and it comes from the
                        // first row that creates the item.
                        if (!isId) {
                            filter = achieveDimensionTypeFilter(dimension);
                        }
                        baseDataItem = isId ? new BaseDataItem(new HashMap<>(10)) : new BaseDataItem(new HashMap<>(10), filter);
                        baseDataItemMap.put(key, baseDataItem);
                    }
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                    // As in the later conversions, the JSON map takes precedence over the
                    // comma-separated list.
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> map = JSON.parseObject(entryData[i][4], new TypeReference<Map<String, String>>() {
                        });
                        final BaseDataItem finalBaseDataItem = baseDataItem;
                        map.forEach((k, v) -> {
                            if (isId) {
                                finalBaseDataItem.idToNumberMap.put(isString ? k : Long.valueOf(k), null);
                            } else {
                                finalBaseDataItem.numberToIdMap.put(k, null);
                            }
                        });

                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        String[] ids = entryData[i][3].split(",");
                        for (String id : ids) {
                            if (StringUtils.isNotEmpty(id)) {
                                if (isId) {
                                    baseDataItem.idToNumberMap.put(isString ? id : Long.valueOf(id), null);
                                } else {
                                    baseDataItem.numberToIdMap.put(id, null);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Collects base data values from the JSON maps of details or limit rows. After the key
         * suffix is removed, each key names a dimension. "sharerate" is skipped, and any other
         * unknown dimension stops the process. Values of base data, period and assistant data
         * dimensions are collected under their entity.
         */
        private void processDetailsAndLimit(final String[][] entryData,
                                                 Map<String, DynamicObject> dimensionMap,
                                                 Map<String, BaseDataItem> baseDataItemMap, boolean isId,boolean isDetails) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String jsonStr = entryData[i][1];
                Map<String, Object> mapType = JSON.parseObject(jsonStr, new TypeReference<Map<String,Object>>() {}, new Feature[0]);
                // 去掉键名最后一个 '_' 及其后缀
                Map<String, Object> changeNameMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                    // "dept_0" becomes "dept"; a key without "_" makes substring throw
                    // StringIndexOutOfBoundsException.
                    changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
                }
                for (Map.Entry<String, Object> fieldToValueEntry : changeNameMapType.entrySet()) {
                    String dimensionNumber = fieldToValueEntry.getKey();
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    Object value = fieldToValueEntry.getValue();

                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (null == dim) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0]):ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        throw new ValidateException(String.format(error, stepIndex, name,
                                i + 1, dimensionNumber));
                    }
                    String entityNumber = null;
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource")
                                    .getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    //根据维度类型获取对应的实体
                    if(StringUtils.isNotEmpty(entityNumber)){
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (null == baseDataItem) {
                            QFilter filter = achieveDimensionTypeFilter(dim);
                            baseDataItem = isId ? new BaseDataItem(new HashMap(10))
                                    : new BaseDataItem(new HashMap(10), filter);
                            baseDataItemMap.put(entityNumber, baseDataItem);
                        }
                        // A null value is skipped, but the entity item has already been created.
                        if (null != value) {
                            if (isId) {
                                // In id mode the key becomes a Long unless the entity uses string
                                // primary keys, as in processFlagEntry.
                                baseDataItem.idToNumberMap.put(PADimensionModel.isStringPrimaryKeyType(entityNumber)
                                        ? String.valueOf(value) : Long.valueOf(String.valueOf(value)), null);
                            } else {
                                baseDataItem.numberToIdMap.put(String.valueOf(value), null);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Collects flag values under the entity of each row's target dimension. Rows whose target
         * dimension is not in the model are skipped here; on import they are reported later, when
         * the rule is built.
         */
        private void processFlagEntry(final String[][] entryData,
                                           Map<String, DynamicObject> dimensionMap,
                                           Map<String, BaseDataItem> baseDataItemMap, boolean isId) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String targetDimNumber = entryData[i][0];

                DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                if (null == targetDimDy) {
                    continue;
                }
                String entityNumber = achieveBaseEntity(targetDimDy);
                 if(StringUtils.isNotEmpty(entityNumber)){
                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                if (null == baseDataItem) {
                    if (isId) {
                        baseDataItem =  new BaseDataItem(new HashMap(10));
                    } else {
                        QFilter filter = achieveDimensionTypeFilter(targetDimDy);
                        baseDataItem =  new BaseDataItem(new HashMap(10), filter);
                    }
                    baseDataItemMap.put(entityNumber, baseDataItem);
                }
                // Items are created even for rows without a value; queryId and queryNumber return
                // early for such an empty item.
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                    if(isId){
                        baseDataItem.idToNumberMap.put(isString ? value : Long.valueOf(value), null);
                    }else{
                        baseDataItem.numberToIdMap.put(value, null);
                    }
                }
            }
        }
    }

        /**
         * Reads every reference as a number and every entry into fixed-position string rows. Send
         * and receive positions 3 and 4, the details and limit JSON, and flag values stay ids
         * until idConvertNumber runs.
         */
        public ExtendShareRuleDynamicObject(DynamicObject shareRule) {
            name = shareRule.getString("name");
            DynamicObjectCollection measureCols = shareRule.getDynamicObjectCollection("mulbasedatafield");
            if (null != measureCols) {
                shareMeasureNumbers = new String[measureCols.size()];
                int index = 0;
                for (DynamicObject measureCol : measureCols) {
                    shareMeasureNumbers[index++] = achieveNumber(measureCol, "fbasedataid");
                }
            }
            DynamicObjectCollection sendEntryCols = shareRule.getDynamicObjectCollection("sendentryentity");
            if (null != sendEntryCols) {
                int index = 0;
                sendEntryEntity = new String[sendEntryCols.size()][7];
                for (DynamicObject sendEntryCol : sendEntryCols) {
                    String[] row = new String[7];
                    row[0] = achieveNumber(sendEntryCol, "senddimension");
                    row[1] = sendEntryCol.getString("combofield");
                    row[2] = sendEntryCol.getString("dimensionvalue");
                    row[3] = sendEntryCol.getString("dimensionid");
                    row[4] = sendEntryCol.getString("dimensiontext_tag");
                    row[5] = sendEntryCol.getString("sendmatename");
                    row[6] = sendEntryCol.getString("senddimtype");
                    sendEntryEntity[index++] = row;
                }
            }
            receiveRule = shareRule.getString("receiverule");
            shareFactorNumber = achieveNumber(shareRule, "sharefactor");
            measureNumber = achieveNumber(shareRule, "measure");
            sendRateType = shareRule.getString("sendratetype");
            sendRate = shareRule.getBigDecimal("sendrate");
            fasIndexSendRateNumber = achieveNumber(shareRule, "fasindexsendrate");
            tailDifferenceType = shareRule.getString("taildifferencetype");
            accountFilter = shareRule.getString("accountfilter_tag");
            addShareFlag = shareRule.getBoolean("addshareflag");
            fasIndexNumber = achieveNumber(shareRule, "fasindex");
            negativeShareFactorType = shareRule.getString("negativesharefactortype");
            zeroShareFactorType = shareRule.getString("zerosharefactortype");
            // 相关组合
            DynamicObjectCollection relatedGroupDimCols = shareRule.getDynamicObjectCollection("relatedgroupdim");
            if (null != relatedGroupDimCols) {
                int index = 0;
                relationGroupDimNumbers = new String[relatedGroupDimCols.size()];
                for (DynamicObject relatedGroupDim : relatedGroupDimCols) {
                    // Related group dimensions are read through fbasedataid directly, so each row
                    // is expected to reference a dimension.
                    String dimNumber = relatedGroupDim.getDynamicObject("fbasedataid").getString("number");
                    relationGroupDimNumbers[index++] = dimNumber;
                }
            }
            // 接收方详情
            DynamicObjectCollection receiveEntryCols = shareRule.getDynamicObjectCollection("receiveentryentity");
            if (null != receiveEntryCols) {
                int index = 0;
                receiveEntryEntity = new String[receiveEntryCols.size()][7];
                for (DynamicObject receiveEntryCol : receiveEntryCols) {
                    String[] row = new String[7];
                    row[0] = achieveNumber(receiveEntryCol, "receivedimension");
                    row[1] = receiveEntryCol.getString("comboreceive");
                    row[2] = receiveEntryCol.getString("receivedimvalue");
                    row[3] = receiveEntryCol.getString("receivedimid");
                    row[4] = receiveEntryCol.getString("receivedimensiontext_tag");
                    row[5] = receiveEntryCol.getString("receivematename");
                    row[6] = receiveEntryCol.getString("receivedimtype");
                    receiveEntryEntity[index++] = row;
                }
            }
            inputRatioBox = shareRule.getBoolean("inputratiobox");
            DynamicObjectCollection saveSubFlexDataCols = shareRule.getDynamicObjectCollection("savesubflexdata");
            if (null != saveSubFlexDataCols) {
                saveSubFlexData = new String[saveSubFlexDataCols.size()][3];
                int index = 0;
                for (DynamicObject saveSubFlexDataCol : saveSubFlexDataCols) {
                    String[] row = new String[3];
                    row[0] = saveSubFlexDataCol.getString("subvalue");
                    row[1] = saveSubFlexDataCol.getString("subvalue_tag");
                    row[2] = saveSubFlexDataCol.getString("subdataid");
                    saveSubFlexData[index++] = row;
                }
            }
            // 限定组合
            limitBox = shareRule.getBoolean("limitbox");
            limitType = shareRule.getString("limittype");
            DynamicObjectCollection saveSubLimitCols = shareRule.getDynamicObjectCollection("savesublimit");
            if (null != saveSubLimitCols) {
                saveSubLimit = new String[saveSubLimitCols.size()][3];
                int index = 0;
                for (DynamicObject saveSubLimitCol : saveSubLimitCols) {
                    String[] row = new String[3];
                    row[0] = saveSubLimitCol.getString("subvaluelimit");
                    row[1] = saveSubLimitCol.getString("subvaluelimit_tag");
                    row[2] = saveSubLimitCol.getString("subdataidlimit");
                    saveSubLimit[index++] = row;
                }
            }

            // Flag rows keep their target and source dimensions as numbers. The value at position
            // 3 stays as stored until conversion.
            DynamicObjectCollection flagEntryDyCol = shareRule.getDynamicObjectCollection("flagentryentity");
            if (null != flagEntryDyCol) {
                flagEntryEntity = new String[flagEntryDyCol.size()][5];
                int index = 0;
                for (DynamicObject flagEntryDy : flagEntryDyCol) {
                    String[] row = new String[5];
                    row[0] = achieveNumber(flagEntryDy,"f_targetdim");
                    row[1] = flagEntryDy.getString("f_flagtype");
                    row[2] = flagEntryDy.getString("f_valuetext");
                    row[3] = flagEntryDy.getString("f_value");
                    row[4] = achieveNumber(flagEntryDy,"f_sourcedim");
                    flagEntryEntity[index++] = row;
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getStepIndex() {
            return stepIndex;
        }

        /**
         * Called by importData with the 1-based step position.
         */
        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }

        public String[] getShareMeasureNumbers() {
            return shareMeasureNumbers;
        }

        public void setShareMeasureNumbers(String[] shareMeasureNumbers) {
            this.shareMeasureNumbers = shareMeasureNumbers;
        }

        public String[][] getSendEntryEntity() {
            return sendEntryEntity;
        }

        public void setSendEntryEntity(String[][] sendEntryEntity) {
            this.sendEntryEntity = sendEntryEntity;
        }

        public String getReceiveRule() {
            return receiveRule;
        }

        public void setReceiveRule(String receiveRule) {
            this.receiveRule = receiveRule;
        }

        public String getShareFactorNumber() {
            return shareFactorNumber;
        }

        public void setShareFactorNumber(String shareFactorNumber) {
            this.shareFactorNumber = shareFactorNumber;
        }

        public String getMeasureNumber() {
            return measureNumber;
        }

        public void setMeasureNumber(String measureNumber) {
            this.measureNumber = measureNumber;
        }

        public String getFasIndexNumber() {
            return fasIndexNumber;
        }

        public void setFasIndexNumber(String fasIndexNumber) {
            this.fasIndexNumber = fasIndexNumber;
        }

        public String getNegativeShareFactorType() {
            return negativeShareFactorType;
        }

        public void setNegativeShareFactorType(String negativeShareFactorType) {
            this.negativeShareFactorType = negativeShareFactorType;
        }

        public String getZeroShareFactorType() {
            return zeroShareFactorType;
        }

        public void setZeroShareFactorType(String zeroShareFactorType) {
            this.zeroShareFactorType = zeroShareFactorType;
        }

        public BigDecimal getSendRate() {
            return sendRate;
        }

        public void setSendRate(BigDecimal sendRate) {
            this.sendRate = sendRate;
        }

        public String getSendRateType() {
            return sendRateType;
        }

        public void setSendRateType(String sendRateType) {
            this.sendRateType = sendRateType;
        }

        public String getFasIndexSendRateNumber() {
            return fasIndexSendRateNumber;
        }

        public void setFasIndexSendRateNumber(String fasIndexSendRateNumber) {
            this.fasIndexSendRateNumber = fasIndexSendRateNumber;
        }

        public String getTailDifferenceType() {
            return tailDifferenceType;
        }

        public void setTailDifferenceType(String tailDifferenceType) {
            this.tailDifferenceType = tailDifferenceType;
        }

        public String getAccountFilter() {
            return accountFilter;
        }

        public void setAccountFilter(String accountFilter) {
            this.accountFilter = accountFilter;
        }

        public String[] getRelationGroupDimNumbers() {
            return relationGroupDimNumbers;
        }

        public void setRelationGroupDimNumbers(String[] relationGroupDimNumbers) {
            this.relationGroupDimNumbers = relationGroupDimNumbers;
        }

        public Boolean getAddShareFlag() {
            return addShareFlag;
        }

        public void setAddShareFlag(Boolean addShareFlag) {
            this.addShareFlag = addShareFlag;
        }

        public String[][] getReceiveEntryEntity() {
            return receiveEntryEntity;
        }

        public void setReceiveEntryEntity(String[][] receiveEntryEntity) {
            this.receiveEntryEntity = receiveEntryEntity;
        }

        public boolean isInputRatioBox() {
            return inputRatioBox;
        }

        public void setInputRatioBox(boolean inputRatioBox) {
            this.inputRatioBox = inputRatioBox;
        }

        public String[][] getSaveSubFlexData() {
            return saveSubFlexData;
        }

        public void setSaveSubFlexData(String[][] saveSubFlexData) {
            this.saveSubFlexData = saveSubFlexData;
        }

        public boolean isLimitBox() {
            return limitBox;
        }

        public void setLimitBox(boolean limitBox) {
            this.limitBox = limitBox;
        }

        public String getLimitType() {
            return limitType;
        }

        public void setLimitType(String limitType) {
            this.limitType = limitType;
        }

        public String[][] getSaveSubLimit() {
            return saveSubLimit;
        }

        public void setSaveSubLimit(String[][] saveSubLimit) {
            this.saveSubLimit = saveSubLimit;
        }

        public String[][] getFlagEntryEntity() {
            return flagEntryEntity;
        }

        public void setFlagEntryEntity(String[][] flagEntryEntity) {
            this.flagEntryEntity = flagEntryEntity;
        }
    }

    /**
     * Snapshot of a generate rule: name, cross-org flag, model filter, script text, and data
     * source rows of [entity object number, data field JSON, condition JSON]. Only the data source
     * entity objects are resolved on import; the JSON texts are copied as stored.
     */
    private static class ExtendGenerateRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = -3487906342135089620L;
        /**
         * 1-based step position set by importData and used only in messages.
         */
        private int stepIndex;
        private String name;
        private Boolean crossOrg;
        private String modelFilter;
        private String[][] dataSourceEntry;
        private String scriptContext;

        public ExtendGenerateRuleDynamicObject(DynamicObject rule) {
            name = rule.getString("name");
            crossOrg = rule.getBoolean("crossorg");
            modelFilter = rule.getString("modelfilter_tag");
            scriptContext = rule.getString("script_context_tag");
            // An absent entry leaves dataSourceEntry null, and then nothing is collected or built
            // for data sources.
            DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
            if (null != entryList) {
                dataSourceEntry = new String[entryList.size()][3];
                int idx = 0;
                for (DynamicObject entry : entryList) {
                    dataSourceEntry[idx++] = new String[]{achieveNumber(entry, "datasource"),
                            entry.getString("datafield_tag"),
                            entry.getString("conditionjson_tag")};
                }
            }
        }

        @Override
        String serializeKey() {
            return "generaterule:";
        }

        /**
         * Number mode asks for every distinct data source number under "bos_entityobject", without
         * a filter. Id mode has nothing to collect because the constructor read numbers.
         */
        @Override
        Map<String, BaseDataItem> achieveBaseData(final DynamicObject analysisModel, boolean isId) {
            Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);
            if (!isId && null != dataSourceEntry) {
                // A Set drops repeated data sources, so two rows on "E1" add one key.
                Set<String> dataSourceNumSet = Arrays.stream(dataSourceEntry).map(t -> t[0]).collect(Collectors.toSet());
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("bos_entityobject", k -> new BaseDataItem(new HashMap(10), null));
                dataSourceNumSet.forEach(t -> baseDataItem.numberToIdMap.put(t, null));
            }
            return baseDataItemMap;
        }

        /**
         * Empty: the snapshot holds no ids.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        /**
         * Builds a new generate rule with a fresh id, run status "A" and the target org as
         * creating org. Each data source number must have an id in the target system, or the
         * import stops with a message naming it.
         */
        @Override
        DynamicObject createDynamicObject(final Map<String, BaseDataItem> baseDataItemMap, boolean isId, final DynamicObject analysisModel, Long orgId) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_generaterule");
            rule.set("id", Long.valueOf(DB.genGlobalLongId()));
            rule.set("name", name);
            rule.set("analysissystem", analysisModel.get("analysis_system"));
            rule.set("analysismodel", analysisModel);
            // Only null is replaced by false; a stored false or true is kept.
            if (null == crossOrg) {
                rule.set("crossorg", Boolean.FALSE);
            } else {
                rule.set("crossorg", crossOrg);
            }
            rule.set("modelfilter_tag", modelFilter);
            rule.set("script_context_tag", scriptContext);
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            rule.set("createorg", orgObj);
            rule.set("runstatus", "A");
            if (null != dataSourceEntry) {
                DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
                for (String[] row : dataSourceEntry) {
                    DynamicObject entry = entryList.addNew();
                    BaseDataItem baseDataItem = baseDataItemMap.get("bos_entityobject");
                    if (null == baseDataItem || null == baseDataItem.numberToIdMap.get(row[0])) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的实体对象，请检查实体对象配置。", "PABusinessRuleExportAndImportListPlugin_71", "fi-pa-formplugin", new Object[0]), stepIndex, name,
                                row[0]));
                    }
                    setBaseDataId(entry, "datasource", baseDataItem.numberToIdMap.get(row[0]));
                    entry.set("datafield_tag", row[1]);
                    entry.set("conditionjson_tag", row[2]);
                }
            }
            return rule;
        }

        /**
         * Empty: data sources are resolved inline in createDynamicObject.
         */
        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        public int getStepIndex() {
            return stepIndex;
        }

        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getCrossOrg() {
            return crossOrg;
        }

        public void setCrossOrg(Boolean crossOrg) {
            this.crossOrg = crossOrg;
        }

        public String getModelFilter() {
            return modelFilter;
        }

        public void setModelFilter(String modelFilter) {
            this.modelFilter = modelFilter;
        }

        public String[][] getDataSourceEntry() {
            return dataSourceEntry;
        }

        public void setDataSourceEntry(String[][] dataSourceEntry) {
            this.dataSourceEntry = dataSourceEntry;
        }

        public String getScriptContext() {
            return scriptContext;
        }

        public void setScriptContext(String scriptContext) {
            this.scriptContext = scriptContext;
        }
    }
}
