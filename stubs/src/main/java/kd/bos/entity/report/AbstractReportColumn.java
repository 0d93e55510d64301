/* Stand-in for the host class kd.bos.entity.report.AbstractReportColumn: a column (or column group) of a report list; its
 * hide settings are taken and not kept: nothing reads them. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {

    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setHide(boolean hide) {
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
    }
}
