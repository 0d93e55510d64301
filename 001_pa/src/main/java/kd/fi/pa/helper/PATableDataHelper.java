/*
 * Reads and writes rows of analysis-model tables. It builds a model's field list, loads records,
 * and saves them in batches of at most 1000 by insert or update. It maps summary ids to their
 * detail ids, finds summary ids from detail ids, and deletes rows that match filters by primary
 * key. Every query method closes its DataSet before returning, so no open DataSet reaches the
 * caller. All methods are static and keep no state between calls.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.ModelTableSummaryDetailMappingDTO;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.model.impl.PAMeasureModel;

/**
 *  fi-pa 查询表数据的帮助类
 */
public class PATableDataHelper {

	/**
	 * 构建模型的查询字段字符串
	 *
	 * @param analysisModelMode 模型
	 * @return 查询语句
	 */
	public static String selectField(PAAnalysisModelModel analysisModelMode, boolean needCal){
		// Fields are ordered id, every dimension, the ordinary measures, then the calculated
		// measures. Calculated measures are added only when needCal is set and their list is
		// non-null. For example, dimensions a and b with measure m give "id,a,b,m".
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		for(PADimensionModel dimensionModel : analysisModelMode.getAllDim()){
			sb.append(",").append(dimensionModel.getNumber());
		}
		for(PAMeasureModel measureModel : analysisModelMode.getOrdinaryMeasure()){
			sb.append(",").append(measureModel.getNumber());
		}
		if (needCal&&analysisModelMode.getCalMeasure()!=null){
			for(PAMeasureModel measureModel : analysisModelMode.getCalMeasure()){
				sb.append(",").append(measureModel.getNumber());
			}
		}

		return sb.toString();
	}

	/**
	 * 查询数据
	 *
	 * @param entityNumber 表标识号
	 * @param measureField 字段字符串
	 * @param filter 查询条件
	 * @return 数据列表
	 */
	public static DynamicObject[] load(String entityNumber, String measureField, QFilter filter) {
		// Prepends id to the caller's field list so each loaded record carries its primary key,
		// and wraps the single filter in a one-element array.
		return BusinessDataServiceHelper.load(entityNumber, "id," + measureField, new QFilter[]{filter});
	}

	/**
	 * Same as the single-filter overload, but the caller's filter array is passed through as
	 * given.
	 */
	public static DynamicObject[] load(String entityNumber, String measureField, QFilter[] filter) {
		return BusinessDataServiceHelper.load(entityNumber, "id," + measureField, filter);
	}

	/**
	 * 保存数据
	 * @param dataList 数据列表
	 * @param isInsert 是否是新增
	 */
	public static void save(Collection<DynamicObject> dataList, boolean isInsert) {
		// Null or empty input returns without writing. Otherwise the entity type is taken from the
		// first element, and every element is written as that one type.
		if (dataList == null || dataList.isEmpty()) {
			return;
		}
		int row = 0;
		// Fixed buffer of 1000 slots; each time it fills it is written out and replaced by a new
		// array. For example, 2500 items go out as 1000, 1000 and 500.
		DynamicObject[] dynamicObjects = new DynamicObject[1000];
		IDataEntityType dt = dataList.iterator().next().getDataEntityType();
		for (DynamicObject data : dataList) {
			dynamicObjects[row++] = data;
			if (row == dynamicObjects.length) {
				if (isInsert) {
					BusinessDataWriter.save(dt, dynamicObjects);
				} else {
					BusinessDataWriter.update(dt, dynamicObjects);
				}
				dynamicObjects = new DynamicObject[1000];
				row = 0;
			}
		}
		if (row > 0) {
			if (isInsert) {
				// The remainder is copied into an array of exactly row length, so no empty slots
				// from the buffer are passed to the writer.
				BusinessDataWriter.save(dt, Arrays.copyOf(dynamicObjects, row));
			} else {
				BusinessDataWriter.update(dt, Arrays.copyOf(dynamicObjects, row));
			}
		}
	}

	/**
	 * 新增数据
	 * @param dataList 数据列表
	 */
	public static void insert(Collection<DynamicObject> dataList) {
		PATableDataHelper.save(dataList, true);
	}

	/**
	 * 更新数据
	 * @param dataList 数据列表
	 */
	public static void update(Collection<DynamicObject> dataList) {
		PATableDataHelper.save(dataList, false);
	}

