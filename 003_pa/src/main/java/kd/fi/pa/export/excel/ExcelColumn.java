package kd.fi.pa.export.excel;

import java.util.LinkedHashMap;
import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * One column of an import/export sheet. number is the field path written in the template's number
 * row: a property name, or "property.subfield" for a basedata column shown by the base entity's
 * number or name.
 */
public class ExcelColumn {

    // 对应属性
    private IDataEntityProperty property;
    // 字段编码（模板第3行）
    private String number;
    // 列标题
    private String name;
    // 是否必录
    private boolean mustInput;
    // 数据类型
    private DataType dataType;
    // 下拉项：值 -> 显示名
    private LinkedHashMap<String, String> comboMap;
    // 基础资料分类字段
    private String typeField;
    // 基础资料分类id
    private Object typeId;
    // 所属分录，空为表头字段
    private String entryName;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Iteration follows the order in which the options were put.
     */
    public LinkedHashMap<String, String> getComboMap() {
        return comboMap;
    }

    public void setComboMap(LinkedHashMap<String, String> comboMap) {
        // Keeps the map it is given, so later changes to that map show in this column.
        this.comboMap = comboMap;
    }

    public String getTypeField() {
        return typeField;
    }

    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    public Object getTypeId() {
        // Typed as Object because the id type of the category entity is not fixed here.
        return typeId;
    }

    public void setTypeId(Object typeId) {
        this.typeId = typeId;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * The base entity field a basedata column reads, e.g. "number" for "dim.number"; the number
     * itself when it has no sub-field.
     */
    public String achieveFieldInBaseEntity() {
        // number must be set before this is called. The split is at the first dot only, so
        // "entry.dim.number" gives "dim.number".
        int index = number.indexOf('.');
        // A number that ends in a dot gives an empty field name.
        return index < 0 ? number : number.substring(index + 1);
    }
}
