/*
 * Holds the filter type per thread. Set it before building XFilter instances and call remove
 * afterwards so a reused thread does not keep a stale value.
 */
package kd.fi.pa.filter;

import kd.bos.util.ThreadLocals;

public enum XFilterType {
	OQL, SQL;

	private static final ThreadLocal<XFilterType> filterTypeTL = ThreadLocals.create();

	public static void set(XFilterType type) {
		filterTypeTL.set(type);
	}

	public static XFilterType get() {
		return filterTypeTL.get();
	}

	public static void remove() {
		filterTypeTL.remove();
	}
}
