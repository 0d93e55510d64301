/*
 * Stores, reloads and converts the two sub-entries that hang under each summaryentry row of the
 * pa_dataadjust bill: a before-adjustment one and an after-adjustment one. Each sub-entry row is
 * flattened into one record per field, holding billid, entryid, detailid, seq, fieldkey, fieldtype
 * and the value as text, and the two sub-entries use two separate entities. save and
 * getDataAdjustEntryDo write these records, and loadEntryData reads them back into the form
 * through getFieldTypeAndValue. upgrade builds summary rows and records from the JSON kept in
 * adjustjson_tag. createAnalysisModelData turns the records into analysis-model detail rows with
 * before-adjustment measures negated, and checkDataAdjust hands matching bills to the execution
 * engine.
 */
package kd.fi.pa.dataAdjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dataadjust.DataAdjustEntryConstant;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * Has only static members, and methods share no mutable state; the sub-entry key is the common
 * handle, mapped through the two static maps to the entity that stores its records and to the
 * suffix its field names carry.
 */
public class PADataAdjustDataUtil {
    private static final Log logger = LogFactory.getLog(PADataAdjustDataUtil.class);
    /**
     * Callback id passed with the plug-in to the confirm box that loadEntryData shows when a
     * stored value cannot be restored.
     */
    public static final String LOADDATA_ERROR = "loaddata_error";
    /**
     * Keys of the two sub-entries on a summary row (this one and EntryAfter), each paired with the
     * entity that holds its flattened field records.
     */
    public static final String EntryBefore = "beforeadjustentry";
    public static final String EntryBefore_BaseDataId = "pa_dataadjust_before";
    public static final String EntryAfter = "afteradjustentry";
    public static final String EntryAfter_BaseDataId = "pa_dataadjust_after";
    /**
     * 汇总行最大行数
     */
    public static final int MAX_SUMMARYENTRY_ROW = 50;

    /**
     * 调整分录最大行数
     */
    public static final int MAX_ADJSUTENTRY_ROW = 1000;

    /**
     * 子分录字典
     */
    public static final Map<String,String> RelOfEntryKeyAndBasedataId;
    /**
     * 同一需要字段后缀
     */
    public static final Map<String, String> RelOfEntryKeyAndSuffix;
    static {
        // Each sub-entry key maps to its record entity; loops over the values, as in
        // deleteSubEntryData, visit exactly these two entities.
        Map<String, String> basedataIdMap = new HashMap<>(2);
        basedataIdMap.put(EntryBefore,EntryBefore_BaseDataId);
        basedataIdMap.put(EntryAfter,EntryAfter_BaseDataId);
        RelOfEntryKeyAndBasedataId = Collections.unmodifiableMap(basedataIdMap);

        // The suffix tells the two sub-entries' copies of one dimension or measure apart: the same
        // number ends in _b in the before entry and _p in the after entry, and field keys, sums
        // and entryFieldMatchers all build names with it.
        Map<String, String> suffixMap = new HashMap<>(2);
        suffixMap.put(EntryBefore,"_b");
        suffixMap.put(EntryAfter,"_p");
        // Both maps are wrapped unmodifiable, so a caller that tries to change the shared mappings
        // gets an exception instead.
        RelOfEntryKeyAndSuffix = Collections.unmodifiableMap(suffixMap);
    }

