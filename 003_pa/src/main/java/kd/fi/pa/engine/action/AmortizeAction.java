/*
 * Posts an amortization run for one analysis model, working from the shared AmortizeDataModel,
 * which must be initialised before execute is called. Source entries are grouped by their s_sort
 * number. For each group, sortToSummaryPK finds or creates a summary record. Each group then gets
 * a negated write-off detail row and amortization rows, built either from custom target entries or
 * by splitting each measure across the later periods. sortToSummaryPK must run first, because both
 * row builders link every row to that summary id through execparentbillid. All rows are saved in
 * one call, then control records are requested for each org/period pair, and the summary is
 * refreshed one period at a time in ascending period id order.
 */
package kd.fi.pa.engine.action;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.DimensionValueParser;
import kd.fi.pa.servicehelper.PeriodServiceHelper;
import kd.fi.pa.utils.AmortizeUtils;
import kd.fi.pa.utils.PAUtil;

public class AmortizeAction implements IPaAction {

	private static final Log logger = LogFactory.getLog(AmortizeAction.class);
	/**
	 * Execution log id stamped into every detail row as execlogid.
	 */
	private final Long execLogId;
	/**
	 * Sub-log id stamped into every detail row as subexeclogid.
	 */
	private final Long subExecLogId;
	/**
	 * Supplies the source and target entries, measures, periods and entity names that every helper
	 * reads.
	 */
	private final AmortizeDataModel amortizeModel;

	/**
	 * Stores the two log ids and the model; no validation happens here, execute checks the model.
	 */
	public AmortizeAction(Long logId, Long amorLogId, AmortizeDataModel model) {
		execLogId = logId;
		subExecLogId = amorLogId;
		amortizeModel = model;
	}

