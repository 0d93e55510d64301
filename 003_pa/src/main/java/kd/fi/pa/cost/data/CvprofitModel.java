/*
 * Wraps a loaded analysis model record and exposes its dimension layout to the formula factors.
 * The constructor walks the dimension entries once. It keeps number-to-name pairs in entry order
 * and fills the org, period and account fields from the necessity codes "0", "1" and "2". The
 * summary table name is resolved only on first request and then cached. FindFactor reads the table
 * name, the org and period numbers and the dimension lookups here to build its queries.
 */
package kd.fi.pa.cost.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class CvprofitModel extends DynamicData {

	private static final long serialVersionUID = -3427836709756664553L;

	/**
	 * Keyed by dimension number in entry order; a repeated number keeps its first position but
	 * takes the last name.
	 */
	private final Map<String, String> dimensionsMap;

	/**
	 * Stays null until getEntitynumber succeeds.
	 */
	private String entityname;
	
	/**
	 * Stays empty when no entry carries the matching necessity code, and the getter then returns
	 * that empty string.
	 */
	private String orgFieldNumber = "";

	private String periodFieldNumber = "";

	private String periodEntityName = "";
	
	/**
	 * Group id of the code "1" dimension, or null when there is none.
	 */
	private Object periodtypeID;
	
	private String accountFieldNumber = "";
	
	public CvprofitModel(DynamicObject dynamic) {
		super(dynamic);
		final DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
		this.dimensionsMap = new LinkedHashMap<>();
		for (DynamicObject dimensionEntry : entry) {
			DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
			String number = dimension.getString("number");
			String name = dimension.getString("name");
			this.dimensionsMap.put(number, name);
			String necessity = dimensionEntry.getString("necessity_dim");
			// The three codes are tested independently, so when several entries share a code the
			// last one wins.
			if ("0".equals(necessity)) {
				this.orgFieldNumber = number;
			}
			if ("1".equals(necessity)) {
				this.periodFieldNumber = number;
				this.periodEntityName = dimension.getString("dimensionsource.number");
				this.periodtypeID = dimension.get("group_id");
			}
			if ("2".equals(necessity)) {
				this.accountFieldNumber = number;
			}
		}
	}
	
	/**
	 * A null key is rejected before any load; the record comes from the platform cache.
	 */
	public static CvprofitModel create(Object pkvalue) {
		if (pkvalue == null) {
			throw new KDBizException("model pkvalue is null");
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkvalue,
				"pa_analysismodel");
		return new CvprofitModel(dynamicObject);
	}
	
	public String getEntitynumber() {
		// Nothing is cached on failure, so a missing table raises the error again on every call.
		if (StringUtils.isEmpty(this.entityname)) {
			String summaryEntityNumber = new AnalysisModelTable(dynamic.getLong("id")).buildSummaryEntityNum();
			if (StringUtils.isEmpty(summaryEntityNumber)) {
				throw new KDBizException(
						new ErrorCode("ErrorNotification", ResManager.loadKDString("分析模型数据表不存在或被删除，请前往分析模型页面检查配置。",
								"CvprofitModel_0", "fi-pa-business", new Object[0])), new Object[0]);
			}
			this.entityname = summaryEntityNumber;
		}
		return this.entityname;
	}
	
	public String getOrgNumber() {
		return this.orgFieldNumber;
	}

	public String getPeriodNumber() {
		return this.periodFieldNumber;
	}

	public String getPeriodEntityName() {
		return this.periodEntityName;
	}

	public String getAccountFieldNumber() {
		return this.accountFieldNumber;
	}
	
	public Object getPeriodtypeID() {
		return this.periodtypeID;
	}

	public Map<String, String> getDimensionsMap() {
		return this.dimensionsMap;
	}

	/**
	 * Linear scan comparing primary keys with Objects.equals, so the key must have the same boxed
	 * type; null when no entry matches.
	 */
	public DynamicObject getDimension(Object pkvalue) {
		 DynamicObjectCollection collection = dynamic.getDynamicObjectCollection("dimension_entry");
		for (DynamicObject dynamicObject : collection) {
			final DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
			if (Objects.equals(pkvalue, dimension.getPkValue())) {
				return dimension;
			}
		}
		 return null;
	}
	
	public DynamicObject getDimension(String number) {
		 DynamicObjectCollection collection = dynamic.getDynamicObjectCollection("dimension_entry");
		for (DynamicObject dynamicObject : collection) {
			final DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
			if (Objects.equals(number, dimension.getString("number"))) {
				return dimension;
			}
		}
		 return null;
	}

	/**
	 * Only codes "0" and "1" are excluded, so the code "2" dimension and entries with any other
	 * code stay in; keys come back in a hash set with no order.
	 */
	public Set<Object> getOrdinaryDimensionSet() {
		
		DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
		
		Set<Object> collect = entry.stream().filter(dimensionEntry -> {
			String necessity = dimensionEntry.getString("necessity_dim");
			return !"0".equals(necessity) && !"1".equals(necessity);
		}).map(dynamicObject -> dynamicObject.getDynamicObject("dimension").getPkValue()).collect(Collectors.toSet());
		
		return collect;
	}
	
}
