/*
 * Builds a graph that traces one summary row of an analysis model, for one ordinary measure, back
 * to the detail rows and earlier summaries behind its value. A create factory loads the measure,
 * the model dimensions, a DetailDataTracer and a MeasureValueParser, and every later call depends
 * on them. The instance also holds the model id and the summary id. initTrace selects the detail
 * rows up to a transaction sequence number (subExecLogId) and hands them to leftTrace. leftTrace
 * splits them into the latest step, which becomes detail nodes, and everything else, which becomes
 * one left summary node with a "+" marker for further expansion. buildRemoveShareDetails and
 * buildShareDetails rebuild a share branch when the user collapses or expands selected share
 * details.
 */
package kd.fi.pa.review;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.dto.AmortizeBillReviewDTO;
import kd.fi.pa.review.dto.FilterSubExecLogIdDetailsResult;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.model.ApportionInfo;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.NodeDataInfo;
import kd.fi.pa.review.model.NodeEdge;
import kd.fi.pa.review.model.NodeRuleInfo;
import kd.fi.pa.review.model.SelectedDetailNode;
import kd.fi.pa.review.model.SourceMoreNode;
import kd.fi.pa.review.model.TraceModel;

/**
 * Instances come only from the create factories, because the constructor is private. The fields
 * are set once there and are read by every trace and build method, so one tracer is bound to a
 * single model, summary and measure.
 */
public class SummaryNodeTracer {
    private Long modelId;
    private Long summaryId;
    /**
     * Always an ordinary measure, because create rejects any other kind. Its number and name label
     * every node built here.
     */
    private Measure measure;
    /**
     * Gives the org, account and period dimension numbers that are used to read labels from the
     * detail rows.
     */
    private AnalysisModelDimension analysisModelDimension;
    /**
     * Runs every detail query and filter: by summary, parent bill, sequence number and id.
     */
    private DetailDataTracer detailDataTracer;
    /**
     * Parses, sums and turns into percentages the measure values of detail rows. It is built for
     * the same measure as the field above.
     */
    private MeasureValueParser measureValueParser;

    private SummaryNodeTracer() {
    }

