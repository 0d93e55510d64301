/*
 * Makes the script editor "kingscripteditap" read-only. The plugin registers itself as the
 * editor's listener, and when the editor raises the "getCodeEditorConfig" event it sends back a
 * configuration with editEnable set to false through the client view proxy. Blank event keys and
 * every other key are ignored.
 */
package kd.fi.pa.formplugin.generate;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.KingScriptEditorListener;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则：定制项页面-核算参数配置
 */
public class PAGenerateScriptFormPlugin extends AbstractFormPlugin implements KingScriptEditorListener {
    //编辑器配置
    private static final String GET_CODEEDITOR_CONFIG = "getCodeEditorConfig";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        //给编辑器添加监听
        KingScriptEdit kingScriptEdit = this.getControl("kingscripteditap");
        kingScriptEdit.addScriptEditorListener(this);
    }

    public void codeEditorAction(KingScriptEditorEvent e) {
        //获取监听的key
        String editKey = e.getKey();
        if (StringUtils.isBlank(editKey)){
            return;
        }
        //只读配置
        if (GET_CODEEDITOR_CONFIG.equals(editKey)){
            //调用到客户端
            IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> editConfig = new HashMap<>(16);
            //只读
            editConfig.put("editEnable", Boolean.FALSE);

            // The single configuration map is wrapped in a one-element collection, which serves as
            // the argument list for the client-side "setCodeEditorConfig" method on the same
            // control.
            viewProxy.invokeControlMethod(this.getControl("kingscripteditap").getKey(), "setCodeEditorConfig", Collections.singleton(editConfig));
        }
    }
}
