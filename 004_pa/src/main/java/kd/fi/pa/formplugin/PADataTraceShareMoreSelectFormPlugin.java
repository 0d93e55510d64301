/*
 * Shows, in a modal form, the detail records behind one summary node of a data trace as selectable
 * cards, and returns the chosen detail ids to the plugin that opened it. openBy packs the node's
 * ids into custom params, and every other method reads from them. afterCreateNewData builds one
 * card per detail, sorted by measure value in descending order. afterBindData then fills the
 * header labels and re-selects the cards chosen before. Clicking a card shows or hides a panel
 * with all of that detail's dimension values. The card row order in "cardentry" is the index that
 * every selection method shares.
 */
package kd.fi.pa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.DataTraceHelper;
import kd.fi.pa.review.DetailDataTracer;
import kd.fi.pa.review.SummaryNodeTracer;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.SelectedDetailNode;
import kd.fi.pa.utils.NumberUtils;

public class PADataTraceShareMoreSelectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Form id of the selection page that openBy opens.
     */
    private static final String FORM_ID = "pa_data_review_select";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Row clicks on the cards go to entryRowClick, and clicks on the "confirm" button go to
        // click.
        CardEntry cardentry = this.getControl("cardentry");
        cardentry.addRowClickListener(this);
        this.addClickListeners(new String[] {"confirm"});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // Errors show up as a tip on the view instead of escaping the event, so the form still
        // opens.
        try {
            initCardEntry();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    /**
     * 初始化明细卡片
     */
    private void initCardEntry() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Each id param is parsed from a string, so a missing or non-numeric value throws here and
        // ends up as a tip.
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        Long parentSummaryId = Long.parseLong((String) formShowParameter.getCustomParam("summaryId"));
        Long subExecLogId = Long.parseLong((String) formShowParameter.getCustomParam("subExecLogId"));

        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        DetailDataTracer detailDataTracer = DetailDataTracer.create(analysisModel);

        // 明细数据按照度量金额排序
        List<DynamicObject> detailsByExecLogId = detailDataTracer.queryBusinessDetails(parentSummaryId, subExecLogId, true).stream()
            .sorted(Comparator.comparing(detail -> NumberUtils.nullToZero(detail.getBigDecimal(measureNumber)), Comparator.reverseOrder()))
            .collect(Collectors.toList());

        // With no details the card entry stays empty, and returning here also keeps the get(0)
        // below from failing.
        if (CollectionUtils.isEmpty(detailsByExecLogId)) {
            return;
        }

        // 批量新增空白卡片行
        this.getModel().batchCreateNewEntryRow("cardentry", detailsByExecLogId.size());

        // Only the first detail's data status is read, and it chooses share or amortize handling
        // for every card.
        DynamicObject firstDetail = detailsByExecLogId.get(0);
        DataStatusEnum detailDataStatus = DataStatusEnum.getEnumByCode((byte)firstDetail.getLong("datastatus"));
        DataReviewBusinessTypeEnum businessType = SummaryNodeTracer.translateDetailBusinessType(detailDataStatus);

        DynamicObjectCollection cardentry = this.getModel().getEntryEntity("cardentry");
        // Properties are looked up once and then written straight into each row object with
        // setValueFast inside the loop.
        DynamicProperty detailId = cardentry.getDynamicObjectType().getProperty("detailid");
        DynamicProperty cardAmount = cardentry.getDynamicObjectType().getProperty("cardamount");
        DynamicProperty cardOrg = cardentry.getDynamicObjectType().getProperty("cardorg");
        DynamicProperty cardAccount = cardentry.getDynamicObjectType().getProperty("cardaccount");
        DynamicProperty cardDimension = cardentry.getDynamicObjectType().getProperty("carddimension");
        DynamicProperty proportion = cardentry.getDynamicObjectType().getProperty("proportion");

        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        String orgDimNum = analysisModelDimension.getOrgDim().getNumber();
        String periodDimNum = analysisModelDimension.getPeriodDim().getNumber();
        Dimension accountDim = analysisModelDimension.getAccountDim();

        // The total sums raw, unscaled measure values; after the early return the list is never
        // empty, so the zero fallback is not reached here. Example: values 300 and 100 give a
        // total of 400.
        BigDecimal totalMeasureValue = detailsByExecLogId.stream().map(detail -> detail.getBigDecimal(measureNumber)).reduce((left, right) -> NumberUtils.sum(left, right)).orElse(BigDecimal.ZERO);
        // The measure found by number supplies the display name and the precision used to scale
        // each card amount.
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);
        String measureName = measure.getName();

        DynamicObject firstDimensionInShareRule = null;

        // The share rule is only read for share data, and its first non-org receiving dimension
        // becomes the extra line on each card.
        if (businessType.isShare()) {
            firstDimensionInShareRule = getFirstDimensionWhichNotOrgInShareRule(subExecLogId, orgDimNum);
        }

        // The localized period template is loaded once outside the loop and filled in per card.
        String amortizePeriodDesc = ResManager.loadKDString("摊销期间：%1$s", "PADataTraceShareMoreSelectFormPlugin_4", "fi-pa-formplugin");

        // 循环初始化卡片
        for(int i = 0; i < detailsByExecLogId.size(); i++) {

            DynamicObject detail = detailsByExecLogId.get(i);
            // Row i matches detail i because the rows were batch-created with the same count, in
            // sorted order; later selection indexes depend on this.
            DynamicObject cardEntity = cardentry.get(i);

            // The card amount is scaled to the measure precision, and the proportion below divides
            // this scaled value by the unscaled total.
            BigDecimal measureValue = NumberUtils.setScale(detail.getBigDecimal(measureNumber), measure.getPrecision());

            // 数据id
            detailId.setValueFast(cardEntity, detail.getLong("id"));

            // 卡片金额
            cardAmount.setValueFast(cardEntity, String.format(ResManager.loadKDString("%1$s %2$s", "PADataTraceShareMoreSelectFormPlugin_0", "fi-pa-formplugin"), measureName, measureValue));

            // 分摊组织
            String orgName = detail.getDynamicObject(orgDimNum).getString("name");
            // Reads the name of the org referenced by the detail under the org dimension number.
            cardOrg.setValueFast(cardEntity, String.format(ResManager.loadKDString("组织 : %s", "PADataTraceShareMoreSelectFormPlugin_1", "fi-pa-formplugin"), orgName));

            // 分摊科目
            String accountName = DataTraceHelper.parseAccountName(detail, accountDim);
            cardAccount.setValueFast(cardEntity, String.format(ResManager.loadKDString("科目 : %s", "PADataTraceShareMoreSelectFormPlugin_2", "fi-pa-formplugin"), accountName));

            // Share cards get the rule dimension and a proportion, and amortize cards get the
            // period name and a blank proportion. For any other business type both fields are left
            // as created.
            if (businessType.isShare()) {
                // 1、设置分摊规则中对象这个维度的信息
                if (firstDimensionInShareRule != null) {
                    // Shows the dimension's name and this detail's value for it, for example "name
                    // : value".
                    cardDimension.setValueFast(cardEntity, String.format("%1$s : %2$s", firstDimensionInShareRule.getString("name"), DataTraceHelper.translateDataValueToDimensionValue(firstDimensionInShareRule, detail)));
                } else {
                    // Blank when the share rule's receiving dimensions hold only the org
                    // dimension.
                    cardDimension.setValueFast(cardEntity, "");
                }

                // 2、设置占比
                if (totalMeasureValue.compareTo(BigDecimal.ZERO) != 0) {
                    // Worked example: a scaled value of 300 against a total of 400 gives
                    // 300*100/400 = 75.00, rounded HALF_UP to 2 decimals. That yields "占比75.00"
                    // with "%" appended outside the localized template.
                    proportion.setValueFast(cardEntity, String.format(ResManager.loadKDString("占比%s", "PADataTraceShareMoreSelectFormPlugin_3", "fi-pa-formplugin"),
                        measureValue.multiply(new BigDecimal("100")).divide(totalMeasureValue, 2, RoundingMode.HALF_UP)) + "%");
                } else {
                    // A zero total would make divide throw ArithmeticException, so a fixed "0.00%"
                    // is shown instead.
                    proportion.setValueFast(cardEntity, "0.00%");
                }
            } else if (businessType.isAmortize()) {
                // 摊销期间维度信息
                cardDimension.setValueFast(cardEntity, String.format(amortizePeriodDesc, detail.getDynamicObject(periodDimNum).getString("name")));
                // 摊销占比
                proportion.setValueFast(cardEntity, "");
            }
        }

    }

    /**
     * Reads the share rule tied to the sub execution log and keeps its receiving dimensions in the
     * order given. It returns the first one whose number differs from the org dimension number, or
     * null when none does.
     */
    private DynamicObject getFirstDimensionWhichNotOrgInShareRule(Long subExecLogId, String orgDimNum) {

        PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);

        // item1 of each receiving-dimension pair is the dimension object itself.
        List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream().map(t -> t.item1).collect(Collectors.toList());

        // 分摊规则中第一个非组织的维度
        DynamicObject firstDimensionInShareRule =
            receiveDimensions.stream().filter(dimension -> !orgDimNum.equals(dimension.getString("number"))).findFirst().orElse(null);

        return firstDimensionInShareRule;
    }

    /**
     * Uses the cards built in afterCreateNewData: the panel labels come first, then the earlier
     * selection is restored on those cards.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        try {
            // 面板明细详情信息初始化
            initPanelInfo();
            initDefaultSelectedCard();
            // Makes the dimension detail entry visible once binding has finished.
            this.getView().setVisible(Boolean.TRUE, "dimensionentry");
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    /**
     * 获取明细卡片中已选中的行
     * @return 选中行的下标
     */
    private int[] getSelectedCardRow() {
        // Returns selected rows as card indexes, which match the row order of the "cardentry"
        // data.
        CardEntry cardEntry = this.getControl("cardEntry");
        return cardEntry.getEntryState().getSelectedRows();
    }
    /**
     * 填充面板信息
     */
    private void initPanelInfo() {
        // Reads the same params as initCardEntry, but takes the business type from the
        // "businessType" param instead of from a detail's data status.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        Long summaryId = Long.parseLong((String) formShowParameter.getCustomParam("summaryId"));
        Long subExecLogId = Long.parseLong((String) formShowParameter.getCustomParam("subExecLogId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        DataReviewBusinessTypeEnum businessType = DataReviewBusinessTypeEnum.getEnumByCode((String)formShowParameter.getCustomParam("businessType"));

        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        DetailDataTracer detailDataTracer = DetailDataTracer.create(analysisModel);
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModel);

        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);

        // All details of the summary, used as a fallback when no earlier batch exists.
        List<DynamicObject> allDetails = detailDataTracer.queryDetails(summaryId);

        // 之前批次的明细
        List<DynamicObject> previousDetailsOfSummary = detailDataTracer.filterDetailsLessThanSubExecLogId(allDetails, subExecLogId).getDetails();

        // Labels are taken from the first detail of earlier batches, or from the first detail
        // overall when no earlier batch exists. A summary with no details at all throws.
        DynamicObject firstDetail = null;
        if (previousDetailsOfSummary.isEmpty()) {
            if (allDetails.isEmpty()) {
                throw new KDBizException("summary data details is empty");
            }
            firstDetail = allDetails.get(0);
        } else {
            firstDetail = previousDetailsOfSummary.get(0);
        }

        // 累加金额
        BigDecimal measureValue = sumDetailsMeasureValue(previousDetailsOfSummary, measure);

        // 金额
        Label amountLabel = this.getControl("amountlabel");
        // The amount is the sum of detail values from batches before subExecLogId only, so it can
        // show zero while org and account still come from allDetails. Example: earlier values
        // 120.5 and 79.5 at precision 2 show "name : 200.00".
        amountLabel.setText(String.format("%1$s : %2$s", measure.getName(), measureValue));

        // 组织
        Dimension orgDim = analysisModelDimension.getOrgDim();
        Label orgLabel = this.getControl("orglabel");
        // Shows the org dimension's name and the org name of the chosen first detail.
        orgLabel.setText(String.format("%1$s : %2$s", orgDim.getName(), firstDetail.getDynamicObject(orgDim.getNumber()).getString("name")));

        // 科目
        Dimension accountDim = analysisModelDimension.getAccountDim();
        // Models without an account dimension leave the account label as it is.
        if (accountDim != null) {
            Label accountLabel = this.getControl("accountlabel");
            accountLabel.setText(String.format("%1$s : %2$s", accountDim.getName(), DataTraceHelper.parseAccountName(firstDetail, accountDim)));
        }

        // Share data shows the rule's first non-org dimension and the receive rule type. Any other
        // type hides the dimension label and two flex containers.
        if (businessType.isShare()) {
            Label firstDimensionLabel = this.getControl("dimensionlabel");
            // Looks up the share rule's first non-org receiving dimension; it is null when the
            // rule only holds the org dimension.
            DynamicObject firstDimensionWhichNotOrgInShareRule = getFirstDimensionWhichNotOrgInShareRule(subExecLogId, orgDim.getNumber());
            // 分摊规则中第一个维度
            if (firstDimensionWhichNotOrgInShareRule != null) {
                String firstDimensionName = firstDimensionWhichNotOrgInShareRule.getString("name");
                String firstDimensionValue = DataTraceHelper.translateDataValueToDimensionValue(firstDimensionWhichNotOrgInShareRule, firstDetail);
                firstDimensionLabel.setText(String.format("%1$s : %2$s", firstDimensionName, firstDimensionValue));
            } else {
                firstDimensionLabel.setText("");
            }

            // The share rule is read again here to get its share type for the rule label.
            PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
            // Turns the share type code into the display name of the "receiverule" combo field on
            // "pa_sharerulenew".
            String shareTypeName = DataTraceHelper.parseEntityComboPropName(shareRuleInfoDTO.getShareTypeEnum().getType(), "pa_sharerulenew", "receiverule");
            Label shareRuleLabel = this.getControl("sharerulelabel");
            shareRuleLabel.setText(shareTypeName);
        } else {
            this.getView().setVisible(Boolean.FALSE, "dimensionlabel", "placeholderflex", "otherdimflex");
        }

    }

    /**
     * Parses the JSON list of earlier selected nodes and collects their data ids into a set, so
     * duplicates collapse. It then selects each card whose detailid is in that set, keeping the
     * current focus row. Ids with no matching card are skipped.
     */
    private void initDefaultSelectedCard() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<SelectedDetailNode> selectedDetailNodes =
            SerializationUtils.fromJsonStringToList((String)formShowParameter.getCustomParam("selectedDetailNodes"), SelectedDetailNode.class);

        Set<String> selectedDetailDataIds = selectedDetailNodes.stream().map(SelectedDetailNode::getDataId).collect(Collectors.toSet());

        DynamicObjectCollection cardEntry = this.getModel().getEntryEntity("cardentry");

        List<Integer> selectedIndexes = new ArrayList<>(selectedDetailDataIds.size());

        for (int i = 0; i < cardEntry.size(); i++) {
            DynamicObject detailEntity = cardEntry.get(i);
            // Matching uses string equality, so a data id must equal the string form of the card's
            // detailid.
            if (selectedDetailDataIds.contains(detailEntity.getString("detailid"))) {
                selectedIndexes.add(i);
            }
        }

        CardEntry cardEntryControl = this.getControl("cardEntry");
        // Turns the collected indexes into the int array that selectRows takes.
        cardEntryControl.selectRows(selectedIndexes.stream().mapToInt(Integer::intValue).toArray(), cardEntryControl.getEntryState().getFocusRow());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        try {
            if ("confirm".equals(key)) {
                // More than 10 selected cards blocks confirm with a tip; exactly 10 is allowed.
                if (getSelectedCardRow().length > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多允许展示10个明细卡片。", "PADataTraceShareMoreSelectFormPlugin_6", "fi-pa-formplugin"));
                    return;
                }
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                // Passes the opening params back together with the new and old selections, so the
                // parent can compare them. The parent's "shareDetailSelect" close callback from
                // openBy receives this map.
                Map<String, Object> returnParamMap = new HashMap<>(7);
                returnParamMap.put("modelId", formShowParameter.getCustomParam("modelId"));
                // A list of Long detail ids in card order, that is by measure value in descending
                // order.
                returnParamMap.put("newSelectedDetailIds", getDetailIdsByRows());
                returnParamMap.put("parentNodeId", formShowParameter.getCustomParam("parentNodeId"));
                returnParamMap.put("summaryId", formShowParameter.getCustomParam("summaryId"));
                returnParamMap.put("measureNumber", formShowParameter.getCustomParam("measureNumber"));
                returnParamMap.put("moreNodeId", formShowParameter.getCustomParam("moreNodeId"));
                returnParamMap.put("oldSelectedDetailNodes", formShowParameter.getCustomParam("selectedDetailNodes"));
                returnParamMap.put("trunkDetailNodeId", formShowParameter.getCustomParam("trunkDetailNodeId"));
                returnParamMap.put("trunkDetailDataId", formShowParameter.getCustomParam("trunkDetailDataId"));

                // The data is handed to the parent before the view closes so the close callback
                // can read it.
                this.getView().returnDataToParent(returnParamMap);
                this.getView().close();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    /**
     * Walks the cards in order and keeps each one whose index is in the selected rows, so the
     * result follows card order, not click order. Each card needs a linear search of the selection
     * array.
     */
    private List<Long> getDetailIdsByRows() {
        int[] selectedCardRow = getSelectedCardRow();

        int cardIndex = 0;
        List<Long> detailIds = new ArrayList<>(selectedCardRow.length);
        for (DynamicObject detailCard : this.getModel().getEntryEntity("cardentry")) {
            if (ArrayUtils.contains(selectedCardRow, cardIndex)) {
                detailIds.add(detailCard.getLong("detailid"));
            }
            cardIndex++;
        }
        return detailIds;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // getTrunkDetailCardIndex runs on every row click and throws when the trunk data id is
        // blank or matches no card; the catch below turns that into a tip.
        RowClickEventListener.super.entryRowClick(evt);

        try {
            CardEntry cardEntry = this.getControl("cardEntry");

            AbstractGrid.GridState entryState = cardEntry.getEntryState();
            int focusRow = entryState.getFocusRow();
            int[] selectedRows = entryState.getSelectedRows();

            // When the click has just deselected the traced card, a new selection is built with
            // that card first, followed by the remaining rows, and the detail panel is left
            // unchanged. Example: selected {2,5} with trunk card 0 clicked off gives
            // selectRows([0,2,5], 0).
            if (focusRow == getTrunkDetailCardIndex() && !ArrayUtils.contains(selectedRows, focusRow)) {
                this.getView().showTipNotification(ResManager.loadKDString("被追溯的数据不能隐藏。", "PADataTraceShareMoreSelectFormPlugin_7", "fi-pa-formplugin"));

                int[] ints = new int[selectedRows.length + 1];
                ints[0] = focusRow;
                System.arraycopy(selectedRows, 0, ints, 1, selectedRows.length);
                CardEntry cardEntryControl = this.getControl("cardEntry");
                cardEntryControl.selectRows(ints, focusRow);
                return;
            }

            // A focused card that is selected shows the detail panel and reloads its dimension
            // list; a deselected one hides the panel.
            if (ArrayUtils.contains(selectedRows, focusRow)) {
                // show
                this.getView().setVisible(Boolean.TRUE, "flex_detail");
                // 加载详情
                initDimensionEntryInfo(focusRow);
            } else {
                // hide
                this.getView().setVisible(Boolean.FALSE, "flex_detail");
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }

    }

    /**
     * Finds the index of the card whose detailid string equals the trunkDetailDataId param. It
     * throws KDBizException when the param is blank or no card matches.
     */
    private int getTrunkDetailCardIndex() {
        String trunkDetailDataId = (String)this.getView().getFormShowParameter().getCustomParam("trunkDetailDataId");
        if (StringUtils.isBlank(trunkDetailDataId)) {
            throw new KDBizException("trunkDetailDataId is null.");
        }

        DynamicObjectCollection cardEntry = this.getModel().getEntryEntity("cardentry");

        for (int i = 0; i < cardEntry.size(); i++) {
            DynamicObject detailEntity = cardEntry.get(i);
            if (detailEntity.getString("detailid").equals(trunkDetailDataId)) {
                return i;
            }
        }

        throw new KDBizException("trunkDetailDataId is not exist.");
    }

    /**
     * Rebuilds "dimensionentry" for the focused card: one row per model dimension in map order,
     * then a measure row, then a data source row.
     */
    private void initDimensionEntryInfo(int focusRow) {

        IDataModel model = this.getModel();
        // The clear and refill happen between beginInit and endInit, and updateView at the end
        // sends the finished rows to the view.
        model.beginInit();

        // 先清空数据
        model.deleteEntryData("dimensionentry");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");

        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        DetailDataTracer detailDataTracer = DetailDataTracer.create(analysisModel);

        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModel);

        DynamicObject card = model.getEntryEntity("cardentry").get(focusRow);
        // Loads the full detail record again by the id stored on the card.
        DynamicObject detailById = detailDataTracer.queryDetailById(card.getLong("detailId"));

        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        // 维度个数 + 度量 + 来源
        model.batchCreateNewEntryRow("dimensionentry", dimensionMap.values().size() + 2);

        DynamicObjectCollection dimensionEntry = model.getEntryEntity("dimensionentry");

        DynamicProperty dimensionName = dimensionEntry.getDynamicObjectType().getProperty("dimensionname");
        DynamicProperty dimensionValue = dimensionEntry.getDynamicObjectType().getProperty("dimensionvalue");

        int index = 0;
        for (Dimension dimension : dimensionMap.values()) {
            DynamicObject dynamicObject = dimensionEntry.get(index++);

            dimensionName.setValueFast(dynamicObject, dimension.getName());
            dimensionValue.setValueFast(dynamicObject, DataTraceHelper.translateDataValueToDimensionValue(dimension.getDimensionDy(), detailById));
        }

        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);
        // After the loop the index equals the dimension count, so the measure and source rows fill
        // the two extra rows. Example: 4 dimensions give 6 rows, with the measure at index 4 and
        // the source at index 5.
        DynamicObject dynamicObject = dimensionEntry.get(index++);
        dimensionName.setValueFast(dynamicObject, measure.getName());
        // The measure value is scaled to the measure's precision, as on the card.
        dimensionValue.setValueFast(dynamicObject, NumberUtils.setScale(detailById.getBigDecimal(measureNumber), measure.getPrecision()));

        String dataStatusName = ResManager.loadKDString("数据来源", "PADataTraceShareMoreSelectFormPlugin_8", "fi-pa-formplugin");
        // Converts the detail's data status code into its description for the source row.
        String dataStatusDesc = DataStatusEnum.getEnumByCode((byte)detailById.getLong("datastatus")).getDesc();

        dynamicObject = dimensionEntry.get(index++);
        dimensionName.setValueFast(dynamicObject, dataStatusName);
        dimensionValue.setValueFast(dynamicObject, dataStatusDesc);

        model.endInit();

        this.getView().updateView("dimensionentry");
    }

    /**
     * Sums the measure field over the details and gives zero for an empty list, then scales
     * HALF_UP to the measure precision. Example: 1.005 and 2 at precision 2 become 3.005, which
     * shows as 3.01.
     */
    private BigDecimal sumDetailsMeasureValue(List<DynamicObject> details, Measure measure) {
        return details.stream().map(detail -> detail.getBigDecimal(measure.getNumber()))
            .reduce((left, right) -> NumberUtils.sum(left, right)).orElse(BigDecimal.ZERO)
            .setScale(measure.getPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * Copies the summary node's ids, measure and type into custom params and opens the selection
     * form as a modal. It registers the "shareDetailSelect" close callback on the calling plugin,
     * which receives the map built in click.
     */
    public static void openBy(Long moreNodeId, String selectedDetailNodes, Node shareSummaryNode, AbstractFormPlugin plugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("moreNodeId", moreNodeId);
        formShowParameter.setCustomParam("selectedDetailNodes", selectedDetailNodes);
        formShowParameter.setCustomParam("trunkDetailNodeId", shareSummaryNode.getData().getTrunkDetailNodeId());
        formShowParameter.setCustomParam("trunkDetailDataId", shareSummaryNode.getData().getTrunkDetailDataId());
        formShowParameter.setCustomParam("parentNodeId", shareSummaryNode.getId());
        formShowParameter.setCustomParam("summaryId", shareSummaryNode.getDataId());
        formShowParameter.setCustomParam("modelId", shareSummaryNode.getModelId());
        formShowParameter.setCustomParam("subExecLogId", shareSummaryNode.getData().getSubExecLogId());
        formShowParameter.setCustomParam("measureNumber", shareSummaryNode.getData().getMeasureNumber());
        // The node's type value becomes the "businessType" param, which initPanelInfo resolves
        // with getEnumByCode.
        formShowParameter.setCustomParam("businessType", shareSummaryNode.getData().getTypeValue());

        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "shareDetailSelect"));
        plugin.getView().showForm(formShowParameter);
    }
}
