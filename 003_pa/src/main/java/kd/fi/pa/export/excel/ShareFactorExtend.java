/*
 * Turns one share factor's block of imported spreadsheet rows into a checked business record. The
 * caller creates an instance for a row range (start and length) and calls init first, because
 * validate and createDynamicObject both read the header values that init stores. validate collects
 * messages into a shared map keyed by row index. createDynamicObject builds a pa_sharefactor
 * object with its dimension list and detail entries. Column data arrive as ColumnData lists
 * indexed by row: header columns have an empty entry name and detail columns have one.
 * deleteErrorMsg and deleteHeadMsg remove messages that the shared map holds for this block's
 * rows.
 */
package kd.fi.pa.export.excel;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;

/**
 * 共享因子扩展类
 *
 */
public class ShareFactorExtend {
    //编号
    private String number;
    //名称
    private String name;
    //类型
    private String factorType;
    //维度
    private String dimensionIds;
    //描述
    private String describe;
    //起始行号
    private int start;
    //行数
    private int length;


    /**
     * Rows are zero-based indexes into every ColumnData list. Header values sit at start, and
     * detail rows run from start to start + length - 1, so start 3 with length 2 covers indexes 3
     * and 4.
     */
    public ShareFactorExtend(int start,int length){
        this.start=start;
        this.length=length;
    }


    /**
     * Reads header values from row start only, after grouping header columns by property name. For
     * number, name, factortype and describe, a value is taken only when exactly one column maps to
     * that property. For dimension, the first column is used whenever any exist.
     */
    public void init(List<ColumnData> columnDataList){
        List<ColumnData> headData = columnDataList.stream().filter(cd -> {
            ExcelColumn ec = cd.getEc();
            return StringUtils.isEmpty(ec.getEntryName());
        }).collect(Collectors.toList());
        Map<String, List<ColumnData>> headFieldDataMap = headData.stream().collect(Collectors.groupingBy(cd -> cd.getEc().getProperty().getName()));
        List<ColumnData> fieldDataColumnDataList = headFieldDataMap.get("number");
        if (fieldDataColumnDataList.size() == 1) {
            this.number = (String)fieldDataColumnDataList.get(0).getDataList().get(start);
        }
        fieldDataColumnDataList = headFieldDataMap.get("name");
        if (fieldDataColumnDataList.size() == 1) {
            this.name = (String)fieldDataColumnDataList.get(0).getDataList().get(start);
        }
        fieldDataColumnDataList = headFieldDataMap.get("factortype");
        if (fieldDataColumnDataList.size() == 1) {
            this.factorType = (String)fieldDataColumnDataList.get(0).getDataList().get(start);
        }
        fieldDataColumnDataList = headFieldDataMap.get("dimension");
        if (CollectionUtils.isNotEmpty(fieldDataColumnDataList)) {
            this.dimensionIds = (String) fieldDataColumnDataList.get(0).getDataList().get(start);
        }
        fieldDataColumnDataList = headFieldDataMap.get("describe");
        if (fieldDataColumnDataList.size() == 1) {
            this.describe = (String)fieldDataColumnDataList.get(0).getDataList().get(start);
        }
    }

