/*
 * Turns parts of an allocation rule's configuration into query inputs.
 * getAllocationRuleAccountFilter picks the send entries that target the model's account dimension
 * and ANDs one filter per entry. The two parse methods pull dimension numbers out of entry
 * collections. Every method is static and keeps no state.
 */
package kd.fi.pa.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

public final class PAAllocateRuleHelper {
	private PAAllocateRuleHelper() {
	}

	/**
	 * 获取分配规则的科目过滤条件
	 * 
	 * @param allocationRuleDy 分配规则
	 * @param analysisModelDimension 分析模型维度
	 * @return 科目过滤条件，无科目维度或未配置科目时返回null
	 */
	public static QFilter getAllocationRuleAccountFilter(DynamicObject allocationRuleDy,
			AnalysisModelDimension analysisModelDimension) {
		Dimension accountDim = analysisModelDimension.getAccountDim();
		if (accountDim == null) {
			return null;
		}

		String accountDimNumber = accountDim.getNumber();
		// 从分配规则的发送分录中找到科目维度的配置
		List<DynamicObject> accountDyList = new ArrayList<>();
		DynamicObjectCollection sendEntryDyCol = allocationRuleDy.getDynamicObjectCollection("sendentryentity");
		for (DynamicObject sendDy : sendEntryDyCol) {
			// More than one entry can match the account dimension, and each match is kept so that
			// it becomes its own condition.
			String number = sendDy.getDynamicObject("senddimension").getString("number");
			// 获取对应分析模型维度的配置
			if (StringUtils.equals(accountDimNumber, number)) {
				accountDyList.add(sendDy);
			}
		}
		if (accountDyList.isEmpty()) {
			// 没有配置科目的过滤条件
			return null;
		}

		// 1=1 is a neutral starting point onto which each entry's filter is ANDed. With two
		// matching entries f1 and f2 the result is 1=1 AND f1 AND f2, so a row has to satisfy
		// both.
		QFilter accountFilter = QFilter.of("1=1");
		// 获取科目过滤条件
		for (DynamicObject accountDy : accountDyList) {
			String type = accountDy.getString("senddimtype");
			String number = accountDy.getDynamicObject("senddimension").getString("number");
			String sendCondition = accountDy.getString("combofield");
			String idStr = accountDy.getString("dimensionid");
			String valueStr = accountDy.getString("dimensionvalue");
			String text = accountDy.getString("dimensiontext_tag");
			String baseEntityId = accountDy.getString("sendmatename");
			Dimension dimension = analysisModelDimension.getDimensionMap().get(number);
			// For base-data dimensions, the entity to filter on is the dimension's source entity,
			// and it replaces the value taken from sendmatename.
			if (dimension != null && dimension.getDimensionType().isDataBaseType()) {
				// 基础数据类型的维度使用维度的来源实体
				baseEntityId = dimension.getSrcEntityNum();
			}
			String value = "";
			FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
			// Only IN and NOT_IN build a value from the entry's type, text, id and value fields.
			// Every other condition passes an empty value to getDimQFilter.
			if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
				value = ModelUtil.getDimValue(type, text, idStr, valueStr);
			}
			QFilter dimQFilter = ModelUtil.getDimQFilter(type, "id", baseEntityId, sendCondition, value);
			accountFilter.and(dimQFilter);
		}
		return accountFilter;
	}

	public static List<String> parseRelatedGroupDimNums(DynamicObjectCollection relatedGroupDimEntry) {
		if (relatedGroupDimEntry == null) {
			// A null collection gives an empty list rather than null, so callers can loop over the
			// result without a check.
			return new ArrayList<>(0);
		}
		return relatedGroupDimEntry.stream().map(dy -> dy.getDynamicObject("fbasedataid").getString("number"))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	public static List<String> getReceiveDimNums(DynamicObjectCollection receiveDimEntry) {
		if (receiveDimEntry == null) {
			return new ArrayList<>();
		}
		// Reads the nested receivedimension.number property of each row and keeps the order and
		// any duplicates of the entry collection.
		return receiveDimEntry.stream().map(dy -> dy.getString("receivedimension.number")).collect(Collectors.toList());
	}
}
