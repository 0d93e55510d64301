/*
 * Runs a modal multi-line text dialog. openBy sets the caption, passes the current value as a
 * custom parameter and registers the close callback. afterCreateNewData copies that value into the
 * inputtext field. The OK click cleans the text line by line and returns the cleaned lines and
 * their comma-joined form to the opener.
 */
package kd.fi.pa.common;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 文本输入弹框：每行一个值，返回 {"value": 按行的原文, "text": 各行以逗号连接}。
 */
public class PAInputTextFormPlugin extends AbstractFormPlugin {

    public static final String FORMID = "pa_inputtext";

    private static final String P_VALUE = "value";

    /**
     * Field key of the text box; afterCreateNewData writes it and click reads it.
     */
    private static final String F_TEXT = "inputtext";

    /**
     * Opens the dialog titled with the caption and preset with the current value; the result comes
     * back to the plugin's closedCallBack under actionId.
     */
    public static void openBy(AbstractFormPlugin plugin, String caption, String value, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCaption(caption);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(P_VALUE, value);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(F_TEXT, this.getView().getFormShowParameter().getCustomParam(P_VALUE));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // Lines are split on "\n" alone, so a "\r" from Windows line ends stays on each line until
        // trim removes it, since trim drops every character up to the space.
        String text = (String) this.getModel().getValue(F_TEXT);
        // Blank lines and surrounding spaces are dropped, e.g. " a\n\nb " gives "a\nb".
        String value = StringUtils.isEmpty(text) ? "" : Arrays.stream(text.split("\n")).map(String::trim)
                .filter(line -> !line.isEmpty()).collect(Collectors.joining("\n"));
        Map<String, String> data = new HashMap<>(2);
        data.put("value", value);
        // text differs from value only in the separator, e.g. "a\nb" gives "a,b"; empty input
        // gives "" for both.
        data.put("text", value.replace("\n", ","));
        this.getView().returnDataToParent(data);
        // The map reaches the opener's closedCallBack under the actionId given to openBy.
        this.getView().close();
    }
}
