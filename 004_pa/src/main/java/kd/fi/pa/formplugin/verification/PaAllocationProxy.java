/*
 * Adds no behaviour of its own: every condition event is handled by PaDerivationObjProxy, built
 * here around the given editor.
 */
package kd.fi.pa.formplugin.verification;

/**
 * 分摊规则取值条件：在汇总表实体（customParamFilterForm）上编辑过滤条件，确认后以 FilterCondition JSON 返回，
 * 与派生对象条件的编辑方式相同（空条件不能确认）。
 */
public class PaAllocationProxy extends PaDerivationObjProxy {

    public PaAllocationProxy(PaConditionEdit paConditionEdit) {
        super(paConditionEdit);
    }
}
