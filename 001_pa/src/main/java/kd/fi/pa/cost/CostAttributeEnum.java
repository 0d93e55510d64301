/*
 * Maps stored attribute codes to enum constants with localised display names, one constant per
 * code, and resolves codes back to constants through getEnum.
 */
package kd.fi.pa.cost;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.fi.pa.enums.ICodeEnum;

public enum CostAttributeEnum implements ICodeEnum {
    ATTRIBUTE_1("fixed_cost", new MultiLangEnumBridge("固定成本", "CostAttributeEnum_0", "fi-pa-common")),
    ATTRIBUTE_2("variable_cost", new MultiLangEnumBridge("变动成本", "CostAttributeEnum_1", "fi-pa-common")),
    ATTRIBUTE_3("fixed_expenses", new MultiLangEnumBridge("固定费用", "CostAttributeEnum_2", "fi-pa-common")),
    ATTRIBUTE_4("variable_expenses", new MultiLangEnumBridge("变动费用", "CostAttributeEnum_3", "fi-pa-common")),
    ATTRIBUTE_5("sales_volume", new MultiLangEnumBridge("销量", "CostAttributeEnum_4", "fi-pa-common")),
    ATTRIBUTE_6("income", new MultiLangEnumBridge("收入", "CostAttributeEnum_5", "fi-pa-common"));

    public static final String fieldname = "attribute";

    private final String code;
    private final MultiLangEnumBridge desc;

    CostAttributeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getDesc() {
        // Resolves the label through the bridge on each call; nothing is cached here.
        return this.desc.loadKDString();
    }

    /**
     * Linear scan over the six codes. Matching is exact and case-sensitive, so "Income" or null
     * finds nothing and throws a KDBizException with a localised message instead of returning
     * null.
     */
    public static CostAttributeEnum getEnum(String code) {
        for (CostAttributeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("“属性”未定义。", "CostAttributeEnum_6", "fi-pa-common"));
    }
}
