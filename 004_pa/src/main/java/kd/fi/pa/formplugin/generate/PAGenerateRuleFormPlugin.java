/*
 * Drives the editing form for a generation rule. Before opening, it checks org permission for
 * pa_businessrule. On create or load, it sets up the model-filter grid from the analysis model's
 * summary fields, fills in values passed by the caller, restores the saved grid filter and entry
 * rows, and embeds a script editor as a child page. Before save or submit, the grid condition and
 * the editor's script are copied into hidden tag fields and validated, and the run status is reset
 * when the rule's hash changes. Pop-up forms for data source, field and condition selection chain
 * together through closedCallBack action ids.
 */
package kd.fi.pa.formplugin.generate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Field;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.formplugin.verification.PaGenerateDataSourceProxy;
import kd.fi.pa.helper.ModelCommonServiceHelper;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.rule.PAGenerateRuleHelper;

/**
 * @Description 生成规则
 **/
public class PAGenerateRuleFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    /**
     * Page-cache key for the embedded script editor's page id. showCodeEditor opens the editor
     * under this id, and getChildFormView looks it up again later, so both must read the same
     * cached value.
     */
    private static final String CHILD_PAGEID = "child_pageid";
    /**
     * Permission item passed to PermissionServiceHelper.checkPermission in showCodeEditor. A user
     * without it gets PAGenerateScriptFormPlugin added to the editor.
     */
    private static final String GENERATE_PERM_ITEM_ID = "4VY1AP24IRHL";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The check only runs when the event source is a FormShowParameter. Any other source opens
        // the form unchecked.
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "pa_businessrule")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_businessrule"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid columns are set up on new data as well as on loaded data, so they exist before
        // afterBindData restores a saved condition into the grid.
        bindAnalysisModel();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        bindAnalysisModel();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters: caller-supplied values are written into the model first, then
        // showModelData restores the grid and entries and opens the script editor.
        processShowFormData();
        showModelData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bdEdit = this.getControl("datasource");
        // The data source F7 is routed to beforeF7Select(BeforeF7SelectEvent) so the list can be
        // filtered and preselected.
        bdEdit.addBeforeF7SelectListener(this);
        FilterGrid filterGrid = this.getControl("modelfiletap");
        // The filter grid's F7 is routed to the BeforeFilterF7SelectEvent overload, which narrows
        // the lookup by dimension group.
        filterGrid.addBeforeF7SelectListener(this);
        // Clicks on these three controls reach beforeClick first, which may cancel them, and then
        // click.
        this.addClickListeners("conditiondesc", "btnrun", "datafieldname");
    }

    /**
     * 处理表单传过来的值
     */
    private void processShowFormData() {
        // Copies custom parameters from the opening caller into the model and adjusts control
        // state. Nothing is applied unless showSource is exactly pa_businessrule.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        Object analysisSystem = parameter.getCustomParam("analysissystem");
        Object analysisModel = parameter.getCustomParam("analysismodel");
        Object showTBMain = parameter.getCustomParam("showTBMain");
        Object source = parameter.getCustomParam("showSource");
        Object name = parameter.getCustomParam("name");
        Object enable = parameter.getCustomParam("showEnable");
        Object org = parameter.getCustomParam("createorg");
        // An early return here also skips making datafieldname mandatory, so that field is only
        // required when the form is opened from pa_businessrule.
        if (ObjectUtils.isEmpty(source) || !StringUtils.equals(source.toString(), "pa_businessrule")) {
            return;
        }
        if (analysisSystem != null) {
            model.setValue("analysissystem", analysisSystem);
        }
        if (analysisModel != null) {
            model.setValue("analysismodel", analysisModel);
        }
        if (name != null) {
            model.setValue("name", name);
        }
        // showEnable must be a Boolean when present. When it is true, the send tab, the script tab
        // and the editor frame are disabled and the data source toolbar is hidden.
        if (enable != null && (Boolean) enable) {
            view.setEnable(Boolean.FALSE, "tabsend", "tabscript", "kingscriptframe");
            view.setVisible(false, "datasourcetoolbtnap");
        }
        if (showTBMain != null) {
            // Only an explicit false hides the title panel and the base-info section. Null or true
            // leaves them visible.
            if (!(Boolean) showTBMain) {
                view.setVisible(Boolean.FALSE, "titleapanel", "fs_baseinfo");
            }
        }

        if (null != org) {
            model.setValue("createorg", org);
        }

        FieldEdit fieldEdit = view.getControl("datafieldname");
        fieldEdit.setMustInput(true);
    }

    /**
     *
     *  作用：绑定数据，分析模型字段
     **/

    private void bindAnalysisModel() {
        // Configures the model-filter grid only when the analysismodel parameter was passed. If
        // the model's data table is missing, it shows a tip and leaves the grid without columns.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object analysisModel = parameter.getCustomParam("analysismodel");
        if (null != analysisModel) {
            String tableMsg = this.checkAnalysisModelTable();
            if (kd.bos.util.StringUtils.isNotEmpty(tableMsg)) {
                this.getView().showTipNotification(tableMsg);
                return;
            }
            DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModel, "pa_analysismodel");
            String entityNumber = ModelCommonServiceHelper.getTableNumber(analysisModelDy);
            FilterGrid modelFilter = this.getControl("modelfiletap");
            // The grid is bound to the analysis model's data table entity, so filter rows refer to
            // that table's fields.
            modelFilter.setEntityNumber(entityNumber);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            option.setCompatibleProductMode(true);
            option.getSelectedEntity().add(entityNumber);
            // Builds the candidate columns keyed by field name and drops date and datetime
            // columns. If two columns share a field name, the first one is kept.
            Map<String, Map<String, Object>> fieldMap = FormTreeBuilder.buildFilterColumns(entityType, option).stream()
                    .filter(fc -> {
                        Object type = fc.getOrDefault("type", "");
                        return !"datetime".equals(type) && !"date".equals(type);
                    })
                    .collect(Collectors.toMap(t -> t.get("fieldName").toString(), Function.identity(), (p, q) -> p));
            AnalysisModelFieldBuilder modelFieldBuilder = new AnalysisModelFieldBuilder(analysisModelDy);
            // Each summary field alias is used as-is when it is a column name. Otherwise it
            // expands to alias.number and alias.name. For example, an alias "org" that is not
            // itself a column yields "org.number" and "org.name", and only those that exist as
            // columns survive the loop below.
            List<String> filterKeys = modelFieldBuilder.buildSelectSummaryFields().stream()
                    .map(Field::getAlias)
                    .flatMap(t -> {
                        if (fieldMap.containsKey(t)) {
                            return Stream.of(t);
                        } else {
                            return Stream.of(t + ".number", t + ".name");
                        }
                    }).collect(Collectors.toList());
            // The resulting column order follows the summary-field order, not the metadata order.
            List<Map<String, Object>> resMap = new ArrayList<>(10);
            for (String fieldKey : filterKeys) {
                Map<String, Object> map = fieldMap.get(fieldKey);
                if (null != map) {
                    resMap.add(map);
                }
            }
            // Hides every compare type in group id 9 for each offered column.
            resMap.forEach(t -> {
                ((List<CompareTypeDto>) t.get("compareTypes")).stream()
                        .filter(w -> w.getGroupId() == 9).forEach(x -> x.setVisible(false));
            });
            modelFilter.setFilterColumns(resMap);
        }

    }

    private String checkAnalysisModelTable() {
        // Returns a localized message naming the analysis model when its view table number is
        // empty. It returns null when the table exists or when no analysismodel parameter was
        // passed.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object analysisModel = parameter.getCustomParam("analysismodel");
        if (null != analysisModel) {
            DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModel, "pa_analysismodel");
            String entityNumber = ModelCommonServiceHelper.getTableNumberView(analysisModelDy);
            if (kd.bos.util.StringUtils.isEmpty(entityNumber)) {
                return String.format(ResManager.loadKDString("分析模型“%s”数据表不存在或未创建。", "PAGenerateRuleFormPlugin_4", "fi-pa-formplugin", new Object[]{}), analysisModelDy.getString("name"));
            }
        }
        return null;
    }

    /**
     *
     *  作用：回显数据
     **/

    @SuppressWarnings("unchecked")
    private void showModelData() {
        // Restores values that are stored only as JSON or codes. The grid condition comes from
        // modelfilter_tag. Each entry row's display name is rebuilt from datafield_tag, and its
        // condition description from conditionjson_tag. Finally the script editor is opened with
        // the saved script.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String modelJson = dataEntity.getString("modelfilter_tag");
        if (kd.bos.util.StringUtils.isNotEmpty(modelJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(modelJson, FilterCondition.class);
            FilterGrid modelFilter = this.getControl("modelfiletap");
            modelFilter.SetValue(filterCondition);
        }
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : entrys) {
            DynamicObject dataSource = object.getDynamicObject("datasource");
            String dataField = object.getString("datafield_tag");
            if (null != dataSource && kd.bos.util.StringUtils.isNotEmpty(dataField)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataSource.getString("number"));
                // Splits the comma-separated field codes, maps each one to its property name on
                // the data source entity, and joins the names with commas. For example, codes
                // "a,b" become "nameOfA,nameOfB". This is done only when the row has both a data
                // source and field codes.
                String fieldName = Arrays.stream(kd.bos.util.StringUtils.split(dataField, true, ',')).map(t -> PAGenerateRuleHelper.getEntityPropName(entityType, t)).collect(Collectors.joining(","));
                object.set("datafieldname", fieldName);
            }
            String filterJson = object.getString("conditionjson_tag");
            if (kd.bos.util.StringUtils.isNotEmpty(filterJson)) {
                object.set("conditiondesc", this.getFilterDesc(filterJson));
            }
        }
        // The recomputed display values are set on the entity directly, so the entry must be
        // refreshed for them to appear.
        this.getView().updateView("entryentity");
        String script = dataEntity.getString("script_context_tag");
        // The editor is opened with the saved script text, which may be null for a new rule.
        this.showCodeEditor(script);
    }

    /**
     *
     *  作用：操作之前事件，用来校验数据
     **/

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation except close is cancelled, with a message, when the analysis model's
        // data table does not exist.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        if (!"close".equals(operateKey)) {
            String tableMsg = this.checkAnalysisModelTable();
            if (kd.bos.util.StringUtils.isNotEmpty(tableMsg)) {
                args.setCancelMessage(tableMsg);
                this.getView().showTipNotification(tableMsg);
                args.setCancel(true);
                return;
            }
        }

        //从前端获取数据保存到实体中
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // The grid's condition is read from its client-side state because the grid is not
            // backed by a model field.
            FilterGrid filterGrid = this.getControl("modelfiletap");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition fc = filterGridState.getFilterCondition();
            List<SimpleFilterRow> filterRow = fc.getFilterRow();
            DynamicObject analysisModel = (DynamicObject) model.getValue("analysismodel");
            // The condition is serialized only when it has rows and an analysis model is set.
            // Otherwise modelfilter_tag is cleared, so an emptied grid does not keep an old
            // filter.
            if (null != filterRow && !filterRow.isEmpty() && null != analysisModel) {
                //有过滤条件数据要保存，获取分析模型和对应的实体标识
                DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModel.getPkValue(), "pa_analysismodel");
                String entityNumber = ModelCommonServiceHelper.getTableNumber(analysisModelDy);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
                // Builds the filter against the analysis model's table entity. The resulting
                // filter text is stored back into the condition before serialization.
                filterBuilder.buildFilter(false);
                FilterObject fo = filterBuilder.getFilterObject();
                fc.setFilter(fo.getFilter());
                model.setValue("modelfilter_tag", SerializationUtils.toJsonString(fc));
            } else {
                model.setValue("modelfilter_tag", null);
            }
            IFormView childFormView = getChildFormView();
            // The editor's current text is copied into script_context_tag before validateData
            // reads that field. If the editor view is not found, the stored script is left
            // unchanged.
            if (childFormView != null) {
                String codeNow = getCodeNow(childFormView);
                model.setValue("script_context_tag", codeNow);
            }
            if (!this.validateData(args)) {
                args.setCancel(true);
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // If the rule's content hash differs from the hash recorded at its last run, runstatus
            // is set to A and runhash is cleared. An unchanged rule keeps its run status.
            // calculateRuleHash must return non-null for this comparison.
            String curHash = PAGenerateRuleHelper.calculateRuleHash(dataEntity);
            String runHash = dataEntity.getString("runhash");
            if (!curHash.equals(runHash)) {
                model.setValue("runstatus", "A");
                model.setValue("runhash", null);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Only a successful save refreshes the parent's stepentry. sendFormAction pushes that
        // refresh from this view to the parent's client.
        if (null != result && result.isSuccess()) {
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("save", operateKey)) {
                IFormView view = this.getView();
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                if (null != parentView) {
                    parentView.updateView("stepentry");
                    view.sendFormAction(parentView);
                }
            }
        }
    }

    /**
     *
     *  作用：校验数据
     **/

    private boolean validateData(BeforeDoOperationEventArgs args) {
        // Checks the script in order: empty, then longer than 10000 characters, then the helper's
        // security check. The first failure shows a tip, sets the cancel message and returns
        // false. A script of exactly 10000 characters passes the length check, while one of 10001
        // fails.
        IDataModel model = this.getModel();
        String script = (String) model.getValue("script_context_tag");
        if (kd.bos.util.StringUtils.isEmpty(script)) {
            String message = ResManager.loadKDString("规则脚本不能为空。", "PAGenerateRuleFormPlugin_2", "fi-pa-formplugin", new Object[]{});
            this.getView().showTipNotification(message);
            args.setCancelMessage(message);
            return false;
        }
        if (script.length() > 10000) {
            String message = ResManager.loadKDString("规则脚本最多10000个字符。", "PAGenerateRuleFormPlugin_3", "fi-pa-formplugin", new Object[]{});
            this.getView().showTipNotification(message);
            args.setCancelMessage(message);
            return false;
        }
        if (!PAGenerateRuleHelper.isScriptSecurity(script)) {
            String message = ResManager.loadKDString("规则脚本不符合代码安全规范。", "PAGenerateRuleFormPlugin_6", "fi-pa-formplugin", new Object[]{});
            this.getView().showTipNotification(message);
            args.setCancelMessage(message);
            return false;
        }
        return true;
    }

    /**
     *
     *  作用：F7的前置事件，用来过滤数据源选择
     **/

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the datasource property is handled. Its list parameter gets the data source filter,
        // the close callback and the current row's selection.
        String fieldKey = evt.getProperty().getName();
        if ("datasource".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            this.openDataSourceForm(showParameter);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        IDataModel model = this.getModel();
        if (source instanceof Control) {
            String ctlKey = ((Control) source).getKey();
            if ("btnrun".equals(ctlKey)) {
                // The click is always cancelled for btnrun, so the default click path never runs
                // for it and the try-run form is opened instead.
                evt.setCancel(true);
                this.showTryRunForm();
            } else if ("datafieldname".equals(ctlKey)) {
                // The entry's current row decides which data source is checked.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");

                //未选择数据源时不允许选择字段
                Object dataSource = model.getValue("datasource", rowIndex);
                // Cancelling here stops click from running for this control, which lets click
                // assume the row's data source is set.
                if (null == dataSource) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源名称。", "PAGenerateRuleFormPlugin_0", "fi-pa-formplugin", new Object[]{}));
                    evt.setCancel(true);
                }

            }
        }
    }

    /**
     *
     *  作用：弹出试运行表单
     **/

    private void showTryRunForm() {
        // Copies the parent page's stepname into name, then saves through invokeOperation, so
        // beforeDoOperation's checks and validation apply. The try-run form opens only if the save
        // succeeds, and it receives the saved rule's primary key.
        IFormView view = this.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (null != parentView) {
            IDataModel parentModel = parentView.getModel();
            String stepName = parentModel.getDataEntity().getString("stepname");
            if (kd.bos.util.StringUtils.isNotEmpty(stepName)) {
                IDataModel model = this.getModel();
                model.setValue("name", stepName);
                view.updateView("name");
            }
        }
        OperationResult operationResult = this.getView().invokeOperation("save");
        if (null != operationResult && operationResult.isSuccess()) {
            IDataModel model = this.getModel();
            Object ruleId = model.getDataEntity().getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pa_generatetry");
            showParameter.setCustomParam("rule", ruleId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "btnrun"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     *
     *  作用：值改变事件
     **/

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData changeSet = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        if ("conditiondesc".equals(name)) {
            String newValue = (String) changeSet.getNewValue();
            String oldValue = (String) changeSet.getOldValue();
            // Clearing the condition description also clears the stored condition JSON on the
            // current row, so the two cannot disagree.
            if (kd.bos.util.StringUtils.isEmpty(newValue) && kd.bos.util.StringUtils.isNotEmpty(oldValue)) {
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                model.setValue("conditionjson_tag", null, rowIndex);
            }
        } else if ("datafieldname".equals(name)) {
            String newValue = (String) changeSet.getNewValue();
            String oldValue = (String) changeSet.getOldValue();
            // An emptied field name is put back to its old value. beginInit and endInit wrap the
            // reset so it does not raise another change event, and a tip tells the user the field
            // cannot be empty.
            if (kd.bos.util.StringUtils.isEmpty(newValue) && kd.bos.util.StringUtils.isNotEmpty(oldValue)) {
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                model.beginInit();
                model.setValue("datafieldname", oldValue, rowIndex);
                model.endInit();
                this.getView().showTipNotification(ResManager.loadKDString("数据源字段不能为空。", "PAGenerateRuleFormPlugin_5", "fi-pa-formplugin", new Object[]{}));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String ctlKey = ctl.getKey();
        IDataModel model = this.getModel();
        // conditiondesc opens the condition editor for the current row.
        if ("conditiondesc".equals(ctlKey)) {
            //过滤条件弹框
            this.showDataSourceForm();
        } else if ("datafieldname".equals(ctlKey)) {
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            // beforeClick has already cancelled this path when the row has no data source, so
            // dataSource is expected to be non-null here.
            DynamicObject dataSource = (DynamicObject) model.getValue("datasource", rowIndex);
            String selectFields = (String) model.getValue("datafield_tag", rowIndex);
            this.showDataSourceSelectField(dataSource.getString("number"), selectFields);
        }
    }

    /**
     *
     *  作用：过滤条件弹框
     **/

    private void showDataSourceForm() {
        // Opens the pa_expression form modally for the current row's data source. It passes the
        // row's existing condition JSON and the proxy class name, and the result returns through
        // the conditiondesc callback.
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject dataSource = (DynamicObject) model.getValue("datasource", rowIndex);
        // Without a data source there is no entity to build a condition on, so a tip is shown and
        // nothing opens.
        if (null == dataSource) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源名称。", "PAGenerateRuleFormPlugin_0", "fi-pa-formplugin", new Object[]{}));
            return;
        }
        String billNumber = dataSource.getString("number");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("过滤条件", "PAGenerateRuleFormPlugin_1", "fi-pa-formplugin", new Object[]{}));
        showParameter.setFormId("pa_expression");
        showParameter.getCustomParams().put("customParamFilterForm", billNumber);
        showParameter.getCustomParams().put("customParamConditionJson", model.getValue("conditionjson_tag"));
        //指定代理类加载指定的脚本上下文
        showParameter.getCustomParams().put("PROXY_CLASS",
                PaGenerateDataSourceProxy.class.getName());
        showParameter.setCloseCallBack(new CloseCallBack(this, "conditiondesc"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     *
     *  作用：打开数据源字段
     **/

    private void showDataSourceSelectField(String entityNumber, String selectFieldCodes) {
        // Opens the field selector modally for an entity, preselecting the given comma-separated
        // field codes, which may be null. The result returns through the datafield_tag callback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_datasourceselectfield");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("datafield_tag", selectFieldCodes);
        parameter.setCloseCallBack(new CloseCallBack(this, "datafield_tag"));
        this.getView().showForm(parameter);
    }

    /**
     *
     *  作用：关闭事件后作用
     **/

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The callbacks form a chain: the data source list leads to the field selector, and the
        // field selector returns either ok or last (back to the list). The condition editor
        // returns JSON on its own.
        String actionId = event.getActionId();
        IDataModel model = this.getModel();
        if ("datasource".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (null == returnData || returnData.isEmpty()) {
                return;
            }
            // Only the first selected row is used.
            String returnEntity = returnData.get(0).getNumber();
            String selectFields = null;
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject dataSource = (DynamicObject) model.getValue("datasource", rowIndex);
            if (null != dataSource) {
                String dataSourceNumber = dataSource.getString("number");
                // The previous field selection is carried over only when the same entity is picked
                // again. For example, if the row holds X with "a,b", choosing X preselects "a,b",
                // while choosing Y opens with nothing preselected.
                if (dataSourceNumber.equals(returnEntity)) {
                    selectFields = (String) model.getValue("datafield_tag", rowIndex);
                }
            }
            this.showDataSourceSelectField(returnEntity, selectFields);
        }
        if ("datafield_tag".equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>) event.getReturnData();
            if (null == returnData) {
                return;
            }
            String action = returnData.get("action");
            // "last" reopens the data source list with the same filter, callback and preselection
            // used by the F7.
            if ("last".equals(action)) {
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_entityobject", false, 2);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.openDataSourceForm(showParameter);
                this.getView().showForm(showParameter);
            } else if ("ok".equals(action)) {
                // On "ok", the returned source number and field codes are written to the current
                // row, and the display names are computed the same way as in showModelData.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                String dataSourceNumber = returnData.get("number");
                String dataField = returnData.get("field");
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataSourceNumber);
                String fieldName = Arrays.stream(kd.bos.util.StringUtils.split(dataField, true, ',')).map(t -> PAGenerateRuleHelper.getEntityPropName(entityType, t)).collect(Collectors.joining(","));
                model.setValue("datasource", dataSourceNumber, rowIndex);
                model.setValue("datafield_tag", dataField, rowIndex);
                model.setValue("datafieldname", fieldName, rowIndex);
                // The row's condition is cleared because it was built for the previous data
                // source.
                model.setValue("conditiondesc", null, rowIndex);
                model.setValue("conditionjson_tag", null, rowIndex);
                this.getView().updateView("entryentity");
            }
        } else if ("conditiondesc".equals(actionId)) {
            String filterJson = (String) event.getReturnData();
            // An empty result, such as closing without confirming, keeps the row's existing
            // condition.
            if (kd.bos.util.StringUtils.isNotEmpty(filterJson)) {
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                model.setValue("conditiondesc", this.getFilterDesc(filterJson), rowIndex);
                model.setValue("conditionjson_tag", filterJson, rowIndex);
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     *
     *  作用：得到过滤条件显示描述
     **/

    private String getFilterDesc(String filterJson) {
        // The description is the filter text stored inside the condition JSON, wrapped as a
        // LocaleString.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        return new LocaleString(filterCondition.getFilter()).toString();
    }

    /**
     *
     *  作用：设置数据源列表弹框的过滤条件、回调和已选行
     **/

    private void openDataSourceForm(ListShowParameter showParameter) {
        // Limits the list to bill and base form models whose table name is neither empty nor a
        // single space. It sets the datasource callback and preselects the current row's data
        // source when there is one.
        showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"}).and(new QFilter("tablename", "!=", "")).and(new QFilter("tablename", "!=", " ")));
        showParameter.setCloseCallBack(new CloseCallBack(this, "datasource"));
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject dataSource = (DynamicObject) model.getValue("datasource", rowIndex);
        if (null != dataSource) {
            showParameter.setSelectedRow(dataSource.getPkValue());
        }
    }

    private String getChildPageId() {
        // Creates a random page id the first time and caches it. Later calls on the same page
        // return the same id, which keeps the editor view reachable across requests.
        String childPageId = this.getPageCache().get(CHILD_PAGEID);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(childPageId)) {
            return childPageId;
        } else {
            childPageId = UUID.randomUUID().toString();
            this.getPageCache().put(CHILD_PAGEID, childPageId);
            return childPageId;
        }
    }

    private IFormView getChildFormView() {
        // Looks up the embedded editor by the cached child page id. The caller checks the result
        // for null.
        return this.getView().getViewNoPlugin(this.getChildPageId());
    }


    private String getCodeNow(IFormView formView) {
        KingScriptEdit codeEdit = formView.getControl("kingscripteditap");
        // If the editor reports no text, the script already stored in the model is used, so a save
        // does not blank the script.
        String content = codeEdit.getText();
        if (content == null) {
            content = loadContextToCodeEditor();
        }

        return content;
    }

    private String loadContextToCodeEditor() {
        return (String) this.getModel().getValue("script_context_tag");
    }

    private void showCodeEditor(String scriptContext) {
        // Embeds the script editor inside the kingscriptframe container under the cached child
        // page id, at full height, with the title hidden and only the code editor shown.
        FormShowParameter flexFormParameter = new FormShowParameter();
        flexFormParameter.setFormId("bos_script_editor");
        flexFormParameter.setPageId(getChildPageId());
        flexFormParameter.getOpenStyle().setTargetKey("kingscriptframe");
        flexFormParameter.getOpenStyle().setShowType(ShowType.InContainer);
        flexFormParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
        flexFormParameter.getOpenStyle().getInlineStyleCss().setHeight("100%");
        flexFormParameter.setCustomParam("editTitle", String.valueOf(Boolean.FALSE));
        flexFormParameter.setCustomParam("isOnlyCodeEditor", String.valueOf(Boolean.TRUE));
        flexFormParameter.setCustomParam("scriptContext", scriptContext);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object enable = parameter.getCustomParam("showEnable");
        boolean isEnable = enable != null && (Boolean) enable;
        //用户是否有编辑权限
        long currUserId = RequestContext.get().getCurrUserId();
        // 产品ID : pa
        String appId = this.getView().getFormShowParameter().getAppId();
        // An empty app id from the show parameter falls back to "pa" before the app's primary id
        // is looked up for the permission check.
        appId = kd.bos.util.StringUtils.isEmpty(appId) ? "pa" : appId;
        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        // The extra plugin is added when showEnable is true or when the current user lacks the
        // permission item on pa_businessrule for this app.
        if (isEnable || !PermissionServiceHelper.checkPermission(currUserId, "15", appPk, "pa_businessrule", GENERATE_PERM_ITEM_ID)) {
            flexFormParameter.addCustPlugin(PAGenerateScriptFormPlugin.class.getName());
        }
        this.getView().showForm(flexFormParameter);
    }

    /**
     *
     *  作用：过滤的前置事件
     **/

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // Filter-grid field names end in a sub-property, such as "dim.number". Dropping the last
        // segment gives "dim", which is looked up in the analysis model's dimension map. The name
        // must contain a dot, and the rule must have an analysis model.
        String fieldName = evt.getFieldName();
        fieldName = fieldName.substring(0, fieldName.lastIndexOf("."));
        DynamicObject dataEntity = this.getModel().getDataEntity(false);
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(dataEntity.getDynamicObject("analysismodel").getLong("id"));
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        Dimension dimension = dimensionMap.get(fieldName);
        // Fields that are not dimensions get no extra filter. Dimension fields are limited to
        // their dimension group.
        if (null != dimension) {
            evt.addCustomQFilter(PADimensionHelper.getDimGroupFilter(dimension.getDimensionDy()));
        }
    }
}
