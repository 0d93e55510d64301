/*
 * Converts the rows of a FilterCondition into one boolean expression script, built from calls such
 * as isToday, arrayIn, newArray, parseDate and parseDateTime that the script engine is expected to
 * provide. buildScript drives the work. For each row it resolves the FilterField through a
 * per-instance cache and picks a CompareType. It then hands the row to one of three builders:
 * getConstValue for keyword comparisons, getManuInputFilterString for typed values, or
 * getComboxFilterString for dropdown values. The manual path first runs checkInputValue, which
 * validates the raw values and turns them into quoted script literals. Row fragments are joined
 * with the previous row's AND/OR setting, and the bracket balance is checked as rows are added.
 */
package kd.fi.pa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.IFilterValueSetter;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

/**
 * 公式取数规则语句创建
 */
public class ScriptBuilder {

    /**
     * Double quote used to wrap string literals in the generated script. checkInputValue uses it
     * to quote single values and to build newArray("a","b") lists.
     */
    private static String marks = "\"";          // 转义的引号标记
    private FilterCondition filterCondition;    // 过滤条件
    private MainEntityType billEntityType;              // 单据实体类型
    /**
     * Turns a row's stored values into objects. getFieldValue then converts them to strings,
     * keeping null entries as null.
     */
    private IFilterValueSetter filterValueSetter = new DefaultFilterValueSetter();  // 参数取值
    /**
     * Cache of resolved FilterFields keyed by field name alone, filled by getFilterField and kept
     * for the life of this builder.
     */
    private Map<String, FilterField> allFilterFields = new HashMap<>();
    /**
     * Entity metadata looked up by entity number, so each entity is loaded from
     * EntityMetadataCache only once per builder.
     */
    private Map<String, MainEntityType> cachedDataTypes = new HashMap<>();

    // 最小可以过滤的系统日期时间
    private static final Date minSystemDateTime;
    static {
        // Only the year of this date is read later. checkInputDate and checkInputDateTime reject
        // inputs whose year is earlier than it, so the time of day kept from getInstance does not
        // matter.
        Calendar calendar = Calendar.getInstance();
        calendar.set(1900, Calendar.JANUARY, 1);
        minSystemDateTime = calendar.getTime();
        // Compare types from the shared filter metadata for id "9", indexed by their id.
        // getCompareType checks this map before asking the field itself. Collectors.toMap would
        // fail class loading if two entries shared an id.
        fieldCompareTypeMap = FilterMetadata.get().getCompareTypes("9").stream().collect(Collectors.toMap(CompareType::getId, compareType -> compareType));
    }

    /**
     * Result holder passed between the builders; only the generated script text is carried.
     */
    public static class ValueAndDesc {
        private String value = null;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * billType is the default entity for field lookups, used when a row names no entity number;
     * filterCondition supplies the rows that buildScript walks.
     */
    public ScriptBuilder(MainEntityType billType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        billEntityType = billType;
    }

    /**
     * Resolves a row's field, first from allFilterFields, otherwise from the row's entity (or the
     * bill entity when entityNumber is empty). Because the cache key is the field name only, the
     * entity number matters just on the first lookup of that name.
     */
    private FilterField getFilterField(String fieldName, String entityNumber) {
        FilterField filterField = allFilterFields.get(fieldName);
        if(filterField != null) {
            return filterField;
        }

        MainEntityType fieldEntityType = billEntityType;
        if(StringUtils.isNotEmpty(entityNumber)) {
            // The entity type is stored under its number, so later rows naming the same entity
            // reuse it without another metadata lookup.
            if(cachedDataTypes.get(entityNumber) == null) {                                  // 缓存
                fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                cachedDataTypes.put(entityNumber, fieldEntityType);
            } else {
                fieldEntityType = cachedDataTypes.get(entityNumber);
            }
        }
        filterField = getFilterField(fieldEntityType, fieldName);
        // An unresolvable field stops the whole build; the exception reports the bill entity's
        // name with the field name.
        if(filterField == null) {
            // 找不到字段
            throw new KDBizException(BosErrorCode.fieldNotExist, billEntityType.getName(), fieldName);
        }
        allFilterFields.put(fieldName, filterField);
        return filterField;
    }

    /**
     * The script refers to a field by its full field name, which is the variable the evaluated
     * script must expose.
     */
    private String getFilterFieldScriptVarName (FilterField filterField) {
        return filterField.getFullFieldName();
    }

    private FilterField getFilterField(MainEntityType dataType, String fieldName) {
        return FilterField.create(dataType, fieldName);
    }

    /**
     * Field type codes listed here get unquoted numeric handling: values are joined raw in arrayIn
     * lists and compared with bare operators. Code -7 is among them, though checkInputValue treats
     * it separately as boolean.
     */
    private boolean isNumberField(int fieldType) {
        if(fieldType == -7 || fieldType == -5 ||fieldType == 3 || fieldType == 6 || fieldType == 4 || fieldType == 2 || fieldType == 7 || fieldType == 5 || fieldType == -6 || fieldType == 8){
            return true;
        }

        return false;
    }

