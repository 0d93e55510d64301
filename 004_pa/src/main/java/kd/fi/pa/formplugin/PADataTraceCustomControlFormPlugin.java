/*
 * Drives a data-trace page built around a custom graph control. The control sends named events to
 * customEvent, which answers either by pushing trace payloads built by SummaryNodeTracer back
 * through setData or by filling the side panel "nodeinfoflex". A regular node click stores that
 * node's JSON in the page cache under "currentSelectNode", and getCurrentSelectNode reads it back
 * for every later label click, so the detail, rule and bill labels rely on an earlier node click.
 * initNodeInfoFlex fills the panel with base rows (dimensions, measure, status) and, for business
 * nodes, rule, adjustment, amortization or proportional-generate details. The share multi-select
 * child form returns through closedCallBack, which swaps the detail nodes shown in the graph.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.DataTraceHelper;
import kd.fi.pa.review.DetailDataTracer;
import kd.fi.pa.review.SummaryDataTracer;
import kd.fi.pa.review.SummaryNodeTracer;
import kd.fi.pa.review.dto.AdjustBillReviewDTO;
import kd.fi.pa.review.dto.AmortizeBillReviewDTO;
import kd.fi.pa.review.dto.FAFDataQueryDetailDTO;
import kd.fi.pa.review.dto.HyperLinkBusinessSourceDTO;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAGenerateRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.model.AbstractNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.SelectedDetailNode;
import kd.fi.pa.review.model.TraceModel;

/**
 * 数据追溯自定义控件表单插件
 */
