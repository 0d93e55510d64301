/*
 * Holds no logic of its own; PaDerivationObjProxy handles every event for the editor passed to the
 * constructor.
 */
package kd.fi.pa.formplugin.verification;

/**
 * 派生规则自定义过滤条件：在模型汇总表实体（customParamFilterForm）上编辑过滤条件，确认后以 FilterCondition JSON
 * 返回（带 filter 文本，派生规则据此写描述），与派生对象条件的编辑方式相同。
 */
public class PaDerivationProxy extends PaDerivationObjProxy {

    public PaDerivationProxy(PaConditionEdit paConditionEdit) {
        super(paConditionEdit);
    }
}
