package kd.fi.pa.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class AmortizeUtils {
    /**
     * 将 total 数值按 scale 精度，平均拆分成 parts 份。（保留 scale 位小数的）前 (parts - 1) 份相等，最后一份是这个数值总和减去前面 parts - 1 份总和。
     * @param total 拆分总额
     * @param scale 保留精度
     * @param parts 拆分成 parts 份
     * @return parts 大小的集合
     */
    public static List<BigDecimal> allocateTotal(BigDecimal total, int scale, int parts) {
        // Example: total 10, scale 2, parts 3 gives 3.33, 3.33, 3.34, so the parts always add up
        // to total.
        List<BigDecimal> result = new ArrayList<>(parts);
        if (total != null) {
            if (parts == 1) {
                // UNNECESSARY throws ArithmeticException if total has more than ten decimals.
                result.add(total.setScale(10, RoundingMode.UNNECESSARY));
                return result;
            }

            // Parts of 0 makes this divide throw; a null total yields parts zeros instead.
            BigDecimal base = total.divide(BigDecimal.valueOf(parts), scale, RoundingMode.HALF_UP);
            BigDecimal fixedPart = base.setScale(10, RoundingMode.UNNECESSARY);
            for (int i = 0; i < parts - 1; i++) {
                result.add(fixedPart);
            }
            // The last part absorbs the rounding remainder and may be negative when HALF_UP rounds
            // the base upward.
            BigDecimal allocated = base.multiply(BigDecimal.valueOf(parts - 1));
            BigDecimal last = total.subtract(allocated).setScale(10, RoundingMode.UNNECESSARY);
            result.add(last);
        } else {
            for (int i = 0; i < parts; i++) {
                result.add(BigDecimal.ZERO);
            }
        }
        return result;
    }
}
