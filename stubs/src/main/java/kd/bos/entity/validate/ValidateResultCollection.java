/* Stand-in for the host class kd.bos.entity.validate.ValidateResultCollection: the results of an operation's validators. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** The results that hold errors. */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (!result.isSuccess()) {
            validateErrors.add(result);
        }
    }

    public int getErrorCount() {
        int n = 0;
        for (ValidateResult r : validateErrors) {
            n += r.getAllErrorInfo().size();
        }
        return n;
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
