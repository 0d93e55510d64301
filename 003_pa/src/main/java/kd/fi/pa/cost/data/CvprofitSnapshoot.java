package kd.fi.pa.cost.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A saved board snapshot (pa_cvprofitsnapshoot). Its "snapshootinfo_tag" holds the JSON written by
 * {@link CvprofitSchema#builSnapshoot}: "queryParam" (the conditions as JSON), "schema_entitytype",
 * "schema_map" (the serialized schema) and "calcResult" (the board data).
 */
public class CvprofitSnapshoot extends DynamicData {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "pa_cvprofitsnapshoot";

    private static final String F_INFO = "snapshootinfo_tag";

    public CvprofitSnapshoot(DynamicObject dynamic) {
        super(dynamic);
    }

    public static CvprofitSnapshoot create(DynamicObject dynamic) {
        return new CvprofitSnapshoot(dynamic);
    }

    public static CvprofitSnapshoot create(Object pkvalue) {
        // Null is refused before the cache lookup with its own message.
        if (pkvalue == null) {
            throw new KDBizException("snapshoot pkvalue is null");
        }
        return new CvprofitSnapshoot(BusinessDataServiceHelper.loadSingleFromCache(pkvalue, ENTITY));
    }

    /**
     * The stored snapshot map; empty when nothing is stored yet.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getInfoMap() {
        String info = dynamic.getString(F_INFO);
        // A missing or empty info field reads as an empty map, so the getters give null or an
        // empty param.
        if (StringUtils.isEmpty(info)) {
            return new LinkedHashMap<>();
        }
        try {
            // The map is copied into a fresh LinkedHashMap so callers can put into it and the key
            // order is kept when it is written back.
            return new LinkedHashMap<>((Map<String, Object>) SerializationUtils.fromJsonString(info, Map.class));
        } catch (Exception ex) {
            // Any parse failure is reported as corrupt snapshot info, not as the parser's own
            // error.
            throw new KDBizException(ResManager.loadKDString("快照信息已损坏。", "CvprofitSnapshoot_0", "fi-pa-business", new Object[0]));
        }
    }

    /**
     * The conditions the snapshot was taken with; an empty param when none are stored.
     */
    public CvprofitQueryParam getCvprofitQueryParam() {
        Object queryParam = getInfoMap().get("queryParam");
        // queryParam is stored as a JSON string inside the JSON, so it is parsed a second time
        // here.
        if (queryParam == null || StringUtils.isEmpty(queryParam.toString())) {
            return new CvprofitQueryParam();
        }
        return SerializationUtils.fromJsonString(queryParam.toString(), CvprofitQueryParam.class);
    }

    /**
     * The serialized schema the snapshot was built from.
     */
    public String getSchemaInfo() {
        // This is null when the snapshot holds no schema.
        return (String) getInfoMap().get("schema_map");
    }

    /**
     * The board data as JSON.
     */
    public String getResult() {
        return (String) getInfoMap().get("calcResult");
    }

    /**
     * This snapshot's info with the board data replaced by result, as JSON to store back.
     */
    public String updateSnapshoot(String result) {
        Map<String, Object> map = getInfoMap();
        // Only calcResult changes, and every other entry is written back as read.
        map.put("calcResult", result);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * A new snapshot info for the given conditions and board data, keeping this snapshot's schema.
     */
    public String builSnapshoot(CvprofitQueryParam param, String result) {
        // Only the schema entity type and map are carried over. The conditions and board data come
        // from the arguments.
        Map<String, Object> info = getInfoMap();
        Map<String, Object> map = new LinkedHashMap<>();
        // The conditions are nested as a JSON string, the form getCvprofitQueryParam reads back.
        map.put("queryParam", SerializationUtils.toJsonString(param));
        map.put("schema_entitytype", info.get("schema_entitytype"));
        map.put("schema_map", info.get("schema_map"));
        map.put("calcResult", result);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * The id of the snapshot's organization ("schemaorg") as text, or null when unset.
     */
    public String getCreateOrg() {
        DynamicObject org = dynamic.getDynamicObject("schemaorg");
        return org == null ? null : String.valueOf(org.getPkValue());
    }
}
