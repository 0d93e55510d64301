/*
 * Backs the Excel import dialog: it collects one uploaded file and returns it to the calling form,
 * or builds and downloads an import template. Clicks on the OK and download buttons reach click,
 * which sends them to btnOk or downloadTemplate and shows any exception as a tip. btnOk requires
 * exactly one attachment with a non-blank URL, wraps it as a temporary ImportFile, hands it to the
 * parent view and closes the dialog. downloadTemplate reads the template settings from the
 * dialog's custom parameters. It picks an ExcelImportProxy by key, which supplies the model fields
 * and data from the parent view, then writes and downloads the template.
 */
package kd.fi.pa.formplugin.excel;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;

/**
 * Excel导入界面
 */
public class ExcelImportFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(ExcelImportFormPlugin.class);

    public static final String FORM_ID = "pa_excelimport";

    public static final String KEY_ATTACHMENT_PANEL = "attachmentpanel";

    public static final String OPERATE_DOWNLOAD_TEMPLATE = "downloadtemplate";

    public static final String OPERATE_CLOSE = "close";

    public static final String PARAM_TEMPLATE_FILE_NAME = "templateFileName";

    public static final String PARAM_FORM_ID = "formId";

    public static final String PARAM_CUSTOM_MAP = "custommap";

    public static final String PARAM_PROXY_KEY = "proxykey";

    public static final String IMPORT_ACTION = "importaction";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons go to the single click handler, which tells them apart by control key.
        addClickListeners("btnok", OPERATE_DOWNLOAD_TEMPLATE);
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENT_PANEL);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only warns when several files arrive at once and does not remove them; btnOk enforces
        // the one-file rule again before importing.
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("一次只允许上传一个文件。", "ExcelImportFormPlugin_1", "fi-pa-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Exceptions from either action are caught here and shown to the user, so a failure never
        // escapes the event.
        try {
            if ("btnok".equals(control.getKey())) {
                btnOk();
            } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(control.getKey())) {
                downloadTemplate();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    private void btnOk() {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // The attachment count is checked before the first entry is read, so the get(0) below
        // always has exactly one element.
        int size = attachmentData.size();
        if (size == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未上传文件。", "ExcelImportFormPlugin_0", "fi-pa-formplugin", new Object[0]));
            return;
        }
        if (size > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("一次只允许上传一个文件。", "ExcelImportFormPlugin_1", "fi-pa-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> map = attachmentData.get(0);
        String url = (String) map.get("url");
        String name = (String) map.get("name");
        // A URL of only spaces is treated as no upload, the same as a missing one.
        if (url == null || url.trim().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未上传文件。", "ExcelImportFormPlugin_0", "fi-pa-formplugin", new Object[0]));
        } else {
            ImportFile importFile = ImportFile.createTempAttachmentFile(url, name);
            // The file is handed to the parent before the close operation, so the parent receives
            // it from this still-open view.
            this.getView().returnDataToParent(importFile);
            this.getView().invokeOperation(OPERATE_CLOSE);
        }
    }

    private void downloadTemplate() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fileName = (String) customParams.get(PARAM_TEMPLATE_FILE_NAME);
        String formId = (String) customParams.get(PARAM_FORM_ID);
        String proxyKey = (String) customParams.get(PARAM_PROXY_KEY);
        // This parameter carries a Base64-serialized map. It is decoded only when present, so
        // customMap stays null when the caller passed nothing.
        String base64String = (String) customParams.get(PARAM_CUSTOM_MAP);
        Map<String, Object> customMap = null;
        if (StringUtils.isNotEmpty(base64String)) {
            customMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64String);
        }
        IFormView parentView = this.getView().getParentView();
        // The proxy key chooses which ExcelImportProxy supplies the model and the export data for
        // the parent view.
        ExcelImportProxy proxy = ExcelImportProxyFactory.getProxy(proxyKey);
        AnalysisModelDTO analysisModelDTO = proxy.getAnalysisModelDTO(parentView);
        // Without a model or its fields there are no columns to write, so the download stops with
        // an error message.
        if (analysisModelDTO == null || CollectionUtils.isEmpty(analysisModelDTO.getModelFields())) {
            this.getView().showErrMessage(ResManager.loadKDString("下载模板文件失败。", "ExcelImportFormPlugin_2", "fi-pa-formplugin", new Object[0]), "Export excel template error");
            return;
        }
        List<IDataEntityProperty> modelFields = analysisModelDTO.getModelFields();
        List<List<Object>> exportData = proxy.getExportData(parentView, modelFields, customMap);
        // Fields marked as mandatory in the model DTO are passed to the builder along with the
        // model fields, form id and file name.
        ExportWriterFormat format = new TemplateExcelExportBuilder(modelFields, formId, fileName, analysisModelDTO.getMustInputProps()).build();
        // Try-with-resources closes the exporter even when the export fails.
        try (TemplateExcelExporter exporter = new TemplateExcelExporter(format, fileName)) {
            String exportFile = exporter.export(exportData);
            // The exported file is also stored as a custom parameter of this dialog, under the key
            // templateExportFile.
            this.getView().getFormShowParameter().setCustomParam("templateExportFile", exportFile);
            this.getView().download(exportFile);
        } catch (IOException e) {
            log.error("Export excel template error.", e);
            this.getView().showErrMessage(ResManager.loadKDString("下载模板文件失败。", "ExcelImportFormPlugin_2", "fi-pa-formplugin", new Object[0]), e.getMessage());
        }
    }

}
