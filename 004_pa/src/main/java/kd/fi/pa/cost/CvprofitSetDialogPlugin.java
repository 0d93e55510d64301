/*
 * Base dialog plugin that reads the analysis model and use org passed in the show parameters,
 * seeds each new data entity with that model, and fills "tablenumberview" from it. A click on
 * "btnok" is routed to the btnOk hook, which does nothing here and is meant for subclasses to
 * override. Subclasses read the chosen model through getFmodel, which prefers the model field on
 * the form and falls back to the passed parameter.
 */
package kd.fi.pa.cost;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.helper.ModelCommonServiceHelper;
import kd.fi.pa.utils.PAUtil;

/**
 * <p>Title: CvprofitSetDialogPlugin</p>
 *
 * <p>Description: 设置弹框基类</p>
 *
 */
public class CvprofitSetDialogPlugin extends AbstractFormPlugin{

    protected static final String F_MODEL = "model";
    protected static final String P_MODEL = "model";
    protected static final String P_USEORG = "useOrgId";
    private static final Log logger = LogFactory.getLog(CvprofitSetDialogPlugin.class);

    /**
     * Expects the "useOrgId" custom parameter as a numeric String. A value of another type throws
     * ClassCastException, and a missing or non-numeric one throws NumberFormatException.
     */
    protected long getUseOrg(){
        Object useOrgId = this.getView().getFormShowParameter().getCustomParams().get(P_USEORG);
        return Long.parseLong((String) useOrgId);
    }

    /**
     * The "model" parameter must be a Long or absent. When it is absent, the result is null.
     */
    protected Long getPmodel(){
        return (Long)this.getView().getFormShowParameter().getCustomParam(P_MODEL);
    }

    /**
     * Uses the id in the form's model field when PAUtil.idNotNull accepts it. Otherwise it returns
     * the passed parameter, so before the user picks a model the caller's model is used.
     */
    protected Long getFmodel(){
        Long id = (Long)this.getModel().getValue(F_MODEL+"_id");
        if(PAUtil.idNotNull(id)){
            return id;
        }else{
            return getPmodel();
        }
    }

    /**
     * Shows a tip and returns null when no model is selected, so callers must check for null and
     * stop.
     */
    protected DynamicObject getModelDynamicObject(){
        DynamicObject dy = (DynamicObject)this.getModel().getValue(F_MODEL);
        if(dy == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。","CvprofitSetDialogPlugin_0","fi-pa-formplugin",new Object[0]));
            return null;
        }else{
            return dy;
        }

    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        DynamicObject instance = (DynamicObject)this.getModel().getDataEntityType().createInstance();
        e.setDataEntity(instance);
        // The model is set through the property's IFieldHandle on the fresh instance. If "model"
        // is not a field handle, the field stays empty.
        IDataEntityProperty property = instance.getDataEntityType().getProperties().get(F_MODEL);
        if(property instanceof IFieldHandle){
            ((IFieldHandle)property).setFieldValue(this.getModel(),instance,getPmodel());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any exception while looking up the table number is shown as a tip instead of being
        // thrown, and "tablenumberview" is left unset.
        try {
            DynamicObject value = (DynamicObject) getModel().getValue(F_MODEL);
            getModel().setValue("tablenumberview", ModelCommonServiceHelper.getTableNumber(value));
        } catch (Exception ex) {
            ViewHelper.showTip(getView(), ex);

        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control control = (Control)evt.getSource();
        if("btnok".equals(control.getKey())){
            this.btnOk();
        }
    }

    /**
     * Empty hook called on OK. Subclasses override it to act on the dialog's values.
     */
    protected void btnOk(){

    }
}
