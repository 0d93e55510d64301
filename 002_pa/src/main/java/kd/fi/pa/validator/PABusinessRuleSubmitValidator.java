/*
 * Blocks submit of each business rule where any step entry has a card generation model whose run
 * status is "A". Each such rule gets one error.
 */
package kd.fi.pa.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PABusinessRuleSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 校验步骤分录中是否有未试运行的规则脚本，未通过试运行的不允许提交
        for (ExtendedDataEntity extDataEntity: dataEntities) {
            // Steps without a card generation model are ignored, and a single matching step is
            // enough to reject the rule.
            boolean anyMatch = extDataEntity.getDataEntity().getDynamicObjectCollection("stepentry").stream()
                    .anyMatch(t -> Objects.nonNull(t.getDynamicObject("cardgeneratemodel"))
                    && "A".equals(t.getDynamicObject("cardgeneratemodel").getString("runstatus")));
            if (anyMatch) {
                this.addErrorMessage(extDataEntity, ResManager.loadKDString("请先试运行规则脚本，成功运行后才允许提交。",
                        "PABusinessRuleSubmitValidator_0", "fi-pa-opplugin"));
            }
        }
    }
}
