/*
 * Provides the form logic for a verification rule bill whose entry rows hold conditions built in a
 * modal expression designer. After a new bill is created, the first enabled analysis system and
 * its first enabled analysis model, by number, are filled in. A click on the condition setting
 * builds a field tree of the model's data table into the page cache and opens the designer. The
 * designer's returned JSON is parsed into the current entry row. Changing the system or model
 * clears the entry rows after a Yes/No confirmation, or restores the old value on No.
 */
package kd.fi.pa.formplugin.verification;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.pa.common.util.EntityFieldTreeOption;
import kd.fi.pa.common.util.EntityFieldTreeResult;
import kd.fi.pa.common.util.EntityTreeUtil;
import kd.fi.pa.common.util.ExpressionType;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 核算指标异常校验规则设置插件
 *
 * @ClassName: VerificationPlugIn
 */
@Deprecated
public class VerificationPlugIn extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    /**
     * Key of the filter grid control; beforeBindData gives it a fixed entity number.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String ANALYSIS_MODEL = "analysis_model";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Cap on the display text written to conditionsetting; for example, a 1500-character
     * translated expression is cut to its first 1024 characters.
     */
    private static final Integer FIELD_MAX_LENGTH = 1024;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the conditionsetting control reaches click(), which opens the expression
        // designer for the current entry row.
        this.addClickListeners("conditionsetting");
        // 给模型模型添加F7事件
        BasedataEdit f7 = (BasedataEdit) this.getControl(ANALYSIS_MODEL);
        // The cast assumes the analysis_model control is a base data field; its F7 list is then
        // filtered by beforeF7Select.
        f7.addBeforeF7SelectListener(this);
    }

    /**
     * (非 Javadoc)
     * <P>
     * Title: click
     * </p>
     * <p>
     * Description: 点击条件设置，以模态方式打开表达式设计器面板
     * </p>
     *
     * @param evt
     * @see AbstractBillPlugIn#click(EventObject)
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The row index is read before the designer opens, so that row's stored filterstring_TAG
        // JSON can be handed to it for re-editing.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        // 根据模型以及维度获得基础数据生成实体树
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue(ANALYSIS_MODEL);
        // 判断模型是否为空
        if (null == analysisModel) {
            // 请选择模型。
            this.getView().showErrorNotification(ResManager.loadKDString("请选择模型。", "VerificationPlugIn_0", "fi-pa-formplugin"));
            return;
        }
        // Resolves the number of the model's data table from the model's primary key.
        String entityNumber = VerificationHelper.getEntityNumber((Long) analysisModel.getPkValue());
        // The bare prefix "pa_" is taken to mean the model has no data table yet, as the message
        // says.
        if ("pa_".equals(entityNumber)) {
            // 当前模型未创建数据表，请先创建数据表。
            this.getView().showErrorNotification(ResManager.loadKDString("当前模型未创建数据表，请先创建数据表。", "VerificationPlugIn_1", "fi-pa-formplugin"));
            return;
        }
        // Caches the condition field tree under "filterstring", without sub-entries and with no
        // field type limit; the next line reads that cache entry, so the order matters.
        this.fillFields("filterstring", ExpressionType.Condition, false, null, entityNumber);
        this.showConditionForm(index, "filterstring", this.getPageCache().get("filterstring"), entityNumber);
    }

    /**
     * (非 Javadoc)
     * <P>
     * Title: closedCallBack
     * </p>
     * <p>
     * Description: 关闭表达式设计弹出的表达式设计器后，接收返回值
     * </p>
     *
     * @param e
     * @see AbstractBillPlugIn#closedCallBack(ClosedCallBackEvent)
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id matches the CloseCallBack id that showConditionForm sets from
        // sourceCtrlKey.
        if ("filterstring".equals(e.getActionId())) {
            // "filterstring" serves as both the expression key, whose _TAG field stores the JSON,
            // and the description key.
            this.receiveExpressionSet(e, ENTRYENTITY, "filterstring", "filterstring");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置过滤栏的表 不存在实体类
        this.setDefaultCustomFilter();
    }

    private void setDefaultCustomFilter() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        if (null != filterGrid) {
            // Points the filter grid at the rule bill's own entity.
            filterGrid.setEntityNumber("pa_verificationrule");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认分析体系
        DynamicObject sysSettingObject = (DynamicObject) this.getModel().getValue("analysis_system");
        // The same enable filter is reused below, joined with the system, for the model query.
        QFilter filter = new QFilter("enable", "=", "1");
        if (null == sysSettingObject) {
            // 启用的分析体系
            DynamicObjectCollection query = QueryServiceHelper.query("pa_anasystemsetting", "id,name,number", filter.toArray(), "number asc", 1);
            if (query.size() == 0) {
                // 没有启用的分析体系
                return;
            }
            this.getModel().setValue("analysis_system", query.get(0).get("id"));
        }
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue(ANALYSIS_MODEL);
        if (null == analysisModel) {
            // The filter becomes enable = 1 and analysis_system = the current system id, whether
            // that system was already set or was just defaulted.
            filter = filter.and(new QFilter("analysis_system", "=", ((DynamicObject) this.getModel().getValue("analysis_system")).get("id")));
            DynamicObjectCollection query = QueryServiceHelper.query("pa_analysismodel", "id,name,number", filter.toArray(), "number asc", 1);
            if (query.size() == 0) {
                // 该分析体系下没有启用的分析模型
                return;
            }
            // Defaults the model to the lowest-numbered enabled model of that system; if none
            // exists, the model stays empty.
            this.getModel().setValue(ANALYSIS_MODEL, query.get(0).get("id"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Only the analysis_model lookup is filtered; with no system selected, its list opens
        // without these filters.
        String name = arg.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if (ANALYSIS_MODEL.equals(name)) {
            DynamicObject sysSettingObject = (DynamicObject) this.getModel().getValue("analysis_system");
            if (null == sysSettingObject) {
                return;
            }
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("analysis_system", "=", sysSettingObject.getPkValue()));
        }
    }

    /**
     * 重写值被改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取值被修改的字段key
        String fieldKey = e.getProperty().getName();
        // 新旧值修改事件集合，只取第一条
        ChangeData changeData = e.getChangeSet()[0];

        // Only the first change row is read; its old value is carried in the confirmation so a No
        // answer can restore it.
        Object oldValue = changeData.getOldValue();
        IDataModel model = this.getModel();

        if ("analysis_system".equals(fieldKey) || "analysis_model".equals(fieldKey)) {
            // 切换分析体系或分析模型会清空执行步骤信息,但前提是执行步骤信息不为空
            DynamicObjectCollection entryCollection = model.getEntryEntity(ENTRYENTITY);
            // The switch goes ahead without asking when there are no entry rows or the first row's
            // conditionsetting is empty; only the first row is checked. Otherwise the confirm
            // callback id is the field key, and the custom value is "fieldKey,oldId", for example
            // "analysis_model,42", or "analysis_model," when there was no old value.
            if (null == entryCollection || entryCollection.isEmpty() || StringUtils.isEmpty(entryCollection.get(0).getString("conditionsetting"))) {
                systemAndModelRelation(fieldKey, model);
            } else {
                // 切换分析体系或分析模型会清空执行步骤信息，是否继续？
                this.getView().showConfirm(ResManager.loadKDString("切换分析体系或分析模型会清空执行步骤信息，是否继续？", "VerificationPlugIn_2", "fi-pa-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(fieldKey, this), null,
                        fieldKey + ',' + (oldValue == null ? "" : ((DynamicObject) oldValue).get("id")));
            }
        }
    }

    /**
     * Only a change of analysis_system does anything here; a model change needs no follow-up,
     * because the entry rows were already handled by the caller.
     */
    private void systemAndModelRelation(String fieldKey, IDataModel model) {
        // 切换分析体系需要重新获取下模型字段过滤条件（分析体系改了则同样模型也会修改）
        if (StringUtils.equals("analysis_system", fieldKey)) {
            // 若分析体系为空，则模型设置为空
            if (null == model.getValue("analysis_system")) {
                // A cleared system also clears the model.
                model.setValue("analysis_system", null);
                model.setValue(ANALYSIS_MODEL, null);
                return;
            }
            QFilter filter = new QFilter("enable", "=", "1");
            filter = filter.and(new QFilter("analysis_system", "=",
                    ((DynamicObject) model.getValue("analysis_system")).get("id")));
            // Picks the lowest-numbered enabled model of the new system, or empties the model when
            // the system has none.
            DynamicObjectCollection query = QueryServiceHelper.query("pa_analysismodel", "id,name,number", filter.toArray(), "number asc", 1);
            if (query.size() == 0) {
                model.setValue(ANALYSIS_MODEL, null);
            } else {
                model.setValue(ANALYSIS_MODEL, query.get(0).get("id"));
            }
        }
    }

    // 构建节点数据
    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls, String entityNumber) {
        // When there is no metadata for the entity, an empty string is cached, so the designer
        // receives empty tree nodes and non_fields is left unchanged.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainEntityType == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(mainEntityType);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            // The tree is stored as JSON because the page cache holds strings.
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(key, toJson);
            // 缓存不支持解析的非实体字段
            String nonFdStr = this.getPageCache().get("non_fields");
            // Non-entity fields build up across calls as a set union, so repeated clicks add no
            // duplicates.
            if (nonFdStr != null) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    // 弹出条件设置器
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes, String entityNumber) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_expression");
        // The row's _TAG field holds the JSON the designer last returned, so a reopen starts from
        // the saved condition.
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("sourcebill", "pa_verificationrule");
        // The model must be set here, because getModelBaseData reads its dimension entries; click
        // checks for this before calling.
        showParameter.getCustomParams().put("analysismodel", SerializationUtils.toJsonString(getModelBaseData((DynamicObject) this.getModel().getValue("analysis_model"))));
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam("non_fields", this.getPageCache().get("non_fields"));
        // Function types are serialised to XML once per page and then reused from the cache.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The close callback id is sourceCtrlKey, which closedCallBack uses to route the returned
        // value.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The designer is given the name of a proxy class to load for this bill.
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaConditionVerificationProxy");
        this.getView().showForm(showParameter);
    }

    // 遍历模型获得维度基础数据
    private Map<String, String> getModelBaseData(DynamicObject dynamicObjects) {
        // Collects the primary keys of the model's dimensions and loads their number, type and
        // assistant source in one cached query.
        DynamicObjectCollection dimensionEntry = dynamicObjects.getDynamicObjectCollection("dimension_entry");
        List<Object> collect = dimensionEntry.stream().map(dimension -> dimension.getDynamicObject("dimension").getPkValue())
                .collect(Collectors.toList());
        Map<Object, DynamicObject> paDimension = BusinessDataServiceHelper.loadFromCache("pa_dimension", "number,dimensiontype,assistantsource",
                new QFilter("id", "in", collect).toArray());
        Collection<DynamicObject> dimensions = paDimension.values();
        // Only assistant-data dimensions are kept, mapped from dimension number to the assistant
        // source key as a string; for example, dimension "D01" with source 100 gives "D01" ->
        // "100".
        Map<String, String> baseHashMap = new HashMap<>(dimensions.size());
        for (DynamicObject dimension : paDimension.values()) {
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            if (DimensionTypeEnum.ASSISTANTDATA != dimensionType) {
                continue;
            }
            baseHashMap.put(dimension.getString("number"), dimension.getDynamicObject("assistantsource").getPkValue().toString());
        }
        return baseHashMap;
    }

    // 接收返回值
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        // When the designer closes without return data, the row is left unchanged.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();

            // The result is written to the entry's current row, which is expected to be the row
            // the designer was opened from.
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            // A blank result clears the condition: the display text, the _TAG JSON and the
            // expression fields are all emptied.
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(descFldKey, "", row);
                this.getModel().setValue(expressionFldKey + "_TAG", "", row);
                this.getModel().setValue("conditionsetting", "", row);
                this.getModel().setValue("expression", "", row);
            } else {
                CRCondition filterObj = SerializationUtils.fromJsonString(str, CRCondition.class);
                // 将json存入引擎_TAG,作为下次打开二次编辑依赖的表达式
                this.getModel().setValue(expressionFldKey + "_TAG", str, row);
                // 显示用表达式不能超过字段最大长度
                String desp = "";
                // A blank translated expression leaves the display text empty.
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }
                if (desp.length() > FIELD_MAX_LENGTH) {
                    desp = desp.substring(0, FIELD_MAX_LENGTH);
                }
                this.getModel().setValue("conditionsetting", desp, row);

                // When the combined expression is empty, the method returns early and the row's
                // expression field keeps its previous value.
                String expression = this.getExpression(filterObj);
                if (StringUtils.isEmpty(expression)) {
                    return;
                }
                this.getModel().setValue("expression", expression, row);
            }
        }
    }

    /**
     * Builds a QFilter from the condition's filter part against the model's data table, then joins
     * its text with the condition's own expression. For example, "a = 1" and "b > 2" give "a = 1
     * and b > 2". If either is empty the other is used alone, and if both are empty the result is
     * null.
     */
    private String getExpression(CRCondition filterObj) {
        MainEntityType dataEntityType = MetadataServiceHelper
                .getDataEntityType(VerificationHelper.getEntityNumber((Long) ((DynamicObject) this.getModel().getValue("analysis_model")).getPkValue()));
        FilterCondition filterCondition = filterObj.getFilterCondition();
        FilterBuilder fb = new FilterBuilder(dataEntityType, filterCondition);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        // Turns the built filter into the text form that is stored on the row.
        String expression1 = fb.getQFilter().toString();
        String expression2 = filterObj.getExpression();
        String resultExpression = null;
        if (StringUtils.isNotEmpty(expression1) && StringUtils.isNotEmpty(expression2)) {
            resultExpression = expression1 + " and " + expression2;
        } else if (StringUtils.isNotEmpty(expression2)) {
            resultExpression = expression2;
        } else if (StringUtils.isNotEmpty(expression1)) {
            resultExpression = expression1;
        }
        return resultExpression;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackKey = messageBoxClosedEvent.getCallBackId();
        IDataModel model = this.getModel();
        // Only the confirmations raised by propertyChanged, keyed by the changed field, are
        // handled.
        if (StringUtils.equals(ANALYSIS_MODEL, callBackKey) || StringUtils.equals("analysis_system", callBackKey)) {
            // 是否切换分析体系或者模型会清空执行步骤信息
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // On Yes, all entry rows are deleted and one blank row is added. The
                // system-to-model link is then re-run for a system change.
                model.deleteEntryData(ENTRYENTITY);
                model.createNewEntryRow(ENTRYENTITY);
                systemAndModelRelation(callBackKey, model);
            } else {
                // 否 保留原始值
                model.beginInit();
                // The custom value was built in propertyChanged as "fieldKey,oldId" and the old id
                // is empty when there was no previous value; split then drops the trailing empty
                // string, so the field is restored to empty.
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                String[] oldValueArr = oldValue.split(",");
                // For example, "analysis_system,42" sets analysis_system back to 42. A non-numeric
                // id part would make parseLong throw.
                model.setValue(oldValueArr[0], oldValueArr.length > 1 ? Long.parseLong(oldValueArr[1]) : null);
                model.endInit();
                this.getView().updateView(oldValueArr[0]);
            }
        }
    }
}