	/**
	 * 查询表pa_xxx_t与 pa_xxx_s模型中存在映射关系的DTO集合
	 * @param detailModelEntityNumber pa_xxx_t实体编码
	 * @param throwException 是否抛出异常: 未检索到映射关系
	 * @param summaryIds 表pa_xxx_s中记录的id集合
	 * @return 汇总-明细映射关系
	 */
	public static List<ModelTableSummaryDetailMappingDTO> queryModelTableSummaryDetailMappings(String detailModelEntityNumber, boolean throwException, Long... summaryIds) {
		// A blank entity number or an empty id list is rejected before any query. An empty result
		// is an error only when throwException is set.
		if (StringUtils.isEmpty(detailModelEntityNumber)) {
			throw new KDBizException(ResManager.loadKDString("指定的分析模型不合法", "PATableDataHelper_2",
					"fi-pa-common", new Object[0]));
		}
		if (summaryIds == null || summaryIds.length <= 0) {
			throw new KDBizException(ResManager.loadKDString("未找到指定数据的汇总-明细记录。", "PATableDataHelper_4",
					"fi-pa-common", new Object[0]));
		}
		List<ModelTableSummaryDetailMappingDTO> modelTableSummaryDetailMappingDTOS = new ArrayList<>(summaryIds.length);
		// 查询汇总明细列表
		// 表pa_xxx_t中一个summaryid对应多个detailids
		QFilter[] sumIdFilters = new QFilter[]{new QFilter("summaryid", "in", summaryIds)};
		// Sorting by summaryid puts all rows of one summary next to each other, which the grouping
		// loop relies on. Within each group, createtime desc puts the newest detail id first.
		DataSet detailsDataSet = QueryServiceHelper.queryDataSet("PATableDataHelper.queryModelTableSummaryDetailMappings", detailModelEntityNumber,
				"id,summaryid,createtime",
				sumIdFilters, "summaryid,createtime desc");
		try {
			if (detailsDataSet != null) {
				Long preSumId = 0L;
				ModelTableSummaryDetailMappingDTO modelTableSummaryDetailMappingDTO = new ModelTableSummaryDetailMappingDTO();
				// 按summaryid分组收集明细id
				for (Row row : detailsDataSet) {
					Long curSumId = row.getLong("summaryid");
					// A change of summaryid starts a new DTO and adds it to the result; following
					// rows with the same id append their detail id to it. For example, rows
					// (5,a),(5,b),(7,c) give 5:[a,b] and 7:[c].
					if (!curSumId.equals(preSumId)) {
						preSumId = curSumId;
						modelTableSummaryDetailMappingDTO = new ModelTableSummaryDetailMappingDTO();
						modelTableSummaryDetailMappingDTO.setSummaryId(curSumId);
						modelTableSummaryDetailMappingDTOS.add(modelTableSummaryDetailMappingDTO);
					}
					modelTableSummaryDetailMappingDTO.addDetailId(row.getLong("id"));
				}
			}
		} finally {
			// Closed in finally so the DataSet is released even when reading a row throws.
			if (detailsDataSet != null) {
				detailsDataSet.close();
			}
		}
		if (CollectionUtils.isEmpty(modelTableSummaryDetailMappingDTOS) && throwException) {
			throw new KDBizException(ResManager.loadKDString("未找到指定数据的汇总-明细记录。", "PATableDataHelper_4",
					"fi-pa-common", new Object[0]));
		}
		return modelTableSummaryDetailMappingDTOS;
	}

	/**
	 * 通过pa_xxx_t中的id 查询对应的summaryids
	 * @param detailModelEntityNumber pa_xxx_t 实体的编号
	 * @param details pa_xxx_t中的id
	 * @return summaryid
	 */
	public static List<Long> querySummaryIdByDetails(String detailModelEntityNumber, Long... details) {
		// A blank entity number or no ids returns an empty list instead of throwing.
		if (StringUtils.isEmpty(detailModelEntityNumber) || details == null || details.length == 0) {
			return new ArrayList<>(0);
		}
		// A set drops duplicates, since many detail rows can share one summaryid. The returned
		// order follows the HashSet, not the query.
		Set<Long> summaryIds = new HashSet<>(details.length);
		DataSet detailDataSet = QueryServiceHelper.queryDataSet("PATableDataHelper.querySummaryIdByDetails",
				detailModelEntityNumber,
				"summaryid",
				new QFilter[]{new QFilter("id", "in", details)},
				null);
		try {
			if (detailDataSet != null) {
				Long summaryId;
				Iterator<Row> rowIterator = detailDataSet.iterator();
				while (rowIterator.hasNext()) {
					summaryId = rowIterator.next().getLong("summaryid");
					summaryIds.add(summaryId);
				}
			}
		} finally {
			if (detailDataSet != null) {
				detailDataSet.close();
			}
		}
		return new ArrayList<>(summaryIds);
	}

	/**
	 * Queries the primary keys that match the filters, deletes those records by key and returns
	 * the keys. Any failure while querying or deleting is rethrown as a KDBizException carrying
	 * the original message. recordSaveFormToCache runs only after a successful delete.
	 */
	public static List<Object> delete(String entityName, QFilter[] qFilters)
    {
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        String pkProperty = dt.getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>(50);
        // The query name includes the entity name. Try-with-resources closes the DataSet before
        // the catch block runs.
        try(DataSet ds = QueryServiceHelper.queryDataSet("fi.pa.PATableDataHelper" + entityName, entityName, pkProperty, qFilters, null))
        {
            for (Iterator<?> iter = ds.iterator(); iter.hasNext(); )
            {
                // Column 0 is the primary key, the only field selected.
                pks.add(((Row)iter.next()).get(0));
            }


            DeleteServiceHelper.delete(dt, pks.toArray());
        }
        catch (Exception ex)
        {
            throw new KDBizException("delete erro" + ex.getMessage());
        }
        RecordSaveFormServiceHelper.recordSaveFormToCache(entityName);
        return pks;
    }
}
