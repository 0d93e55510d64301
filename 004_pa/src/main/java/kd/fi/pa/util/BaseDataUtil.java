/*
 * Builds list show parameters for a base-data selection (F7) dialog and can preselect rows in it.
 * The short overload passes the entity id as the layout id as well. The long overload opens the
 * list by layout and turns the comma-separated selection string into primary-key values whose type
 * matches the entity's primary key, which it reads from cached entity metadata.
 */
package kd.fi.pa.util;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.list.ListShowParameter;

/**
 * 基础资料工具类
 *
 */
public class BaseDataUtil {

    /**
     * 构建基础资料f7界面参数<br />
     * 使用默认列表元数据
     *
     * @param baseEntityId 基础资料实体id
     * @param isMultiSelect 是否多选
     * @param selectedRow 已选中行，多选时主键用逗号拼接
     * @return 界面参数
     */
    public static ListShowParameter createF7ShowParameter(String baseEntityId, boolean isMultiSelect, String selectedRow) {
        // The entity id also serves as the layout id, so the entity's default list layout is used.
        return createF7ShowParameter(baseEntityId, baseEntityId, isMultiSelect, selectedRow);
    }

    /**
     * 构建基础资料f7界面参数
     *
     * @param baseEntityId 基础资料实体id
     * @param layoutId 列表布局id
     * @param isMultiSelect 是否多选
     * @param selectedRow 已选中行，多选时主键用逗号拼接
     * @return 界面参数
     */
    public static ListShowParameter createF7ShowParameter(String baseEntityId, String layoutId, boolean isMultiSelect, String selectedRow) {
        // A blank layout id falls back to the entity id, which gives the same result as the short
        // overload.
        if (StringUtils.isBlank(layoutId)) {
            layoutId = baseEntityId;
        }
        ListShowParameter lsp = CoreShowFormHelper.createShowListForm(layoutId, isMultiSelect);

        // The literal text "null" counts as no selection, the same as a blank string, so no row is
        // preselected.
        if (StringUtils.isNotBlank(selectedRow) && !Objects.equals("null", selectedRow)) {
            // Metadata is read for the entity and not the layout, because the primary key type
            // belongs to the entity.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (isMultiSelect) {
                // 按主键类型转换各主键值并去重
                Object[] pkIds = Arrays.stream(selectedRow.split(",")).filter(StringUtils::isNotBlank).map(row -> {
                    if (primaryKey instanceof VarcharProp) {
                        return String.valueOf(row);
                    } else if (primaryKey instanceof LongProp) {
                        return Long.valueOf(String.valueOf(row));
                    } else {
                        return null;
                    }
                }).distinct().toArray();
                lsp.setSelectedRows(pkIds);
            } else {
                // In single-select mode a key that is neither varchar nor long leaves the
                // selection unset.
                if (primaryKey instanceof VarcharProp) {
                    lsp.setSelectedRow(selectedRow);
                } else if (primaryKey instanceof LongProp) {
                    lsp.setSelectedRow(Long.valueOf(selectedRow));
                }
            }
        }
        return lsp;
    }

}
