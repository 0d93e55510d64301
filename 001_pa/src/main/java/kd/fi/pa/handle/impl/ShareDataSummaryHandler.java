/*
 * Aggregates business-event detail rows into the summary table of a shared-data analysis model.
 * summary loads the model config and groups the details by a key built from every dimension value.
 * querySummaryData then fetches the existing collectable, actual summary rows whose key matches a
 * group. processSummaryData adds each group's ordinary measures onto the matched row, or onto a
 * new row with a pre-generated ID, and marks the details as used and linked to that row. The three
 * lists are then written, the inserted and updated rows go to ShareDataCalculateMeasureHandler for
 * formula measures, and the return value counts those rows.
 */
package kd.fi.pa.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PATableDataHelper;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.model.impl.PAMeasureModel;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 业务事件汇总聚合策略-共享数据
 */
public class ShareDataSummaryHandler implements IDataSummaryHandler {
	private static final Log logger = LogFactory.getLog(ShareDataSummaryHandler.class);

	@Override
	public Long summary(Collection<DynamicObject> detailList, Long analysisModelId) {
		logger.info("[FI-PA]Business Summary execute start!");
		// Null or empty input, or a null model ID, returns 0 before any config is loaded or
		// anything is written.
		if ((detailList == null || detailList.isEmpty()) || analysisModelId == null) {
			return 0L;
		}
		PAAnalysisModelModel analysisModelModel = getAnalysisModelConfig(analysisModelId);
		List<PADimensionModel> keyFields								= analysisModelModel.getAllDim();												// 分录中的Key字段
		Map<String, List<DynamicObject>> detailDataMap	= new HashMap<>(10);	// 业务事件分录分组数据

		// 以Key字段对分录进行分组 key:value1|value2
		for (DynamicObject detailDy : detailList) {
			// Details whose dimension values give the same key share one list, and each such list
			// becomes one summary row.
			String key = buildRowKey(detailDy, keyFields);
			detailDataMap.computeIfAbsent(key, value -> new ArrayList<>(2)).add(detailDy);
		}

		// Holds only existing rows whose key also occurs in detailDataMap, so a group's key looks
		// up its target row directly.
		Map<String, DynamicObject> summaryDataMap	= querySummaryData(detailDataMap, keyFields, analysisModelModel);		// 要在汇总数据更新的目标数据

		// 汇总部分的集合
		List<DynamicObject> insertSummaryList	= new ArrayList<>(detailDataMap.size());		// 新增的汇总数据
		List<DynamicObject> updateSummaryList	= new ArrayList<>(detailDataMap.size());		// 更新的汇总数据
		List<DynamicObject> updateDetailList		= new ArrayList<>(detailDataMap.size());	// 更新的分录数据

		// 计算汇总数据 insertSummaryList,updateSummaryList有值，updateDetailList处理标识
		processSummaryData(insertSummaryList, updateSummaryList, updateDetailList, summaryDataMap, detailDataMap, analysisModelModel);

		// 更新汇总表相关数据
		PATableDataHelper.insert(insertSummaryList);		// 新增
		PATableDataHelper.update(updateSummaryList);		// 更新
		PATableDataHelper.update(updateDetailList);			// 更新
		// Counts summary rows, not details: 5 details in 2 groups, where one group already has a
		// row, give 1 insert + 1 update = 2.
		int summaryCount = (insertSummaryList.size() + updateSummaryList.size());
		logger.info("[FI-PA]Business Summary execute end!");

		// 更新汇总表相关数据计算公式
		List<DynamicObject> summaryList = new ArrayList<>(insertSummaryList.size() + updateSummaryList.size());
		summaryList.addAll(insertSummaryList);
		summaryList.addAll(updateSummaryList);
		// Formula measures are worked from these in-memory rows, which already carry the new
		// ordinary measure totals.
		ShareDataCalculateMeasureHandler handle = new ShareDataCalculateMeasureHandler();
		handle.calculate(summaryList, analysisModelModel);
		return (long) summaryCount;
	}

