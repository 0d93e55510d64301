/*
 * Form plugin for the data-adjust bill with dynamic before- and after-adjustment entries. It
 * declares the two dynamic entries and their field suffixes, and it listens to row clicks on the
 * summary entry so that each click loads that card's entry data. Before a bill that is not new
 * opens, it checks the bill key and upgrades the stored data. After data load it picks full or
 * lazy loading, and it gives new bills and new entry rows a generated long id when they have none;
 * loading and upgrading are handed to PADataAdjustDataUtil.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.executor.GenerateDataAdjustDynEntryExecutor;
import kd.fi.pa.dynamicEntry.executor.GenerateDynamicEntryExecutor;
import kd.fi.pa.formplugin.dynamicEntry.PADynamicEntryAbstractFormPlugin;

/**
 * 动态分录数据调整窗体插件
 */
public class PADynEntryDataAdjustFormPlugin extends PADynamicEntryAbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on summary entry rows are routed to entryRowClick and entryRowDoubleClick below.
        addEntryGridListener("summaryentry");
    }

    private void addEntryGridListener(String... entryKeys) {
        for (String entryKey : entryKeys) {
            AbstractGrid entryGrid = this.getView().getControl(entryKey);
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public List<GenerateDynamicEntryDTO> getGenerateDynamicEntryDTO() {
        // Both dynamic entries share one parent id and differ by suffix: "_b" for the
        // before-adjustment and "_p" for the after-adjustment fields, the suffix the export proxy
        // reads.
        return Arrays.asList(
                new GenerateDynamicEntryDTO()
                        .setParentId("493RCOE2M5RG")
                        .setEntryEntityKey("beforeadjustentry")
                        .setEntryEntityId("vA6wMBmB3nwDmQnQjl")
                        .setSuffix("_b")
            ,
                new GenerateDynamicEntryDTO()
                        .setParentId("493RCOE2M5RG")
                        .setEntryEntityKey("afteradjustentry")
                        .setEntryEntityId("Bsa3acmfVSBib25bcO")
                        .setSuffix("_p")

        );
    }

    @Override
    public GenerateDynamicEntryExecutor getGenerateDynamicEntryExecutor(Long analysisModelPk, Long adjustTypeId) {
        // The executor is built for each pair of analysis model key and adjustment type id.
        return new GenerateDataAdjustDynEntryExecutor(analysisModelPk, adjustTypeId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Single and double clicks do the same thing: load the data of the clicked summary row
        // into the form.
        PADataAdjustDataUtil.loadEntryData(getView(), evt.getRow(), this);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        PADataAdjustDataUtil.loadEntryData(getView(), evt.getRow(), this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only the "loaddata_error" message closes the form once the user dismisses it; other
        // callbacks are left to the parent plugin.
        if ("loaddata_error".equals(callBackId)) {
            //异常提示后关闭当前界面
            this.getView().close();
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;

            BillOperationStatus billStatus = billShowParameter.getBillStatus();

            // Only bills opened in a state other than ADDNEW are checked; a null or zero key
            // cancels opening with a message, otherwise the bill's stored data is upgraded before
            // the form loads. The key is cast to Long here.
            if (!billStatus.equals(BillOperationStatus.ADDNEW)) {
                Object pkId = billShowParameter.getPkId();

                if (pkId == null || ((Long)pkId).compareTo(0L) == 0) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("单据打开失败，请指定单据主键。", "PADynEntryDataAdjustFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }

                PADataAdjustDataUtil.upgrade(pkId);
            }
        }
    }


    @Override
    public void afterLoadData(EventObject e) {

        super.afterLoadData(e);
        Object source = e.getSource();

        if (source instanceof BillView) {
            // Draft means billstatus "A" and the form opened in EDIT mode; that case loads every
            // entry at once, any other case loads lazily.
            if ( isDaftStatus()) {
                PADataAdjustDataUtil.fullLoad(this.getView(), this);
            } else {
                PADataAdjustDataUtil.lazyLoad(this.getView(), this);
            }
        }
    }

    // 是否处于草稿状态
    private boolean isDaftStatus() {
        // 单据状态
        String billstatus = (String) this.getModel().getValue("billstatus");
        BillOperationStatus billStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();

        return "A".equals(billstatus) && billStatus.equals(BillOperationStatus.EDIT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object source = e.getSource();
        if (source instanceof BillModel) {
            DynamicObject dataEntity = ((BillModel) source).getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // A new bill whose key is null or zero gets an id generated for the form's entity
            // right after creation.
            if(pkValue == null || (pkValue instanceof Long && ((Long) pkValue).compareTo(0L) == 0)) {
                pkValue = ORM.create().genLongId(this.getView().getEntityId());
                dataEntity.set(dataEntity.getDataEntityType().getPrimaryKey(), pkValue);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {

            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // Rows added without a key get one: rows of either adjustment entry take ids generated
            // for entity pa_dataadjust_before, and rows of any other entry take ids generated from
            // their own row type.
            if(pkValue == null || ((Long)pkValue).compareTo(0L) == 0) {
                IDataEntityType dt = (IDataEntityType)dataEntity.getDataEntityType();
                String entityName = null;
                if(entryName.equals("beforeadjustentry") || entryName.equals(
                        "afteradjustentry"))
                    entityName = "pa_dataadjust_before";
                if(entityName!=null)
                    dataEntity.set(dt.getPrimaryKey(), ORM.create().genLongId(entityName));
                else
                    dataEntity.set(dt.getPrimaryKey(), ORM.create().genLongId(dt));
            }
        }
    }
}
