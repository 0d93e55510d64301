/* Stand-in for the host interface kd.bos.entity.filter.IFilterValueSetter: gives the values of a filter row. */
package kd.bos.entity.filter;

import java.util.List;

public interface IFilterValueSetter {

    List<Object> getFieldValue(SimpleFilterRow row);
}
