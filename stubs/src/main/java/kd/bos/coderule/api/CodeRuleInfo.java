/* Stand-in for the host class kd.bos.coderule.api.CodeRuleInfo: a numbering rule of an entity and the last number it gave. */
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {

    private String bizObjectId;
    private String number;

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
