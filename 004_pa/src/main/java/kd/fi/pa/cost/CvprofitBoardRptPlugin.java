/*
 * Report form plugin behind the cost-volume-profit board. It sets up the filter panel, turns the
 * filter fields into a CvprofitQueryParam, and pushes results to the custom control through
 * CvprofitBoadCusViewHelper. Two analysis types are handled: a schema, whose filters the user
 * enters, and a snapshot, whose filters are restored from the saved snapshot. afterQuery stores
 * the param as JSON in the page cache. The toolbar "save as snapshot" proceeds only when freshly
 * built filters equal that cached param. The control's "saveas" custom event then builds the
 * snapshot text and opens the snapshot edit form.
 */
package kd.fi.pa.cost;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.pa.common.PAReportFilter;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.cost.data.CvprofitModel;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.cost.data.CvprofitSchema;
import kd.fi.pa.cost.data.CvprofitSnapshoot;
import kd.fi.pa.utils.PAUtil;

/**
 * 分析看板报表条件
 */
public class CvprofitBoardRptPlugin extends AbstractReportFormPlugin {

    /**
     * Page-cache key for the JSON of the param used by the last afterQuery. itemClick compares the
     * current filters against it before allowing save-as.
     */
    private static final String CACHE_REFRESH_PARAM = "cache_refresh_param";


    /**
     * Declaring the filter panel as a custom control lets onGetControl substitute its own control
     * for that key.
     */
    @Override
    public void initialize() {
        getView().addCustomControls("reportfilterap");
    }

