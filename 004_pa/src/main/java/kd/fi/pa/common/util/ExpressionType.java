package kd.fi.pa.common.util;

/**
 * Kind of expression a field tree is built for.
 */
public enum ExpressionType {

    /**
     * 条件表达式：基础资料字段下还列出其编码、名称，可直接用于比较
     */
    Condition
}
