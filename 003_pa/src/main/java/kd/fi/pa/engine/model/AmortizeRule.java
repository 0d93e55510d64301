package kd.fi.pa.engine.model;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;

/**
 * 摊销规则：一条摊销期间记录（pa_amortizeperiod）
 */
public class AmortizeRule extends AbstractRule {

    private static final long serialVersionUID = -6032318425390361757L;

    /**
     * 摊销期间主键
     */
    private Long id;

    @Override
    public AmortizeRule createModel(Long id) {
        if (BusinessDataServiceHelper.loadSingleFromCache(id, "pa_amortizeperiod") == null) {
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, "amortize period not found: " + id);
        }
        AmortizeRule rule = new AmortizeRule();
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
