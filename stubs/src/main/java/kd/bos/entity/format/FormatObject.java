/* Stand-in for the host class kd.bos.entity.format.FormatObject: a user's format settings. */
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {

    private final NumberFormatObject numberFormat = new NumberFormatObject();

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }
}
