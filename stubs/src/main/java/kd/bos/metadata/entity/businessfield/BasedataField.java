/* Stand-in for the host class kd.bos.metadata.entity.businessfield.BasedataField: a reference to basedata, with the fields loaded with it. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {

    private String baseEntityId;
    private String baseEntityNumber;
    private String displayProp;
    private boolean bizBasedata;
    private final List<RefProp> refProps = new ArrayList<>();

    /** The metadata id of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    /** The field of the referenced object shown in the editor. */
    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setBizBasedata(boolean bizBasedata) {
        this.bizBasedata = bizBasedata;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
