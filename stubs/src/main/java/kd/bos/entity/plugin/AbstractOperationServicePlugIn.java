/*
 * Stand-in for the host class kd.bos.entity.plugin.AbstractOperationServicePlugIn: an operation plug-in named in an
 * entity's metadata ("operations": {key: {"plugins": [...]}}). kd.bos.host.Operations builds it, sets the entity type
 * and the operation's metadata (with "key" and "type"), and calls the events below in the platform's order;
 * a plug-in overrides those it needs.
 */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;

    /** Called by the host before the events. */
    public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
