/* Stand-in for the host class kd.bos.entity.operate.result.OperateErrorInfo: an error message about one data object. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;
    private String title;
    private String message;
    private Object pkValue;
    private int dataEntityIndex;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String level, Object pkValue) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    /** The position of the object in the array the operation was started with. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
