/* Stand-in for the host class kd.bos.entity.report.ReportColumn: a data column of a report list (field, type, format). */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_COMBO = "combo";
    public static final String TYPE_BASEDATA = "basedata";

    private String fieldType = TYPE_TEXT;
    private int scale = -1;
    private boolean zeroShow = true;
    private boolean hyperlink;
    private boolean freeze;
    private boolean summary;
    private String mask;
    private boolean needFormat;
    private boolean noDisplayScaleZero;
    private String currencyField;
    private CellStyle style;
    private String entityId;
    private int checkBoxReportShowStyle;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getCheckBoxReportShowStyle() {
        return checkBoxReportShowStyle;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    public static ReportColumn createColumn(String fieldKey, String fieldType, kd.bos.dataentity.entity.LocaleString caption) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType(fieldType);
        c.setCaption(caption);
        return c;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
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

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public boolean isNeedFormat() {
        return needFormat;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public CellStyle getStyle() {
        return style;
    }

    public void setStyle(CellStyle style) {
        this.style = style;
    }
}
