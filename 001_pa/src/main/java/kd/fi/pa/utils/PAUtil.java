/*
 * Static, stateless helpers: unchecked casts, string-to-type conversion, empty-id tests, required
 * and optional reads from a DynamicObject, a day-inclusive date-range QFilter, and wrapping of
 * other exceptions into KDBizException with error code "faf.exception".
 */
package kd.fi.pa.utils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.dto.DateRangeDTO;

public class PAUtil {

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object object) {
		return (T) object;
	}

    /**
     * Loads the class by name and converts the common types directly, then falls back to a public
     * static valueOf(String). Any failure, such as a bad class name or an unparsable value,
     * returns null. Date expects epoch milliseconds, so "0" gives the epoch.
     */
    public static <T> T cast(String className, String value) {
        try {
            Class<?> clazz = Class.forName(className);
            if (clazz.equals(String.class)) return (T) value;
            if (clazz.equals(BigDecimal.class)) return (T) new BigDecimal(value);
            if (clazz.equals(Date.class)) return (T) new Date(Long.parseLong(value));
            if (clazz.equals(Integer.class) || clazz.equals(int.class)) return (T) Integer.valueOf(value);
            if (clazz.equals(Long.class) || clazz.equals(long.class)) return (T) Long.valueOf(value);
            if (clazz.equals(Double.class) || clazz.equals(double.class)) return (T) Double.valueOf(value);
            if (clazz.equals(Boolean.class) || clazz.equals(boolean.class))
                return (T) Boolean.valueOf(value);
            Method valueOfMethod = clazz.getMethod("valueOf", String.class);
            return (T) valueOfMethod.invoke(null, value);
        } catch (Exception e) {
            return null;
        }
    }

	public static boolean idNotNull(Object pkvalue) {
		return !idIsNull(pkvalue);
	}

	/**
	 * An Integer is widened to Long first, so both Integer 0 and Long 0L count as empty. Other
	 * types are empty only when null; for example, the String "0" is not empty.
	 */
	public static boolean idIsNull(Object pkvalue) {
		if (pkvalue instanceof Integer) {
			pkvalue = ((long) (int) (Integer) pkvalue);
		}
		return pkvalue == null || Objects.equals(pkvalue, 0L);
	}

	/**
	 * Required read: a null or empty-string value throws a localized "cannot be empty"
	 * KDBizException that names the property's display name, or the raw name if the property is
	 * unknown. A null object returns null instead of failing.
	 */
	public static <T> T safeGet(DynamicObject dynamicObject, String propertyName) {
		if (dynamicObject == null) return null;
		Object o = dynamicObject.get(propertyName);
		if (o == null || (o instanceof String && StringUtils.isEmpty((CharSequence) o))) {
			DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(propertyName);
			String name = property == null ? propertyName : property.getDisplayName().toString();
			throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空.",
					"PAUtil_0", "fi-pa-common"), name));
		}
		return cast(o);
	}

	/**
	 * The default is used only when the object itself is null; a null property value is returned
	 * as null.
	 */
	public static <T> T safeGet(DynamicObject dynamicObject, String propertyName, T defaultV) {
		if (dynamicObject == null) return defaultV;
		return cast(dynamicObject.get(propertyName));
	}

	/**
	 * Returns null for null or non-numeric text instead of throwing.
	 */
	public static Long safeToLong(String str) {
		try {
			return Long.valueOf(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

    /**
     * Builds a half-open range that makes the end day inclusive by filtering on "< end + 1 day".
     * Either bound may be missing, and null is returned when both are missing.
     */
    public static QFilter timeSection(String property, DateRangeDTO dateRange) {
		LocalDate startDate = dateRange.getStartLocalDate();
		LocalDate endDate = dateRange.getEndLocalDate();

		if (endDate == null) {
		    if (startDate == null) {
                return null;
            }
			return QFilter.of(property + " >= ?", startDate);
		}
		if (startDate == null) {
			return QFilter.of(property + " < ?", endDate.plusDays(1));
		}
		return QFilter.of(property + " >= ? and " + property + " < ?", startDate, endDate.plusDays(1));
	}

	/**
	 * 抛出异常
	 */
	public static void throwEx(Exception ex) {
		// A KDException is rethrown unchanged; anything else is wrapped with its cause and message
		// kept.
		if (ex instanceof KDException) {
			throw (KDException) ex;
		} else {
			throw new KDBizException(ex, new ErrorCode("faf.exception", ex.getMessage()));
		}
	}

	/**
	 * 抛出异常
	 */
	public static void throwEx(String desc, Exception ex) {
		if (ex instanceof KDException) {
			throw (KDException) ex;
		} else {
			throw new KDBizException(ex, new ErrorCode("faf.exception", String.format("%s:(%s).", desc, ex.getMessage())));
		}
	}

	/**
	 * 业务异常转换
	 */
	public static KDBizException bizExption(Exception ex) {
		// Unlike throwEx, only a KDBizException is returned as is, so other KDException types are
		// wrapped too.
		if (ex instanceof KDBizException) {
			return (KDBizException) ex;
		} else {
			return new KDBizException(ex, new ErrorCode("faf.exception", ex.getMessage()));
		}
	}

	/**
	 * 业务异常转换
	 */
	public static KDBizException bizExption(String desc, Exception ex) {
		if (ex instanceof KDBizException) {
			return (KDBizException) ex;
		} else {
			// The message takes the form "desc:(cause message).".
			return new KDBizException(ex, new ErrorCode("faf.exception", String.format("%s:(%s).", desc, ex.getMessage())));
		}
	}
}
