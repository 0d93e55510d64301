/*
 * Builds query filters and execution-log data for running an analysis model's business rules, and
 * produces reversing rows for write-offs. The filter builders turn org, period and account
 * parameters into QFilters on the model's dimension field numbers; processCommonFilter and
 * processTimeDimFilter are the shared pieces that AND one condition onto an optional existing
 * filter. processRuleExecute loads the model and builds a single ExecutionLogDTO through
 * buildDtoByBusinessRuleType, which fills rule steps via buildEntryDtoList and per-rule account
 * sets via explainAccountExpr. calculateFasindex then fills index-based send rates per org.
 * processResultData chains processCommonMeasures, processAdjustStatus and createOffExecDetails and
 * persists their output inside one transaction.
 */
package kd.fi.pa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.OffExecDetailLogDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.filter.XFilter;
import kd.fi.pa.handle.IDataSummaryHandler;

public class PAExecutorHelper {
	/**
	 * Used as the algo key for every queryDataSet call in this class.
	 */
	private static final String ALGO_KEY = PAExecutorHelper.class.getName();
	private final static Log logger = LogFactory.getLog(PAExecutorHelper.class);
	
	
	/**
	 * Walks the model's dimension entries and ANDs one condition per necessity dimension onto a
	 * filter that starts as null. Entries whose necessity_dim maps to no enum value are skipped,
	 * and null is returned when no dimension adds a condition. param must hold "isAccount",
	 * because it is unboxed directly and a missing value throws.
	 */
	public static QFilter processCommonFilters(Map<String, Object> param, DynamicObjectCollection dimensionEntry) {
		Object periodId = param.get("periodId");	//期间
        Object orgId = param.get("orgId");		//组织
        Object accounts = param.get("accounts");	//科目
        boolean isAccount = (boolean) param.get("isAccount");
        Date startDate = (Date) param.get("startDate");
        Date endDate = (Date) param.get("endDate");
        QFilter commonFilter = null;
        for (DynamicObject dimension : dimensionEntry) {
			String val = dimension.getString("necessity_dim");
			// Every dimension entry must reference a dimension object, since its number is read
			// without a null check.
			String number = dimension.getDynamicObject("dimension").getString("number");
			DimensionNecessityEnum dimEnum = DimensionNecessityEnum.getEnum(val);
			if (dimEnum == null) {
				continue;
			}
			switch (dimEnum) {
				case ORG:
					commonFilter = processCommonFilter(commonFilter, number, orgId);
					break;
				case PERIOD:
                    // Without a period id, the period dimension is filtered by the date range
                    // instead. For example, start S and end E give number >= S and number < E.
                    if (ObjectUtils.isEmpty(periodId)) {
                        commonFilter = processTimeDimFilter(commonFilter, number, startDate, endDate);
                    } else {
                        commonFilter = processCommonFilter(commonFilter, number, periodId);
                    }
					break;
				case ACCOUNT:
					// The account condition is added only when isAccount is false; when it is
					// true, the accounts value is ignored here.
					if (!isAccount) {
						commonFilter = processCommonFilter(commonFilter, number, accounts);
					}
					break;
				default:
					break;
			}
		}
		
		return commonFilter;
	}

    /**
     * @Description: 构造模型明细层执行记录过滤条件，包括组织、期间、科目
     * @param analysisModel 分析模型dto
     * @param orgIds 根据当前用户查询权限的组织
     * @param periodId 当前期间
     * @param startDate 规则开始日期
     * @param endDate 规则结束日期
     * @param accountIdSet 科目id列表，核算科目或分析科目的id列表
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter buildOrgPeriodAccountQFilter(DynamicObject analysisModel, List<Long> orgIds, Long periodId,
                                                       Date startDate, Date endDate, Set<Object> accountIdSet) {
        // Seeded with "1=1" so each optional part can be ANDed on without null handling. With no
        // org, period or account input, the filter matches every row.
        QFilter qFilter = QFilter.of("1=1");

        // Keyed by necessity code. If the model lacks one of these dimensions, its Optional below
        // is empty and that condition is dropped even when ids were supplied.
        Map<String, DynamicObject> necessityDimMap = PAAnalysisModelHelper.queryModelNecessityDims(analysisModel
                , DimensionNecessityEnum.ORG.getCode()
                , DimensionNecessityEnum.PERIOD.getCode()
                , DimensionNecessityEnum.ACCOUNT.getCode());
        // 多组织过滤
        if (!CollectionUtils.isEmpty(orgIds)) {
            // Maps the org dimension entry to its field number and then to an "in" filter over
            // orgIds, because orgIds is a collection.
            Optional<QFilter> orgQFilter = Optional.ofNullable(necessityDimMap.get(DimensionNecessityEnum.ORG.getCode()))
                    .map(dy -> dy.getDynamicObject("dimension").getString("number"))
                    .map(number -> processCommonFilter(null, number, orgIds));
            if (orgQFilter.isPresent()) {
                qFilter = qFilter.and(orgQFilter.get());
            }
        }
        //期间过滤，当前期间为空，通过起始日期与结束日期查询
        if (periodId != null || (startDate!= null && endDate != null)) {
            Optional<QFilter> periodQFilter = Optional.ofNullable(necessityDimMap.get(DimensionNecessityEnum.PERIOD.getCode()))
                    .map(dy -> dy.getDynamicObject("dimension").getString("number"))
                    .map(number -> {
                        // A period id takes precedence over the dates; the date range is used only
                        // when periodId is null.
                        if (Objects.isNull(periodId)) {
                            return processTimeDimFilter(null, number, startDate, endDate);
                        } else {
                            return processCommonFilter(null, number, periodId);
                        }
                    });
            if (periodQFilter.isPresent()) {
                qFilter = qFilter.and(periodQFilter.get());
            }
        }

        // accountIdSet is a collection, so processCommonFilter produces an "in" condition on the
        // account dimension field.
        if (!CollectionUtils.isEmpty(accountIdSet)) {
            Optional<QFilter> accountQFilter = Optional.ofNullable(necessityDimMap.get(DimensionNecessityEnum.ACCOUNT.getCode()))
                    .map(dy -> dy.getDynamicObject("dimension").getString("number"))
                    .map(number -> processCommonFilter(null, number, accountIdSet));
            if (accountQFilter.isPresent()) {
                qFilter = qFilter.and(accountQFilter.get());
            }
        }
        return qFilter;
    }
	
	/**
	 * Each bound is optional. The start is inclusive and the end is exclusive, and with both null
	 * the filter stays "1=1". The result is ANDed onto commonFilter when one is given; otherwise
	 * it is returned on its own.
	 */
	public static QFilter processTimeDimFilter(QFilter commonFilter, String number, Date start, Date end) {
		QFilter filter = QFilter.of("1=1");
		if (start != null) {
			filter = filter.and(number, ">=", start);
		}

		if (end != null) {
			filter = filter.and(number, "<", end);
		}

		if (commonFilter == null) {
			return filter;
		}
		commonFilter = commonFilter.and(filter);
		return commonFilter;
	}
	
