/*
 * Runs the modal date range dialog. openBy passes the current range as a custom parameter and
 * registers the close callback. afterCreateNewData splits that string into the startdate and
 * enddate fields through DateRangeDTO. The OK click builds a DateRangeDTO from the two fields and
 * hands its range string and display text back to the opener before closing.
 */
package kd.fi.pa.common;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.dto.DateRangeDTO;

/**
 * 日期区间选择弹框：返回 {"value": "yyyy-MM-dd,yyyy-MM-dd", "text": 显示文本}，任一端可为空。
 */
public class DateRangeDialogPlugin extends AbstractFormPlugin {

    /**
     * The form that openBy shows; its fields startdate and enddate and its button btnok are read
     * below by key.
     */
    public static final String FORMID = "pa_daterangedialog";

    /**
     * Key of the custom parameter that openBy writes the preset range into and afterCreateNewData
     * reads back.
     */
    private static final String P_VALUE = "daterange";

    /**
     * Opens the dialog with the current range ("start,end") preset; the result comes back to the
     * plugin's closedCallBack under actionId.
     */
    public static void openBy(AbstractFormPlugin plugin, String value, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(P_VALUE, value);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers btnok so that click is called for it.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String value = (String) this.getView().getFormShowParameter().getCustomParam(P_VALUE);
        // A null or empty preset leaves both date fields at their defaults.
        if (StringUtils.isNotEmpty(value)) {
            // An open end is stored as "start," which is split keeping the empty side.
            String[] dates = value.split(",", -1);
            // A value with no comma yields one element, so the end is passed as null rather than
            // read past the array.
            DateRangeDTO range = new DateRangeDTO(dates[0], dates.length > 1 ? dates[1] : null);
            this.getModel().setValue("startdate", range.getStartDate());
            this.getModel().setValue("enddate", range.getEndDate());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Click also fires for any other registered control; only btnok goes on to return data.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // Either date may be null when the user left it empty; both go to DateRangeDTO unchanged.
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        DateRangeDTO range = new DateRangeDTO(startDate, endDate);
        Map<String, String> data = new HashMap<>(2);
        data.put("value", range.getDateRange());
        data.put("text", range.getShowText());
        // The map reaches the opener's closedCallBack under the actionId given to openBy; close
        // then dismisses the dialog.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
