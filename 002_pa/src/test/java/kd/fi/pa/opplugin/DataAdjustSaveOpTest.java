package kd.fi.pa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 1: a data adjustment bill saved through the host's operation service with its operation plug-ins and validators. */
class DataAdjustSaveOpTest {

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        Host.load("{\"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\", \"pkfieldtype\": 1}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t001\","
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}], \"measure_entry\": [{\"measure\": 21}]}]}}");
        // The adjustment cards' rows carry the model's dimension and measure fields (added by the bill form for the model).
        JSONObject def = JSONObject.parseObject(Meta.def("pa_dataadjust").toJSONString());
        JSONObject card = def.getJSONObject("entries").getJSONObject("summaryentry").getJSONObject("entries");
        card.getJSONObject("beforeadjustentry").put("fields", JSONObject.parseObject("{\"org_b\": \"basedata:bos_org\", \"amount_b\": \"decimal\"}"));
        card.getJSONObject("afteradjustentry").put("fields", JSONObject.parseObject("{\"org_p\": \"basedata:bos_org\", \"amount_p\": \"decimal\"}"));
        Meta.register("pa_dataadjust", def);
    }

    private static DynamicObject bill(boolean withCard) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pa_dataadjust");
        bill.set("billno", withCard ? "TZ-1" : "TZ-0");
        bill.set("billstatus", "A");
        bill.set("analysissystem", BusinessDataServiceHelper.loadSingle(5L, "pa_anasystemsetting"));
        bill.set("analysismodel", BusinessDataServiceHelper.loadSingle(7L, "pa_analysismodel"));
        if (withCard) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(101L, "bos_org");
            DynamicObject row = bill.getDynamicObjectCollection("summaryentry").addNew();
            row.set("adjtitle", "卡片1");
            row.set("adjtype", "0");
            DynamicObject before = row.getDynamicObjectCollection("beforeadjustentry").addNew();
            before.set("org_b", org);
            before.set("amount_b", new BigDecimal("100"));
            DynamicObject after = row.getDynamicObjectCollection("afteradjustentry").addNew();
            after.set("org_p", org);
            after.set("amount_p", new BigDecimal("80"));
        }
        return bill;
    }

    @Test
    void billWithoutCardIsRefusedFilledBillIsSavedSubmittedAndDeleted() {
        OperationResult refused = OperationServiceHelper.executeOperate("save", "pa_dataadjust",
                new DynamicObject[]{bill(false)}, OperateOption.create());
        assertFalse(refused.isSuccess());
        assertEquals("无法保存，请至少添加一张调整卡片。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertFalse(QueryServiceHelper.exists("pa_dataadjust", new QFilter[]{new QFilter("billno", "=", "TZ-0")}));

        DynamicObject bill = bill(true);
        OperationResult saved = OperationServiceHelper.executeOperate("save", "pa_dataadjust", new DynamicObject[]{bill}, OperateOption.create());
        assertTrue(saved.isSuccess(), saved.getAllMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pa_dataadjust");
        assertEquals("TZ-1", stored.getString("billno"));
        assertEquals(1, stored.getDynamicObjectCollection("summaryentry").size());
        // the save plug-in wrote the card rows field by field
        QFilter ofBill = new QFilter("billid", "=", bill.getPkValue());
        assertEquals("100", QueryServiceHelper.queryOne("pa_dataadjust_before", "fieldvalue",
                new QFilter[]{ofBill, new QFilter("fieldkey", "=", "amount_b")}).getString("fieldvalue").replaceAll("\\.0+$", ""));
        assertEquals(String.valueOf(101L), QueryServiceHelper.queryOne("pa_dataadjust_after", "fieldvalue",
                new QFilter[]{ofBill, new QFilter("fieldkey", "=", "org_p")}).getString("fieldvalue"));

        // submit runs its plug-in and validators and sets the status
        assertTrue(OperationServiceHelper.executeOperate("submit", "pa_dataadjust", new DynamicObject[]{stored}, OperateOption.create()).isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pa_dataadjust").getString("billstatus"));

        // delete removes the bill, and the delete plug-in its card rows
        assertTrue(OperationServiceHelper.executeOperate("delete", "pa_dataadjust", new DynamicObject[]{stored}, OperateOption.create()).isSuccess());
        assertFalse(QueryServiceHelper.exists("pa_dataadjust", bill.getPkValue()));
        assertFalse(QueryServiceHelper.exists("pa_dataadjust_after", new QFilter[]{ofBill}));
    }
}
