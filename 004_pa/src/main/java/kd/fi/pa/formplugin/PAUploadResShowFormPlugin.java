/*
 * Shows an import's summary tip and its per-row errors in a modal dialog. openForm packs the tip
 * and a copy of the error list into the show parameters. afterCreateNewData on the opened form
 * reads them back, writes the tip to its field and lists one entry row per error, or hides the
 * entry when there are none.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 上传结果展示：弹窗显示导入的汇总提示和每行的错误信息。
 */
public class PAUploadResShowFormPlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "pa_uploadresshow";

    private static final String PARAM_TIP = "tipmessage";

    private static final String PARAM_ERRORS = "errors";

    private static final String ENTRY_ERROR = "entryentity";

    private static final String FIELD_ERROR = "errormsg";

    /**
     * Opens the result dialog over the plugin's view. closeCallBack may be null when the caller
     * needs no answer.
     */
    public static void openForm(AbstractFormPlugin plugin, String tipMessage, List<String> errors, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(PARAM_TIP, tipMessage);
        // A plain list travels with the show parameter; null means no row errors.
        showParameter.setCustomParam(PARAM_ERRORS, errors == null ? new ArrayList<>(0) : new ArrayList<>(errors));
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The tip goes into the field whose key equals the parameter key.
        model.setValue(PARAM_TIP, showParameter.getCustomParam(PARAM_TIP));
        @SuppressWarnings("unchecked")
        List<String> errors = (List<String>) showParameter.getCustomParam(PARAM_ERRORS);
        if (errors == null || errors.isEmpty()) {
            // 全部成功时不显示错误明细
            this.getView().setVisible(Boolean.FALSE, ENTRY_ERROR);
            return;
        }
        // One entry row is created per error message, then the loop writes message i into row i in
        // list order, e.g. three errors fill rows 0, 1 and 2.
        model.batchCreateNewEntryRow(ENTRY_ERROR, errors.size());
        for (int i = 0; i < errors.size(); i++) {
            model.setValue(FIELD_ERROR, errors.get(i), i);
        }
    }
}
