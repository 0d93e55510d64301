/*
 * Handles the OK button of an analysis system selection form. With a system chosen in the system
 * field, it returns the tab key it was opened with, together with that system's primary key, to
 * the parent and closes. With none chosen, it shows a tip and stays open.
 */
package kd.fi.pa.formplugin.init;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择分析系统, 确定后将页签标识与所选分析系统返回父页面
 */
public class PaSelectSystemFormPlugin extends AbstractFormPlugin {

    /**
     * 分析系统字段
     */
    private static final String SYSTEM = "system";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never be called for the OK button.
        Button control = this.getControl(BTN_OK);
        control.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Clicks on other controls get only the base handling.
        if (BTN_OK.equals(source.getKey())) {
            // The tab key is read from the custom parameters this form was opened with, so it is
            // null if the caller supplied none.
            FormShowParameter parameter = this.getView().getFormShowParameter();
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            DynamicObject system = dataEntity.getDynamicObject(SYSTEM);
            if (system == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分析体系。", "PaSelectSystemFormPlugin_0", "fi-pa-formplugin"));
                return;
            }
            // Array order must match what the parent reads: tab key first, then system primary
            // key. The user is prompted if no system is selected.
            Object[] data = {parameter.getCustomParam("tabKey"), system.getPkValue()};
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

}