    /**
     * Returns false if any check fails and records messages per row in errorMessageMap. The header
     * checks always run. The detail checks run only when the type is present and legal and the
     * dimension ids have no unresolved marker. The duplicate check runs only when no detail row
     * reported an error.
     */
    public boolean validate(List<ColumnData> columnDataList, Map<String, DynamicObject> dimNumberToDataMap, Map<Integer, List<String>> errorMessageMap, String periodNumber) {
        boolean isSuccess = true;
        // Header messages share the list stored under key start, so they appear together with the
        // first detail row's messages.
        List<String> headErrorList=errorMessageMap.computeIfAbsent(start, k -> new ArrayList<>(10));
        if(StringUtils.isEmpty(this.number)){
            headErrorList.add(ResManager.loadKDString("编号列不能为空","ShareFactorExtend_0", "fi-pa-business",new Object[0]));
            isSuccess=false;
        }
        if(StringUtils.isEmpty(this.name)){
            headErrorList.add(ResManager.loadKDString("名称列不能为空","ShareFactorExtend_1", "fi-pa-business",new Object[0]));
            isSuccess=false;
        }
        if(StringUtils.isEmpty(this.factorType)){
            headErrorList.add(ResManager.loadKDString("类型列不能为空","ShareFactorExtend_2", "fi-pa-business",new Object[0]));
            isSuccess=false;
        }else{
            // An illegal type value fails validation without this method adding a message of its
            // own.
            if(BaseExportHandler.isIllegality(this.factorType)){
                isSuccess=false;
            }
        }
        if(StringUtils.isEmpty(this.dimensionIds)){
            headErrorList.add(ResManager.loadKDString("维度编号列不能为空","ShareFactorExtend_3", "fi-pa-business",new Object[0]));
            isSuccess=false;
        }else {
            // Detail rows are examined only for a non-empty, legal type. Otherwise only the header
            // messages are produced.
            if(StringUtils.isNotEmpty(factorType)&&!BaseExportHandler.isIllegality(factorType)){
                // An unresolved id appears as the marker notFound, followed by one character and
                // then the dimension number. The number is cut from after that character up to the
                // next comma or the end, so "notFound:D9,12" yields D9. Only the first marker is
                // reported.
                if(dimensionIds.contains("notFound")){
                    String fix = dimensionIds.split("notFound")[1];
                    String dimNumber = fix.indexOf(",") > -1 ? fix.substring(1, fix.indexOf(",")) : fix.substring(1);
                    String errorMsg = ResManager.loadKDString("维度编号列中维度编号为%s，找不到对应的维度，请检查模型配置维度。", "ShareFactorExtend_4",
                            "fi-pa-business", new Object[0]);
                    errorMsg = String.format(errorMsg, dimNumber);
                    headErrorList.add(errorMsg);
                    isSuccess = false;
                }else {
                    String[] idArr = this.dimensionIds.split(",");
                    // Maps each model dimension's primary key, as text, to its number, so the
                    // header ids can be turned into column property names. An id absent from the
                    // model maps to null.
                    Map<String, String> idToNumberMap = dimNumberToDataMap.values().stream().collect(Collectors.toMap(dimObj -> String.valueOf(dimObj.getPkValue()), dimObj -> dimObj.getString("number")));
                    Set<String> dimNumberSet = new LinkedHashSet<>();
                    for (String dimIdStr : idArr) {
                        if(StringUtils.isNotEmpty(dimIdStr)) {
                            dimNumberSet.add(idToNumberMap.get(dimIdStr));
                        }
                    }

                    // The period dimension may not be listed among the dimensions; for type "0" it
                    // is added automatically further down.
                    if (dimNumberSet.contains(periodNumber)){
                        //维度列中不能存在维度编号为%s的期间维度。
                        String errorMsg = ResManager.loadKDString("维度列中不能存在维度编号为%s的期间维度。", "ShareFactorExtend_5",
                                "fi-pa-business", new Object[0]);
                        errorMsg = String.format(errorMsg, periodNumber);
                        headErrorList.add(errorMsg);
                        isSuccess = false;
                    }
                    // Every date-type dimension in the model that also appears in the list is
                    // collected into one comma-separated message. substring(1) drops the leading
                    // comma.
                    Set<String> dateDimNumberSet = dimNumberToDataMap.values().stream().filter(dimObj -> DimensionTypeEnum.getEnum((String) dimObj.get("dimensiontype")) == DimensionTypeEnum.DATE).map(dimObj -> dimObj.getString("number")).collect(Collectors.toSet());
                    StringBuilder sb = new StringBuilder();
                    for (String dateDimNumber : dateDimNumberSet) {
                        if (dimNumberSet.contains(dateDimNumber)){
                            sb.append(',').append(dateDimNumber);
                        }
                    }
                    if (sb.length() > 0){
                        String errorMsg = ResManager.loadKDString("维度编号列中不能存在维度编号为%s的维度。", "ShareFactorExtend_6",
                                "fi-pa-business", new Object[0]);
                        errorMsg = String.format(errorMsg, sb.substring(1));
                        headErrorList.add(errorMsg);
                        isSuccess = false;
                    }
                    // The period (type "0" only) and "value" are added after the checks above, so
                    // those checks see only the listed dimensions. Both columns are still picked
                    // up as detail columns.
                    if (this.factorType.equals("0")){
                        dimNumberSet.add(periodNumber);
                    }
                    dimNumberSet.add("value");
                    // Detail columns are those with a non-empty entry name whose property name is
                    // a wanted dimension number, the period number or value.
                    List<ColumnData> entryData = columnDataList.stream().filter(cd -> {
                        ExcelColumn ec = cd.getEc();
                        String dimNumber = ec.getProperty().getName();
                        return StringUtils.isNotEmpty(ec.getEntryName()) && dimNumberSet.contains(dimNumber);
                    }).collect(Collectors.toList());
                    Map<IDataEntityProperty, List<ColumnData>> entryFieldDataMap = entryData.stream().collect(Collectors.groupingBy(cd -> cd.getEc().getProperty()));
                    Set<Map.Entry<IDataEntityProperty, List<ColumnData>>> entryFieldDataEntrySet = entryFieldDataMap.entrySet();
                    Map<Integer, List<String>> entryErrorMap=new HashMap<>(this.length);
                    // Each row of the block gets an entry in entryErrorMap, even an empty one. The
                    // merge loop below reads these entries without a null check.
                    for (int index = 0; index < this.length; index++) {
                        int rowIndex = this.start + index;
                        boolean rowIsNull = true;
                        List<String> rowErrorList=entryErrorMap.computeIfAbsent(rowIndex, k -> new ArrayList<>(1));
                        List<String> rowEmptyError = new ArrayList<>(10);
                        for (Map.Entry<IDataEntityProperty, List<ColumnData>> iDataEntityPropertyListEntry : entryFieldDataEntrySet) {
                            List<ColumnData> fieldColumnList = iDataEntityPropertyListEntry.getValue();
                            //单列为普通字段，多列为基础资料
                            if (fieldColumnList.size()==1) {
                                ColumnData cd = fieldColumnList.get(0);
                                // A null cell in the value column is allowed. Any other null cell
                                // becomes a pending empty message that is kept only if the row
                                // does not turn out to be wholly blank.
                                Object factorValue = cd.getDataList().get(rowIndex);
                                //有值
                                if (factorValue != null) {
                                    rowIsNull = false;
                                    //检查非法
                                    if(BaseExportHandler.isIllegality(factorValue)){
                                        isSuccess=false;
                                    }
                                } else {
                                    //没值
                                    if (!"value".equals(cd.getEc().getNumber())) {
                                        rowEmptyError.add(emptyMessage(cd));
                                    }
                                    continue;
                                }
                            } else if(fieldColumnList.size()>1){
                                // For base data only the first column's cell is read. The string
                                // notFound marks a number with no match, and a List marks several
                                // matches; each of these is an immediate error. A null cell is a
                                // pending empty error.
                                ColumnData cd = fieldColumnList.get(0);
                                Object baseId = cd.getDataList().get(rowIndex);
                                if(baseId!=null){
                                    rowIsNull = false;
                                    if ("notFound".equals(baseId)) {
                                        rowErrorList.add(notFoundMessage(cd));
                                        isSuccess=false;
                                    }else if(baseId instanceof List){
                                        rowErrorList.add(mulValueMessage(cd));
                                        isSuccess=false;
                                    }
                                }else{
                                    rowEmptyError.add(emptyMessage(cd));
                                }
                            }
                        }
                        //只有一行且整行为空时，不报空值错误
                        if (rowIsNull && this.length == 1) {
                            continue;
                        }
                        // Pending empty errors fail the block. In a multi-row block, even a wholly
                        // blank row reports every one of its empty columns.
                        if(!rowEmptyError.isEmpty()) {
                            isSuccess=false;
                            rowErrorList.addAll(rowEmptyError);
                        }
                    }
                    // Copies entry errors into the shared map. A row with no list yet gets this
                    // row's own list object; otherwise the errors are appended, so the start row's
                    // messages follow the header messages.
                    boolean isComplete = true;
                    //先检查纵向完整性
                    for (int index = 0; index < this.length; index++) {
                        int rowIndex = this.start + index;
                        List<String> entryErrorList = entryErrorMap.get(rowIndex);
                        List<String> rowErrorList = errorMessageMap.get(rowIndex);
                        if(!entryErrorList.isEmpty()){
                            isComplete=false;
                            if(rowErrorList==null){
                                errorMessageMap.put(rowIndex,entryErrorList);
                            }else{
                                rowErrorList.addAll(entryErrorList);
                            }
                        }
                    }

                    if(isComplete){
                        //检查维度组合是否重复
                        boolean hasPeriod = dimNumberSet.remove(periodNumber);
                        dimNumberSet.remove("value");
                        Map<String, List<ColumnData>> dimEntryFieldDataMap = entryData.stream().collect(Collectors.groupingBy(cd -> cd.getEc().getProperty().getName()));
                        //记录每行数据，判断是否重复
                        Map<String,List<String>> combinationMap=new LinkedHashMap<>(1);
                        // Each row's key is the period value followed by each dimension value in
                        // header order, joined by commas. For period 101 and dimension values 7
                        // and null, the key is "101,7,null". With no period and no dimensions the
                        // key is empty and the row is not recorded.
                        for (int index = 0; index < this.length; index++) {
                            int rowIndex = this.start + index;
                            StringBuilder currentRowCombination=new StringBuilder();
                            if (hasPeriod){
                                List<ColumnData> periodDataList = dimEntryFieldDataMap.get(periodNumber);
                                Object periodId = periodDataList.get(0).getDataList().get(rowIndex);
                                currentRowCombination.append(',').append(periodId);
                            }
                            for (String dimNumber : dimNumberSet) {
                                List<ColumnData> dimDataList = dimEntryFieldDataMap.get(dimNumber);
                                Object valueObject = dimDataList.get(0).getDataList().get(rowIndex);
                                currentRowCombination.append(',').append(valueObject);
                            }
                            if (currentRowCombination.length() > 0){
                                String combinationKey = currentRowCombination.substring(1);
                                List<String> combinationRowList = combinationMap.get(combinationKey);
                                if (combinationRowList==null){
                                    combinationRowList= new ArrayList<>(1);
                                }
                                // Rows are reported as rowIndex + 5, so index 0 shows as 5 and
                                // index 2 as 7.
                                combinationRowList.add(String.valueOf(rowIndex + 5));
                                combinationMap.put(combinationKey,combinationRowList);
                            }
                        }
                        if(!combinationMap.isEmpty()) {
                            StringBuilder repeatMsgBuilder = new StringBuilder();
                            // Only keys shared by two or more rows are reported. Rows 0 and 2 with
                            // equal keys give "[5,7]", and several groups are joined, as in
                            // "[5,7],[6,8]". substring(1) removes the leading comma.
                            for (Map.Entry<String, List<String>> entry : combinationMap.entrySet()) {
                                List<String> combinationRowList = entry.getValue();
                                if(combinationRowList!=null && combinationRowList.size()>1){
                                    repeatMsgBuilder.append(',').append("[").append(String.join(",", combinationRowList)).append("]");
                                }
                            }
                            if(repeatMsgBuilder.length() > 0){
                                isSuccess=false;
                                String errorMessage;
                                if(hasPeriod){
                                    errorMessage = String.format(ResManager.loadKDString("第%s行期间+维度组合重复，请更改。", "ShareFactorExtend_7", "fi-pa-business", new Object[0]), repeatMsgBuilder.substring(1));
                                }else{
                                    errorMessage = String.format(ResManager.loadKDString("第%s行维度组合重复，请更改。", "ShareFactorExtend_8", "fi-pa-business", new Object[0]), repeatMsgBuilder.substring(1));
                                }
                                // The duplicate message is stored under
                                // ShareFactorExportHandler.REPEATMSG rather than a row index,
                                // because it concerns several rows.
                                List<String> repeatErrorList=errorMessageMap.computeIfAbsent(ShareFactorExportHandler.REPEATMSG, k -> new ArrayList<>(10));
                                repeatErrorList.add(errorMessage);
                            }
                        }

                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Each message helper prefixes the column's display name to a localized text. deleteHeadMsg
     * relies on this prefix to find messages by column name.
     */
    private String mulValueMessage(ColumnData columnData) {
        //列无法根据编号确定唯一一条基础资料数据。
        String error = ResManager.loadKDString("列无法根据编号确定唯一一条基础资料数据。", "ShareFactorExtend_9", "fi-pa-business", new Object[0]);
        return columnData.getEc().getName() + error;
    }

    /**
     * Used when a base-data cell holds the notFound marker, meaning no record matched the entered
     * number.
     */
    private String notFoundMessage(ColumnData columnData) {
        //列值不合法，找不到对应基础资料。
        String error = ResManager.loadKDString("列值不合法，找不到对应基础资料。", "ShareFactorExtend_10", "fi-pa-business", new Object[0]);
        return columnData.getEc().getName() + error;
    }

    /**
     * Used for a null cell in any detail column except the value column.
     */
    private String emptyMessage(ColumnData columnData) {
        //列不能为空
        String error = ResManager.loadKDString("列不能为空", "ShareFactorExtend_11", "fi-pa-business", new Object[0]);
        return columnData.getEc().getName() + error;
    }

    /**
     * Builds a new pa_sharefactor object from the init values and the detail rows, expecting
     * validate to have passed; nothing here saves it. System and model ids come from
     * analysisModelObj, and the record is flagged as imported.
     */
    public DynamicObject createDynamicObject(List<ColumnData> columnDataList, Map<String, DynamicObject> dimNumberToDataMap, String periodNumber, DynamicObject analysisModelObj) {
        DynamicObject currData = BusinessDataServiceHelper.newDynamicObject("pa_sharefactor");
        currData.set("number",this.number);
        currData.set("name",this.name);
        currData.set("factortype",this.factorType);
        currData.set("describe",this.describe);
        currData.set("analysis_system_id",analysisModelObj.get("analysis_system_id"));
        currData.set("analysis_model_id",analysisModelObj.getPkValue());
        currData.set("isimport", true);
        // The dimension rows are filled through this collection and then set back on the same
        // field below.
        DynamicObjectCollection dimCols = currData.getDynamicObjectCollection("dimension");
        String[] idArr=this.dimensionIds.split(",");
        Map<String, String> idToNumberMap = dimNumberToDataMap.values().stream().collect(Collectors.toMap(dimObj -> String.valueOf(dimObj.getPkValue()), dimObj -> dimObj.getString("number")));
        Set<String> dimNumberSet = new LinkedHashSet<>();
        boolean hasPeriod = false;
        // The period dimension must be present in dimNumberToDataMap, because its type is read
        // unconditionally for the period DTO.
        DynamicObject periodDim = dimNumberToDataMap.get(periodNumber);
        DimensionTypeEnum periodEnum = DimensionTypeEnum.getEnum(periodDim.getString("dimensiontype"));
        if (this.factorType.equals("0")){
            dimNumberSet.add(periodNumber);
            hasPeriod=true;
        }
        // Every id, in header order, becomes one dimension row with the id parsed as a long.
        // Non-empty ids also add their dimension number to the wanted detail columns.
        for(String idStr:idArr){
            DynamicObject row = dimCols.addNew();
            row.set("fbasedataid_id",Long.valueOf(idStr));
            if(StringUtils.isNotEmpty(idStr)) {
                dimNumberSet.add(idToNumberMap.get(idStr));
            }
        }
        dimNumberSet.add("value");
        currData.set("dimension",dimCols);
        List<ColumnData> entryData = columnDataList.stream().filter(cd -> {
            ExcelColumn ec = cd.getEc();
            String dimNumber = ec.getProperty().getName();
            return StringUtils.isNotEmpty(ec.getEntryName()) && dimNumberSet.contains(dimNumber);
        }).collect(Collectors.toList());
        // Detail columns grouped by property name. The first column of each group supplies that
        // row's value.
        Map<String, List<ColumnData>> dimEntryFieldDataMap = entryData.stream().collect(Collectors.groupingBy(cd -> cd.getEc().getProperty().getName()));

        //期间和因子值单独处理，不参与维度循环
        dimNumberSet.remove(periodNumber);
        dimNumberSet.remove("value");

        //期间类型因子不填明细
        if (!ShareFactorTypeEnum.PERIOD.getCode().equals(this.factorType)) {
            // One detail entry is built per row of the block, unless all of that row's dimension
            // values are null.
            DynamicObjectCollection entryCols = currData.getDynamicObjectCollection("share_factor_entry");
            for (int index = 0; index < this.length; index++) {
                int rowIndex = this.start + index;

                List<ShareFactorDimensionDTO> factorDimensionDTOList=new ArrayList<>(dimNumberSet.size());
                StringBuilder valueBuilder=new StringBuilder();
                // The period value goes first, both in the DTO list under the fixed name period
                // and in the value key. This matches the key order that validate uses for
                // duplicates.
                if (hasPeriod){
                    List<ColumnData> periodDataList = dimEntryFieldDataMap.get(periodNumber);
                    Object periodId = periodDataList.get(0).getDataList().get(rowIndex);
                    valueBuilder.append(',').append(periodId);
                    factorDimensionDTOList.add(new ShareFactorDimensionDTO("period",periodEnum,periodId));
                }
                // Only dimension values count toward isAllValueNull. A row with a period or amount
                // but no dimension value is therefore skipped.
                boolean isAllValueNull = true;
                for (String dimNumber : dimNumberSet) {
                    DynamicObject dynamicObject = dimNumberToDataMap.get(dimNumber);
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
                    List<ColumnData> dimDataList = dimEntryFieldDataMap.get(dimNumber);
                    Object value = dimDataList.get(0).getDataList().get(rowIndex);
                    if (value != null) {
                        isAllValueNull = false;
                    }
                    valueBuilder.append(',').append(value);
                    ShareFactorDimensionDTO dto = new ShareFactorDimensionDTO(dimNumber, dimensionType, value);
                    factorDimensionDTOList.add(dto);
                }
                if(!isAllValueNull) {
                    DynamicObject rowData = entryCols.addNew();
                    // dimensionjson_tag holds the DTO list as JSON. value_pks_tag holds the
                    // comma-joined values without the leading comma, e.g. "101,7".
                    rowData.set("dimensionjson_tag", JSON.toJSONString(factorDimensionDTOList));
                    if (valueBuilder.length() > 0) {
                        rowData.set("value_pks_tag", valueBuilder.substring(1));
                    }
                    List<ColumnData> factorValue = dimEntryFieldDataMap.get("value");
                    Object value = factorValue.get(0).getDataList().get(rowIndex);
                    // A blank amount on a kept row is stored as zero.
                    rowData.set("value", value == null ? BigDecimal.ZERO : value);
                }
            }
            currData.set("share_factor_entry",entryCols);
        }
        // New records are stored enabled, with status C, and the current user and time as creator
        // and creation time.
        currData.set("enable","1");
        currData.set("status","C");
        RequestContext rc = RequestContext.get();
        currData.set("creator_id",rc.getCurrUserId());
        currData.set("createtime",new Date());
        return currData;
    }

    /**
     * Removes every message keyed to this block's rows, including the header messages stored under
     * start.
     */
    public void deleteErrorMsg(Map<Integer, List<String>> errorMessageMap) {
        for (int index = 0; index < this.length; index++) {
            int rowIndex = this.start + index;
            errorMessageMap.remove(rowIndex);
        }
    }

    /**
     * 删除从第二行起以表头列名开头的校验信息
     */
    public void deleteHeadMsg(Map<Integer, List<String>> errorMessageMap, List<ColumnData> columnDataList) {
        List<ColumnData> headData = columnDataList.stream().filter(cd -> {
            ExcelColumn ec = cd.getEc();
            return StringUtils.isEmpty(ec.getEntryName());
        }).collect(Collectors.toList());

        // Starts at the second row of the block, so messages under start are kept. A message is
        // removed when it begins with any header column's display name, the prefix that the
        // message helpers add.
        for (int index = 1; index < this.length; index++) {
            int rowIndex = this.start + index;
            List<String> rowErrorMsg = errorMessageMap.get(rowIndex);
            if(!CollectionUtils.isEmpty(rowErrorMsg) && !CollectionUtils.isEmpty(headData)){
                for(ColumnData headDatum:headData){
                    //信息以表头列名开头则删除
                    Iterator<String> iterator = rowErrorMsg.iterator();
                    String displayName = headDatum.getEc().getName();
                    while (iterator.hasNext()) {
                        String errMsg = iterator.next();
                        if (errMsg.startsWith(displayName)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFactorType() {
        return factorType;
    }

    public void setFactorType(String factorType) {
        this.factorType = factorType;
    }

    /**
     * Raw comma-separated id list as read from the sheet. It may still hold the notFound marker
     * that validate looks for.
     */
    public String getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(String dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    public int getStart() {
        return start;
    }

    /**
     * Changing start or length shifts which rows every other method reads and which error keys it
     * uses.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

}
