/*
 * Reverses an amortization run. It rebuilds the amortize model's source rows as write-off records,
 * adds negated amortization records, saves both in one call, then feeds them period by period to
 * the data summary handler. execute drives the flow. createWriteOffObjs copies source rows
 * unchanged, while createObjsByCustom (custom type) or createObjsByRatio (any other type) produces
 * the negated side. Every record comes from createDynamicObject, so each carries the undo-amortize
 * status and the two log ids given to the constructor.
 */
package kd.fi.pa.engine.action;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.DimensionValueParser;
import kd.fi.pa.utils.AmortizeUtils;
import kd.fi.pa.utils.PAUtil;

/**
 * 撤消摊销行为
 * 
 */
public class UndoAmortizeAction implements IPaAction {
	
	private static final Log logger = LogFactory.getLog(UndoAmortizeAction.class);
	
	private Long parentId;
	/**
	 * Stamped by createDynamicObject onto every record built here as execlogid; the next field
	 * goes to subexeclogid.
	 */
	private final Long execLogId;
	private final Long subExecLogId;
	/**
	 * Supplies the entity name, source and target entry rows, amortize type, periods and measures;
	 * it must be non-null and initialized, or execute throws.
	 */
	private final AmortizeDataModel amortizeModel;
	
	public UndoAmortizeAction(Long logId, Long amorLogId, AmortizeDataModel model) {
		this.execLogId = logId;
		this.subExecLogId = amorLogId;
		this.amortizeModel = model;
	}

