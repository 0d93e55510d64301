/*
 * Turns either an already loaded DynamicObject or a Long primary key into a DynamicObject of the
 * given entity.
 */
package kd.fi.pa.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDynamicFactory {

	public static DynamicObject loadDynamicObject(final Object object, String entityNumber) {
		if (object instanceof DynamicObject) {
			return (DynamicObject) object;
		} else if (object instanceof Long) {
			return BusinessDataServiceHelper.loadSingleFromCache(object, entityNumber);
		}
		// Any other input, including null or an Integer key, ends here with an exception naming
		// the entity and the value.
		throw new KDBizException(
				String.format("create BusinessDynamicObject fail. entitynumber:%s,pk:%s.", entityNumber, object));
	}

}
