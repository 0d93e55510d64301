/*
 * Wraps a platform DynamicObject, or only a number when no object is at hand, and reduces both to
 * a string number. That number alone decides equality and hashing. Two wrappers of the same exact
 * class with equal numbers are equal even when only one holds an object, so they collapse to one
 * element in hash-based sets.
 */
package kd.fi.pa.bservice;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;

public class BusinessDynamic implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final String number;

	protected final DynamicObject dynamic;

	/**
	 * In the number-only form dynamic stays null, so getDynamic throws and getPkValue returns 0L.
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
		// The number comes from the basedata number property, else from the bill-number property,
		// else from the primary key as a string.
		IDataEntityType dataEntityType = dynamic.getDataEntityType();
		if(dataEntityType instanceof BasedataEntityType) {
            number = dynamic.getString(((BasedataEntityType) dataEntityType).getNumberProperty());
        } else if(dataEntityType instanceof BillEntityType) {
            number = dynamic.getString(((BillEntityType) dataEntityType).getBillNo());
        }else {
            number = String.valueOf(dynamic.getPkValue());
        }
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class comparison, so a subclass instance never equals a plain BusinessDynamic with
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

	public Object getPkValue() {
		if (dynamic == null) {
			return 0L;
		}
		return dynamic.getPkValue();
	}

}
