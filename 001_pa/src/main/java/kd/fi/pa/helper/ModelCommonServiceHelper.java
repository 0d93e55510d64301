/*
 * Derives the physical table names of an analysis model, which are the name stored on the model
 * prefixed with pa_. getTableNumberView picks the stored column by database type and yields an
 * empty string when none is set. getTableNumber turns that empty result into a business exception
 * that names the model, and getTableNumber_d appends _d to its result.
 */
package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.pa.common.enums.ModelDatabaseType;

/**
 * 构造模型表名
 */
public class ModelCommonServiceHelper {

    /**
     * 获取模型表名 表名带pa_前缀，表名为空时抛出异常
     *
     * @param model 模型
     * @return 模型表名
     */
    public static String getTableNumber(DynamicObject model) {
        String tablenumber = getTableNumberView(model);
        if (StringUtils.isBlank(tablenumber)) {
            // The message is filled with the model's name field.
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”数据表不存在或未创建。", "ModelCommonServiceHelper_0", "fi-pa-common", new Object[0]), model.getString("name")));
        }
        return tablenumber;
    }

    /**
     * 构造当前模型表名（流水表）
     * 表名带pa_前缀，以_d结尾
     * @param model 模型
     * @return 流水表名
     */
    public static String getTableNumber_d(DynamicObject model) {
        // A model whose tablenumber is "sales" gives "pa_sales_d"; an unset name throws as in
        // getTableNumber.
        return String.format("%s_d", getTableNumber(model));
    }

    /**
     * 获取模型表名 表名带pa_前缀
     *
     * @param model 模型
     * @return 表名
     */
    public static String getTableNumberView(DynamicObject model) {
        return getTableNumberView(ModelDatabaseType.getEnum(model), model);
    }

    /**
     * 获取模型表名 表名带pa_前缀
     *
     * @param dataBaseType 模型数据库类型标识
     * @param model        模型
     * @return 表名
     */
    public static String getTableNumberView(ModelDatabaseType dataBaseType, DynamicObject model) {
        String tableNumberEndfix;
        // Only the CK type reads tablenumberck; every other type, including a null enum, reads
        // tablenumber.
        if (ModelDatabaseType.CK == dataBaseType) {
            tableNumberEndfix = model.getString("tablenumberck");
        } else {
            tableNumberEndfix = model.getString("tablenumber");
        }
        if (StringUtils.isNotEmpty(tableNumberEndfix)) {
            return String.format("pa_%s", tableNumberEndfix);
        }
        return "";
    }
}
