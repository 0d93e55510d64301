/*
 * Formats a BigDecimal to a fixed number of decimal places using a user's number format settings,
 * either for a given user id or for the current request's user.
 */
package kd.fi.pa.common;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormat;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class FormatUtils {

    /**
     * 根据用户的格式化精度，传入保留小数位格式化指定精度数字
     */
    public static String formatNumber(Long userId, int decimals, BigDecimal number) {
        FormatObject userFormat = InteServiceHelper.getUserFormat(userId);// 用户的格式化对象
        NumberFormatObject numberFormat = userFormat.getNumberFormat();
        // Setting both the minimum and maximum fraction digits fixes the output width, e.g.
        // decimals 2 prints 1.5 with two fraction digits, "1.50" before the user's separators
        // apply.
        numberFormat.setMaximumFractionDigits(decimals);
        numberFormat.setMinimumFractionDigits(decimals);
        NumberFormat format = new NumberFormat();
        // The formatter is built from userFormat after the digit settings were changed, so it must
        // come after these two calls.
        java.text.NumberFormat nf = format.getFormat(userFormat);
        return nf.format(number);
    }

    /**
     * 根据当前用户的格式化精度，传入保留小数位格式化指定精度数字
     */
    public static String formatNumber(int decimals, BigDecimal number) {
        return formatNumber(RequestContext.get().getCurrUserId(), decimals, number);
    }
}
