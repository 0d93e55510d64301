/*
 * Factory methods that build report column definitions of text, combo and date-time kind, each
 * setting the field key, a LocaleString caption and the field type string that matches the column
 * class.
 */
package kd.fi.pa.formplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.orm.util.CollectionUtils;

public final class ReportColumnHelper {

    private ReportColumnHelper() {
    }
    /**
     * Hyperlink and hide flags are passed through unchanged, so both can be set on one column.
     */
    public static AbstractReportColumn createTextColumn(String columnKey, String columnCaption,
            boolean isHyperlink, boolean isHide) {
        TextReportColumn textReportColumn = new TextReportColumn();
        textReportColumn.setFieldKey(columnKey);
        textReportColumn.setCaption(new LocaleString(columnCaption));
        textReportColumn.setFieldType("text");
        textReportColumn.setHyperlink(isHyperlink);
        textReportColumn.setHide(isHide);
        return textReportColumn;
    }

    public static AbstractReportColumn createComboColumn(String columnKey, String columnCaption,List<ValueMapItem> comboItems) {
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(columnKey);
        comboReportColumn.setCaption(new LocaleString(columnCaption));
        comboReportColumn.setFieldType("combofield");
        // A null or empty item list leaves the column's combo items at their default instead of
        // setting an empty list.
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboReportColumn.setComboItems(comboItems);
        }
        return comboReportColumn;
    }


    public static AbstractReportColumn createDateTimeReportColumn(String fieldKey,String caption){
        DateTimeReportColumn reportColumn = new DateTimeReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        // Date-time columns always get formatting on, with a mask running from four-digit year
        // down to seconds on a 24-hour clock.
        reportColumn.setFieldType("date");
        reportColumn.setNeedFormat(true);
        reportColumn.setMask("yyyy-MM-dd HH:mm:ss");
        return reportColumn;
    }
}
