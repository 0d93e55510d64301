/* Stand-in for the host class kd.bos.entity.format.NumberFormatObject: a user's number format settings. */
package kd.bos.entity.format;

import java.io.Serializable;

public class NumberFormatObject implements Serializable {

    private String groupingSeparator = ",";
    private String decimalSeparator = ".";
    private int minimumFractionDigits;
    private int maximumFractionDigits = 10;

    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public int getMaximumFractionDigits() {
        return maximumFractionDigits;
    }

    public void setMaximumFractionDigits(int maximumFractionDigits) {
        this.maximumFractionDigits = maximumFractionDigits;
    }
}
