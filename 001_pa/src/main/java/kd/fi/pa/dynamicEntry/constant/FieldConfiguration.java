/*
 * Describes how one dynamically generated entry field behaves: in which form states it shows, in
 * which it is locked, whether input is required and whether it maps to a database column.
 * Instances come from builder(), are adjusted through chained setters and are closed with build().
 */
package kd.fi.pa.dynamicEntry.constant;

import java.util.Arrays;
import java.util.stream.Collectors;

public class FieldConfiguration {


    /**
     * 可见性配置
     * (init,new,edit,view,submit,audit)
     * 默认任何时候都显示
     */
    private String visibleConfig;

    /**
     * 锁定配置
     * (new,edit,view,submit,audit)
     * 默认查看、提交、审核时锁定
     */
    private String lockConfig;

    /**
     * 是否必录
     */
    private boolean mustIntput;

    /**
     * 是否不需要映射到数据库字段的配置字段
     */
    private boolean dbIgnore;

    /**
     * Defaults make the field visible in every state and locked in view, submit and audit, i.e.
     * "init,new,edit,view,submit,audit" and "view,submit,audit".
     */
    private FieldConfiguration() {
        this.visibleConfig = Visible.ALWAYS();
        this.lockConfig = Lock.AFTER_SUBMIT();
        this.mustIntput = false;
        this.dbIgnore = false;
    }

    public static FieldConfiguration builder() {
        return new FieldConfiguration();
    }

    public String getLockConfig() {
        return lockConfig;
    }

    public FieldConfiguration setLockConfig(String lockConfig) {
        this.lockConfig = lockConfig;
        return this;
    }

    /**
     * Joins the states in argument order, e.g. (NEW, EDIT) gives "new,edit"; calling with no
     * arguments stores an empty list.
     */
    public FieldConfiguration setLockConfig(Lock... lockE) {

        String lockString = Arrays.stream(lockE).map(lock -> {
            return lock.toString().toLowerCase();
        }).collect(Collectors.joining(","));

        this.lockConfig = lockString;
        return this;
    }

    public String getVisibleConfig() {
        return visibleConfig;
    }

    public FieldConfiguration setVisibleConfig(String visibleFn) {
        this.visibleConfig = visibleFn;
        return this;
    }


    public FieldConfiguration setVisibleConfig(Visible... visibles) {
        String visibleString = Arrays.stream(visibles).map(visible -> {
            return visible.toString().toLowerCase();
        }).collect(Collectors.joining(","));
        this.visibleConfig = visibleString;
        return this;
    }

    public boolean isMustIntput() {
        return mustIntput;
    }

    public FieldConfiguration setMustIntput(boolean mustIntput) {
        this.mustIntput = mustIntput;
        return this;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public FieldConfiguration setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
        return this;
    }


    /**
     * Returns this same instance, not a copy, so later setter calls still change it.
     */
    public FieldConfiguration build() {
        return this;
    }
}
