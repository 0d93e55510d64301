/*
 * Extends QFilter so that each property name is rewritten according to the current thread's
 * XFilterType when the filter is built. Under SQL a non-null property gets an "f" prefix.
 * Otherwise, including when no type is set, it passes through unchanged. and and or wrap their
 * operands in new XFilter instances so the same rule applies to them.
 */
package kd.fi.pa.filter;

import kd.bos.orm.query.QFilter;

@SuppressWarnings("serial")
public class XFilter extends QFilter {

	public XFilter(String property, String cp, Object value) {
		super(wrap(property), cp, value);
	}

	@Override
	public XFilter and(String property, String cp, Object value) {
		return (XFilter) super.and(new XFilter(property, cp, value));
	}

    @Override
    public XFilter or(String property, String cp, Object value) {
        return (XFilter) or(new XFilter(property, cp, value));
    }

	public static XFilter defaultTrue() {
		// A null property skips the prefix in wrap whatever the filter type.
		return new XFilter(null, "is null", null);
	}

	// In SQL mode, property names are prefixed with "f" to match column names
	private static String wrap(String property) {
		if (null != property && XFilterType.SQL == XFilterType.get()) {
			return "f" + property;
		}
		return property;
	}

}