	@Override
	public void execute() {
		logger.error("[FI-PA] 进入 AmortizeAction ");
		// A null or uninitialised model stops the run before any query or save is made.
		if (amortizeModel == null || !amortizeModel.isModelInit()) {
			throw new KDBizException("amortizeDataModel is null or not init");
		}
		// Read once here because the per-period summary refresh at the end needs its primary key.
		DynamicObject analysisModel = amortizeModel.getAnalysisModel();
		// 先查询已匹配汇总数据
		Map<String, Object> sortToPK = sortToSummaryPK();
		// 组装来源数据，冲销
		List<DynamicObject> writeOffList = createWriteOffDyn(sortToPK);
		// 组装目标汇总数据的分录，摊销数或者自定义摊销
		List<DynamicObject> amortizationList = null;
		// The custom type takes rows as given from the target entries; any other value splits
		// measures by period.
		String amortizedType = amortizeModel.getAmortizedType();// 摊销类型
		if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedType)) {
			amortizationList = createDynByCustom(sortToPK);
		} else {
			amortizationList = createDynByRatio(sortToPK);
		}
		// With no amortization rows nothing is saved, not even the write-off rows, but summary
		// records that sortToSummaryPK created are already saved.
		if (CollectionUtils.isEmpty(amortizationList)) {
			return;
		}
		// 合并冲销和摊销记录
		List<DynamicObject> combineList = new ArrayList<>(writeOffList.size() + amortizationList.size());
		combineList.addAll(writeOffList);
		combineList.addAll(amortizationList);
		// Write-off and amortization rows go into one save call, so both kinds share the same
		// save.
		Object[] idArr = SaveServiceHelper.save(combineList.toArray(new DynamicObject[0]));
		if (idArr == null || idArr.length <= 0) {
			return;
		}
		// 增加控制记录
		try {
			batchCreateCtrlRecord(combineList);
		} catch (Exception ex) {
			logger.info(String.format("AmortizeAction -- error, when add control record ：%s", ex));
		}
		// 按期间顺序刷新汇总
		String periodNumber = amortizeModel.getPeriodNumber();
		// Rows are grouped by the value of the model's period field, which is a period id.
		Map<Long, List<DynamicObject>> groupByPeriod = combineList.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong(periodNumber)));
		// The TreeMap sorts the groups by period id, so earlier period ids are summarised first,
		// e.g. groups 1002 and 1001 are processed 1001 then 1002.
		Map<Long, List<DynamicObject>> tMap = new TreeMap<>(groupByPeriod);
		for (Map.Entry<Long, List<DynamicObject>> entry : tMap.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			// Each call summarises only one period's rows against the analysis model's primary
			// key.
			IDataSummaryHandler.getInstance().summary(value, (Long) analysisModel.getPkValue());
		}
	}

	/**
	 * 按维度的编码名称，设置明细数据模型对象单个字段属性值
	 *
	 * @param baseDataObj 模型对象，包含所有字段的属性
	 * @param ignoreMeasure 为true时度量值置为0
	 */
	private DynamicObject fillDynObj(List<DynamicObject> rowDataList, DynamicObject baseDataObj, boolean ignoreMeasure) {
		// Measure numbers decide which BigDecimal-typed entries are copied; everything else is
		// treated as a dimension.
		Set<String> meaSet = amortizeModel.getOrdMeasureList().stream().map(Measure::getNumber).collect(Collectors.toSet());
		for (DynamicObject rowDy : rowDataList) {
			// 按字段的编码名称，设置明细数据模型对象单个字段属性值
			String dimNum = rowDy.getString("s_key");
			String dimValueStr = rowDy.getString("s_value");
			IDataEntityProperty prop = baseDataObj.getDataEntityType().getProperties().get(dimNum);
			// Keys with no matching property on the entity are logged and skipped.
			if (prop == null) {
				logger.error("[FI-PA] fillDynObj -- not exist property, prop name : ", dimNum);
				continue;
			}
			String dimValueClassName = rowDy.getString("s_type");
			// A BigDecimal-typed entry is written only when its key is a measure, so a non-measure
			// BigDecimal entry is dropped. With ignoreMeasure true, a measure value such as
			// "120.50" is stored as 0.
			if (dimValueClassName.equals(BigDecimal.class.getName())) {
				if (meaSet.contains(dimNum)) {
					BigDecimal original = BigDecimal.ZERO;
					if (!ignoreMeasure && StringUtils.isNotBlank(dimValueStr)) {
						original = new BigDecimal(dimValueStr);
					}
					prop.setValue(baseDataObj, original);
				}
				continue;
			}
			try {
				Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
				// For basedata properties the matching "_id" field is set to the same converted
				// value as well.
				if (prop instanceof BasedataProp) {
					prop.setValue(baseDataObj, dimValue);
					baseDataObj.set(dimNum + "_id", dimValue);
				} else {
					prop.setValue(baseDataObj, dimValue);
				}
			} catch (Exception e) {
				logger.error("[FI-PA] dim convert type error!", e);
			}
		}
		return baseDataObj;
	}

	/**
	 * 创建待摊销冲销数据对象，冲销金额为负数
	 *
	 * @param sortToPKMapForSource 分录排序对应的汇总PK
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> createWriteOffDyn(final Map<String, Object> sortToPKMapForSource) {
		List<DynamicObject> sourceObjList = new ArrayList<>();
		Set<String> meaSet = amortizeModel.getOrdMeasureList().stream().map(Measure::getNumber).collect(Collectors.toSet());
		// One write-off row is built for each distinct s_sort value, taking all of that group's
		// entries as its fields.
		Map<String, List<DynamicObject>> sourceEntryMap = amortizeModel.getSourceEntryDyCol().stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
		//每个sort的数据集
		for (Map.Entry<String, List<DynamicObject>> entry : sourceEntryMap.entrySet()) {
			String key = entry.getKey();
			List<DynamicObject> rowDataList = entry.getValue();
			if (CollectionUtils.isEmpty(rowDataList)) {
				continue;
			}
			//填充基础数据
			DynamicObject emptyModelObj = createBaseDynamicObject(amortizeModel.getEntityName_d(), DataStatusEnum.OFF_AMORTIZE);
			// Links the row to its summary record; a sort with no summary id gets null here.
			emptyModelObj.set("execparentbillid", sortToPKMapForSource.get(key));
			//采用模型对象属性
			for (DynamicObject rowDy : rowDataList) {
				// 按字段的编码名称，设置明细数据模型对象单个字段属性值
				String dimNum = rowDy.getString("s_key");
				String dimValueStr = rowDy.getString("s_value");
				IDataEntityProperty prop = emptyModelObj.getDataEntityType().getProperties().get(dimNum);
				if (prop == null) {
					logger.error("[FI-PA] createWriteOffObjs -- not exist property, prop name : ", dimNum);
					continue;
				}
				String dimValueClassName = rowDy.getString("s_type");
				// The measure check comes before the type check, so a measure key whose type is
				// not BigDecimal is skipped, while a non-measure BigDecimal key is converted like
				// a dimension.
				if (meaSet.contains(dimNum)) {
					if (dimValueClassName.equals(BigDecimal.class.getName())) {
						BigDecimal original = BigDecimal.ZERO;
						if (StringUtils.isNotBlank(dimValueStr)) {
							original = new BigDecimal(dimValueStr);
						}
						// The write-off cancels the source amount, e.g. "300" is stored as -300
						// and a blank value as 0.
						BigDecimal negated = original.negate();
						prop.setValue(emptyModelObj, negated);
					}
					continue;
				}
				try {
					Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
					if (prop instanceof BasedataProp) {
						prop.setValue(emptyModelObj, dimValue);
						emptyModelObj.set(dimNum + "_id", dimValue);
					} else {
						prop.setValue(emptyModelObj, dimValue);
					}
				} catch (Exception e) {
					logger.error("[FI-PA] dim convert type error!", e);
				}
			}
			sourceObjList.add(emptyModelObj);
		}

		return sourceObjList;
	}

	/**
	 * 自定义摊销数据对象，先按分录数创建多行记录
	 *
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> createDynByCustom(final Map<String, Object> sortToPKMapForSource) {
		List<DynamicObject> targetObjs = new ArrayList<>();
		// Rows are built from target entries grouped by t_sort, one row per group.
		Map<String, List<DynamicObject>> targetEntryMap = amortizeModel.getTargetEntryDyCol().stream()
				.collect(Collectors.groupingBy(dy -> dy.getString("t_sort")));
		for (Map.Entry<String, List<DynamicObject>> entry : targetEntryMap.entrySet()) {
			String key = entry.getKey();
			List<DynamicObject> rowDataList = entry.getValue();
			if (CollectionUtils.isEmpty(rowDataList)) {
				continue;
			}
			String entityName = amortizeModel.getEntityName_d();//获取明细实体名字
			DynamicObject emptyModelObj = createBaseDynamicObject(entityName, DataStatusEnum.AMORTIZE);
			// This value is replaced inside the loop below, so the last entry's t_srcsort decides
			// the final parent id.
			emptyModelObj.set("execparentbillid", sortToPKMapForSource.get(key));//通过序号设置主记录id
			for (DynamicObject rowDy : rowDataList) {
				String dimNum = rowDy.getString("t_key");
				String dimValueStr = rowDy.getString("t_value");
				String srcSort = rowDy.getString("t_srcsort");
				// Runs before the property check, so even an entry with an unknown key changes the
				// parent id.
				emptyModelObj.set("execparentbillid", sortToPKMapForSource.get(srcSort));
				IDataEntityProperty prop = emptyModelObj.getDataEntityType().getProperties().get(dimNum);
				if (prop == null) {
					logger.error("[FI-PA] createCustomObjs -- not exist property, prop name : ", dimNum);
					continue;
				}
				String dimValueClassName = rowDy.getString("t_type");
				// Every value, measures included, is cast and set as given; no sign change or
				// split, and no "_id" field is set for basedata.
				try {
					Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
					prop.setValue(emptyModelObj, dimValue);
				} catch (Exception e) {
					logger.error("[FI-PA] createCustomObjs error, can not cast type.", e);
				}
			}
			targetObjs.add(emptyModelObj);
		}
		return targetObjs;
	}

	/**
	 * 摊销数据对象，按来源数据的每期金额 均摊至 分摊期间
	 *
	 * @param sortToPKMapForSource 汇总基础数据的PK
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> createDynByRatio(final Map<String, Object> sortToPKMapForSource) {
		List<DynamicObject> sourceObjList = new ArrayList<>();
		// Number of parts each nonzero measure is split into; each period j reads part j, so the
		// split must yield at least as many parts as there are periods.
		int amortizedPeriodCount = amortizeModel.getAmortizedPeriodCount();//摊销期间数
		// Periods that actually receive amortization; each one produces its own row for every
		// sort.
		List<DynamicObject> periods = amortizeModel.getAfterPeriods();
		List<Measure> ordMeasureList = amortizeModel.getOrdMeasureList();
		String periodNumber = amortizeModel.getPeriodNumber();
		// Despite its name, this map groups the source entries by s_sort.
		Map<String, List<DynamicObject>> targetEntryMap = amortizeModel.getSourceEntryDyCol().stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
		for (Map.Entry<String, List<DynamicObject>> entry : targetEntryMap.entrySet()) {
			String key = entry.getKey();
			List<DynamicObject> rowDataList = entry.getValue();
			if (CollectionUtils.isEmpty(rowDataList)) {
				continue;
			}
			// periods都是实际摊销的期间
			for (int j = 0; j < periods.size(); j++) {
				DynamicObject p = periods.get(j);
				//创建摊销基础数据对象
				DynamicObject emptyModelObj = createBaseDynamicObject(amortizeModel.getEntityName_d(), DataStatusEnum.AMORTIZE);
				emptyModelObj.set("execparentbillid", sortToPKMapForSource.get(key));
				//遍历字段填充数据对象
				Map<String, List<BigDecimal>> mp = new HashMap<>(ordMeasureList.size());
				for (DynamicObject rowDy : rowDataList) {
					// 按字段的编码名称，设置明细数据模型对象单个字段属性值
					String dimNum = rowDy.getString("s_key");
					String dimValueStr = rowDy.getString("s_value");
					IDataEntityProperty prop = emptyModelObj.getDataEntityType().getProperties().get(dimNum);
					if (prop == null) {
						logger.error("[FI-PA] createObjsByRatio -- not exist property, prop name : ", dimNum);
						continue;
					}
					String dimValueClassName = rowDy.getString("s_type");
					//判断度量
					Optional<Measure> opt = ordMeasureList.stream().filter(m1 -> m1.getNumber().equalsIgnoreCase(dimNum)).findFirst();
					if (opt.isPresent()) {
						if (dimValueClassName.equals(BigDecimal.class.getName())) {
							BigDecimal original = BigDecimal.ZERO;
							if (StringUtils.isNotBlank(dimValueStr)) {
								original = new BigDecimal(dimValueStr);
							}
							if (original.compareTo(BigDecimal.ZERO) != 0) {//0不拆分
								if (!mp.containsKey(dimNum)) {
									Measure m = opt.get();
									// AmortizeUtils.allocateTotal splits the original amount at
									// the measure's precision into amortizedPeriodCount parts;
									// with 3 periods, the row for j = 1 takes the second part.
									List<BigDecimal> totalList = AmortizeUtils.allocateTotal(original,
											m.getPrecision(), amortizedPeriodCount);
									mp.put(dimNum, totalList);
								}
								List<BigDecimal> meaValueByRatio = mp.get(dimNum);
								prop.setValue(emptyModelObj, meaValueByRatio.get(j));
							} else {
								prop.setValue(emptyModelObj, original);
							}
						}
						continue;
					}
					// The source period is replaced by the pk of period p, so each row lands in
					// its own amortization period.
					if (periodNumber.equalsIgnoreCase(dimNum)) {
						prop.setValue(emptyModelObj, p.getPkValue());//设置期间摊销为实际摊销期间
						continue;
					}
					//维度
					try {
						Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
						prop.setValue(emptyModelObj, dimValue);
					} catch (Exception e) {
						logger.error("[FI-PA] CreateEntryEntity error!", e);
					}
				}
				sourceObjList.add(emptyModelObj);
			}
		}
		return sourceObjList;
	}

	private DynamicObject createBaseDynamicObject(String entityName, DataStatusEnum dataStatus) {
		// Creates an empty detail row tagged with the given data status and both log ids; the
		// callers fill in the rest.
		DynamicObject emptyModelObj = BusinessDataServiceHelper.newDynamicObject(entityName);
		emptyModelObj.set("datastatus", dataStatus.getLongCode());
		emptyModelObj.set("execlogid", execLogId);
		emptyModelObj.set("subexeclogid", subExecLogId);
		return emptyModelObj;
	}

	/**
	 * 即已匹配序号的汇总数据对象
	 *
	 * @return Map<String, Object> key -- 序号， value -- 汇总id
	 */
	private Map<String, Object> sortToSummaryPK() {
		DynamicObject analysisModel = amortizeModel.getAnalysisModel();
		// The parser turns a row's dimension values into query filters on the summary entity.
		DimensionValueParser parse = new DimensionValueParser(new AnalysisModelDimension(analysisModel));
		Map<String, List<DynamicObject>> groupBySort = amortizeModel.getSourceEntryDyCol().stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
		Map<String, Object> map = new HashMap<>(groupBySort.size());
		for (Map.Entry<String, List<DynamicObject>> m : groupBySort.entrySet()) {
			String sortNO = m.getKey();//序号
			List<DynamicObject> value = m.getValue();
			DynamicObject emptyModelObj = BusinessDataServiceHelper.newDynamicObject(amortizeModel.getEntityName_s());
			// Marks the record as a collected summary so a newly saved one carries that status.
			emptyModelObj.set("collectstatus", PACollectStatusEnum.COLLECT.getLongCode());
			// Measures are zeroed here, so only the dimension values decide the match, and a newly
			// created summary starts at zero amounts.
			DynamicObject summaryDyn = fillDynObj(value, emptyModelObj, true);
			QFilter[] filters = parse.buildDimQFilter(summaryDyn);
			String entityName_s = amortizeModel.getEntityName_s();//获取汇总实体名字
			// At most one matching key is fetched; if several summaries match, only the first
			// returned is used.
			List<Object> pk = QueryServiceHelper.queryPrimaryKeys("amorizeaction.query", entityName_s, filters, "", 1);
			Object pkId = null;
			if (!pk.isEmpty()) {
				pkId = pk.get(0);
			} else {
				// When no summary matches the dimensions, a new summary record is saved at once
				// and its pk is used.
				Object[] p = SaveServiceHelper.save(new DynamicObject[]{summaryDyn});
				if (p.length == 0) {
					logger.error("[PA] - 没找到汇总记录，并且新建汇总记录失败");
				} else {
					pkId = ((DynamicObject) p[0]).getPkValue();
				}
			}
			// A sort without an id is left out of the map, so the rows for that sort later get a
			// null execparentbillid.
			if (StringUtils.isNotBlank(pkId)) {
				map.put(sortNO, pkId);
			} else {
				logger.error("序号：" + sortNO + " 的汇总数据为空(没有汇总ID)");
			}
		}
		return map;
	}

	/**
	 * @param dynList 增加冲销期间和摊销期间的控制记录
	 */
	private void batchCreateCtrlRecord(List<DynamicObject> dynList) {
		//组织摊销期间键对
		List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(dynList.size());
		// Each row adds its own single-entry org-to-period map, so repeated org/period pairs are
		// passed on as many times as they occur.
		for (DynamicObject dyn : dynList) {
			Map<Long, Long> mp = new HashMap<>(1);
			mp.put(dyn.getLong(amortizeModel.getOrgNumber()), dyn.getLong(amortizeModel.getPeriodNumber()));
			orgAndPeriodList.add(mp);
		}
		logger.info(String.format("AmortizeAction.batchCreateCtrlRecord-- start to add control record, orgAndPeriodList：%s", JSON.toJSONString(orgAndPeriodList)));
		// Sends the system pk, the analysis model pk and the pair list, with "bd_period" as the
		// period entity.
		Object[] idArr = PeriodServiceHelper.batchCreateCtrlRecord(amortizeModel.getSystemDy().getPkValue(), amortizeModel.getAnalysisModel().getPkValue(),
				orgAndPeriodList, "bd_period");
		logger.info(String.format("AmortizeAction.batchCreateCtrlRecord-- end to add control record, ID：%s", JSON.toJSONString(idArr)));
	}

}
