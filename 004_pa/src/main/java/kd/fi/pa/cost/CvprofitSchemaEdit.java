/*
 * Drives the edit page of the profit schema form. Its tree-shaped entry grid "treeentryentity"
 * holds one node per row, and each node carries an evaluation formula with its tag and a fixed
 * value. Entry operations are caught in beforeDoOperation and carried out through
 * EntryTreeOperater. Operations that would lose node data ask the user first, and confirmCallBack
 * finishes them. Changing the data source type or the analysis model also asks first: a Yes clears
 * the entry data, a No puts the old value back. Before either, a ThreadCache flag is set so the
 * next propertyChanged call removes it and returns without prompting again.
 */
package kd.fi.pa.cost;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.dto.ChangeDataDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.PAUtil;

public class CvprofitSchemaEdit extends AbstractFormPlugin {

    /**
     * Form and field keys. The entry callback ids are built from the entry key, for example
     * "treeentryentity_deleteentry". TAG_DATACHANGE is the ThreadCache key that propertyChanged
     * checks.
     */
    private static final String
            FORMID = "pa_cvprofitschema",
            F_MODEL = "model",
            ENTRY_TREEENTRYENTITY = "treeentryentity",
            F_E_evaluation = "evaluation",
            F_E_fixedvalue = "fixedvalue",
            CALLBACKID_deleteentry = ENTRY_TREEENTRYENTITY + "_deleteentry",
            CALLBACKID_insertentry = ENTRY_TREEENTRYENTITY + "_insertentry",
            CALLBACKID_downlevelentity = ENTRY_TREEENTRYENTITY + "_downlevelentity",
            CALLBACKID_changedata = "callbackid_changedata",
            ACTIONID_set_evaluation = "actionid_set_evaluation",
            TAG_DATACHANGE = "pa_cvprofitschema_is_datachange";

    /**
     * Opens the schema form read-only in a new main tab under a freshly generated global id. The
     * given value travels as custom parameter "viewinfo", and loadData swaps in the deserialized
     * schema when that value is a String.
     */
    public static void openByView(AbstractFormPlugin plugin, Object value) {
        BillShowParameter fsp = new BillShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(FORMID);
        fsp.setHasRight(true);
        fsp.setPkId(DB.genGlobalLongId());
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setCustomParam("viewinfo", value);
        plugin.getView().showForm(fsp);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering evaluation as a custom control makes the platform ask onGetControl for it,
        // so the subclass below can replace the default control.
        this.getView().addCustomControls(new String[]{F_E_evaluation});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (F_E_evaluation.equals(key)) {
            // The anonymous LargeTextEdit overrides detailClick, so the field's detail button
            // opens the formula dialog.
            LargeTextEdit control = new LargeTextEdit() {
                // 点详情钮
                public void detailClick(Map<String, Object> args) {
                    CvprofitSchemaEdit.this.openEvaluationSettingDialog();
                }
            };
            control.setKey(F_E_evaluation);
            control.setModel(this.getModel());
            control.setView(getView());
            e.setControl(control);
        }
    }

