/*
 * Stand-in for the host class kd.bos.entity.validate.AbstractValidator: a check an operation plug-in adds. The host
 * (kd.bos.host.Operations) hands it the data objects, operation key and option, calls validate() and reads its
 * ValidateResult; an object with an error is not operated, a fatal error stops the operation.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String operateKey;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();
    private boolean fatal;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Whether a fatal error was added: the host then stops the whole operation. */
    public boolean isFatal() {
        return fatal;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, "Error");
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        fatal = true;
        add(dataEntity, message, "FatalError");
    }

    private void add(ExtendedDataEntity dataEntity, String message, String level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getBillPkId());
        info.setMessage(message);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }
}