    /**
     * Loads the model row for modelId and delegates to the DynamicObject overload.
     */
    public static SummaryNodeTracer create(Long modelId, Long summaryId, String measureNumber) {
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel, summaryId, measureNumber);
    }

    /**
     * Rebuilds a tracer from a node sent back by the client. dataId and modelId are parsed as
     * longs, so a non-numeric id throws NumberFormatException. The node's data must be non-null,
     * because the measure number is read from it.
     */
    public static SummaryNodeTracer create(Node node) {
        Long summaryId = Long.parseLong(node.getDataId());
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();

        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel,summaryId,measureNumber);
    }

    public static SummaryNodeTracer create(DynamicObject analysisModel, Long summaryId, String measureNumber) {
        SummaryNodeTracer tracer = new SummaryNodeTracer();

        tracer.modelId = analysisModel.getLong("id");
        tracer.summaryId = summaryId;

        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        Measure measure = analysisModelMeasure.getMeasureMap().get(measureNumber);
        // Fails here when the number is unknown or names a non-ordinary measure, instead of
        // failing later inside MeasureValueParser.
        if (measure == null || !measure.isOrdMeasure()) {
            throw new KDBizException(String.format("measureNumber %s is not ordinary measure", measureNumber));
        }
        tracer.measure = measure;

        tracer.analysisModelDimension = new AnalysisModelDimension(analysisModel);

        tracer.detailDataTracer = DetailDataTracer.create(analysisModel);

        tracer.measureValueParser = new MeasureValueParser(measure);
        return tracer;
    }

    public TraceModel initTrace(Long subExecLogId) {
        // Null or zero means no upper limit. With Long.MAX_VALUE, every detail of the summary
        // passes the less-or-equal filter, whatever its sequence number.
        if (subExecLogId == null || subExecLogId == 0 ) {
            subExecLogId = Long.MAX_VALUE;
        }

        // 查询当前分录内的交易序列小于等于当前分录的交易序列的所有数据
        // maxSubExecLogId 该汇总添加模型时候交易序列号
        FilterSubExecLogIdDetailsResult filterDetailsResult = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId);
        // A summary with no qualifying details cannot be traced, so the call stops before any node
        // is built.
        if (filterDetailsResult.getDetails().isEmpty()) {
            throw new KDBizException("details is empty");
        }

        TraceModel traceModel = new TraceModel();

        // The node stores the requested limit as its sequence number, which may be Long.MAX_VALUE.
        // Its parentBillId is the largest one among the details.
        Node summaryNode = createSummaryNode(summaryId, subExecLogId, DataReviewBusinessTypeEnum.SUMMARY, filterDetailsResult.getDetails());
        summaryNode.setMain(true); // 设置主节点
        traceModel.addNode(summaryNode);

        // leftTrace gets the largest sequence number actually found among the details, not the
        // requested limit. That number selects the rows of the latest step.
        leftTrace(traceModel, summaryNode, filterDetailsResult.getMaxSubExecLogId(), filterDetailsResult.getDetails());

        return traceModel;
    }

    /**
     * Expands a left summary node that is already in the graph. It throws unless the node is a
     * NODE type with non-null data and a summary business type.
     */
    public TraceModel initTrace(Node summaryNode) {
        validationLeftTraceOfNode(summaryNode);

        // The node's sequence number must be numeric; a node built with the Long.MAX_VALUE limit
        // parses back to that same value.
        long subExecLogId = Long.parseLong(summaryNode.getSubExecLogId());

        DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(summaryNode.getData().getTypeValue());

        FilterSubExecLogIdDetailsResult filterDetailsResult = null;
        List<DynamicObject> allDetails = null;
        // A business summary (share, derivation or amortize, per the comment below) excludes its
        // own step by using the strict less-than filter. A plain summary keeps its step but is
        // also cut at its parent bill id.
        if (businessTypeEnum.isBusinessSummary()) {
            // 分摊汇总、衍生汇总、摊销汇总，根据当前的父单id找到左侧追溯明细的数据和汇总，不允许包含交易序列号父单id相同的数据
            filterDetailsResult = detailDataTracer.filterDetailsLessThanSubExecLogId(summaryId, subExecLogId);
            allDetails = filterDetailsResult.getDetails();
        } else {
            // 明细汇总找到交易序列小于等于当前交易序列的所有数据，并且找到小于等于父单id的数据
            filterDetailsResult = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId);
            allDetails = filterDetailsResult.getDetails();
            // 明细数据的交易序列和初始明细数据的交易序列一样，并且找到小于等于父单id的数据
            Long parentBillId = Long.parseLong(summaryNode.getParentBillId());
            // Narrows the list to rows whose parent bill id is at most the node's. The max
            // sequence number passed on below still comes from the wider, unnarrowed result.
            allDetails = detailDataTracer.filterDetailsLessEqualParentBillId(allDetails,parentBillId);
        }

        if (allDetails.isEmpty()) {
            throw new KDBizException("details is empty");
        }

        TraceModel traceModel = new TraceModel();

        // The existing node is not added to the new model. The returned model holds only the new
        // nodes and the edges that point into that node's id.
        leftTrace(traceModel, summaryNode, filterDetailsResult.getMaxSubExecLogId(), allDetails);

        return traceModel;
    }

    /**
     * Overload without an off detail, for callers whose detail list is not empty.
     */
    private Node createSummaryNode(Long dataId, long subExecLogId, DataReviewBusinessTypeEnum businessTypeEnum, List<DynamicObject> details) {
        return createSummaryNode(dataId,subExecLogId,businessTypeEnum,details,null);
    }

    /**
     * Each call draws a fresh global id, so tracing the same data twice gives different node ids.
     * offDetail is only a fallback row for labels when details is empty.
     */
    private Node createSummaryNode(Long dataId, long subExecLogId, DataReviewBusinessTypeEnum businessTypeEnum,
        List<DynamicObject> details, DynamicObject offDetail) {
        Node node = new Node();
        node.setId(String.valueOf(DB.genGlobalLongId()));
        node.setModelId(String.valueOf(modelId));
        node.setDataId(String.valueOf(dataId));
        node.setSubExecLogId(String.valueOf(subExecLogId));
        // Stored so that expanding this node later through initTrace(Node) can cut its details at
        // this parent bill id.
        long maxParentBillId = detailDataTracer.findMaxParentBillId(details);
        node.setParentBillId(String.valueOf(maxParentBillId));
        node.setData(createDataInfoOfSummaryNode(businessTypeEnum,subExecLogId, details,offDetail));
        return node;
    }

    /**
     * Uses a zero total. The total only serves as the percentage denominator for share details.
     */
    private Node createDetailNode(long dataId, DataReviewBusinessTypeEnum businessTypeEnum, DynamicObject detail) {
        return createDetailNode(dataId,businessTypeEnum,detail,BigDecimal.ZERO);
    }

    /**
     * dataId is the detail row id. The sequence number is read from the row itself, not passed in.
     */
    private Node createDetailNode(long dataId, DataReviewBusinessTypeEnum businessTypeEnum, DynamicObject detail, BigDecimal totalMeasureValue) {
        Node node = new Node();

        node.setId(String.valueOf(DB.genGlobalLongId()));
        node.setModelId(String.valueOf(modelId));
        node.setDataId(String.valueOf(dataId));
        long subExecLogId = detail.getLong("subexeclogid");
        node.setSubExecLogId(String.valueOf(subExecLogId));

        node.setData(createDataInfoOfDetailNode(businessTypeEnum, detail, totalMeasureValue));
        return node;
    }

    /**
     * A collapsed group: it keeps the ids of the hidden details, a label such as a count, and
     * their share of the total as text.
     */
    private MoreNode createMoreNode(String label, String percentage, List<Long> dataIds) {
        MoreNode moreNode = new MoreNode();
        moreNode.setId(String.valueOf(DB.genGlobalLongId())); // 缺省节点id从数据库中生成
        moreNode.setLabel(label);
        moreNode.setDataIds(dataIds);
        moreNode.setPercentage(percentage);

        return moreNode;
    }

    /**
     * Adds to traceModel the nodes and edges on the left of summaryNode. Rows of step subExecLogId
     * become detail nodes, and all other rows become one summary node.
     */
    private void leftTrace(TraceModel traceModel, Node summaryNode, long subExecLogId, List<DynamicObject> details) {
        // validationLeftTraceOfNode either throws or returns true. The early return is therefore
        // reached when subExecLogId is 0, meaning no sequence number was found.
        boolean valid = validationLeftTraceOfNode(summaryNode);
        if (subExecLogId == 0 || !valid) {
            return;
        }

        // Keeps only the rows of this step and sorts them by data status, highest first, so the
        // first row decides the step's business type. For example, statuses 3 and 1 in one step
        // put the row with 3 first.
        List<DynamicObject> currentStepDetails = details.stream()
                .filter(detail -> subExecLogId == detail.getLong("subexeclogid"))
                .sorted(Comparator.comparing(detail -> detail.getLong("datastatus"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(currentStepDetails)) {
            return;
        }

        // The list is not empty here, so get(0) is valid. parseDetailDataStatus goes through a
        // byte cast of the status column.
        DynamicObject firstDetail = currentStepDetails.get(0);
        DataReviewBusinessTypeEnum businessType = translateDetailBusinessType(parseDetailDataStatus(firstDetail));
        if (businessType.isShare() || businessType.isDerivation() || businessType.isGenerate()) {
            // For share, derivation and generate steps, only the rows that
            // filterDetailsMaxParentBillId returns stay as this step's details. Rows it drops fall
            // into otherDetails below.
            currentStepDetails = detailDataTracer.filterDetailsMaxParentBillId(currentStepDetails).getDetails();
        }
        Set<Long> currentStepDetailIds = currentStepDetails.stream()
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Everything not shown as a detail node of this step: earlier steps and rows dropped by
        // the filter. Identity is by row id.
        List<DynamicObject> otherDetails = details.stream()
                .filter(dy -> !currentStepDetailIds.contains(dy.getLong("id")))
                .collect(Collectors.toList());
        // 1.当前步骤明细节点
        buildLeftTraceDetailNode(traceModel, summaryNode, currentStepDetails);
        // 2.其他数据汇总节点
        buildLeftTraceSummaryNode(traceModel, summaryNode, otherDetails);
    }

    /**
     * Checks three things in order: the node is of type NODE, it has data, and its business type
     * is a summary type. Each failure throws a localized KDBizException.
     */
    private boolean validationLeftTraceOfNode(Node summaryNode) {
        DataReviewNodeTypeEnum nodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(summaryNode.getType());
        if (DataReviewNodeTypeEnum.NODE != nodeTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前节点类型不支持左追溯，节点类型为 : %s。", "SummaryNodeTracer_0", "fi-pa-business", new Object[0]),
                nodeTypeEnum.getCode()));
        }

        // 业务数据类型
        NodeDataInfo nodeDataInfo = summaryNode.getData();
        if (nodeDataInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("节点数据信息不能为空，模型表数据id为 : %s。", "SummaryNodeTracer_1", "fi-pa-business", new Object[0]),
                    summaryNode.getDataId()));
        }
        DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(nodeDataInfo.getTypeValue());
        if (!businessTypeEnum.isSummary()) {
            throw new KDBizException(String.format(ResManager.loadKDString("左追溯不支持当前节点业务类型 : %s。", "SummaryNodeTracer_2", "fi-pa-business", new Object[0]), businessTypeEnum.getCode()));
        }
        return true;
    }

    /**
     * Adds the detail nodes of one step. For business steps it also adds the left summary of the
     * parent bill that feeds them. currentStepDetails must be non-empty, which leftTrace ensures.
     */
    private void buildLeftTraceDetailNode(TraceModel traceModel, Node rightSummaryNode, List<DynamicObject> currentStepDetails) {
        DynamicObject firstDetail = currentStepDetails.get(0);

        DataStatusEnum firstDetailDataStatus = parseDetailDataStatus(firstDetail);
        // The first row's parent bill and sequence number identify the step. After the
        // max-parent-bill filter in leftTrace, all rows share them for share, derivation and
        // generate steps.
        long parentBillId = firstDetail.getLong("execparentbillid");
        long subExecLogId = firstDetail.getLong("subexeclogid");

        // 对抵、核销、撤销摊销、调账、生成的数据直接连接右侧汇总节点
        if (firstDetailDataStatus.isOffStatus() || firstDetailDataStatus == DataStatusEnum.WRITE_OFF ||
                firstDetailDataStatus == DataStatusEnum.UNDO_AMORTIZE || firstDetailDataStatus == DataStatusEnum.ADJUST
                    || firstDetailDataStatus == DataStatusEnum.GENERATE) {
            // These steps get no left summary and no "+" marker. Each row becomes a leaf that
            // links straight to the right summary.
            for (DynamicObject detail : currentStepDetails) {
                Node detailNode = createDetailNode(detail.getLong("id"),
                        translateDetailBusinessType(parseDetailDataStatus(detail)), detail);
                traceModel.addNode(detailNode);
                traceModel.addEdge(new NodeEdge(detailNode.getId(), rightSummaryNode.getId()));
            }
            return;
        }
        Set<Long> currentStepDetailIds = currentStepDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toSet());


        // 加入对抵数据节点
        List<DynamicObject> currentStepAllDetails = detailDataTracer.queryBusinessDetails(parentBillId,subExecLogId);
        // The first row with an off status is the off row. A business step without one cannot be
        // traced, so the call throws.
        DynamicObject offDetail = currentStepAllDetails.stream()
                .filter(detail -> parseDetailDataStatus(detail).isOffStatus())
                .findFirst()
                .orElse(null);
        if (offDetail == null) {
            throw new KDBizException("off detail not found");
        }
        long offDetailId = offDetail.getLong("id");

        BigDecimal offDetailMeasureValue = measureValueParser.parseMeasureValue(offDetail);
        // The negated off value is the step total and serves as the percentage denominator. An off
        // value of -1000 gives a total of 1000, and a null value gives zero.
        BigDecimal totalMeasureValue = offDetailMeasureValue == null ? BigDecimal.ZERO : offDetailMeasureValue.negate();

        // Rows of this bill and step that are neither the off row nor already shown. They are
        // passed to buildLeftTraceOtherDetailNode as siblings.
        List<DynamicObject> currentStepOtherDetails = currentStepAllDetails.stream()
                .filter(detail -> {
                    long detailId = detail.getLong("id");
                    if (detailId == offDetailId) {
                        return false;
                    }
                    return !currentStepDetailIds.contains(detailId);
                })
                .collect(Collectors.toList());
        // 构建分摊明细节点
        List<Node> currentStepDetailNodes = new ArrayList<>(currentStepDetails.size());
        // Each shown row links to the right summary and receives the step total, so a share detail
        // can show its percentage.
        for (DynamicObject detail : currentStepDetails) {
            DataReviewBusinessTypeEnum detailBusinessTypeEnum = translateDetailBusinessType(parseDetailDataStatus(detail));
            Node detailNode = createDetailNode(detail.getLong("id"),
                    detailBusinessTypeEnum, detail, totalMeasureValue);
            // 追加明细节点
            traceModel.addNode(detailNode);
            // 追加明细节点 -> 右侧汇总节点 边
            traceModel.addEdge(new NodeEdge(detailNode.getId(), rightSummaryNode.getId()));
            currentStepDetailNodes.add(detailNode);
        }
        // The off row gets a node only if it is not already among the shown rows. It links only
        // from the left summary, never to the right summary.
        if (!currentStepDetailIds.contains(offDetailId)) {
            // 构建对抵明细节点
            DataReviewBusinessTypeEnum offDetailBusinessTypeEnum = translateDetailBusinessType(parseDetailDataStatus(offDetail));
            Node offDetailNode = createDetailNode(offDetail.getLong("id"), offDetailBusinessTypeEnum, offDetail);
            traceModel.addNode(offDetailNode);
            currentStepDetailNodes.add(offDetailNode);
        }

        // 查询上级单据小于当前分录的交易序列所有的数据
        List<DynamicObject> parentBillDetails = detailDataTracer.queryDetails(parentBillId);
        FilterSubExecLogIdDetailsResult parentBillPreviousResult = detailDataTracer.filterDetailsLessThanSubExecLogId(parentBillDetails, subExecLogId);
        List<DynamicObject> parentBillPreviousDetails = parentBillPreviousResult.getDetails();

        // The left summary's dataId is the parent bill id. Its type comes from the first row's
        // status, and translateSummaryBusinessType throws for any status it has no case for.
        // offDetail is passed because parentBillPreviousDetails may be empty.
        Node leftSummaryNode = createSummaryNode(parentBillId, subExecLogId,
            translateSummaryBusinessType(firstDetailDataStatus), parentBillPreviousDetails,offDetail);
        // The first shown row becomes the trunk. The remove and add methods below skip a node
        // whose id matches the trunk id they are given.
        leftSummaryNode.getData().setTrunkDetailNodeId(currentStepDetailNodes.get(0).getId());
        leftSummaryNode.getData().setTrunkDetailDataId(currentStepDetailNodes.get(0).getDataId());
        traceModel.addNode(leftSummaryNode);
        // 追加左侧汇总节点 -> 分摊明细节点 边
        for (Node detailNode : currentStepDetailNodes) {
            traceModel.addEdge(new NodeEdge(leftSummaryNode.getId(), detailNode.getId()));
        }
        // Decides whether the left summary gets a "+" marker for tracing further back; 0 means no
        // earlier step was found.
        long maxSubExecLogId = parentBillPreviousResult.getMaxSubExecLogId();

        // 1.其他分摊明细
        DataReviewBusinessTypeEnum businessType = translateDetailBusinessType(firstDetailDataStatus);
        buildLeftTraceOtherDetailNode(businessType,traceModel, leftSummaryNode, maxSubExecLogId, currentStepOtherDetails, totalMeasureValue);
    }

    /**
     * Hangs the remaining rows of the step under the left summary. They are shown individually
     * when there are few, or folded into one MoreNode otherwise.
     */
    private void buildLeftTraceOtherDetailNode(DataReviewBusinessTypeEnum businessType,TraceModel traceModel, Node leftSummaryNode, long maxSubExecLogId,
        List<DynamicObject> currentStepOtherDetails, BigDecimal totalMeasureValue) {
        // A positive sequence number means the parent bill has earlier history, so a "+" source
        // node is added that points into the left summary.
        if (maxSubExecLogId > 0) {
            SourceMoreNode sourceMoreNode = createSourceMoreNode("+");
            traceModel.addNode(sourceMoreNode);
            traceModel.addEdge(new NodeEdge(sourceMoreNode.getId(), leftSummaryNode.getId()));
        }
        // Two or fewer rows each get their own node. With three or more rows, a single MoreNode
        // stands for all of them.
        if (currentStepOtherDetails.size() <= 2) {
            for (DynamicObject otherDetail : currentStepOtherDetails) {
                DataReviewBusinessTypeEnum detailBusinessTypeEnum = translateDetailBusinessType(parseDetailDataStatus(otherDetail));
                Node otherShareDetailNode = createDetailNode(otherDetail.getLong("id"), detailBusinessTypeEnum, otherDetail, totalMeasureValue);
                traceModel.addNode(otherShareDetailNode);
                traceModel.addEdge(new NodeEdge(leftSummaryNode.getId(), otherShareDetailNode.getId()));
            }
        } else {
            // The folded rows' sum as a percentage of the step total. When the parser returns
            // null, the percent text is empty; otherwise it is the value with "%" appended.
            BigDecimal otherTotalMeasureValue = measureValueParser.sumMeasureValue(currentStepOtherDetails);
            BigDecimal percentValue = measureValueParser.calculateMeasurePercent(otherTotalMeasureValue,totalMeasureValue);
            String percent = percentValue == null ? "" : percentValue+"%";

            List<Long> detailIds = currentStepOtherDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList());
            // Only amortize and share steps get a count label such as "5" plus the type word. For
            // other types, such as derivation, the label stays empty.
            String moreLabelText="";
            if(businessType.isAmortize()){
                moreLabelText = String.format(ResManager.loadKDString("%s个摊销","SummaryNodeTracer_6", "fi-pa-business", new Object[0]),detailIds.size());
            }else if(businessType.isShare()){
                moreLabelText = String.format(ResManager.loadKDString("%s个分摊","SummaryNodeTracer_3", "fi-pa-business", new Object[0]), detailIds.size());
            }
            MoreNode moreNode = createMoreNode(moreLabelText, percent,detailIds);
            traceModel.addNode(moreNode);
            traceModel.addEdge(new NodeEdge(leftSummaryNode.getId(), moreNode.getId()));
        }
    }

    /**
     * Folds every row outside the current step into one plain summary node of the same summary id.
     * That node feeds the right summary, so the graph keeps showing where the rest of the value
     * came from.
     */
    private void buildLeftTraceSummaryNode(TraceModel traceModel, Node rightSummaryNode, List<DynamicObject> details) {
        if (!CollectionUtils.isEmpty(details)) {
            // The new node's sequence number is the largest among these rows. initTrace(Node)
            // later uses it to continue tracing from this node.
            long maxSubExecLogId = detailDataTracer.findMaxSubExecLogId(details);
            Node leftSummaryNode = createSummaryNode(summaryId, maxSubExecLogId, DataReviewBusinessTypeEnum.SUMMARY, details);
            traceModel.addNode(leftSummaryNode);
            traceModel.addEdge(new NodeEdge(leftSummaryNode.getId(), rightSummaryNode.getId()));
            // 构建更多源头汇总节点
            if (maxSubExecLogId > 0) {
                SourceMoreNode summarySourceMoreNode = createSourceMoreNode("+");
                traceModel.addNode(summarySourceMoreNode);
                traceModel.addEdge(new NodeEdge(summarySourceMoreNode.getId(), leftSummaryNode.getId()));
            }
        }
    }

    /**
     * A marker node with only an id and a label. It has no data, so it cannot be traced itself.
     */
    private SourceMoreNode createSourceMoreNode(String label) {
        SourceMoreNode sourceMoreNode = new SourceMoreNode();
        sourceMoreNode.setId(String.valueOf(DB.genGlobalLongId()));
        sourceMoreNode.setLabel(label);
        return sourceMoreNode;
    }

    /**
     * Overload without an off detail; details must be non-empty so that labels can be read from
     * its first row.
     */
    private NodeDataInfo createDataInfoOfSummaryNode(DataReviewBusinessTypeEnum businessTypeEnum,
        long subExecLogId, List<DynamicObject> details) {
        return createDataInfoOfSummaryNode(businessTypeEnum,subExecLogId, details,null);
    }

    /**
     * Sums the measure over details with the parser's true flag and fills the labels from one
     * representative row. details must be non-empty, or offDetail must be non-null, because that
     * row's org and account are read directly.
     */
    private NodeDataInfo createDataInfoOfSummaryNode(DataReviewBusinessTypeEnum businessTypeEnum,
        long subExecLogId, List<DynamicObject> details,  DynamicObject offDetail) {
        BigDecimal measureValue = measureValueParser.sumMeasureValue(details, true);

        NodeDataInfo nodeDataInfo = new NodeDataInfo();
        nodeDataInfo.setMeasureNumber(measure.getNumber());
        nodeDataInfo.setMeasureName(measure.getName());
        nodeDataInfo.setMeasureValue(measureValue.toString());
        nodeDataInfo.setTypeValue(businessTypeEnum.getCode());
        nodeDataInfo.setType(ResManager.loadKDString("汇总", "SummaryNodeTracer_4", "fi-pa-business", new Object[0]));

        // An empty list happens for a left summary of a parent bill with no earlier steps. In that
        // case the off row supplies org, account and dimension values.
        DynamicObject firstDetail = null;
        if(!CollectionUtils.isEmpty(details)){
            firstDetail = details.get(0);
        }else{
            firstDetail = offDetail;
        }

        String orgDimNum = analysisModelDimension.getOrgDim().getNumber();

        // 组织
        nodeDataInfo.setOrg(firstDetail.getDynamicObject(orgDimNum).getString("name"));
        // 科目名称
        Dimension accountDimension = analysisModelDimension.getAccountDim();
        String accountName = DataTraceHelper.parseAccountName(firstDetail, accountDimension);
        nodeDataInfo.setAccount(accountName);
        // 分摊
        if (DataReviewBusinessTypeEnum.SHARE_SUMMARY == businessTypeEnum) {
            PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
            List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream().map(t -> t.item1).collect(Collectors.toList());
            // 分摊明细第一个接收维度
            DynamicObject firstReceiveDimensionButOrg = receiveDimensions.stream().filter(dimension -> !orgDimNum.equals(dimension.getString("number"))).findFirst().orElse(null);
            String shareApportionDimension = "";
            if (firstReceiveDimensionButOrg != null) {
                String firstReceiveDimensionName = firstReceiveDimensionButOrg.getString("name");
                String firstReceiveDimensionValue = DataTraceHelper.translateDataValueToDimensionValue(firstReceiveDimensionButOrg, firstDetail);
                shareApportionDimension = String.format("%1$s：%2$s", firstReceiveDimensionName, firstReceiveDimensionValue);
            }
            ApportionInfo apportionInfo = new ApportionInfo(shareApportionDimension,"");
            nodeDataInfo.setApportion(apportionInfo);
        } else if(DataReviewBusinessTypeEnum.AMORTIZE_SUMMARY == businessTypeEnum) {
            String periodDimNum = analysisModelDimension.getPeriodDim().getNumber();
            String apportionInfoTemplate = ResManager.loadKDString("期间：%1$s", "SummaryNodeTracer_10", "fi-pa-business", new Object[0]);
            nodeDataInfo.setApportion(new ApportionInfo(String.format(apportionInfoTemplate, firstDetail.getDynamicObject(periodDimNum).getString("name")), ""));
        }

        // Only business summaries carry rule lines and their sequence number; a plain SUMMARY has
        // neither.
        if (businessTypeEnum.isBusinessSummary()) {
            nodeDataInfo.setRules(createNodeRulesInfo(subExecLogId, businessTypeEnum));
            nodeDataInfo.setSubExecLogId(String.valueOf(subExecLogId));
        }
        return nodeDataInfo;
    }

    /**
     * Fills a detail node's data. The shown value is scaled by the parser's true flag, while the
     * percentage below uses the unscaled value.
     */
    private NodeDataInfo createDataInfoOfDetailNode(DataReviewBusinessTypeEnum businessTypeEnum, DynamicObject detail, BigDecimal totalMeasureValue) {
        BigDecimal  measureValueScaled= measureValueParser.parseMeasureValue(detail, true);

        NodeDataInfo nodeDataInfo = new NodeDataInfo();
        nodeDataInfo.setMeasureNumber(measure.getNumber());
        nodeDataInfo.setMeasureName(measure.getName());
        nodeDataInfo.setMeasureValue(measureValueScaled.toString());
        nodeDataInfo.setTypeValue(businessTypeEnum.getCode());
        nodeDataInfo.setType(ResManager.loadKDString("明细", "SummaryNodeTracer_5", "fi-pa-business", new Object[0]));
        // 组织
        String orgDimensionNumber = analysisModelDimension.getOrgDim().getNumber();
        nodeDataInfo.setOrg(detail.getDynamicObject(orgDimensionNumber).getString("name"));
        // 科目名称
        Dimension accountDimension = analysisModelDimension.getAccountDim();
        String accountName = DataTraceHelper.parseAccountName(detail, accountDimension);
        nodeDataInfo.setAccount(accountName);
        // 分摊信息
                long subExecLogId = detail.getLong("subexeclogid");
                switch (businessTypeEnum) {
                    case SHARE_DETAIL:
                        PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
                        List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream().map(t -> t.item1).collect(Collectors.toList());
                        // 分摊明细第一个接收维度
                        DynamicObject firstReceiveDimensionButOrg = receiveDimensions.stream()
                        .filter(dimension -> !orgDimensionNumber.equals(dimension.getString("number"))).findFirst().orElse(null);
                        // With no receive dimension other than org, the node gets no apportion
                        // info at all, not even a percentage.
                        if (firstReceiveDimensionButOrg == null) {
                            break;
                        }
                        String firstReceiveDimensionName = firstReceiveDimensionButOrg.getString("name");
                        String firstReceiveDimensionValue = DataTraceHelper.translateDataValueToDimensionValue(firstReceiveDimensionButOrg, detail);

                        // The percentage compares this row with the step total. With the default
                        // zero total, the result depends on calculateMeasurePercent, and a null
                        // result gives an empty string.
                        BigDecimal detailMeasureValue = measureValueParser.parseMeasureValue(detail);
                        BigDecimal percentValue = measureValueParser.calculateMeasurePercent(detailMeasureValue,totalMeasureValue);
                        String percent = percentValue == null ? "" : percentValue+"%";
                        ApportionInfo apportionInfo = new ApportionInfo(String.format("%1$s：%2$s", firstReceiveDimensionName, firstReceiveDimensionValue), percent);
                        nodeDataInfo.setApportion(apportionInfo);
                        break;
                    // An amortize detail shows the period the amount was amortized into, with no
                    // percentage.
                    case AMORTIZE_DETAIL:
                        String periodDimNum = analysisModelDimension.getPeriodDim().getNumber();
                        String apportionInfoTemplate = ResManager.loadKDString("摊销期间：%1$s", "SummaryNodeTracer_9", "fi-pa-business", new Object[0]);
                        nodeDataInfo.setApportion(new ApportionInfo(String.format(apportionInfoTemplate, detail.getDynamicObject(periodDimNum).getString("name")), ""));
                        break;
                    // A derivation detail shows the first target dimension other than org, with
                    // its value. The text is empty when org is the only target.
                    case DERIVATION_DETAIL:
                        PADerivationRuleInfoDTO derivationRuleInfoDTO = DataTraceHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                        // 第一个目标维度
                        DynamicObject firstTargetDimensionButOrg = derivationRuleInfoDTO.getTargetDimensionList().stream()
                                .filter(dimension -> !orgDimensionNumber.equals(dimension.getString("number"))).findFirst().orElse(null);
                        String derivationApportionDimension = "";
                        if (firstTargetDimensionButOrg != null) {
                            String firstTargetDimensionName = firstTargetDimensionButOrg.getString("name");
                            String firstTargetDimensionValue = DataTraceHelper.translateDataValueToDimensionValue(firstTargetDimensionButOrg, detail);
                            derivationApportionDimension = String.format("%1$s：%2$s", firstTargetDimensionName, firstTargetDimensionValue);
                        }
                        ApportionInfo apportionInfo1 = new ApportionInfo(derivationApportionDimension,"");
                        nodeDataInfo.setApportion(apportionInfo1);
                        break;
                    default:
                        break;
                }

        return nodeDataInfo;
    }

    /**
     * Returns the text lines for a business summary: two for derivation, two for share and three
     * for amortize. Any other type gets an empty list.
     */
    private List<NodeRuleInfo> createNodeRulesInfo(long subExecLogId, DataReviewBusinessTypeEnum businessTypeEnum) {
        List<NodeRuleInfo> nodeRuleInfos = new ArrayList<>(1);
        switch (businessTypeEnum) {
            case DERIVATION_SUMMARY:
                PADerivationRuleInfoDTO derivationRuleInfoDTO = DataTraceHelper.getDerivationRuleInfoByExeLogId(subExecLogId);

                // The rule stores the mode as a combo code. The display name is the combo item of
                // pa_derivationrule.derivationmode whose value equals the enum's type, and it is
                // empty when none matches.
                DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
                // 衍生模式名称字段是代码项，需要取代码项的名称
                LocaleString derivationTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_derivationrule").getProperty("derivationmode"))
                        .getComboItems()
                        .stream()
                        .filter(item -> derivationModeEnum.getType().equals(item.getValue()))
                        .map(ValueMapItem::getName)
                        .findFirst()
                        .orElse(null);
                String derivationTitle = derivationTypeName == null ? "" : derivationTypeName.toString();
                // 衍生规则描述文本
                String derivationDetailBuilder = joinDimensionNameListByComma(derivationRuleInfoDTO.getSourceDimensionList()) +
                        " → " +
                        joinDimensionNameListByComma(derivationRuleInfoDTO.getTargetDimensionList());
                nodeRuleInfos.add(new NodeRuleInfo(derivationTitle));
                nodeRuleInfos.add(new NodeRuleInfo(derivationDetailBuilder));
                break;
            case SHARE_SUMMARY:
                PAShareRuleInfoDTO shareRuleInfoDTO = DataTraceHelper.getShareRuleInfoByExeLogId(subExecLogId);
                // 分摊规则
                ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
                // 分摊接收维度规则字段是代码项，需要取代码项的名称
                LocaleString shareTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiverule"))
                        .getComboItems()
                        .stream()
                        .filter(item -> shareTypeEnum.getType().equals(item.getValue()))
                        .map(ValueMapItem::getName)
                        .findFirst()
                        .orElse(null);
                String shareTitle = shareTypeName == null ? "" : shareTypeName.toString();
                // 分摊到接收维度列表
                List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream().map(t -> t.item1).collect(Collectors.toList());
                // 分摊规则描述文本
                String shareTitleTemplate = ResManager.loadKDString("按%s接收", "SummaryNodeTracer_7", "fi-pa-business", new Object[0]);
                nodeRuleInfos.add(new NodeRuleInfo(shareTitle));
                nodeRuleInfos.add(new NodeRuleInfo(String.format(shareTitleTemplate, joinDimensionNameListByComma(new ArrayList<>(receiveDimensions)))));
                break;
            case AMORTIZE_SUMMARY:
                // The amortize bill for this step gives the type summary, the start period and the
                // number of periods as three lines.
                AmortizeBillReviewDTO amortizeBillDTO = DataTraceHelper.getAmortizeBillInfoBySubExecLogId(subExecLogId);
                // 摊销规则摘要
                nodeRuleInfos.add(new NodeRuleInfo(amortizeBillDTO.getAmortizeTypeDesc()));
                // 摊销开始期间
                String startPeriodTemplate = ResManager.loadKDString("开始期间：%1$s", "SummaryNodeTracer_11", "fi-pa-business", new Object[0]);
                nodeRuleInfos.add(new NodeRuleInfo(String.format(startPeriodTemplate, amortizeBillDTO.getStartPeriodDesc())));
                // 摊销期间数
                String periodCountTemplate = ResManager.loadKDString("摊销期间数：%1$s", "SummaryNodeTracer_12", "fi-pa-business", new Object[0]);
                nodeRuleInfos.add(new NodeRuleInfo(String.format(periodCountTemplate, amortizeBillDTO.getAmortizePeriodCount())));
                break;
            default:
                break;
        }
        return nodeRuleInfos;
    }

    /**
     * 构建删除选定的其他分摊项，新增一个包含缺省节点的追溯模型
     */
    public TraceModel buildRemoveShareDetails(String parentNodeId, List<SelectedDetailNode> oldSelectedDetailNodes, Long moreNodeId, String trunkDetailNodeId) {
        TraceModel traceModel = new TraceModel();

        for (SelectedDetailNode oldSelectedNode : oldSelectedDetailNodes) {
            String selectedNodeId = oldSelectedNode.getId();
            // 跳过空id和主干明细节点
            if (StringUtils.isEmpty(selectedNodeId) || selectedNodeId.equals(trunkDetailNodeId)) {
                continue;
            }
            String nodeTypeValue = oldSelectedNode.getTypeValue();
            if (StringUtils.isEmpty(nodeTypeValue)) {
                continue;
            }
            DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(nodeTypeValue);
            // 对抵数据不显示在前端界面
            if (businessTypeEnum.isOffDetail()) {
                continue;
            }
            Node node = new Node();
            // Reuses the client's node id, so the new model refers to the node already on screen
            // instead of creating a new one.
            node.setId(selectedNodeId); // 根据临时id生成节点
            traceModel.addNode(node);
            traceModel.addEdge(new NodeEdge(parentNodeId, node.getId())); // 所有节点指向对应的汇总节点
        }

        MoreNode oldMoreNode = new MoreNode();
        // The more node also keeps its existing id, so the client can match it and update it.
        oldMoreNode.setId(String.valueOf(moreNodeId));
        traceModel.addNode(oldMoreNode);
        traceModel.addEdge(new NodeEdge(parentNodeId, oldMoreNode.getId())); // 所有节点指向对应的汇总节点

        return traceModel;
    }

    /**
     * 构建追加的分摊项
     */
    public TraceModel buildShareDetails(String shareSummaryNodeId, List<Long> selectedDetailIds, Long trunkDetailDataId) {
        TraceModel traceModel = new TraceModel();

        // 取第一个选定的明细来寻找 parentBillId、subExecLogId
        DynamicObject firstDetail = detailDataTracer.queryDetailById(selectedDetailIds.get(0));

        long parentBillId = firstDetail.getLong("execparentbillid");
        long subExecLogId = firstDetail.getLong("subexeclogid");
        // The first selected row's status sets the business type of every selected node, on the
        // assumption that the selection comes from a single step.
        long dataStatus = firstDetail.getLong("datastatus");
        // allShareDetails 同一交易序列同一父单据的所有分摊明细
        List<DynamicObject> allShareDetails = detailDataTracer.queryBusinessDetails(parentBillId, subExecLogId, true);
        // The denominator is the sum over all rows of the bill and step, selected or not. For
        // example, rows of 200, 300 and 500 give a total of 1000.
        BigDecimal totalMeasureValue = measureValueParser.sumMeasureValue(allShareDetails);
        // 选定的分摊明细
        List<DynamicObject> selectedDetails = allShareDetails.stream()
                .filter(detail -> selectedDetailIds.contains(detail.getLong("id")))
                .collect(Collectors.toList());

        // Ids that are not among the queried rows are ignored silently. The trunk is skipped
        // because it is already in the graph.
        for (DynamicObject selectedDetail : selectedDetails) {
            long selectedDetailId = selectedDetail.getLong("id");
            if (selectedDetailId == trunkDetailDataId) {
                continue;
            }
            Node node = createDetailNode(selectedDetailId,
                    translateDetailBusinessType(DataStatusEnum.getEnumByCode((byte) dataStatus)),
                    selectedDetail, totalMeasureValue);
            traceModel.addNode(node);
            traceModel.addEdge(new NodeEdge(shareSummaryNodeId, node.getId()));
        }

        // 非选定的明细数据生成缺省节点
        List<DynamicObject> unSelectedDetails = allShareDetails.stream()
                .filter(detail -> !selectedDetailIds.contains(detail.getLong("id")))
                .collect(Collectors.toList());
        // No MoreNode is added when every row is selected. Otherwise the unselected rows are
        // counted in the label and their sum is shown as a percentage of the total.
        if (!unSelectedDetails.isEmpty()) {
            BigDecimal unSelectedDetailsTotalValue = measureValueParser.sumMeasureValue(unSelectedDetails);
            BigDecimal percentValue = measureValueParser.calculateMeasurePercent(unSelectedDetailsTotalValue,totalMeasureValue);
            String percent = percentValue == null ? "" : percentValue+"%";
            List<Long> unSelectedDetailIds = unSelectedDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList());
            String label = String.format(ResManager.loadKDString("%s个分摊", "SummaryNodeTracer_3", "fi-pa-business", new Object[0]), unSelectedDetails.size());
            MoreNode moreNode = createMoreNode(label, percent,unSelectedDetailIds);
            traceModel.addNode(moreNode);
            traceModel.addEdge(new NodeEdge(shareSummaryNodeId, moreNode.getId()));
        }

        return traceModel;
    }

    /**
     * Returns the dimension names joined by commas, such as "Dept,Project". An empty or null list
     * returns the localized none text.
     */
    private String joinDimensionNameListByComma(List<DynamicObject> dimensionList) {
        if (CollectionUtils.isEmpty(dimensionList)) {
            return ResManager.loadKDString("无", "SummaryNodeTracer_8", "fi-pa-business", new Object[0]);
        }
        return dimensionList.stream().map(dimension -> dimension.getString("name")).collect(Collectors.joining(","));
    }

    /**
     * A positive status and its off counterpart map to the same summary type. WRITE_OFF maps to
     * the plain SUMMARY, and any status without a case, such as UNDO_AMORTIZE, throws.
     */
    public static DataReviewBusinessTypeEnum translateSummaryBusinessType(DataStatusEnum dataStatusEnum) {
        switch (dataStatusEnum) {
            case ALLOCATE:
            case OFF_ALLOCATE:
                return DataReviewBusinessTypeEnum.SHARE_SUMMARY;
            case DERIVE:
            case OFF_DERIVE:
                return DataReviewBusinessTypeEnum.DERIVATION_SUMMARY;
            case ADJUST:
            case OFF_ADJUST:
                return DataReviewBusinessTypeEnum.ADJUST_SUMMARY;
            case AMORTIZE:
            case OFF_AMORTIZE:
                return DataReviewBusinessTypeEnum.AMORTIZE_SUMMARY;
            case WRITE_OFF:
                return DataReviewBusinessTypeEnum.SUMMARY;
            case GENERATE:
                return DataReviewBusinessTypeEnum.GENERATE_SUMMARY;
            default:
                throw new KDBizException("unknown dataStatus value " + dataStatusEnum.getCode());
        }
    }

    /**
     * Each status maps to its own detail type, and off statuses map to their off variants.
     * UNDO_AMORTIZE and WRITE_OFF both map to plain DETAIL, and any other status throws.
     */
    public static DataReviewBusinessTypeEnum translateDetailBusinessType(DataStatusEnum dataStatusEnum) {
        switch (dataStatusEnum) {
            case ALLOCATE:
                return DataReviewBusinessTypeEnum.SHARE_DETAIL;
            case OFF_ALLOCATE:
                return DataReviewBusinessTypeEnum.SHARE_OFF_DETAIL;
            case DERIVE:
                return DataReviewBusinessTypeEnum.DERIVATION_DETAIL;
            case OFF_DERIVE:
                return DataReviewBusinessTypeEnum.DERIVATION_OFF_DETAIL;
            case ADJUST:
                return DataReviewBusinessTypeEnum.ADJUST_DETAIL;
            case OFF_ADJUST:
                return DataReviewBusinessTypeEnum.ADJUST_OFF_DETAIL;
            case AMORTIZE:
                return DataReviewBusinessTypeEnum.AMORTIZE_DETAIL;
            case OFF_AMORTIZE:
                return DataReviewBusinessTypeEnum.AMORTIZE_OFF_DETAIL;
            case UNDO_AMORTIZE:
            case WRITE_OFF:
                return DataReviewBusinessTypeEnum.DETAIL;
            case GENERATE:
                return DataReviewBusinessTypeEnum.GENERATE_DETAIL;
            default:
                throw new KDBizException("unknown dataStatus value " + dataStatusEnum.getCode());
        }
    }

    /**
     * The stored status is cast to byte before lookup, so a value outside -128..127 wraps, for
     * example 300 becomes 44.
     */
    private DataStatusEnum parseDetailDataStatus(DynamicObject detail) {
        return DataStatusEnum.getEnumByCode((byte) detail.getLong("datastatus"));
    }
}