    /**
     * Needs an analysis model: getFmodel shows a tip and returns null when none is chosen. The
     * current row's node is found in a tree rebuilt from all entry rows, and only leaf nodes open
     * the dialog. On a non-leaf row nothing happens and no message is shown. The dialog's result
     * comes back to closedCallBack under ACTIONID_set_evaluation.
     */
    private void openEvaluationSettingDialog() {
        DynamicObject model = getFmodel();
        if (model == null) {
            return;
        }
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_TREEENTRYENTITY);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_TREEENTRYENTITY);
        EntryTreeNode root = CvprofitBusinessHelper.buildTreeNode(entryEntity);
        EntryTreeNode node = root.getNode(rowIndex);
        if (node.isLeaf()) {
            // The row's current evaluation_tag is passed in as the dialog's starting value.
            Object value = getModel().getValue("evaluation_tag", rowIndex);
            CvprofitFormulaPlugin.openBy(this, model.getPkValue(), value, getUseOrgId(), ACTIONID_set_evaluation);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit modelF7 = (BasedataEdit) this.getControl(F_MODEL);
        modelF7.addBeforeF7SelectListener(event -> {
            // Limits the model F7 to models whose analysis system has a number, is enabled ('1')
            // and has its table created. The second filter further restricts ids to the set from
            // queryNotDateTimeModelSet.
            event.addCustomQFilter(new QFilter("analysis_system.number", "is not null", null).and("analysis_system.enable", "=", '1').and(AnalysisModelTable.tableCreatedQFilter()));

            Set<Long> ids = CvprofitBusinessHelper.queryNotDateTimeModelSet();
            event.addCustomQFilter(new QFilter("id", "in", ids));

        });
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);

        Object viewinfo = getView().getFormShowParameter().getCustomParam("viewinfo");
        // Only a String parameter is treated as serialized JSON. Other values, including an absent
        // parameter, leave the normally loaded data in place.
        if (viewinfo instanceof String) {
            MainEntityType type = getModel().getDataEntityType();
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            DynamicObject schema = (DynamicObject) jser.deserializeFromString((String) viewinfo, null);
            // Loads referenced data for the deserialized object against the form's entity type
            // before it is handed to the model.
            BusinessDataReader.loadRefence(new DynamicObject[]{schema}, type);
            e.setDataEntity(schema);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 分析方案的树形明细视图
        EntryTreeOperater operater = new EntryTreeOperater(this.getView(), ENTRY_TREEENTRYENTITY);
        // Tree rows are shown fully expanded and row locks are applied once the data is bound.
        operater.expandAll();
        operater.refreshLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object object = ThreadCache.get(TAG_DATACHANGE);
        // A flag left by confirmCallBack is consumed on the first change event after it, so
        // setting or restoring a value there does not prompt again.
        if ("ignore".equals(object)) {
            ThreadCache.remove(TAG_DATACHANGE);
            return;
        }
        String propName = e.getProperty().getName();
        if (Objects.equals(propName, "datasourcetype")) {
            ChangeDataDTO dto = new ChangeDataDTO(propName, e.getChangeSet());
            // No prompt when nothing would be lost. If the old type was "1" and every row's
            // evaluation_tag is blank, or the old type was "2" and every fixedvalue is blank, the
            // change simply stands.
            if (Objects.equals(dto.getOldValue(), String.valueOf(1)) && allEmpty(F_E_evaluation + "_tag")) {
                return;
            } else if (Objects.equals(dto.getOldValue(), String.valueOf(2)) && allEmpty(F_E_fixedvalue)) {
                return;
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
            // The property name and change set are serialized into the confirm's custom value, so
            // confirmCallBack can recover the old value and restore it on No.
            this.getView().showConfirm(ResManager.loadKDString("更改数据源将清空方案定义内容，请确认是否更改？", "CvprofitSchemaEdit_0", "fi-pa-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(dto));
        } else if (Objects.equals(propName, F_MODEL)) {
            //  判定是否填过数据
            if (allEmpty(F_E_evaluation + "_tag")) {
                return;
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
            this.getView().showConfirm(ResManager.loadKDString("更改分析模型将清空方案定义内容，请确认是否更改？", "CvprofitSchemaEdit_1", "fi-pa-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(new ChangeDataDTO(propName, e.getChangeSet())));
        }
    }

    /**
     * Every branch that calls setCancel(true) stops the platform's own operation; the plugin
     * either performs the tree change itself or waits for a confirm callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("insertentry".equalsIgnoreCase(operateKey)) {
            EntryTreeOperater operater = new EntryTreeOperater(getView(), ENTRY_TREEENTRYENTITY);
            if (operater.cancelInsertentry()) {
                args.setCancel(true);
                return;
            }
            EntryTreeNode selectNode = operater.getSelectNode();
            // A filled leaf would lose its attribute and values by gaining a child. The insert is
            // cancelled here, and after a Yes confirmCallBack clears the row and invokes
            // insertentry again.
            if (selectNode != null && selectNode.isLeaf() && (selectNode.filled())) {
                this.getView().showConfirm(ResManager.loadKDString("增加下级将清空当前节点的属性和取值，请确认是否增加？", "CvprofitSchemaEdit_5", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKID_insertentry, this));
                args.setCancel(true);
            }
        } else if ("deleteentry".equalsIgnoreCase(operateKey)) {
            EntryTreeOperater operater = new EntryTreeOperater(getView(), ENTRY_TREEENTRYENTITY);
            // Deleting when the selection includes a non-leaf node needs a confirm, since its
            // children are removed too; confirmCallBack then deletes through the operater.
            if (operater.containNotLeaf()) {
                this.getView().showConfirm(ResManager.loadKDString("删除非明细节点，将会同时删除其下级节点，请确认是否继续？", "CvprofitSchemaEdit_2", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKID_deleteentry, this));
                args.setCancel(true);
            }
        } else if ("uplevelentity".equalsIgnoreCase(operateKey)) {
            // Up-levelling is done entirely by the operater, so the platform operation is always
            // cancelled.
            EntryTreeOperater operater = new EntryTreeOperater(getView(), ENTRY_TREEENTRYENTITY);
            operater.uplevel();
            args.setCancel(true);
        } else if ("downlevelentity".equalsIgnoreCase(operateKey)) {
            EntryTreeOperater operater = new EntryTreeOperater(getView(), ENTRY_TREEENTRYENTITY);
            if (operater.cancelDownlevelentity()) {
                args.setCancel(true);
                return;
            }
            EntryTreeNode brotherNode = operater.getPreBrotherNode();
            // Down-levelling makes the row a child of its previous sibling. If that sibling is a
            // filled leaf, its data would be cleared, so the user confirms first; otherwise the
            // move happens at once.
            if (brotherNode != null && brotherNode.isLeaf() && (brotherNode.filled())) {
                this.getView().showConfirm(ResManager.loadKDString("降级将清空上级节点的属性和取值，请确认是否降级？", "CvprofitSchemaEdit_6", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKID_downlevelentity, this));
            } else {
                operater.downlevel();
            }
            args.setCancel(true);
        } else if ("copyentryrow".equalsIgnoreCase(operateKey)) {
            EntryTreeOperater operater = new EntryTreeOperater(getView(), ENTRY_TREEENTRYENTITY);
            operater.copyentryrow();
            args.setCancel(true);
        } else if ("enable".equals(operateKey)) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // Enabling requires a saved record with no pending edits. A null id or unsaved changes
            // shows a tip and cancels.
            if (PAUtil.idIsNull(pkValue) || this.getModel().getDataChanged()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存分析方案。", "CvprofitSchemaEdit_3", "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (formOperate instanceof Save) {
            // 保存时，默认不启用
            this.getModel().setValue("enable", '0');
            // 如果数据源类型不是分析模型,清空分析模型
            if (!Objects.equals(CvprofitDataSourceTypeEnum.MODEL.getCode(), this.getModel().getValue("datasourcetype"))) {
                this.getModel().setValue(F_MODEL, null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult result = args.getOperationResult();
        // Only a failed result skips the follow-up; a null result is treated as success.
        if (result != null && !result.isSuccess()) {
            return;
        }

        if ("deleteentry".equals(operateKey) || "moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            // Deleting or moving rows changes the tree shape, so the operater clears and reapplies
            // locks; an insert only needs a refresh.
            new EntryTreeOperater(this.getView(), ENTRY_TREEENTRYENTITY).clearAndLock();
        } else if ("insertentry".equals(operateKey)) {
            new EntryTreeOperater(this.getView(), ENTRY_TREEENTRYENTITY).refresh();
        } else if ("cvpboard".equals(operateKey)) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (PAUtil.idIsNull(pkValue) || this.getModel().getDataChanged()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存分析方案。", "CvprofitSchemaEdit_3", "fi-pa-formplugin", new Object[0]));
            } else if (!Objects.equals(this.getModel().getValue("enable"), String.valueOf(1))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先启用分析方案。", "CvprofitSchemaEdit_8", "fi-pa-formplugin", new Object[0]));
            } else {
                CvprofitBoardPlugin.openBy(this, getUseOrgId(), FORMID, pkValue);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // 取值，预估方案 公式定义的返回
        if (ACTIONID_set_evaluation.equals(actionId) && e.getReturnData() != null) {
            // 分析方案公式定义的返回
            TagTextFiledData data = (TagTextFiledData) PAUtil.cast(e.getReturnData());
            if (data != null) {
                // fillValue writes the returned formula data into the entry's current row(s)
                // through the model.
                data.fillValue(getModel(), ENTRY_TREEENTRYENTITY);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId.equals(CALLBACKID_deleteentry)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                EntryTreeOperater operater = new EntryTreeOperater(this.getView(), ENTRY_TREEENTRYENTITY);
                operater.deleteentry();
                operater.refresh();
            }
        } else if (callBackId.equals(CALLBACKID_insertentry)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_TREEENTRYENTITY);
                // Clearing between beginInit and endInit sets the four fields without raising
                // change events. updateCache then keeps the page cache in step before insertentry
                // is invoked again, which passes through beforeDoOperation once more.
                this.getModel().beginInit();
                this.getModel().setValue("attribute", null, rowIndex);

                this.getModel().setValue(F_E_evaluation, null, rowIndex);
                this.getModel().setValue(F_E_evaluation + "_tag", null, rowIndex);
                this.getModel().setValue("fixedvalue", null, rowIndex);
                this.getModel().endInit();
                this.getModel().updateCache();
                this.getView().invokeOperation("insertentry");
            }
        } else if (callBackId.equals(CALLBACKID_downlevelentity)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                EntryTreeOperater operater = new EntryTreeOperater(this.getView(), ENTRY_TREEENTRYENTITY);
                operater.downlevel();
                operater.refresh();
            }
        } else if (CALLBACKID_changedata.equals(callBackId)) {
            String customVaule = event.getCustomVaule();
            ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // The flag is set before any setValue, so the change event that setValue raises is
                // skipped instead of prompting again.
                ThreadCache.put(TAG_DATACHANGE, "ignore");
                if ("datasourcetype".equals(dto.getPropName())) {
                    // A data source change also drops the model before clearing; a model change
                    // only clears the entry fields.
                    this.getModel().setValue(F_MODEL, null);
                    clearData();
                } else if (F_MODEL.equals(dto.getPropName())) {
                    clearData();
                }
            } else {
                ThreadCache.put(TAG_DATACHANGE, "ignore");
                Object oldValue = dto.getOldValue();
                // A basedata field's old value arrives from the JSON as a Map, so its "id" entry
                // is set back; plain fields get the old value as-is.
                if (oldValue instanceof Map) {
                    this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"));
                } else {
                    this.getModel().setValue(dto.getPropName(), oldValue);
                }

                this.getView().updateView(ENTRY_TREEENTRYENTITY);
            }
        }
    }

    /**
     * Returns true when no row has a non-blank value in the field, which includes the case of an
     * empty entry.
     */
    private boolean allEmpty(String field) {
        DynamicObjectCollection datas = getModel().getEntryEntity(ENTRY_TREEENTRYENTITY);
        for (DynamicObject data : datas) {
            Object object = data.get(field);
            if (StringUtils.isNotBlank(object)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nulls fixedvalue, evaluation and evaluation_tag on every row inside beginInit/endInit, so no
     * per-cell events fire. The entry view is then refreshed and row locks reapplied.
     */
    private void clearData() {
        IDataModel model = this.getModel();
        model.beginInit();
        int entryRowCount = model.getEntryRowCount(ENTRY_TREEENTRYENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue(F_E_fixedvalue, null, i);
            this.getModel().setValue(F_E_evaluation, null, i);
            this.getModel().setValue(F_E_evaluation + "_tag", null, i);
        }
        model.endInit();
        this.getView().updateView(ENTRY_TREEENTRYENTITY);

        new EntryTreeOperater(this.getView(), ENTRY_TREEENTRYENTITY).refreshLock();
    }

    /**
     * Returns the selected analysis model, or shows a tip asking for one and returns null.
     */
    private DynamicObject getFmodel() {
        DynamicObject dy = (DynamicObject) getModel().getValue(F_MODEL);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。", "CvprofitSchemaEdit_4", "fi-pa-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    private String getUseOrgId() {
        // String.valueOf turns a missing useorg_id into the text "null" rather than a null
        // reference.
        return String.valueOf(getModel().getValue("useorg_id"));
    }

}
