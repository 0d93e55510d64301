/*
 * Validates each bill's tree entry rows before save. First, the attribute codes found across all
 * rows must include ATTRIBUTE_5 and ATTRIBUTE_6, at least one of ATTRIBUTE_1 or ATTRIBUTE_3, and
 * at least one of ATTRIBUTE_2 or ATTRIBUTE_4, with one error added per missing requirement. Then a
 * tree is built from the rows, and each leaf node must have an attribute and, depending on
 * datasourcetype, an evaluation or a fixed value. Errors are added to the bill rather than thrown,
 * so every problem on a bill is reported together.
 */
package kd.fi.pa.cvp;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.pa.cost.CostAttributeEnum;
import kd.fi.pa.cost.CvprofitBusinessHelper;
import kd.fi.pa.cost.EntryTreeNode;

public class CvprofitSchemaSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection treeentryentity = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
        // Only presence matters, so an attribute used on several rows counts once.
        Set<String> attributeSet = treeentryentity.stream()
                .map(dynamicObject -> dynamicObject.getString("attribute"))
                .collect(Collectors.toSet());
        if (!attributeSet.contains(CostAttributeEnum.ATTRIBUTE_5.getCode())) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在方案定义中增加“属性”为“%s”的数据。",
                    "CvprofitSchemaSaveValidator_0", "fi-pa-opplugin"), CostAttributeEnum.ATTRIBUTE_5.getDesc()));
        }
        if (!attributeSet.contains(CostAttributeEnum.ATTRIBUTE_6.getCode())) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在方案定义中增加“属性”为“%s”的数据。",
                    "CvprofitSchemaSaveValidator_0", "fi-pa-opplugin"), CostAttributeEnum.ATTRIBUTE_6.getDesc()));
        }
        // Either member of the pair satisfies the rule: rows with ATTRIBUTE_3 but no ATTRIBUTE_1
        // pass. A single error naming both is added only when neither appears.
        if (!attributeSet.contains(CostAttributeEnum.ATTRIBUTE_1.getCode())
                && !attributeSet.contains(CostAttributeEnum.ATTRIBUTE_3.getCode())) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在方案定义中增加“属性”为“%1$s”或“%2$s”的数据。",
                    "CvprofitSchemaSaveValidator_1", "fi-pa-opplugin"),
                    CostAttributeEnum.ATTRIBUTE_1.getDesc(), CostAttributeEnum.ATTRIBUTE_3.getDesc()));
        }
        if (!attributeSet.contains(CostAttributeEnum.ATTRIBUTE_2.getCode())
                && !attributeSet.contains(CostAttributeEnum.ATTRIBUTE_4.getCode())) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在方案定义中增加“属性”为“%1$s”或“%2$s”的数据。",
                    "CvprofitSchemaSaveValidator_1", "fi-pa-opplugin"),
                    CostAttributeEnum.ATTRIBUTE_2.getDesc(), CostAttributeEnum.ATTRIBUTE_4.getDesc()));
        }
        String datasourcetype = dataEntity.getDataEntity().getString("datasourcetype");
        EntryTreeNode root = CvprofitBusinessHelper.buildTreeNode(treeentryentity);
        // Every node is visited but only leaves are checked below, so non-leaf rows are never
        // required to carry values.
        List<EntryTreeNode> nodes = root.getNodes(false);
        for (EntryTreeNode node : nodes) {
            if (node.isLeaf()) {
                valiNotNull(dataEntity, node.getData(), "attribute");
                // Type "1" requires evaluation and type "2" requires fixedvalue; any other type
                // checks only the attribute.
                if ("1".equals(datasourcetype)) {
                    valiNotNull(dataEntity, node.getData(), "evaluation");
                } else if ("2".equals(datasourcetype)) {
                    valiNotNull(dataEntity, node.getData(), "fixedvalue");
                }
            }
        }
    }

    /**
     * Adds an error naming the entry's display name, the row's seq and the field's display name
     * when the field is empty on that row.
     */
    private void valiNotNull(ExtendedDataEntity dataEntity, DynamicObject entry, String field) {
        LocaleString displayName = entry.getDataEntityType().getDisplayName();
        final IDataEntityProperty property = entry.getDataEntityType().getProperties().get(field);
        IDataEntityProperty validProperty;
        // For a large text field, the companion property named field plus "_tag" is checked
        // instead, for example evaluation_tag, which the enable plugin adds to the loaded fields.
        if (property instanceof LargeTextProp) {
            validProperty = entry.getDataEntityType().getProperties().get(field + "_tag");
        } else {
            validProperty = property;
        }
        // The message uses the original property's display name, so the user sees the visible
        // field rather than the "_tag" companion.
        if (validProperty.isEmpty(entry)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%1$s单据体”第%2$s行：“%3$s”。",
                    "CvprofitSchemaSaveValidator_2", "fi-pa-opplugin"), displayName, entry.get("seq"), property.getDisplayName()));
        }
    }

}
