/*
 * Drives the editing form for a derivation rule, which is built in one of four modes: mapping
 * table "A", mapping relationship "B", custom condition "C" or script "X". The chosen mode decides
 * which panels show and which fields are required, and the entries of the other modes are cleared.
 * registerListener wires click and F7 events. beforeF7Select narrows each lookup to dimensions of
 * the chosen analysis model, and propertyChanged clears fields that depend on a changed value.
 * click opens modal pickers whose CloseCallBack action id is dispatched in closedCallBack, which
 * writes the picked values back to the current entry row. The page cache is shared state:
 * "dimensionFilters" holds the serialized required-dimension filters, and "shareRuleErrorKey"
 * holds the last save-validation message set by validateData before save.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataValueTypeEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.formplugin.verification.PaDerivationObjProxy;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.ModelUtil;

/**
 * One instance serves as both the before-F7 and after-F7 listener for the basedata controls
 * registered in registerListener. beforeF7Select only adds filters or cancels a lookup.
 * afterF7Select only changes whether fields can be edited.
 */
public class PADerivationRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener,AfterF7SelectListener {

    private static final Log logger = LogFactory.getLog(PADerivationRulePlugin.class);

    private static final String ALGO_KEY = PADerivationRulePlugin.class.getName();

    /**
     * 发送方分录标识
     */
    private static final String ENTRY_SENDER = "sendentryentity";

    /**
     * 条件公共字段-发送方维度
     */
    private static final String FIELD_SEND_DIMENSION = "senddimension";

    /**
     * 条件公共字段-发送方条件
     */
    private static final String FIELD_COMBOFIELD = "combofield";

    /**
     * 条件公共字段-发送方维度值ID
     */
    private static final String FIELD_DIMENSIONTEXT = "dimensiontext";

    /**
     * 条件公共字段-发送方维度值展现
     */
    private static final String FIELD_DIMENSIONVALUE_E = "dimensionvalue_e";

    /**
     * 条件公共字段-取数值
     */
    private static final String FIELD_DIMENSIONVALUE = "dimensionvalue";

    /**
     * 衍生规则标识
     */
    private static final String FIELD_COMBO = "derivationmode";

    /**
     * 映射表衍生方式
     */
    private static final String DERIVATION_MODE_MAPPING_MAP = "A";

    /**
     * 维度对应关系衍生方式
     */
    private static final String DERIVATION_MODE_MAPPING_RELATIONSHIP = "B";

    /**
     * 自定义条件衍生方式
     */
    private static final String DERIVATION_MODE_CUSTOM = "C";

    /**
     * 脚本衍生方式
     */
    private static final String DERIVATION_MODE_SCRIPT = "X";

    /**
     * 映射表面板
     */
    private static final String PANEL_MAPPING_MAP = "mappingmappanel";

    /**
     * 关联条件分录-源维度标识
     */
    private static final String DIMENSION_MAPPING_TABLE_SOURCE = "mt_source";

    /**
     * 关联条件分录-目标维度标识
     */
    private static final String DIMENSION_MAPPING_TABLE_TARGET = "mt_target";

    /**
     * 关联字段分录
     */
    private static final String ENTRY_MAPPING_TABLE_TARGET = "mt_target_entryentity";

    /**
     * 关联字段分录
     */
    private static final String ENTRY_MAPPING_TABLE_SOURCE = "mt_source_entryentity";

    /**
     * 对照表
     */
    private static final String FIELD_MAPPING_MAP = "mappingmap";

    /**
     * 对照表基础资料类型
     */
    private static final String FIELD_MAPPING_MAP_TYPE = "mappingmaptype";

    /**
     * 实体对象过滤条件描述
     */
    private static final String FIELD_ENTITY_CONDITION_DESC = "entitycondtiondesc";

    /**
     *实体对象过滤条件描述
     */
    private static final String FIELD_ENTITY_CONDITION_TAG = "entitycondtionjson_tag";

    /**
     *乘数
     */
    private static final String FIELD_DERIVATION_MUL_VAL = "derivationmulval";

    /**
     * 关联条件-源维度字段
     */
    private static final String FIELD_MAPPING_TABLE_SOURCE = "mt_sourcefield";

    /**
     * 关联条件-对照表源字段
     */
    private static final String FIELD_MAPPING_TABLE_M_SOURCE = "mt_m_sourcefield";

    /**
     * 关联条件-目标维度字段
     */
    private static final String FIELD_MAPPING_TABLE_TARGET = "mt_targetfield";

    /**
     * 关联条件-对照表目标字段
     */
    private static final String FIELD_MAPPING_TABLE_M_TARGET = "mt_m_targetfield";

    /**
     * 关联条件-默认目标ID
     */
    private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TEXT = "mt_m_default_text";

    /**
     * 关联条件-默认目标展现
     */
    private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E = "mt_m_default_text_e";

    /**
     * 赋值到目标维度-对照表目标类型-基础数据
     */
    private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_BASE_DATA = "mt_m_fieldtype_basedata";

    /**
     * 赋值到目标维度-对照表目标类型-辅助资料
     */
    private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_ASSISTANT = "mt_m_fieldtype_assistant";

    /**
     * 关联条件-源维度字段类型
     */
    private static final String FIELD_MAPPING_TABLE_SOURCE_TYPE = "mt_sourcefield_type";

    /**
     * 关联条件-对照表源字段类型
     */
    private static final String FIELD_MAPPING_TABLE_M_SOURCE_TYPE = "mt_m_sourcefield_type";

    /**
     * 关联条件-源维度字段值
     */
    private static final String FIELD_MAPPING_TABLE_SOURCE_NUMBER = "mt_sourcefield_number";

    /**
     * 关联条件-对照表源字段值
     */
    private static final String FIELD_MAPPING_TABLE_M_SOURCE_NUMBER = "mt_m_sourcefield_number";

    /**
     * 关联条件-目标维度字段值
     */
    private static final String FIELD_MAPPING_TABLE_TARGET_NUMBER = "mt_targetfield_number";

    /**
     * 关联条件-对照表目标字段值
     */
    private static final String FIELD_MAPPING_TABLE_M_TARGET_NUMBER = "mt_m_targetfield_number";

    /**
     * 关联条件-目标维度字段类型
     */
    private static final String FIELD_MAPPING_TABLE_TARGET_TYPE = "mt_targetfield_type";

    /**
     * 关联条件-对照表目标类型
     */
    private static final String FIELD_MAPPING_TABLE_M_TARGET_TYPE = "mt_m_targetfield_type";

    /**
     * 映射关系面板
     */
    private static final String PANEL_MAPPING_STRUCTURE = "mappingstructurepanel";

    /**
     * 来源维度分录
     */
    private static final String ENTRY_SOURCE = "source_entryentity";

    /**
     * 目标维度分录
     */
    private static final String ENTRY_TARGET = "target_entryentity";

    /**
     * 映射关系基础资料
     */
    private static final String FIELD_MAPPING_RELATIONSHIP = "mappingrelationship";

    /**
     * 关联条件-来源维度
     */
    private static final String FIELD_MAPPING = "sourcefield";

    /**
     * 关联条件-目标维度
     */
    private static final String FIELD_TARGET = "targetfield";

    /**
     * 默认目标ID
     */
    private static final String FIELD_DEFAULT_TARGET_TEXT = "default_text";

    /**
     * 默认目标文本
     */
    private static final String FIELD_DEFAULT_TARGET_TEXT_E = "default_text_e";

    /**
     * 赋值到目标维度-目标类型-基础数据
     */
    private static final String FIELD_TARGET_TYPE_BASE_DATA = "fieldtype_basedata";

    /**
     * 赋值到目标维度-目标类型-辅助资料
     */
    private static final String FIELD_TARGET_TYPE_ASSISTANT = "fieldtype_assistant";

    /**
     * 自定义条件面板
     */
    private static final String PANEL_CUSTOM = "custompanel";

    /**
     * 自定义条件分录
     */
    private static final String ENTRY_CUSTOM = "custom_entryentity";

    /**
     * 自定义条件-过滤条件描述
     */
    private static final String FIELD_CUSTOM_FILTERCONDITION = "filtercondition";

    /**
     * 自定义条件-过滤条件TAG
     */
    private static final String FIELD_CUSTOM_FILTERCONDITIONJSON = "filterconditionjson";

    /**
     * 自定义条件-源维度
     */
    private static final String FIELD_CUSTOM_SOURCEDIM = "sourcedim";

    /**
     * 自定义条件-源维度字段
     */
    private static final String FIELD_CUSTOM_SOURCEDIMFIELD = "sourcedimfield";

    /**
     * 自定义条件-源维度字段值
     */
    private static final String FIELD_CUSTOM_SOURCEDIMFIELDNUM = "sourcedimfieldnum";

    /**
     * 自定义条件-源维度字段类型
     */
    private static final String FIELD_CUSTOM_SOURCEDIMFIELDTYPE = "sourcedimfieldtype";

    /**
     * 自定义条件-目标维度
     */
    private static final String FIELD_CUSTOM_TARGETDIM = "targetdim";

    /**
     * 自定义条件-目标维度字段
     */
    private static final String FIELD_CUSTOM_TARGETDIMFIELD = "targetdimfield";

    /**
     * 自定义条件-目标维度字段值
     */
    private static final String FIELD_CUSTOM_TARGETDIMFIELDNUM = "targetdimfieldnum";

    /**
     * 自定义条件-目标维度字段类型
     */
    private static final String FIELD_CUSTOM_TARGETDIMFIELDTYPE = "targetdimfieldtype";

    /**
     * 自定义条件-赋值文本
     */
    private static final String FIELD_CUSTOM_DEFAULTTEXT = "defaulttext";

    /**
     * 自定义条件-赋值文本值
     */
    private static final String FIELD_CUSTOM_DEFAULTTEXTVALUE = "defaulttextvalue";

    /**
     * 自定义条件-赋值文本枚举
     */
    private static final String FIELD_CUSTOM_DEFAULTTEXTENUM = "defaulttextenum";

    /**
     * 脚本面板
     */
    private static final String PANEL_SCRIPT = "scriptpanel";

    /**
     * 脚本代码编辑器
     */
    private static final String FIELD_CODE_EDIT = "usercodeeditap";

    /**
     * Opening is cancelled when OrgHelper.checkPermission rejects the show parameter for
     * "pa_businessrule". The cancel text is also built by OrgHelper from the same parameter. The
     * check runs only when the event source is a FormShowParameter.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if(source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if(!OrgHelper.checkPermission(showParameter, "pa_businessrule")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_businessrule"));
            }
        }
    }

    /**
     * A new record starts in mapping-table mode. processEntryEntity("A") shows the mapping-table
     * panel and resets the relationship and custom entries to one blank row each.
     * processDefaultData then presets the analysis system and model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化衍生方式为映射表
        processEntryEntity(DERIVATION_MODE_MAPPING_MAP);
        processDefaultData();
    }

    /**
     * The stored mode is read with toString, so derivationmode must never be null here.
     * processEntryEntity both lays out the panels and blanks the other modes' header fields and
     * entries, so only the active mode keeps data once the form is bound. Custom show parameters
     * may then preset system, model and name. processInit last rebuilds derived display fields and
     * required flags.
     */
    @Override
    public void afterBindData(EventObject e) {
        String type = getModel().getValue(FIELD_COMBO).toString();
        processEntryEntity(type);
        processShowFormData();
        processInit();
    }