	public static QFilter processCommonFilter(QFilter commonFilter, String number, Object value) {
		// An empty or null value returns commonFilter unchanged, so unset parameters add no
		// condition and a null input can stay null.
		if (ObjectUtils.isEmpty(value)) {
			return commonFilter;
		}
		QFilter filter;
		// For example, a value of [1, 2] gives number in (1, 2), and a value of 5 gives number =
		// 5.
		if (value instanceof Collection) {
			filter = new XFilter(number, "in", value);
		} else {
			filter = new XFilter(number, "=", value);
		}
		
		if (commonFilter == null) {
			commonFilter = filter;
		} else {
			commonFilter = commonFilter.and(filter);
		}
		
		return commonFilter;
	}
	
	
	/**
	 * 公共过滤条件
	 * @return
	 */
	public static QFilter getCommonOffFilter() {
		// Rows must have offstatus 0 to qualify. processCommonMeasures sets offstatus to "1" on
		// every row it reverses and writes datastatus "4" on the reversing rows, both of which
		// this filter excludes. As a result, neither an already-reversed row nor a reversal is
		// picked up again.
		return new QFilter("offstatus", "=", 0)
				.and("datastatus", "!=", 4)
				.and("datastatus", "!=", 0)
				.and("datastatus", "!=", DataStatusEnum.AMORTIZE.getLongCode())
				.and("datastatus", "!=", DataStatusEnum.OFF_AMORTIZE.getLongCode())
				.and("datastatus", "!=", DataStatusEnum.UNDO_AMORTIZE.getLongCode())
				.and("collectstatus", "=", 0);
	}
	
	/**
	 * 数据可用过滤条件
	 *
	 */
	public static QFilter getEnableFilter() {
		// Compares against the string "1", matching how the enable field is stored.
		return new QFilter("enable", "=", "1");
	}
	
	/**
	 * 获取实体中所有的属性
	 *
	 * @param entity 实体
	 * @return
	 */
	public static String getPropByEntity(String entity) {
		// Reads property names from a freshly created, unsaved object of the entity, so no
		// database row is needed. processCommonMeasures uses the result as the list of fields to
		// copy.
		StringBuilder fields = new StringBuilder();
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject(entity);
		DataEntityPropertyCollection properties = result.getDynamicObjectType().getProperties();
		for (IDataEntityProperty prop : properties) {
			String name = prop.getName();
			fields.append(name).append(',');
		}
		// Drops the trailing comma; for example, properties id and name build "id,name," and
		// return "id,name".
		return fields.substring(0, fields.length() - 1);
	}
	
