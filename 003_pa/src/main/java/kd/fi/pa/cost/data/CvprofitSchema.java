/*
 * Evaluates a profit schema record whose tree entries each add a value to a named attribute. For
 * every entry with a non-empty attribute, exec takes either its fixed value or the result of the
 * formula parsed from its evaluation tag. It rounds that value to ten places, sums it per
 * attribute, and then adds unit figures divided by sales volume. valid reports which query fields
 * a model-sourced schema still lacks. builSnapshoot packs the query, the schema record and a
 * result into one JSON string.
 */
package kd.fi.pa.cost.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.cost.CvprofitDataSourceTypeEnum;
import kd.fi.pa.cost.formula.Factor;
import kd.fi.pa.cost.formula.Formula;
import kd.fi.pa.utils.PAUtil;

public class CvprofitSchema extends DynamicData {

	private static final long serialVersionUID = -3145143318092287767L;

	public CvprofitSchema(DynamicObject dynamic) {
		super(dynamic);
	}

	public static CvprofitSchema create(Object pkvalue) {
		if (pkvalue == null) {
			throw new KDBizException("schema pkvalue is null");
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkvalue,
				"pa_cvprofitschema");
		return new CvprofitSchema(dynamicObject);
	}

	public Map<String, ?> exec(CvprofitQueryParam param) {
		// Insertion-ordered, so attributes appear in the order first met, followed by the derived
		// unit keys.
		Map<String, BigDecimal> map = new LinkedHashMap<>();
		
		DynamicObjectCollection collection = dynamic.getDynamicObjectCollection("treeentryentity");
		for (int i = 0; i < collection.size(); i++) {
			DynamicObject entry = collection.get(i);
			String attribute = entry.getString("attribute");
			if (StringUtils.isEmpty(attribute)) {
				continue;
			}
			// The source type is read from the schema header, so every entry is handled the same
			// way.
			String datasourcetype = dynamic.getString("datasourcetype");
			if (CvprofitDataSourceTypeEnum.FIXED.eq(datasourcetype)) {
				BigDecimal fixedvalue = entry.getBigDecimal("fixedvalue");
				accumulator(map, attribute, setScale(fixedvalue));
			} else {
				String evaluationTag = entry.getString("evaluation_tag");
				// The zero-based entry index is passed as the row, which Formula.create reports
				// one-based in its errors.
				Factor factor = Formula.create(i, evaluationTag);
				BigDecimal value = factor.calc(param);
				accumulator(map, attribute, setScale(value));
			}
		}
		this.calcAvgValue(map);
		return map;
	}

	private BigDecimal setScale(BigDecimal value) {
		if (value == null) {
			return null;
		}
		return value.setScale(10, RoundingMode.HALF_UP);
	}

	/**
	 * Entries sharing an attribute add up: two "income" entries of 100 and 50 give 150.
	 */
	private void accumulator(Map<String, BigDecimal> map, String attribute, BigDecimal value) {
		BigDecimal orDefault = map.getOrDefault(attribute, BigDecimal.ZERO);
		map.put(attribute, orDefault.add(value));
	}

	/**
	 * Example: income 1000 and sales_volume 200 give unit_price 5.0000000000; with no or zero
	 * sales volume every unit key is set to null. These keys overwrite any entry attribute of the
	 * same name.
	 */
	private void calcAvgValue(Map<String, BigDecimal> map) {
		BigDecimal divisor = map.get("sales_volume");
		map.put("unit_variable_cost", this.safeDivide(map.get("variable_cost"), divisor));
		map.put("unit_variable_expenses", this.safeDivide(map.get("variable_expenses"), divisor));
		map.put("unit_price", this.safeDivide(map.get("income"), divisor));
	}

	private BigDecimal safeDivide(BigDecimal dividend, BigDecimal divisor) {
		// compareTo rather than equals, so a zero of any scale, such as 0.00, counts as zero.
		if (dividend == null || divisor == null || divisor.compareTo(BigDecimal.ZERO) == 0) {
			return null;
		}
		return dividend.divide(divisor, 10, RoundingMode.HALF_UP);
	}

	/**
	 * Returns the names of missing fields, empty when nothing is missing; any source type other
	 * than model or fixed is rejected.
	 */
	public List<String> valid(CvprofitQueryParam param) {
		String datasourcetype = dynamic.getString("datasourcetype");
		if (CvprofitDataSourceTypeEnum.MODEL.eq(datasourcetype)) {
			List<String> list = new ArrayList<>();
			if (CollectionUtils.isEmpty(param.getOrgsetId())) {
				list.add("orgset");
			}
			if (PAUtil.idIsNull(param.getPeriodId())) {
				list.add("period");
			}
			return list;
		} else if (CvprofitDataSourceTypeEnum.FIXED.eq(datasourcetype)) {
			return Collections.emptyList();
		} else {
			throw new KDBizException("not support datasource type");
		}
	}
	
	public String builSnapshoot(CvprofitQueryParam param, String result) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("queryParam", SerializationUtils.toJsonString(param));
		String entityid = dynamic.getDataEntityType().getName();
		map.put("schema_entitytype", entityid);
		// The binder is built from the metadata registered under the record's own entity name, so
		// the serialised form matches its type.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityid);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer serializer = new DcJsonSerializer(binder);
		String serializeToString = serializer.serializeToString(dynamic, null);
		map.put("schema_map", serializeToString);
		map.put("calcResult", result);
		return SerializationUtils.toJsonString(map);
	}
	
	/**
	 * Display names are read through the currency and sales measure unit references, while the two
	 * unit fields are taken as stored.
	 */
	public Map<String, String> getUnitMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("currency", this.getDynamic().getString("currency.name"));
		map.put("amountunit", this.getDynamic().getString("amountunit"));
		map.put("salesmeasureunit", this.getDynamic().getString("salesmeasureunit.name"));
		map.put("salesunit", this.getDynamic().getString("salesunit"));
		return map;
	}
}
