/* Stand-in for the host class kd.bos.entity.format.NumberFormat: builds a java.text formatter from a user's format. */
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberFormat {

    public java.text.NumberFormat getFormat(FormatObject format) {
        NumberFormatObject n = format.getNumberFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(n.getGroupingSeparator().charAt(0));
        symbols.setDecimalSeparator(n.getDecimalSeparator().charAt(0));
        DecimalFormat f = new DecimalFormat("#,##0", symbols);
        f.setMinimumFractionDigits(n.getMinimumFractionDigits());
        f.setMaximumFractionDigits(n.getMaximumFractionDigits());
        return f;
    }
}
