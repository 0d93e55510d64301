/*
 * Wraps a platform DynamicObject with a business number, and bases equality and hashing on that
 * number alone, so two wrappers of the same class and number count as equal in sets and maps. The
 * number comes from the record's number property, its bill number or its primary key, depending on
 * the entity type. A wrapper built from a number alone holds no record.
 */
package kd.fi.pa.mservice;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.fi.pa.utils.PAUtil;

public class BusinessDynamic implements Serializable {

    private static final long serialVersionUID = -2534380201026712153L;

    protected final String number;
    protected final DynamicObject dynamic;

    /**
     * Builds a wrapper with no record: getDynamic then throws, and getPkValue returns 0.
     */
    public BusinessDynamic(String number) {
        this.dynamic = null;
        this.number = number;
    }

    public BusinessDynamic(DynamicObject dynamic) {
        if (dynamic == null) {
            throw new KDBizException(getClass().getSimpleName() + " constructor params is null");
        }
        this.dynamic = dynamic;
        IDataEntityType dataEntityType = dynamic.getDataEntityType();
        // Basedata uses its number field and bills use their bill-number field. Any other entity
        // falls back to the primary key as text.
        if (dataEntityType instanceof BasedataEntityType) {
            number = dynamic.getString(((BasedataEntityType) dataEntityType).getNumberProperty());
        } else if (dataEntityType instanceof BillEntityType) {
            number = dynamic.getString(((BillEntityType) dataEntityType).getBillNo());
        } else {
            number = String.valueOf(dynamic.getPkValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so a subclass instance never equals a base instance with
        // the same number.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BusinessDynamic dataSync = (BusinessDynamic) o;
        return Objects.equals(number, dataSync.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number);
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getDynamic() {
        if (dynamic == null) {
            throw new KDBizException("dynamic not init.");
        }
        return dynamic;
    }

    public <T> T getPkValue() {
        if (dynamic == null) {
            return PAUtil.cast(0L);
        }
        return PAUtil.cast(getDynamic().getPkValue());
    }
}
