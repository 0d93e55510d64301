package kd.fi.pa.formplugin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description   业务规则数据导入导出
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {
    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object op = args.getSource();
        if (op instanceof FormOperate) {
            String operate = ((FormOperate) op).getOperateKey();
            if ("exportdts".equals(operate)) {
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                // Export works on exactly one rule; zero or several rows cancel the operation.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行导出。", "PABusinessRuleExportAndImportListPlugin_0", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    Object bizRuleId = args.getListSelectedData().get(0).getPrimaryKeyValue();
                    DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingleFromCache(bizRuleId, "pa_businessrule");
                    // The download starts here, before the operation runs; failing validation
                    // cancels it.
                    if (validateData(bizRuleObj)) {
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
        String status = bizRuleObj.getString("status");
        String enable = bizRuleObj.getString("enable");
        // Only audited ("C") and enabled ("1") rules may be exported.
        if ("C".equals(status) && "1".equals(enable)) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("数据状态为“已审核”，启用状态为“可用”，方可导出，请检查数据状态和启用状态。",
                    "PABusinessRuleExportAndImportListPlugin_2", "fi-pa-formplugin", new Object[0]));
            return false;
        }
    }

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
        Object[] urls = evt.getUrls();
        // Runs the import operation first so its permission checks apply; a null result counts as
        // allowed.
        if (!this.checkPerim("importdts")) {
            return;
        }
        // Only the first uploaded file is imported; an empty upload does nothing.
        if (urls.length > 0) {
            String url = (String) urls[0];
            BizRuleDataExportAndImportHandler exportAndImportHandler = new BizRuleDataExportAndImportHandler();
            boolean isError = false;
            try {
                String orgIdStr = getPageCache().get("createOrg");
                // Uses the "createOrg" page cache value when present, otherwise the current org; a
                // non-numeric value throws NumberFormatException, which the catch below does not
                // cover.
                Long org = StringUtils.isEmpty(orgIdStr) ? RequestContext.get().getOrgId() : Long.parseLong(orgIdStr);
                OperationResult result = exportAndImportHandler.importData(url, org);
                // A non-null result means the import reported problems; null means success.
                if (result != null) {
                    isError = true;
                    this.getView().showOperationResult(result);
                }
            } catch (ValidateException e) {
                isError = true;
                this.getView().showErrorNotification(e.getMessage());
            }

            // The list is refreshed only after a fully successful import.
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
        LocalDate now = LocalDate.now();
        // Month and day, zero-padded with no year, e.g. March 5 gives "0305", so files exported on
        // the same date in different years share a name.
        String dateStr = String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        String fileName = String.format(ResManager.loadKDString("业务规则导出_%s.dts", "PABusinessRuleExportAndImportListPlugin_1", "fi-pa-formplugin", new Object[0]), dateStr);
        BizRuleDataExportAndImportHandler exportAndImportHandler = new BizRuleDataExportAndImportHandler();
        // The file is stored with a lifetime of 60, while the check entry below is kept for 7200,
        // both in the cache's own time unit.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, exportAndImportHandler.export(bizRuleObj).getBytes(StandardCharsets.UTF_8), 60);

        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap(2);
        refEntitiyMap.put("appId", "pa");
        refEntitiyMap.put("entityNum", "pa_businessrule");
        refEntitiyMap.put("permissionItemId", "4730fc9f000004ae");
        // Records which app, entity and permission item this temp file belongs to, keyed by the id
        // taken from the download URL, so the key prefix and map field names must stay as they
        // are.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
        return url;
    }
}
