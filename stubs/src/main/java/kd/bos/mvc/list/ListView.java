/*
 * Stand-in for the host class kd.bos.mvc.list.ListView: the list of an entity (billFormId). It builds the filter
 * panel's columns (metadata "listfilters" are the common columns, every filterable field a scheme column), queries
 * its rows with the show parameter's filters, the panel's choices and the plug-ins' setFilter, and keeps a selection
 * that list operations work on. Opening a row raises beforeShowBill.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Orm;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

public class ListView extends BaseView implements IListView {

    private ControlFilters controlFilters;
    private final List<FilterColumn> commonColumns = new ArrayList<>();
    private final List<FilterColumn> schemeColumns = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private DynamicObjectCollection listData;

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** Builds the filter panel and raises filterContainerInit (FormRuntime calls it while opening). */
    public void initFilterContainer() {
        JSONArray common = formMeta.getJSONArray("listfilters");
        for (Map<String, Object> col : new EntityTypeUtil().getFilterColumns(getEntityType())) {
            String name = (String) col.get("fieldName");
            FilterField field = FilterField.create(getEntityType(), name);
            List<CompareType> types = field == null ? new ArrayList<>() : field.getCompareTypes();
            SchemeFilterColumn scheme = new SchemeFilterColumn(name, types);
            scheme.setFilterField(field);
            schemeColumns.add(scheme);
        }
        for (Object name : common == null ? new JSONArray() : common) {
            CommonFilterColumn c = new CommonFilterColumn((String) name);
            c.setFilterField(FilterField.create(getEntityType(), (String) name));
            commonColumns.add(c);
        }
        FilterContainerInitArgs e = new FilterContainerInitArgs(this, commonColumns, schemeColumns);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(e);
            }
        }
        for (FilterColumn c : commonColumns) {
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            values.remove(""); // an empty default sets no filter
            if (!values.isEmpty()) {
                // a common filter on a basedata's name offers its objects by id: the choice filters (and is read) as "<field>.id"
                String field = c.getFieldName().endsWith(".name") && c.getComboItems() != null && !c.getComboItems().isEmpty()
                        ? c.getFieldName().substring(0, c.getFieldName().length() - 5) + ".id" : c.getFieldName();
                controls().addFilter(new ControlFilter(field, kd.bos.entity.filter.CompareTypeEnum.EQUAL.getId(), values));
            }
        }
    }

    /** The filter panel's common columns as the user sees them: their choices and defaults. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonColumns;
    }

    private ControlFilters controls() {
        if (controlFilters == null) {
            controlFilters = new ControlFilters();
        }
        return controlFilters;
    }

    /** The user searches with the filter panel: each field's values (equal), then filterContainerSearchClick. */
    public void search(Map<String, List<Object>> values) {
        controlFilters = null;
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((field, vals) -> {
            controls().addFilter(new ControlFilter(field, kd.bos.entity.filter.CompareTypeEnum.EQUAL.getId(), vals));
            Map<String, List<Object>> item = new java.util.LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
            item.put("Value", new ArrayList<>(vals));
            custom.add(item);
        });
        Map<String, Object> filterValues = new java.util.LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        List<FilterColumn> all = new ArrayList<>(commonColumns);
        all.addAll(schemeColumns);
        FilterContainerSearchClickArgs e = new FilterContainerSearchClickArgs(this, filterValues, all);
        if (!custom.isEmpty()) {
            e.setCurrentCommonFilter(custom.get(0));
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(e);
            }
        }
        refresh();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** Queries the rows: show-parameter filters, panel choices, then the plug-ins' setFilter. */
    @Override
    public void refresh() {
        ListShowParameter p = (ListShowParameter) showParameter;
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (controlFilters != null) {
            for (ControlFilter f : controlFilters.getFilters().values()) {
                if (!f.getValue().isEmpty() && FilterField.create(getEntityType(), f.getFieldName()) != null) {
                    filters.add(new QFilter(f.getFieldName(), "in", f.getValue()));
                }
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, filters, p.getListFilterParameter().getOrderBy());
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        StringBuilder select = new StringBuilder("id");
        for (String f : new String[]{"number", "name", "billno"}) {
            if (getEntityType().getProperty(f) != null) {
                select.append(',').append(f);
            }
        }
        listData = Orm.query(getBillFormId(), select.toString(), all.toArray(new QFilter[0]), e.getOrderBy(), -1);
    }

    @Override
    public DynamicObjectCollection getListData() {
        if (listData == null) {
            refresh();
        }
        return listData;
    }

    /** Rows a list plug-in shows instead of the query's (e.g. rows kept in the data set cache). */
    public void setListData(DynamicObjectCollection rows) {
        listData = rows;
    }

    /** The user selects the rows of these primary keys (they must be in the list). */
    public void select(Object... pks) {
        selection.clear();
        DynamicObjectCollection rows = getListData();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (String.valueOf(row.get("id")).equals(String.valueOf(pk))) {
                    ListSelectedRow sel = new ListSelectedRow(row.get("id"));
                    sel.setRowKey(i);
                    if (row.containsProperty("number")) {
                        sel.setNumber(row.getString("number"));
                    }
                    if (row.containsProperty("name")) {
                        sel.setName(row.getString("name"));
                    }
                    if (row.containsProperty("billno")) {
                        sel.setBillNo(row.getString("billno"));
                    }
                    selection.add(sel);
                }
            }
        }
        if (selection.size() != pks.length) {
            throw new IllegalArgumentException("Not every key is a row of the list of " + getBillFormId());
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection(selection);
    }

    /** Opens a bill of the list (pk null: a new one) after beforeShowBill; returns the opened view or null. */
    public BaseView showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        if (e.isCancel()) {
            return null;
        }
        showForm(p);
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** The user picks rows in a lookup list: they are returned to the parent and the list closes. */
    public void pick(Object... pks) {
        select(pks);
        returnDataToParent(new ListSelectedRowCollection(selection));
        close();
    }
}
