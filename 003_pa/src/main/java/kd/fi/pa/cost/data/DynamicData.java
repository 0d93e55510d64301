package kd.fi.pa.cost.data;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.pa.common.enums.EnableStatusEnum;

/**
 * Base of the cost-volume-profit wrappers: holds the wrapped business object.
 */
public abstract class DynamicData implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final DynamicObject dynamic;

    protected DynamicData(DynamicObject dynamic) {
        // Null is rejected here so subclasses can use dynamic without their own null checks.
        if (dynamic == null) {
            throw new KDBizException("dynamic data is null");
        }
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    /**
     * Throws unless the object is enabled ("enable" = "1"); an object without an enable field
     * cannot be disabled.
     */
    public void validEnable() {
        if (dynamic.getDynamicObjectType().getProperties().get("enable") == null) {
            return;
        }
        // Any value other than the enable code, empty included, counts as disabled, and the
        // message names the object.
        if (!EnableStatusEnum.enable.getCodeString().equals(dynamic.getString("enable"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”已禁用，请先启用。", "DynamicData_0",
                    "fi-pa-business", new Object[0]), dynamic.getString("name")));
        }
    }
}
