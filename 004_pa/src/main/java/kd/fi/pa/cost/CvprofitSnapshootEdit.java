/*
 * Drives the snapshot form and its save-as dialog. openByAsNew opens FORMID modally with a use org
 * and the snapshot text, and afterCreateNewData copies both into the model. beforeBindData parses
 * the entity through CvprofitSnapshoot to fill the source fields. The custom "snapshootinfo"
 * control opens the schema view on detail click, and a toolbar item shows the stored snapshot text
 * read-only. The embedded "cvprofitboard" control is refreshed when it mounts; on its save event,
 * the board's data is merged into the stored snapshot and the entity is saved.
 */
package kd.fi.pa.cost;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.cost.data.CvprofitSnapshoot;
import kd.fi.pa.utils.PAUtil;

/**
 * <p>Title: CvprofitSnapshootEdit</p>
 *
 */
public class CvprofitSnapshootEdit extends AbstractFormPlugin {

    private static final String FORMID = "pa_cvprofitsnapshootas";

    private static final String F_CREATEORG = "schemaorg";
    private static final String P_VALUE = "snapshootinfo_tag";

    /**
     * value is stored under "snapshootinfo_tag" and useOrgId under "useorg". afterCreateNewData
     * reads both back in the opened form, where a null useOrgId falls back to the default use org.
     */
    public static void openByAsNew(AbstractFormPlugin plugin, Object value, String useOrgId){
        FormShowParameter fsp = new BillShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCustomParam("useorg", useOrgId);
        fsp.setCustomParam(P_VALUE,value);
        plugin.getView().showForm(fsp);
    }

    @Override
    public void initialize() {
        // Registering "snapshootinfo" as a custom control makes the platform call onGetControl for
        // it, where the control is built.
        this.getView().addCustomControls(new String[]{"snapshootinfo"});
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if("snapshootinfo".equals(key)){
            // Routes the field's detail click to detailClickSnapshootinfo. Key, model and view are
            // set by hand because the control is created here rather than by the platform.
            LargeTextEdit control = new LargeTextEdit() {
                @Override public void detailClick(Map<String, Object> args) {
                    CvprofitSnapshootEdit.this.detailClickSnapshootinfo();
                }
            };
            control.setKey("snapshootinfo");
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    private void detailClickSnapshootinfo() {
        // Parses the current data entity on every click and opens the schema view with the schema
        // info it holds.
        CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(getModel().getDataEntity());
        CvprofitSchemaEdit.openByView(this,snapshoot.getSchemaInfo());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});

        BasedataEdit orgF7 = this.getControl(F_CREATEORG);
        // Limits the schemaorg F7 list to the use org ids that CtrlUnitUseOrg reports for
        // "pa_cvprofitschema", built anew each time the selector opens.
        orgF7.addBeforeF7SelectListener(event -> {
            CtrlUnitUseOrg useOrg = CtrlUnitUseOrg.create("pa_cvprofitschema");
            event.addCustomQFilter(new QFilter("id", QCP.in,useOrg.getAllUseOrgIds()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object snapshootinfo_tag = fsp.getCustomParam(P_VALUE);
        this.getModel().setValue(P_VALUE,snapshootinfo_tag);
        Object useorg = fsp.getCustomParam("useorg");
        // Only a String "useorg" is parsed into the org id. Any other value, including an absent
        // one, falls back to the default use org, which must also be a numeric string for
        // Long.valueOf.
        if(useorg instanceof String){
            this.getModel().setValue(F_CREATEORG, Long.valueOf((String) useorg));
        }else{
            CtrlUnitUseOrg unitUseOrg = CtrlUnitUseOrg.create("pa_cvprofitschema");
            String defaultUseOrg = unitUseOrg.getDefaultUseOrg();
            this.getModel().setValue(F_CREATEORG, Long.valueOf(defaultUseOrg));
        }

    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(dataEntity);
        CvprofitQueryParam queryParam = snapshoot.getCvprofitQueryParam();

        // beginInit puts the model in init mode, so these source values are written without
        // triggering change handling.
        this.getModel().beginInit();
        // The field shows only the query parameter's name, while the full snapshot text stays in
        // "snapshootinfo_tag".
        this.getModel().setValue("snapshootinfo",queryParam.getName());
        this.getModel().setValue("fromanalysistype",queryParam.getAnalysistype());
        this.getModel().setValue("fromanalysisobject",queryParam.getAnalysisobjectId());

        CvprofitBusinessHelper.bindSnapshootInfo(getModel(),queryParam);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //快照来源按查看模式展示
        this.getPageCache().put("setval_edit_model","view");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        // A null result counts as success; only an explicitly failed operation stops here.
        if (result != null && (!result.isSuccess())) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityId = formShowParameter.getFormId();


        // Only a successful Save on the "pa_cvprofitsnapshoot" form notifies the board; the
        // save-as form FORMID does not.
        if(formOperate instanceof Save &&  Objects.equals("pa_cvprofitsnapshoot",entityId)){
            CvprofitBoadCusViewHelper.send_event(this.getView(),"save",null);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if(Objects.equals(itemKey,"tblsnapshootview")){
            LargeTextEdit edit = (LargeTextEdit)this.getControl("snapshootinfo");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCaption(edit.getProperty().getDisplayName().toString());
            //只读
            showParameter.setCustomParam("lock", Boolean.TRUE);
            // Passes the full stored snapshot text, not the displayed name, to the read-only
            // large-text dialog.
            String largeTextValue = (String)this.getModel().getValue(P_VALUE,0);
            showParameter.setCustomParam("largeTextValue",largeTextValue);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {

        String key = e.getKey();
        String eventName = e.getEventName();
        // When the board mounts, it is shown and sent the snapshot id only if the record already
        // has an id; an unsaved record hides the board.
        if("cvprofitboard".equals(key) && "mounted".equals(eventName)){
            Object pkvalue = getModel().getValue("id");
            if(PAUtil.idNotNull(pkvalue)){
                this.getView().setVisible(Boolean.TRUE,"cvprofitboard");
                CvprofitBoadCusViewHelper.sendRefreshSnapShoot(this.getView(), (Long)pkvalue);
                this.getView().updateView("cvprofitboard");
            }else{
                this.getView().setVisible(Boolean.FALSE,"cvprofitboard");
            }
        }else if("cvprofitboard".equals(key) && "save".equals(eventName)){
            Object pkvalue = getModel().getValue("id");
            if(PAUtil.idNotNull(pkvalue)){
                // The board's event arguments are merged into the stored snapshot by
                // updateSnapshoot. The result replaces "snapshootinfo_tag" before the entity is
                // saved.
                String eventArgs = e.getEventArgs();
                CvprofitSnapshoot cvprofitSnapshoot = CvprofitSnapshoot.create(pkvalue);
                String snapshoot = cvprofitSnapshoot.updateSnapshoot(eventArgs);
                this.getModel().setValue("snapshootinfo_tag", snapshoot);

                OperationResult operate = OperationServiceHelper.executeOperate("save", getView().getEntityId(), new DynamicObject[]{getModel().getDataEntity()}, OperateOption.create());
                // On failure, the operation result is shown and the model stays marked as changed.
                // On success, the changed flag is cleared so the form no longer counts as
                // modified.
                if(!operate.isSuccess()){
                    getView().showOperationResult(operate);
                }else{
                    getModel().setDataChanged(false);
                }
            }
        }
    }
}
