/* Stand-in for the host class kd.bos.servicehelper.inte.InteServiceHelper: users keep the default format settings ("," grouping, "." decimals). */
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    /** A fresh copy of the user's format settings, which the caller may change. */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
