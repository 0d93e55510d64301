/*
 * Captures one property change (the property name plus its old and new value) in a serializable
 * holder. Both building constructors accept exactly one change entry and throw KDBizException
 * otherwise, and the setters allow the fields to be replaced afterwards.
 */
package kd.fi.pa.dto;

import java.io.Serializable;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;

public class ChangeDataDTO implements Serializable {

    private static final long serialVersionUID = 915273297283910686L;
    private String propName;// 标签
    private Object oldValue;// 操作前值，根据需要序列化
    private Object newValue;// 操作后值，根据需要序列化

    /**
     * Leaves all fields null so they can be filled through the setters.
     */
    public ChangeDataDTO() {
    }

    public ChangeDataDTO(PropertyChangedArgs args) {
        super();
        this.propName = args.getProperty().getName();

        ChangeData[] changeSet = args.getChangeSet();
        // A null change set, an empty one or one with several rows (such as a multi-row change) is
        // rejected, so only a single change can be captured.
        if (changeSet == null || changeSet.length != 1)
            throw new KDBizException("propertyChanged is erro.");

        this.oldValue = changeSet[0].getOldValue();
        this.newValue = changeSet[0].getNewValue();
    }

    /**
     * Same single-entry rule as above, but the caller supplies the name instead of it being read
     * from the changed property.
     */
    public ChangeDataDTO(final String propName, ChangeData[] changedata) {
        super();
        this.propName = propName;

        if (changedata == null || changedata.length != 1)
            throw new KDBizException("propertyChanged is erro.");

        this.oldValue = changedata[0].getOldValue();
        this.newValue = changedata[0].getNewValue();
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
