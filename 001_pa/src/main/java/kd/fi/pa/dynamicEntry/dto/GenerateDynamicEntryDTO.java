/*
 * Carries the parent id, entry key and entry id used to generate dynamic entry fields, plus an
 * optional prefix or suffix that marks generated field keys. convertToFieldKey adds the marker,
 * shortening the key through getAbbreviateString, and restoreFieldKey strips it again; the
 * instance overload uses this DTO's own prefix and suffix.
 */
package kd.fi.pa.dynamicEntry.dto;

import org.apache.commons.lang3.StringUtils;

public class GenerateDynamicEntryDTO {

    /**
     * 动态字段的parentId
     */
    private String parentId;

    /**
     * 分录key
     */
    private String entryEntityKey;

    /**
     * 分录Id
     */
    private String entryEntityId;

    /**
     * 动态字段增加的前缀
     */
    private String prefix;

    /**
     * 动态字段增加的后缀
     */
    private String suffix;

    public String getParentId() {
        return parentId;
    }

    public GenerateDynamicEntryDTO setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public GenerateDynamicEntryDTO setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
        return this;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public GenerateDynamicEntryDTO setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
        return this;
    }

    public GenerateDynamicEntryDTO setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public GenerateDynamicEntryDTO setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public String convertToFieldKey(String fieldKey) {
        return convertToFieldKey(fieldKey, prefix, suffix);
    }


    /**
     * 转化成需要的字段名
     * 1、suffix 存在，使用后缀，前缀忽略
     * 2、suffix 不存在，前缀存在，使用前缀
     * 3、都不存在，原样返回
     */
    public static String convertToFieldKey(String fieldKey, String prefix, String suffix) {
        // A blank key, including one made only of spaces, is rejected before any marker logic
        // runs.
        if (StringUtils.isBlank(fieldKey)) {
            throw new RuntimeException("fieldKey is null");
        }
        if (!StringUtils.isBlank(suffix)) {
            String abbreviate = getAbbreviateString(fieldKey, suffix);
            return abbreviate + suffix;
        } else if (!StringUtils.isBlank(prefix)) {
            return prefix + getAbbreviateString(fieldKey, prefix);
        }
        return fieldKey;
    }


    /**
     * 名字太长时截短，使总长度不超过25
     */
    public static String getAbbreviateString(String fieldKey, String fix) {
        // The limit of 25 counts the marker too. Example: marker "_s1" (3 chars) and a 24-char key
        // give 27, an excess of 2, so abbreviate is asked for width 22; at a total of 25 or less
        // the key is returned unchanged.
        int totalLength = fix.length() + fieldKey.length();
        if (totalLength > 25) {
            int abbreviateLength = totalLength - 25;
            return StringUtils.abbreviate(fieldKey, "", fieldKey.length() - abbreviateLength);
        }
        return fieldKey;
    }

    /**
     * fieldKey 去掉suffix or prefix， 还原原始的分录字段名
     */
    public static String restoreFieldKey(String fieldKey, String prefix, String suffix) {
        // Only null or empty keys are rejected here, unlike the blank check in convertToFieldKey.
        if (StringUtils.isEmpty(fieldKey)) {
            throw new RuntimeException("fieldKey is null");
        }
        if (!StringUtils.isBlank(suffix)) {
            // Drops as many trailing characters as the suffix has, without checking that they
            // match it. A key shorter than the suffix makes substring throw. A key shortened by
            // getAbbreviateString comes back in its shortened form.
            return fieldKey.substring(0, fieldKey.length() - suffix.length());
        } else if (!StringUtils.isBlank(prefix)) {
            return fieldKey.substring(prefix.length());
        }
        return fieldKey;
    }


}