    private static final Map<String, CompareType> fieldCompareTypeMap;
    /**
     * Fallback order: the shared compare-type map, then the field's own type with this id, then
     * the field's default type, then the field's first listed type. A unknown or null id therefore
     * still yields some compare type, unless the field lists none.
     */
    private CompareType getCompareType(FilterField filterField, String compare) {
        CompareType compareType = fieldCompareTypeMap.get(compare);
        if(compareType == null) {
            compareType = filterField.getCompareType(compare);
        }
        if(compareType == null) {
            compareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
        }
        if(compareType == null) {
            compareType = filterField.getCompareTypes().get(0);
        }

        return compareType;
    }

    /**
     * A comparison takes the constant path when it needs no input, names an implementing class, or
     * is TODAYBEFORE/TODAYAFTER, whose numeric day count is read separately by getConstValue.
     */
    private boolean isCompareConstValue(CompareType compareType) {
        if(!compareType.isNeedInput()) {
            return true;
        }
        if(StringUtils.isNotBlank(compareType.getClassName())) {
            return true;
        }

        String compareValue = compareType.getValue();
        if("TODAYBEFORE".equalsIgnoreCase(compareValue) || "TODAYAFTER".equalsIgnoreCase(compareValue)) {
            return true;
        }

        return false;
    }

    // 生成脚本语句
    public ValueAndDesc buildScript() {
        // Walks the rows in order, appending each row's bracketed fragment and, between fragments,
        // the logic setting of the previous kept row. Example: row A with logic "1", then row B
        // with left bracket "(" and right ")" gives "A-script || (B-script)".
        int countOfBracket = 0;
        StringBuilder script = new StringBuilder();
        StringBuilder scriptDesc = new StringBuilder();
        SimpleFilterRow lastFilterRow = null;
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            FilterField filterField = getFilterField(filterRow.getFieldName(), filterRow.getEntityNumber());
            CompareType compareType = getCompareType(filterField, filterRow.getCompareType());
            // Skips rows whose field has no name, and rows whose compare type needs input but
            // whose first value is missing or blank. Skipped rows are not counted in the bracket
            // balance either.
            if(StringUtils.isBlank(filterField.getFieldName()) || ((filterRow.getValue().size() == 0 || StringUtils.isBlank(filterRow.getValue().get(0))) && compareType.isNeedInput())) {
                continue;
            }

            // 括号数量检验
            countOfBracket = checkBracket(countOfBracket, filterRow);

            // Only the script part is used; rowScriptDesc is never assigned, so the description
            // text is not carried into the result.
            String rowScript = null;
            String rowScriptDesc = null;
            // 比较类型为常量(如：TODAY等)
            if(this.isCompareConstValue(compareType)) {
                ValueAndDesc scriptValue = getConstValue(filterRow, filterField, compareType);
                rowScript = scriptValue.getValue();
            } else {
                //手动输入类型
                switch (compareType.getInputCtlType()) {
                    // Input control type 0 is typed input: values are validated and converted by
                    // checkInputValue before the fragment is built.
                    case 0: {
                        ValueAndDesc scriptValue = getManuInputFilterString(filterRow, filterField, compareType);
                        rowScript = scriptValue.getValue();
                        break;
                    }
                    // Input control type 1 is dropdown input, handled by getComboxFilterString,
                    // which reads the field property to treat booleans specially.
                    case 1: {
                        ValueAndDesc scriptValue = getComboxFilterString(filterRow, filterField, compareType);
                        rowScript = scriptValue.getValue();
                        break;
                    }
                    // Any other input control type produces no fragment, so the row is dropped by
                    // the empty check below.
                    default:
                        break;
                }
            }

            // Rows that produced nothing are not joined, so they do not add a connector and are
            // not recorded as lastFilterRow.
            if(StringUtils.isEmpty(rowScript)) {
                continue;
            }

            // The connector comes from the previous kept row, not the current one. "1" becomes ||,
            // "0" becomes &&, and any other non-blank value is inserted as the trimmed,
            // upper-cased text itself.
            if (lastFilterRow != null) {
                // 如果用户把逻辑条件设置为空，则默认用AND连接
                String logic = lastFilterRow.getLogic().trim().toUpperCase();
                String logicDesc = "";
                if ("1".equals(logic)) {
                    logic = " || ";
                    logicDesc = " OR ";
                } else if ("0".equals(logic)) {
                    logic = " && ";
                    logicDesc = " AND ";
                }
                // A blank or missing logic setting defaults to AND.
                if(StringUtils.isBlank(logic)) {
                    logic = " && ";
                    logicDesc = " AND ";
                }
                script.append(logic);
                scriptDesc.append(logicDesc);
            }
            lastFilterRow = filterRow;
            // Bracket strings are appended as stored, so spaces inside them reach the script; only
            // the balance count ignores spaces.
            script.append(filterRow.getLeftBracket()).append(rowScript).append(filterRow.getRightBracket());
            scriptDesc.append(filterRow.getLeftBracket()).append(rowScriptDesc).append(filterRow.getRightBracket());
        }