	/**
	 * 根据模型获取度量列表
	 *
	 * @param analysisModel 分析模型
	 * @return
	 */
	public static List<String> getMeasureListByModel(DynamicObject analysisModel) {
		// Returns the numbers of the model's measures whose measuretype is "1"; these are the
		// fields that processCommonMeasures negates. Each measure_entry row must reference a
		// measure object, because its pk is read without a null check.
		DynamicObjectCollection cols = analysisModel.getDynamicObjectCollection("measure_entry");
		Object[] ids = cols.stream().map(dy -> dy.getDynamicObject("measure").getPkValue()).toArray();
		QFilter filter = new QFilter("id", "in", ids);
		QFilter typeFilter = new QFilter("measuretype", "=", "1");
		List<String> result = new ArrayList<>(10);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pa_measure", "number", new QFilter[] {filter, typeFilter}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				result.add(row.getString("number"));
			}
		}
		return result;
	}
	
	/**
	 * 根据明细数据状态为调整中的，将数据信息执行记录状态改为调整完成
	 *
	 * @param ids 数据集合
	 * @return
	 */
	public static DynamicObject[] processAdjustStatus(String detailModelEntity, Set<Long> ids) {

		// 根据需要处理的明细数据集合查询执行记录id
		Set<Long> execLogIds = new HashSet<>(ids.size());
		// Resolves in three steps: detail row ids give subexeclogid values, those give ad_pk
		// adjustment bill ids from pa_adexeclog, and those bills are loaded from pa_dataadjust.
		// Nothing is saved here; processResultData saves the returned bills inside its
		// transaction. An empty id set leaves both intermediate sets empty.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, detailModelEntity,
				"subexeclogid", new QFilter[] {new QFilter("id", "in", ids)}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				execLogIds.add(row.getLong("subexeclogid"));
			}
		}
		// 根据执行记录id查询关联的调整单id
		Set<Long> billIds = new HashSet<>(ids.size());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(PAExecutorHelper.ALGO_KEY, "pa_adexeclog",
				"ad_pk", new QFilter[] {new QFilter("id", "in", execLogIds)}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				billIds.add(row.getLong("ad_pk"));
			}
		}
		// 根据单据ids 查询出的单据，将调整状态改为调整完成
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_dataadjust");
		DynamicObject[] adjustDys = BusinessDataServiceHelper.load(billIds.toArray(),
				dataEntityType);
		// 循环更改单据头状态
		List<DynamicObject> cols = Arrays.stream(adjustDys)
				.filter(dy -> !StringUtils.equals("4", dy.getString("adjuststatus"))).collect(Collectors.toList());
		cols.forEach(dy -> dy.set("adjuststatus", "4"));
		return cols.toArray(new DynamicObject[0]);
	}
	
	/**
	 * 处理通用度量字段
	 *
	 * @param entity      实体
	 * @param fields      实体包含的所有属性
	 * @param dys         待处理的数据对象
	 * @param measureList 数据包含的度量列表
	 * @param writeOffs   数据行列表
	 * @param ids         待处理的明细数据id
	 * @param logId       日志id
	 */
	public static void processCommonMeasures(String entity, String fields, DynamicObject[] dys, List<String> measureList, List<DynamicObject> writeOffs, Set<Long> ids, Long logId) {
		// Ids for the reversing rows are generated up front in one call, one per input row, and
		// consumed in order through i, so resultIds has exactly dys.length entries. Each input
		// object is modified in place: offstatus becomes "1", and the caller persists this with
		// SaveServiceHelper.update. Rows whose datastatus is "3" have their id added to ids, which
		// processResultData then passes to processAdjustStatus.
		long[] resultIds = DB.genLongIds(entity, dys.length);
		Date now = new Date();
		int i = 0;
		for (DynamicObject dy : dys) {
			// datastatus and id must be non-null, because toString on a null value throws.
			String dataStatus = dy.get("datastatus").toString();
			long id = Long.parseLong(dy.get("id").toString());
			if (StringUtils.equals("3", dataStatus)) {
				ids.add(id);
			}
			// 数据的offstatus状态需要更新成已冲销
			dy.set("offstatus", "1");
			// 制造冲销数据
			DynamicObject writeOffDy = BusinessDataServiceHelper.newDynamicObject(entity);
			writeOffDy.set("datastatus", "4");// 即冲销类型
			// fields comes from getPropByEntity, so the copy covers every property except id,
			// datastatus and offstatus. Those three are set explicitly on the reversing row.
			for (String name : fields.split(",")) {
				if (!(StringUtils.equals("id", name) ||
						StringUtils.equals("datastatus", name) ||
						StringUtils.equals("offstatus", name))) {
					// Measure values must be non-null BigDecimals because they are negated
					// directly. For example, 120.50 becomes -120.50, so the original and its
					// reversal sum to zero.
					if (measureList.contains(name)) {
						// 如果是度量字段则需要取相反数
						writeOffDy.set(name, dy.getBigDecimal(name).negate());
					} else {
						writeOffDy.set(name, dy.get(name));
					}
				}
			}
			// 取预先生成的ID
			long resultId = resultIds[i++];
			// 执行记录
			writeOffDy.set("execlogid", logId);
			// 子执行记录
			writeOffDy.set("subexeclogid", logId);
			// 父单据id
			writeOffDy.set("execparentbillid", id);
			// ID
			writeOffDy.set("id", resultId);
			// 建立时间
			writeOffDy.set("createtime", now);
			// 建立时间戳
			writeOffDy.set("createstamp", now.getTime());
			writeOffs.add(writeOffDy);
		}
	}
	
	/**
	 * 根据模型查询出对应的周期数据
	 *
	 * @param entity       实体名称
	 * @param commonFilter 公共过滤条件
	 * @return
	 */
	public static DynamicObject[] processModelDataSet(String entity, QFilter commonFilter) {
		// Queries only ids through a DataSet and then loads full objects, because
		// processResultData copies every property and so needs complete objects rather than
		// selected columns.
		List<Long> ids = new ArrayList<>(10);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, "id", new QFilter[] {commonFilter}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong("id"));
			}
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		return BusinessDataServiceHelper.load(ids.toArray(), entityType);
	}
	
	/**
	 * Order matters. processCommonMeasures must run first, because it both marks the original rows
	 * and collects the datastatus "3" ids. Those ids, plus any newIds from adjustments, select the
	 * adjustment bills before the transaction opens. Inside the transaction, the originals, bills
	 * and reversals are saved, the detail links are recorded and the summary is updated.
	 */
	public static void processResultData(long logId, DynamicObject analysisModel, String entity, DynamicObject[] dys, Set<Long> newIds) {
		// 所有度量列表
		List<String> measureList = getMeasureListByModel(analysisModel);
		// 冲销数据列表
		List<DynamicObject> writeOffs = new ArrayList<>(dys.length);
		// 待处理adjustStatus字段的id
		Set<Long> ids = new HashSet<>(10);
		// 实体的所有属性
		String fields = getPropByEntity(entity);
		// 通用度量字段
		processCommonMeasures(entity, fields, dys, measureList, writeOffs, ids, logId);

		// 通过调整生成的数据集合
		if (newIds != null) {
			ids.addAll(newIds);
		}

		// Covers both originals that were in datastatus "3" and rows produced by adjustments, so
		// their bills are moved to "4" together with the write-off.
		DynamicObject[] adjustDys = processAdjustStatus(entity, ids);

		// Every write happens under one required transaction, so a failure in any save, in the
		// detail logging or in the summary update leaves none of them committed.
		try (TXHandle txHandle = TX.required()) {
			try {
				SaveServiceHelper.update(dys);
				SaveServiceHelper.save(adjustDys);
				SaveServiceHelper.save(writeOffs.toArray(new DynamicObject[0]));
				createOffExecDetails(logId, writeOffs);
				// 对摘要字段进行更新
				IDataSummaryHandler.getInstance().summary(writeOffs, analysisModel.getLong("id"));
			} catch (Exception ex) {
				// Marks the transaction for rollback before rethrowing, so the handle ends rolled
				// back when the try-with-resources block closes it.
				txHandle.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * Records each reversing row against the row it reverses (pa_offexecdetail).
	 */
	public static void createOffExecDetails(long logId, List<DynamicObject> writeOffs) {
		// Creates one detail per reversing row, holding the log id, the reversed row's id
		// (execparentbillid) and the reversal's own id. This relies on processCommonMeasures
		// having set both fields.
		List<OffExecDetailLogDTO> details = new ArrayList<>(writeOffs.size());
		for (DynamicObject writeOff : writeOffs) {
			details.add(new OffExecDetailLogDTO(null, logId, writeOff.getLong("execparentbillid"), writeOff.getLong("id")));
		}
		PALogHelper.createOffExecDetailLogs(details);
	}

	/**
	 * @param  param 计算业务规则参数
	 * @Description: 根据业务规则查询业务规则卡片步骤规则信息
	 */
    public static List<ExecutionLogDTO> processRuleExecute(Map<String,Object> param) {
        logger.info(String.format("the input parameter is {%s}", param));
        // orgIds must be a Set of Long. An empty or missing set returns an empty list before the
        // model is loaded.
        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
        Object modelId = param.get("modelId");
        // 获取入参中组织
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        }
        // 加载分析模型
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // A missing model, or a model without dimension entries, gives an empty list instead of an
        // error.
        if (analysisModel == null ||
                CollectionUtils.isEmpty(analysisModel.getDynamicObjectCollection("dimension_entry"))) {
            return Collections.emptyList();
        }

        String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModel);
        if (StringUtils.isEmpty(orgDimNum)) {
            // Throws a business exception when the model has no org dimension number.
            throw new KDBizException("orgDim is null");
        }

		// 从模型获取维度关联
		DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");

		String accountEntity = getBaseEntityId(analysisModel, DimensionNecessityEnum.ACCOUNT.getCode());
		QFilter baseAccountFilter = getBaseQFilter(analysisModel, DimensionNecessityEnum.ACCOUNT.getCode());

		String accountNumber = null;
		String accountFields = null;
		//获取模型下的科目维度
		for (DynamicObject dynamicObject : dimensionEntry) {
			if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dynamicObject.getString("necessity_dim"))) {
				accountNumber = dynamicObject.getDynamicObject("dimension").getString("number");
				String[] columnsArr = dynamicObject.getString("field_number_tag").split(",");
				accountFields = "id," + String.join(",", columnsArr);
				break;
			}
		}
		//获取期间实体
		String periodEntity = getBaseEntityId(analysisModel, DimensionNecessityEnum.PERIOD.getCode());

		// 模型及期间实体
		param.put("model" , analysisModel);
		// buildDtoByBusinessRuleType reads "model" and "periodEntity" back from param, so these
		// puts must come before that call.
		param.put("periodEntity" , periodEntity);
		StringBuilder notInPeriodRangeRuleNameBuilder = new StringBuilder();
		// 日志对象
		ExecutionLogDTO logDto = buildDtoByBusinessRuleType(accountEntity,accountNumber, accountFields,
                                                            baseAccountFilter,notInPeriodRangeRuleNameBuilder,
                                                            param);

		// Fails when no step was produced or when any rule was rejected. Rejected names are
		// collected with a leading comma, which substring(1) strips; for example, ",R1,R2" is
		// shown as "R1,R2".
		if (logDto.getEntry().isEmpty() || notInPeriodRangeRuleNameBuilder.length() > 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("以下规则在所选期间不可用，请重新选择：%s", "PAExecutorHelper_0", "fi-pa-common"),
					notInPeriodRangeRuleNameBuilder.length() > 0 ? notInPeriodRangeRuleNameBuilder.substring(1) : ""));
		}

		logDto.setOrgIds(orgIds.toArray(new Long[0]));
        // When a single rule is run, the multi-org share flag comes from that rule; otherwise it
        // is computed from the plan.
        if (logDto.getBusinessRule() != 0) {
            logDto.setIncludeMultiOrgShare(MultiOrgShareEnum.YES == PARuleHelper.computeRuleMultiOrgShare(new Long[]{logDto.getBusinessRule()}, orgDimNum));
        } else {
            logDto.setIncludeMultiOrgShare(MultiOrgShareEnum.YES == PARuleHelper.computeRulePlanMultiOrgShare(logDto.getBusinessPlan(), orgDimNum));
        }


        List<ExecutionLogDTO> executionLogDTOList = new ArrayList<>(1);
        executionLogDTOList.add(logDto);

        String periodDimNum = PAAnalysisModelHelper.getPeriodDimNum(analysisModel);
        if (StringUtils.isEmpty(periodDimNum)) {
            throw new KDBizException("periodDimNum is null");
        }

        // calculateFasindex needs both the org and period dimension numbers to locate their
        // dimension primary keys and to read the org column of the index result.
        calculateFasindex(executionLogDTOList, analysisModel, orgDimNum, periodDimNum);
        return executionLogDTOList;
    }

    /**
     * 计算处理业务规则卡片上的引用分摊规则
     */
    private static void calculateFasindex(List<ExecutionLogDTO> executionLogDTOList,
                                          DynamicObject analysisModel,
                                          String orgDimNum, String periodDimNum) {
        // Only steps with rule type "B" and an index-based send rate take part, keyed by index id,
        // so if two steps share an index only the last one receives the rates. For each index, the
        // index service is called once per org with the period set to the log's start period. The
        // returned rows are merged into one org-to-rate map that is stored on the step. A missing
        // org or period dimension primary key ends the method.
        if (CollectionUtils.isEmpty(executionLogDTOList)) {
            return;
        }
        for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
            List<ExecutionLogEntryDTO> executionLogEntryDTOList = executionLogDTO.getEntry();
            if (CollectionUtils.isEmpty(executionLogEntryDTOList)) {
                continue;
            }
            Map<Long, String> fasindexIdNumberMap = new HashMap<>(5);
            Map<Long, ExecutionLogEntryDTO> fasindexIdLogMap = new HashMap<>(5);
            // 组装指标 id
            for (ExecutionLogEntryDTO executionLogEntryDTO : executionLogEntryDTOList) {
                if ("B".equals(executionLogEntryDTO.getRuleType())
                        && SendRateTypeEnum.FASINDEX == executionLogEntryDTO.getSendRateType()) {
                    fasindexIdNumberMap.put(executionLogEntryDTO.getFasindexId(), executionLogEntryDTO.getFasindexNumber());
                    fasindexIdLogMap.put(executionLogEntryDTO.getFasindexId(), executionLogEntryDTO);
                }
            }
            if (CollectionUtils.isEmpty(fasindexIdNumberMap)){
                return;
            }
            // 调用指标服务 入参 fasindexId-指标ID, orgId-用户所在组织，params-指标维度参数，comparison-请求信息
			//comparisonType-00指定的查询空间，01当前组织的查询空间，02同期的查询空间
            Map<String, Object> comparison = new HashMap<>(1);
            // The value "00" is passed as the comparison type, which the existing comment
            // describes as the specified query space.
            comparison.put("comparisonType", "00");
            //可能是引用了多个指标，因此只对维度进行处理
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            //获取组织维度和期间维度主键
            Long orgDimPk = null;
            Long periodDimPk = null;
            for (DynamicObject entry : dimensionEntry) {
                DynamicObject dim = entry.getDynamicObject("dimension");
                String dimNumber = dim.getString("number");
                if (dimNumber.equals(orgDimNum)) {
                    orgDimPk = dim.getLong("id");
                }
                if (dimNumber.equals(periodDimNum)) {
                    periodDimPk = dim.getLong("id");
                }
            }
            //如果组织维度或期间维度为空，进行返回
            if (orgDimPk == null || periodDimPk == null) {
                return;
            }
            // 参数做个性化处理
            Map<Long, Object[]> params = new HashMap<>(3);
            //规则传组织集合，逐个组织调用指标服务计算
            Long[] orgIds = executionLogDTO.getOrgIds();
            //期间设置为起始期间
            params.put(periodDimPk, new Object[]{executionLogDTO.getStartPeriod()});
            //可能引用多个指标，逐个进行调用
            Set<Map.Entry<Long, String>> fasindexIdNumberSet = fasindexIdNumberMap.entrySet();
            for (Map.Entry<Long, String> fasindexIdNumberEntry : fasindexIdNumberSet) {
                // Created once per index and shared across all orgs, so results from each org call
                // accumulate into the same map; a later row for the same org overwrites an earlier
                // one.
                Map<Long, BigDecimal> orgToSendRateMap = new HashMap<>(10);
                Long fasindexPk = fasindexIdNumberEntry.getKey();
                String fasindexNumber = fasindexIdNumberEntry.getValue();
                Map<String, Object> stringObjectMap = null;

                for (Long userOrgId : orgIds) {
                    params.put((orgDimPk), new Object[]{userOrgId});
                    try {
                        // Any exception from the remote call is wrapped in a business exception
                        // with a localized message, which aborts the whole run.
                        stringObjectMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                                "macc",
                                "faf",
                                "FAFIndexCalculateService",
                                "commitComparisonCalculate",
                                new Object[]{fasindexPk, userOrgId, params, comparison});
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        message = String.format(ResManager.loadKDString("指标计算失败：%s", "PAExecutorHelper_4", "fi-pa-common"), message);
                        throw new KDBizException(ex, new ErrorCode("", message), message);
                    }
                    boolean calcIndexSuccess = false;
                    // 指标计算成功且返回了缓存结果时，从缓存数据集中读取各组织的指标值
                    if (stringObjectMap != null && "success".equals(stringObjectMap.get("code"))
                            && stringObjectMap.get("cacheId") != null
                            && kd.bos.util.StringUtils.isNotEmpty(stringObjectMap.get("cacheId").toString())) {
                        CachedDataSet cacheDataSet = Algo.getCacheDataSet(stringObjectMap.get("cacheId").toString());
                        if (cacheDataSet != null) {
                            String fasindexField = "_index_" + fasindexNumber;
                            int rowIndex = 0;
                            int stepCount = 1000;
                            calcIndexSuccess = true;
                            // Reads the cache in pages of 1000 rows starting at rowIndex and stops
                            // after a page that is empty or not full. For example, 2500 rows give
                            // pages of 1000, 1000 and 500, and 500 % 1000 != 0 ends the loop. With
                            // exactly 2000 rows, the third page is empty, so subRowIndex is 0 and
                            // the loop ends.
                            while (true) {
                               int subRowIndex = 0;
                               Iterator<Row> iterator =  cacheDataSet.iterator(rowIndex,stepCount);
                               rowIndex += stepCount;

                               while (iterator.hasNext()) {
                                   subRowIndex++;

                                   Row row = iterator.next();
                                   // The org id is read from the column named after the org
                                   // dimension, and the rate from the column "_index_" plus the
                                   // index number; for example, index number X gives "_index_X".
                                   Long orgId = row.getLong(orgDimNum);
                                   BigDecimal rate = row.getBigDecimal(fasindexField);
                                   orgToSendRateMap.put(orgId, rate);
                               }
                               // 1000个1000个地捞取数据
                               if (subRowIndex == 0 || subRowIndex % stepCount != 0) {
                                   cacheDataSet.close();
                                   break;
                               }
                            }
                        }
                    }
                    // 指标计算失败的时候提示报错
                    if (!calcIndexSuccess) {
                        String message = String.format(ResManager.loadKDString("指标计算失败：%s", "PAExecutorHelper_4", "fi-pa-common"),
                                "parse index result failed");
                        throw new KDBizException(message);
                    }
                }
                // Attaches the accumulated rates to the step recorded for this index id.
                ExecutionLogEntryDTO executionLogEntryDTO = fasindexIdLogMap.get(fasindexPk);
                executionLogEntryDTO.setOrgToSendRate(orgToSendRateMap);
            }
        }
    }

	/**
	 * Fills the log's common fields from param and adds one entry per step of each eligible rule.
	 * A non-zero businessRuleId takes precedence over businessPlanId, and businessRuleId must be
	 * non-null because it is compared with 0 after unboxing. Rules rejected by status or period
	 * are appended to notInPeriodRangeRuleNameBuilder rather than thrown, so the caller can report
	 * all of them at once.
	 */
	private static ExecutionLogDTO buildDtoByBusinessRuleType(String accountEntity,
															  String accountNumber,
															  String accountField,
															  QFilter baseAccountFilter,
															  StringBuilder notInPeriodRangeRuleNameBuilder,
                                                              Map<String, Object> param) {
		ExecutionLogDTO dto = new ExecutionLogDTO();
		// 设置公共字段并组装step字段
		Long analysisModelId = (Long) param.get("modelId");
		Long analysisSystemId = (Long) param.get("systemId");
		Date startDate = (Date) param.get("rangeStartDate");
		Date endDate = (Date) param.get("rangeEndDate");
		Long periodId = (Long) param.get("startPeriodId");

		dto.setAnalysisSystem(analysisSystemId );
		dto.setAnalysisModel(analysisModelId );
		dto.setExecutionMode(ExecutionModeEnum.execute);

		String periodTypeIdStr = "";
		DynamicObject analysisModel = (DynamicObject)param.get("model");
		String baseEntity = (String)param.get("periodEntity");

		// 如果是期间实体，则取其期间类型
		if ("bd_period".equals(baseEntity)) {
			QFilter periodTypeQFilter = PAExecutorHelper.getBaseQFilter(analysisModel, DimensionNecessityEnum.PERIOD.getCode());
			// For a bd_period period entity, the period type comes from one period row that
			// matches the period dimension's base filter.
			DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntity,"id,periodtype", periodTypeQFilter.toArray());
			periodTypeIdStr = periodTypeObj.getString("periodtype");
		}

		dto.setItemClassTypeField( baseEntity );
		// 未传期间时按起止日期执行
		Long periodTypeId = (StringUtils.isNotBlank(periodTypeIdStr)) ? Long.parseLong(periodTypeIdStr) : null;
		// A null or zero start period selects date mode: the dates are stored instead of a period,
		// and every enabled rule passes the period check.
		boolean flag = (null == periodId || periodId == 0);
		if (flag) {
			// 分步骤，规则执行
			dto.setStartDate(startDate);
			dto.setEndDate(endDate);
		} else {
			dto.setStartPeriod(periodId);
		}
		Long businessPlanId = (Long)param.get("businessPlanId");
		dto.setBusinessPlan(businessPlanId);
		Long businessRuleId = (Long)param.get("businessRuleId");
		dto.setBusinessRule(businessRuleId);
		dto.setExecutionTime(new Date());
		dto.setDetailTime(System.currentTimeMillis());
		dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
		String executionType = (String)param.get("executionType");
		// executionType defaults to "1" when it is blank or missing.
		dto.setExecutionType(StringUtils.isBlank(executionType) ? "1" : executionType);// 默认是1

		Set<Long> businessRuleIdSet = new HashSet<>(2);
		// 步骤实体组装
		List<ExecutionLogEntryDTO> entryList = new ArrayList<>(2);
		if (businessRuleId != 0) {
			// 如果这里是根据规则ID查询，说明是业务规则或方案执行中的业务规则
			DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId,"pa_businessrule");
			buildEntryDtoList(entryList, periodTypeId, periodId, businessRuleId, ruleObj, notInPeriodRangeRuleNameBuilder, flag, null);
			businessRuleIdSet.add(businessRuleId);
		} else if (businessPlanId != 0) {
			//查询当前方案中各步骤关联的独立规则的步骤汇总开关，key为规则ID
			Map<Long, Boolean> stepRuleSummaryMap = PARuleHelper.getRuleSummarySwitchItemsByRuleGroupId(businessPlanId);
			DynamicObject planObj = BusinessDataServiceHelper.loadSingleFromCache(businessPlanId,"pa_businessplan");
			DynamicObjectCollection businessRuleEntry = planObj.getDynamicObjectCollection("pa_businessplan_rule");
			for (DynamicObject entryBusinessRule : businessRuleEntry) {
				Long entryBusinessRuleId = (Long) entryBusinessRule.get("rulenumber_id");
				DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(entryBusinessRuleId,"pa_businessrule");
				// Plan rules are processed in entry order, so step entries follow the plan's
				// order.
				buildEntryDtoList(entryList, periodTypeId, periodId, entryBusinessRuleId, ruleObj, notInPeriodRangeRuleNameBuilder, flag, stepRuleSummaryMap);
				businessRuleIdSet.add(entryBusinessRuleId);
			}
		}
		dto.setEntry(entryList);
		// Account sets are resolved for every rule id collected above, including rules that were
		// rejected by status or period.
		dto.setAccountMap(explainAccountExpr(businessRuleIdSet, accountEntity, accountNumber, accountField, baseAccountFilter ));
		return dto;
	}

	/**
	 * @param businessRuleIds   需要解析科目筛选器的业务规则ID
	 * @param accountEntity     模型所选的科目维度实体类型
	 * @param accountNumber     科目基础资料字段
	 * @param accountFields     查询科目的字段
	 * @param baseAccountFilter 基于调整标识扩展的科目过滤器
	 * @Description: 解析设置在业务规则上的科目筛选器
	 */
	private static Map<Long,Set<Long>> explainAccountExpr(Set<Long> businessRuleIds, String accountEntity,
														  String accountNumber,String accountFields, QFilter baseAccountFilter) {
		// Produces one entry per rule id. An empty set means the rule has no usable account
		// filter, because its tag is blank or the parsed filter could not be combined. A singleton
		// -1 means the filter matched no accounts, which keeps that case distinct from the empty
		// set. Any other result is the set of matching account ids.
		Map<Long,Set<Long>> resultMap = new HashMap<>(businessRuleIds.size());
		QFilter idFilter = new QFilter("id", "in", businessRuleIds);
		DynamicObjectCollection objCol = QueryServiceHelper.query("pa_businessrule",
				"id,accountfilter_tag", idFilter.toArray());

		Map<Long, QFilter> businessRuleAccountFilterMap = new HashMap<>(businessRuleIds.size());
		if (objCol != null && !objCol.isEmpty()) {
			for (DynamicObject obj : objCol) {
				Long id = obj.getLong("id");
				String accountFilterStr = obj.getString("accountfilter_tag");
				// A blank accountfilter_tag adds no map entry, which becomes the empty set below.
				if (accountFilterStr != null && !accountFilterStr.isEmpty()) {
					//如果有配置科目维度的过滤条件，先用一个QFilter保存
					QFilter accountFilter = getQFilterFromFilterCondition(accountFilterStr, accountEntity, accountNumber);
					// When the stored condition cannot be turned into a filter, the dimension's
					// base filter alone selects the accounts.
					if (accountFilter == null) {
						//解析出的QFilter为空，使用科目维度的过滤条件
						businessRuleAccountFilterMap.put(id, baseAccountFilter);
					} else {
						//解析成功，再结合科目维度的基础过滤条件
						if (baseAccountFilter != null) {
							accountFilter.and(baseAccountFilter);
							businessRuleAccountFilterMap.put(id,accountFilter);
						}
					}
				}
			}
		}
		for (Long ruleId : businessRuleIds) {
			QFilter currentFilter = businessRuleAccountFilterMap.get(ruleId);
			if (currentFilter == null) {
				resultMap.put(ruleId, Collections.emptySet());
				continue;
			}
			// Any query failure is logged and rethrown as a business exception that carries the
			// original message.
			try(DataSet currentAccountDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
					accountEntity, accountFields, currentFilter.toArray(), "id")) {
				if (currentAccountDataSet == null || !currentAccountDataSet.hasNext()) {
					//查询不到科目的话，设置一个-1
					resultMap.put(ruleId, Collections.singleton(-1L));
				} else {
					Set<Long> accountIdSet = new HashSet<>(4);
					while (currentAccountDataSet.hasNext()) {
						Row row = currentAccountDataSet.next();
						accountIdSet.add(row.getLong("id"));
					}
					resultMap.put(ruleId, accountIdSet);
				}
			} catch (Exception exception) {
				logger.error("[FI-PA]ruleExecuteFormPlugin explainAccountExpr error", exception);
				String message = exception.getMessage();
				throw new KDBizException(exception, new ErrorCode("", message), message);
			}
		}
		return resultMap;
	}

	/**
	 * @param filterJson 以json的格式保存的FilterCondition
	 * @param accountEntity  模型所选的科目维度实体类型
	 * @param accountNumber  科目基础资料字段
	 * @return kd.bos.orm.query.QFilter
	 * @Description: 获取filterCondition对应的QFilter
	 */
	public static QFilter getQFilterFromFilterCondition(String filterJson, String accountEntity, String accountNumber) {
		// Returns null when the JSON or the account entity is empty. Stored field names may carry
		// the account field as a path prefix, and that prefix is stripped so names resolve on the
		// account entity itself; for example, with accountNumber "acct", "acct.number" becomes
		// "number".
		if (StringUtils.isEmpty(filterJson) || StringUtils.isEmpty(accountEntity)) {
			return null;
		}
		String prefix = accountNumber + ".";
		//科目在引用下的多核算全局规则会存相关fieldName（全路径）
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson,FilterCondition.class);
		List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
		for (SimpleFilterRow simpleFilterRow : filterRow) {
			String fieldName = simpleFilterRow.getFieldName();
			if (fieldName.startsWith(prefix)) {
				fieldName = fieldName.replaceFirst(prefix, "");
				simpleFilterRow.setFieldName(fieldName);
			}
		}
		FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(accountEntity),
				filterCondition);
		filterBuilder.buildFilter(false);
		return filterBuilder.getQFilter();
	}


	/**
	 * A null rule adds nothing. A rule whose status is not "C", or that is not enabled, has its
	 * current-language name appended with a leading comma. An eligible rule passes the period
	 * check when the current period is in its range list, equals its start or end period, or when
	 * date mode is on. A passing rule adds one entry per stepentry row; a failing rule only
	 * appends its name.
	 */
	private static void buildEntryDtoList(List<ExecutionLogEntryDTO> entryList, Long periodTypeId,
										 Long currentPeriodId, Long businessRuleId, DynamicObject ruleObj,
										 StringBuilder notInPeriodRangeRuleNameBuilder, boolean flag, Map<Long, Boolean> stepRuleSummaryMap) {
		if (ruleObj != null ) {
			String ruleName = ((OrmLocaleValue)ruleObj.get("name")).get(Lang.get().toString());
			if ("C".equals(ruleObj.getString("status")) && EnableStatusEnum.enable.getCodeString().equals(ruleObj.getString("enable"))) {
				Long startPeriodId = (Long)ruleObj.get("startperiod_id");
				Long endPeriodId = (Long)ruleObj.get("endperiod_id");
				// The range list is built only when a period type is known, from the begin date of
				// the rule's start period to the end date of its end period.
				List<Long> periodRangeList = ((periodTypeId != null) ? PALogHelper.getPeriodRangeListByDate(
						periodTypeId, BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period","begindate").getDate("begindate"),
							BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "bd_period","enddate").getDate("enddate")) : null);
				// 判断当前期间是否在业务规则开始期间与结束期间内，包含前后期间
				if ((periodRangeList != null && periodRangeList.contains(currentPeriodId))
						|| startPeriodId.equals(currentPeriodId)
						|| endPeriodId.equals(currentPeriodId)
						|| flag) {
					DynamicObjectCollection dyCol = ruleObj.getDynamicObjectCollection("stepentry");
					// Only "B" steps reference pa_sharerulenew through cardsharemodel_id. Their
					// send rates are keyed by share rule id so each step can look up its own.
					Object[] ruleIdList = dyCol.stream().filter(dy -> "B".equals(dy.getString("cardhandletype"))).

							map(dy -> dy.get("cardsharemodel_id")).toArray(Object[]::new);
					Map<Object, DynamicObject> ruleDyMap = BusinessDataServiceHelper.loadFromCache(ruleIdList, "pa_sharerulenew");
					Map<Long, BigDecimal> sendRateMap = ruleDyMap.values().stream()
							.collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getBigDecimal("sendrate")));


					for (DynamicObject entryObj : dyCol) {
						String handleType = (String) entryObj.get("cardhandletype");
						//获取各个步骤ID
						Long ruleId = PARuleHelper.getRuleIdByHandleType(entryObj, handleType);
						String stepName = (String) entryObj.get("cardstepname");
						// For a rule id with no loaded share rule, sendRate, the send rate type
						// and the index fields all stay null in the entry.
						BigDecimal sendRate = sendRateMap.get(ruleId);

						DynamicObject shareRule = ruleDyMap.get(ruleId);
						SendRateTypeEnum type = null;
						Long fasindex = null;
						String fasindexNumber = null;
						if (shareRule != null) {
							type = SendRateTypeEnum.getSendRateTypeEnum(shareRule.getString("sendratetype"));
							DynamicObject fasindexObj = shareRule.getDynamicObject("fasindexsendrate");
							if (fasindexObj != null) {
								fasindex = (Long) fasindexObj.getPkValue();
								fasindexNumber = fasindexObj.getString("number");
							}
						}
						// The summary flag defaults to true. Only a non-null value from a plan's
						// map overrides it, so single-rule runs, which pass a null map, always use
						// true.
						boolean isSummary = true;
						if (stepRuleSummaryMap != null) {
							Boolean summaryValue = stepRuleSummaryMap.get(ruleId);
							if (summaryValue != null) {
								isSummary = summaryValue;
							}
						}
						entryList.add(new ExecutionLogEntryDTO(handleType, ruleId, stepName, businessRuleId, isSummary, sendRate, type, fasindex, fasindexNumber));
					}
				} else {
					notInPeriodRangeRuleNameBuilder.append(',').append(ruleName);
				}
			} else {
				notInPeriodRangeRuleNameBuilder.append(',').append(ruleName);
			}
		}
	}
	
	/**
	 * @param anaModel 分析模型对象，必须为优先获取
	 * @param necessityDim 维度 必须为优先获取
	 * @return 实体主键
	 * @description 获取基本实体
	 */
	public static String getBaseEntityId(DynamicObject anaModel, String necessityDim) {
		// PERIOD and DATABASE dimensions return the entity number of their dimension source, and
		// ASSISTANTDATA returns a fixed assistant-data entity. Other types give an empty string.
		// Missing inputs or a missing dimension give null.
		if (anaModel == null || necessityDim == null) {
			return null;
		}

		DynamicObject dimension = getDimension(anaModel, necessityDim);
		if (dimension == null) {
			return null;
		}
		DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));

		switch (dimType) {
			case PERIOD:
			case DATABASE:
				return dimension.getDynamicObject("dimensionsource").getString("number");
			case ASSISTANTDATA:
				return "bos_assistantdata_detail";
			default:
				return "";
		}
	}


	/**
	 * @description 查询维度
	 * @param anaModel    分析模型对象，必须为优先获取
	 * @param necessityDim 维度 必须为优先获取
	 * @return
	 */
	public static DynamicObject getDimension(DynamicObject anaModel, String necessityDim) {
		// Uses the first entry whose necessity matches; when none matches, dimId stays 0 and that
		// id is passed to the cache load.
		if (anaModel == null || necessityDim == null) {
			return null;
		}
		DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");

		long dimId = 0L;
		for (DynamicObject dyo : dimEntryCol) {
			if (necessityDim.equals(dyo.getString("necessity_dim"))) {
				dimId = dyo.getLong("dimension_id");
				break;
			}
		}

		return BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension");
	}

	/**
	 * @description 获取数据库类型维度的过滤条件
	 * @param anaModel 分析模型对象，必须为优先获取
	 * @param necessityDim 维度 必须为优先获取
	 * @return
	 */
	public static QFilter getBaseQFilter(DynamicObject anaModel, String necessityDim) {
		// Never returns null. A DATABASE dimension with a type field gives typefield = group_id,
		// and one without a type field gives "1=1". Any other dimension type filters "group" by
		// assistantsource_id.
		QFilter qFilter = QFilter.of("1=1");
		if (anaModel == null || necessityDim == null) {
			return qFilter;
		}
		DynamicObject dimension = getDimension(anaModel, necessityDim);
		if (dimension == null) {
			return qFilter;
		}
		DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));

		if (DimensionTypeEnum.DATABASE == dimType) {
			String typeField = dimension.getString("typefield");
			Object groupId = dimension.get("group_id");
			if (kd.bos.util.StringUtils.isNotEmpty(typeField)) {
				qFilter = new QFilter(typeField, "=", groupId);
			}
		} else {
			Object groupId = dimension.get("assistantsource_id");
			qFilter = new QFilter("group", "=", groupId);
		}

		return qFilter;
	}

	/**
	 * Returns the localized label for the task lock description of each mode; null or any other
	 * mode gives an empty string.
	 */
	public static String buildTaskLockKeyDesc(ExecutionModeEnum executionModeEnum) {
		if (executionModeEnum == null) {
			return "";
		}

		switch (executionModeEnum) {
			case execute:
				return ResManager.loadKDString("业务规则", "PAExecutorHelper_1", "fi-pa-common");
			case adjust:
				return ResManager.loadKDString("数据调整", "PAExecutorHelper_2", "fi-pa-common");
			case writeOff:
				return ResManager.loadKDString("冲销", "PAExecutorHelper_3", "fi-pa-common");
			default:

		}

		return "";
	}
}
