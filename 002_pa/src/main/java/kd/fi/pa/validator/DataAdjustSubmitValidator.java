/*
 * Checks each adjustment bill on submit. Unless the operation carries an "isvalid" variable, it
 * first builds a filter from the bill's adjust type and analysis model. It then turns the bill
 * into analysis-model rows and requires every row to pass that filter in an in-memory Algo
 * DataSet. After that, it runs three checks in order: dimensions or measures differing from the
 * model, invalid source rows, and an empty summary entry. Only the first of these that fails adds
 * its error. A range error can still appear alongside it.
 */
package kd.fi.pa.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.CommonFilterUtils;

/**
 * 提交调整单前，校验JSON数据的有效性 
 *
 */
public class DataAdjustSubmitValidator extends AbstractValidator  {
	
	private final static Log logger = LogFactory.getLog(DataAdjustSubmitValidator.class);
	
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // When this variable is present, the range check is skipped for every bill in the batch,
        // but the three checks below still run.
        boolean isValid = getOption().containsVariable("isvalid");
        for (ExtendedDataEntity dataEntity : dataEntities) {
        	if (!isValid) {
        		try {
        			//校验模型对应维度数据的取值是否在取数范围内
            		DynamicObject billEntity = dataEntity.getDataEntity();
            		// An empty expression means no range check: this happens when the model or
            		// adjust type is missing, the helper returns null, or the conversion yields a
            		// blank string.
            		String filterExp = "";
            		Object analModelId = billEntity.get("analysismodel_id");
            		Object adjustTypeId = billEntity.get("dataadjusttype_id");
            		if (!ObjectUtils.isEmpty(analModelId) && !ObjectUtils.isEmpty(adjustTypeId)) {
            			// Both ids are cast to Long, so another id type throws here and is
            			// rethrown through the catch below.
            			QFilter filter = DataAdjustTypeHelper.getConditionQFilter("", (Long) adjustTypeId, (Long) analModelId);
            			filterExp = filter == null ? "" : filter.tryConvertToAlgoExpression();
            		}
            		if (StringUtils.isNotBlank(filterExp)) {
            			List<DynamicObject> objectList = PADataAdjustDataUtil.createAnalysisModelData(dataEntity.getBillPkId());
            			// checkAdjustData returns false for a null or empty row list, so when a
            			// filter exists, a bill that yields no rows also gets the range error.
            			boolean isMatched = checkAdjustData(analModelId, filterExp, objectList);
                		if (!isMatched) {
                			this.addErrorMessage(dataEntity, ResManager.loadKDString("调整单录入的数据不在允许调整的数据范围内，请检查后再提交。",
                	            		"DataAdjustSubmitValidator_4", "fi-pa-opplugin"));
                		}
            		}
        		} catch (Exception e) {
        			// Rethrowing aborts validation of the whole batch, unlike the failures inside
        			// checkAdjustData, which only mark the bill as out of range.
        			logger.error("fail to valide data range" + e);
        			throw new RuntimeException(e);
        		}
        	}
           // The else-if chain adds at most one of these three errors per bill, in this priority
           // order.
           if (this.isModelChange(dataEntity)) {
        	   this.addErrorMessage(dataEntity, ResManager.loadKDString("该调整单维度或度量与分析模型不一致。",
	           		"DataAdjustSubmitValidator_2", "fi-pa-opplugin"));
           } else if (this.isExistUnValidData(dataEntity)) {
        	   this.addErrorMessage(dataEntity, ResManager.loadKDString("该调整单存在源数据失效行，请替换正确的源数据。",
	           		"DataAdjustSubmitValidator_3", "fi-pa-opplugin"));
           } else {
        	   DynamicObject bill = dataEntity.getDataEntity();
               DynamicObjectCollection sumEntry = bill.getDynamicObjectCollection("summaryentry");
               if (sumEntry == null || sumEntry.isEmpty()) {
	               this.addErrorMessage(dataEntity, ResManager.loadKDString("无法保存，请至少添加一张调整卡片。",
	                		"DataAdjustSubmitValidator_1", "fi-pa-opplugin"));
               }
           }
        }
    }
    
    /**
     * Only bills in status "A" are compared. The result is true when the JSON data check fails, or
     * when the changed-model lookup for this bill's key returns any entries.
     */
    private boolean isModelChange(ExtendedDataEntity dataEntity) {
    	DynamicObject bill = dataEntity.getDataEntity();
    	String billstatus = bill.getString("billstatus");
		return "A".equals(billstatus) && (!DataAdjustUtils.checkAdjustJsonDataRight(bill) ||
				!DataAdjustUtils.checkAnalysisModelInBillChanged(new Object[]{bill.getPkValue()}).isEmpty());
    }
    
    private boolean isExistUnValidData(ExtendedDataEntity dataEntity) {
    	DynamicObject bill = dataEntity.getDataEntity();
		// The non-short-circuit | makes both lookups run even when the first already finds invalid
		// rows.
		return (!DataAdjustUtils.getJsonUnValidRowBillNo(new DynamicObject[]{bill}).isEmpty()
				| !DataAdjustUtils.getUnValidDataId(new Object[]{bill.getPkValue()}).isEmpty());
    }
	/**
	 * Returns true only when every row survives the filter. For example, with 5 rows of which 4
	 * match, the result is false. Any exception while loading the model, building rows or
	 * filtering also yields false rather than propagating.
	 */
	private boolean checkAdjustData(Object analModelId, String filterExp, List<DynamicObject> entries) {
		if (entries == null || entries.isEmpty()) {
			logger.info("Entries is empty or null. Returning an empty set.");
			return false;
		}
		try {
			DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
			AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
			List<String> dimensionNumbers = analysisModelDimension.getDimensionNumberList();
			// The period dimension is passed to the field lookup separately from the other
			// dimension numbers.
			String periodNumber = analysisModelDimension.getPeriodDim().getNumber();
			AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
			// The detail entity number tells CommonFilterUtils which entity's field types to read
			// for the dimensions.
			String entityNumber = analysisModelTable.buildDetailEntityNum();
			//根据当前的维度，查询维度的字段类型 
			List<Map<String, Object>> filterFields = CommonFilterUtils.getFilterFields(entityNumber,
					dimensionNumbers, Collections.singletonList(periodNumber));
			//构建RowMeta字段
			RowMeta rowMeta = buildRowMeta(filterFields);
			//倒装ListDynaObj为Object[]
			List<Object[]> list = buildDataList(entries, rowMeta);
			int matchedCount = 0;
			// The DataSet is closed by try-with-resources. Counting every row after filter gives
			// the number of rows that satisfy the expression.
			try (DataSet ds = Algo.create(this.getClass().toString()).createDataSet(list.iterator(), rowMeta).filter(filterExp)) {
				while (ds.hasNext()) {
					ds.next();
					matchedCount++;
				}
			} catch (Exception e) {
				logger.error("Error processing dataset with filter express: " + filterExp, e);
				return false;
			}

			// A row count of zero cannot reach here, because an empty list returns false at the
			// top.
			return list.size() == matchedCount;
		  
		} catch (Exception e) {
			logger.error("Error during adjust data range check", e);
			return false;
		}
	}

    //根据RowMeta字段，倒装实体为Object[]
    private List<Object[]> buildDataList(List<DynamicObject> entries, RowMeta rowMeta) {
    	// Each row array follows the column order of rowMeta, including the leading "seq" column,
    	// so values line up with the filter's field names. A column the entity cannot resolve
    	// holds null.
    	List<Object[]> list = new ArrayList<>(entries.size());
        for (DynamicObject obj : entries) {
            Object[] row = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                Field fld = rowMeta.getField(i);
                Object value = getValue(obj, fld.getName());
                row[i] = value;
            }
            list.add(row);
        }
        return list;
    }

    //获取过滤字段对应的实体值，basedata向下钻取 
    private Object getValue(DynamicObject obj, String fieldName) {
        Object value = null;
        IDataEntityType dt = obj.getDataEntityType();
        if (fieldName.contains(".")) {
            // The limit of 2 splits only at the first dot, so the remainder keeps its own dots for
            // the recursive call.
            String[] fieldNameArr = fieldName.split("\\.", 2);
            IDataEntityProperty prop = dt.getProperties().get(fieldNameArr[0]);
            // A dotted path whose head is not basedata, or is not a property at all, leaves the
            // value null.
            if (prop instanceof BasedataProp) {
                DynamicObject bsdObj = (DynamicObject) prop.getValue(obj);
                if (bsdObj != null) {
                    value = getValue(bsdObj, fieldNameArr[1]);
                } else {
                    logger.info("prop is not basedata name : " + prop.getName());
                }
            }
        } else {
            IDataEntityProperty prop = dt.getProperties().get(fieldName);
            if (prop != null) {
                // Basedata at the end of a path is stored as its primary key, matching the
                // long-typed parent columns built in buildRowMeta.
                if (prop instanceof BasedataProp) {
                    DynamicObject bsdObj = (DynamicObject) prop.getValue(obj);
                    if (bsdObj != null) {
                        value = bsdObj.getPkValue();
                    }
                } else {
                    value = prop.getValue(obj);
                }
            }
        }
        return value;
    }

    //根据过滤字段，构建字段元数据 
    private RowMeta buildRowMeta(List<Map<String, Object>> filterFields) {
        // A leading "seq" column is always added. For a basedata path such as "a.b.c", the parent
        // prefixes "a" and "a.b" are also added once each, so the filter can refer to them. These
        // parents hold a primary key and are typed as long.
        int size = filterFields.size();
        List<Field> fields = new ArrayList(size);
        fields.add(new Field("seq", DataType.IntegerType));
        for (int i = 0; i < size; i++) {
            Map<String, Object> item = filterFields.get(i);
            // Every map must hold "type", "fieldName" and "fieldType", or toString throws.
            // "fieldType" must parse as an int SQL type code.
            String type = item.get("type").toString();
            String fieldName = item.get("fieldName").toString();
            int sqlType = Integer.parseInt(item.get("fieldType").toString());
            if ("basedata".equals(type)) {
                String[] fieldNameArr = fieldName.split("\\.");
                if (fieldNameArr.length >= 2) {
                    String bsdName = "";
                    for (int j = 0; j < fieldNameArr.length - 1; j++) {
                        if (StringUtils.isBlank(bsdName)) {
                            bsdName = fieldNameArr[j];
                        } else {
                            bsdName += "." + fieldNameArr[j];
                        }
                        String finalBsdName = bsdName;
                        // The linear search keeps each parent prefix unique, even when several
                        // fields share it, for example "a.b" and "a.c" both needing "a".
                        Optional<Field> opt = fields.stream().filter(p -> p.getName().equals(finalBsdName)).findAny();
                        if (!opt.isPresent()) {
                            Field f = new Field(bsdName, DataType.LongType);
                            fields.add(f);
                        }
                    }
                }
            }
            // The full path itself is added with the type mapped from its SQL code. It is not
            // checked against names that are already present.
            Field f = new Field(fieldName, DataType.fromSqlType(sqlType));
            fields.add(f);
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    
}