        // A positive remaining count means more left brackets than right; too many right brackets
        // are caught earlier, row by row, in checkBracket.
        if (countOfBracket != 0){
            throw new KDException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0", "fi-pa-common"));
        }
        // Only the script string is returned; scriptDesc is built but not exposed.
        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(script.toString());
        return valueAndDesc;
    }

    //括号检测
    private int checkBracket(int countOfBracket, SimpleFilterRow row){
        // Adds the number of left-bracket characters and subtracts the right ones, spaces removed.
        // Example: count 0, left "((", right ")" gives 1.
        if(StringUtils.isNotBlank(row.getLeftBracket())) {
            countOfBracket +=row.getLeftBracket().replace(" ", "").length();
        }
        if(StringUtils.isNotBlank(row.getRightBracket())) {
            countOfBracket -=row.getRightBracket().replace(" ", "").length();
        }
        // The running count may never drop below zero, so a right bracket that closes nothing
        // fails at the row where it appears.
        if(countOfBracket < 0){
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0", "fi-pa-common")});
        }
        return countOfBracket;
    }

    private List<String> getFieldValue(SimpleFilterRow simpleFilterRow) {
        // The list keeps the same size and order as the setter's result, so callers can index the
        // first and second values directly.
        List<Object> fieldValue = filterValueSetter.getFieldValue(simpleFilterRow);
        List<String> rtn = new ArrayList<>(fieldValue.size());
        for(Object obj: fieldValue) {
            if(obj == null) {
                rtn.add(null);
                continue;
            }
            rtn.add(obj.toString());
        }

        return rtn;
    }

    private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
        // Reads the first value as an optional day count for keyword comparisons; with no values
        // the count is 0.
        List<String> fieldValue = getFieldValue(filterRow);
        String value = "";
        if(fieldValue.size() > 0) {
            value = fieldValue.get(0);
        }

        ValueAndDesc scripts;
        // A value passes the numeric pattern but may still fail Integer.parseInt, as "1.5" does;
        // the exception is ignored and the count stays 0.
        if(StringUtils.isNotBlank(value) && isNumeric(value,false)) {
            int val = 0;
            try {
                val =  Integer.parseInt(value);
            }catch (Exception e) {
            }

            scripts = getConstValue(filterRow, filterField, compareType, val);
        } else {
            // These keywords require a count, so a non-numeric or empty first value is rejected;
            // other keywords continue with 0, which they ignore.
            String compareValue = compareType.getValue().toUpperCase();
            if(compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER") || compareValue.equals("TODAYIN")) {
                throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
            }
            scripts = getConstValue(filterRow, filterField, compareType, 0);
        }

