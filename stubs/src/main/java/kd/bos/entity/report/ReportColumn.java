/* Stand-in for the host class kd.bos.entity.report.ReportColumn: a data column of a report list (field, type,
 * summary). Its display settings (scale, format, links, freezing, ...) are taken and not kept: nothing reads them. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_COMBO = "combo";
    public static final String TYPE_BASEDATA = "basedata";

    private String fieldType = TYPE_TEXT;
    private boolean summary;
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setScale(int scale) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setHyperlink(boolean hyperlink) {
    }

    public void setFreeze(boolean freeze) {
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public void setSummary(int summary) {
        this.summary = summary != 0;
    }

    public void setMask(String mask) {
    }

    public void setNeedFormat(boolean needFormat) {
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }

    public void setCurrencyField(String currencyField) {
    }
}
