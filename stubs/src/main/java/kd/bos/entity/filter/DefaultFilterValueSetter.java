/* Stand-in for the host class kd.bos.entity.filter.DefaultFilterValueSetter: the row's values as they are stored. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilterValueSetter implements IFilterValueSetter {

    @Override
    public List<Object> getFieldValue(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v == null ? null : v.getValue());
        }
        return values;
    }
}
