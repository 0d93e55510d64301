/*
 * Holds the state of a paired field, where a display text and a real value live in two model
 * fields, at header level or on an entry row. The pickValue methods read both fields from an
 * IDataModel, callBackValue replaces them from a dialog's returned data, and the fillValue methods
 * write them back. datachange compares the model's value field with the held value, and params is
 * a free map carried along with the object.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.pa.utils.PAUtil;

public class TagTextFiledData implements Serializable {
    public static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";
    private static final long serialVersionUID = 5724147110201845897L;
    /**
     * Final with no setter; getParams returns this same map, so callers add entries to it in
     * place.
     */
    private final Map<String, Object> params = new HashMap<>();
    private String textnumber;// 字段的结果字段
    private String valuenumber;// 字段的值的字段
    private String entryentity;// 字段所在的分录
    private Integer rowIndex;// 字段所在的行
    private String text;// 显示值
    private String value;// 真实值
    private String caption;// 字段的标题
    private String status = OperationStatus.ADDNEW.name();

    public TagTextFiledData() {
    }

    /**
     * Derives the value field by appending "_tag", so "dim" pairs with "dim_tag".
     */
    public TagTextFiledData(String textNumber) {
        this.textnumber = textNumber;
        this.valuenumber = textNumber + "_tag";
    }

    public TagTextFiledData(String textNumber, String valueNumber) {
        this.textnumber = textNumber;
        this.valuenumber = valueNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTextnumber() {
        return textnumber;
    }

    public void setTextnumber(String textnumber) {
        this.textnumber = textnumber;
    }

    public String getValuenumber() {
        return valuenumber;
    }

    public void setValuenumber(String valuenumber) {
        this.valuenumber = valuenumber;
    }

    public String getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(String entryentity) {
        this.entryentity = entryentity;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A non-empty value is parsed as JSON into clazz. Otherwise a new instance is built through
     * the no-arg constructor, and reflective failures are wrapped in KDBizException.
     */
    public <T> T getValueT(Class<T> clazz) {
        String value = this.getValue();
        if (StringUtils.isNotEmpty(value))
            return SerializationUtils.fromJsonString(value, clazz);
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(new ErrorCode("pa.exception", "pa.exception"), e);
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Reads header fields and casts them to String, so both must hold strings. entryentity and
     * rowIndex are left as they were.
     */
    public TagTextFiledData pickValue(IDataModel model) {
        this.text = (String) model.getValue(textnumber);
        this.value = (String) model.getValue(valuenumber);
        return this;
    }

    /**
     * Stores the entity and its current row so that fillValue(model) later writes to this same
     * row.
     */
    public TagTextFiledData pickValue(IDataModel model, String entity) {
        this.entryentity = entity;
        this.rowIndex = model.getEntryCurrentRowIndex(entity);
        this.text = (String) model.getValue(textnumber, rowIndex);
        this.value = (String) model.getValue(valuenumber, rowIndex);
        return this;
    }

    /**
     * Uses the entity's current row at call time, not the stored rowIndex.
     */
    public void fillValue(IDataModel model, String entity) {
        int rowIndex = model.getEntryCurrentRowIndex(entity);
        model.setValue(textnumber, text, rowIndex);
        model.setValue(valuenumber, value, rowIndex);
    }

    /**
     * 判断模型中值字段的值与当前真实值是否相同（可用于跳过fillValue方法）
     */
    public boolean datachange(IDataModel model) {
        // Reads at header level without a row index. true means the model already holds this
        // value.
        Object modelValue = model.getValue(valuenumber);
        return Objects.equals(modelValue, value);
    }

    public void fillValue(IDataModel model) {
        // rowIndex is set only by pickValue(model, entity) or setRowIndex. When it is null, the
        // header fields are written.
        if (this.rowIndex != null) {
            model.setValue(textnumber, text, rowIndex);
            model.setValue(valuenumber, value, rowIndex);
        } else {
            model.setValue(textnumber, text);
            model.setValue(valuenumber, value);
        }
    }

    public void callBackValue(Object returnData) {
        // A null result clears both fields to empty strings.
        if (returnData == null) {
            this.setValue("");
            this.setText("");
            return;
        }
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            // An empty collection leaves both fields unchanged, unlike null.
            if (data.isEmpty()) {
                return;
            }
            // The value keeps every primary key, so keys 1, 2 and 3 become "1,2,3".
            String idcollect = data.stream().map(row -> String.valueOf(row.getPrimaryKeyValue()))
                    .collect(Collectors.joining(","));
            this.setValue(idcollect);
            // Only the first 100 row names feed the display text.
            String desccollect = data.stream().limit(100).map(ListSelectedRow::getName)
                    .collect(Collectors.joining(","));
            this.setValue(idcollect);
            // If there are more than 100 rows or the text exceeds 200 chars, the text is cut to
            // 200 and "..." is appended. For example, 120 rows named "a" give 100 names joined
            // into 199 chars, and because the size exceeds 100 the text gains "...".
            if (data.size() > 100 || desccollect.length() > 200) {
                desccollect = desccollect.substring(0, Math.min(200, desccollect.length())) + "...";
            }
            this.setText(desccollect);
        } else if (returnData instanceof Map) {
            // The map is expected to carry "value" and "text" keys. A missing key yields null.
            Map<String, String> map = PAUtil.cast(returnData);
            this.setValue(map.get("value"));
            this.setText(map.get("text"));
        } else if (returnData instanceof String) {
            // A plain string is used as both value and text.
            this.setValue((String) returnData);
            this.setText((String) returnData);
        } else {
            throw new KDBizException("not support this closedCallBack returnData");
        }
    }
}
