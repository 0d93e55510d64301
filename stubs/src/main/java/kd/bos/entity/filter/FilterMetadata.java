/*
 * Stand-in for the host class kd.bos.entity.filter.FilterMetadata: the table of compare types. Ids are this
 * stand-in's own; the ones the application names are: 9 / 37 empty / not empty, 83 equal, 17 / 18 in / not in,
 * -1..-6 comparisons with another field; group 5 holds the date constants, group 9 the context values (current
 * user / org). getCompareTypes takes a field kind: "0" text, "1" number, "2" date,
 * "3" date-time, "9" choice (combo, boolean, basedata: values picked from a list).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();
    private final Map<String, CompareType> all = new LinkedHashMap<>();
    private final Map<String, String[]> byKind = new LinkedHashMap<>();

    private FilterMetadata() {
        add("83", "等于", "EQUAL", "=", 0, 0, true);
        add("84", "不等于", "NOTEQUAL", "<>", 0, 0, true);
        add("85", "大于", "GREATER", ">", 1, 0, true);
        add("86", "大于或等于", "GREATEROREQUAL", ">=", 1, 0, true);
        add("87", "小于", "LESS", "<", 1, 0, true);
        add("88", "小于或等于", "LESSOREQUAL", "<=", 1, 0, true);
        add("17", "包含于", "IN", "IN", 2, 1, true);
        add("18", "不包含于", "NOTIN", "NOT IN", 2, 1, true);
        add("59", "包含", "LIKE", "LIKE", 3, 0, true);
        add("60", "不包含", "NOTLIKE", "NOT LIKE", 3, 0, true);
        add("19", "以...开始", "STARTWITH", "LIKE", 3, 0, true);
        add("21", "以...结束", "ENDWITH", "LIKE", 3, 0, true);
        add("9", "为空", "ISNULL", "IS NULL", 4, 0, false);
        add("37", "不为空", "NOTISNULL", "IS NOT NULL", 4, 0, false);
        add("36", "介于", "BETWEEN", "BETWEEN", 5, 0, true);
        add("50", "今天", "TODAY", "=", 5, 0, false);
        add("51", "昨天", "YESTERDAY", "=", 5, 0, false);
        add("52", "明天", "TOMORROW", "=", 5, 0, false);
        add("53", "本周", "THISWEEK", "=", 5, 0, false);
        add("54", "上周", "LASTWEEK", "=", 5, 0, false);
        add("55", "下周", "NEXTWEEK", "=", 5, 0, false);
        add("56", "本月", "THISMONTH", "=", 5, 0, false);
        add("57", "上月", "LASTMONTH", "=", 5, 0, false);
        add("58", "下月", "NEXTMONTH", "=", 5, 0, false);
        add("65", "今天之前(天)", "TODAYBEFORE", "<", 5, 0, true);
        add("66", "今天之后(天)", "TODAYAFTER", ">", 5, 0, true);
        add("103", "当前用户", "CURRENTUSER", "=", 9, 0, false).setClassName("currentuser");
        add("104", "当前组织", "CURRENTORG", "=", 9, 0, false).setClassName("currentorg");
        String[] ops = {"=", "<>", ">", ">=", "<", "<="};
        for (int i = 0; i < ops.length; i++) {
            add(String.valueOf(-(i + 1)), "字段" + ops[i], "FIELD" + (i + 1), ops[i], 7, 1, true).setFieldCompare(true);
        }
        byKind.put("0", new String[]{"83", "84", "59", "60", "19", "21", "17", "18", "9", "37", "-1", "-2"});
        byKind.put("1", new String[]{"83", "84", "85", "86", "87", "88", "17", "18", "9", "37", "-1", "-2", "-3", "-4", "-5", "-6"});
        byKind.put("2", new String[]{"83", "84", "85", "86", "87", "88", "36", "50", "51", "52", "53", "54", "55", "56", "57", "58", "65", "66", "9", "37", "-1", "-2", "-3", "-4", "-5", "-6"});
        byKind.put("3", new String[]{"85", "86", "87", "88", "36", "9", "37", "-3", "-4", "-5", "-6"});
        byKind.put("9", new String[]{"83", "84", "17", "18", "9", "37", "103", "104", "-1", "-2"});
    }

    private CompareType add(String id, String name, String value, String operate, int group, int input, boolean needInput) {
        CompareType t = new CompareType(id, name, value, operate, group, input, needInput);
        all.put(id, t);
        return t;
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare types of a field kind (see the class comment), as fresh copies; "9" choice types list values (input 1). */
    public List<CompareType> getCompareTypes(String kind) {
        List<CompareType> list = new ArrayList<>();
        for (String id : byKind.getOrDefault(kind, new String[0])) {
            CompareType t = all.get(id).copy();
            if ("9".equals(kind) && !t.isFieldCompare() && t.isNeedInput()) {
                t = new CompareType(t.getId(), t.getName(), t.getValue(), t.getOperate(), t.getGroupId(), 1, true);
            }
            list.add(t);
        }
        return list;
    }

    public CompareType getCompareType(String id) {
        return all.get(id);
    }

    /** The field kind of a java.sql.Types code (see the class comment). */
    static String kindOf(int sqlType, boolean choice) {
        if (choice) {
            return "9";
        }
        switch (sqlType) {
            case -7: return "9";
            case 91: return "2";
            case 92: case 93: return "3";
            case -6: case -5: case 2: case 3: case 4: case 5: case 6: case 7: case 8: return "1";
            default: return "0";
        }
    }
}
