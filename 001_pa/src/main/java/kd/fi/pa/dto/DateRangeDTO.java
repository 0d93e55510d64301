/*
 * Holds a date range as yyyy-MM-dd strings and keeps Date and LocalDate forms of each end next to
 * them. It can be built from a comma-joined string, from two Dates, or from two strings. The
 * strings are final and always set; the Date fields are filled in the constructor or on the first
 * getter call. Parse failures in the constructors and Date getters are raised as KDBizException
 * with a localized message.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 日期区间，日期格式为 yyyy-MM-dd
 */
public class DateRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An instance field, so each DTO uses its own formatter, and that formatter is serialized
     * along with the object.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private final String startDateStr;

    private final String endDateStr;

    private Date startDate;

    private Date endDate;

    private LocalDate startLocalDate;

    private LocalDate endLocalDate;

    /**
     * Only splits the text; the Date and LocalDate fields are parsed later, by the getters.
     */
    public DateRangeDTO(String range) {
        try {
            // A limit of -1 keeps trailing empty parts, so text ending in a comma yields an empty
            // end string. Text without a comma has no index 1, and a null range fails here; both
            // cases are rethrown as the format error.
            String[] _daterange = range.split(",", -1);
            startDateStr = _daterange[0];
            endDateStr = _daterange[1];
        } catch (Exception ex) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("日期区间格式错误：%s。", "DateRangeDTO_0", "fi-pa-common", new Object[0]), range));
        }
    }

    public DateRangeDTO(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        if (startDate != null) {
            startDateStr = simpleDateFormat.format(startDate);
        } else {
            // A null Date becomes an empty string, so getShowText and getDateRange still build
            // their text, and the lazy getters treat that side as absent.
            startDateStr = "";
        }

        if (endDate != null) {
            endDateStr = simpleDateFormat.format(endDate);
        } else {
            endDateStr = "";
        }
    }

    public DateRangeDTO(String startDateStr, String endDateStr) {
        this.startDateStr = startDateStr;
        this.endDateStr = endDateStr;

        try {
            // Null or empty strings leave the matching Date null; any parse failure reports both
            // input strings.
            if (StringUtils.isNotEmpty(startDateStr)) {
                startDate = simpleDateFormat.parse(startDateStr);
            }
            if (StringUtils.isNotEmpty(endDateStr)) {
                endDate = simpleDateFormat.parse(endDateStr);
            }
        } catch (Exception ex) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("日期区间格式错误：%1$s ~ %2$s。", "DateRangeDTO_1", "fi-pa-common", new Object[0]), startDateStr, endDateStr));
        }
    }

    public static Date toDate(String dateStr) {
        // Passes null as the end, which is skipped. It returns null for null or empty input and
        // throws KDBizException for text that does not parse.
        return new DateRangeDTO(dateStr, null).getStartDate();
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public String getShowText() {
        return getStartDateStr() + " ~ " + getEndDateStr();
    }

    public String getDateRange() {
        return getStartDateStr() + "," + getEndDateStr();
    }

    public Date getStartDate() {
        // Parses only once; the result is cached in the field for the range-string constructor,
        // which leaves startDate unset.
        if (startDate == null && StringUtils.isNotEmpty(startDateStr)) {
            try {
                startDate = simpleDateFormat.parse(startDateStr);
            } catch (ParseException e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("日期格式错误：%s。", "DateRangeDTO_2", "fi-pa-common", new Object[0]), startDateStr));
            }
        }
        return startDate;
    }

    public Date getEndDate() {
        if (endDate == null && StringUtils.isNotEmpty(endDateStr)) {
            try {
                endDate = simpleDateFormat.parse(endDateStr);
            } catch (ParseException e) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("日期格式错误：%s。", "DateRangeDTO_2", "fi-pa-common", new Object[0]), endDateStr));
            }
        }
        return endDate;
    }

    public LocalDate getStartLocalDate() {
        if (startLocalDate == null && StringUtils.isNotEmpty(startDateStr)) {
            // Parses with ISO_DATE rather than the SimpleDateFormat, and a DateTimeParseException
            // is not wrapped, unlike in getStartDate.
            startLocalDate = LocalDate.parse(startDateStr, DateTimeFormatter.ISO_DATE);
        }

        return startLocalDate;
    }

    public LocalDate getEndLocalDate() {
        if (endLocalDate == null && StringUtils.isNotEmpty(endDateStr)) {
            // Cached after the first call; an empty end string keeps returning null.
            endLocalDate = LocalDate.parse(endDateStr, DateTimeFormatter.ISO_DATE);
        }

        return endLocalDate;
    }
}
