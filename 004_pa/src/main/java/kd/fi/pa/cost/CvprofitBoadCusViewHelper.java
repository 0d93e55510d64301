/*
 * Builds the payloads sent to the board's custom control "cvprofitboard" and runs the query behind
 * them. Each payload is a map holding an event name, the current time in milliseconds as
 * "version", and the query result under "data" when there is one. queryResult chooses the source
 * by analysis type: a schema is run live, and a snapshot has its stored JSON result parsed back
 * into a map. Any other type raises a business exception.
 */
package kd.fi.pa.cost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.cost.data.CvprofitSchema;
import kd.fi.pa.cost.data.CvprofitSnapshoot;

public class CvprofitBoadCusViewHelper {

    public static final String KEY_CUSTOMER_CONTROL = "cvprofitboard";

    /**
     * The data is passed in already computed, so this only wraps it with event "refresh" and a
     * fresh millisecond stamp before handing it to the control.
     */
    public static void send_refresh(IFormView view, Map<String, ?> data) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", "refresh");
        map.put("version", System.currentTimeMillis());
        map.put("data", data);
        // 发送数据到自定义控件视图 // 由自定义控件获取到数据，然后执行加载。
        CustomControl control = view.getControl(KEY_CUSTOMER_CONTROL);
        control.setData(map);
    }

    /**
     * With a null param the payload has no "data" key, only event and version. Otherwise the query
     * runs here before setData, so a failing query throws before the control receives anything.
     */
    public static void send_event(IFormView view, String event, CvprofitQueryParam param) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put("version", System.currentTimeMillis());
        if (param != null) {
            Map<String, ?> data = queryResult(param);
            map.put("data", data);
        }
        // 发送数据到自定义控件视图 // 由自定义控件获取到数据，然后执行加载。
        CustomControl control = view.getControl(KEY_CUSTOMER_CONTROL);
        control.setData(map);
    }

    /**
     * Wraps a snapshot id in a param of type "pa_cvprofitsnapshoot". queryResult then reads the
     * snapshot's saved result instead of recomputing it.
     */
    public static void sendRefreshSnapShoot(IFormView view, Long pkvalue) {
        CvprofitQueryParam param = new CvprofitQueryParam();
        param.setAnalysistype("pa_cvprofitsnapshoot");
        param.setAnalysisobjectId(pkvalue);

        Map<String, ?> data = queryResult(param);
        send_refresh(view, data);
    }

    public static Map<String, ?> queryResult(CvprofitQueryParam param) {
        // 根据分析看板的类型，创建对应的对象，然后执行查询；
        if (Objects.equals(param.getAnalysistype(), "pa_cvprofitschema")) {
            // In the schema branch the map carries "original" (the schema's exec result), "adjust"
            // (always null here) and "unitmap". LinkedHashMap keeps that insertion order.
            CvprofitSchema cvprofitSchema = CvprofitSchema.create(param.getAnalysisobjectId());
            Map<String, Object> data = new LinkedHashMap<>(2);
            data.put("original", cvprofitSchema.exec(param));
            data.put("adjust", null);
            data.put("unitmap", cvprofitSchema.getUnitMap());
            return data;
        }
        else if(Objects.equals(param.getAnalysistype(), "pa_cvprofitsnapshoot")){
            CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(param.getAnalysisobjectId());
            String result = snapshoot.getResult();
            // A result that cannot be parsed as a JSON map is reported to the user as the
            // localized damaged-snapshot message.
            try {
                return (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
            } catch (Exception ex){
                throw new KDBizException(ResManager.loadKDString("快照信息已损坏。", "CvprofitBoadCusViewHelper_0", "fi-pa-formplugin", new Object[0]));
            }
        }
        // A null or unrecognised analysis type ends here, with the type text included in the
        // message.
        throw new KDBizException("not support analysistype: "+param.getAnalysistype());
    }
}