	/** 查询汇总数据集合 */
	private Map<String, DynamicObject> querySummaryData(Map<String, List<DynamicObject>> detailDataMap, List<PADimensionModel> keyFields,
			PAAnalysisModelModel analysisModelModel) {
		// 把汇总表模型分组数据的Key字段(含日期及时间字段)当成过滤条件
		Map<String, Set<Object>> filterValueMap = new HashMap<>(keyFields.size());	// Key为字段名，value为过滤值的集合
		for (Entry<String, List<DynamicObject>> entry : detailDataMap.entrySet()) {
			List<DynamicObject> detailDataList = entry.getValue();
			// One detail stands for the whole group, since every detail in it produced the same
			// key.
			DynamicObject detailTemplateDy = detailDataList.get(0);
			for (PADimensionModel dimensionModel : keyFields) {
				String number = dimensionModel.getNumber();
				Object value = detailTemplateDy.get(number);
				// An empty value is replaced with what the stored column holds: a blank space for
				// strings, 0 for integers, null for dates; other types keep the null or empty
				// string.
				if (value == null || "".equals(value)) {
					// 注意 为空时特殊处理
					switch (dimensionModel.getDbType()) {
						case String:
							// 字符型取空格
							value = " ";
							break;
						case Int:
							// 数字型取0
							value = 0L;
							break;
						case Date:
							value = null;
							break;
						default:

					}
				}
				// 如果value值是baseData，那么取baseData的pkValue
				value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
				// Values are collected per dimension across all groups, so each column gets its
				// own IN filter and can match combinations that no group has; the key check below
				// drops those rows.
				filterValueMap.computeIfAbsent(number, dimNumber -> new HashSet<>(10)).add(value);
			}
		}
		List<QFilter> qFilterList = new ArrayList<>(keyFields.size());	// Qfilter过滤条件
		for (Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
			// 这里要注意的是 null的数据处理，in的时候 过滤掉null值，采用is null并加上其他非null值的集合
			Set<Object> valueSet = entry.getValue();
			QFilter valueFilter;
			// An IN list cannot match null, so a set holding null becomes "is null" OR an IN over
			// the other values; {null, 5} gives is null or in (5), and {null} alone gives only is
			// null.
			if (valueSet.contains(null)) {
				valueFilter = new QFilter(entry.getKey(), "is null", null);
				valueSet.remove(null);
				if (!valueSet.isEmpty()) {
					valueFilter = valueFilter.or(entry.getKey(), "in", valueSet);
				}
			} else {
				valueFilter = new QFilter(entry.getKey(), "in", valueSet);
			}
			qFilterList.add(valueFilter);
		}
		// 过滤可归集及实际的数据
		qFilterList.add(new QFilter("collectstatus", "=", Byte.valueOf(PACollectStatusEnum.COLLECT.getCode())));
		qFilterList.add(new QFilter("situationtype", "=", Byte.valueOf(PASituationTypeEnum.ACTUAL.getCode())));

		Map<String, DynamicObject> summaryData	= new HashMap<>(detailDataMap.size());

		String entityNumber					= analysisModelModel.getModelEntity();
		String selectField					= PATableDataHelper.selectField(analysisModelModel,false); // 所有的维度和计量+ID
		DataSet dataSet = QueryServiceHelper.queryDataSet("querySummaryDatatwo", entityNumber, selectField, qFilterList.toArray(new QFilter[0]), null);
		// 组装成需要的key值
		try {
			List<PADimensionModel> dimList						= analysisModelModel.getAllDim();
			List<PAMeasureModel> ordMeasureList				= analysisModelModel.getOrdinaryMeasure();
			for (Row row : dataSet) {
				// Built with the same rule as the detail key, so a row is kept only when its key
				// equals a group key; if two rows share a key, the later one replaces the earlier
				// in the map.
				String key = buildRowKey(row, dimList);
				if (detailDataMap.containsKey(key)) {
					// A fresh object gets the id, the ordinary measures and the dimensions, so
					// processSummaryData can read the old totals and write it back as an update.
					DynamicObject modelData	= BusinessDataServiceHelper.newDynamicObject(analysisModelModel.getModelEntity());
					modelData.set("id", row.get("id"));	// ID主键
					// 计量值
					for (PAMeasureModel measure : ordMeasureList) {
						modelData.set(measure.getNumber(), row.get(measure.getNumber()));
					}
					for (PADimensionModel dimension : dimList) {
						modelData.set(dimension.getNumber(), row.get(dimension.getNumber()));
					}
					summaryData.put(key, modelData);
				}
			}
		}finally {
			if (dataSet != null) dataSet.close();
		}
		return summaryData;
	}

