/* Stand-in for the host class kd.bos.form.ConfirmCallBackListener: the id (and plug-in) a confirm's answer goes to. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in given, or null when every plug-in of the form hears the answer. */
    public Object getPlugin() {
        return plugin;
    }
}