	@Override
	public void execute() {
		logger.error("[FI-PA] 进入 UndoAmortizeAction ");
		//1. 模型初始化的
		if(this.amortizeModel != null && this.amortizeModel.isModelInit()) {
			//构造数据处理工具类
			DynamicObject analysisModel = this.amortizeModel.getAnalysisModel();
			DimensionValueParser dimParse = new DimensionValueParser(new AnalysisModelDimension(analysisModel));
			//2. 创建冲销数据
			List<DynamicObject> writeOffList = createWriteOffObjs(dimParse);
			List<DynamicObject> amortizationList = null;
			//3. 创建摊销数据
			String amortizedType = this.amortizeModel.getAmortizedType();
			// Only the CUSTOM code selects the target-entry path; any other value falls to the
			// ratio split over the later periods.
			if(StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedType)) {
				//自定义摊销
				amortizationList = this.createObjsByCustom(dimParse);
			}else {
				amortizationList = this.createObjsByRatio(dimParse);
			}
			// An empty amortization list ends the run before saving, so the write-off records
			// built above are discarded as well.
			if(CollectionUtils.isEmpty(amortizationList)) {
				return;
			}
			// Write-offs come first in the combined list, followed by the amortization records.
			List<DynamicObject> combineList = new ArrayList<>(writeOffList.size() + amortizationList.size());
			combineList.addAll(writeOffList);
			combineList.addAll(amortizationList);
			//4. 保存数据
			Object[] idArr = SaveServiceHelper.save(combineList.toArray( new DynamicObject[0]));
			if(idArr != null && idArr.length > 0) {
				// 按会计期间分组，并按期间顺序汇总
				String periodNumber = this.amortizeModel.getPeriodNumber();
				// Records are grouped by the long value of the model's period field, and the
				// TreeMap orders the groups by ascending key, so groups keyed 102 and 101 are
				// summarized as 101, then 102.
				Map<Long, List<DynamicObject>> groupByPeriod = combineList.stream().collect(Collectors.groupingBy(dy -> dy.getLong(periodNumber)));
				Map<Long, List<DynamicObject>> tMap = new TreeMap<Long, List<DynamicObject>>(groupByPeriod);
				for(Map.Entry<Long, List<DynamicObject>> entry : tMap.entrySet()) {
					List<DynamicObject> value = entry.getValue();
					// 5. 数据处理
					IDataSummaryHandler.getInstance().summary(value, (Long) analysisModel.getPkValue());
				}
			}
		}else {
			// A null or uninitialized model builds and saves nothing.
			throw new KDBizException("amortizeDataModel is null or not init");
		}
	}
	
	/**
	 * 根据原始行同sort的值，创建冲销数据
	 * @param dimParse
	 * @return
	 */
	private List<DynamicObject> createWriteOffObjs(DimensionValueParser dimParse) {
		List<DynamicObject> sourceObjs = new ArrayList<>();
		String entityName = this.amortizeModel.getEntityName_d();
		// Entry rows are single cells; grouping by s_sort gathers the cells of one logical source
		// row, each naming a property (s_key), its text value (s_value) and its Java type name
		// (s_type).
		Map<String, List<DynamicObject>> targetEntryMap = this.amortizeModel.getSourceEntryDyCol().stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
		// 每个 行对象，可以粗略认为 相当于 checkTreeModel里的 某个 Set<BasePointVO>
		int entryRowCount = targetEntryMap.size();
		// Only sort keys "1" up to the group count are looked up: with sorts "1" and "2" both rows
		// are built, but with "1" and "3" the count is 2 and "3" is never read.
		for(int i=0; i<entryRowCount; i++) {
			String seq = String.valueOf(i+1);
			List<DynamicObject> rowDataList = targetEntryMap.get(seq);
			if(rowDataList != null && !rowDataList.isEmpty()) {
				DynamicObject emptyModelObj = this.createDynamicObject(entityName, DataStatusEnum.UNDO_AMORTIZE);
				//填充维度值
				for(DynamicObject rowDy : rowDataList) {
					String dimNum = rowDy.getString("s_key");
					String dimValueStr = rowDy.getString("s_value");
					// A cell whose key is not a property of the entity is logged and skipped; the
					// record is still added.
					IDataEntityProperty prop = emptyModelObj.getDataEntityType().getProperties().get(dimNum);
					if(prop != null) {
						String dimValueClassName = rowDy.getString("s_type");
						try {
							// Numeric cells keep their original sign here, and blank ones become
							// zero.
							if(dimValueClassName.equals(BigDecimal.class.getName())) {
								if(StringUtils.isNotBlank(dimValueStr)) {
									Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
									BigDecimal original = new BigDecimal(String.valueOf(dimValue));
									prop.setValue(emptyModelObj, original);
								}else {
									prop.setValue(emptyModelObj, BigDecimal.ZERO);
								}
							}else {
								Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
								prop.setValue(emptyModelObj, dimValue);
							}
						} catch (Exception e) {
							// A failed conversion only logs; the property keeps its default and
							// the record is still saved.
							logger.error("[FI-PA] dim convert type error!", e);
						}
					}else {
						logger.error("[FI-PA] createWriteOffObjs -- not exist property, prop name : ", dimNum);
					}
				}
				sourceObjs.add(emptyModelObj);
			}
			
		}
		
		return sourceObjs;
	}
	
	/**
	 * 根据自定义比摊生成数据对象
	 * @param dimParse
	 * @return
	 */
	private List<DynamicObject> createObjsByCustom(DimensionValueParser dimParse) {
		List<DynamicObject> targetObjs = new ArrayList<>();
		String entityName = this.amortizeModel.getEntityName_d();
		// Custom amortization reads the target entry rows, grouped by t_sort, with the same cell
		// layout under t_ names.
		Map<String, List<DynamicObject>> targetEntryMap = this.amortizeModel.getTargetEntryDyCol().stream().collect(Collectors.groupingBy(dy -> dy.getString("t_sort")));
		// 每个 行对象，可以粗略认为 相当于 checkTreeModel里的 某个 Set<BasePointVO>
		int entryRowCount = targetEntryMap.size();
		for(int i=0; i<entryRowCount; i++) {
			// 行号不连续时，缺失的行直接跳过
			String seq = String.valueOf(i+1);
			List<DynamicObject> rowDataList = targetEntryMap.get(seq);
			if(rowDataList != null && !rowDataList.isEmpty()) {
				DynamicObject emptyModelObj = this.createDynamicObject(entityName, DataStatusEnum.UNDO_AMORTIZE);
				//填充维度值
				for(DynamicObject rowDy : rowDataList) {
					String dimNum = rowDy.getString("t_key");
					String dimValueStr = rowDy.getString("t_value");
					IDataEntityProperty prop = emptyModelObj.getDataEntityType().getProperties().get(dimNum);
					if(prop != null) {
						String dimValueClassName = rowDy.getString("t_type");
						try {
							if(dimValueClassName.equals(BigDecimal.class.getName())) {
								if(StringUtils.isNotBlank(dimValueStr)) {
									Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
									// 数值取反
									BigDecimal original = new BigDecimal(String.valueOf(dimValue));
									// Each custom amount is negated, so a stored 250.00 is written
									// as -250.00.
									BigDecimal negated = original.negate();
									prop.setValue(emptyModelObj, negated);
								}else {
									prop.setValue(emptyModelObj, BigDecimal.ZERO);
								}
							}else {
								Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
								prop.setValue(emptyModelObj, dimValue);
							}
						} catch (Exception e) {
							logger.error("[FI-PA] createCustomObjs error, can not cast type.", e);
						}
					}else {
						logger.error("[FI-PA] createCustomObjs -- not exist property, prop name : ", dimNum);
					}
				}
				targetObjs.add(emptyModelObj);
			}
		}
		
		
		return targetObjs;
	}
	
	/**
	 * 根据比摊生成数据对象
	 * @param dimParse
	 * @return
	 */
	private List<DynamicObject> createObjsByRatio(DimensionValueParser dimParse) {
		List<DynamicObject> sourceObjs = new ArrayList<>();
		// Number of periods the total is split across, passed to AmortizeUtils.allocateTotal.
		int amortizedPeriodCount = this.amortizeModel.getAmortizedPeriodCount();
		String entityName = this.amortizeModel.getEntityName_d();
		
		// One record is produced per source row per period in this list, so 2 rows and 3 periods
		// give 6 records.
		List<DynamicObject> periods = this.amortizeModel.getAfterPeriods();
		List<Measure> ordMeasureList = this.amortizeModel.getOrdMeasureList();
		String periodNumber = this.amortizeModel.getPeriodNumber();
		Map<String, List<DynamicObject>> targetEntryMap = this.amortizeModel.getSourceEntryDyCol().stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
		//【通用】创建 结果集--每一行 对应着 每一个 会计期间
		
		// 每个 行对象，可以粗略认为 相当于 checkTreeModel里的 某个 Set<BasePointVO>
		int entryRowCount = targetEntryMap.size();
		for(int i=0; i<entryRowCount; i++) {
			String seq = String.valueOf(i+1);
			List<DynamicObject> rowDataList = targetEntryMap.get(seq);
			if(rowDataList != null && !rowDataList.isEmpty()) {
				
				//总结多维分类 的 金额分配
				for(int j=0; j< periods.size(); j++) {
					//每一个会计期间，创建一个数据实体，并填充该 会计期间 的维度内容
					
					DynamicObject p = periods.get(j);
					DynamicObject emptyModelObj = this.createDynamicObject(entityName, DataStatusEnum.UNDO_AMORTIZE);
					
					//填充维度值
					Map<String, List<BigDecimal>> mp = new HashMap<>(ordMeasureList.size());
					for(DynamicObject rowDy : rowDataList) {
						String dimNum = rowDy.getString("s_key");
						String dimValueStr = rowDy.getString("s_value");
						IDataEntityProperty prop = emptyModelObj.getDataEntityType().getProperties().get(dimNum);
						if(prop != null) {
							String dimValueClassName = rowDy.getString("s_type");
							// Measures are matched to the cell key ignoring case.
							Optional<Measure> opt = ordMeasureList.stream().filter(m1 -> m1.getNumber().equalsIgnoreCase(dimNum)).findFirst();
							// 属于 指标列--- 数值取反【假如某个核算项目 既是 维度 又是指标，那就有bug】
							if(opt.isPresent()) {
								// A measure cell whose type is not BigDecimal leaves the property
								// unset.
								if(dimValueClassName.equals(BigDecimal.class.getName())) {
									if(StringUtils.isNotBlank(dimValueStr)) {
										if(!mp.containsKey(dimNum)) {
											BigDecimal original = new BigDecimal(dimValueStr);
											Measure m = opt.get();
											// The full amount is split by the measure's precision
											// over amortizedPeriodCount. With three shares, period
											// j=1 receives the second share, negated.
											List<BigDecimal> totalList = AmortizeUtils.allocateTotal(original, m.getPrecision(), amortizedPeriodCount);
											mp.put(dimNum, totalList);
										}
										List<BigDecimal> meaValueByRatio = mp.get(dimNum);
										BigDecimal negated = meaValueByRatio.get(j).negate();
										prop.setValue(emptyModelObj, negated);
									}else {
										prop.setValue(emptyModelObj, BigDecimal.ZERO);
									}
									
								}
							}else {
								// 属于 会计期间列
								if (periodNumber.equalsIgnoreCase(dimNum)) {
									// The period column takes this iteration's period id instead
									// of the stored value, spreading the negated shares over the
									// later periods.
									prop.setValue(emptyModelObj, p.getPkValue());
								}else {
									// 其他维度列
									try {
										Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
										prop.setValue(emptyModelObj, dimValue);
									} catch (Exception e) {
										logger.error("[FI-PA] CreateEntryEntity error!", e);
									}
								}
							}
							
						}else {
							logger.error("[FI-PA] createWriteOffObjs -- not exist property, prop name : ", dimNum);
						}
					}
					sourceObjs.add(emptyModelObj);
				}
			}
		}
		
		return sourceObjs;
	}
	
	/**
	 * 给 动态实体填充 非待定维度值
	 * @param rowDataList 动态实体的 记录集、
	 * @param baseDataObj 待定动态实体
	 * @param ignoreMeasure 是否忽略指标类别，如果是true，则不设置指标值
	 * @return
	 */
	private DynamicObject fillDynObj(List<DynamicObject> rowDataList, DynamicObject baseDataObj, boolean ignoreMeasure) {
		// Measure numbers are compared case-sensitively here, unlike the case-insensitive match in
		// createObjsByRatio.
		Set<String> meaSet = this.amortizeModel.getOrdMeasureList().stream().map(Measure::getNumber).collect(Collectors.toSet());
		for(DynamicObject rowDy : rowDataList) {
			String dimNum = rowDy.getString("s_key");
			String dimValueStr = rowDy.getString("s_value");
			IDataEntityProperty prop = baseDataObj.getDataEntityType().getProperties().get(dimNum);
			if(prop != null) {
				// 属于 指标列：忽略指标时置为0，否则取原值
				String dimValueClassName = rowDy.getString("s_type");
				// BigDecimal cells are written only when they are measures: zero when
				// ignoreMeasure is true or the value is blank, otherwise the parsed amount.
				// Non-measure BigDecimal cells are left untouched.
				if(dimValueClassName.equals(BigDecimal.class.getName())) {
					if(meaSet.contains(dimNum)) {
						BigDecimal original = BigDecimal.ZERO;
						if(!ignoreMeasure && StringUtils.isNotBlank(dimValueStr)) {
							original = new BigDecimal(dimValueStr);
						}
						prop.setValue(baseDataObj, original);
					}
				}else {
					// 基础资料属性同时写入 _id 字段
					try {
						Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
						if(prop instanceof BasedataProp) {
							prop.setValue(baseDataObj, dimValue);
							// Base data properties also receive the converted value under the
							// property name plus "_id".
							baseDataObj.set(dimNum + "_id", dimValue);
						}else {
							prop.setValue(baseDataObj, dimValue);
						}
					} catch (Exception e) {
						logger.error("[FI-PA] dim convert type error!", e);
					}
				}
			}else {
				logger.error("[FI-PA] fillDynObj -- not exist property, prop name : ", dimNum);
			}
		}
		
		return baseDataObj;
	}
	
	private DynamicObject createDynamicObject(String entityName, DataStatusEnum dataStatus) {
		//构造数据对象
		DynamicObject emptyModelObj = BusinessDataServiceHelper.newDynamicObject(entityName);
		// datastatus stores the enum's long code, and every caller in this class passes
		// UNDO_AMORTIZE.
		emptyModelObj.set("datastatus", Long.valueOf(dataStatus.getLongCode()));
		//执行日志
		emptyModelObj.set("execlogid", this.execLogId);
		//子执行日志
		emptyModelObj.set("subexeclogid", this.subExecLogId);
		return emptyModelObj;
	}

}