    /**
     * Wraps the standard ReportFilter in a PAReportFilter. The instanceof check stops an already
     * wrapped control from being wrapped again.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if("reportfilterap".equals(key)){
            Control control = e.getControl();
            if(control != null && !(control instanceof PAReportFilter)){
                e.setControl(PAReportFilter.create((ReportFilter) control));
            }
        }
    }

    /**
     * Listeners are attached according to model values at registration time. A schema type filters
     * the F7 by the schema use-org base-data filter. A snapshot type limits "schemaorg" to every
     * use-org id of pa_cvprofitschema. The period filter is added only when the period entity is
     * bd_period, and the orgset and dimension filters only when a model is already set.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Object analysistype = getModel().getValue("analysistype");
        if(Objects.equals(analysistype, "pa_cvprofitschema")){
            BasedataEdit analysisobjectF7 = (BasedataEdit) getControl("analysisobject");
            analysisobjectF7.addBeforeF7SelectListener(event -> {// 过滤权限控制
                CtrlUnitUseOrg useOrg = CtrlUnitUseOrg.create("pa_cvprofitschema");
                event.addCustomQFilter(useOrg.getBaseDataFilter());
            });
        }
        else if(Objects.equals(analysistype, "pa_cvprofitsnapshoot")){
            BasedataEdit analysisobjectF7 = (BasedataEdit) getControl("analysisobject");
            analysisobjectF7.addBeforeF7SelectListener(event -> {// 过滤权限控制
                CtrlUnitUseOrg useOrg = CtrlUnitUseOrg.create("pa_cvprofitschema");
                event.addCustomQFilter(new QFilter("schemaorg", "in", useOrg.getAllUseOrgIds()));
            });
        }

        Object periodentity = getModel().getValue("periodentity");
        if(Objects.equals(periodentity, "bd_period")){
            BasedataEdit modelF7 = (BasedataEdit) getControl("period");
            modelF7.addBeforeF7SelectListener(event -> {// 过滤期间
                // The model is read when the F7 opens, not when the listener is registered. The
                // period type therefore follows whatever model is selected at that moment.
                CvprofitModel model = CvprofitModel.create(getModel().getValue("model_id"));
                event.addCustomQFilter(new QFilter("periodtype", "=", model.getPeriodtypeID()));
            });
        }

        Object value = getModel().getValue("model");
        if(value instanceof DynamicObject){
            BasedataEdit orgsetF7 = (BasedataEdit) getControl("orgset");
            orgsetF7.addBeforeF7SelectListener(event -> { // 加载用户授权组织范围
                // Organisation choices are limited to the ids returned by getMergePermOrgs. An
                // empty set leaves no selectable rows.
                Set<Long> permOrgs = CvprofitBusinessHelper.getMergePermOrgs();
                event.addCustomQFilter(new QFilter("id", "in", permOrgs));
            });

            BasedataEdit dimensionF7 = (BasedataEdit) getControl("dimension");
            dimensionF7.addBeforeF7SelectListener(event -> {// 口径模型里设置的分析维度
                CvprofitModel model = CvprofitModel.create(getModel().getValue("model_id"));
                // Only dimensions in the chosen model's ordinary dimension set can be picked.
                event.addCustomQFilter(new QFilter("id", "in", model.getOrdinaryDimensionSet()));
            });
        }

        super.addItemClickListeners("toolbarap");
    }

    /**
     * Defaults apply only when the opener passed "sourceformid". A new entity instance is created
     * and its fields are written through IFieldHandle on that instance. The model id is looked up
     * from "sourcepkValue" via queryModelBySchema. The period entity is filled only when that id
     * is valid and the model names a period entity.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // 获取是否从“分析方案”、“分析快照”进入
        Object sourceformid = this.getView().getFormShowParameter().getCustomParam("sourceformid");
        Object sourcepkValue = this.getView().getFormShowParameter().getCustomParam("sourcepkValue");
        if (StringUtils.isNotBlank(sourceformid)) {// 有关联的数据，则填入默认值
            DynamicObject instance = (DynamicObject) getModel().getDataEntityType().createInstance();
            e.setDataEntity(instance);
            DataEntityPropertyCollection properties = instance.getDataEntityType().getProperties();
            ((IFieldHandle) properties.get("analysistype")).setFieldValue(getModel(), instance, sourceformid);
            ((IFieldHandle) properties.get("analysisobject")).setFieldValue(getModel(), instance, sourcepkValue);
            Long modelId = CvprofitBusinessHelper.queryModelBySchema(sourcepkValue);
            ((IFieldHandle) properties.get("model")).setFieldValue(getModel(), instance, modelId);

            if(PAUtil.idNotNull(modelId)){
                CvprofitModel model = CvprofitModel.create(modelId);
                if(StringUtils.isNotEmpty(model.getPeriodEntityName())) // 口径模型中设置了期间实体，则填入
                ((IFieldHandle) properties.get("periodentity")).setFieldValue(getModel(), instance, model.getPeriodEntityName());
            }
        }
    }

    /**
     * The analysis-object field takes its caption from the display name of the entity named by
     * "analysistype". For example, "pa_cvprofitsnapshoot" captions it with that entity's display
     * name.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FieldEdit edit = (FieldEdit) getControl("analysisobject");
        Object value = getModel().getValue("analysistype");
        if(value instanceof String){
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) value);
            edit.setCaption(dataEntityType.getDisplayName());
        }
    }

    /**
     * Only the first entry of the change set is read. Picking an analysis object of a known type
     * returns early after filling from it. A cleared object or another type clears "model"
     * instead.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object analysistype = getModel().getValue("analysistype");
        if(Objects.equals(name, "analysisobject")){// 分析对象，如果是快照，就快速填入快照的筛选条件；否则清空
            if(newValue instanceof DynamicObject){
                Object pkvalue = ((DynamicObject) newValue).get("id");
                if(Objects.equals(analysistype, "pa_cvprofitschema")){
                    changeSchama(pkvalue);
                    return;
                } else if(Objects.equals(analysistype, "pa_cvprofitsnapshoot")) {
                    changeSnapshoot(pkvalue);
                    return;
                }
            }
            getModel().setValue("model", null);
        }
        else if(Objects.equals(name, "model")){
            if(newValue instanceof DynamicObject){
                Object pkvalue = ((DynamicObject) newValue).get("id");
                CvprofitModel model = CvprofitModel.create(pkvalue);
                String periodEntityName = model.getPeriodEntityName();
                if(StringUtils.isNotEmpty(periodEntityName)) // 口径模型中设置了期间实体，则填入
                getModel().setValue("periodentity", periodEntityName);
            }else {
                getModel().setValue("periodentity", null);
            }

            getModel().setValue("orgset", null);
            getModel().setValue("period", null);
            getModel().setValue("dimension", null);
            getModel().setValue("dimensionmembertxt", null);
            getModel().setValue("dimensionmember_TAG", null);
        }
    }

    /**
     * For a schema, only the model is filled, taken from the model that queryModelBySchema finds
     * for the schema.
     */
    private void changeSchama(Object pkvalue) {
        Object modelId = CvprofitBusinessHelper.queryModelBySchema(pkvalue);
        getModel().setValue("model", modelId);
    }

    /**
     * For a snapshot, bindSnapshootInfo copies the snapshot's stored filter values into the model.
     * updateView then refreshes the whole form so every changed field is shown.
     */
    private void changeSnapshoot(Object pkvalue) {
        CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(pkvalue);
        CvprofitQueryParam queryParam = snapshoot.getCvprofitQueryParam();

        CvprofitBusinessHelper.bindSnapshootInfo(getModel(), queryParam);
        getView().updateView();
    }

