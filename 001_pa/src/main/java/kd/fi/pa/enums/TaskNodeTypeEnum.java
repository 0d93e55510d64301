/*
 * Maps the front-end node type identifiers, each prefixed "node-", to node kinds: start, end, data
 * fetch, single rule, rule group and data validation.
 */
package kd.fi.pa.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description: 流程节点类型
 */
public enum TaskNodeTypeEnum {

    /**
     * 开始节点
     */
    START("node-start"),

    /**
     * 结束节点
     */
    END("node-end"),

    /**
     * 取数节点
     */
    DATA_FETCH("node-fetch-data"),

    /**
     * 单规则节点
     */
    BUSINESS_RULE("node-exec-rule"),

    /**
     * 多规则节点
     */
    RULE_GROUP("node-exec-rule-group"),

    /**
     * 校验节点
     */
    DATA_CHECK("node-data-validate");

    private final String code;

    TaskNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Looks up the full identifier, so "node-start" resolves to START while "start" throws
     * KDBizException.
     */
    public static TaskNodeTypeEnum getEnumByCode(String code) {
        for (TaskNodeTypeEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskNodeTypeEnum by " + code);
    }

}