    /**
     * Click listeners go on text-style fields whose values come from custom popups handled in
     * click and closedCallBack. F7 listeners go on basedata controls whose lookup lists must be
     * filtered. Only the mapping-table source dimension also gets an after-F7 listener, so that
     * afterF7Select can lock its field picker for OTHER dimensions.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册点击事件
        addClickListeners(FIELD_SEND_DIMENSION,FIELD_COMBOFIELD,FIELD_DIMENSIONVALUE_E);
        addClickListeners(FIELD_MAPPING_MAP, DIMENSION_MAPPING_TABLE_SOURCE,
                DIMENSION_MAPPING_TABLE_TARGET,FIELD_MAPPING_TABLE_M_SOURCE,FIELD_MAPPING_TABLE_M_TARGET,FIELD_MAPPING_TABLE_SOURCE,FIELD_MAPPING_TABLE_TARGET, FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E);
        addClickListeners(FIELD_MAPPING, FIELD_TARGET,FIELD_DEFAULT_TARGET_TEXT_E,FIELD_ENTITY_CONDITION_DESC);
        addClickListeners(FIELD_CUSTOM_FILTERCONDITION, FIELD_CUSTOM_SOURCEDIMFIELD,
                FIELD_CUSTOM_TARGETDIMFIELD, FIELD_CUSTOM_DEFAULTTEXT);
        BasedataEdit analysisModelEdit = this.getControl("analysismodel");
        analysisModelEdit.addBeforeF7SelectListener(this);
        BasedataEdit sendDimensionEdit = this.getControl(FIELD_SEND_DIMENSION);
        sendDimensionEdit.addBeforeF7SelectListener(this);
        BasedataEdit mtSourceEdit = this.getControl(DIMENSION_MAPPING_TABLE_SOURCE);
        mtSourceEdit.addBeforeF7SelectListener(this);
        mtSourceEdit.addAfterF7SelectListener(this);
        BasedataEdit mtTargetEdit = this.getControl(DIMENSION_MAPPING_TABLE_TARGET);
        mtTargetEdit.addBeforeF7SelectListener(this);
        BasedataEdit mappingRelationShipEdit = this.getControl(FIELD_MAPPING_RELATIONSHIP);
        mappingRelationShipEdit.addBeforeF7SelectListener(this);
        BasedataEdit customSourceEdit = this.getControl(FIELD_CUSTOM_SOURCEDIM);
        customSourceEdit.addBeforeF7SelectListener(this);
        BasedataEdit customTargetEdit = this.getControl(FIELD_CUSTOM_TARGETDIM);
        customTargetEdit.addBeforeF7SelectListener(this);
    }

    /**
     * For "save", the operation is cancelled when validateData returns false. The reason text is
     * not shown here; setSaveErrorMsg only stores it in the page cache. Any other operation key
     * except "mc_newentry" passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if (StringUtils.equals("save", operateKey)){
            if(!validateData()){
                args.setCancel(true);
            }
            return;
        }
        // "mc_newentry" adds a custom-condition row, and it is refused once the entry already has
        // 5 rows. With 4 rows the add proceeds, giving 5; at 5 rows, 5 >= 5 cancels the add.
        // validateCustomData enforces the same upper bound again at save.
        if(StringUtils.equals("mc_newentry",operateKey)) {
            int entryRowCount = getModel().getEntryRowCount(ENTRY_CUSTOM);
            if(entryRowCount >= 5) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("自定义条件分录最多可新增5行。",
                        "PADerivationRulePlugin_21", "fi-pa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Each if-block handles one lookup key, adds QFilters to the event and returns. Every branch
     * except analysismodel needs an analysis model on the header and cancels the lookup with a
     * notice when it is empty. The dimension lookups all start from the ids in the model's
     * dimension_entry.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model= this.getModel();
        // 设置分析体系过滤条件
        if(StringUtils.equals("analysismodel", fieldKey)) {
            // The model list is limited to models whose analysis_system equals the selected
            // system's pk. The cast to long assumes that pk is a Long.
            DynamicObject analysisSystemDy = model.getDataEntity().getDynamicObject("analysissystem");
            // 获取分析体系对象信息
            if(analysisSystemDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析体系。",
                        "PADerivationRulePlugin_22", "fi-pa-formplugin", new Object[0]));
                return;
            }
            long id = (long)analysisSystemDy.getPkValue();
            QFilter idFilter = new QFilter("analysis_system","=",id);
            evt.addCustomQFilter(idFilter);
            return;
        }
        // 设置发送方维度过滤条件
        if (StringUtils.equals(FIELD_SEND_DIMENSION,fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
            if(analysisModelDy==null){
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dys=analysisModelDy.getDynamicObjectCollection("dimension_entry");
            Set<Long> dimIdSet = dys.stream()
                    .map(dy -> 
                        dy.getLong("dimension_id")
                    ).collect(Collectors.toSet());
            QFilter idFilter=new QFilter("id","in",dimIdSet);
            evt.addCustomQFilter(idFilter);
            // 过滤日期维度
            evt.addCustomQFilter(PADimensionHelper.getNoDateTimeDimFilter());
            
            // 排除已选的维度
            DynamicObjectCollection entry = model.getEntryEntity(ENTRY_SENDER);
            // Dimensions already used in other sender rows are excluded, so each dimension can
            // appear in the sender entry at most once. Rows with an empty dimension are skipped.
            // For example, rows holding dimensions 10 and 20 add "id not in (10,20)".
            if(entry != null && !entry.isEmpty()){
                Set<Long> dimNotIdSet = entry.stream()
                        .filter(dy->
                            !ObjectUtils.isEmpty(dy.get(FIELD_SEND_DIMENSION))
                        )
                        .map(dy->
                            dy.getLong("senddimension_id")
                        )
                        .collect(Collectors.toSet());
                QFilter filter=new QFilter("id","not in",dimNotIdSet);
                evt.addCustomQFilter(filter);
            }
            return;
        }
        
        // 设置关联条件维度过滤条件-源维度
        if (StringUtils.equals(DIMENSION_MAPPING_TABLE_SOURCE,fieldKey)){
            DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
            if(analysisModelDy==null){
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dys=analysisModelDy.getDynamicObjectCollection("dimension_entry");
            Set<Long> dimIdSet = dys.stream()
                    .map(dy ->
                        dy.getLong("dimension_id")
                    ).collect(Collectors.toSet());
            QFilter idFilter=new QFilter("id","in",dimIdSet);
            evt.addCustomQFilter(idFilter);
            // 过滤日期维度
            evt.addCustomQFilter(PADimensionHelper.getNoDateTimeDimFilter());
            // 过滤枚举类型维度
            evt.addCustomQFilter(PADimensionHelper.getNoEnumDimFilter());
            return;
        }
        // 设置关联条件维度过滤条件-目标维度
        if (StringUtils.equals(DIMENSION_MAPPING_TABLE_TARGET,fieldKey)){
            DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
            if(analysisModelDy==null){
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dys=analysisModelDy.getDynamicObjectCollection("dimension_entry");
            Set<Long> dimIdSet = dys.stream()
                    .map(dy ->
                            dy.getLong("dimension_id")
                    ).collect(Collectors.toSet());
            QFilter idFilter=new QFilter("id","in",dimIdSet);
            evt.addCustomQFilter(idFilter);
            // 过滤日期维度
            evt.addCustomQFilter(PADimensionHelper.getNoDateTimeDimFilter());
            // 过滤枚举类型维度
            evt.addCustomQFilter(PADimensionHelper.getNoEnumDimFilter());
            return;
        }
        // 设置映射关系过滤条件
        if (StringUtils.equals(FIELD_MAPPING_RELATIONSHIP,fieldKey)){
            DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
            if(analysisModelDy==null){
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dimensionEntry = analysisModelDy.getDynamicObjectCollection("dimension_entry");
            List<Long> dimIdList = dimensionEntry.stream().map(dy->dy.getLong("dimension_id")).collect(Collectors.toList());
            QFilter srcDimFilter = new QFilter("sourcedim.fbasedataid", "in",dimIdList);
            QFilter targetDimFilter = new QFilter("targetdim.fbasedataid","in",dimIdList);
            QFilter enableFilter = new QFilter("enable","=","1");
            Map<Object, DynamicObject> relationDyMap = BusinessDataServiceHelper.loadFromCache("pa_mappingrelationship",
                    "id,sourcedim.fbasedataid,targetdim.fbasedataid", new QFilter[] {srcDimFilter,targetDimFilter,enableFilter});
            Set<Long> selectIdSet = relationDyMap.values().stream().map(dy->dy.getLong("id")).collect(Collectors.toSet());

            QFilter otherDimFilter = new QFilter("sourcedim.fbasedataid","not in",dimIdList).or(new QFilter("targetdim.fbasedataid", "not in",dimIdList));
            QFilter selectIdFilter = new QFilter("id","in",selectIdSet);
            Map<Object, DynamicObject> otherRelationDyMap = BusinessDataServiceHelper.loadFromCache("pa_mappingrelationship",
                    "id,sourcedim.fbasedataid,targetdim.fbasedataid", new QFilter[] {otherDimFilter,selectIdFilter});
            Set<Long> otherIdSet = otherRelationDyMap.values().stream().map(dy->dy.getLong("id")).collect(Collectors.toSet());
            // What remains are relationships whose listed dimensions all appear in the second
            // query's "in" list. An empty remainder produces an "id in" filter over an empty set.
            selectIdSet.removeAll(otherIdSet);
            QFilter idFilter=new QFilter("id","in",selectIdSet);
            evt.addCustomQFilter(idFilter);
            return;
        }
        // 设置自定义条件源维度的过滤条件
        if (StringUtils.equals(FIELD_CUSTOM_SOURCEDIM,fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
            if(analysisModelDy==null){
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dys=analysisModelDy.getDynamicObjectCollection("dimension_entry");
            Set<Long> dimIdSet = dys.stream()
                    .map(dy ->
                            dy.getLong("dimension_id")
                    ).collect(Collectors.toSet());
            // The model-dimension filter is added only when the model has dimensions. The target
            // branch below adds it unconditionally.
            if (!dimIdSet.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", dimIdSet);
                evt.addCustomQFilter(idFilter);
            }

            // 一个特殊的逻辑，根据分录中目标维度的设置，设置此处的过滤逻辑
            // 1：当已经选中目标维度时，需要找到与目标维度特殊关系的源维度
            // 2：没有选中目标维度时，需要返回默认的关系定义的源维度
            int customTargetIndex = model.getEntryCurrentRowIndex(ENTRY_CUSTOM);
            // The value is read from the current custom row and cast to Long. Both null and 0
            // count as "no target chosen" and lead to PADimensionHelper.getDefaultDimFilter; any
            // other id goes to getSpecialDimFilter.
            Long targetDimId = (Long)model.getValue("targetdim_id", customTargetIndex);
            if(targetDimId != null && targetDimId != 0) {
                QFilter specialDimFilter = PADimensionHelper.getSpecialDimFilter(targetDimId);
                evt.addCustomQFilter(specialDimFilter);
            } else {
                QFilter defaultDimFilter = PADimensionHelper.getDefaultDimFilter();
                evt.addCustomQFilter(defaultDimFilter);
            }
            return;
        }
        // 设置自定义条件目标维度的过滤条件
        if (StringUtils.equals(FIELD_CUSTOM_TARGETDIM,fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
            if(analysisModelDy==null){
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dys=analysisModelDy.getDynamicObjectCollection("dimension_entry");
            Set<Long> dimIdSet = dys.stream()
                    .map(dy ->
                            dy.getLong("dimension_id")
                    ).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", dimIdSet);
            evt.addCustomQFilter(idFilter);

            // 一个特殊的逻辑，根据分录中源维度的设置，设置此处的过滤逻辑
            // 1：当已经选中源维度时，需要找到与源维度特殊关系的目标维度
            // 2：没有选中源维度时，需要返回默认的关系定义的目标维度
            int customTargetIndex = model.getEntryCurrentRowIndex(ENTRY_CUSTOM);
            // This mirrors the source branch with the roles swapped, keyed on the current row's
            // sourcedim_id. It is the last branch, so it ends without a return.
            Long sourceDimId = (Long)model.getValue("sourcedim_id", customTargetIndex);
            if(sourceDimId != null && sourceDimId != 0) {
                QFilter specialDimFilter = PADimensionHelper.getSpecialDimFilter(sourceDimId);
                evt.addCustomQFilter(specialDimFilter);
            } else {
                QFilter defaultDimFilter = PADimensionHelper.getDefaultDimFilter();
                evt.addCustomQFilter(defaultDimFilter);
            }
        }
    }

    /**
     * After a source-dimension lookup, every row of the mapping-table source entry is rescanned,
     * not just the current row. The source-field picker is disabled where the dimension is OTHER.
     * Rows of other types are not re-enabled here; processDimensionField does that when the
     * dimension value changes.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        // 设置源维度字段的数据状态
        if (StringUtils.equals(DIMENSION_MAPPING_TABLE_SOURCE, fieldKey)) {
            DynamicObjectCollection dys = getModel().getDataEntity().getDynamicObjectCollection(ENTRY_MAPPING_TABLE_SOURCE);
            // 遍历分录，处理“其他”类型的维度
            for (int i = 0; i < dys.size(); i++) {
                DynamicObject dimensionDy = dys.get(i).getDynamicObject(DIMENSION_MAPPING_TABLE_SOURCE);
                if (dimensionDy != null) {
                    // 如果是其他维度，设置不允许修改字段
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
                    if(DimensionTypeEnum.OTHER == dimensionType) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] {FIELD_MAPPING_TABLE_SOURCE });
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view=this.getView();
        IDataModel model=this.getModel();
        IPageCache pageCache=view.getPageCache();
        String key =e.getProperty().getName();
        // Only the first ChangeData is read, so newValue, oldValue and rowIndex describe a single
        // row. Entry fields below are written at that rowIndex unless the call passes no index.
        ChangeData changeData=e.getChangeSet()[0];
        Object newValue= changeData.getNewValue();
        Object oldValue= changeData.getOldValue();
        int rowIndex=changeData.getRowIndex();

        // 设置分析体系变更后的事件
        switch (key) {
            case "analysissystem":
            case "analysismodel":
                // Nothing is reloaded only when both the old and the new value are set and their
                // ids are equal. A change from or to null always falls through to the reset below.
                if(newValue != null && oldValue != null) {
                    Long newPk = ((DynamicObject)newValue).getLong("id");
                    Long oldPk = ((DynamicObject)oldValue).getLong("id");
                    // 选择的数据未变化时不重新加载数据
                    if (newPk.equals(oldPk)) {
                        return;
                    }
                }
                // 处理分析模型新增必输维度
                if(StringUtils.equals(key, "analysismodel") && newValue != null && !ObjectUtils.isEmpty(newValue)) {
                    Map<String, QFilter> dimensionFilters = processNecessityDimFilter(((DynamicObject)newValue).getPkValue());
                    pageCache.put("dimensionFilters", SerializationUtils.toJsonString(dimensionFilters));
                }
                // The model lookup is filtered by system in beforeF7Select, so a new system leaves
                // no valid model and the model is cleared.
                if(StringUtils.equals("analysissystem", key)) {
                    model.setValue("analysismodel", null);
                }
                // All condition data depends on the model's dimensions, so it is discarded. The
                // mapping-table source, target and custom entries each get one blank row again.
                // The sender entry is left with no rows.
                model.deleteEntryData(ENTRY_SENDER);
                model.deleteEntryData(ENTRY_MAPPING_TABLE_SOURCE);
                model.deleteEntryData(ENTRY_MAPPING_TABLE_TARGET);
                model.deleteEntryData(ENTRY_CUSTOM);
                model.createNewEntryRow(ENTRY_MAPPING_TABLE_SOURCE);
                model.createNewEntryRow(ENTRY_MAPPING_TABLE_TARGET);
                model.createNewEntryRow(ENTRY_CUSTOM);
                break;
            // newValue.toString assumes the mode is never cleared to null. The layout and data
            // reset happen first, then the new mode's fields are marked required.
            case FIELD_COMBO:
                // 初始化分录
                processEntryEntity(newValue.toString());
                processMustInput();
                break;
            // 来源实体对象变更后清空相关字段
            case FIELD_MAPPING_MAP:
                // Clearing the source entity also clears its type and rebuilds the mapping-table
                // entries with one blank row each. In either case the entity filter condition and
                // the entity-side field picks are cleared, because they refer to the old entity.
                // mt_m_sourcefield is cleared on every source row; the mt_m_targetfield values are
                // set without a row index.
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_MAPPING_MAP_TYPE, "");
                    processInitEntry(DERIVATION_MODE_MAPPING_MAP);
                }
                model.setValue(FIELD_ENTITY_CONDITION_DESC, "");
                model.setValue(FIELD_ENTITY_CONDITION_TAG, null);
                int size = model.getEntryEntity(ENTRY_MAPPING_TABLE_SOURCE).size();
                for (int i = 0; i < size; i++) {
                    model.setValue("mt_m_sourcefield","", i);
                    model.setValue("mt_m_sourcefield_number","", i);
                    model.setValue("mt_m_sourcefield_type","", i);
                }
                model.setValue("mt_m_targetfield","");
                model.setValue("mt_m_targetfield_number","");
                model.setValue("mt_m_targetfield_type","");
                break;
            // 映射关系处理综合带出
            case FIELD_MAPPING_RELATIONSHIP:
                this.processMappingEntry();
                break;
            // 发送方维度值变更后触发
            // 如果是基础数据维度，来源为基础资料回写值，其他为输入框，点击后选择基础资料
            case FIELD_SEND_DIMENSION:
                this.processMappingFieldDefaultValue((DynamicObject)newValue, rowIndex,
                        "dimensiontype_basedata", "dimensiontype_assistant", FIELD_DIMENSIONVALUE_E, FIELD_DIMENSIONVALUE);
                model.setValue(FIELD_DIMENSIONTEXT, "", rowIndex);
                model.setValue(FIELD_DIMENSIONTEXT+"_tag", "", rowIndex);
                break;
            case FIELD_COMBOFIELD:
                // 无论，取数值清空
                model.setValue(FIELD_DIMENSIONVALUE_E, "", rowIndex);
                model.setValue(FIELD_DIMENSIONTEXT, "", rowIndex);
                model.setValue(FIELD_DIMENSIONTEXT+"_tag", "", rowIndex);
                // 当选择前两个时，取数值可以编辑
                if (StringUtils.equals(DERIVATION_MODE_MAPPING_MAP, newValue.toString()) || StringUtils.equals(DERIVATION_MODE_MAPPING_RELATIONSHIP, newValue.toString())) {
                    view.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "dimensionvalue_e" });
                }else {
                    view.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "dimensionvalue_e" });
                }
                break;
            // 源维度值变更后触发
            case DIMENSION_MAPPING_TABLE_SOURCE:
                // Which field picker is editable depends on the new dimension, so enablement is
                // re-derived for the current row and the old field pick is cleared together with
                // its number and type.
                processDimensionField(ENTRY_MAPPING_TABLE_SOURCE, key, FIELD_MAPPING_TABLE_SOURCE);
                // 清空关联条件数据
                this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE,"", rowIndex);
                this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE_NUMBER,"", rowIndex);
                this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE_TYPE,"", rowIndex);
                break;
            // 目标维度值变更后触发
            // 如果是基础数据维度，来源为基础资料回写值，其他为输入框，点击后选择基础资料
            case DIMENSION_MAPPING_TABLE_TARGET:
                // A target dimension change additionally resets the default target value and the
                // source numbers its picker reads. It then re-derives enablement and clears the
                // field pick, as the source case does.
                processMappingFieldDefaultValue((DynamicObject)newValue, rowIndex,
                        FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_BASE_DATA, FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_ASSISTANT,
                        FIELD_MAPPING_TABLE_M_DEFAULT_TEXT, FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E);
                processDimensionField(ENTRY_MAPPING_TABLE_TARGET, key, FIELD_MAPPING_TABLE_TARGET);
                model.setValue(FIELD_MAPPING_TABLE_TARGET,"", rowIndex);
                model.setValue(FIELD_MAPPING_TABLE_TARGET_NUMBER,"", rowIndex);
                model.setValue(FIELD_MAPPING_TABLE_TARGET_TYPE,"", rowIndex);
                break;
            case FIELD_MAPPING_TABLE_SOURCE:
                // A field's display text is set together with a hidden number and type by
                // processMappingField. Blanking the display clears both, so validateTableData
                // never sees a leftover number. A non-blank value leaves them as they are.
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_MAPPING_TABLE_SOURCE_NUMBER,"", rowIndex);
                    model.setValue(FIELD_MAPPING_TABLE_SOURCE_TYPE,"", rowIndex);
                }
                break;
            case FIELD_MAPPING_TABLE_TARGET:
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_MAPPING_TABLE_TARGET_NUMBER,"", rowIndex);
                    model.setValue(FIELD_MAPPING_TABLE_TARGET_TYPE,"", rowIndex);
                }
                break;
            case FIELD_MAPPING_TABLE_M_SOURCE:
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_MAPPING_TABLE_M_SOURCE_NUMBER,"", rowIndex);
                    model.setValue(FIELD_MAPPING_TABLE_M_SOURCE_TYPE,"", rowIndex);
                }
                break;
            case FIELD_MAPPING_TABLE_M_TARGET:
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_MAPPING_TABLE_M_TARGET_NUMBER,"", rowIndex);
                    model.setValue(FIELD_MAPPING_TABLE_M_TARGET_TYPE,"", rowIndex);
                }
                break;
            case FIELD_DEFAULT_TARGET_TEXT_E:
            case FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E:
                if(StringUtils.isBlank(newValue)) {
                    // Both keys end in "_e", and dropping the last two characters gives the id
                    // field. For example, "default_text_e" becomes "default_text", which is
                    // cleared when its display text is blanked. No row index is passed.
                    model.setValue(key.substring(0, key.length() - 2), "");
                }
                break;
            case FIELD_CUSTOM_FILTERCONDITION:
                // validateCustomData checks filterconditionjson_tag, so a blanked description must
                // not leave the old JSON behind.
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_CUSTOM_FILTERCONDITIONJSON+"_tag", "");
                }
                break;
            case FIELD_CUSTOM_SOURCEDIM:
                // The field pick belongs to the previous source dimension. Clearing it lets the
                // FIELD_CUSTOM_SOURCEDIMFIELD case below clear the field's number and type as
                // well.
                model.setValue(FIELD_CUSTOM_SOURCEDIMFIELD,"", rowIndex);
                break;
            case FIELD_CUSTOM_SOURCEDIMFIELD:
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_CUSTOM_SOURCEDIMFIELDNUM,"", rowIndex);
                    model.setValue(FIELD_CUSTOM_SOURCEDIMFIELDTYPE,"", rowIndex);
                }
                break;
            case FIELD_CUSTOM_TARGETDIM:
                // A new target dimension invalidates both the target field pick and the default
                // value, which was chosen for the old dimension.
                model.setValue(FIELD_CUSTOM_TARGETDIMFIELD,"", rowIndex);
                model.setValue(FIELD_CUSTOM_DEFAULTTEXT,"", rowIndex);
                break;
            case FIELD_CUSTOM_TARGETDIMFIELD:
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_CUSTOM_TARGETDIMFIELDNUM,"", rowIndex);
                    model.setValue(FIELD_CUSTOM_TARGETDIMFIELDTYPE,"", rowIndex);
                }
                break;
            case FIELD_CUSTOM_DEFAULTTEXT:
                // A blank value clears the stored value. Typed text is kept only when the row's
                // target dimension is OTHER, and it is then copied into defaulttextvalue;
                // otherwise both are nulled with a notice. The writes sit inside beginInit/endInit
                // so that setting defaulttext here does not re-enter this case. updateView then
                // refreshes the custom entry grid.
                if(StringUtils.isBlank(newValue)) {
                    model.setValue(FIELD_CUSTOM_DEFAULTTEXTVALUE,"", rowIndex);
                } else {
                    model.beginInit();
                    DynamicObject targetDimDy = (DynamicObject)model.getValue(FIELD_CUSTOM_TARGETDIM,rowIndex);
                    if(targetDimDy != null) {
                        String dimensionType = targetDimDy.getString("dimensiontype");
                        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                        if(DimensionTypeEnum.OTHER == dimensionTypeEnum) {
                            model.setValue(FIELD_CUSTOM_DEFAULTTEXT,newValue,rowIndex);
                            model.setValue(FIELD_CUSTOM_DEFAULTTEXTVALUE,newValue,rowIndex);
                        } else {
                            model.setValue(FIELD_CUSTOM_DEFAULTTEXT,null,rowIndex);
                            model.setValue(FIELD_CUSTOM_DEFAULTTEXTVALUE,null,rowIndex);
                            view.showErrorNotification(ResManager.loadKDString("“目标维度”的维度类型不是文本。",
                                    "PADerivationRulePlugin_36", "fi-pa-formplugin", new Object[0]));
                        }
                    } else {
                        model.setValue(FIELD_CUSTOM_DEFAULTTEXT,null,rowIndex);
                        model.setValue(FIELD_CUSTOM_DEFAULTTEXTVALUE,null,rowIndex);
                        view.showErrorNotification(ResManager.loadKDString("“目标维度”为空。",
                                "PADerivationRulePlugin_37", "fi-pa-formplugin", new Object[0]));
                    }
                    model.endInit();
                    view.updateView(ENTRY_CUSTOM);
                }
                break;
            case FIELD_ENTITY_CONDITION_DESC:
                // The description and its JSON tag travel together, so an emptied description
                // drops the JSON too.
                if(newValue == null || String.valueOf(newValue).isEmpty()){
                    model.setValue(FIELD_ENTITY_CONDITION_TAG, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        IFormView view= this.getView();
        IDataModel model= this.getModel();
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        // Most branches open a modal form whose CloseCallBack action id is handled in
        // closedCallBack. For FIELD_MAPPING_MAP, the list of bos_entityobject records is limited
        // to model types BaseFormModel and BillFormModel, and the key itself serves as the
        // callback id.
        switch (key) {
            case FIELD_DIMENSIONVALUE_E:
                processSenderDimF7();
                break;
            case FIELD_MAPPING_MAP:
                // 仅仅打开表单清单
                QFilter typeFilter = new QFilter("modeltype", "in", new String[]{"BaseFormModel", "BillFormModel"});
                PARuleHelper.showF7ListView(this, "bos_listf7", "bos_entityobject", key, key, key, null, typeFilter, false, null);
                break;
            case FIELD_MAPPING_TABLE_TARGET:
            case FIELD_MAPPING_TABLE_SOURCE:
                this.processDimensionDisplay(key);
                break;
            case FIELD_MAPPING_TABLE_M_SOURCE:
            case FIELD_MAPPING_TABLE_M_TARGET:
                // The entity-side field pickers need the chosen entity number from mappingmaptype.
                // They open pa_fieldlist with needPrimaryKey true, using the clicked key as the
                // callback id.
                String type = (String) this.getModel().getValue(FIELD_MAPPING_MAP_TYPE);
                if (StringUtils.isNotEmpty(type)){
                    this.showFieldForm(type, null, key, true);
                } else {
                    view.showTipNotification(ResManager.loadKDString("请先选择来源实体对象。",
                            "PADerivationRulePlugin_0", "fi-pa-formplugin", new Object[0]));
                }
                break;
            case FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E:
                // Reads the current mapping-table target row's dimension and its basedata and
                // assistant source numbers. These are passed to
                // PARuleHelper.processInteractiveDisplay with mt_m_default_text as the field and
                // "receiverdimensioninfo" as the action id.
                int tableIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_TARGET);
                Object tableTargetDim = this.getModel().getValue(DIMENSION_MAPPING_TABLE_TARGET, tableIndex);
                Object tableBdFieldType = this.getModel().getValue(FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_BASE_DATA, tableIndex);
                Object tableAssFieldType = this.getModel().getValue(FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_ASSISTANT, tableIndex);
                PARuleHelper.processInteractiveDisplay(this, tableBdFieldType,tableAssFieldType,tableTargetDim,
                        ENTRY_MAPPING_TABLE_TARGET,FIELD_MAPPING_TABLE_M_DEFAULT_TEXT,FIELD_MAPPING_TABLE_M_DEFAULT_TEXT,"receiverdimensioninfo",null,false,null);
                break;
            case FIELD_DEFAULT_TARGET_TEXT_E:
                // This is the same call as above for the relationship target entry, taking its
                // dimension and source numbers from the current target_entryentity row.
                int shipIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_TARGET);
                Object shipTargetDim = this.getModel().getValue(FIELD_TARGET, shipIndex);
                Object shipBdFieldType = this.getModel().getValue(FIELD_TARGET_TYPE_BASE_DATA, shipIndex);
                Object shipAssFieldType = this.getModel().getValue(FIELD_TARGET_TYPE_ASSISTANT, shipIndex);
                PARuleHelper.processInteractiveDisplay(this, shipBdFieldType,shipAssFieldType,shipTargetDim,
                        ENTRY_TARGET,FIELD_DEFAULT_TARGET_TEXT,FIELD_DEFAULT_TARGET_TEXT,"receiverdimensioninfo",null,false,null);
                break;
            case FIELD_CUSTOM_FILTERCONDITION:
                DynamicObject analysisModelDy = (DynamicObject) model.getValue("analysismodel");
                if(analysisModelDy == null) {
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                            "PADerivationRulePlugin_23", "fi-pa-formplugin", new Object[0]));
                    break;
                }
                // The saved JSON is passed to the filter form, so the form opens with the row's
                // current condition.
                String filterStr = (String) model.getValue(FIELD_CUSTOM_FILTERCONDITIONJSON+"_tag");
                // The filter is built against the model's summary entity. The model must be set,
                // and a prompt is shown when it is not.
                Long analysisModelId = analysisModelDy.getLong("id");
                AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModelId);
                String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();
                showFilterForm(analysisModelId, summaryEntityNumber, filterStr);
                break;
            case FIELD_CUSTOM_SOURCEDIMFIELD:
                // The field picker for the custom source dimension uses the dimension on the
                // current custom row. processCustomDimDisplay does nothing when that dimension is
                // empty.
                int sourceIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_CUSTOM);
                DynamicObject sourceDimDy = (DynamicObject) model.getValue(FIELD_CUSTOM_SOURCEDIM,sourceIndex);
                processCustomDimDisplay(sourceDimDy,FIELD_CUSTOM_SOURCEDIMFIELD);
                break;
            case FIELD_CUSTOM_TARGETDIMFIELD:
                int targetIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_CUSTOM);
                DynamicObject targetDimDy = (DynamicObject) model.getValue(FIELD_CUSTOM_TARGETDIM,targetIndex);
                processCustomDimDisplay(targetDimDy,FIELD_CUSTOM_TARGETDIMFIELD);
                break;
            case FIELD_CUSTOM_DEFAULTTEXT:
                // The default value always follows the target dimension of the current custom row,
                // whatever its source dimension is.
                int defaultIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_CUSTOM);
                DynamicObject defaultDimDy = (DynamicObject) model.getValue(FIELD_CUSTOM_TARGETDIM,defaultIndex);
                processCustomDefaultTextDisplay(defaultDimDy);
                break;
            case FIELD_ENTITY_CONDITION_DESC:
                showConditionFilterConfig(model, view);
                break;
            default:
                break;
        }
    }

    /**
     * Opens pa_expression as a modal form to edit the mapping-table entity filter. It passes the
     * entity number from mappingmaptype, the current JSON tag and the PaDerivationObjProxy class
     * name. The result comes back under action id entitycondtiondesc. Without an entity number it
     * only shows a tip.
     */
    private void showConditionFilterConfig(IDataModel model,IFormView view){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("取值条件","PADerivationRulePlugin_41",
                "fi-pa-formplugin", new Object[0]));
        showParameter.setFormId("pa_expression");
        String entityNumber = (String) model.getValue(FIELD_MAPPING_MAP_TYPE);
        if (StringUtils.isBlank(entityNumber)) {
            view.showTipNotification(ResManager.loadKDString("请先选择“来源实体对象”。"
                    ,"PADerivationRulePlugin_40",
                    "fi-pa-formplugin", new Object[0]));
            return;
        }
        showParameter.getCustomParams().put("customParamFilterForm", entityNumber);
        showParameter.getCustomParams().put("customParamConditionJson", model.getValue(FIELD_ENTITY_CONDITION_TAG));
        showParameter.getCustomParams().put("PROXY_CLASS", PaDerivationObjProxy.class.getName());
        showParameter.setCloseCallBack(new CloseCallBack(this, FIELD_ENTITY_CONDITION_DESC));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IFormView view= this.getView();
        IDataModel model= this.getModel();
        // Each branch matches an action id set when a popup was opened, and an empty result is
        // ignored. The final entitycondtiondesc check is a separate if, reached only when no
        // earlier branch has returned.
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // The result of an enum-style picker opened with "senderdimensioninfo" is handed to
        // PARuleHelper, which writes it into the sender entry's value, display and text fields.
        if(StringUtils.equals("senderdimensioninfo", actionId) && !ObjectUtils.isEmpty(result)){
            PARuleHelper.processDimensionInfoCloseBack(this, result,ENTRY_SENDER,
                    FIELD_DIMENSIONVALUE, FIELD_DIMENSIONVALUE_E, FIELD_DIMENSIONTEXT);
            return;
        }
        else if(StringUtils.equals(FIELD_DIMENSIONVALUE, actionId) && !ObjectUtils.isEmpty(result)){
            // For a multi-select basedata result, a pk-to-name map is serialized to JSON and the
            // names are joined with commas, with the trailing comma cut off. For example, rows
            // (101,"A") and (102,"B") give text {"101":"A","102":"B"} and names "A,B".
            // dimensiontext keeps at most 255 characters, the _tag keeps the full JSON, and the
            // names keep at most 1024.
            ListSelectedRowCollection rows=(ListSelectedRowCollection)result;
            StringBuilder name =new StringBuilder();
            Map<Object,String> map=new HashMap(rows.size());
            for(ListSelectedRow row:rows){
                map.put(row.getPrimaryKeyValue(),row.getName());
                name.append(row.getName()).append(",");
            }
            String nameStr=name.substring(0, name.length() - 1);
            String text=SerializationUtils.toJsonString(map);
            model.setValue(FIELD_DIMENSIONTEXT,text.length()>255?text.substring(0,255):text);
            model.setValue(FIELD_DIMENSIONTEXT+"_tag", text);
            model.setValue(FIELD_DIMENSIONVALUE_E,nameStr.length()>1024?nameStr.substring(0,1024):nameStr);
            return;
        }
        else if(StringUtils.equals("otherCallBack", actionId) && !ObjectUtils.isEmpty(result)){
            // A free-text result goes into the current sender row. Newlines become commas for
            // display, so "x\ny" shows as "x,y", while the raw text is kept in dimensiontext_tag,
            // and dimensiontext keeps at most 255 characters. processInit repeats the
            // newline-to-comma step on load.
            int senderIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER);
            String res = result.toString().replace("\n",",");
            model.setValue(FIELD_DIMENSIONVALUE_E, res.length()>1024?res.substring(0,1024):res,senderIndex);
            model.setValue(FIELD_DIMENSIONTEXT,result.toString().length()>255?result.toString().substring(0,255):result,senderIndex);
            model.setValue(FIELD_DIMENSIONTEXT+"_tag",result,senderIndex);
            return;
        }
        else if(StringUtils.equals(FIELD_MAPPING_MAP, actionId) && !ObjectUtils.isEmpty(result)) {
            // Only the first selected row counts. Its name becomes the display text and its pk
            // becomes mappingmaptype, which the rest of this class uses as the entity number.
            // processMappingBill then sets whether the entity filter is required.
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
            model.setValue(FIELD_MAPPING_MAP, listSelectedRow.getName());
            model.setValue(FIELD_MAPPING_MAP_TYPE, listSelectedRow.getPrimaryKeyValue());
            this.processMappingBill();
            return;
        }
        else if (StringUtils.equals(FIELD_MAPPING_TABLE_M_SOURCE,actionId) ||StringUtils.equals(FIELD_MAPPING_TABLE_M_TARGET,actionId) ||
                StringUtils.equals(FIELD_MAPPING_TABLE_SOURCE,actionId) ||StringUtils.equals(FIELD_MAPPING_TABLE_TARGET,actionId)){
            // Field-picker results are a String[][] whose first row holds number, name and type.
            // processMappingField chooses the entry, row and fields from the action id.
            if(!ObjectUtils.isEmpty(result)) {
                this.processMappingField((String[][]) result, actionId);
            }
        }
        else if(StringUtils.equals(FIELD_MAPPING_TABLE_M_DEFAULT_TEXT,actionId) &&!ObjectUtils.isEmpty(result)){
            // Only the first selected row counts. Its name becomes the display text and its pk
            // becomes mt_m_default_text; no row index is passed.
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
            model.setValue(FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E, listSelectedRow.getName());
            model.setValue(FIELD_MAPPING_TABLE_M_DEFAULT_TEXT, listSelectedRow.getPrimaryKeyValue());
            return;
        }
        else if(StringUtils.equals("receiverdimensioninfo",actionId) && !ObjectUtils.isEmpty(result)){
            // This result is written into the relationship target entry's default_text and
            // default_text_e fields. click also opens the mapping-table default picker with this
            // same action id.
            PARuleHelper.processDimensionInfoCloseBack(this,result,ENTRY_TARGET,
                    FIELD_DEFAULT_TARGET_TEXT, FIELD_DEFAULT_TARGET_TEXT_E,null);
            return;
        }
        else if(StringUtils.equals(FIELD_DEFAULT_TARGET_TEXT,actionId) &&!ObjectUtils.isEmpty(result)){
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
            model.setValue(FIELD_DEFAULT_TARGET_TEXT_E, listSelectedRow.getName());
            model.setValue(FIELD_DEFAULT_TARGET_TEXT, listSelectedRow.getPrimaryKeyValue());
            return;
        }
        else if(StringUtils.equals(FIELD_CUSTOM_FILTERCONDITION,actionId) && !ObjectUtils.isEmpty(result)) {
            // The result is FilterCondition JSON. The description is its filter text with every
            // ".id" removed and cut to 200 characters, so "dim.id = 5" shows as "dim = 5". The
            // full JSON goes to filterconditionjson_tag, which validateCustomData checks.
            String resultStr = result.toString();
            // 解析过滤条件，回写描述和JSON
            if(StringUtils.isNotEmpty(resultStr)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(resultStr, FilterCondition.class);
                if(filterCondition != null) {
                    String filterStr = filterCondition.getFilter();
                    String filterFormat = filterStr.replaceAll("\\.id","");
                    model.setValue(FIELD_CUSTOM_FILTERCONDITIONJSON+"_tag", resultStr);
                    model.setValue(FIELD_CUSTOM_FILTERCONDITION,
                            filterFormat.length()>200?filterFormat.substring(0,200):filterFormat);
                }
            }
            return;
        }
        else if(StringUtils.equals(FIELD_CUSTOM_SOURCEDIMFIELD,actionId) && ! ObjectUtils.isEmpty(result)) {
           // The first selected field's number, name and type go to the current custom row.
           processCustomDimField(FIELD_CUSTOM_SOURCEDIMFIELD, (String[][]) result);
           return;
        }
        else if(StringUtils.equals(FIELD_CUSTOM_TARGETDIMFIELD,actionId) && ! ObjectUtils.isEmpty(result)) {
            processCustomDimField(FIELD_CUSTOM_TARGETDIMFIELD, (String[][]) result);
            return;
        }
        else if(StringUtils.equals(FIELD_CUSTOM_DEFAULTTEXTVALUE,actionId) && ! ObjectUtils.isEmpty(result)) {
            // The basedata value is written inside beginInit/endInit so that the defaulttext case
            // in propertyChanged, which rejects text for non-OTHER dimensions, does not run on
            // this picked name.
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
            model.beginInit();
            model.setValue(FIELD_CUSTOM_DEFAULTTEXT, listSelectedRow.getName());
            model.setValue(FIELD_CUSTOM_DEFAULTTEXTVALUE, listSelectedRow.getPrimaryKeyValue());
            model.endInit();
            view.updateView(ENTRY_CUSTOM);
            return;
        }
        else if(StringUtils.equals(FIELD_CUSTOM_DEFAULTTEXTENUM,actionId) && ! ObjectUtils.isEmpty(result)) {
            // An enum pick arrives as a JSON map. Its "title" becomes the display text and its
            // "value" the stored value, written without change events for the same reason as the
            // basedata branch above.
            Map<String, String> resultMap = (Map<String, String>) SerializationUtils.fromJsonString(result.toString(), Map.class);
            model.beginInit();
            model.setValue(FIELD_CUSTOM_DEFAULTTEXT, resultMap.get("title"));
            model.setValue(FIELD_CUSTOM_DEFAULTTEXTVALUE, resultMap.get("value"));
            model.endInit();
            view.updateView(ENTRY_CUSTOM);
        }
        if(StringUtils.equals(FIELD_ENTITY_CONDITION_DESC,actionId) && !ObjectUtils.isEmpty(result)) {
            // The description shown is derived from the returned JSON by getFilterDesc, while the
            // raw JSON is kept in the tag field that showConditionFilterConfig passes back next
            // time.
            String filterJson = (String) result;
            if(StringUtils.isNotEmpty(filterJson)) {
                model.setValue(FIELD_ENTITY_CONDITION_DESC, getFilterDesc(filterJson));
                model.setValue(FIELD_ENTITY_CONDITION_TAG, result);
                view.updateView(FIELD_ENTITY_CONDITION_TAG);
            }
        }
    }

    private boolean isMappingTypeBill(){
        // Returns true only when a source entity is set and its bos_entityobject record has
        // modeltype "BillFormModel". With no entity, it returns false without loading anything.
        DynamicObject dataEntity = getModel().getDataEntity();
        if (StringUtils.isBlank(dataEntity.getString(FIELD_MAPPING_MAP_TYPE))){
            return false;
        }
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getString(FIELD_MAPPING_MAP_TYPE), "bos_entityobject", "modeltype");
        return "BillFormModel".equals(entityObject.getString("modeltype"));
    }

    private void processMappingBill(){
        // Bill entities make the entity filter required and any other entity type clears that
        // flag. validateTableData applies the same rule at save time.
        if (isMappingTypeBill()){
            setFieldMustInput(FIELD_ENTITY_CONDITION_DESC);
        }else {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(FIELD_ENTITY_CONDITION_DESC);
            fieldEdit.setMustInput(false);
        }
    }

    private String getFilterDesc(String filterJson){
        // The description is the filter string of the FilterCondition JSON turned into a plain
        // string through LocaleString.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        LocaleString name = new LocaleString(filterCondition.getFilter());
        return name.toString();
    }

    /**
     * 数据加载后初始化界面
     */
    private void processInit() {
        IDataModel model = this.getModel();
        // The required flags follow the bound mode. The entity-filter description is rebuilt from
        // its JSON tag, and processMappingBill sets whether that filter is required for the chosen
        // entity.
        this.processMustInput();
        String filterJson = (String) model.getValue(FIELD_ENTITY_CONDITION_TAG);
        if (StringUtils.isNotEmpty(filterJson)){
            model.setValue(FIELD_ENTITY_CONDITION_DESC, getFilterDesc(filterJson));
        }
        this.processMappingBill();
        DynamicObjectCollection sourceDyCol = getModel().getDataEntity().getDynamicObjectCollection(ENTRY_MAPPING_TABLE_SOURCE);
        if (sourceDyCol != null && !sourceDyCol.isEmpty()) {
            // Each mapping-table source row gets condition "=" and has its source-field picker
            // enabled or disabled according to its dimension. The target loop below does the same
            // for target rows with mt_target_condition.
            for (int i = 0; i < sourceDyCol.size(); i++) {
                getModel().setValue("mt_condition", "=" , i);
                processDimensionField(DIMENSION_MAPPING_TABLE_SOURCE, FIELD_MAPPING_TABLE_SOURCE, i);
            }
        }

        DynamicObjectCollection targetDyCol = getModel().getDataEntity().getDynamicObjectCollection(ENTRY_MAPPING_TABLE_TARGET);
        if (targetDyCol != null && !targetDyCol.isEmpty()) {
            for (int i = 0; i < targetDyCol.size(); i++) {
                getModel().setValue("mt_target_condition", "=" , i);
                processDimensionField(DIMENSION_MAPPING_TABLE_TARGET, FIELD_MAPPING_TABLE_TARGET, i);
            }
        }
        // 配对发送方维度指标
        DynamicObjectCollection sendDyCol = getModel().getDataEntity().getDynamicObjectCollection(ENTRY_SENDER);
        // The sender value display is recomputed from dimensiontext_tag for each row that has a
        // condition; rows without one are skipped.
        if (sendDyCol != null && !sendDyCol.isEmpty()) {
            for (int i = 0; i < sendDyCol.size(); i++) {
                Object conditionObject = getModel().getValue(FIELD_COMBOFIELD, i);
                if(Objects.isNull(conditionObject)){
                    continue;
                }
                String condition = conditionObject.toString();
                // 如果不是分担维度和分配维度，取数值不允许编辑
                if (!Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_SUBJECT.getType()).contains(condition)) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] { FIELD_DIMENSIONVALUE_E });
                }
                // toString on the tag and the senddimension cast both assume that a row with a
                // condition also has a tag value and a dimension.
                String text = getModel().getValue(FIELD_DIMENSIONTEXT+"_tag", i ).toString();
                String name = "";
                String dimensionType = ((DynamicObject)getModel().getValue("senddimension", i)).getString("dimensiontype");
                DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionType);
                // For OTHER dimensions the tag holds raw text, and its newlines become commas. For
                // other dimensions with condition "A" or "B", the tag is an id-to-name JSON map
                // and its names are joined, so {"1":"X","2":"Y"} shows as "X,Y". In any other case
                // the display becomes empty.
                if(DimensionTypeEnum.OTHER == typeEnum) {
                    name = text.replace("\n",",");
                } else {
                    if (StringUtils.isNotBlank(text) && (StringUtils.equals(DERIVATION_MODE_MAPPING_MAP, condition) || StringUtils.equals(DERIVATION_MODE_MAPPING_RELATIONSHIP, condition))) {
                        Map<String,String> map=JSON.parseObject(text, new TypeReference<Map<String,String>>() {});
                        // 将 Map 中的所有值合并成一个字符串
                        name = String.join(",", map.values());
                    }
                }
                // The display keeps at most 1024 characters, the same limit that closedCallBack
                // applies.
                getModel().setValue(FIELD_DIMENSIONVALUE_E,name.length()>1024?name.substring(0,1024):name,i );
            }
        }
    }



    /**
     * 展示窗口获取数据
     */
    private void processShowFormData(){
        FormShowParameter parameter=this.getView().getFormShowParameter();
        Object analysisSystem = parameter.getCustomParam("analysissystem");
        Object analysisModel = parameter.getCustomParam("analysismodel");
        Object showTBMain = parameter.getCustomParam("showTBMain");
        Object source = parameter.getCustomParam("showSource");
        Object name = parameter.getCustomParam("name");
        Object enable = parameter.getCustomParam("showEnable");
        // The custom params apply only when the form is opened with showSource "pa_businessrule";
        // otherwise they are ignored.
        if(ObjectUtils.isEmpty(source) || !StringUtils.equals(source.toString(), "pa_businessrule")) {
            return;
        }
        if(analysisSystem != null) {
            this.getModel().setValue("analysissystem", analysisSystem);
        }
        if(analysisModel != null) {
            this.getModel().setValue("analysismodel", analysisModel);
        }
        if(name != null) {
            this.getModel().setValue("name", name);
        }
        // The casts assume Boolean params. showEnable true locks the sender and receiver tabs and
        // hides two toolbar panels. showTBMain false hides the title panel and the base-info
        // fieldset.
        if(enable != null && (boolean)enable) {
            this.getView().setEnable(Boolean.FALSE,"tabsend");
            this.getView().setVisible(false,"advcontoolbarap2","advcontoolbarap21");
            this.getView().setEnable(Boolean.FALSE,"tabreceiver");
        }
        if(showTBMain != null && (boolean)showTBMain == false) {
            this.getView().setVisible(Boolean.FALSE,"titleapanel","fs_baseinfo");
        }
    }

    /**
     * 设置默认的分析体系和分析模型
     */
    private void processDefaultData() {
        // Takes the first pa_anasystemsetting pk ordered by number, with a limit of 1. With no
        // system, nothing is set. With a system but no model of that system, only the system is
        // set.
        List<Object> systemIds = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting", null,
                "number", 1);
        if (systemIds.isEmpty()) {
            return;
        }
        Object systemId = systemIds.get(0);
        // The model is the first one, ordered by number, whose analysis_system equals the chosen
        // system.
        List<Object> modelIds = QueryServiceHelper.queryPrimaryKeys("pa_analysismodel",
                new QFilter("analysis_system", "=", systemId).toArray(), "number", 1);
        if (!modelIds.isEmpty()) {
            this.getModel().setValue("analysismodel", modelIds.get(0));
        }
        this.getModel().setValue("analysissystem", systemId);
    }

    /**
     * 根据衍生方式初始化分录及其可见性
     */
    private void processEntryEntity(String val) {
        // Each mode shows its own fields and panels, hides the others, blanks the other modes'
        // header fields and rebuilds their entries with processInitEntry. Script mode "X" and
        // unknown values change nothing, so the previous layout stays in place.
        switch (val) {
            case DERIVATION_MODE_MAPPING_MAP:
                this.getView().setVisible(false, FIELD_MAPPING_RELATIONSHIP,
                        PANEL_MAPPING_STRUCTURE, PANEL_CUSTOM, PANEL_SCRIPT);
                this.getView().setVisible(true, FIELD_MAPPING_MAP,PANEL_MAPPING_MAP,
                        FIELD_MAPPING_MAP_TYPE, FIELD_ENTITY_CONDITION_DESC, FIELD_DERIVATION_MUL_VAL);
                this.getModel().setValue(FIELD_MAPPING_RELATIONSHIP, "");
                this.processInitEntry(DERIVATION_MODE_MAPPING_RELATIONSHIP);
                this.processInitEntry(DERIVATION_MODE_CUSTOM);
                return;
            case DERIVATION_MODE_MAPPING_RELATIONSHIP:
                this.getView().setVisible(false,FIELD_MAPPING_MAP,
                        FIELD_MAPPING_MAP_TYPE,PANEL_MAPPING_MAP,PANEL_CUSTOM,PANEL_SCRIPT, FIELD_ENTITY_CONDITION_DESC, FIELD_DERIVATION_MUL_VAL);
                this.getView().setVisible(true, FIELD_MAPPING_RELATIONSHIP,PANEL_MAPPING_STRUCTURE);
                this.getModel().setValue(FIELD_MAPPING_MAP, "");
                this.getModel().setValue(FIELD_MAPPING_MAP_TYPE, "");
                this.getModel().setValue(FIELD_ENTITY_CONDITION_DESC, "");
                this.processInitEntry(DERIVATION_MODE_MAPPING_MAP);
                this.processInitEntry(DERIVATION_MODE_CUSTOM);
                return;
            case DERIVATION_MODE_CUSTOM:
                this.getView().setVisible(false,FIELD_MAPPING_RELATIONSHIP, FIELD_MAPPING_MAP,
                        FIELD_MAPPING_MAP_TYPE,PANEL_MAPPING_MAP,PANEL_MAPPING_STRUCTURE,PANEL_SCRIPT, FIELD_ENTITY_CONDITION_DESC, FIELD_DERIVATION_MUL_VAL);
                this.getView().setVisible(true, PANEL_CUSTOM);
                this.getModel().setValue(FIELD_MAPPING_RELATIONSHIP, "");
                this.getModel().setValue(FIELD_MAPPING_MAP, "");
                this.getModel().setValue(FIELD_MAPPING_MAP_TYPE, "");
                this.getModel().setValue(FIELD_ENTITY_CONDITION_DESC, "");
                this.processInitEntry(DERIVATION_MODE_MAPPING_MAP);
                this.processInitEntry(DERIVATION_MODE_MAPPING_RELATIONSHIP);
                return;
            case DERIVATION_MODE_SCRIPT:
                return;
            default:
                break;
        }
    }

    private void processInitEntry(String type) {
        if (StringUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            // Each mode's entries are deleted and given one blank row, so the grid never starts
            // empty. The mapping table has source and target entries, the relationship mode has
            // its own source and target entries, and the custom mode has one entry.
            case DERIVATION_MODE_MAPPING_MAP:
                this.getModel().deleteEntryData(ENTRY_MAPPING_TABLE_SOURCE);
                this.getModel().deleteEntryData(ENTRY_MAPPING_TABLE_TARGET);
                this.getModel().createNewEntryRow(ENTRY_MAPPING_TABLE_SOURCE);
                this.getModel().createNewEntryRow(ENTRY_MAPPING_TABLE_TARGET);
                return;
            case DERIVATION_MODE_MAPPING_RELATIONSHIP:
                this.getModel().deleteEntryData(ENTRY_SOURCE);
                this.getModel().deleteEntryData(ENTRY_TARGET);
                this.getModel().createNewEntryRow(ENTRY_SOURCE);
                this.getModel().createNewEntryRow(ENTRY_TARGET);
                return;
            case DERIVATION_MODE_CUSTOM:
                this.getModel().deleteEntryData(ENTRY_CUSTOM);
                this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                return;
            case DERIVATION_MODE_SCRIPT:
                return;
            default:
                break;
        }
    }

    private void processMappingFieldDefaultValue(DynamicObject dy, int rowIndex, String baseDataTypeNumber,
                                                 String assistantTypeNumber, String defaultText, String defaultTextE) {
        // 清空原有数据
        this.getModel().setValue(defaultText,"",rowIndex);
        this.getModel().setValue(defaultTextE,"",rowIndex);
        String baseDataNumber = "";
        String assistantNumber = "";
        if(dy == null) {
            this.getModel().setValue(baseDataTypeNumber, baseDataNumber, rowIndex);
            this.getModel().setValue(assistantTypeNumber, assistantNumber, rowIndex);
            return;
        }
        DimensionTypeEnum dimensiontypeenum = DimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
        // 只有数据和辅助资料的发生类型有资料来源，其他类型资料来源手工输入
        if(DimensionTypeEnum.DATABASE == dimensiontypeenum) {
            baseDataNumber = dy.get("dimensionsource.number").toString();
        } else if(DimensionTypeEnum.ASSISTANTDATA == dimensiontypeenum){
            assistantNumber = dy.get("assistantsource.number").toString();
        }
        this.getModel().setValue(baseDataTypeNumber, baseDataNumber, rowIndex);
        this.getModel().setValue(assistantTypeNumber, assistantNumber, rowIndex);
    }

    private DynamicObject processDimensionField(String entry, String key, String numberField) {
        // This overload resolves the entry's current row and delegates.
        int i = this.getModel().getEntryCurrentRowIndex(entry);
        return processDimensionField(key, numberField,i);
    }

    private DynamicObject processDimensionField(String key, String numberField,int i) {
        // The field picker numberField on row i is enabled unless the row's dimension has type
        // code "3". The dimension is returned so callers can reuse it. With no dimension,
        // enablement is left unchanged and null is returned.
        DynamicObject sourceDy = (DynamicObject) this.getModel().getValue(key, i);
        if (sourceDy==null){
            return sourceDy;
        }
        String dimensionType = sourceDy.getString("dimensiontype");
        boolean flag = !"3".equals(dimensionType);
        this.getView().setEnable(Boolean.valueOf(flag), i, new String[] { numberField });
        return sourceDy;
    }

    private void processMappingEntry() {
        IDataModel model= this.getModel();
        // 映射分析
        DynamicObject mappingRelationShipDy = model.getDataEntity().getDynamicObject(FIELD_MAPPING_RELATIONSHIP);
        // Without a relationship, both entries are reset to one blank row. Otherwise they are
        // rebuilt from the relationship's sourcedim and targetdim collections.
        if(mappingRelationShipDy == null) {
            model.deleteEntryData(ENTRY_SOURCE);
            model.deleteEntryData(ENTRY_TARGET);
            model.createNewEntryRow(ENTRY_SOURCE);
            model.createNewEntryRow(ENTRY_TARGET);
            return;
        }
        DynamicObjectCollection sourceCols = mappingRelationShipDy.getDynamicObjectCollection("sourcedim");
        DynamicObjectCollection targetCols = mappingRelationShipDy.getDynamicObjectCollection("targetdim");
        model.deleteEntryData(ENTRY_SOURCE);
        model.deleteEntryData(ENTRY_TARGET);
        // Rows are created in batch and filled with setValueFast inside beginInit/endInit, so no
        // propertyChanged runs for each cell. updateView afterwards shows the filled rows.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_SOURCE, sourceCols.size());
        model.batchCreateNewEntryRow(ENTRY_TARGET, targetCols.size());
        DynamicObjectCollection sourceDys = model.getEntryEntity(ENTRY_SOURCE);
        DynamicObjectCollection targetDys = model.getEntryEntity(ENTRY_TARGET);
        DynamicProperty sourceFieldProp = sourceDys.getDynamicObjectType().getProperty(FIELD_MAPPING);
        DynamicProperty targetFieldProp = targetDys.getDynamicObjectType().getProperty(FIELD_TARGET);
        DynamicProperty defaultTargetFieldProp = targetDys.getDynamicObjectType().getProperty(FIELD_DEFAULT_TARGET_TEXT);
        DynamicProperty defaultExtTargetFieldProp = targetDys.getDynamicObjectType().getProperty(FIELD_DEFAULT_TARGET_TEXT_E);
        DynamicProperty targetBaseDataTypeProp = targetDys.getDynamicObjectType().getProperty(FIELD_TARGET_TYPE_BASE_DATA);
        DynamicProperty targetAssistantTypeProp = targetDys.getDynamicObjectType().getProperty(FIELD_TARGET_TYPE_ASSISTANT);
        // Row i of each entry matches element i of the relationship's collection; the batch
        // creation above makes the counts equal.
        for (int i = 0; i < sourceCols.size(); i++) {
            DynamicObject dy = sourceCols.get(i);
            DynamicObject entry = sourceDys.get(i);
            sourceFieldProp.setValueFast(entry, dy.getDynamicObject("fbasedataid"));
        }
        for (int i = 0; i < targetCols.size(); i++) {
            DynamicObject dy = targetCols.get(i);
            DynamicObject entry = targetDys.get(i);
            DynamicObject baseDataDy = dy.getDynamicObject("fbasedataid");
            targetFieldProp.setValueFast(entry, baseDataDy);
            // Each target dimension is loaded from pa_dimension to read its type and source number
            // for the default-value picker. The default text pair starts blank on every row.
            DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingleFromCache(baseDataDy.getPkValue(), "pa_dimension");
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
            // 设置来源
            if(DimensionTypeEnum.DATABASE == dimensionType) {
                targetBaseDataTypeProp.setValueFast(entry, dimensionDy.get("dimensionsource.number").toString());
            } else if(DimensionTypeEnum.ASSISTANTDATA == dimensionType){
                targetAssistantTypeProp.setValueFast(entry, dimensionDy.get("assistantsource.number").toString());
            }
            // 设置默认值
            defaultTargetFieldProp.setValueFast(entry, "");
            defaultExtTargetFieldProp.setValueFast(entry, "");
        }
        model.endInit();
        getView().updateView(ENTRY_SOURCE);
        getView().updateView(ENTRY_TARGET);
    }

    private void processSenderDimF7() {
        IDataModel model=this.getModel();
        IFormView view = this.getView();
        // Uses the current sender row. Without a dimension it only shows a tip. Otherwise the
        // picker depends on the dimension type: OTHER opens a text editor, DENUMS opens the enum
        // picker, and any other type opens the basedata or assistant picker.
        int sendEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_SENDER);
        DynamicObject dy =entryEntity.get(sendEntryIndex);
        DynamicObject dim= dy.getDynamicObject(FIELD_SEND_DIMENSION);
        if (ObjectUtils.isEmpty(dim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PADerivationRulePlugin_1",
                    "fi-pa-formplugin", new Object[0]));
            return;
        }
        DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
        // 如果是其他维度，按照文本类型处理
        if (DimensionTypeEnum.OTHER == dimensionType) {
            // The raw text from the tag is passed back only when a display value exists, so a
            // cleared display starts the editor empty.
            String content = StringUtils.isNotBlank(dy.getString(FIELD_DIMENSIONVALUE_E)) ? dy.getString(FIELD_DIMENSIONTEXT+"_tag") : "";
            PARuleHelper.openView(this, dy.getString("senddimension.name"), content);
            return;
        }
        if (DimensionTypeEnum.DENUMS == dimensionType){
            String text=dy.getString(FIELD_DIMENSIONTEXT+"_tag");
            // The tag's JSON keys are the chosen enum values. For example,
            // {"a":"Alpha","b":"Beta"} becomes "a,b", passed as the current selection.
            if(StringUtils.isNotBlank(text)) {
                Map<String,String> map=JSON.parseObject(text, new TypeReference<Map<String,String>>() {});
                text=String.join(",", map.keySet());
            }
            PARuleHelper.openDimensionInfoView(this, text,dy.getLong("senddimension.id")
                    , dy.getString("senddimension.name"), "senderdimensioninfo", true);
            return;
        }
        IPageCache pageCache = view.getPageCache();
        String filters = pageCache.get("dimensionFilters");
        int senderIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER);
        DynamicObject senderDy = this.getModel().getEntryEntity(ENTRY_SENDER).get(senderIndex);
        String targetNum = senderDy.getString("senddimension.number");
        QFilter curFilter = null;
        // The filters are cached as JSON keyed by dimension number. When the cache is missing they
        // are rebuilt from the model and cached again. The filter for this row is looked up by
        // senddimension.number, and no match leaves it null.
        if(!StringUtils.isBlank(filters)) {
            Map<String, String> dimensionFilters = new HashMap<>(4);
            dimensionFilters = ((Map<String, String>)SerializationUtils.fromJsonString(filters, dimensionFilters.getClass()));
            for(Map.Entry<String, String> entry : dimensionFilters.entrySet()) {
                Object number = entry.getKey();
                if(StringUtils.equals((String)number, targetNum)) {
                    // The cached entry value is turned back into JSON text with fastjson and then
                    // deserialized into a QFilter.
                    curFilter = SerializationUtils.fromJsonString(JSON.toJSONString(entry.getValue()),  QFilter.class);
                    break;
                }
            }
        } else {
            Map<String, QFilter> dimensionFilters = processNecessityDimFilter(model.getValue("analysismodel_id"));
            pageCache.put("dimensionFilters", SerializationUtils.toJsonString(dimensionFilters));
            curFilter = dimensionFilters.get(targetNum);
        }
        DynamicObject row = model.getEntryEntity(ENTRY_SENDER).get(model.getEntryCurrentRowIndex(ENTRY_SENDER));
        String content = row.getString("dimensiontext_tag");
        // The keys of the tag JSON are passed as the already-selected ids. An empty tag leaves map
        // null, and null is passed instead.
        HashMap<String, String> map= JSON.parseObject(content,  HashMap.class);
        Object bdObj = this.getModel().getValue("dimensiontype_basedata", sendEntryIndex);
        Object assObj = this.getModel().getValue("dimensiontype_assistant", sendEntryIndex);
        PARuleHelper.processInteractiveDisplay(this, bdObj,assObj,dim,
                null,"dimensionvalue","dimensionvalue","receiverdimensioninfo",curFilter,true,map == null ? null : map.keySet().toArray());
    }

    private Map<String,QFilter> processNecessityDimFilter(Object modelId) {
        // 按维度编码生成必输维度的类别过滤条件
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        DynamicObjectCollection cols = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        // Keeps model dimensions whose necessity_dim is neither blank nor "0" and whose dimension
        // has a typefield. Each becomes a QFilter typefield = group_id keyed by dimension number;
        // for example, D01 with typefield t and group_id 7 gives D01 -> t = 7. Collectors.toMap
        // throws if two kept rows share a dimension number.
        return cols.stream().filter(dy -> StringUtils.isNotBlank(dy.getString("necessity_dim")) && !StringUtils.equals("0", dy.getString("necessity_dim")) &&
                StringUtils.isNotBlank(dy.getDynamicObject("dimension").getString("typefield")))
                .collect(Collectors.toMap(dy -> dy.getString("dimension.number"), dy -> {
                    DynamicObject dimension = dy.getDynamicObject("dimension");
                    String typeField = dimension.getString("typefield");
                    Object groupId = dimension.get("group_id");
                    return new QFilter(typeField, "=", groupId);
                }));
    }

    /**
     * 展示关联条件的维度字段信息
     * @param  key 字段标识
     */
    private void processDimensionDisplay(String key) {
        DynamicObject sourceDy = null;
        // Enablement is re-derived first. The method returns early without a dimension or for type
        // "3". The picker receives the model field name from the dimension_entry row whose
        // dimension number matches, plus the dimension's own entry rows as JSON. When no row
        // matches, nothing opens.
        if(StringUtils.equals(FIELD_MAPPING_TABLE_TARGET, key)) {
            sourceDy = processDimensionField(ENTRY_MAPPING_TABLE_TARGET, DIMENSION_MAPPING_TABLE_TARGET, key);
        } else {
            sourceDy = processDimensionField(ENTRY_MAPPING_TABLE_SOURCE, DIMENSION_MAPPING_TABLE_SOURCE, key);
        }
        if (sourceDy==null){
            return;
        }
        // 如果是其他维度，直接过滤
        String dimensionType = sourceDy.getString("dimensiontype");
        if(StringUtils.equals("3", dimensionType)) {
            return;
        }
        String dimensionNumber = sourceDy.getString("number");
        DynamicObjectCollection dimensionDys = getModel().getDataEntity().getDynamicObjectCollection("analysismodel.dimension_entry");
        Optional<DynamicObject> first = dimensionDys.stream().filter(dy -> StringUtils.equals(dimensionNumber, dy.getString("dimension.number"))).findFirst();
        // 找到对应的模型字段
        if(first.isPresent()) {
            String fieldName = first.get().getString("field_name");
            DynamicObjectCollection dimensionCols = sourceDy.getDynamicObjectCollection("dimensionentryentity");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fieldName", fieldName);
            jsonObject.put("dimensionCols", SerializationUtils.toJsonString(dimensionCols));
            showFieldForm(null, jsonObject.toString(), key, false);
        }
    }

    /**
     * 回写选择的字段信息
     * @param result 字段信息
     * @param target 目标字段
     */
    private void processMappingField(String[][] result, String target) {
        if (result == null || result.length == 0 ){
            return;
        }
        // Only the first selected field is used, as number at index 0, name at 1 and type at 2.
        // For example, action mt_m_targetfield with ["f1","Name","t"] sets mt_m_targetfield_number
        // to f1 and mt_m_targetfield_type to t on the current target row, and the display gets
        // "Name".
        String[] field = result[0];
        if (field == null) {
            return;
        }
        String targetNumber;
        String targetType;
        int currentIndex;
        // System-side fields write the mt_sourcefield_* or mt_targetfield_* pair, and entity-side
        // fields write the mt_m_* pair. Source fields use the current source row and target fields
        // the current target row.
        if(StringUtils.equals(FIELD_MAPPING_TABLE_SOURCE, target)) {
            targetNumber = "mt_sourcefield_number";
            targetType = FIELD_MAPPING_TABLE_SOURCE_TYPE;
            currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_SOURCE);
        } else if(StringUtils.equals(FIELD_MAPPING_TABLE_TARGET, target)) {
            targetNumber = "mt_targetfield_number";
            targetType = FIELD_MAPPING_TABLE_TARGET_TYPE;
            currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_TARGET);
        } else {
            if(StringUtils.equals(FIELD_MAPPING_TABLE_M_SOURCE, target)) {
                targetNumber = FIELD_MAPPING_TABLE_M_SOURCE_NUMBER;
                targetType = FIELD_MAPPING_TABLE_M_SOURCE_TYPE;
                currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_SOURCE);
            } else {
                targetNumber = FIELD_MAPPING_TABLE_M_TARGET_NUMBER;
                targetType = FIELD_MAPPING_TABLE_M_TARGET_TYPE;
                currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_TARGET);
            }
        }
        this.getModel().setValue(targetNumber, field[0], currentIndex);
        this.getModel().setValue(targetType, field[2], currentIndex);
        // The localized pattern is "%s", so the display is just the field name.
        this.getModel().setValue(target, String.format(ResManager.loadKDString("%s", "PADerivationRulePlugin_2",
                "fi-pa-formplugin", new Object[0]), field[1]), currentIndex);
    }

    private void processCustomDimDisplay(DynamicObject dimDy, String actionId) {
        if(dimDy == null) {
            return;
        }
        // Works like processDimensionDisplay but for the custom entry, with no dimension-type
        // check. It reads the header analysis model, which the F7 checks on sourcedim and
        // targetdim require before a dimension can be picked.
        String dimNumber = dimDy.getString("number");
        DynamicObjectCollection dimEntryDyCol = dimDy.getDynamicObjectCollection("dimensionentryentity");
        DynamicObject analysisModelDy = this.getModel().getDataEntity().getDynamicObject("analysismodel");
        DynamicObjectCollection modelDimDyCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        DynamicObject modelDimDy = modelDimDyCol.stream().filter(dy ->
            StringUtils.equals(dimNumber, dy.getString("dimension.number"))
        ).findFirst().orElse(null);
        if(modelDimDy != null) {
            JSONObject dataJsonObj = new JSONObject();
            dataJsonObj.put("fieldName", modelDimDy.getString("field_name"));
            dataJsonObj.put("dimensionCols", SerializationUtils.toJsonString(dimEntryDyCol));
            showFieldForm(null,dataJsonObj.toString(), actionId, false);
        }
    }

    private void processCustomDefaultTextDisplay(DynamicObject dimDy) {
        if(dimDy == null) {
            return;
        }
        // The dimension's basedata and assistant source numbers are passed to the shared picker,
        // and a missing source becomes an empty string. closedCallBack handles both the
        // defaulttextvalue list result and the defaulttextenum JSON result.
        String baseDataObj = "";
        DynamicObject bdDimSourceDy = dimDy.getDynamicObject("dimensionsource");
        if(bdDimSourceDy != null) {
            baseDataObj = bdDimSourceDy.getString("number");
        }
        String assDataObj = "";
        DynamicObject assDimSourceDy = dimDy.getDynamicObject("assistantsource");
        if(assDimSourceDy != null) {
            assDataObj = assDimSourceDy.getString("number");
        }
        // 复用基础数据、辅助资料枚举交互选择帮助类
        PARuleHelper.processInteractiveDisplay(this, baseDataObj, assDataObj,dimDy,
                ENTRY_CUSTOM, FIELD_CUSTOM_DEFAULTTEXTVALUE, FIELD_CUSTOM_DEFAULTTEXTVALUE, FIELD_CUSTOM_DEFAULTTEXTENUM, null,false, null);
    }

    private void processCustomDimField(String key, String[][] result) {
        if (result == null || result.length == 0 ){
            return;
        }
        // Only the first selected field is used; its number, name and type go to the current
        // custom row. Keys other than the two custom field keys are ignored.
        String[] data = result[0];
        if(data == null) {
            return;
        }
        IDataModel model = getModel();
        if(StringUtils.equals(FIELD_CUSTOM_SOURCEDIMFIELD, key)) {
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_CUSTOM);
            model.setValue(FIELD_CUSTOM_SOURCEDIMFIELDNUM,data[0],index);
            model.setValue(FIELD_CUSTOM_SOURCEDIMFIELD,data[1],index);
            model.setValue(FIELD_CUSTOM_SOURCEDIMFIELDTYPE,data[2],index);
        } else if(StringUtils.equals(FIELD_CUSTOM_TARGETDIMFIELD, key)) {
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_CUSTOM);
            model.setValue(FIELD_CUSTOM_TARGETDIMFIELDNUM,data[0],index);
            model.setValue(FIELD_CUSTOM_TARGETDIMFIELD,data[1],index);
            model.setValue(FIELD_CUSTOM_TARGETDIMFIELDTYPE,data[2],index);
        }
    }

    private void processMustInput() {
        // Marks the required fields of the current mode; script mode marks none. toString assumes
        // the mode is set.
        String type = this.getModel().getValue(FIELD_COMBO).toString();
        switch (type) {
            case DERIVATION_MODE_MAPPING_MAP:
                setFieldMustInput(FIELD_MAPPING_MAP,FIELD_DERIVATION_MUL_VAL,
                        DIMENSION_MAPPING_TABLE_SOURCE,
                        FIELD_MAPPING_TABLE_M_SOURCE,DIMENSION_MAPPING_TABLE_TARGET,FIELD_MAPPING_TABLE_M_TARGET);
                return;
            case DERIVATION_MODE_MAPPING_RELATIONSHIP:
                setFieldMustInput(FIELD_MAPPING_RELATIONSHIP);
                return;
            case DERIVATION_MODE_CUSTOM:
                setFieldMustInput(FIELD_CUSTOM_FILTERCONDITION);
                return;
            case DERIVATION_MODE_SCRIPT:
                return;
            default:
                break;
        }
    }

    private boolean validateData() {
        IDataModel model=this.getModel();
        // 校验发送方维度分录
        if (!this.validateSenderEntryEntity()) {
            return false;
        }
        // 分类型校验
        String type = model.getValue(FIELD_COMBO).toString();
        switch (type){
            case DERIVATION_MODE_MAPPING_MAP:
                return validateTableData();
            case DERIVATION_MODE_MAPPING_RELATIONSHIP:
                return validateRelationData();
            case DERIVATION_MODE_CUSTOM:
                return validateCustomData();
            case DERIVATION_MODE_SCRIPT:
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * 判断发送方维度数据是否完整
     * @return
     */
    private boolean validateSenderEntryEntity() {
        IDataModel model=this.getModel();
        // flag is true when header-level reads of the sender dimension, condition and display
        // value are all empty, and it is passed to PARuleHelper.processCache. Each sender row then
        // needs a dimension and a condition. A value is required only for the ShareTypeEnum
        // SHARE_FACTOR or SHARE_SUBJECT conditions.
        boolean flag = ObjectUtils.isEmpty(model.getValue(FIELD_SEND_DIMENSION)) &&
                ObjectUtils.isEmpty(model.getValue(FIELD_COMBOFIELD)) &&
                StringUtils.isBlank(model.getValue(FIELD_DIMENSIONVALUE_E));
        PARuleHelper.processCache(this,flag);
        // 校验发送方分录
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_SENDER);
        for (DynamicObject dy : entryEntity) {
            Object dim = dy.get(FIELD_SEND_DIMENSION);
            String condition = dy.getString(FIELD_COMBOFIELD);
            String dimValue = dy.getString(FIELD_DIMENSIONVALUE_E);
            // 检查是否有空值的情况
            if (Objects.isNull(dim)){
                this.setSaveErrorMsg(ResManager.loadKDString("请先输入发送方维度。",
                        "PADerivationRulePlugin_3", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            if (Objects.isNull(condition) || StringUtils.isBlank(condition)) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先输入发送方条件。", "PADerivationRulePlugin_4",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            // 只有选择维度分摊或分配维度时，取数值必填
            if (Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_SUBJECT.getType()).contains(condition) && (Objects.isNull(dimValue) || StringUtils.isBlank(dimValue))) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先输入发送方维度值。", "PADerivationRulePlugin_5",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验映射表信息
     * @return
     */
    private boolean validateTableData() {
        IDataModel model=this.getModel();
        // Checks run in this order: entity chosen, entity filter present for bill entities, at
        // least one source row, per-row source checks, no repeated entity fields, no repeated
        // source dimensions, and then the same checks for target rows.
        String mappingMap=model.getValue(FIELD_MAPPING_MAP).toString();
        String mappingMapType=model.getValue(FIELD_MAPPING_MAP_TYPE).toString();
        DynamicObjectCollection sourceList=model.getEntryEntity(ENTRY_MAPPING_TABLE_SOURCE);
        DynamicObjectCollection targetList=model.getEntryEntity(ENTRY_MAPPING_TABLE_TARGET);
        if (StringUtils.isEmpty(mappingMap) || StringUtils.isEmpty(mappingMapType)) {
            this.setSaveErrorMsg(ResManager.loadKDString("请先选择来源实体对象。",
                    "PADerivationRulePlugin_0", "fi-pa-formplugin", new Object[0]));
            return false;
        }

        if(StringUtils.isEmpty(getModel().getDataEntity().getString(FIELD_ENTITY_CONDITION_DESC))){
            if (isMappingTypeBill()){
                this.setSaveErrorMsg(ResManager.loadKDString("请按要求填写“实体对象过滤条件”。",
                        "PADerivationRulePlugin_39", "fi-pa-formplugin", new Object[0]));
                return false;
            }
        }
        // The entity metadata is used later to resolve a basedata property when a system "id"
        // field is paired with an entity field.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mappingMapType);
        // 关联条件
        if(sourceList == null || sourceList.isEmpty()) {
            this.setSaveErrorMsg(ResManager.loadKDString("请至少输入一行关联条件数据。",
                    "PADerivationRulePlugin_7", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        Set<String> mtmsourceFieldSet=new HashSet<>(sourceList.size());
        for (DynamicObject sourceDynamicObject : sourceList) {
            DynamicObject sourceDy = sourceDynamicObject.getDynamicObject(DIMENSION_MAPPING_TABLE_SOURCE);
            // 校验源维度
            if(sourceDy == null) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先选择关联条件-源维度。", "PADerivationRulePlugin_8",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            PADimensionTypeEnum dimType = PADimensionTypeEnum.getEnum(sourceDy.getString("dimensiontype"));
            String sourceFiledNumber = sourceDynamicObject.getString("mt_sourcefield_number");
            String sourceTypeFiled = sourceDynamicObject.getString("mt_sourcefield_type");
            String mSourceFiledNumber = sourceDynamicObject.getString("mt_m_sourcefield_number");
            String mSourceTypeFiled = sourceDynamicObject.getString("mt_m_sourcefield_type");
            // OTHER dimensions need no system field, but every row needs an entity field.
            if(PADimensionTypeEnum.OTHER != dimType && StringUtils.isEmpty(sourceFiledNumber)) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先选择关联条件-源维度字段。", "PADerivationRulePlugin_9",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            if(StringUtils.isEmpty(mSourceFiledNumber)) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先选择关联条件-实体对象字段。", "PADerivationRulePlugin_10",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            // An OTHER dimension must map to an entity field whose type code is String. When the
            // system field is "id" and the entity field is not, the entity field must be BaseProp,
            // and the id DataType of its base entity must equal the dimension's DataType from
            // ModelUtil. In all other cases the two type codes must be equal.
            if (PADimensionTypeEnum.OTHER == dimType) {
                if (!StringUtils.equals(mSourceTypeFiled, DataValueTypeEnum.String.getCodeString())) {
                    this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟实体对象字段类型不一致。",
                            "PADerivationRulePlugin_11", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
            } else {
                if (StringUtils.equals(sourceFiledNumber,"id") && !StringUtils.equals(mSourceFiledNumber,"id")){
                    if (!StringUtils.equals(mSourceTypeFiled, DataValueTypeEnum.BaseProp.getCodeString())) {
                        this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟实体对象字段类型不一致。",
                                "PADerivationRulePlugin_11", "fi-pa-formplugin", new Object[0]));
                        return false;
                    }
                    String dimSourceNumber = sourceDy.getString("dimensionsource_id");
                    DataType dimDataType = ModelUtil.getDimDataType(dimType, dimSourceNumber);
                    BasedataProp property = getBillBaseDataProp(dataEntityType, mSourceFiledNumber);
                    DataType mappingMapDataType = ModelUtil.getDataType(property.getBaseEntityId(), "id");
                    if(dimDataType != mappingMapDataType) {
                        this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟实体对象字段类型不一致。",
                                "PADerivationRulePlugin_11", "fi-pa-formplugin", new Object[0]));
                        return false;
                    }
                }else if (!StringUtils.equals(sourceTypeFiled, mSourceTypeFiled)){
                    this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟实体对象字段类型不一致。",
                            "PADerivationRulePlugin_11", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
            }
            mtmsourceFieldSet.add(mSourceFiledNumber);
        }
        // The set is smaller than the row count when two rows pick the same entity field. For
        // example, 3 rows with fields {a,b,a} give a set of size 2, and the save fails.
        if(mtmsourceFieldSet.size() != sourceList.size()){
                this.setSaveErrorMsg(ResManager.loadKDString("关联条件中有重复的基础资料字段。",
                        "PADerivationRulePlugin_38", "fi-pa-formplugin", new Object[0]));
                return false;
        }
        // Repeated source dimensions are found the same way, by comparing the list size with the
        // size of a set of mt_source_id values.
        List<Long> idList = sourceList.stream().map(dy -> dy.getLong("mt_source_id")).collect(Collectors.toList());
        Set<Long> idSet = new HashSet<>(idList);
        if(idList.size() != idSet.size()) {
            this.setSaveErrorMsg(ResManager.loadKDString("关联条件中有重复的源维度。", "PADerivationRulePlugin_12",
                        "fi-pa-formplugin", new Object[0]));
            return false;
        }
        // 赋值到目标维度
        if(targetList == null || targetList.isEmpty()) {
            this.setSaveErrorMsg(ResManager.loadKDString("请至少输入一行赋值到目标维度数据。",
                    "PADerivationRulePlugin_19", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        Set<String> mtmtargetFieldSet=new HashSet<>(targetList.size());
        for (DynamicObject targetDynamicObject : targetList) {
            DynamicObject targetDy = targetDynamicObject.getDynamicObject(DIMENSION_MAPPING_TABLE_TARGET);
            // 校验目标维度
            if(targetDy == null) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先选择赋值到目标维度-目标维度。", "PADerivationRulePlugin_13",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            PADimensionTypeEnum dimType = PADimensionTypeEnum.getEnum(targetDy.getString("dimensiontype"));
            String mTargetFiledNumber = targetDynamicObject.getString("mt_m_targetfield_number");
            String mTargetFiledType = targetDynamicObject.getString("mt_m_targetfield_type");
            String targetFiledNumber = targetDynamicObject.getString("mt_targetfield_number");
            String targetFiledType = targetDynamicObject.getString("mt_targetfield_type");
            if(StringUtils.isEmpty(mTargetFiledNumber)) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先选择赋值到目标维度-实体对象字段。", "PADerivationRulePlugin_15",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            if(PADimensionTypeEnum.OTHER != dimType && StringUtils.isEmpty(targetFiledNumber)) {
                this.setSaveErrorMsg(ResManager.loadKDString("请先选择赋值到目标维度-目标维度字段。", "PADerivationRulePlugin_14",
                        "fi-pa-formplugin", new Object[0]));
                return false;
            }
            if (PADimensionTypeEnum.OTHER == dimType){
                if (!StringUtils.equals(mTargetFiledType, DataValueTypeEnum.String.getCodeString())){
                    this.setSaveErrorMsg(ResManager.loadKDString("赋值到目标维度中目标维度字段类型跟实体对象字段类型不一致。",
                            "PADerivationRulePlugin_16", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
            } else {
                // Target rows apply the same basedata rule as the source rows: the entity field is
                // not "id" and the system field is "id".
                if (!StringUtils.equals(mTargetFiledNumber,"id") && StringUtils.equals(targetFiledNumber,"id")) {
                    if (!StringUtils.equals(mTargetFiledType, DataValueTypeEnum.BaseProp.getCodeString())) {
                        this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟实体对象字段类型不一致。",
                                "PADerivationRulePlugin_11", "fi-pa-formplugin", new Object[0]));
                        return false;
                    }
                    BasedataProp property = getBillBaseDataProp(dataEntityType, mTargetFiledNumber);
                    DataType mappingMapDataType = ModelUtil.getDataType(property.getBaseEntityId(), "id");
                    String dimSourceNumber = targetDy.getString("dimensionsource_id");
                    DataType dimDataType = ModelUtil.getDimDataType(dimType, dimSourceNumber);
                    if(dimDataType != mappingMapDataType) {
                        this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟实体对象字段类型不一致。",
                                "PADerivationRulePlugin_11", "fi-pa-formplugin", new Object[0]));
                        return false;
                    }
                }else if (!StringUtils.equals(targetFiledType, mTargetFiledType)){
                    this.setSaveErrorMsg(ResManager.loadKDString("赋值到目标维度中目标维度字段类型跟实体对象字段类型不一致。",
                            "PADerivationRulePlugin_16", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
            }
            mtmtargetFieldSet.add(mTargetFiledNumber);
        }
        if(mtmtargetFieldSet.size() != targetList.size()){
            this.setSaveErrorMsg(ResManager.loadKDString("赋值到目标维度中有重复的实体对象字段。",
                    "PADerivationRulePlugin_20", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        List<Long> targetIdList = targetList.stream().map(dy -> dy.getLong("mt_target_id")).collect(Collectors.toList());
        Set<Long> targetIdSet = new HashSet<>(targetIdList);
        if(targetIdList.size() != targetIdSet.size()) {
            this.setSaveErrorMsg(ResManager.loadKDString("赋值到目标维度中有重复的目标维度。",
                    "PADerivationRulePlugin_18", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private BasedataProp getBillBaseDataProp(MainEntityType dataEntityType, String fieldNumber) {
        // Resolves a field path of one to three segments: "f" is a header property, "e.f" is a
        // property of entry e, and "e.s.f" is property f of subentry s in entry e. The casts
        // assume the property found is a BasedataProp.
        if (fieldNumber.contains(".")){
            String[] fields = StringUtils.split(fieldNumber, ".");
            EntryProp property = (EntryProp) dataEntityType.getProperty(fields[0]);
            DynamicProperty subProp = property.getDynamicCollectionItemPropertyType().getProperty(fields[1]);
            if (subProp instanceof BasedataProp){
                return (BasedataProp) subProp;
            }
            return  (BasedataProp) ((SubEntryProp) subProp).getDynamicCollectionItemPropertyType().getProperty(fields[2]);
        }else {
            return (BasedataProp) dataEntityType.getProperty(fieldNumber);
        }
    }

    /**
     * 校验关系对照
     * @return
     */
    private boolean validateRelationData() {
        DynamicObject mappingRelationship = (DynamicObject)this.getModel().getValue(FIELD_MAPPING_RELATIONSHIP);
        // The relationship mode only requires a chosen mappingrelationship; its entries are filled
        // from it by processMappingEntry.
        if(mappingRelationship == null) {
            this.setSaveErrorMsg(ResManager.loadKDString("请按要求填写“映射关系”。",
                    "PADerivationRulePlugin_17", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validateCustomData() {
        IDataModel model= this.getModel();
        // Rows are reported 1-based. Each row needs filter JSON and a target dimension that is
        // non-null with a non-zero id. When a source dimension is set, its type must equal the
        // target's.
        DynamicObjectCollection customEntryDyCol = model.getEntryEntity(ENTRY_CUSTOM);
        if(customEntryDyCol == null || customEntryDyCol.isEmpty()) {
            this.setSaveErrorMsg(ResManager.loadKDString("请至少输入一行“自定义条件”分录。",
                    "PADerivationRulePlugin_24", "fi-pa-formplugin", new Object[0]));
            return false;
        }

        // The upper bound of 5 matches the limit enforced on "mc_newentry" in beforeDoOperation.
        if(customEntryDyCol.size() > 5) {
            this.setSaveErrorMsg(ResManager.loadKDString("“赋值到目标维度”分录应小于等于5行。",
                    "PADerivationRulePlugin_25", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        for (int i = 0; i < customEntryDyCol.size(); i++) {
            DynamicObject customEntryDy = customEntryDyCol.get(i);
            int rowIndex = i+1;
            String filterJson = customEntryDy.getString(FIELD_CUSTOM_FILTERCONDITIONJSON+"_tag");
            if(StringUtils.isEmpty(filterJson)) {
                this.setSaveErrorMsg(String.format(ResManager.loadKDString("请先选择自定义条件第%s行-过滤条件。",
                        "PADerivationRulePlugin_26", "fi-pa-formplugin", new Object[0]), rowIndex));
                return false;
            }
            DynamicObject targetDimDy = customEntryDy.getDynamicObject(FIELD_CUSTOM_TARGETDIM);
            if(targetDimDy == null || targetDimDy.getLong("id") == 0) {
                this.setSaveErrorMsg(String.format(ResManager.loadKDString("请先选择自定义条件第%s行-目标维度。",
                        "PADerivationRulePlugin_27", "fi-pa-formplugin", new Object[0]), rowIndex));
                return false;
            }
            DynamicObject sourceDimDy = customEntryDy.getDynamicObject(FIELD_CUSTOM_SOURCEDIM);
            if(sourceDimDy != null && sourceDimDy.getLong("id") != 0) {
                String sourceDimType = sourceDimDy.getString("dimensiontype");
                String targetDimType = targetDimDy.getString("dimensiontype");
                if(!StringUtils.equals(sourceDimType, targetDimType)) {
                    this.setSaveErrorMsg(String.format(ResManager.loadKDString("第%s行的源维度跟目标维度类型不一致，请重新选择。",
                            "PADerivationRulePlugin_31", "fi-pa-formplugin", new Object[0]), rowIndex));
                    return false;
                }
                // 类型一致时，基础资料和辅助资料需判断来源是否一致
                DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(sourceDimType);
                // DATABASE dimensions must share dimensionsource_id, and their group ids must
                // match when both are non-zero. For example, source group 0 with target group 5
                // passes, because 0 on either side skips the check. ASSISTANTDATA dimensions must
                // share assistantsource_id.
                switch (dimensionTypeEnum) {
                    case DATABASE:
                        String bdDimSrcId = sourceDimDy.getString("dimensionsource_id");
                        String bdDimTargetId = targetDimDy.getString("dimensionsource_id");
                        if (!StringUtils.equals(bdDimSrcId, bdDimTargetId)) {
                            this.setSaveErrorMsg(String.format(ResManager.loadKDString("第%s行的源维度跟目标维度来源不一致，请重新选择。",
                                    "PADerivationRulePlugin_32", "fi-pa-formplugin", new Object[0]), rowIndex));
                            return false;
                        }
                        long sourceDimGroup = sourceDimDy.getLong("group_id");
                        long targetDimGroup = targetDimDy.getLong("group_id");
                        if(sourceDimGroup != 0 && targetDimGroup != 0 && sourceDimGroup != targetDimGroup) {
                            this.setSaveErrorMsg(String.format(ResManager.loadKDString("第%s行的源维度跟目标维度基础资料类别不一致，请重新选择。",
                                    "PADerivationRulePlugin_33", "fi-pa-formplugin", new Object[0]), rowIndex));
                            return false;
                        }
                        break;
                    case ASSISTANTDATA:
                        String assDimSrcId = sourceDimDy.getString("assistantsource_id");
                        String assDimTargetId = targetDimDy.getString("assistantsource_id");
                        if (!StringUtils.equals(assDimSrcId, assDimTargetId)) {
                            this.setSaveErrorMsg(String.format(ResManager.loadKDString("第%s行的源维度跟目标维度赋值资料类别不一致，请重新选择。",
                                    "PADerivationRulePlugin_34", "fi-pa-formplugin", new Object[0]), rowIndex));
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * 设置字段为必填项
     * @param fields 字段ID
     */
    private void setFieldMustInput(String... fields) {
        IFormView view= this.getView();
        // Each key must be a FieldEdit control; this only sets the flag to true.
        for(String field : fields) {
            FieldEdit fieldEdit = (FieldEdit) view.getControl(field);
            fieldEdit.setMustInput(true);
        }
    }

    /**
     * 设置保存提示语
     * @param message 提示信息
     */
    private void setSaveErrorMsg(String message) {
        // Validation stops at the first failure, so one message is stored per failed save under
        // "shareRuleErrorKey".
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("shareRuleErrorKey", message);
    }

    /**
     * 打开字段选择界面
     * @param entityNumber 实体对象标识
     */
    private void showFieldForm(String entityNumber, String data, String callBackId, boolean needPrimaryKey) {
        // 打开字段选择
        FormShowParameter fsp = new FormShowParameter();
        // entitynumber and data are set only when non-blank, and callers pass one or the other.
        // Entity-side fields pass the entity number with needPrimaryKey true. Dimension fields
        // pass JSON {fieldName, dimensionCols} with needPrimaryKey false.
        fsp.setFormId("pa_fieldlist");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, callBackId));
        fsp.setCustomParam("needPrimaryKey", needPrimaryKey);
        if(StringUtils.isNotBlank(entityNumber)) {
            fsp.setCustomParam("entitynumber", entityNumber);
        }
        if(StringUtils.isNotBlank(data)) {
            fsp.setCustomParam("data", data);
        }
        this.getView().showForm(fsp);
    }

    /**
     * Opens the same pa_expression form as showConditionFilterConfig, but for the analysis model's
     * summary entity. It passes the model id and names a different proxy class. The result returns
     * under action id filtercondition.
     */
    private void showFilterForm(Long analysisModelId, String entityNumber, String filterStr) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("过滤条件", "PADerivationRulePlugin_35",
                "fi-pa-formplugin", new Object[0]));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("pa_expression");
        fsp.setCustomParam("analysismodel", analysisModelId);
        fsp.setCustomParam("customParamFilterForm", entityNumber);
        fsp.setCustomParam("customParamConditionJson", filterStr);
        fsp.setCustomParam("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaDerivationProxy");
        fsp.setCloseCallBack(new CloseCallBack(this, FIELD_CUSTOM_FILTERCONDITION));
        this.getView().showForm(fsp);
    }
}
