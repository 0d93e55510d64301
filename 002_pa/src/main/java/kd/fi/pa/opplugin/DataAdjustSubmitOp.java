/*
 * Handles the submit operation for data adjustment bills. It loads all fields plus the adjustment
 * JSON, registers the submit and cross-org validators, and inside the transaction writes primary
 * keys into the JSON rows. For each bill, DataAdjustUtils supplies a map from valid row index to
 * key. The JSON is parsed into a list of dynamic entry DTOs, the first DTO's id column is filled
 * for those rows, and the list is serialized back into adjustjson_tag. The receive org is then set
 * by the bill's pk, whether or not any row changed.
 */
package kd.fi.pa.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.utils.OperateUtils;
import kd.fi.pa.validator.DataAdjustCrossOrgValidator;
import kd.fi.pa.validator.DataAdjustSubmitValidator;

/**
 * 数据调差操作插件
 */
public class DataAdjustSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //添加所有字段
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
        //加载调差json字段
        List<String> fieldKeys = e.getFieldKeys();
        // adjustjson_tag is added explicitly because the transaction step reads and rewrites it.
        fieldKeys.add("adjustjson_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //注册提交 校验类
        e.addValidator(new DataAdjustSubmitValidator());
        e.addValidator(new DataAdjustCrossOrgValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities){
            // item2 of the returned pair maps each valid row index to its primary key; an empty
            // map leaves the JSON untouched.
            Map<Integer, Long> validRowIndexAndPk = DataAdjustUtils.getJsonValidAndUnvalidRowIndexs(bill).item2;
            if (!validRowIndexAndPk.isEmpty()){
                List<PADynamicEntryDTO> paDynamicEntryDTOS = JSON.parseObject(bill.getString("adjustjson_tag"), new TypeReference<List<PADynamicEntryDTO>>() { });
                // Only the first DTO in the list is updated; any others are written back
                // unchanged.
                PADynamicEntryDTO dynamicEntryDTO = paDynamicEntryDTOS.get(0);
                int idFieldIndex = DataAdjustUtils.getIdFieldIndex(dynamicEntryDTO.getColumns());
                Object[][] data = dynamicEntryDTO.getData();
                // Walks indices 0 to data.length-1. With the map {0:101, 3:104}, the id cells of
                // rows 0 and 3 become 101 and 104; indices in the map beyond the data length are
                // never reached.
                IntStream.iterate(0, seed -> seed+1).limit(data.length).filter(validRowIndexAndPk::containsKey).forEach(seed->{
                    data[seed][idFieldIndex] = validRowIndexAndPk.get(seed);
                });
                dynamicEntryDTO.setData(data);
                bill.set("adjustjson_tag", JSON.toJSONString(paDynamicEntryDTOS));
            }
            //设置接收组织
            DataAdjustUtils.setReceiveOrg(bill.getPkValue());
        }
    }
}
