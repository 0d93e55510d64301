/*
 * Builds the initial result for the process design form. The serialized node data and the status
 * come straight from the form model. The node list comes from the saved pa_taskarrangement record,
 * loaded by the model's id, with one NodeStatusInfo per node entry holding that entry's id and
 * name.
 */
package kd.fi.pa.util.arrangement.service.init;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrangement.result.InitEventResult;
import kd.fi.pa.arrangement.result.NodeStatusInfo;

/**
 * @Description 执行方案设计
 **/
public class ProcessDesignerInitEventServiceImpl implements InitEventService {

    @Override
    public InitEventResult getInitInfo(IFormView view) {
        IDataModel model = view.getModel();
        String nodeDataInfo = (String) model.getValue("nodedatainfo_tag");
        // Reads the stored record, not the form's entry rows, so node rows that have not been
        // saved are not listed; if nothing is found, the node list stays null.
        DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache(model.getValue("id"), "pa_taskarrangement");
        List<NodeStatusInfo> nodeStatusInfoList = null;
        if (process != null){
            DynamicObjectCollection nodeEntity = process.getDynamicObjectCollection("nodeentryentity");
            if (nodeEntity != null && !nodeEntity.isEmpty()){
                nodeStatusInfoList = nodeEntity.stream().map(entry -> new NodeStatusInfo(entry.getString("nodeid"), entry.getString("nodename"))).collect(Collectors.toList());
            }
        }

        // A null status becomes an empty string. The node list can still be null when no record
        // was found or its node entry is empty.
        return new InitEventResult(nodeDataInfo,nodeStatusInfoList,model.getValue("status") == null ? "" : model.getValue("status").toString());
    }
}