    /**
     * Save-as checks run in order: valid filters, a cached query, then equality with that cache.
     * Equality relies on CvprofitQueryParam.equals. Example: query with period A, switch to period
     * B, click save-as; the params differ, so the "filters changed" tip appears and nothing is
     * sent.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(Objects.equals(itemKey, "tblsaveas")){// 另存为快照
            ReportQueryParam queryParam = new ReportQueryParam();
            boolean query = verifyQuery(queryParam);
            if(query){
                CvprofitQueryParam param = (CvprofitQueryParam) queryParam.getCustomParam().get("queryParam");
                String bigObject = getPageCache().getBigObject(CACHE_REFRESH_PARAM);// 内存中的查询参数，和最新的查询参数是否一致
                if(StringUtils.isEmpty(bigObject)){
                    getView().showTipNotification(ResManager.loadKDString("请先“查询”后，再“另存为快照”。", "CvprofitBoardRptPlugin_0", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                CvprofitQueryParam cacheParam = SerializationUtils.fromJsonString(bigObject, CvprofitQueryParam.class);// 内存缓存的参数
                if(!param.equals(cacheParam)){// 参数改变，需提示用户
                    getView().showTipNotification(ResManager.loadKDString("过滤条件发生改变，请先“查询”后，再“另存为快照”。", "CvprofitBoardRptPlugin_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                CvprofitBoadCusViewHelper.send_event(getView(), "saveas", param);
            }

        }
    }

    /**
     * Returns true only when a param has been placed under "queryParam" and has passed the checks.
     * Every failure shows a tip and returns false, including any exception thrown inside, which is
     * caught and shown.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {

        try {
            CvprofitQueryParam param = new CvprofitQueryParam();
            String analysistype = (String) getModel().getValue("analysistype");
            param.setAnalysistype(analysistype);

            Object object = getModel().getValue("analysisobject");
            // When the object has not loaded but an id is still stored, the tip asks to re-enter
            // because the current value is unusable. When no id is stored, it simply asks to fill
            // the field.
            if(!(object instanceof DynamicObject)){
                Object pkvalue = getModel().getValue("analysisobject_id");
                showTips(Collections.singletonList("analysisobject"), PAUtil.idNotNull(pkvalue));
                return false;
            }

            param.setAnalysisobjectId((Long) ((DynamicObject) object).getPkValue());

            // 判断不同的分析类型，走不同的查询逻辑
            if(Objects.equals(analysistype, "pa_cvprofitschema")){// 分析方案查询
                param.setName( ((DynamicObject) object).getString("name") );
                param.setModelId((Long) getModel().getValue("model_id"));

                DynamicObjectCollection orgset = (DynamicObjectCollection) getModel().getValue("orgset");
                if(orgset != null){
                    // "orgset" is a multi-select collection in which each row's "fbasedataid_id"
                    // is an org id. Collecting into a set merges duplicates.
                    param.setOrgsetId(orgset.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet()));
                }

                param.setPeriodentity((String) getModel().getValue("periodentity"));

                Object period = getModel().getValue("period");
                if(period instanceof DynamicObject){
                    param.setPeriodId((Long) ((DynamicObject) period).getPkValue());
                }

                param.setDimensionId((Long) getModel().getValue("dimension_id"));
                param.setDimensionmember((String) getModel().getValue("dimensionmembertxt"));
                param.setDimensionmember_tag((String) getModel().getValue("dimensionmember_TAG"));
                // The param is stored before validation. validEnable may throw, and that is caught
                // below and shown as a tip.
                queryParam.getCustomParam().put("queryParam", param);
                CvprofitSchema cvprofitSchema = CvprofitSchema.create(param.getAnalysisobjectId());
                cvprofitSchema.validEnable();
                // valid returns the keys of fields that fail. An empty list means the query may
                // run. The keys go to showTips, which looks them up as FieldEdit controls.
                List<String> valid = cvprofitSchema.valid(param);
                if(valid.isEmpty()) return true;
                showTips(valid, false);
                return false;
            }
            else if(Objects.equals(analysistype, "pa_cvprofitsnapshoot")) {// 快照查询
                CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(((DynamicObject) object).getPkValue());
                // The snapshot's stored param is reused as is. Only the type and object id are
                // overwritten with the current selection, so later equality checks match this
                // form's state.
                CvprofitQueryParam from = snapshoot.getCvprofitQueryParam();
                from.setAnalysistype(param.getAnalysistype());
                from.setAnalysisobjectId(param.getAnalysisobjectId());
                // 快照不需要重新设置条件，直接从快照取出，然后查询
                queryParam.getCustomParam().put("queryParam", from);
                snapshoot.validEnable();
            }
            // A type that is neither schema nor snapshot also reaches here and returns true
            // without a "queryParam" entry. afterQuery then gets a null param, and send_event
            // sends no data.
            return true;
        }catch (Exception ex){
            ViewHelper.showTip(getView(), ex);
        }
        return false;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        try {
            // 根据分析看板的类型，获取对应的查询参数，生成对应的查询指令
            CvprofitQueryParam param = (CvprofitQueryParam) queryParam.getCustomParam().get("queryParam");
            // The param is cached before sending, so the save-as check compares against this query
            // even if sending the result then fails.
            getPageCache().putBigObject(CACHE_REFRESH_PARAM, SerializationUtils.toJsonString(param)); // 记住此次参数。
            CvprofitBoadCusViewHelper.send_event(getView(), "refresh", param);

        }catch (Exception ex){
            ViewHelper.showTip(getView(), ex);
        }
    }

    /**
     * When the parent is the board form "pa_cvprofitboard", closing this view closes the parent
     * instead. sendFormAction pushes the parent's close to the client, and this view's own close
     * is cancelled.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // 快照查看的时候，关闭自身页面，同时关闭快照的页面。
        IFormView parentView = getView().getParentView();
        if(parentView != null && Objects.equals(parentView.getEntityId() ,"pa_cvprofitboard")){
            parentView.close();
            getView().sendFormAction(parentView);
            e.setCancel(true);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only events from the board control are handled. Its event arguments are a JSON string
        // passed on to builSnapshoot.
        final String key = e.getKey();
        final String eventName = e.getEventName();
        // 通过自定义事件，接收报表内的动作，然后集中在form前端处理。
        if(CvprofitBoadCusViewHelper.KEY_CUSTOMER_CONTROL.equals(key)){
            if("saveas".equals(eventName)){// 保存为快照
                String eventArgs = e.getEventArgs();
                ReportQueryParam queryParam = new ReportQueryParam();
                boolean query = verifyQuery(queryParam);
                if(query){
                    try {
                        CvprofitQueryParam param = (CvprofitQueryParam) queryParam.getCustomParam().get("queryParam");
                        String snapshoot;
                        String useorg;
                        if(Objects.equals(param.getAnalysistype(), "pa_cvprofitschema")){
                            // 如果当前是“分析方案”中进入，则只能保存“分析快照”中。
                            CvprofitSchema cvprofitSchema = CvprofitSchema.create(param.getAnalysisobjectId());
                            Map<String, Object> argsMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
                            // Only an exact Boolean TRUE under "noData" blocks saving. A missing
                            // key defaults to FALSE and proceeds.
                            if(Objects.equals(argsMap.getOrDefault("noData", Boolean.FALSE), Boolean.TRUE)){
                                String tip = ResManager.loadKDString("分析看板必要参数值为空，不支持另存为快照，请检查分析方案取值。", "CvprofitBoardRptPlugin_4", "fi-pa-formplugin", new Object[0]);
                                getView().showTipNotification(tip);
                                return;
                            }
                            snapshoot = cvprofitSchema.builSnapshoot(param, eventArgs);
                            // A schema snapshot takes its use org from the opener's "useorg"
                            // parameter. A snapshot resaved from another snapshot keeps that
                            // snapshot's create org.
                            useorg = getUseorg();
                        }
                        else if(Objects.equals(param.getAnalysistype(), "pa_cvprofitsnapshoot")){
                            // 如果当前是“分析快照”中进入，则只能保存“分析快照”中。
                            CvprofitSnapshoot cvprofitSnapshoot = CvprofitSnapshoot.create(param.getAnalysisobjectId());
                            snapshoot = cvprofitSnapshoot.builSnapshoot(param, eventArgs);
                            useorg = cvprofitSnapshoot.getCreateOrg();
                        }
                        else return;

                        // Opens the snapshot edit form as a new record holding the built snapshot
                        // text and use org. A failure in building or opening is shown as a tip.
                        CvprofitSnapshootEdit.openByAsNew(this, snapshoot, useorg);
                    }catch (Exception ex){
                        ViewHelper.showTip(getView(), ex);
                    }

                }
            }
        }
    }

    /**
     * Each key is shown by its field's localized display name in quotes, joined with "、". For
     * example, two failing fields give “A”、“B”. isDelete chooses between the "re-enter, current
     * value unusable" wording and the plain "please fill" wording.
     */
    private void showTips(List<String> valid, boolean isDelete) {
        String collect = valid.stream()
                .map(s -> String.format("“%s”", ((FieldEdit) getControl(s)).getDisplayName().getLocaleValue()))
                .collect(Collectors.joining("、"));
        if(isDelete){
            getView().showTipNotification(String.format(ResManager.loadKDString("请按要求重新填写%s，当前填入的值不可用。", "CvprofitBoardRptPlugin_2", "fi-pa-formplugin", new Object[0]), collect));
        }else {
            getView().showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "CvprofitBoardRptPlugin_3", "fi-pa-formplugin", new Object[0]), collect));
        }
    }

    public String getUseorg() {
        // Null when the opener passed no "useorg" custom parameter.
        return (String) getView().getFormShowParameter().getCustomParam("useorg");
    }
}