        return scripts;
    }

    private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType, int constantValue) {
        // Compare type group 5 maps date keywords to script functions; any other group handles
        // only ISNULL and NOTISNULL.
        if(compareType.getGroupId() == 5) {
            String script = "";
            String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
            String compareValue = compareType.getValue().toUpperCase();
            switch (compareValue) {
                case "TODAY":
                    script = String.format("isToday(%s)", fieldScriptVarName);
                    break;
                case "YESTERDAY":
                    script = String.format("isYesterday(%s)", fieldScriptVarName);
                    break;
                case "TOMORROW":
                    script = String.format("isTomorrow(%s)", fieldScriptVarName);
                    break;
                case "THISWEEK":
                    script = String.format("isThisWeek(%s)", fieldScriptVarName);
                    break;
                case "LASTWEEK":
                    script = String.format("isLastWeek(%s)", fieldScriptVarName);
                    break;
                case "NEXTWEEK":
                    script = String.format("isNextWeek(%s)", fieldScriptVarName);
                    break;
                case "THISMONTH":
                    script = String.format("isThisMonth(%s)", fieldScriptVarName);
                    break;
                case "LASTMONTH":
                    script = String.format("isLastMonth(%s)", fieldScriptVarName);
                    break;
                case "NEXTMONTH":
                    script = String.format("isNextMonth(%s)", fieldScriptVarName);
                    break;
                case "TODAYBEFORE":
                    // Example: field "bizdate", TODAYBEFORE and count 3 give
                    // "isTodayBefore(bizdate, 3)".
                    script = String.format("isTodayBefore(%s, %d)", fieldScriptVarName, constantValue);
                    break;
                case "TODAYAFTER":
                    script = String.format("isTodayAfter(%s, %d)", fieldScriptVarName, constantValue);
                    break;
            }

            // An unmatched keyword leaves script empty and falls through to the exception at the
            // end of the method.
            if(! StringUtils.isEmpty(script)) {
                ValueAndDesc valueAndDesc = new ValueAndDesc();
                valueAndDesc.setValue(script);
                return valueAndDesc;
            }
        } else {
            String script = "";
            String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
            String compareValue = compareType.getValue().toUpperCase();
            // A field counts as empty when it is null or the empty string, so both checks are
            // emitted in one parenthesised expression.
            if("ISNULL".equals(compareValue)) {
                script = String.format("(%1$s == null || %1$s == \"\")", fieldScriptVarName);
            } else if("NOTISNULL".equals(compareValue)) {
                script = String.format("(%1$s != null && %1$s != \"\")", fieldScriptVarName);
            }

            if(! StringUtils.isEmpty(script)) {
                ValueAndDesc valueAndDesc = new ValueAndDesc();
                valueAndDesc.setValue(script);
                return valueAndDesc;
            }
        }

        // 不知道生成什么脚本
        throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{String.format(ResManager.loadKDString("无法解析变量的值:%s。", "ScriptBuilder_2", "fi-pa-common"), compareType.getValue().toUpperCase())});
    }

    //将过滤行转为过滤字符串（手动输入）
    //compareType：对比类型
    private ValueAndDesc getManuInputFilterString(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
        // checkInputValue has already quoted and validated the value, so this method only places
        // it around the field and operator.
        List<String> fieldValue = getFieldValue(filterRow);
        ValueAndDesc values = checkInputValue(filterField, compareType, fieldValue);
        String value = values.getValue();
        String fieldScriptVarName = getFilterFieldScriptVarName(filterField);

        String script;
        String operateStr = compareType.getOperate();
        int fieldType = filterField.getFieldType();

        // The stored SQL-style operators are converted to script operators, so later checks and
        // checkInputValue's pairs see "==" and "!=".
        if ("=".equals(operateStr)) {
            operateStr = "==";
        } else if ("<>".equalsIgnoreCase(operateStr)) {
            operateStr = "!=";
        }

        // Example: numeric field "qty" with IN and values 1,2 gives "arrayIn(qty, newArray(1,2))";
        // with ">" and 5 it gives "qty > 5".
        if(isNumberField(fieldType)) {  //int,decimal,long,bigdecimal,
            if ("IN".equals(operateStr)) {
                script = String.format("arrayIn(%s, %s)", fieldScriptVarName, value);
            } else if ("NOT IN".equals(operateStr)) {
                script = String.format("!arrayIn(%s, %s)", fieldScriptVarName, value);
            } else {
                script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
            }
        } else if (fieldType == 91) { //date(91)
            // For dates the value may hold two comma-separated literals, built by checkInputDate
            // for equality or between.
            script = getDateFilterString(operateStr, fieldScriptVarName, value);
        } else if(fieldType == 92 || fieldType == 93) { //TIME:92,TIMESTAMP:93
            script = getTimeFilterString(operateStr, fieldScriptVarName, value);
        } else {
            if ("IN".equals(operateStr)) {
                script = String.format("arrayIn(%s, %s)", fieldScriptVarName, value);
            } else if (operateStr.equalsIgnoreCase("NOT IN")) {
                script = String.format("!arrayIn(%s, %s)", fieldScriptVarName, value);
            } else if(operateStr.equalsIgnoreCase("like")) {
                // LIKE is a substring test on the field value. Example: "name.contains(\"abc\")";
                // NOT LIKE negates the whole call.
                script = String.format("%s.contains(%s)", fieldScriptVarName, value);
            } else if(operateStr.equalsIgnoreCase("not like")) {
                script = String.format("!(%s.contains(%s))", fieldScriptVarName, value);
            } else if(operateStr.equals("=")) {
                script = String.format("%s == %s", fieldScriptVarName, value);
            } else {
                script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
            }
        }

        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(script);
        return valueAndDesc;
    }


    //将过滤行转为过滤字符串（下拉框输入）
    private ValueAndDesc getComboxFilterString(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
        // The first value must be non-blank, or the row fails; later values are read only for IN
        // lists.
        List<String> fieldValue = getFieldValue(filterRow);
        String value = fieldValue.get(0);
        if (StringUtils.isBlank(value)) {
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
        }

        // The last property on the dotted path is the field's own property, used to spot boolean
        // fields. findProperties throws if the path cannot be walked.
        List<DynamicProperty> props = findProperties(filterField.getFieldName());
        DynamicProperty fieldProp = props.get(props.size() - 1);
        int fieldType = filterField.getFieldType();
        String operateStr = compareType.getOperate();
        String script ;

        if ("=".equals(operateStr)) {
            operateStr = "==";
        } else if ("<>".equalsIgnoreCase(operateStr)) {
            operateStr = "!=";
        }

        String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
        if(isNumberField(fieldType)) {  //int,decimal,long,bigdecimal
            // Validation only: a non-numeric value throws here, and the result is discarded.
            isNumeric(value, true);
            script = String.format("%s %s %s", fieldScriptVarName, operateStr, value.trim());
        } else if(compareType.isFieldCompare()) {
            script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
        } else if(fieldProp instanceof BooleanProp) { // 布尔类
            if("IN".equalsIgnoreCase(operateStr) || "NOT IN".equalsIgnoreCase(operateStr)) {
                StringBuilder builder = new StringBuilder();
                for(String rowValue : fieldValue) {
                    if(StringUtils.isBlank(rowValue)) {
                        throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
                    }

                    if(builder.length() > 0) {
                        builder.append(',');
                    }
                    // Each value must parse as an integer; Integer.valueOf throws
                    // NumberFormatException otherwise, and only 1 maps to true.
                    builder.append(Integer.valueOf(rowValue.trim()).compareTo(1) == 0 ? "true" : "false");
                }

                String joined = builder.toString();
                // The booleans are joined as separate literals, so "1","0" gives
                // newArray(true,false).
                script = String.format("arrayIn(%s, newArray(%s))", fieldScriptVarName, joined);
                if("NOT IN".equalsIgnoreCase(operateStr)) {
                    script = "!" + script;
                }
            } else {
                // Single boolean comparison. Example: value "1" with "==" gives "flag == true",
                // and "0" gives "flag == false".
                script = String.format("%s %s %s", fieldScriptVarName, operateStr, Integer.valueOf(value.trim()).compareTo(1) == 0 ? "true" : "false");
            }
        } else {
            if("IN".equalsIgnoreCase(operateStr) || "NOT IN".equalsIgnoreCase(operateStr)) {
                // Values are escaped and joined so each sits in its own quotes. Example: a and b"c
                // become newArray("a","b\"c").
                script = String.format("arrayIn(%s, newArray(\"%s\"))", fieldScriptVarName, StringUtils.join(escapeScriptStrings(fieldValue).toArray(), "\",\""));
                if("NOT IN".equalsIgnoreCase(operateStr)) {
                    script = "!" + script;
                }
            } else {
                script = String.format("%s %s \"%s\"", fieldScriptVarName, operateStr, escapeScriptString(value.trim()));
            }
        }

        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(script);
        return valueAndDesc;
    }

    // 转义脚本字符串常量中的反斜杠与双引号
    private static String escapeScriptString(String value) {
        // Null passes through as null, so escaped lists keep their positions.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. In the other order the backslash
        // added for a quote would itself be doubled and end the literal. Example: a"b\ becomes
        // a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static List<String> escapeScriptStrings(List<String> values) {
        // Escapes each value in order into a new list.
        List<String> rtn = new ArrayList<>(values.size());
        for (String value : values) {
            rtn.add(escapeScriptString(value));
        }
        return rtn;
    }

    // 查找字段属性
    private List<DynamicProperty> findProperties(String fieldPath) {
        // Walks the dotted path from the bill entity, stepping into entry item types and basedata
        // complex types. Example: "customer.name" yields two properties when customer is basedata.
        // "amount.x" stops after one when amount is a plain property, which triggers the size
        // check.
        List<DynamicProperty> props = new ArrayList<>();
        String[] keys = fieldPath.split("\\.");
        EntityType dataEntityType = billEntityType;
        for (String key : keys) {
            DynamicProperty prop = (DynamicProperty) dataEntityType.findProperty(key);
            // A key "id" that is not a declared property falls back to the entity's primary key.
            if (prop == null && "id".equalsIgnoreCase(key)) {
                prop = (DynamicProperty) dataEntityType.getPrimaryKey();
            }
            if(prop == null) {
                break;
            }

            props.add(prop);
            // Only entry and basedata properties lead to another entity; any other property ends
            // the walk even if keys remain.
            if(prop instanceof EntryProp) {
                dataEntityType = (EntityType) ((EntryProp)prop).getItemType();
            } else if (prop instanceof BasedataProp) {
                dataEntityType = (EntityType) ((BasedataProp)prop).getComplexType();
            } else {
                break;
            }
        }

        // Fewer properties than path segments means some segment was not found or not navigable,
        // and the build fails with the path named.
        if(props.size() < keys.length) {
            throw new KDException(String.format(ResManager.loadKDString("变量“%s”解析失败，在单据中未找到。", "ScriptBuilder_3", "fi-pa-common"), fieldPath));
        }
        return props;
    }

    private String getDateFilterString(String operateStr, String fieldName, String sValue) {
        String script = "";
        // Values are split on commas, so for equality, not-equal and between the input must hold
        // two literals. checkInputDate supplies them as start-of-day and end-of-day strings.
        String[] values  = sValue.split(",");
        String dateScriptFormat = ("parseDate(%s)");

        // Equality on a date becomes a whole-day range: the field must lie between the day's
        // 00:00:00 and 23:59:59 values.
        if (operateStr.equals("=") || operateStr.equals("==")) {
            String beginTime = String.format(dateScriptFormat, values[0]);
            String endTime = String.format(dateScriptFormat, values[1]);

            script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
        } else if (operateStr.equals("!=") || operateStr.equals("<>")) {
            String beginTime = String.format(dateScriptFormat, values[0]);
            String endTime = String.format(dateScriptFormat, values[1]);
            script = String.format("(%s < %s || %s > %s) ", fieldName, beginTime, fieldName, endTime);
        } else if(operateStr.equals("<")) {
            // Single-bound operators use only the first literal; checkInputDate has already
            // shifted it to the start or end of the day to suit the operator.
            String beginTime = String.format(dateScriptFormat, values[0]);
            script = String.format("%s < %s ", fieldName, beginTime);
        } else if(operateStr.equals("<=")) {
            String endTime = String.format(dateScriptFormat, values[0]);
            script = String.format("%s <= %s ", fieldName, endTime);
        } else if(operateStr.equals(">")) {
            String endTime = String.format(dateScriptFormat, values[0]);
            script = String.format("%s > %s ", fieldName, endTime);
        } else if(operateStr.equals(">=")) {
            String beginTime = String.format(dateScriptFormat, values[0]);
            script = String.format("%s >= %s ", fieldName, beginTime);
        } else if(operateStr.equals("between")) {
            // Between uses the first literal as the start of its day and the second as the end of
            // its day, as prepared by checkInputDate.
            String beginTime = String.format(dateScriptFormat, values[0]);
            String endTime = String.format(dateScriptFormat, values[1]);
            script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
        } else {
            String time = String.format(dateScriptFormat, values[0]);
            script = String.format("%s %s %s ", fieldName, operateStr, time);
        }

        return script;
    }

    private String getTimeFilterString(String operateStr, String fieldName, String sValue) {
        String script;
        String scriptDateTimeFormat = ("parseDateTime(%s)");

        // Only between splits the value; for other operators the whole value, a single quoted
        // literal, goes into one parseDateTime call.
        if (operateStr.trim().toLowerCase(Locale.ENGLISH).equals("between")) {
            String[] times  = sValue.split(",");
            String beginTime = String.format(scriptDateTimeFormat, times[0]);
            String endTime = String.format(scriptDateTimeFormat, times[1]);

            script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
        } else {
            String time = String.format(scriptDateTimeFormat, sValue);
            script = String.format("%s %s %s", fieldName, operateStr, time);
        }

        return script;
    }


    // 判断比较值是否为数字
    private boolean isNumeric(String value, boolean bThrowErr) {
        // Empty or null input fails; otherwise the trimmed value must match NUMERIC_PATTERN. The
        // exception is thrown only when bThrowErr is set.
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if(isOk) {
            Matcher matcher = NUMERIC_PATTERN.matcher(value.trim());
            isOk = matcher.matches();
        }
        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
        }
        return isOk;
    }

    // 判断比较值是否为正整数
    private static Pattern NUMERIC_PATTERN = Pattern.compile("^[+-]?\\d*[.]?\\d*$");
    /**
     * Positive integers without a sign or leading zero: "7" and "12" match, "0" and "07" do not.
     */
    private static Pattern UNIT_PATTERN = Pattern.compile("^[1-9]\\d*$");
    /**
     * Optional sign followed by digits only, with no decimal point.
     */
    private static Pattern INT_PATTERN = Pattern.compile("^[+-]?\\d*$");
    /**
     * Hours 0 to 23 with one or two digits for each part; "9:5:30" and "23:59:59" match.
     */
    private static Pattern TIME_PATTERN = Pattern.compile("^((20|21|22|23|[0-1]?\\d):[0-5]?\\d:[0-5]?\\d)$");

    /**
     * Empty input returns false without throwing, even when bThrowErr is set, because the throw
     * sits inside the non-empty branch; isInt and isTimeString behave the same.
     */
    private boolean isUint(String value, boolean bThrowErr) {
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if(isOk) {
            Matcher matcher = UNIT_PATTERN.matcher(value.trim());
            isOk = matcher.matches();
            if (bThrowErr && !isOk) {
                throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值，请输入正整数。", "ScriptBuilder_4", "fi-pa-common")});
            }
        }

        return isOk;
    }
    private boolean isInt(String value, boolean bThrowErr) {
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if(isOk) {
            Matcher matcher = INT_PATTERN.matcher(value.trim());
            isOk = matcher.matches();
            if (bThrowErr && !isOk) {
                throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值，请输入正整数。", "ScriptBuilder_4", "fi-pa-common")});
            }
        }

        return isOk;
    }

    private boolean isTimeString(String value, boolean bThrowErr) {
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if(isOk) {
            Matcher matcher = TIME_PATTERN.matcher(value.trim());
            isOk = matcher.matches();
            if (bThrowErr && !isOk) {
                throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值，请输入日期。", "ScriptBuilder_5", "fi-pa-common")});
            }
        }

        return isOk;
    }

    private boolean isDateTimeString(String value, boolean bThrowErr) {
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if(isOk) {
            // SimpleDateFormat is lenient by default and parse needs only the start of the text to
            // match, so out-of-range parts roll over and trailing text is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
            try{
                simpleDateFormat.parse(value);
                isOk = true;
            } catch(ParseException e) {
                isOk = false;
            }
        }
        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25 10:30:30。", "ScriptBuilder_6", "fi-pa-common")});
        }
        return isOk;
    }

    private boolean isDateString(String value, boolean bThrowErr) {
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if(isOk) {
            // Same lenient parsing as isDateTimeString, with the date-only pattern.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
            try{
                simpleDateFormat.parse(value);
                isOk = true;
            } catch(ParseException e) {
                isOk = false;
            }
        }
        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25。", "ScriptBuilder_7", "fi-pa-common")});
        }
        return isOk;
    }

    private boolean checkIsEmpty(String value, boolean bThrowErr) {
        boolean isOk = true;
        if(StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值",  "ScriptBuilder_1", "fi-pa-common")});
        }
        return isOk;
    }

    //检验日期是否合法
    private String checkInputDate(List<String> valueList, int index, CompareType compareType) {
        // Turns one date input into a quoted script literal, shaped by the compare operator, or
        // validates a day count for TODAYBEFORE/TODAYAFTER.
        String compareValue = compareType.getValue().toUpperCase();
        String strtmp;
        // Anything after the first space is dropped, so a date with a time part is compared by its
        // date only.
        String value = valueList.get(index).trim().split(" ")[0];
        strtmp = value;
        //比较类型为常量（例如：TODAYBEFORE，TODAYAFTER等）的，比较值为整数
        if(compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER")) {
            // For day-count keywords the value is left unquoted-checked only; the result below
            // still wraps it in quotes.
            isNumeric(value, true);
        } else {
            //判断是否为有效的日期字符串（yyyy-M-d）
            isDateString(value, true);

            // The date was just validated by isDateString, so this parse yields a date.
            Date date = getDateByString(value);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);

            Calendar maxCalendar = new GregorianCalendar();
            maxCalendar.setTime(minSystemDateTime);
            // Dates with a year earlier than minSystemDateTime's year are rejected.
            if(calendar.get(Calendar.YEAR) < maxCalendar.get(Calendar.YEAR)) {
                throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
            }

            String beginTime;
            String endTime;
            String operateStr = compareType.getOperate();
            // Equality and not-equal produce a start-of-day and end-of-day pair.
            // getDateFilterString splits the pair on its comma to build the day range.
            if (operateStr.equals("=") || operateStr.equals("==")) {
                beginTime = value + " 00:00:00";
                endTime = value + " 23:59:59";
                strtmp = beginTime + "\",\"" + endTime;
            } else if (operateStr.equals("!=") || operateStr.equals("<>")) {
                beginTime = value + " 00:00:00";
                endTime = value + " 23:59:59";
                strtmp = beginTime + "\",\"" + endTime;
            } else if(operateStr.equals("<")) {
                strtmp = value + " 00:00:00";
            } else if(operateStr.equals("<=")) {
                strtmp = value + " 23:59:59";
            } else if(operateStr.equals(">")) {
                strtmp = value + " 23:59:59";
            } else if(operateStr.equals(">=")) {
                strtmp = value + " 00:00:00";
            } else if(operateStr.equals("between")) {
                if (index == 0) {
                    strtmp = value + " 00:00:00";
                } else {
                    strtmp = value + " 23:59:59";
                }
            } else {
                strtmp = value + " 00:00:00";
            }
        }
        // The result is wrapped in double quotes; an equality pair becomes "d 00:00:00","d 23:59:59",
        // each value in its own pair of quotes.
        return "\"" + strtmp + "\"";
    }

    private String checkInputDateTime(List<String> valueList, int index, CompareType compareType) {
        // Validates the full date-time text, then parses it again to get the Date for the year
        // check and reformatting.
        String value = valueList.get(index).trim();
        //判断是否为有效的日期时间字符串（yyyy-M-d H:m:s）
        isDateTimeString(value, true);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
        Date dateTime = null;
        try{
            dateTime = simpleDateFormat.parse(value);
        } catch(ParseException e) {
            throw new KDException(e, BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999/12/25。", "ScriptBuilder_8", "fi-pa-common")});
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(dateTime);

        Calendar maxCalendar = new GregorianCalendar();
        maxCalendar.setTime(minSystemDateTime);
        if(calendar.get(Calendar.YEAR) < maxCalendar.get(Calendar.YEAR)) {
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
        }

        // Reformatting normalises the text; for example a time of 07:05:00 becomes 7:5:0, and
        // lenient roll-over is written out as the adjusted date.
        value = simpleDateFormat.format(dateTime);
        return "\"" + value + "\"";
    }

    private Date getDateByString(String v) {
        // Returns null when parsing fails; the only caller validates first.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");

        Date date = null;
        try{
            date = simpleDateFormat.parse(v);
        } catch(ParseException e) {
        }

        return date;
    }

    //校验输入值是否合法，返回脚本中使用的比较值，不合法时抛出异常
    private ValueAndDesc checkInputValue(FilterField filterField, CompareType compareType, List<String> fieldValue) {
        // Dispatches on operator, then field type. It returns text that getManuInputFilterString
        // inserts unchanged: bare numbers, quoted strings, newArray(...) lists, or comma-joined
        // date literals.
        String value = "";
        if(fieldValue.size() > 0) {
            value = fieldValue.get(0);
        }
        String strtmp;
        String operateStr = compareType.getOperate().trim();
        int fieldType = filterField.getFieldType();

        if((operateStr.equals("=") || operateStr.equals("==") || operateStr.equals("!=") || operateStr.equals("<>") || operateStr.equals("<=") || operateStr.equals("<") || operateStr.equals(">=") || operateStr.equals(">"))) {
            // These field type codes take decimals and must match the numeric pattern.
            if(fieldType == 3 || fieldType == 6 || fieldType == 2 || fieldType == 7) {
                value = value.trim();
                isNumeric(value, true);
                strtmp = value;
            } else if(fieldType == -5 || fieldType == 4 || fieldType == 5) {
                value = value.trim();
                isInt(value, true);
                strtmp = value;
            } else if(fieldType == -6) {
                value = value.trim();
                isUint(value, true);
                strtmp = value;
            } else if(fieldType == 91) { //date
                strtmp = checkInputDate(fieldValue, 0, compareType);
            } else if(fieldType == 92 || fieldType == 93) {//TIME:92,TIMESTAMP:93
                strtmp = checkInputDateTime(fieldValue, 0, compareType);
            } else if(fieldType == -7) {
                //-7布尔型
                checkIsEmpty(value, true);
                strtmp = value;
            } else {
                // One surrounding quote, single or double, is stripped from each end. The value is
                // then escaped, single quotes are also backslashed, and it is wrapped in double
                // quotes. Example: 'ab"c' becomes "ab\"c".
                if(value.endsWith("'") || value.endsWith("\"")) {
                    value = value.substring(0, value.length() -1);
                }
                if(value.startsWith("'") || value.startsWith("\"")) {
                    value = value.substring(1);
                }
                value = escapeScriptString(value);
                value = value.replace("'", "\\'");
                strtmp = marks + value + marks;
            }
        } else if(operateStr.equalsIgnoreCase("IN") || operateStr.equalsIgnoreCase("NOT IN")) {
            // Non-null items must be numeric; null items skip the check and are joined by
            // String.join as the text null.
            if(isNumberField(fieldType)) {
                for(String item : fieldValue) {
                    if(item != null) {
                        isNumeric(item, true);
                    }
                }
                // Example: values 1 and 2 give newArray(1,2).
                value = String.join(",", fieldValue);
                strtmp = "newArray(" + value + ")";
            } else {
                // String items are escaped and joined with quote-comma-quote, then wrapped once
                // more. Example: x and y give newArray("x","y").
                value = String.join(marks + "," + marks, escapeScriptStrings(fieldValue));
                strtmp = "newArray("+ marks + value + marks + ")";
            }
        } else if(operateStr.equalsIgnoreCase("LIKE")|| operateStr.equalsIgnoreCase("NOT LIKE")) {
            // The LIKE operand is the escaped first value in double quotes, used as the argument
            // of contains.
            strtmp = "\""+ escapeScriptString(value) + "\"";
        } else if(operateStr.equalsIgnoreCase("BETWEEN")) {
            String value1 = null;
            String value2 = null;
            // Between needs a first and a second value; the second is read by index 1 in both
            // branches.
            if(fieldType == 91) {
                checkIsEmpty(value, true);
                value1 = checkInputDate(fieldValue, 0,compareType);
                value2 = checkInputDate(fieldValue, 1, compareType);
            } else if(fieldType == 92 || fieldType == 93) {
                checkIsEmpty(value, true);
                value1 = checkInputDateTime(fieldValue, 0, compareType);
                value2 = checkInputDateTime(fieldValue, 1, compareType);
            }
            strtmp = value1 + "," + value2;
        } else {
            // Operators outside the listed groups are rejected as invalid input.
            throw new KDException(BosErrorCode.filterSqlBuilder, new Object[]{ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "fi-pa-common")});
        }

        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(strtmp);
        return valueAndDesc;
    }
}
