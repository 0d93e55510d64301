package kd.fi.pa.arrangement.param.front;

import java.io.Serializable;

/**
 * A request from the back end to the designer control: code is a ProcessFrontActionEnum code and
 * data its payload (e.g. NodeUpdateInfo, HighLightInfo), or null.
 */
public class FrontEventRequest implements Serializable {

    public static final long serialVersionUID = 1L;

    private String code;

    private Object data;

    /**
     * Leaves code and data null so the request can be filled field by field.
     */
    public FrontEventRequest() {
    }

    public FrontEventRequest(String code, Object data) {
        this.code = code;
        this.data = data;
    }

    /**
     * Same as the two-argument constructor. Data may be null for actions that carry no payload.
     */
    public static FrontEventRequest of(String code, Object data) {
        return new FrontEventRequest(code, data);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
