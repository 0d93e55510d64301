/* Stand-in for the host class kd.bos.form.operate.AbstractOperate: an operation of a form (key, type, option, view). */
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    protected String operateKey;
    protected String operateType;
    protected OperateOption option = OperateOption.create();
    protected IFormView view;
    protected final Map<String, Object> parameter = new LinkedHashMap<>();
    protected ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return operateType;
    }

    public void setType(String operateType) {
        this.operateType = operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        this.listSelectedData = rows == null ? new ListSelectedRowCollection() : rows;
    }
}