public class PADataTraceCustomControlFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(PADataTraceCustomControlFormPlugin.class);
    /**
     * Key of the custom graph control. customEvent and closedCallBack both fetch the control by
     * this key before pushing payloads to it.
     */
    private static final String KEY_CUSTOM_CONTROL = "custom_control";

    @Override
    public void registerListener(EventObject e) {
        // Only these four labels get click handling. click sends "detaillabel" to the detail
        // report and the other three to the business source bill.
        this.addClickListeners("detaillabel", "rulelabel", "billlabel", "rulelabel1");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The node info panel starts hidden. It is shown only after a regular node click, and that
        // click is also what puts a node into the page cache that the label clicks need.
        this.getView().setVisible(Boolean.FALSE, "nodeinfoflex");
    }

    @Override
    public void click(EventObject evt) {
        // Every branch reads the selected node from the page cache. Any exception, including a
        // NumberFormatException from parsing an absent id, is caught at the end and shown as a tip
        // rather than propagated.
        String key = ((Control)evt.getSource()).getKey();
        try {
            if ("detaillabel".equals(key)) {
                // A null result means the filtered detail set is empty, so a tip is shown and no
                // report opens.
                FAFDataQueryDetailDTO queryDetailDTO = buildQueryDetailDTO();
                if (queryDetailDTO == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在明细数据，不支持联查明细。", "PADataTraceCustomControlFormPlugin_11", "fi-pa-formplugin" ,new Object[0]));
                    return ;
                }
                showDataDetailForm(this, queryDetailDTO);
                return ;
            } else if ("rulelabel".equals(key) || "billlabel".equals(key) || "rulelabel1".equals(key)) {
                // A null result here, for node types with no business source, falls through and
                // nothing opens.
                HyperLinkBusinessSourceDTO hyperLinkDTO = buildHyperLinkDTO();
                if (hyperLinkDTO != null) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    // Both the bill status and the form status are set to view, so the source bill
                    // opens read-only.
                    billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    billShowParameter.setFormId(hyperLinkDTO.getEntityNumber());
                    billShowParameter.setPkId(hyperLinkDTO.getBillId());
                    // 设置打开样式
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The step index is sent only when it is zero or more. For example, a match on
                    // the third rule step sends "2". Otherwise the parameter is left out.
                    if (hyperLinkDTO.getStepIndex() >= 0) {
                        billShowParameter.setCustomParam("stepIndex", String.valueOf(hyperLinkDTO.getStepIndex()));
                    }
                    this.getView().showForm(billShowParameter);
                    return ;
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Finds the bill the selected node came from. For share, derivation and generate nodes this is
     * the business rule ("pa_businessrule") plus the index of the rule step that ran. For adjust
     * and amortize nodes it is the adjustment or amortization bill. Every other type gets null.
     * The sub execution log id is the lookup key in each case.
     */
    private HyperLinkBusinessSourceDTO buildHyperLinkDTO() {
        Node currentSelectNode = this.getCurrentSelectNode();
        DataReviewBusinessTypeEnum businessType = DataReviewBusinessTypeEnum.getEnumByCode(currentSelectNode.getData().getTypeValue());

        // An empty log id on the node leaves 0, and that 0 is then passed to the lookups
        // unchanged.
        Long subExecLogId = 0L;
        if (StringUtils.isNotEmpty(currentSelectNode.getSubExecLogId())) {
            subExecLogId = Long.parseLong(currentSelectNode.getSubExecLogId());
        }
        Long businessRulePkId = 0L;
        // Each of the three rule kinds has its own helper lookup by log id. All three yield the id
        // of the owning business rule.
        if (businessType.isShare() || businessType.isDerivation() || businessType.isGenerate()) {// 分摊或者推导或者按比投放，获取业务规则主键
            if (businessType.isShare()) {
                PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
                businessRulePkId = shareRuleInfoDTO.getBusinessRuleId();
            } else if (businessType.isDerivation()) {
                PADerivationRuleInfoDTO derivationRuleInfoDTO = DataTraceHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                businessRulePkId = derivationRuleInfoDTO.getBusinessRuleId();
            } else if (businessType.isGenerate()) {
                PAGenerateRuleInfoDTO ruleInfoDTO = DataTraceHelper.getGenerateRUleInfoByExeLogId(subExecLogId);
                businessRulePkId = ruleInfoDTO.getBusinessRuleId();
            }
            // The DTO starts with the rule entity and id. The loop below fills in the step index
            // only when it finds a matching step.
            HyperLinkBusinessSourceDTO hyperLinkDTO = new HyperLinkBusinessSourceDTO("pa_businessrule", businessRulePkId);
            // The execution log records which rule type ran (rule_type) and which rule ran
            // (rule_pk). Both records are read from cache.
            DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(subExecLogId, "pa_ruleexeclog");
            DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(businessRulePkId, "pa_businessrule");
            DynamicObjectCollection stepEntry = businessRule.getDynamicObjectCollection("stepentry");
            // Walks the rule's steps in order and stops at the first step whose handle type equals
            // the log's rule_type and whose rule id, resolved per handle type by PARuleHelper,
            // equals rule_pk. Example: steps [X, Y, X] with log type X and the matching pk on the
            // last step. Step 0 matches the type but not the id, step 1 fails the type, and step 2
            // matches both, so stepIndex becomes 2. The index counts every step, including skipped
            // ones, so it stays aligned with the position in stepentry.
            int stepIndex = 0;
            for (DynamicObject step : stepEntry) {
                String cardHandleType = step.getString("cardhandletype");
                if (cardHandleType.equals(ruleExecLog.getString("rule_type"))) {
                    long ruleId = PARuleHelper.getRuleIdByHandleType(step, cardHandleType);
                    if (ruleId == ruleExecLog.getLong("rule_pk")) {
                        hyperLinkDTO.setStepIndex(stepIndex);
                        break;
                    }
                }
                stepIndex++;
            }
            return hyperLinkDTO;
        } else if (businessType.isAdjust()) {// 调整获取调整单主键
            // Adjustment nodes open the "pa_dataadjust" bill whose id comes from the log's
            // adjustment info.
            AdjustBillReviewDTO adjustBillDTO = DataTraceHelper.getAdjustBillInfoBySubExecLogId(subExecLogId);
            return new HyperLinkBusinessSourceDTO("pa_dataadjust", adjustBillDTO.getBillId());
        } else if (businessType.isAmortize()) {// 摊销获取摊销单主键
            // Amortization nodes open the "pa_amortizeperiod" bill found the same way.
            AmortizeBillReviewDTO amortizeBillDTO = DataTraceHelper.getAmortizeBillInfoBySubExecLogId(subExecLogId);
            return new HyperLinkBusinessSourceDTO("pa_amortizeperiod", amortizeBillDTO.getBillId());
        } else {// 其他无业务来源
            return null;
        }
    }

    /**
     * Collects the ids of the detail rows behind the selected summary node. It applies the same
     * filtering as initSummaryBaseInfo, so the count shown on detaillabel matches the rows the
     * report opens. Returns null when nothing remains.
     */
    private FAFDataQueryDetailDTO buildQueryDetailDTO() {
        Node currentSelectNode = this.getCurrentSelectNode();
        // All three ids must be present on the cached node. A missing one throws, and click
        // reports it as a tip.
        Long modelId = Long.parseLong(currentSelectNode.getModelId());
        Long summaryId = Long.parseLong(currentSelectNode.getDataId());
        Long subExecLogId = Long.parseLong(currentSelectNode.getSubExecLogId());
        DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(currentSelectNode.getData().getTypeValue());
        DetailDataTracer detailDataTracer = DetailDataTracer.create(modelId);
        List<DynamicObject> allDetails = null;
        // The only difference between the two branches is the log id bound. Business summaries
        // keep details strictly below the log id. Every other type keeps details at or below it,
        // then narrows them to parent bill ids at or below the node's parent bill id.
        if (businessTypeEnum.isBusinessSummary()) {// 业务汇总，取日志id之前的明细
            allDetails = detailDataTracer.filterDetailsLessThanSubExecLogId(summaryId, subExecLogId).getDetails();
        } else {// 其他，取日志id及之前、且父单据主键及之前的明细
            allDetails = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId).getDetails();
            Long parentBillId = Long.parseLong(currentSelectNode.getParentBillId());
            allDetails = detailDataTracer.filterDetailsLessEqualParentBillId(allDetails, parentBillId);
        }

        // Only the ids are carried over. An empty list is treated as having no details.
        List<Long> detailIds = allDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList());
        if (detailIds.isEmpty()) {
            return null;
        }
        FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
        queryDetailDTO.setModelId(modelId);
        queryDetailDTO.setSummaryId(summaryId);
        queryDetailDTO.setDetailIds(detailIds);

        return queryDetailDTO;
    }

    /**
     * Dispatches the custom control's events by name, and unknown names do nothing. Payloads sent
     * back through setData carry a fresh "date" timestamp and an "event" tag ("init" or "replace"
     * here, "remove" in closedCallBack) that tells the control how to apply the rest.
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String eventName = eventArgs.getEventName();
        String eventData = eventArgs.getEventArgs();
        try {
            CustomControl customControl = (CustomControl)getControl(KEY_CUSTOM_CONTROL);
            Node node = null;
            switch (eventName) {
                case "mounted":// 加载日志初始化事件
                    // The opener must pass modelId, summaryId and subExecLogId as Long values and
                    // measureNumber as a String. The casts throw on any other type.
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    Long modelId = (Long)formShowParameter.getCustomParam("modelId");
                    Long summaryId = (Long)formShowParameter.getCustomParam("summaryId");
                    String measureNumber = (String)formShowParameter.getCustomParam("measureNumber");
                    Long subExecLogId = (Long)formShowParameter.getCustomParam("subExecLogId");
                    // Builds the initial trace graph for the summary record and measure, up to the
                    // given log.
                    TraceModel initNode = SummaryNodeTracer.create(modelId, summaryId, measureNumber).initTrace(subExecLogId);
                    // LinkedHashMap keeps the keys in the order they are put.
                    HashMap<String, Object> data = new LinkedHashMap<>();
                    data.put("date", new java.util.Date().getTime());
                    data.put("init", initNode);
                    data.put("event", "init");
                    List<AbstractNode> nodes = initNode.getNodes();
                    // The first node of the trace is highlighted. An empty trace sends no
                    // "highlight" key.
                    if (!nodes.isEmpty()) {
                        data.put("highlight", nodes.get(0).getId());
                    }

                    customControl.setData(data);
                    // Mounting resets the side panel to hidden, matching afterBindData.
                    this.getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                case "nodeClick": // 点击对应节点
                    // Event data is a JSON object. Its "type" field picks the node kind, and the
                    // fields read later depend on that kind.
                    JSONObject eventDataJson = JSONObject.parseObject(eventData);
                    DataReviewNodeTypeEnum dataReviewNodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(eventDataJson.getString("type"));
                    HashMap<String, Object> params = new LinkedHashMap<>();
                    params.put("date", new java.util.Date().getTime());

                    switch (dataReviewNodeTypeEnum) {
                        case NODE:// 常规节点
                            // 缓存当前控件选中节点
                            this.getView().getPageCache().put("currentSelectNode", eventData);
                            node = JSONObject.parseObject(eventData, Node.class);
                            // The panel is filled first, then made visible, then refreshed, so it
                            // is never shown with the previous node's contents.
                            this.initNodeInfoFlex(node);
                            // 设置隐藏显示明细操作
                            this.getView().setVisible(Boolean.TRUE, "nodeinfoflex");
                            // 更新一下变更的信息
                            this.getView().updateView("nodeinfoflex");
                            break;
                        case SOURCE_NODE:// 分摊多匹配节点
                            // For a share multi-match node, the "relative" field holds the
                            // downstream node. Its trace is built and sent as "add", and the
                            // control replaces the clicked node, given by "id", with it.
                            node = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            TraceModel addNode = SummaryNodeTracer.create(node).initTrace(node);
                            params.put("add", addNode); // 下游的数据
                            params.put("replace", eventDataJson.getString("id")); // 上游的id即分摊多匹配节点
                            params.put("event", "replace");

                            customControl.setData(params);
                            break;
                        case MORE_NODE:// 多匹配展开节点
                            // Opens the share multi-select form. It receives the clicked more-node
                            // id, the sibling nodes as a JSON array string and the related share
                            // summary node. The user's choice comes back through closedCallBack.
                            Long moreNodeId = eventDataJson.getLong("id");
                            String selectedDetailNodes = eventDataJson.getJSONArray("brothers").toJSONString();
                            Node shareSummaryNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            PADataTraceShareMoreSelectFormPlugin.openBy(moreNodeId, selectedDetailNodes, shareSummaryNode, this);
                            break;
                    }
                    break;
                case "nodeClearClick": // 关闭
                    // This only hides the panel. The cached selected node is kept.
                    this.getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                    // 按照比例投放
                case "generate_detail":
                    // A proportional-generate click opens a separate tab instead of updating the
                    // graph.
                    node = JSONObject.parseObject(eventData, Node.class);
                    this.showGenerateDetailForm(node);
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Opens "pa_data_reviewgendetail" in a new main tab. The node's id, data, model and log ids,
     * measure number and business type code are sent as custom params. The ids are passed as the
     * node holds them, without parsing.
     */
    private void showGenerateDetailForm(Node node) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_data_reviewgendetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("parentNodeId", node.getId());
        formShowParameter.setCustomParam("dataId", node.getDataId());
        formShowParameter.setCustomParam("modelId", node.getModelId());
        formShowParameter.setCustomParam("subExecLogId", node.getSubExecLogId());
        formShowParameter.setCustomParam("measureNumber", node.getData().getMeasureNumber());
        formShowParameter.setCustomParam("businessType", node.getData().getTypeValue());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Applies the result of the share multi-select form. When the form closes with data, the share
     * details shown before under the more-node are removed and the newly selected ones are added,
     * all in one "remove" event. Closing without data, or with any other action id, changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        try {
            if ("shareDetailSelect".equals(actionId)) {
                if (closedCallBackEvent.getReturnData() != null) {
                    Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                    String parentNodeId = (String)returnData.get("parentNodeId");
                    // modelId, summaryId and trunkDetailDataId arrive as strings and are parsed
                    // here. moreNodeId is expected as a Long and newSelectedDetailIds as a list of
                    // Long.
                    Long modelId = Long.parseLong((String)returnData.get("modelId"));
                    Long summaryId = Long.parseLong((String)returnData.get("summaryId"));
                    List<Long> selectedDetailIds = (List<Long>)returnData.get("newSelectedDetailIds");
                    String measureNumber = (String)returnData.get("measureNumber");
                    Long moreNodeId = (Long)returnData.get("moreNodeId");
                    String trunkDetailNodeId = (String)returnData.get("trunkDetailNodeId");
                    Long trunkDetailDataId = Long.parseLong((String)returnData.get("trunkDetailDataId"));
                    // The old selection arrives as a JSON string and is turned back into
                    // SelectedDetailNode objects.
                    List<SelectedDetailNode> oldSelectedDetailNodes =
                        SerializationUtils.fromJsonStringToList((String)returnData.get("oldSelectedDetailNodes"), SelectedDetailNode.class);
                    SummaryNodeTracer summaryNodeTracer = SummaryNodeTracer.create(modelId, summaryId, measureNumber);
                    // Both models come from the same tracer. The removal is built from the old
                    // selection, the more-node and the trunk detail node id. The addition is built
                    // from the new ids and the trunk detail data id.
                    TraceModel removeNodeData = summaryNodeTracer.buildRemoveShareDetails(parentNodeId, oldSelectedDetailNodes, moreNodeId, trunkDetailNodeId);
                    TraceModel addNodeData = summaryNodeTracer.buildShareDetails(parentNodeId, selectedDetailIds, trunkDetailDataId);
                    CustomControl customControl = (CustomControl)getControl(KEY_CUSTOM_CONTROL);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("date", new java.util.Date().getTime());
                    // toData output is parsed back into a plain Map, so the control receives
                    // nested objects rather than a JSON string.
                    params.put("add", SerializationUtils.fromJsonString(addNodeData.toData(), Map.class));
                    params.put("remove", SerializationUtils.fromJsonString(removeNodeData.toData(), Map.class));
                    params.put("event", "remove");
                    customControl.setData(params);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 获取当前控件选中节点
     *
     * @return 节点信息（node）
     */
    private Node getCurrentSelectNode() {
        // Returns the node cached by the last regular node click. Before any such click the cache
        // entry is absent and nothing usable comes back, so every caller relies on a prior click.
        String currentSelectNodeJson = this.getView().getPageCache().get("currentSelectNode");
        return JSONObject.parseObject(currentSelectNodeJson, Node.class);
    }

    /**
     * Fills the side panel for a clicked node. Detail nodes take their base rows from the single
     * detail record. Summary nodes take them from the summary record plus the filtered details.
     * Business nodes of either kind also get the business panel. Finally exactly one business
     * flex, or none, is made visible by type.
     */
    private void initNodeInfoFlex(Node node) {
        Long modelId = Long.parseLong(node.getModelId());
        Long dataId = Long.parseLong(node.getDataId());
        Long subExecLogId = Long.parseLong(node.getSubExecLogId());
        String measureNumber = node.getData().getMeasureNumber();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        DataReviewBusinessTypeEnum businessType = DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue());
        // A detail node that is not a business detail gets only base rows, and its business panel
        // is left unfilled.
        if (businessType.isDetail()) {// 明细节点，展示模型基本信息和对应业务，基本信息通过明细数据获取
            DetailDataTracer detailDataTracer = DetailDataTracer.create(model);
            DynamicObject detail = detailDataTracer.queryDetailById(dataId);
            this.initDetailBaseInfo(model, detail, measureNumber);
            if (businessType.isBusinessDetail()) {
                this.initDataBusinessInfo(subExecLogId, detail, businessType);
            }
        } else if (businessType.isSummary()) {// 汇总节点显示名称名称和对应业务
            // Summary nodes need the parent bill id for the detail filtering in
            // initSummaryBaseInfo, so it must be present.
            Long parentBillId = Long.parseLong(node.getParentBillId());
            this.initSummaryBaseInfo(model, dataId, subExecLogId, parentBillId, measureNumber, businessType);
            if (businessType.isBusinessSummary()) {
                SummaryDataTracer summaryDataTracer = SummaryDataTracer.create(modelId);
                // For a business summary, the business info is read from the summary record
                // itself, with null passed as the second query argument.
                DynamicObject summaryData = summaryDataTracer.querySummaryData(dataId, null);
                this.initDataBusinessInfo(subExecLogId, summaryData, businessType);
            }
        }
        // All three business panels are hidden first and then at most one is shown. This way a
        // panel left over from the previously clicked node never stays visible.
        this.getView().setVisible(Boolean.FALSE, "ruleflex");
        this.getView().setVisible(Boolean.FALSE, "adjustflex");
        this.getView().setVisible(Boolean.FALSE, "generateflex"); // 按照比例投放
        if (businessType.isShare() || businessType.isDerivation()) {// 分摊或者推导
            this.getView().setVisible(Boolean.TRUE, "ruleflex");
        } else if (businessType.isAdjust() || businessType.isAmortize()) {// 调整或者摊销
            this.getView().setVisible(Boolean.TRUE, "adjustflex");
        } else if (businessType.isGenerate()) {// 按照比例投放
            this.getView().setVisible(Boolean.TRUE, "generateflex");// 按照比例投放
        }
    }

    /**
     * 更新模型数据的业务信息
     *
     * @param subExecLogId 子流程日志主键
     * @param modelData 模型数据
     * @param businessType 业务类型
     */
    private void initDataBusinessInfo(Long subExecLogId, DynamicObject modelData, DataReviewBusinessTypeEnum businessType) {
        // Clears the source and target entries, fills the panel for the node's business kind
        // inside one beginInit/endInit pair, and then sets the panel title. Derivation and share
        // fill ruleflex, adjust and amortize fill adjustflex, and generate fills only rulelabel1.
        IDataModel model = getModel();
        model.beginInit();
        // Both entries are cleared for every type. Otherwise rows left by an earlier derivation or
        // share node would remain in the model when an adjustment or amortization node is shown.
        model.deleteEntryData("sourceentry");
        model.deleteEntryData("targetentry");
        String ruleTitle = "";
        switch (businessType) {
            case DERIVATION_OFF_DETAIL:
            case DERIVATION_DETAIL:
            case DERIVATION_SUMMARY: // 推导
                ruleTitle = ResManager.loadKDString("推导信息", "PADataTraceCustomControlFormPlugin_0", "fi-pa-formplugin" ,new Object[0]);
                this.updateDerivationRuleView(subExecLogId, modelData);
                break;
            case SHARE_OFF_DETAIL:
            case SHARE_DETAIL:
            case SHARE_SUMMARY: // 分摊
                ruleTitle = ResManager.loadKDString("分摊信息", "PADataTraceCustomControlFormPlugin_4", "fi-pa-formplugin" ,new Object[0]);
                this.updateAllocationRuleView(subExecLogId);
                break;
            case ADJUST_OFF_DETAIL:
            case ADJUST_DETAIL:
            case ADJUST_SUMMARY: // 调整
                ruleTitle = ResManager.loadKDString("调整信息", "PADataTraceCustomControlFormPlugin_13", "fi-pa-formplugin" ,new Object[0]);
                this.updateAdjustInfoView(subExecLogId);
                break;
            case AMORTIZE_OFF_DETAIL:
            case AMORTIZE_DETAIL:
            case AMORTIZE_SUMMARY: // 摊销
                ruleTitle = ResManager.loadKDString("摊销信息", "PADataTraceCustomControlFormPlugin_14", "fi-pa-formplugin" ,new Object[0]);
                this.updateAmortizeInfoView(subExecLogId);
                break;
            case GENERATE_DETAIL: // 按照比例投放
            case GENERATE_SUMMARY:
                // Generate keeps an empty title and is not passed to updateControlMetadata below.
                this.updateGenerateInfoView(subExecLogId);
                break;
        }
        model.endInit();
        Map<String, Object> param = new HashMap<>(1);
        // The title is applied through control metadata on the flex that initNodeInfoFlex makes
        // visible for this type. Other types get no title update.
        param.put("text", new LocaleString(ruleTitle));
        if (businessType.isShare() || businessType.isDerivation()) {
            this.getView().updateControlMetadata("ruleflex", param);
        } else if (businessType.isAdjust() || businessType.isAmortize()) {
            this.getView().updateControlMetadata("adjustflex", param);
        }
    }

    /**
     * Fills ruleflex for a derivation. It shows the mode's display name and a tag: the source base
     * data name for a mapping table, the mapping relationship name for a mapping relationship, and
     * an empty tag for a custom mapping. It then adds one source row and one target row per
     * dimension, each value translated from the node's data.
     */
    private void updateDerivationRuleView(Long subExecLogId, DynamicObject modelData) {
        this.setLableText("modelabel", ResManager.loadKDString("推导方式", "PADataTraceCustomControlFormPlugin_1", "fi-pa-formplugin" ,new Object[0]));
        this.setLableText("sourcelabel", ResManager.loadKDString("源维度", "PADataTraceCustomControlFormPlugin_6", "fi-pa-formplugin" ,new Object[0]));
        this.setLableText("targetlabel", ResManager.loadKDString("目标维度", "PADataTraceCustomControlFormPlugin_7", "fi-pa-formplugin" ,new Object[0]));
        PADerivationRuleInfoDTO derivationRuleInfoDTO = DataTraceHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
        this.setLableText("rulelabel", derivationRuleInfoDTO.getBusinessRuleName());

        DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
        // The mode name is the display name of the derivationmode combo item on pa_derivationrule
        // that matches the mode's type.
        this.setLableText("label_name", DataTraceHelper.parseEntityComboPropName(derivationModeEnum.getType(), "pa_derivationrule", "derivationmode"));
        String derivationModeTag = "";
        switch (derivationModeEnum) {
            case DERIVATION_MAPPING_TABLE: // 映射表
                derivationModeTag = derivationRuleInfoDTO.getSourceBaseData().getString("name");
                break;
            case DERIVATION_MAPPING_RELATIONSHIP: // 映射关系
                derivationModeTag = derivationRuleInfoDTO.getMappingRelationship().getString("name");
                break;
            case DERIVATION_CUSTOM: // 自定义映射关系
                derivationModeTag = "";
                break;
        }
        this.setLableText("label_value", derivationModeTag);
        List<DynamicObject> sourceDimensionList = derivationRuleInfoDTO.getSourceDimensionList();
        if (!CollectionUtils.isEmpty(sourceDimensionList)) {
            // Rows are created in bulk and then filled by position, so row i always belongs to
            // dimension i of the list.
            getModel().batchCreateNewEntryRow("sourceentry", sourceDimensionList.size());
            DynamicObjectCollection sourceEntryEntity = getModel().getEntryEntity("sourceentry");
            DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
            DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
            for (int i = 0; i < sourceDimensionList.size(); i++) {
                DynamicObject sourceDimension = sourceDimensionList.get(i);
                DynamicObject sourceEntry = sourceEntryEntity.get(i);
                sourceName.setValueFast(sourceEntry, sourceDimension.getString("name"));
                sourceValue.setValueFast(sourceEntry, DataTraceHelper.translateDataValueToDimensionValue(sourceDimension, modelData));
            }
        }

        List<DynamicObject> targetDimensionList = derivationRuleInfoDTO.getTargetDimensionList();
        if (!CollectionUtils.isEmpty(targetDimensionList)) {
            getModel().batchCreateNewEntryRow("targetentry", targetDimensionList.size());
            DynamicObjectCollection targetEntryEntity = getModel().getEntryEntity("targetentry");
            DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
            DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
            for (int i = 0; i < targetDimensionList.size(); i++) {
                DynamicObject targetDimension = targetDimensionList.get(i);
                DynamicObject targetEntry = targetEntryEntity.get(i);
                targetName.setValueFast(targetEntry, targetDimension.getString("name"));
                targetValue.setValueFast(targetEntry, DataTraceHelper.translateDataValueToDimensionValue(targetDimension, modelData));
            }
        }
    }

    /**
     * Fills ruleflex for a share rule. It shows the share type and its tag, then one row per send
     * dimension and one per receive dimension, each with its condition rendered by condition code.
     */
    private void updateAllocationRuleView(Long subExecLogId) {
        this.setLableText("modelabel", ResManager.loadKDString("分摊方式", "PADataTraceCustomControlFormPlugin_5", "fi-pa-formplugin" ,new Object[0]));
        this.setLableText("sourcelabel", ResManager.loadKDString("发送方条件", "PADataTraceCustomControlFormPlugin_2", "fi-pa-formplugin" ,new Object[0]));
        this.setLableText("targetlabel", ResManager.loadKDString("接收方条件", "PADataTraceCustomControlFormPlugin_3", "fi-pa-formplugin" ,new Object[0]));
        PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
        this.setLableText("rulelabel", shareRuleInfoDTO.getBusinessRuleName());

        ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
        // The share type name is the display name of the receiverule combo item on pa_sharerulenew
        // that matches the type.
        this.setLableText("label_name", DataTraceHelper.parseEntityComboPropName(shareTypeEnum.getType(), "pa_sharerulenew", "receiverule"));
        String allocationModeTag = "";
        // Factor, subject and index types show the name of their factor, measure or index. Average
        // and fixed types show an empty tag.
        switch (shareTypeEnum) {
            case SHARE_FACTOR: // 是分摊因子
                allocationModeTag = shareRuleInfoDTO.getShareFactor().getString("name");
                break;
            case SHARE_SUBJECT: // 科目作为因子
                allocationModeTag = shareRuleInfoDTO.getMeasure().getString("name");
                break;
            case SHARE_AVG:// 平均分摊
            case SHARE_FIXED:// 固定值
                allocationModeTag = "";
                break;
            case SHARE_INDEX:// 引用指标
                allocationModeTag = shareRuleInfoDTO.getFasIndex().getString("name");
                break;
        }
        this.setLableText("label_value", allocationModeTag);
        // Each send tuple is (dimension, condition code, value text), and the code in item2
        // decides how the value cell is written.
        List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos = shareRuleInfoDTO.getSendDimensionInfos();
        if (!CollectionUtils.isEmpty(sendDimensionInfos)) {
            getModel().batchCreateNewEntryRow("sourceentry", sendDimensionInfos.size());
            DynamicObjectCollection sourceEntryEntity = getModel().getEntryEntity("sourceentry");
            DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
            DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
            for (int i = 0; i < sendDimensionInfos.size(); i++) {
                ThreeTuple<DynamicObject, String, String> sendDimensionInfo = sendDimensionInfos.get(i);
                DynamicObject sourceEntry = sourceEntryEntity.get(i);
                sourceName.setValueFast(sourceEntry, sendDimensionInfo.item1.getString("name"));
                // For "A" the value text is shown as is. For "B" it is placed into the localized
                // "不在%s中" pattern. For "C", "D" and "E" the cell shows the display name of the
                // combofield item on the send entry of pa_sharerulenew whose value equals the
                // code, or an empty LocaleString when no item matches. Any other code leaves the
                // cell unset.
                switch (sendDimensionInfo.item2) {
                    case "A":
                        sourceValue.setValueFast(sourceEntry, sendDimensionInfo.item3);
                        break;
                    case "B":
                        sourceValue.setValueFast(sourceEntry, String.format(ResManager.loadKDString("不在%s中", "PADataTraceCustomControlFormPlugin_9", "fi-pa-formplugin" ,new Object[0]), sendDimensionInfo.item3));
                        break;
                    case "C":
                    case "D":
                    case "E":
                        ComboProp sendDimensionConditionCombo =
                            (ComboProp)((EntryProp)EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("sendentryentity")).getDynamicCollectionItemPropertyType()
                                .getProperty("combofield");
                        LocaleString conditionName = sendDimensionConditionCombo.getComboItems().stream()
                            .filter(item -> item.getValue().equals(sendDimensionInfo.item2)).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);

                        sourceValue.setValueFast(sourceEntry, conditionName.toString());
                        break;
                }
            }
        }
        List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos = shareRuleInfoDTO.getReceiveDimensionInfos();
        if (!CollectionUtils.isEmpty(receiveDimensionInfos)) {
            getModel().batchCreateNewEntryRow("targetentry", receiveDimensionInfos.size());
            DynamicObjectCollection targetEntryEntity = getModel().getEntryEntity("targetentry");
            DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
            DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
            for (int i = 0; i < receiveDimensionInfos.size(); i++) {
                ThreeTuple<DynamicObject, String, String> receiveDimensionInfo = receiveDimensionInfos.get(i);
                DynamicObject targetEntry = targetEntryEntity.get(i);
                targetName.setValueFast(targetEntry, receiveDimensionInfo.item1.getString("name"));
                // On the receive side only "A", which shows the text as is, and "D" and "E" are
                // handled. "D" and "E" show the display name of the matching comboreceive item on
                // the receive entry. Any other code leaves the cell unset.
                switch (receiveDimensionInfo.item2) {
                    case "A":
                        targetValue.setValueFast(targetEntry, receiveDimensionInfo.item3);
                        break;
                    case "D":
                    case "E":
                        ComboProp receiveDimensionConditionCombo =
                            (ComboProp)((EntryProp)EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiveentryentity")).getDynamicCollectionItemPropertyType()
                                .getProperty("comboreceive");
                        LocaleString conditionName = receiveDimensionConditionCombo.getComboItems().stream()
                            .filter(item -> item.getValue().equals(receiveDimensionInfo.item2)).map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                        targetValue.setValueFast(targetEntry, conditionName.toString());
                        break;
                }
            }
        }
    }

    /**
     * Uses the first two rows of adjustflex for the adjustment reason and the bill type, and puts
     * the bill number on billlabel. Clicking billlabel opens the bill through buildHyperLinkDTO.
     */
    private void updateAdjustInfoView(Long subExecLogId) {
        AdjustBillReviewDTO adjustBillDTO = DataTraceHelper.getAdjustBillInfoBySubExecLogId(subExecLogId);
        this.setLableText("adjustlabel1", ResManager.loadKDString("调整原因", "PADataTraceCustomControlFormPlugin_17", "fi-pa-formplugin" ,new Object[0]));
        this.getModel().setValue("adjustcontent1", adjustBillDTO.getAdjustReason());
        this.setLableText("adjustlabel2", ResManager.loadKDString("调整单类型", "PADataTraceCustomControlFormPlugin_18", "fi-pa-formplugin" ,new Object[0]));
        this.getModel().setValue("adjustcontent2", adjustBillDTO.getAdjustTypeDesc());
        // 隐藏panel3
        this.getView().setVisible(Boolean.FALSE, "adjustpanel3");
        this.setLableText("viewbilllabel", ResManager.loadKDString("查看调整单据", "PADataTraceCustomControlFormPlugin_15", "fi-pa-formplugin" ,new Object[0]));
        this.setLableText("billlabel", adjustBillDTO.getBillNo());
    }

    /**
     * Uses all three adjustflex rows: amortization type, start period and period count. The bill
     * number goes on billlabel.
     */
    private void updateAmortizeInfoView(Long subExecLogId) {
        AmortizeBillReviewDTO amortizeBillDTO = DataTraceHelper.getAmortizeBillInfoBySubExecLogId(subExecLogId);
        this.setLableText("adjustlabel1", ResManager.loadKDString("摊销方式", "PADataTraceCustomControlFormPlugin_19", "fi-pa-formplugin" ,new Object[0]));
        this.getModel().setValue("adjustcontent1", amortizeBillDTO.getAmortizeTypeDesc());
        this.setLableText("adjustlabel2", ResManager.loadKDString("开始期间", "PADataTraceCustomControlFormPlugin_20", "fi-pa-formplugin" ,new Object[0]));
        this.getModel().setValue("adjustcontent2", amortizeBillDTO.getStartPeriodDesc());
        this.setLableText("adjustlabel3", ResManager.loadKDString("摊销期间数", "PADataTraceCustomControlFormPlugin_21", "fi-pa-formplugin" ,new Object[0]));
        // The period count is stored as text.
        this.getModel().setValue("adjustcontent3", String.valueOf(amortizeBillDTO.getAmortizePeriodCount()));
        // 显示panel1至panel3
        this.getView().setVisible(Boolean.TRUE, "adjustpanel1", "adjustpanel2", "adjustpanel3");
        this.setLableText("viewbilllabel", ResManager.loadKDString("查看摊销单据", "PADataTraceCustomControlFormPlugin_16", "fi-pa-formplugin" ,new Object[0]));
        this.setLableText("billlabel", amortizeBillDTO.getBillNo());
    }

    // 按照比例投放
    private void updateGenerateInfoView(Long subExecLogId) {
        // Proportional generate shows only the business rule name. rulelabel1 then opens that rule
        // through buildHyperLinkDTO.
        PAGenerateRuleInfoDTO ruleInfoDTO = DataTraceHelper.getGenerateRUleInfoByExeLogId(subExecLogId);
        this.setLableText("rulelabel1", ruleInfoDTO.getBusinessRuleName());
    }

    /**
     * 初始化明细分录
     *
     * @param anaModel 分析模型
     * @param detailData 分析模型明细
     * @param measureNumber 度量编码
     */
    private void initDetailBaseInfo(DynamicObject anaModel, DynamicObject detailData, String measureNumber) {
        // Rows appear in insertion order: each dimension in dimension_entry order, then the chosen
        // measure, then the data source status. A later put with an existing name replaces that
        // value but keeps its first position.
        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataTraceHelper.translateDataValueToDimensionValue(dimension, detailData);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(anaModel);
        // measureNumber must name a measure of this model, and the displayed precision comes from
        // that measure.
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);
        // A null measure value counts as zero. Example: with precision 2, a stored 12.345 shows as
        // "12.35" under HALF_UP, and null shows as "0.00".
        BigDecimal measureValue = detailData.getBigDecimal(measureNumber) != null ? detailData.getBigDecimal(measureNumber) : BigDecimal.ZERO;
        measureValue = measureValue.setScale(measure.getPrecision(), RoundingMode.HALF_UP);
        dimensionAndMeasureNameValueMap.put(measure.getName(), measureValue.toString());
        String dataStatusName = ResManager.loadKDString("数据来源", "PADataTraceCustomControlFormPlugin_12", "fi-pa-formplugin" ,new Object[0]);
        // datastatus is narrowed to a byte to look up the status enum and show its description.
        String dataStatusDesc = DataStatusEnum.getEnumByCode((byte)detailData.getLong("datastatus")).getDesc();
        dimensionAndMeasureNameValueMap.put(dataStatusName, dataStatusDesc);
        this.initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        // A detail node has no detail list beneath it, so the detail count block is hidden.
        this.getView().setVisible(Boolean.FALSE, "detailflex");
    }

    /**
     * 初始化汇总分录
     *
     * @param anaModel 分析模型
     * @param summaryId 分析模型汇总表sumid字段或业务明细单据主键or分录主键
     * @param subExecLogId 子流程日志主键
     * @param parentBillId 父单据主键
     * @param measureNumber 度量编码
     * @param businessType 业务类型
     */
    private void initSummaryBaseInfo(DynamicObject anaModel, Long summaryId, Long subExecLogId, Long parentBillId, String measureNumber,
        DataReviewBusinessTypeEnum businessType) {
        // Dimensions are read from the summary record, but the measure is not taken from it. The
        // measure is recomputed as the sum of the filtered details, which are the same rows
        // buildQueryDetailDTO sends to the report, and the count of those rows goes on
        // detaillabel.
        SummaryDataTracer summaryDataTracer = SummaryDataTracer.create(anaModel);
        DynamicObject summaryData = summaryDataTracer.querySummaryData(summaryId, null);

        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataTraceHelper.translateDataValueToDimensionValue(dimension, summaryData);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }

        DetailDataTracer detailDataTracer = DetailDataTracer.create(anaModel);
        List<DynamicObject> allDetails = null;
        // Same bounds as buildQueryDetailDTO: strictly below the log id for business summaries, at
        // or below it and at or below the parent bill id otherwise.
        if (businessType.isBusinessSummary()) {// 业务汇总，取日志id之前的明细
            allDetails = detailDataTracer.filterDetailsLessThanSubExecLogId(summaryId, subExecLogId).getDetails();
        } else {// 其他，取日志id及之前、且父单据主键及之前的明细
            allDetails = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId).getDetails();
            allDetails = detailDataTracer.filterDetailsLessEqualParentBillId(allDetails, parentBillId);
        }

        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(anaModel);
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);

        // Nulls count as zero, and an empty list sums to zero. Example: details 1.005, 2.5 and
        // null with precision 2 sum to 3.505, which HALF_UP rounds to "3.51".
        String measureValue = allDetails.stream().map(detail -> {
            BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
            return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(measure.getPrecision(), RoundingMode.HALF_UP).toString();
        dimensionAndMeasureNameValueMap.put(measure.getName(), measureValue);
        this.initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        // Summary nodes show the detail count block so the user can open the details through
        // detaillabel.
        this.getView().setVisible(Boolean.TRUE, "detailflex");
        Label detailInfoLabel = (Label)this.getControl("detaillabel");
        // The count fills the localized "%s条" pattern. For example, three filtered details put 3
        // into it.
        detailInfoLabel.setText(String.format(ResManager.loadKDString("%s条", "PADataTraceCustomControlFormPlugin_8", "fi-pa-formplugin" ,new Object[0]), allDetails.size()));
    }

    /**
     * Replaces all basedataentry rows with one row per map entry, in map order. entryEntity.get(0)
     * needs at least one row, and both callers always add the measure, so the map is never empty.
     */
    private void initBaseInfoEntry(Map<String, String> dimensionAndMeasureNameValueMap) {
        IDataModel model = getModel();
        getModel().deleteEntryData("basedataentry");
        model.beginInit();
        getModel().batchCreateNewEntryRow("basedataentry", dimensionAndMeasureNameValueMap.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("basedataentry");
        // The row type is read from the first row and reused for every row.
        DynamicObjectType baseDataEntryType = entryEntity.get(0).getDynamicObjectType();
        int index = 0;
        for (Map.Entry<String, String> entry : dimensionAndMeasureNameValueMap.entrySet()) {
            DynamicObject dynamicObject = entryEntity.get(index);
            baseDataEntryType.getProperty("dimensionname").setValueFast(dynamicObject, entry.getKey());
            baseDataEntryType.getProperty("dimensionvalue").setValueFast(dynamicObject, entry.getValue());
            index++;
        }
        model.endInit();
    }

    /**
     * The control is cast to Label, so every key passed here must belong to a label control on
     * this form.
     */
    private void setLableText(String lableName, String text) {
        Label label = (Label)this.getControl(lableName);
        label.setText(text);
    }

    /**
     * Opens the "faf_data_query_d" report in a new main tab, limited to the given detail ids.
     * Throws KDBizException when the plugin or DTO is null or when the model or summary id is 0.
     * click catches that and shows it as a tip.
     */
    private void showDataDetailForm(AbstractFormPlugin sourceFormPlugin, FAFDataQueryDetailDTO queryDetailDTO) {
        if (sourceFormPlugin == null || queryDetailDTO == null
            || queryDetailDTO.getModelId() == 0L || queryDetailDTO.getSummaryId() == 0L) {
            throw new KDBizException("show form params is invalid");
        }
        ReportShowParameter parameter = new ReportShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        customParams.put("analysis_model", queryDetailDTO.getModelId()); // 分析模型
        customParams.put("summaryid", queryDetailDTO.getSummaryId()); // 汇总主键
        // buildQueryDetailDTO sets only the model, summary and detail ids, so the log id,
        // show-number flag and data range passed here are whatever the DTO holds by default.
        customParams.put("subexeclogid", queryDetailDTO.getSubExecLogId()); // 子流程日志主键
        customParams.put("shownumber", queryDetailDTO.isShowNumber()); // 是否显示数字

        customParams.put("datarange", queryDetailDTO.getDataRange()); // 明细过滤条件

        // The report shows only the rows whose ids are in this list.
        customParams.put("detailids", queryDetailDTO.getDetailIds()); // 主键在此之列
        parameter.setFormId("faf_data_query_d");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        sourceFormPlugin.getView().showForm(parameter);
    }
}
