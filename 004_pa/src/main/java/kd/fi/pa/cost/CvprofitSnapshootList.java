/*
 * List plugin for snapshots that restricts rows to the schema orgs that CtrlUnitUseOrg reports for
 * "pa_cvprofitschema". filterContainerInit turns the "schemaorg.id" filter column into an enum
 * combo of those orgs, preselecting the list's control filter values or else the default org.
 * setFilter adds an "in" condition on the same orgs when the user's filter names none, and
 * beforeF7Select restricts the org selector the same way. The "view" operation is cancelled when
 * more than one row is selected.
 */
package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * <p>Title: CvprofitSnapshootList</p>
 *
  */
public class CvprofitSnapshootList extends AbstractListPlugin implements BeforeFilterF7SelectListener{

    private static final String FILED_NAME = "schemaorg.id";
    /**
     * Created lazily by getCtrlUnitUseOrg and then reused by filter setup, setFilter and the F7
     * restriction for the life of this plugin instance.
     */
    private CtrlUnitUseOrg ctrlUnitUseOrg;

    public CtrlUnitUseOrg getCtrlUnitUseOrg() {
        if(ctrlUnitUseOrg == null){
            this.ctrlUnitUseOrg = new CtrlUnitUseOrg("pa_cvprofitschema");
        }
        return ctrlUnitUseOrg;
    }

    @Override
    public void initialize() {
       FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
       fc.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // Lookup lists skip the org combo setup and keep the column as configured.
        if(listShowParameter.isLookUp()){
            return;
        }

        //控制组织下拉框
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        // The loop does not break, so if several columns match "schemaorg.id", the last one is
        // used.
        for(FilterColumn orgCol: filterColumnList){
            if(FILED_NAME.equals(orgCol.getFieldName())){
                orgColumn = (CommonFilterColumn) orgCol;
            }
        }
        if(orgColumn == null){
            return;
        }
        orgColumn.setEntityField(true);
        CtrlUnitUseOrg unitUseOrg = getCtrlUnitUseOrg();
        String defaultOrg = unitUseOrg.getDefaultUseOrg();
        // Starts empty and is replaced by the control filter's values for "schemaorg.id" when
        // control filters exist. getComboItems then fills combos from the default org and these
        // selections.
        List<Object> selectedOrgs = new ArrayList<>(16);
        if(((IListView)this.getView()).getControlFilters() != null){
            selectedOrgs = ((IListView)this.getView()).getControlFilters().getFilter(FILED_NAME);
        }
        List<ComboItem> combos = new ArrayList<>(20);
        unitUseOrg.getComboItems(defaultOrg, combos,selectedOrgs);
        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");
        // Existing selections take precedence; only when there are none does the default org
        // become the preset value.
        if(CollectionUtils.isEmpty(selectedOrgs)){
            orgColumn.setDefaultValue(defaultOrg);
        }else{
            orgColumn.setDefaultValues(selectedOrgs);
        }
        // With no usable orgs at all, the column is made mandatory.
        if(CollectionUtils.isEmpty(unitUseOrg.getAllUseOrgIds())){
            orgColumn.setMustInput(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        boolean filterOrg = false;
        for(QFilter qFilter:qFilters){
            if(FILED_NAME.equals(qFilter.getProperty())){
                filterOrg = true;
                break;
            }
        }
        // Applies only when the filter has no "schemaorg.id" condition. "1!=1" matches no row, so
        // an empty org set yields an empty list instead of all snapshots.
        if(!filterOrg){
            Set<Long> allUseOrgIds = this.getCtrlUnitUseOrg().getAllUseOrgIds();
            if(CollectionUtils.isEmpty(allUseOrgIds)){
                e.getQFilters().add(QFilter.of("1!=1"));
            }else{
                e.getQFilters().add(new QFilter(FILED_NAME, QCP.in,allUseOrgIds));
            }
        }
    }

    /**
     * Has no body and does not call the base implementation, so search clicks get no handling
     * here.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {

        // F7 selectors for other filter fields pass through unrestricted.
        if(!Objects.equals(evt.getFieldName(),FILED_NAME)){
            return;
        }
        Set<Long> allUseOrgIds = this.getCtrlUnitUseOrg().getAllUseOrgIds();
        evt.addCustomQFilter(new QFilter("id",QCP.in,allUseOrgIds));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("view".equals(operateKey)){
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            // Viewing two or more selected rows is cancelled with a tip; a single selected row
            // proceeds.
            if(selectedData.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请重新选择数据。","CvprofitSnapshootList_0","fi-pa-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }

    }
}