	private void processSummaryData(List<DynamicObject> insertSummaryList, List<DynamicObject> updateSummaryList,
			List<DynamicObject> updateDetailList, Map<String, DynamicObject> summaryDataMap, Map<String, List<DynamicObject>> detailDataMap,
			PAAnalysisModelModel analysisModelModel) {
		String entityNumber									= analysisModelModel.getModelEntity();
		List<PADimensionModel> dimList	= analysisModelModel.getAllDim();
		// 查询分析模型配置的维度并集，目的是筛选维度散列数据
		List<String> modelHashDimensionNumberList	= AnalysisModelHashUtil.queryModelHashDimension(analysisModelModel.getSourceDynamicObject());
		// 判断汇总模型是否包含维度散列字段
		boolean modelContainsDimHash				= AnalysisModelHashUtil.isModelContainsDimHash(entityNumber);
		// 普通计量
		List<PAMeasureModel> measureList		= analysisModelModel.getOrdinaryMeasure();

		int index = 0;
		// One ID per group is generated up front, but index advances only for groups without a
		// row: with 3 groups of which 1 exists, ids[0] and ids[1] are used and ids[2] stays
		// unused.
		long[] ids = DB.genLongIds(entityNumber, detailDataMap.size());	// 预先生成新增汇总数据的ID
		for (Entry<String, List<DynamicObject>> entry : detailDataMap.entrySet()) {
			String key = entry.getKey();	// 汇总数据的key
			List<DynamicObject> detailList = entry.getValue(); // 同一key下的业务分录
			boolean isNew = false;									// 是否新增数据
			// 获取汇总数据
			DynamicObject summaryDy = summaryDataMap.get(key);
			// Slot i holds the group total of measureList.get(i), so the summing loop below and
			// the update loop must walk the measures in the same order.
			BigDecimal[] sumAmount = new BigDecimal[measureList.size()];
			if (summaryDy == null) {
				isNew = true;
				summaryDy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
				summaryDy.set("id", ids[index++]);
			}
			Long summaryId = summaryDy.getLong("id");
			String defaultValue = " ";

			for (DynamicObject detailData : detailList) {
				// i restarts for every detail so it tracks the measure position, not the detail
				// count.
				int i = 0;
				for (PAMeasureModel measure : measureList) {
					BigDecimal amount = detailData.getBigDecimal(measure.getNumber());
					// A null amount counts as zero: amounts 10, null and 5 sum to 15.
					if (amount == null) {
						amount = BigDecimal.ZERO;
					}
					if (sumAmount[i] == null) {
						sumAmount[i] = amount;
					} else {
						sumAmount[i] = sumAmount[i].add(amount);
					}
					i++;
				}
				// 更新业务事件分录状态
				detailData.set("operationstatus", OperationStatusEnum.USED.getIntCode());
				detailData.set("summaryid", summaryId);
				detailData.set("sourceformid", defaultValue);
				updateDetailList.add(detailData);
			}

			// 更新汇总信息
			DynamicObject templateDy = detailList.get(0);

			summaryDy.set("collectstatus", PACollectStatusEnum.COLLECT.getCode());									// 可归集
			summaryDy.set("situationtype", PASituationTypeEnum.ACTUAL.getCode());										// 实际

			for (PADimensionModel dimension : dimList) {
				summaryDy.set(dimension.getNumber(), templateDy.get(dimension.getNumber()));	// 指定维度值
			}
			// 更新计量值
			for (int i = 0; i < measureList.size();i++) {
				String measureField				= measureList.get(i).getNumber();
				// An existing row adds the group total onto its stored value, with null read as
				// zero, so stored 100 plus details 10 and 5 gives 115; a new row starts from zero.
				BigDecimal oldData = isNew
						? BigDecimal.ZERO
						: (summaryDy.getBigDecimal(measureField) == null
								? BigDecimal.ZERO
								: summaryDy.getBigDecimal(measureField));
				BigDecimal newData	= oldData.add(sumAmount[i]);
				summaryDy.set(measureField, newData);
			}
			if (isNew) {
				Date curDate = new Date();
				summaryDy.set("createtime", curDate);
				// The hash is computed after the dimensions are set, and only for new rows on an
				// entity that has the dimhash field.
				if (modelContainsDimHash) {
					summaryDy.set("dimhash",
							AnalysisModelHashUtil.calculateDimHash(summaryDy, modelHashDimensionNumberList));
				}
				insertSummaryList.add(summaryDy);
			} else {
				updateSummaryList.add(summaryDy);
			}
		}
	}

	/**
	 * 生成行数据的映射Key值，空值跳过
	 */
	private String buildRowKey(DynamicObject data, List<PADimensionModel> keyFields) {
		// Empty values are left out and '|' separates the rest: "A", empty, "B" give "A|B", with
		// the trailing separator cut off.
		StringBuilder sb = new StringBuilder();
		for (PADimensionModel dim : keyFields) {
			String field = dim.getNumber();
			Object value = data.get(field);
			String valueStr = dim.valueToString(value);
			if (StringUtils.isEmpty(valueStr)) continue;
			sb.append(valueStr).append('|');
		}
		// If every dimension value is empty, sb is empty and the key is an empty string.
		return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
	}

	/**
	 * 生成行数据的映射Key值
	 */
	private String buildRowKey(Row row, List<PADimensionModel> keyFields) {
		// Uses the same rule as the DynamicObject version, so keys from query rows and keys from
		// details compare equal.
		StringBuilder sb = new StringBuilder();
		for (PADimensionModel dim : keyFields) {
			Object value = row.get(dim.getNumber());
			String valueStr = dim.valueToString(value);
			if (StringUtils.isEmpty(valueStr)) continue;
			sb.append(valueStr).append('|');
		}
		return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
	}

	/**
	 * 加载分析模型配置
	 */
	private PAAnalysisModelModel getAnalysisModelConfig(Long analysisModelId) {
		// The model is loaded by ID and converted into a PAAnalysisModelModel, with true passed to
		// the conversion.
		DynamicObject analysisModel	= PAAnalysisModelHelper.loadAnalysisModel(analysisModelId);
		PAAnalysisModelModel analysisModelModel = new PAAnalysisModelModel();
		analysisModelModel.loadFromDynamicObject(analysisModel, true);
		return analysisModelModel;
	}
}
