/*
 * Stand-in for the host class kd.bos.entity.operate.result.OperationResult: the outcome of an operation (success,
 * message, keys of the objects it saved or deleted, validation errors and other messages).
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private String operateKey;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success && validateResult.isSuccess() && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** Whether the host shows the result's message; nothing here reads it. */
    public void setShowMessage(boolean showMessage) {
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** Errors added directly and those of the validators. */
    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        validateResult.getValidateErrors().forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return getAllErrorInfo();
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The message and every error message, one per line. */
    public String getAllMessage() {
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        for (IOperateInfo info : getAllErrorInfo()) {
            sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return sb.toString();
    }
}
