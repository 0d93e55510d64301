package kd.fi.pa.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Null-safe arithmetic on amounts: a null amount counts as zero.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * A null amount counts as zero, so callers can add or scale fields that may be unset without a
     * null check.
     */
    public static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * For example sum(null, 3) gives 3 and sum(null, null) gives 0.
     */
    public static BigDecimal sum(BigDecimal left, BigDecimal right) {
        return nullToZero(left).add(nullToZero(right));
    }

    /**
     * Rounds half up to the given number of decimals, for example 1.005 at scale 2 gives 1.01.
     */
    public static BigDecimal setScale(BigDecimal value, int scale) {
        // A null value comes back as zero at the given scale, for example null at scale 2 gives
        // 0.00.
        return nullToZero(value).setScale(scale, RoundingMode.HALF_UP);
    }
}
