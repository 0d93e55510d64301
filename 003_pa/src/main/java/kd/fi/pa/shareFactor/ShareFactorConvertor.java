/*
 * Opens a period-value form for a share factor and fills that form from the factor.
 * generateShareFactorBill takes the factor from a bill view's model, or loads the one selected row
 * in a list view. It checks the factor with verify, then opens pa_sharefactor_period in a new main
 * tab in add-new status. The factor key travels under the custom parameter
 * "setsharefactor_period". Inside the opened form, convertValue reads that parameter and copies
 * the factor's fields in, and lockConvertField disables the same fields.
 */
package kd.fi.pa.shareFactor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.ShareFactorTypeEnum;

public class ShareFactorConvertor {
    /**
     * Both constants hold the custom-parameter key, which the methods below write and read as a
     * literal.
     */
    public final static String CustomParamKey = "setsharefactor_period";
    public final static String ActionKey = "setsharefactor_period";
    /**
     * Fields with the same key in pa_sharefactor and the period form; each is copied across and
     * then disabled.
     */
    public final static List<String> convertFieldKeys;
    /**
     * Maps a source field key to a target key that has a different name.
     */
    public final static Map<String, String> specialKeysMapping;
    static {
        List<String> fieldKeys = Arrays.asList("analysis_system", "analysis_model", "dimension", "unitfield", "factortype");
        convertFieldKeys = Collections.unmodifiableList(fieldKeys);
        Map<String, String> mapping = new HashMap<>();
        mapping.put("id", "sharefactor"); // 转换映射，ID = SHare_FACTOR
        specialKeysMapping = Collections.unmodifiableMap(mapping);
    }

    /**
     * Runs three checks in order and stops at the first failure, showing a tip. The factor type
     * must be PERIOD, the record must exist in pa_sharefactor, and share_factor_entry must be
     * empty. The wording of the type message depends on whether the caller is a bill view or a
     * list.
     */
    private static boolean verify(DynamicObject billEntity, IFormView view) {
        String factortype = billEntity.getString("factortype");
        if (!ShareFactorTypeEnum.PERIOD.getCode().equals(factortype)) {
            String msg;
            if (view instanceof IBillView) {
                msg = ResManager.loadKDString("只有期间类型的分摊因子才允许按期间设置因子值。", "ShareFactorConvertor_0",
                    "fi-pa-business", new Object[0]);
            } else {
                msg = ResManager.loadKDString("请选择期间类型的分摊因子。", "ShareFactorConvertor_1", "fi-pa-business",
                    new Object[0]);
            }
            view.showTipNotification(msg);
            return false;
        }

        Object pkValue = billEntity.getPkValue();
        // The record must exist as a saved pa_sharefactor, so the opened form can load it by this
        // key.
        if (!QueryServiceHelper.exists("pa_sharefactor", pkValue)) {
            view.showTipNotification(ResManager.loadKDString("请先保存分摊因子。", "ShareFactorConvertor_2", "fi-pa-business",
                new Object[0]));
            return false;
        }

        DynamicObjectCollection dynamicObjectCollection = billEntity.getDynamicObjectCollection("share_factor_entry");
        // A null or empty entry collection passes; any existing entry row rejects the factor.
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
            view.showTipNotification(ResManager.loadKDString("历史创建的期间类型分摊因子不支持该操作，请重新选择。", "ShareFactorConvertor_3",
                "fi-pa-business", new Object[0]));
            return false;
        }
        return true;
    }

    public static void generateShareFactorBill(IFormView view) {
        DynamicObject billEntity;
        if (view instanceof IBillView) {
            IDataModel model = view.getModel();
            billEntity = model.getDataEntity(true);
        } else {
            if (!(view instanceof IListView)) {
                return;
            }

            IListView listView = (IListView)view;
            // Rows without a primary key are dropped before counting. Two selected rows, one of
            // them with a null key, therefore count as one.
            List<Object> collect = listView.getSelectedRows().stream().filter((l) -> {
                return l.getPrimaryKeyValue() != null;
            }).map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Exactly one keyed row is required.
            if (collect.isEmpty() || collect.size() > 1) {
                listView.showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。", "ShareFactorConvertor_4",
                    "fi-pa-business", new Object[0]));
                return;
            }
            // Loads the full record so that verify can read factortype and the entry collection.
            billEntity = BusinessDataServiceHelper.loadSingle(collect.get(0), "pa_sharefactor");
        }

        if (!verify(billEntity, view)) {
            return ;
        }

        Object pkValue = billEntity.getPkValue();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pa_sharefactor_period");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null key is sent as 0L, which convertValue treats as "read from the parent bill view".
        showParameter.setCustomParam("setsharefactor_period", pkValue == null ? 0L : pkValue);
        view.showForm(showParameter);
    }

    public static void convertValue(IFormView view) {
        // The form does nothing unless it was opened by generateShareFactorBill with this
        // parameter.
        Object pkValue = view.getFormShowParameter().getCustomParam("setsharefactor_period");
        if (pkValue != null) {
            DynamicObject shareFactorEntity = null;
            // The value is parsed from its string form, so it must be numeric.
            long pk = Long.parseLong(pkValue.toString());
            if (pk == 0L) {
                IFormView parentView = view.getParentView();
                // With key 0 the data can only come from a parent pa_sharefactor bill view;
                // otherwise nothing is copied.
                if (!(parentView instanceof IBillView) || !"pa_sharefactor".equals(parentView.getEntityId())) {
                    return ;
                }
                shareFactorEntity = parentView.getModel().getDataEntity(true);
            } else {
                shareFactorEntity = BusinessDataServiceHelper.loadSingle(pkValue, "pa_sharefactor");
            }

            IDataModel model = view.getModel();
            // Each listed field is copied under the same key, for example source dimension into
            // target dimension. The mapping loop then writes the source id into sharefactor.
            for (String fieldKey : convertFieldKeys) {
                model.setValue(fieldKey, shareFactorEntity.get(fieldKey));
            }

            for (Map.Entry<String, String> next : specialKeysMapping.entrySet()) {
                String keyOfShareFactor = next.getKey();
                String keyOfShareFactor_Period = next.getValue();
                model.setValue(keyOfShareFactor_Period, shareFactorEntity.get(keyOfShareFactor));
            }
        }
    }

    public static void lockConvertField(IFormView view) {
        Object pkValue = view.getFormShowParameter().getCustomParam("setsharefactor_period");
        if (pkValue != null) {
            // The static list is unmodifiable, so it is copied before the mapped target keys are
            // added. Five keys plus sharefactor gives six disabled fields.
            List<String> convertFieldKeys = new ArrayList<>(ShareFactorConvertor.convertFieldKeys);
            convertFieldKeys.addAll(ShareFactorConvertor.specialKeysMapping.values());
            view.setEnable(false, convertFieldKeys.toArray(new String[0]));
        }
    }
}
