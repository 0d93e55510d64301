/*
 * Builds the column layout of an import template for a form and returns it as a prepared
 * ExportWriterFormat. parse() walks the entity properties in order and skips link-entry
 * properties. For each remaining property it fills a settings map chosen by the property's type:
 * display name, required flag, input type, help text and data key. Basedata, multi-language and
 * large-text properties can span several sub-columns. Their column keys, header texts and help
 * texts go into the writer's three flexColumn maps, and helper methods derive them from the
 * basedata entity's number and name properties.
 */
package kd.fi.pa.formplugin.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.util.CollectionUtils;

/*
* 导出Excel模版、Excel数据工具类
* */

public class TemplateExcelExportBuilder {

    private static final Log log = LogFactory.getLog(TemplateExcelExportBuilder.class);
    /**
     * 导入控制
     **/
    private static final String INPUT_TYPE_KEY = "InputType";

    /**
     * Key under which basedata and flex properties store their list of sub-property names;
     * INPUT_PROPNAME holds the matching header texts in the same order.
     */
    private static final String INPUT_PROPKEY = "ImportProp";
    /**
     * 导入控制属性中文名称
     **/
    private static final String INPUT_PROPNAME = "ImportPropName";
    /**
     * 输入说明（用单元格批注的方式提供）
     **/
    private static final String INPUT_DESC_KEY = "InputDesc";
    /**
     * 输入数据读取key
     **/
    private static final String INPUT_DATA_KEY = "DataKey";

    /**
     * decimal输入值格式
     **/
    private static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";

    /**
     * 实体字段是否必填
     */
    private static final String ENTITY_IS_MUST_INPUT = "ismustinput";
    /**
     * 字段属性集合
     **/
    private final List<IDataEntityProperty> properties;

    /**
     * 基础资料名称，代码
     */
    private final String kdName = ResManager.loadKDString("名称", "TemplateExcelExportBuilder_0", "fi-pa-formplugin",
            new Object[0]);
    /**
     * Used in the basedata help text to say that a sub-column takes a name (sub-property "name")
     * or a code (any other sub-property).
     */
    private final String kdCode = ResManager.loadKDString("编码", "TemplateExcelExportBuilder_1", "fi-pa-formplugin",
            new Object[0]);

    private final String formId;

    private final String fileName;
    /**
     * 实体字段是否必填集合
     */
    private final Set<String> mustInputProps;

    /**
     * A null or empty mustInputProps is replaced by an empty set, so parse() can call contains()
     * without a null check.
     */
    public TemplateExcelExportBuilder(List<IDataEntityProperty> properties, String formId, String fileName, Set<String> mustInputProps) {

        this.properties = properties;
        this.formId = formId;
        this.fileName = fileName;
        if (CollectionUtils.isNotEmpty(mustInputProps)) {
            this.mustInputProps = mustInputProps;
        } else {
            this.mustInputProps = Collections.emptySet();
        }
    }

    public ExportWriterFormat build() {

        // Column counting starts at 0. parse() registers every column before ready(null) produces
        // the final writer.
        ExportWriterFormat writer = new ExportWriterFormat(this.formId, this.fileName, 0);

        parse(writer);

        return writer.ready(null);
    }

