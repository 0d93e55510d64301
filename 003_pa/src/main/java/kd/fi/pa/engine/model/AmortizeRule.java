package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;

/**
 * 摊销规则：一条摊销期间记录（pa_amortizeperiod）
 */
public class AmortizeRule extends AbstractRule {

    private static final long serialVersionUID = -6032318425390361757L;

    private Long id;

    private DynamicObject amortizePeriod;

    @Override
    public AmortizeRule createModel(Long id) {
        DynamicObject amortizeDy = BusinessDataServiceHelper.loadSingle(id, "pa_amortizeperiod");
        if (amortizeDy == null) {
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, "amortize period not found: " + id);
        }
        AmortizeRule rule = new AmortizeRule();
        rule.setId(id);
        rule.setAmortizePeriod(amortizeDy);
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DynamicObject getAmortizePeriod() {
        return amortizePeriod;
    }

    public void setAmortizePeriod(DynamicObject amortizePeriod) {
        this.amortizePeriod = amortizePeriod;
    }
}
