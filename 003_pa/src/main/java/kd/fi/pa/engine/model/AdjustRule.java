/*
 * Builds an adjustment rule from a record id only; building it from an execution log is refused by
 * the base class.
 */
package kd.fi.pa.engine.model;

/**
 * 数据调整规则：一张调整单（pa_dataadjust）
 */
public class AdjustRule extends AbstractRule {

    private static final long serialVersionUID = 3395101806867736530L;

    /**
     * 调整单主键
     */
    private Long id;

    @Override
    public AdjustRule createModel(Long id) {
        // A new instance leaves the prototype unchanged.
        AdjustRule rule = new AdjustRule();
        rule.setId(id);
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