    /**
     * Returns the next free column index. A plain property takes one column, while basedata,
     * multi-language and large-text properties take as many columns as their column-key list
     * holds.
     */
    private int parse(ExportWriterFormat writer) {

        int col = writer.col;

        for (IDataEntityProperty prop : this.properties) {

            if (prop instanceof LinkEntryProp) continue;

            String propName = prop.getName();

            // props and propDisplayNames are filled only by prepareLargeTextProps. dataKeyProps
            // stays empty in this method and becomes the data key of basedata fields that are not
            // multi-select.
            List<String> props = new ArrayList<>();
            List<String> dataKeyProps = new ArrayList<>();
            List<String> propDisplayNames = new ArrayList<>();

            boolean isBasedata = prop instanceof IBasedataField;
            boolean isMultiLang = prop instanceof MuliLangTextProp;
            boolean isLargeText = prop instanceof LargeTextProp;

            // Large text is prepared first because its two sub-columns are reused below for the
            // column key and header lists.
            if (isLargeText) {
                prepareLargeTextProps(props, propDisplayNames, prop, propName);
            }

            // A new settings map is built for each property; propName, ismustinput and DisplayName
            // are set for every type.
            Map<String, Object> property = new HashMap<>(16);
            property.put("propName", propName);
            property.put(ENTITY_IS_MUST_INPUT, mustInputProps.contains(propName));
            LocaleString displayName = null;
            // Only field, basedata and multi-basedata properties contribute a header text; any
            // other property gets an empty string.
            if (prop instanceof FieldProp) {
                displayName = prop.getDisplayName();
            } else if (prop instanceof BasedataProp) {
                displayName = prop.getDisplayName();
            } else if (prop instanceof MulBasedataProp) {
                displayName = prop.getDisplayName();
            }
            property.put("DisplayName", (displayName == null ? "" : displayName.toString()));
            // The first matching branch wins, so a property that matches several tests gets only
            // the earliest type. For example, a large-text property never gets the varchar help
            // text, and a flex field is tagged "flex" instead of "basedata".
            if (isLargeText) {
                property.put(INPUT_TYPE_KEY, "largetext");
            } else if (isMultiLang) {
                property.put(INPUT_TYPE_KEY, "multilang");
            } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
                property.put(INPUT_TYPE_KEY, "varchar");
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本", "TemplateExcelExportBuilder_2", "fi-pa-formplugin",
                        new Object[0]));
            } else if (prop instanceof AdminDivisionProp) {
                property.put(INPUT_TYPE_KEY, "varchar");
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本，示例：中国/广东/深圳/南山/科技园",
                        "TemplateExcelExportBuilder_3", "fi-pa-formplugin", new Object[0]));
            } else if (prop instanceof DecimalProp) {
                property.put(INPUT_TYPE_KEY, "decimal");
                Map<String, Object> decimalformat = new HashMap<>();
                // Records the property's scale under "precision" in the decimal format map.
                decimalformat.put("precision", ((DecimalProp) prop).getScale());
                property.put(INPUT_DECIMAL_FORMAT, decimalformat);
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("数字", "TemplateExcelExportBuilder_4", "fi-pa-formplugin",
                        new Object[0]));
            } else if (isBasedata) {
                property.put(INPUT_TYPE_KEY, prop instanceof FlexProp ? "flex" : "basedata");
                property.put(INPUT_PROPKEY, props);
                property.put(INPUT_PROPNAME, propDisplayNames);
            } else if (prop instanceof TimeProp) {
                property.put(INPUT_TYPE_KEY, "time");
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("时间，示例：12:00:00。", "TemplateExcelExportBuilder_5",
                        "fi-pa-formplugin", new Object[0]));
            } else if (prop instanceof DateProp) {
                property.put(INPUT_TYPE_KEY, "date");
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期，示例：2018-05-01。", "TemplateExcelExportBuilder_6",
                        "fi-pa-formplugin", new Object[0]));
            } else if (prop instanceof DateTimeProp) {
                property.put(INPUT_TYPE_KEY, "datetime");
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00。",
                        "TemplateExcelExportBuilder_7", "fi-pa-formplugin", new Object[0]));
            } else if (prop instanceof BooleanProp) {
                property.put("PropType", "BooleanProp");
                // For booleans the input type is an array of the localized yes and no labels, and
                // PropType marks the kind.
                property.put(INPUT_TYPE_KEY, new String[]{ResManager.loadKDString("是", "TemplateExcelExportBuilder_8",
                        "fi-pa-formplugin", new Object[0]), ResManager.loadKDString("否", "TemplateExcelExportBuilder_9",
                        "fi-pa-formplugin", new Object[0])});
                property.put(INPUT_DESC_KEY, ResManager.loadKDString("选项，是/否。",
                        "TemplateExcelExportBuilder_10", "fi-pa-formplugin", new Object[0]));
            } else if (prop instanceof ComboProp) {
                try {
                    // Copies the combo items so hidden ones can be removed from the copy. The
                    // index steps back after each removal so the element that shifts into that
                    // slot is still checked.
                    List<ValueMapItem> itemList = new ArrayList<>(((ComboProp) prop).getComboItems());
                    for (int index = 0; index < itemList.size(); index++) {
                        if (!itemList.get(index).isItemVisible()) {
                            itemList.remove(index);
                            index--;
                        }
                    }
                    String[] items = new String[itemList.size()];
                    String[] itemDesc = new String[itemList.size()];
                    for (int index = 0; index < itemList.size(); index++) {
                        // Each choice is written as "name # value"; for example, an item named
                        // Open with value 1 becomes "Open # 1". itemDesc keeps only the names for
                        // the help text.
                        items[index] = itemList.get(index).getName() + " # " + itemList.get(index).getValue();
                        itemDesc[index] = itemList.get(index).getName().toString();
                    }
                    property.put(INPUT_TYPE_KEY, items);
                    property.put("PropType", "ComboProp");

                    // Multi-select combos override PropType. Their help text lists the visible
                    // names joined with "、", or gives only the separator hint when none are
                    // visible. Single combos get no help text.
                    if (prop instanceof MulComboProp) {
                        property.put("PropType", "MulComboProp");
                        if (itemDesc.length == 0) {
                            property.put(INPUT_DESC_KEY, String.format(ResManager.loadKDString("多个选项以“,”分隔。",
                                    "TemplateExcelExportBuilder_11", "fi-pa-formplugin", new Object[0])));
                        } else {
                            property.put(INPUT_DESC_KEY, String.format(ResManager.loadKDString("可选项：%s，多个选项以“,”分隔。",
                                    "TemplateExcelExportBuilder_12", "fi-pa-formplugin", new Object[0]),
                                    String.join("、", itemDesc)));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the items is logged and rethrown as a business
                    // exception naming the field's display name and key.
                    log.error(e);
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("获取下拉列表%1$s的选项失败：key=%2$s。", "TemplateExcelExportBuilder_13",
                                    "fi-pa-formplugin", new Object[0]), prop.getDisplayName(), prop.getName()));
                }
            }

            // Data key: large text uses "largetext" and flex fields use "value". Multi-basedata
            // prefixes each sub-property with "fbasedataid.", and other basedata fields use
            // dataKeyProps. The remaining types get no data key.
            if (isLargeText) {
                property.put(INPUT_DATA_KEY, "largetext");
            } else if (prop instanceof FlexProp) {
                property.put(INPUT_DATA_KEY, "value");
            } else if (prop instanceof IBasedataField) {
                List<String> mulDataKey = null;
                if (prop instanceof MulBasedataProp) {
                    mulDataKey = new ArrayList<>(props.size());
                    for (String p : props) {
                        mulDataKey.add("fbasedataid." + p);
                    }
                }
                property.put(INPUT_DATA_KEY, mulDataKey == null ? dataKeyProps : mulDataKey);
            }

            // Multi-column types register three parallel lists per property: column keys, header
            // texts and help texts. Flex fields register empty lists.
            if (isBasedata || isMultiLang || isLargeText) {

                List<String> items = new ArrayList<>();
                List<String> display = new ArrayList<>();
                List<String> desc = new ArrayList<>();

                if (!(prop instanceof FlexProp)) {
                    if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                        boolean isMulBasedata = prop instanceof MulBasedataProp;
                        String basedataColumnKey = propName;
                        String basedataColumnName = prop.getDisplayName().getLocaleValue();
                        // props is empty here unless the property is also large text. The usual
                        // path therefore derives a number column and a name column from the
                        // basedata entity, and item class properties use their own headers.
                        if (props.isEmpty()) {
                            if (prop instanceof ItemClassProp) {
                                setItemClassProps(propName, prop, basedataColumnName, items, display, desc);
                            } else {
                                setDefaultBasedataProps(propName, prop, items, display, desc);
                            }
                        } else {
                            for (String p : props) {
                                items.add(basedataColumnKey + "." + p);
                                // Only the first sub-property decides the single help text, naming
                                // either a name or a code.
                                if (desc.isEmpty()) {
                                    desc.add(String.format(
                                            ResManager.loadKDString("%1$s，支持录入%2$s。",
                                                    "TemplateExcelExportBuilder_14", "fi-pa-formplugin", new Object[0]),
                                            isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔",
                                                    "TemplateExcelExportBuilder_15", "fi-pa-formplugin", new Object[0])
                                                    : ResManager.loadKDString("基础资料",
                                                    "TemplateExcelExportBuilder_16", "fi-pa-formplugin", new Object[0]),
                                            "name".equals(p) ? this.kdName : this.kdCode));
                                }
                            }
                            // Header texts pair with props by position, each prefixed with the
                            // field's header and a dot.
                            for (String propDisplayName : propDisplayNames) {
                                display.add(basedataColumnName + "." + propDisplayName);
                            }
                        }
                    } else if (isMultiLang) {
                        ResManager.loadKDString("文本", "TemplateExcelExportBuilder_2", "fi-pa-formplugin", new Object[0]);
                    } else if (isLargeText) {
                        items.addAll(props);
                        display.addAll(propDisplayNames);
                    }
                }

                writer.flexColumn.put(propName, items);
                writer.flexColumnDisplay.put(propName, display);
                writer.flexColumnDesc.put(propName, desc);

                // Advances by the number of sub-columns, which is 0 for flex fields. For example,
                // a basedata field with number and name columns moves col from 3 to 5.
                col += items.size();
            } else {
                col++;
            }

            writer.fields.add(propName);
            writer.properties.put(propName, property);
        }

        return col;
    }

    /**
     * Adds two sub-columns, number then name, keyed propName.<number property> and propName.<name
     * property>. Each header appends that sub-property's display name to the field's header, so
     * the two headers differ, e.g. Customer.Code and Customer.Name.
     */
    private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items, List<String> display, List<String> desc) {
        boolean isMulBasedata = prop instanceof MulBasedataProp;
        String basedataColumnName = prop.getDisplayName().getLocaleValue();
        // 基础资料组织形态属性：编码
        String bdNumProp = getBasedataNumberProp((IBasedataField) prop);
        // 基础资料组织形态属性：名称
        String bdNameProp = getBasedataNameProp((IBasedataField) prop);
        // 导出列的中文名不能重复
        String disPlayNumber = basedataColumnName + appendName((IBasedataField) prop, bdNumProp);
        String disPlayName = basedataColumnName + appendName((IBasedataField) prop, bdNameProp);
        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        // The help text says the column takes codes, and says "separate several with commas" for
        // multi-basedata or plain basedata otherwise.
        desc.add(String.format(ResManager.loadKDString("%s，支持录入编码。", "TemplateExcelExportBuilder_18",
                        "fi-pa-formplugin", new Object[0]),
                isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔", "TemplateExcelExportBuilder_15",
                        "fi-pa-formplugin",
                        new Object[0]) : ResManager.loadKDString("基础资料", "TemplateExcelExportBuilder_16",
                        "fi-pa-formplugin",
                        new Object[0])));

        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(String.format(ResManager.loadKDString("%s，支持录入名称", "TemplateExcelExportBuilder_21", "fi-pa-formplugin",
                        new Object[0]),
                isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔", "TemplateExcelExportBuilder_15",
                        "fi-pa-formplugin",
                        new Object[0]) : ResManager.loadKDString("基础资料", "TemplateExcelExportBuilder_16",
                        "fi-pa-formplugin",
                        new Object[0])));
    }

    /**
     * Adds the same two sub-columns as setDefaultBasedataProps. Here the headers come from the
     * localized "%s、code" and "%s、name" patterns, and the help texts always name the
     * multi-category basedata kind.
     */
    private void setItemClassProps(String propName, IDataEntityProperty prop, String basedataColumnName, List<String> items, List<String> display, List<String> desc) {

        String bdNumProp = getBasedataNumberProp((IBasedataField) prop);
        String bdNameProp = getBasedataNameProp((IBasedataField) prop);

        String disPlayNumber = String.format(ResManager.loadKDString("%s、编码", "TemplateExcelExportBuilder_24", "fi-pa-formplugin",
                new Object[0]), basedataColumnName);
        String disPlayName = String.format(ResManager.loadKDString("%s、名称", "TemplateExcelExportBuilder_25", "fi-pa-formplugin",
                new Object[0]), basedataColumnName);

        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        desc.add(ResManager.loadKDString("多类别基础资料，支持录入编码。", "TemplateExcelExportBuilder_26",
                "fi-pa-formplugin", new Object[0]));

        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(ResManager.loadKDString("多类别基础资料，支持录入名称。", "TemplateExcelExportBuilder_27",
                "fi-pa-formplugin", new Object[0]));
    }

    /**
     * Sets up two sub-columns: the field itself and its companion "<propName>_tag" property,
     * looked up on the parent type. If the companion is missing, its header becomes an empty
     * string through getDisplayName.
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop, String propName) {
        props.add(propName);
        propDisplayNames.add(getDisplayName(prop));
        props.add(propName + "_tag");
        propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_tag")));
    }

    private String getBasedataNumberProp(IBasedataField prop) {
        // The cast requires the field's complex type to be a BasedataEntityType; any other type
        // makes it throw.
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNumberProperty();
    }

    private String getBasedataNameProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNameProperty();
    }

    /**
     * Falls back to the raw property name when the basedata entity has no such property, so the
     * header always gets a dot-prefixed suffix.
     */
    private String appendName(IBasedataField prop, String propName) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        IDataEntityProperty bdProp = entityType.getProperty(propName);
        if (entityType.getProperty(propName) != null) {
            return "." + bdProp.getDisplayName();
        } else {
            return "." + propName;
        }
    }

    /**
     * A null property yields an empty string, and a blank display name falls back to the property
     * key.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) return "";
        LocaleString displayName = prop.getDisplayName();
        return StringUtils.isBlank(displayName) ? prop.getName() : displayName.toString();
    }
}
