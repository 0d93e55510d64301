package kd.fi.pa.engine.model;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;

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
        if (BusinessDataServiceHelper.loadSingleFromCache(id, "pa_dataadjust") == null) {
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, "data adjust bill not found: " + id);
        }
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