    /**
     * 根据包含子分录的单主键和度量编码来计算度量和
     * @param pk
     * @param MesNumber
     * @return
     */
    public static Map<Integer,Map<String,BigDecimal>> getSubEntryMesSumData(Long pk, String MesNumber){
        // A bill missing from the cache or without summary rows gives an empty map rather than an
        // error. Otherwise the result is keyed by summary seq and holds the beforeadj, afteradj
        // and gapadj sums of the measure.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(pk, "pa_dataadjust");
        if(bill==null){
            return new HashMap<>(0);
        }
        DynamicObjectCollection summaryEntryColl = bill.getDynamicObjectCollection("summaryentry");
        if(summaryEntryColl==null || summaryEntryColl.isEmpty()){
            return new HashMap<>(0);
        }
        // The measure's records for the whole bill are loaded once per sub-entry and then filtered
        // per summary row in memory, so there are two loads however many summary rows there are.
        Collection<DynamicObject> beforeEntryColl = getEntryCollSum(pk,EntryBefore,MesNumber);
        Collection<DynamicObject> afterEntryColl = getEntryCollSum(pk,EntryAfter,MesNumber);
        Map<Integer,Map<String,BigDecimal>> map = new HashMap<>(summaryEntryColl.size());
        for(DynamicObject summaryEntryRow:summaryEntryColl){
            int seq = summaryEntryRow.getInt("seq");
            // If two summary rows share a seq, the second reuses the first one's map and
            // overwrites it, so the sums of the last such row are kept.
            Map<String, BigDecimal> mesSumMap = map.get(seq);
            if(mesSumMap==null){
                mesSumMap = new HashMap<>(3);
            }
            Long pkValue = (Long) summaryEntryRow.getPkValue();
            BigDecimal beforeAdjSum = getMesSumOfEntry(pkValue, beforeEntryColl, EntryBefore, MesNumber);
            mesSumMap.put("beforeadj",beforeAdjSum);
            BigDecimal afterAdjSum = getMesSumOfEntry(pkValue, afterEntryColl, EntryAfter, MesNumber);
            mesSumMap.put("afteradj",afterAdjSum);
            // gapadj is before minus after: sums of 100 and 80 give 20, and a row with no records
            // in either sub-entry gets 0 for all three.
            BigDecimal gapAdjSum = beforeAdjSum.subtract(afterAdjSum);
            mesSumMap.put("gapadj",gapAdjSum);
            map.put(seq,mesSumMap);
        }
        return map;
    }
    /**
     * Loads only this bill's records whose fieldkey is the key that convertToFieldKey builds from
     * the measure number and this sub-entry's suffix, so the result holds one measure of one
     * sub-entry.
     */
    private static Collection<DynamicObject> getEntryCollSum(Long pk,String entryKey, String MesNumber){
        return BusinessDataServiceHelper.loadFromCache(RelOfEntryKeyAndBasedataId.get(entryKey),
                new QFilter[]{new QFilter("billid","=",pk),new QFilter("fieldkey","=",GenerateDynamicEntryDTO.convertToFieldKey(MesNumber,null,RelOfEntryKeyAndSuffix.get(entryKey)))})
                .values();
    }
    /**
     * Called for both sub-entries with the matching collection; keeps the records whose entryid
     * equals the summary row's pk and whose fieldkey matches, and adds their values, giving zero
     * when none match.
     */
    private static BigDecimal getMesSumOfEntry(Long pkValue,Collection<DynamicObject> beforeEntryColl,String entryKey ,String MesNumber){
        String fieldkey = GenerateDynamicEntryDTO.convertToFieldKey(MesNumber,null,RelOfEntryKeyAndSuffix.get(entryKey));
        // Field values are parsed with new BigDecimal; a blank stored value counts as 0, and a
        // non-numeric one makes this throw.
        return beforeEntryColl.stream().filter(b->pkValue.compareTo(b.getLong("entryid"))==0
                && b.getString("fieldkey").equals(fieldkey)).map(b->StringUtils.isBlank(b.getString("fieldvalue")) ? BigDecimal.ZERO : new BigDecimal(b.getString("fieldvalue"))).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * 计算 子分录 对应累加 项的合计值
     * @param collection
     * @param entryKey
     * @param accuItem
     * @return
     */
    public static BigDecimal calculateSumOfAccuItem(DynamicObjectCollection collection, String entryKey, String accuItem) {
        // A blank accuItem gives zero; otherwise the per-row sums of every summary row are added,
        // and an empty collection also gives zero.
        if(StringUtils.isEmpty(accuItem)){
            return BigDecimal.ZERO;
        }
        return collection.stream().map(r-> calculateSumOfAccuItem(r,entryKey,accuItem)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * 计算 子分录 对应累加 项的合计值
     * @param summaryRow
     * @param entryKey
     * @param accuItem
     * @return
     */
    public static BigDecimal calculateSumOfAccuItem(DynamicObject summaryRow, String entryKey, String accuItem) {
        // Reads accuItem plus the sub-entry's suffix from every sub row of one summary row; for
        // example, accuItem amount in the before entry reads amount_b.
        if(StringUtils.isEmpty(accuItem)){
            return BigDecimal.ZERO;
        }
        if(summaryRow==null){
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection coll = summaryRow.getDynamicObjectCollection(entryKey);
        String property = accuItem + RelOfEntryKeyAndSuffix.get(entryKey);
        // If the sub-entry type has no such property, the method returns zero instead of failing
        // when it reads the value.
        if(coll.getDynamicObjectType().getProperties().get(property)==null){
            return BigDecimal.ZERO;
        }
        return coll.stream().map(r->{
            // A null cell counts as zero, so one empty cell does not stop the sum.
            BigDecimal propertyValue = r.getBigDecimal(property);
            if(propertyValue==null){
                propertyValue = BigDecimal.ZERO;
            }

            return propertyValue;
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * Each id is matched against billid, entryid and detailid in both entities. A bill pk
     * therefore removes all of that bill's records, a summary row pk removes that row's records,
     * and a detail pk removes one sub row's records.
     */
    public static void deleteSubEntryData(Long[] id){
        for (String entityId:RelOfEntryKeyAndBasedataId.values()) {
            DeleteServiceHelper.delete(entityId,new QFilter[]{
                    new QFilter("billid","in",id).or(new QFilter("entryid","in",id)).or(new QFilter("detailid","in",id))
            });
        }
    }

    /**
     * Returns the records of one summary row in one sub-entry, ordered by seq; both filters apply
     * together, so billPk and rowPk must both be given. loadEntryData uses each record's seq to
     * place it.
     */
    public static DataSet getSubEntryData(String entryKey,Long billPk,Long rowPk){
        String fields ="id," + DataAdjustEntryConstant.getAllFields();
        // 按单据主键和汇总行主键查询子分录数据
        return QueryServiceHelper.queryDataSet(PADataAdjustDataUtil.class.getSimpleName() + ">>>getSubEntryData",
                RelOfEntryKeyAndBasedataId.get(entryKey)
                ,fields
                ,new QFilter[]{
                        new QFilter("billid","=",billPk),
                        new QFilter("entryid","=",rowPk)
                }
                ,"seq");
    }

    /**
     * Rewrites rather than updates: every record of the bill is deleted first, and then all
     * summary rows' sub-entries are flattened and saved again. With the order reversed the delete
     * would remove the fresh records, and without it, records of sub rows removed on the form
     * would stay. The bill pk must be a Long.
     */
    public static void save(DynamicObject bill) throws ParseException {
        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("summaryentry");

        Object pkValue = bill.getPkValue();
        deleteSubEntryData(new Long[]{(Long) pkValue});
        List<DynamicObject> dataAdjustEntry_bDo = null;
        List<DynamicObject> dataAdjustEntry_aDo = null;
        // Before and after records go into separate lists because they are saved to different
        // entities; both lists stay null when there are no summary rows, and then nothing is
        // saved.
        for (DynamicObject row : entryCollection) {
            if (dataAdjustEntry_bDo == null) {
                dataAdjustEntry_bDo = getDataAdjustEntryDo(row, EntryBefore, pkValue);
            } else {
                dataAdjustEntry_bDo.addAll(getDataAdjustEntryDo(row, EntryBefore, pkValue));
            }
            if (dataAdjustEntry_aDo == null) {
                dataAdjustEntry_aDo = getDataAdjustEntryDo(row, EntryAfter, pkValue);
            } else {
                dataAdjustEntry_aDo.addAll(getDataAdjustEntryDo(row, EntryAfter, pkValue));
            }
        }
        if (dataAdjustEntry_bDo != null) {
            SaveServiceHelper.save(dataAdjustEntry_bDo.toArray(new DynamicObject[0]));
        }
        if (dataAdjustEntry_aDo != null) {
            SaveServiceHelper.save(dataAdjustEntry_aDo.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The collection's type name serves as the entry key for exclusion. It equals a sub-entry key
     * for the two sub-entries; any other name is treated like the before entry and also drops
     * valid.
     */
    public static List<IDataEntityProperty> getDataEntityProperty(DynamicObjectCollection adjEntryCollection){
        return entrypropertiesFilter(adjEntryCollection.getDynamicObjectType().getName(), adjEntryCollection.getDynamicObjectType().getProperties());
    }

    /**
     * Keeps properties that are neither excluded nor the ref-id property behind a basedata
     * property. Each basedata field is then stored once, through the basedata property itself,
     * whose value getFieldTypeAndValue reduces to the id.
     */
    public static List<IDataEntityProperty> entrypropertiesFilter(String entryKey,DataEntityPropertyCollection entryproperties)
    {
        List<String> excludeFieldKeys = getExcludeFieldKeys(entryKey);
        List<String> refIdPropNames = entryproperties.stream()
                .filter(p -> (p instanceof BasedataProp))
                .map(p -> ((BasedataProp) p).getRefIdProp().getName())
                .collect(Collectors.toList());
        List<IDataEntityProperty> iDataEntityPropertyList = entryproperties.stream()
                .filter(p -> !refIdPropNames.contains(p.getName()) && !excludeFieldKeys.contains(p.getName())).collect(Collectors.toList());
        return iDataEntityPropertyList;
    }

    /**
     * Makes one record per sub row and kept property: 3 sub rows with 5 kept fields give 15
     * records. All of them share billid and entryid, and the records of one sub row share its
     * detailid and seq.
     */
    public static List<DynamicObject> getDataAdjustEntryDo(DynamicObject row, String entryKey, Object billPk) throws ParseException {
        Object entryId = row.getPkValue();
        List<String> excludeFieldKeys = getExcludeFieldKeys(entryKey);
        DynamicObjectCollection adjEntryCollection = row.getDynamicObjectCollection(entryKey);
        List<IDataEntityProperty> iDataEntityPropertys = getDataEntityProperty(adjEntryCollection);

        MainEntityType dataAdjust_Dt = MetadataServiceHelper.getDataEntityType(RelOfEntryKeyAndBasedataId.get(entryKey));
        List<DynamicObject> dataAdjust_DOs = new ArrayList<>(adjEntryCollection.size() * iDataEntityPropertys.size());
        //设置和行号对应的 新的detail id
        long[] detailIds = DB.genGlobalLongIds(adjEntryCollection.size());
        for (int i = 0; i < adjEntryCollection.size(); i++) {
            DynamicObject subRow = adjEntryCollection.get(i);
            Object detailId = subRow.getPkValue();
            // 保持初次detailId
            if (detailId == null || Long.parseLong(detailId.toString()) == 0) {
                detailId = detailIds[i];
            }
            int seq = subRow.getInt("seq");
            for (IDataEntityProperty iDataEntityProperty : iDataEntityPropertys) {
                String iDataEntityPropertyName = iDataEntityProperty.getName();
                if (excludeFieldKeys.contains(iDataEntityPropertyName)) {
                    continue;
                }
                DynamicObject dynamicObject = new DynamicObject(dataAdjust_Dt);
                // The null third argument selects storing mode, so the value comes back as text.
                Object fieldValue = getFieldTypeAndValue(iDataEntityProperty, subRow, null);

                dynamicObject.set("billid",billPk);
                dynamicObject.set("entryid",entryId);
                dynamicObject.set("detailid",detailId);
                dynamicObject.set("seq",seq);
                dynamicObject.set("fieldkey",iDataEntityPropertyName);
                // fieldtype holds the simple type name, with the ref-id type after a colon for
                // basedata; restordValue reads it back in createAnalysisModelData.
                dynamicObject.set("fieldtype",convertClassToString(iDataEntityProperty));
                dynamicObject.set("fieldvalue",fieldValue);
                dataAdjust_DOs.add(dynamicObject);
            }
        }
        return dataAdjust_DOs;
    }

    /**
     * Works in both directions. With fieldValueInDB null it reads the row's current value and
     * returns text: a null decimal as 0, basedata as its pk (0 or a blank when empty, depending on
     * the ref-id type), a date formatted by the property, and any other null as a blank. With
     * stored text it returns a typed value: a parsed decimal (blank gives 0), basedata loaded from
     * the cache by id, a parsed date (blank gives null), and anything else as the string
     * unchanged.
     */
    public static Object getFieldTypeAndValue(IDataEntityProperty iDataEntityProperty,DynamicObject row,String fieldValueInDB) throws ParseException {
        boolean isRestore = false;
        Object fieldValue;
        if(fieldValueInDB==null){
            fieldValue = row.get(iDataEntityProperty.getOrdinal());
        } else {
            fieldValue =  fieldValueInDB;
            isRestore = true;
        }
        if(iDataEntityProperty instanceof DecimalProp){
            if (isRestore) {
                // Parses the stored text, not the row value; non-numeric text throws
                // NumberFormatException, which loadEntryData catches and reports.
                fieldValue = StringUtils.isBlank(fieldValueInDB) ? BigDecimal.ZERO : new BigDecimal(fieldValueInDB);
            } else if (fieldValue == null) {
                fieldValue = BigDecimal.ZERO;
            }
        }
        if(iDataEntityProperty instanceof BasedataProp){
            BasedataProp basedataProp = (BasedataProp) iDataEntityProperty;
            Class<?> refPropertyType = basedataProp.getRefIdProp().getPropertyType();
            if (isRestore) {
                // For long-keyed basedata the id is parsed from the text, and if no cached object
                // is found the bare id is returned instead; non-numeric text throws here.
                if (refPropertyType == long.class || refPropertyType == Long.class) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(fieldValueInDB), basedataProp.getDynamicComplexPropertyType());
                    fieldValue = dynamicObject == null ? Long.parseLong(fieldValueInDB) : dynamicObject;
                } else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(fieldValueInDB, basedataProp.getDynamicComplexPropertyType());
                    // String-keyed basedata with no cached object becomes a single blank, the same
                    // placeholder that storing mode writes for an empty value.
                    fieldValue = dynamicObject == null ? " " : dynamicObject;
                }
            } else if (fieldValue == null) {
                if (refPropertyType == long.class || refPropertyType == Long.class) {
                    fieldValue = 0L;
                } else {
                    fieldValue = " ";
                }
            } else {
                // Only the referenced object's pk is kept; an object with pk 1001 is stored as
                // "1001".
                fieldValue = ((DynamicObject) fieldValue).getPkValue();
            }
        }
        if(iDataEntityProperty instanceof DateTimeProp){
            DateTimeProp dateTimeProp = (DateTimeProp) iDataEntityProperty;
            if (isRestore) {
                if(StringUtils.isNotBlank(fieldValueInDB)) {
                    fieldValue = dateTimeProp.parse(row,fieldValueInDB);
                } else {
                    fieldValue = null;
                }
            } else if (fieldValue != null) {
                // The date is written with the property's own format so that parse in restore mode
                // can read it back.
                fieldValue = dateTimeProp.format(row,(Date) fieldValue);
            }
        }
        if (isRestore) {
            return fieldValue;
        } else {
            // Storing mode always returns a String; null becomes a single blank rather than null.
            if (fieldValue != null) {
                return fieldValue.toString();
            } else {
                return " ";
            }
        }
    }

    /**
     * For basedata, the ref-id property's type is appended after a colon, so a basedata field with
     * long ids yields a string ending in ":long".
     */
    private static String convertClassToString(IDataEntityProperty iDataEntityProperty){
        Class<?> clazz = iDataEntityProperty.getPropertyType();
        String clazzStr = convertClassToString(clazz);
        if(iDataEntityProperty instanceof BasedataProp){
            BasedataProp basedataProp = (BasedataProp) iDataEntityProperty;
            IDataEntityProperty refIdProp = basedataProp.getRefIdProp();
            clazzStr+=":"+convertClassToString(refIdProp);
        }
        return clazzStr;
    }


    private static String convertClassToString(Class<?> clazz){
        // Class.toString gives, for example, "class java.math.BigDecimal"; removing spaces and
        // taking the last dot-separated part leaves "BigDecimal", while a primitive such as long
        // stays "long".
        String[] tmp = clazz.toString().replace(" ", "").split("\\.");
        return  tmp[tmp.length-1];
    }

    /**
     * For "X:Y" the part after the colon is used, so a basedata value comes back as its id typed
     * by the ref-id type, not as an object; a plain type name is used directly.
     */
    public static Object restordValue(String clazz,String value) throws ParseException {
        String[] split = clazz.split(":");
        if(split.length==1){
            return  restordBaseTypeValue(split[0],value);
        }else {
            return  restordBaseTypeValue(split[1], value);
        }
    }

    /**
     * Turns stored text into a value of the named type. Blank text gives 0 for the numeric types,
     * BigDecimal.ZERO, null for Date and a single blank for strings; non-numeric text for a number
     * type throws.
     */
    private static Object restordBaseTypeValue(String clazz,String value) throws ParseException {
        Object restoreValue = value;
        switch (clazz) {
            case "Date":
                if(StringUtils.isNotBlank(value)){
                    SimpleDateFormat simpleDateFormat = null;
                    // The full date-time pattern is tried first, then the date-only one; if both
                    // fail, the error is logged and the original string is returned unchanged.
                    try {
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        restoreValue = simpleDateFormat.parse(value);
                    } catch (Exception ex) {
                        try {
                            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            restoreValue = simpleDateFormat.parse(value);
                        } catch (Exception exception) {
                            logger.error("can not cast to data, clazz:"+clazz+", value:"+value);
                        }
                    }
                }else{
                    restoreValue = null;
                }
                break;
            case "String"://字符串
            // default sits among the cases but is reached only when no case matches, and its break
            // keeps it from falling through into long. Unmatched type names come back as the
            // original text.
            default:
                if(StringUtils.isBlank(value)){
                    restoreValue = " " ;
                }
                break;
            case "long":
            case "Long"://长整型
                // For example, "42" becomes 42L and " " becomes 0L.
                restoreValue = StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
                break;
            case "int":
            case "Integer"://整型
                restoreValue = StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
                break;
            case "float":
            case "Float"://单精度数
                restoreValue = StringUtils.isBlank(value) ? 0.0f : Float.parseFloat(value);
                break;
            case "double":
            case "Double"://双精度数
                restoreValue = StringUtils.isBlank(value) ? 0.0 : Double.parseDouble(value);
                break;
            case "boolean":
            case "Boolean"://布尔型
                // 0 is false
                restoreValue = "1".equals(value) || "true".equalsIgnoreCase(value);
                break;

            case "BigDecimal"://定点数
                restoreValue = StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
                break;
        }
        return restoreValue;
    }

    public static List<String> getExcludeFieldKeys() {
        // Returns a new mutable list on each call because the overload adds valid to it; a
        // fixed-size Arrays.asList list alone would throw on that add.
        return new ArrayList<>(Arrays.asList("id", "seq"));
    }

    /**
     * The after entry excludes only id and seq; the before entry and any other key also exclude
     * valid, so valid is never stored for the before entry.
     */
    public static List<String> getExcludeFieldKeys(String entryKey){
        List<String> excludeFieldKeys = PADataAdjustDataUtil.getExcludeFieldKeys();
        switch (entryKey) {
            case PADataAdjustDataUtil.EntryAfter :
                break;
            case PADataAdjustDataUtil.EntryBefore:
            default :
                excludeFieldKeys.add("valid");
                break;
        }
        return excludeFieldKeys;
    }

    /**
     * Code written to the summary row's adjtype by saveDynamicObjectCollectionData: ADJUST when
     * the row has before-adjustment rows, ADDNEW when it has only new data.
     */
    public enum AdjustType {
        /**
         * 修改数据
         */
        ADJUST("0"),
        /**
         * 新增数据
         */
        ADDNEW("1");

        /**
         * Text written to adjtype.
         */
        String value;

        private AdjustType(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Inverts a row-to-parent map into parent-to-rows sets; for example, {3→1, 4→1, 6→5} becomes
     * {1→{3,4}, 5→{6}}.
     */
    private static Map<Integer, Set<Integer>> convertToParentChildMap(Map<Integer,Integer> childParentMap){
        Map<Integer, Set<Integer>> parentChildMap = new HashMap<>(childParentMap.size());
        for(Map.Entry<Integer, Integer> entry : childParentMap.entrySet()){
            Integer childIndex = entry.getKey();
            Integer parentIndex = entry.getValue();
            parentChildMap.computeIfAbsent(parentIndex,k->new HashSet<>()).add(childIndex);
        }
        return parentChildMap;
    }

    /**
     * 预计算备注及其对应的数据行索引，备注数达到汇总行上限后归入最后一个备注
     * @param dynamicEntryDTO
     * @return Map &lt;备注，源数据索引&gt;
     */
    private static Map<String,Set<Integer>> preLocateRemarkIndex(PADynamicEntryDTO dynamicEntryDTO){
        // The DTO supplies columns, data and a per-row style; the index sets that DataAdjustUtils
        // derives from the style classify each row as source, modified or added.
        String[][] columns = dynamicEntryDTO.getColumns();
        Object[][] columnData = dynamicEntryDTO.getData();
        Map<String, String> dataStyle = dynamicEntryDTO.getDataStyle();
        // A missing supSonMap is replaced by an empty map, so lookups below return null instead of
        // failing on the map itself.
        Map<Integer, Integer> supSonMap = dynamicEntryDTO.getSupSonMap()==null?new HashMap<>(4):dynamicEntryDTO.getSupSonMap();
        Set<Integer> sourceDataRowIndex = DataAdjustUtils.getSourceDataRowIndex(dataStyle);
        Set<Integer> modifyDataRowIndex = DataAdjustUtils.getModifyDataRowIndex(dataStyle);
        Set<Integer> addNewDataRowIndex = DataAdjustUtils.getAddNewDataRowIndex(dataStyle);
        Map<Integer, Set<Integer>> sonSupMap = convertToParentChildMap(supSonMap);
        // recoreded holds every index already placed in a group, so a row pulled in with its
        // family is not grouped a second time under its own remark.
        Set<Integer> recoreded = new HashSet<>(sourceDataRowIndex.size()+modifyDataRowIndex.size()+addNewDataRowIndex.size());
        // This is -1 when there is no remark column, and every row then gets the general remark.
        int remarkIndex = DataAdjustUtils.getFieldIndexByName(columns, "remark", true);
        final int threshhold = MAX_SUMMARYENTRY_ROW;
        String lastRemarkStr = "";
        String generalRemark = ResManager.loadKDString("通用", "PADataAdjustDataUtil_0", "fi-pa-business", new Object[0]);
        Map<String, Set<Integer>> remarkIndexMap = new HashMap<>();
        for (int i = 0; i < columnData.length; i++) {
            // tmp is an effectively final copy of i for use in the lambda.
            int tmp = i;
            // Source rows never start a group; they enter one only as the parent of a modified
            // row.
            if(sourceDataRowIndex.contains(tmp)) continue;
            Object remarkObject = "";
            if (remarkIndex!=-1){
                remarkObject = columnData[tmp][remarkIndex];
            }
            boolean isModifyData = modifyDataRowIndex.contains(tmp);
            boolean isAddNewData = addNewDataRowIndex.contains(tmp);
            if(!(isModifyData||isAddNewData) || recoreded.contains(tmp)){
                continue;
            }
            String remark;
            if (remarkObject==null || StringUtils.isBlank(remarkObject.toString())){
                remark = generalRemark;
            }else{
                // Remarks are shortened to 16 characters by abbreviate, so two remarks that agree
                // after shortening share one group and one summary row.
                remark = StringUtils.abbreviate(remarkObject.toString(),16);
            }
            String key;
            // The first 49 distinct remarks become their own keys. While the map holds 49 keys,
            // each row's remark is remembered and used as its key; once a new remark adds the 50th
            // key, every later row joins that last group whatever its remark.
            if(remarkIndexMap.size()<threshhold-1){
                key = remark;
            }else {
                if(remarkIndexMap.size()==threshhold-1){
                    lastRemarkStr = remark;
                }
                key = lastRemarkStr;
            }
            remarkIndexMap.compute(key,(r,indexList)->{
                if(indexList==null){
                    indexList = new HashSet<>(12);
                }
                // A modified row brings its parent source row and every row sharing that parent
                // into the group, so a source row and its modifications end up under one summary
                // row; an added row brings only itself.
                if(isModifyData){
                    Integer parentIndex = supSonMap.get(tmp);
                    indexList.add(parentIndex);
                    indexList.addAll(sonSupMap.get(parentIndex));
                }else{
                    indexList.add(tmp);
                }
                // Marks every index just grouped as recorded, so siblings reached later in the
                // loop are skipped.
                recoreded.addAll(indexList);
                return indexList;
            });

        }

        return remarkIndexMap;
    }

    /**
     * 取数的过程中保证行id的正确，在保存的过程中关联者行id
     * @param summaryEntryColl
     * @param remarkIndexMap
     * @param dynamicEntryDTO
     */
    private static Map<String,Object> saveDynamicObjectCollectionData(DynamicObjectCollection summaryEntryColl, Map<String,Set<Integer>> remarkIndexMap, PADynamicEntryDTO dynamicEntryDTO, Object billid, Object analysisPkValue) {
        // Loads the model's dimension and measure numbers with their types, which decide which
        // columns are kept. Each summary row finds its group by adjtitle, which must equal the key
        // from preLocateRemarkIndex, as upgrade sets it. Returns the records per sub-entry, the
        // row count per sub-entry under the key plus "size", and the source ids under
        // sourceDataIdSet.
        DynamicObject analysisDyn = BusinessDataServiceHelper.loadSingle(analysisPkValue,"pa_analysismodel");
        Map<String, String> dimMeasureNums = PAAnalysisModelHelper.queryModelDimMeaNumsAndType(analysisDyn,true,true,false);

        String[][] columns = dynamicEntryDTO.getColumns();
        List<String> fields = Arrays.stream(columns).map(c->c[1]).collect(Collectors.toList());
        Object[][] columnData = dynamicEntryDTO.getData();
        Set<Integer> modifyDataRowIndex = DataAdjustUtils.getModifyDataRowIndex(dynamicEntryDTO.getDataStyle());
        Set<Integer> addNewDataRowIndex = DataAdjustUtils.getAddNewDataRowIndex(dynamicEntryDTO.getDataStyle());
        // Capacity hint only: the number of model fields times the number of summary rows.
        int dataAdjustEntryDoSize = dimMeasureNums.size()*summaryEntryColl.size();
        List<DynamicObject> dataAdjustEntry_bDo = new ArrayList<>(dataAdjustEntryDoSize);
        List<DynamicObject> dataAdjustEntry_aDo = new ArrayList<>(dataAdjustEntryDoSize);
        Set<Long> sourceDataSet = new HashSet<>();
        // 汇总行
        for (DynamicObject summaryRow:summaryEntryColl){
            String remark = summaryRow.getString("adjtitle");
            Set<Integer> remarkIndexList = remarkIndexMap.get(remark);
            // 源数据行索引及修改数据或者新增数据行索引进行遍历
            for (Integer remarkIndex:remarkIndexList){
                Object[] rowDataObjArr = columnData[remarkIndex];
                String subEntryKey = EntryBefore;
                // Modified or added rows go to the after entry; all others in the group, which are
                // source rows, go to the before entry.
                if(addNewDataRowIndex.contains(remarkIndex) || modifyDataRowIndex.contains(remarkIndex)){
                    subEntryKey = EntryAfter;
                }
                // A row whose length differs from the column count is logged and skipped, because
                // values are matched to field keys by position.
                if(rowDataObjArr.length!=fields.size()) {
                    logger.info("[PADataAdjustDataUtil>>>saveDynamicObjectCollectionData]remark:remark:%s,index:%d.rowDataObjArr.length!=fields.size()",remark,remarkIndex);
                    // 跳过这条数据
                    continue;
                }
                Object entryId = summaryRow.getPkValue();
                String subEntryBasedataId = RelOfEntryKeyAndBasedataId.get(subEntryKey);
                String subEntrySuffix = RelOfEntryKeyAndSuffix.get(subEntryKey);
                DynamicObjectCollection subEntryColl = summaryRow.getDynamicObjectCollection(subEntryKey);
                // Adds a sub row to the in-memory sub-entry with a fresh id. That id becomes the
                // detailid of all its records, and its position gives their seq; the collections
                // are counted and cleared below.
                DynamicObject subEntryRow = subEntryColl.addNew();
                IDataEntityType subEntryRowDt = subEntryRow.getDataEntityType();
                long detailId = ORM.create().genLongId(subEntryBasedataId);
                subEntryRow.set(subEntryRowDt.getPrimaryKey(),detailId);

                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(subEntryBasedataId);
                for(int i=0;i<rowDataObjArr.length;i++){
                    Object fieldValue = rowDataObjArr[i];
                    String fieldKey = fields.get(i);
                    String fieldType = dimMeasureNums.get(fieldKey);
                    String fieldKeyDb = fieldKey.concat(subEntrySuffix);
                    // Only model dimensions and measures are stored. The exception is id in the
                    // before entry, which is stored as originid of type long and collected as a
                    // source data id; all other columns are dropped.
                    if(!dimMeasureNums.containsKey(fieldKey)){
                        if(fieldKey.equals("id") &&EntryBefore.equals(subEntryKey)) {
                            fieldKeyDb = "originid";
                            fieldType = "long";
                            // A missing id is stored as 0; a non-numeric id makes parseLong throw.
                            if(fieldValue==null){
                                fieldValue = 0;
                            }
                            sourceDataSet.add(Long.parseLong(fieldValue.toString()));
                        }else{
                            continue;
                        }
                    }
                    if(fieldValue!=null){
                        // Dates are turned into text with InteTimeZone only when the model type is
                        // Date. Null values become a single blank, the same placeholder that
                        // getFieldTypeAndValue writes.
                        if(fieldValue instanceof Date && fieldType.equals("Date")){
                            fieldValue = new InteTimeZone().format((Date) fieldValue);
                        }
                    }else{
                        fieldValue = " ";
                    }
                    DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                    dynamicObject.set("billid",billid);
                    dynamicObject.set("entryid",entryId);
                    dynamicObject.set("detailid",detailId);
                    // The size after addNew is used, so the first sub row of a summary row gets
                    // seq 1.
                    dynamicObject.set("seq",subEntryColl.size());
                    dynamicObject.set("fieldkey",fieldKeyDb);
                    dynamicObject.set("fieldtype",fieldType);
                    dynamicObject.set("fieldvalue",fieldValue);
                    if(EntryBefore.equals(subEntryKey)){
                        dataAdjustEntry_bDo.add(dynamicObject);
                    }
                    else{
                        dataAdjustEntry_aDo.add(dynamicObject);
                    }
                }
            }
            // 按调整前子分录是否存在数据填写adjtype
            AdjustType adjustType = summaryRow.getDynamicObjectCollection(EntryBefore).isEmpty()
                    ? AdjustType.ADDNEW : AdjustType.ADJUST;
            summaryRow.set("adjtype",adjustType.getValue());
        }
        // 统计并清除子分录
        Map<String,Object> map = new HashMap<>();
        // Counts and then clears both sub-entries, so the bill that upgrade saves carries summary
        // rows while the data lives in the records. merge starts each count with its first value,
        // even 0, so both size keys are present whenever there is a summary row;
        // createAnalysisModelData reads them with an Integer cast.
        for (DynamicObject summaryEntryRow:summaryEntryColl){
            for (String entryKey:RelOfEntryKeyAndSuffix.keySet()) {
                int subEntrySize = 0;
                DynamicObjectCollection dynamicObjectCollection = summaryEntryRow.getDynamicObjectCollection(entryKey);
                if(dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()){
                    subEntrySize += dynamicObjectCollection.size();
                    dynamicObjectCollection.clear();
                }
                map.merge(entryKey+"size",subEntrySize,(oldSize,newSize)->(Integer) oldSize + (Integer) newSize);
            }
        }
        // 保存两个子分录的数据
        if(!dataAdjustEntry_bDo.isEmpty()) {
            SaveServiceHelper.save(dataAdjustEntry_bDo.toArray(new DynamicObject[0]));
        }
        if(!dataAdjustEntry_aDo.isEmpty()){
            SaveServiceHelper.save(dataAdjustEntry_aDo.toArray(new DynamicObject[0]));
        }
        map.put("sourceDataIdSet",sourceDataSet);
        map.put(EntryBefore,dataAdjustEntry_bDo);
        map.put(EntryAfter,dataAdjustEntry_aDo);

        return map;
    }

    /**
     * Converts the JSON in adjustjson_tag into summary rows and records, but only for a bill
     * without summary rows. An empty map means nothing was converted, which getSubEntryDatas reads
     * as a signal to load the stored records; the map must stay mutable because that method fills
     * it.
     */
    public static Map<String,Object> upgrade(Object pk){
        DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingle(pk,"pa_dataadjust");
        String adjustJson = adjustDyo.getString("adjustjson_tag");
        DynamicObjectCollection summaryEntryColl = adjustDyo.getDynamicObjectCollection("summaryentry");
        // A bill that already has summary rows returns here whatever its JSON, and its stored
        // records are left untouched.
        if(StringUtils.isEmpty(adjustJson) && !summaryEntryColl.isEmpty()){
            return new HashMap<>(0);
        }
        if(!summaryEntryColl.isEmpty()){
            return new HashMap<>();
        }
        // 删除子分录
        PADataAdjustDataUtil.deleteSubEntryData(new Long[]{(Long) pk});
        // The JSON is parsed as a list of DTOs, and only the first element is used.
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>(){});
        if(dynamicEntryDTOs==null || dynamicEntryDTOs.isEmpty()){
            return new HashMap<>(0);
        }
        // 取出第一个
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        Object analysisPkValue = adjustDyo.getDynamicObject("analysismodel").getPkValue();
        Map<String, Set<Integer>> remarkIndex = preLocateRemarkIndex(dynamicEntryDTO);
        // Creates one summary row per remark group, with adjtitle and adjsummary set to the
        // remark; adjtitle is how saveDynamicObjectCollectionData finds the group again. seq is
        // the size after addNew, giving 1, 2, 3 and so on.
        remarkIndex.keySet().forEach(remark->{
            DynamicObject summaryEntryRow = summaryEntryColl.addNew();
            IDataEntityType dt = summaryEntryRow.getDataEntityType();
            long detailId = ORM.create().genLongId(dt);
            summaryEntryRow.set(dt.getPrimaryKey(), detailId);
            summaryEntryRow.set("seq", summaryEntryColl.size());
            summaryEntryRow.set("adjtitle", remark);
            summaryEntryRow.set("adjsummary", remark);
        });
        Map<String, Object> subEntryDatas = PADataAdjustDataUtil.saveDynamicObjectCollectionData(summaryEntryColl, remarkIndex, dynamicEntryDTO, pk, analysisPkValue);
        // 清除原有json
        adjustDyo.set("adjustjson_tag","");
        SaveServiceHelper.save(new DynamicObject[]{adjustDyo});
        return subEntryDatas;
    }
    /**
     * 子分录字段名和分析模型字段名匹配器
     * @param suffix
     * @param analysisModel
     */
    public static Map<String,String> entryFieldMatchers( String suffix,DynamicObject analysisModel){
        // Reverse lookup used by createAnalysisModelData: the key is getAbbreviateString of the
        // number with the suffix, followed by the suffix, and the value is the plain model number.
        // Measures of types other than ordinary and calculation get no key, so their stored fields
        // find no model field.
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        Map<String,String> map = new HashMap<>(dimensionEntry.size()+measureEntry.size());
        // 遍历维度
        for(DynamicObject dimEntry:dimensionEntry){
            DynamicObject dim = dimEntry.getDynamicObject("dimension");
            String fieldNumber = dim.getString("number");
            map.put(GenerateDynamicEntryDTO.getAbbreviateString(fieldNumber,suffix)+suffix,fieldNumber);
        }
        // 遍历度量
        for(DynamicObject entry:measureEntry){
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            String measureNumber = measure.getString("number");
            // 仅普通度量、计算度量参与匹配
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                map.put(GenerateDynamicEntryDTO.getAbbreviateString(measureNumber,suffix)+suffix,measureNumber);
            }
            else if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                map.put(GenerateDynamicEntryDTO.getAbbreviateString(measureNumber,suffix)+suffix,measureNumber);
            }
        }
        return map;
    }


    /**
     * Loads the sub-entries of every summary row, then focuses row 0 and clears the changed flag,
     * so the freshly loaded bill does not count as edited.
     */
    public static void fullLoad(IFormView view, AbstractBillPlugIn plugIn) {
        IDataModel model = view.getModel();

        DynamicObjectCollection summaryEntry = model.getEntryEntity("summaryentry");
        if(!summaryEntry.isEmpty()){
            for(int i=0;i<summaryEntry.size();i++) {
                loadEntryData(view,i, plugIn);
            }
        }
        model.setEntryCurrentRowIndex("summaryentry",0);
        model.setDataChanged(false);
    }

    /**
     * Loads only row 0's sub-entries; other summary rows are filled by later loadEntryData calls
     * with their index.
     */
    public static void lazyLoad(IFormView view, AbstractBillPlugIn plugIn){
        IDataModel model = view.getModel();
        // 懒加载
        model.setEntryCurrentRowIndex("summaryentry",0);
        loadEntryData(view, 0, plugIn);
        model.setDataChanged(false);
    }


    /**
     * Fills the sub-entries of the summary row at parentIndex from the stored records. It does
     * nothing when the bill has no summary rows or when either sub-entry of that row already has
     * rows, so repeated calls do not duplicate rows.
     */
    public static void loadEntryData(IFormView view, int parentIndex, AbstractBillPlugIn plugIn) {
        IDataModel model = view.getModel();
        Long billId = (Long) model.getDataEntity().getPkValue();
        DynamicObjectCollection summaryEntry = model.getEntryEntity("summaryentry");
        if(summaryEntry.isEmpty()){
            return;
        }
        // 先判断一下其子分录是否存在了
        boolean needLoad = true;
        Map<String, String> relOfEntryKeyAndBasedataIdMap = PADataAdjustDataUtil.RelOfEntryKeyAndBasedataId;
        for(String entryKey:relOfEntryKeyAndBasedataIdMap.keySet()) {
            // needLoad stays true only if both sub-entries are empty.
            needLoad = needLoad && summaryEntry.get(parentIndex).getDynamicObjectCollection(entryKey).size() == 0;
        }
        if(!needLoad){
            return;
        }
        // The changed flag is kept so it can be put back after each sub-entry is filled.
        boolean dataChanged = model.getDataChanged();

        DynamicObject entryRow = summaryEntry.get(parentIndex);
        // Maps seq to pk, keeping the first row when seqs repeat. Records are found through seq
        // parentIndex+1, so summary seqs must start at 1 and follow row order: index 0 uses the
        // row with seq 1.
        Map<Integer, Long> entyrySeqAndPk = summaryEntry.stream().collect(Collectors.toMap(key -> key.getInt("seq"), value -> (Long) value.getPkValue(), (existing, replacement) -> existing));
        Set<Map.Entry<String, String>> entries = relOfEntryKeyAndBasedataIdMap.entrySet();
        for(Map.Entry<String,String> entry: entries) {
            String entryKey = entry.getKey();
            DynamicObjectCollection  subColl = entryRow.getDynamicObjectCollection(entryKey);

            // 子字段集，排除了id 和seq字段,采集源数据分录排除了有效性字段
            List<IDataEntityProperty> dataEntityProperty = PADataAdjustDataUtil.getDataEntityProperty(subColl);
            // 获取调整数据
            DataSet subEntryDatas = PADataAdjustDataUtil.getSubEntryData(entryKey, billId,entyrySeqAndPk.get(parentIndex + 1));
            // 识别行数
            int subEntrySize = PADataAdjustDataUtil.identifySubEntrySize(entry.getValue(), billId,entyrySeqAndPk.get(parentIndex + 1));
            if(subEntrySize==0){
                continue;
            }
            //开始赋值
            model.beginInit();
            // Focuses the parent row so that batchCreateNewEntryRow adds the sub rows under this
            // summary row.
            AbstractGrid.GridState parentEntryState = ((EntryGrid) view.getControl("summaryentry")).getEntryState();
            parentEntryState.setFocusRow(parentIndex);
            model.batchCreateNewEntryRow(entryKey, subEntrySize);
            //赋值子分录引用dynamicobject
            for (Row subEntryData : subEntryDatas) {
                int seq = subEntryData.getInteger("seq");
                // seq starts at 1, so a record with seq 3 fills sub row index 2; all records of
                // one sub row share its seq and land on the same row, one field each.
                int subIndex = seq - 1;
                Object detailId = subEntryData.get("detailid");
                DynamicObject entryRowEntity = model.getEntryRowEntity(entryKey, subIndex, parentIndex);
                entryRowEntity.set("seq", seq);
                // A row created without a pk takes the stored detailid, so saving again keeps the
                // same id, because getDataAdjustEntryDo keeps a nonzero pk.
                if (((Long) entryRowEntity.getPkValue()).compareTo(0L) == 0) {
                    // 新建行没有主键时沿用保存的detailid
                    entryRowEntity.set(entryRowEntity.getDataEntityType().getPrimaryKey(), detailId);
                }
                String fieldkey = subEntryData.getString("fieldkey");
                Optional<IDataEntityProperty> iDataEntityPropertyOptional = dataEntityProperty.stream().filter(dt -> dt.getName().equals(fieldkey)).findFirst();
                // Records whose fieldkey is not among the kept properties, such as valid in the
                // before entry, are ignored.
                if (!iDataEntityPropertyOptional.isPresent()) {
                    continue;
                }
                IDataEntityProperty iDataEntityProperty = iDataEntityPropertyOptional.get();
                String fieldValue = subEntryData.getString("fieldvalue");
                try {
                    // 恢复字段类型
                    Object orifieldValue = PADataAdjustDataUtil.getFieldTypeAndValue(iDataEntityProperty, entryRowEntity, fieldValue);
                    entryRowEntity.set(iDataEntityProperty, orifieldValue);
                    // The row is marked as coming from the database, and the form's changed mark is
                    // put back after endInit to what it was before loading, so loading does not count
                    // as an edit.
                    entryRowEntity.getDataEntityState().setFromDatabase(true);
                    model.setValue(iDataEntityProperty,entryRowEntity, orifieldValue);
                } catch (Exception ex) {
                    logger.info("PADynEntryDataAdjustFormPlugin>>>" + ex.getMessage());
                    logger.info(String.format("PADynEntryDataAdjustFormPlugin>>>EntryBasedata:{%s},id:{%s},Fieldkey:{%s},FieldValue:{%s}", entry.getValue(), subEntryData.getLong("id").toString(), fieldkey, fieldValue));
                    // 加载异常
                    view.showConfirm(ResManager.loadKDString("分录数据加载异常，疑似存在脏数据，请联系系统管理员。","PADataAdjustDataUtil_1","fi-pa-business"),
                            MessageBoxOptions.OK, new ConfirmCallBackListener(PADataAdjustDataUtil.LOADDATA_ERROR, plugIn));
                }
            }
            // Closes the init block for this sub-entry, puts the changed flag back and refreshes
            // only this sub-entry's view.
            model.endInit();
            model.setDataChanged(dataChanged);
            view.updateView(entryKey);
        }
    }

    /**
     * Counts distinct detailids among one summary row's records, which equals the number of sub
     * rows as long as every sub row has at least one record.
     */
    private static int identifySubEntrySize(String entityNumber,  Long billPk, Long rowPk) {

        return ORM.create().count(PADataAdjustDataUtil.class.getSimpleName() + ">>>identifySubEntrySize"
                , entityNumber
                , "detailid",
                new QFilter[]{
                        new QFilter("billid", "=", billPk),
                        new QFilter("entryid", "=", rowPk)
                }, WithDistinctable.get());
    }

    /**
     * Finds pa_dataadjust bills of the given system, model, orgs, period base type and period that
     * pass the status filter. Their ids are grouped by createorg, and one adjust execution per org
     * goes to the engine; with no matching bill nothing runs.
     */
    public static void checkDataAdjust(Long systemId, Long analysisModelId, Collection<Long> orgIds, String periodNumber, Long periodId) {
        // 如果有未关账期调整单，需要触发追溯
        QFilter adjustFilter = new QFilter("analysissystem", "=",systemId)
                .and(new QFilter("analysismodel", "=",analysisModelId))
                .and(new QFilter("createorg", "in",orgIds))
                .and(new QFilter("periodbasetype", "=" ,periodNumber))
                .and("period", "=",periodId);
        QFilter statusFilter = new QFilter("billstatus", "=","E")
                .and("adjuststatus","=","1");// 未关账期默认未关账
        DynamicObjectCollection adjustCol = QueryServiceHelper.query("pa_dataadjust","id,createorg", new QFilter[]{adjustFilter,statusFilter});
        if(adjustCol==null || adjustCol.isEmpty()){
            return;
        }

        // One list per creating org, so each execution carries only that org's bill ids.
        Map<Long, List<Long>> orgMappingAdjust = new HashMap<>(4);
        for(DynamicObject adjustObj:adjustCol){
            Long adjustId = adjustObj.getLong("id");
            Long createOrgId = adjustObj.getLong("createorg");
            List<Long> adjustIdList = orgMappingAdjust.computeIfAbsent(createOrgId, k -> new ArrayList<>(4));
            adjustIdList.add(adjustId);
        }


        for(Map.Entry<Long, List<Long>> entry: orgMappingAdjust.entrySet()) {
            Long orgId = entry.getKey();
            List<Long> adjustIdList = entry.getValue();
            ExecutionLogDTO executionLog = buildDtoByAdjustType(adjustIdList, systemId, analysisModelId, orgId, periodNumber, periodId);
            ExecuteEngineService executeEngineService = (ExecuteEngineService) EngineServiceFactory.getExecuteEngineService();
            executeEngineService.work(executionLog);
        }

    }

    /**
     * Fills an execution log for adjust mode, manual type and status NEW. baseEntity receives
     * periodNumber from checkDataAdjust and goes into the item class type field; executionTime and
     * detailTime are each read from the clock.
     */
    private static ExecutionLogDTO buildDtoByAdjustType(List<Long> adjustIdList,Long analysisSystemId,Long analysisModelId, Long orgId, String baseEntity, Long periodId) {
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(adjustIdList);
        dto.setAnalysisSystem(analysisSystemId);
        dto.setAnalysisModel(analysisModelId);
        dto.setOrgIds(new Long[]{orgId});
        dto.setExecutionMode(ExecutionModeEnum.adjust);
        dto.setItemClassTypeField(baseEntity);
        dto.setStartPeriod(periodId);
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType(ExecutionTypeEnum.MANUAL.getCode());
        return dto;
    }

    /**
     * Loads the bill and its full model from the cache, gets the sub-entry records (converting the
     * JSON first if needed) and turns them into model detail objects, which are returned, not
     * saved.
     */
    public static List<DynamicObject> createAnalysisModelData(Object adjustBillId) throws Exception {
        DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingle(adjustBillId, "pa_dataadjust");
        DynamicObject anaModel = adjustDyo.getDynamicObject("analysismodel");
        anaModel = BusinessDataServiceHelper.loadSingleFromCache(anaModel.getPkValue(), "pa_analysismodel");

        // 获取子数据
        Map<String, Object> subEntryDatas = getSubEntryDatas(adjustBillId);
        // 构建子数据
        List<DynamicObject> saveDataList = createAnalysisModelData(subEntryDatas, anaModel);

        return saveDataList;
    }

    /**
     * Builds one detail object per stored sub row by reading each sub-entry's records in
     * consecutive blocks of equal size. With 15 records for 3 rows, batch is 5 and row i takes
     * records 5i to 5i+4. This needs each sub row's records to be adjacent and every sub row to
     * have the same number of them.
     */
    public static List<DynamicObject> createAnalysisModelData(Map<String, Object> subEntryDatas, DynamicObject anaModel) throws Exception {
        // 构建分析模型数据的实体对象
        List<DynamicObject> saveDataList = new ArrayList<>();
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(anaModel.getLong("id"));
        // 生成明细数据
        String detailModelEntityNumber = analysisModelTable.buildDetailEntityNum();
        List<String> oriMeasureNums = PAAnalysisModelHelper.queryModelDimMeasureNums(anaModel,false,true,false);
        List<String> modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(anaModel);
        boolean detailContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(detailModelEntityNumber);
        for(Map.Entry<String, String> entry : PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.entrySet()) {
            String entryKey = entry.getKey();
            String suffix = entry.getValue();
            // The count stored under the key plus "size" by saveDynamicObjectCollectionData or
            // getSubEntryDatas; a sub-entry with 0 rows is skipped.
            int entrySize = (Integer) subEntryDatas.get(entryKey+"size");
            if(entrySize==0) continue;
            List<DynamicObject> entryDatas = (List<DynamicObject>) subEntryDatas.get(entryKey);
            // Generates one id for the detail entity per output row.
            long[] ids = DB.genLongIds(detailModelEntityNumber, entrySize);
            int idx = 0;
            // 每行数据由batch个字段组成
            int batch = entryDatas.size() / entrySize;
            Map<String,String> matchers = entryFieldMatchers(suffix,anaModel);
            for(int i=0;i<entrySize;i++) {
                DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(detailModelEntityNumber);
                newDyo.set("id", ids[idx++]);
                long detailId = 0L;
                // 逐个字段组装一行数据
                for(int j=i*batch;j<batch*(i+1);j++) {
                    DynamicObject subRowFieldData = entryDatas.get(j);
                    long curDetailId = subRowFieldData.getLong("detailid");
                    if(detailId==0L) detailId = curDetailId;
                    // A different detailid inside one block means a row's records are missing or
                    // out of place, so the whole build stops with KDBizException rather than
                    // mixing two rows.
                    if(curDetailId!= detailId) {
                        logger.info(String.format("AdjustAction>>>dirty data:[entryKey:{%s},fid:{%s},detailId:{%s},curDetailId:{%s}]", entryKey, subRowFieldData.getPkValue().toString(), detailId, curDetailId));
                        throw new KDBizException(ResManager.loadKDString("疑似出现脏数据导致数据列缺失，请联系系统管理员。","AdjustAction_1","fi-pa-business"));
                    }
                    String fieldkey = subRowFieldData.getString("fieldkey");
                    String fieldtype = subRowFieldData.getString("fieldtype");
                    String fieldvalue = subRowFieldData.getString("fieldvalue");
                    //各种类型转换
                    Object originValue = PADataAdjustDataUtil.restordValue(fieldtype, fieldvalue);

                    // A before row's originid links the new detail row to its source data through
                    // execparentbillid.
                    if(EntryBefore.equals(entryKey) && "originid".equals(fieldkey)){
                        // 设置字段id
                        newDyo.set("execparentbillid",originValue);
                    }else{
                        //转换成原字段，除id字段外都会包含后缀_b或者_p
                        String modelFieldKey = matchers.get(fieldkey);
                        // Before-adjustment measures are written as zero minus the value, so 100
                        // becomes -100, while the after row carries its value unchanged.
                        if(EntryBefore.equals(entryKey) && oriMeasureNums.contains(modelFieldKey)){
                            // 调整前数据的度量取反
                            newDyo.set(modelFieldKey, BigDecimal.ZERO.subtract((BigDecimal) originValue));
                        }else{
                            // 基础数据字段加载对应的基础数据对象
                            IDataEntityProperty prop = newDyo.getDynamicObjectType().getProperties().get(modelFieldKey);
                            // A basedata field gets the object loaded by its id; a null value or a
                            // non-basedata field is set as it is.
                            if(prop instanceof BasedataProp && originValue!=null){
                                DynamicObject bsdObj = BusinessDataServiceHelper.loadSingleFromCache(originValue,((BasedataProp) prop).getBaseEntityId());
                                newDyo.set(modelFieldKey, bsdObj);
                            }else{
                                newDyo.set(modelFieldKey,originValue);
                            }
                        }
                    }
                }
                // 明细表含维度哈希时计算维度哈希
                if(detailContainsDimHash) {
                    setAnalysisModelDataFixValue(entryKey,modelHashDimensionNumberList,newDyo);
                }else{
                    setAnalysisModelDataFixValue(entryKey,null,newDyo);
                }
                saveDataList.add(newDyo);
            }
        }

        return saveDataList;
    }

    /**
     * Sets datastatus to OFF_ADJUST for before rows and ADJUST for after rows and sets the status
     * flags to 0. createtime and createstamp come from one instant, so they agree, and dimhash is
     * set only when a list is given.
     */
    private static void setAnalysisModelDataFixValue(String entryKey,List<String> modelHashDimensionNumberList,DynamicObject newDyo){
        if(EntryBefore.equals(entryKey)){
            newDyo.set("datastatus", DataStatusEnum.OFF_ADJUST.getLongCode());
        }else {
            newDyo.set("datastatus", DataStatusEnum.ADJUST.getLongCode());
        }
        newDyo.set("offstatus", 0);
        newDyo.set("collectstatus", 0);
        newDyo.set("operationstatus", 0);
        newDyo.set("situationtype", 0);
        newDyo.set("del",0);
        Date now = new Date();
        newDyo.set("createtime", now);
        newDyo.set("createstamp", now.getTime());

        if(modelHashDimensionNumberList!=null){
            newDyo.set("dimhash", AnalysisModelHashUtil.calculateDimHash(newDyo,modelHashDimensionNumberList));
        }
    }

    /**
     * 从升级后的格式中获取数据
     * @param adjustBillId
     * @return
     * @throws ParseException
     */
    private static Map<String, Object> getSubEntryDatas(Object adjustBillId) throws ParseException {
        // 升级
        Map<String, Object> subEntryDatas = upgrade(adjustBillId);
        // 保证子分录的排序从上到下，主要用于检测脏数据
        if(subEntryDatas.isEmpty()){
            // An empty result from upgrade means nothing was converted, so the stored records of
            // both entities are loaded, ordered by detailid. The ordering keeps each sub row's
            // records together, as createAnalysisModelData's block slicing and detailid check
            // need, and the same keys as upgrade's map are filled.
            String fields = DataAdjustEntryConstant.getAllFields();
            QFilter[] qFilters = { new QFilter("billid", "=", adjustBillId)};
            // 源数据
            DynamicObject[] beforeEntryDatas = BusinessDataServiceHelper.load(PADataAdjustDataUtil.EntryBefore_BaseDataId, fields, qFilters,"detailid");
            // 取源数据id
            List<Object> sourceDataIdSet = getFieldValueCollByFieldKey(beforeEntryDatas, "originid",false);
            subEntryDatas.put("sourceDataIdSet",sourceDataIdSet);
            subEntryDatas.put("beforeadjustentrysize",sourceDataIdSet.size());
            subEntryDatas.put(PADataAdjustDataUtil.EntryBefore,Arrays.stream(beforeEntryDatas).collect(Collectors.toList()));
            // 调后数据
            DynamicObject[] afterEntryDatas = BusinessDataServiceHelper.load(PADataAdjustDataUtil.EntryAfter_BaseDataId, fields, qFilters,"detailid");
            // 取改变的数据或者新增数据的detailid
            List<Object> changeOrAddIdSet = getFieldValueCollByFieldKey(afterEntryDatas, "detailid",true);
            subEntryDatas.put("afteradjustentrysize",changeOrAddIdSet.size());
            subEntryDatas.put(PADataAdjustDataUtil.EntryAfter,Arrays.stream(afterEntryDatas).collect(Collectors.toList()));
        }
        return subEntryDatas;
    }

    /**
     * 获取对应fieldkey的值集合
     * @param beforeEntryDatas
     * @param fieldValueKey
     * @return
     */
    private static List<Object> getFieldValueCollByFieldKey(DynamicObject[] beforeEntryDatas, String fieldValueKey, boolean distinct) throws ParseException {
        // A set is used when distinct is true, so duplicates collapse and order is lost; otherwise
        // a list is used. A record whose fieldkey equals the requested key adds its restored
        // value, and any other record adds its own property of that name if its type has one; for
        // detailid, the set ends up with one value per sub row.
        Collection<Object> fieldValues;
        if (distinct) {
            fieldValues = new HashSet<>(beforeEntryDatas.length / 2);
        } else {
            fieldValues = new ArrayList<>(beforeEntryDatas.length / 2);
        }
        for(DynamicObject beforeEntryData : beforeEntryDatas) {
            String fieldKey = beforeEntryData.getString("fieldkey");
            if(fieldKey.equals(fieldValueKey)) {
                String fieldType = beforeEntryData.getString("fieldtype");
                String fieldValue = beforeEntryData.getString("fieldvalue");
                fieldValues.add(PADataAdjustDataUtil.restordValue(fieldType, fieldValue));
            }else{
                DataEntityPropertyCollection properties = beforeEntryData.getDynamicObjectType().getProperties();
                if(properties.containsKey(fieldValueKey)){
                    fieldValues.add(beforeEntryData.get(fieldValueKey));
                }
            }
        }
        return new ArrayList<>(fieldValues);
    }
}
