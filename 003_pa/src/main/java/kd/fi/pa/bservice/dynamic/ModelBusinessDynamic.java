/*
 * Wraps an analysis model record loaded from the "pa_analysismodel" entity and lazily pulls its
 * organization, period and account dimensions out of the "dimension_entry" rows. Each getter calls
 * generator while its cached value is still null. One generator pass fills every cached field
 * whose necessity code appears. The account table id is recorded only for account dimensions from
 * two specific source entities. If no row carries a code, its field stays null and each later
 * getter call scans the entry again.
 */
package kd.fi.pa.bservice.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.pa.bservice.BusinessDynamic;
import kd.fi.pa.bservice.BusinessDynamicFactory;

/**
 * 经营分析模型数据包装类
 */
public class ModelBusinessDynamic extends BusinessDynamic {

    private static final long serialVersionUID = 1L;
    /**
     * Cached dimension objects set by generator; each stays null until a row with the matching
     * necessity code is found.
     */
    private DynamicObject orgField = null;
    private DynamicObject periodField = null;
    private DynamicObject accountField = null;
    /**
     * Group id of the period dimension, set in the same step as periodField.
     */
    private Object periodtypeID;
    /**
     * Set only when the account dimension's source is pa_account or bd_accountview, so it can stay
     * null while accountField is set.
     */
    private Object accountTableId;

    /**
     * Private so instances come only from create, which loads the record first.
     */
    private ModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * 加载分析模型数据并创建ModelBusinessDynamic
     * @param object 基础参数
     * @return ModelBusinessDynamic
     */
    public static ModelBusinessDynamic create(Object object) {
        DynamicObject dynamic = BusinessDynamicFactory.loadDynamicObject(object, "pa_analysismodel");
        return new ModelBusinessDynamic(dynamic);
    }

    /**
     * 期间类型ID
     * @return 期间类型ID
     */
    public Object getPeriodtypeID() {
        if (this.periodtypeID == null) {
            this.generator();
        }
        return this.periodtypeID;
    }

    public String getAccountTableType() {
        // Scans the dimensions when needed and returns an empty string if no account table is found.
        if (this.accountTableId == null) {
            this.generator();
        }
        // The account type is read from accountField, but only when a table id was resolved, so an
        // account dimension from another source yields "".
        if (this.accountField == null || this.accountTableId == null) {
            return "";
        }
        return this.accountField.getString("grouptype");
    }

    public Object getAccountTableId() {
        if (this.accountTableId == null) {
            this.generator();
        }
        return this.accountTableId;
    }

    /**
     * A later row with the same necessity code overwrites the fields set by an earlier one, so the
     * last matching row wins.
     */
    private void generator() {
        try {
            DynamicObjectCollection entry = this.dynamic.getDynamicObjectCollection("dimension_entry");

            for (DynamicObject dyn : entry) {
                DynamicObject dimension = dyn.getDynamicObject("dimension");
                String necessity = dyn.getString("necessity_dim");
                // Necessity code "0" marks the organization dimension, "1" the period dimension
                // and "2" the account dimension.
                if ("0".equals(necessity)) {
                    this.orgField = dimension;
                }

                if ("1".equals(necessity)) {
                    this.periodField = dimension;
                    this.periodtypeID = dimension.get("group_id");
                }

                if ("2".equals(necessity)) {
                    this.accountField = dimension;
                    if (StringUtils.equals(accountField.getString("dimensionsource_id"), "pa_account") ||
                            StringUtils.equals(accountField.getString("dimensionsource_id"), "bd_accountview")) {
                        this.accountTableId = dimension.get("group_id");
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading the entry is rethrown as a KDBizException carrying the
            // original message.
            throw new KDBizException(ex, new ErrorCode("pa.exception", ex.getMessage()), new Object[0]);
        }
    }

    /**
     * 组织编码
     * @return 组织编码
     */
    public String getOrgNumber() {
        if (this.orgField == null) {
            this.generator();
        }
        return this.orgField.getString("number");
    }

    /**
     * 期间编码
     * @return 期间编码
     */
    public String getPeriodNumber() {
        // Goes through getPeriodField so it shares the same lazy scan.
        return this.getPeriodField().getString("number");
    }

    /**
     * 期间维度实体
     * @return 期间维度实体
     */
    public DynamicObject getPeriodField() {
        if (this.periodField == null) {
            this.generator();
        }

        return this.periodField;
    }

    public String getPeriodEntityId() {
        DynamicObject field = getPeriodField();
        // Returns "" when no period dimension row was found.
        if(field != null){
            return field.getString("dimensionsource_id");
        }
        return "";
    }

    /**
     * 核算维度编码
     * @return 核算维度编码
     */
    public String getAccountNumber() {
        if (this.accountField == null) {
            this.generator();
        }
        return this.accountField.getString("number");
    }
}
