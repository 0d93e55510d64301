/*
 * Maintains an income indicator definition form: it keeps the analysis system, analysis model,
 * dimension and measure fields consistent, and fills the row entry with twelve fixed report items.
 * Changing the system picks a default model, changing the model picks a default dimension, and
 * changing the dimension rebuilds the row entry. F7 lookups are restricted to the current system
 * or model, and the toolbar's "adddim" item opens a modal list whose selection becomes
 * column-entry rows. Clicking a row's button cell opens an expression editor, and the callback
 * writes its result back to that row. Two page-cache values carry state between these steps:
 * "currentRow" is set by cellClick and read in closedCallBack, and "treenodes" plus a dimension
 * number caches the editor's tree for that dimension.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.util.EntityTreeUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.util.DimensionDyUtil;

/**
 * 收入指标定义单据表单插件
 */
public class PaIncomeDefineEditFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {

	/**
	 * Keys for the fields, entries and entities used by the handlers below; FI_PA_FORMPLUGIN is
	 * the resource project passed to every localized message lookup.
	 */
	public static final String ANALYSISMODEL = "analysismodel";
	public static final String DIMENSION = "dimension";
	public static final String COL_ENTRY = "col_entry";
	public static final String ROW_ENTRY = "row_entry";
	public static final String TREENODES = "treenodes";
	public static final String NUMBER = "number";
	public static final String PA_ANALYSIS_MODEL = "pa_analysismodel";
	public static final String FI_PA_FORMPLUGIN = "fi-pa-formplugin";
	public static final String DIMNUMBER = "dimnumber";
	public static final String DIMENSION_ENTRY = "dimension_entry";
	public static final String ANALYSIS_SYSTEM = "analysis_system";
	public static final String MEASURE = "measure";
	public static final String DIMENSIONTYPE = "dimensiontype";//维度类型
	/**
	 * Passed to getSystemByMinNumber so that only analysis systems with enable equal to '1' are
	 * candidates for the default system.
	 */
	private QFilter[] qFilterssys = new QFilter[] { new QFilter("enable", "=", '1') };

	// 初始化收入指标分录
	private void initCreateInEntry() {
		// Clearing first makes every call produce exactly twelve rows, whether it follows new data
		// or a dimension change; any calculation rules already entered on the old rows are lost.
		getModel().deleteEntryData(ROW_ENTRY);
		IDataModel model = getModel();
		model.batchCreateNewEntryRow(ROW_ENTRY, 12);
		// Row index i gets sequence i + 1, so the rows are numbered 1 to 12.
		for (int i = 0; i < 12; i++) {
			model.setValue("dseq", i + 1, i);
		}

		String reportitem = "reportitem";
		String item = ResManager.loadKDString("净销售收入", "PaIncomeDefineEditFormPlugin_0", FI_PA_FORMPLUGIN,
				new Object[0]);
		// Labels are placed by fixed row index 0 to 11, so changing the row count above means
		// changing these indices too.
		model.setValue(reportitem, item, 0);

		item = ResManager.loadKDString("产品收入", "PaIncomeDefineEditFormPlugin_1", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 1);

		item = ResManager.loadKDString("服务收入", "PaIncomeDefineEditFormPlugin_2", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 2);

		item = ResManager.loadKDString("其他收入", "PaIncomeDefineEditFormPlugin_3", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 3);

		item = ResManager.loadKDString("销售成本", "PaIncomeDefineEditFormPlugin_4", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 4);

		item = ResManager.loadKDString("产品成本", "PaIncomeDefineEditFormPlugin_5", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 5);

		item = ResManager.loadKDString("设备成本", "PaIncomeDefineEditFormPlugin_6", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 6);

		item = ResManager.loadKDString("期间成本", "PaIncomeDefineEditFormPlugin_7", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 7);

		item = ResManager.loadKDString("服务成本", "PaIncomeDefineEditFormPlugin_8", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 8);

		item = ResManager.loadKDString("其他成本", "PaIncomeDefineEditFormPlugin_9", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 9);

		item = ResManager.loadKDString("销售毛利", "PaIncomeDefineEditFormPlugin_10", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 10);

		item = ResManager.loadKDString("销售毛利率", "PaIncomeDefineEditFormPlugin_11", FI_PA_FORMPLUGIN, new Object[0]);
		model.setValue(reportitem, item, 11);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The local named adminorgEdit is the analysis model control; all three basedata controls
		// send their F7 events to beforeF7Select.
		BasedataEdit adminorgEdit = (BasedataEdit) this.getView().getControl(ANALYSISMODEL);
		BasedataEdit measure = (BasedataEdit) this.getView().getControl(MEASURE);
		BasedataEdit dimension = (BasedataEdit) this.getView().getControl(DIMENSION);
		adminorgEdit.addBeforeF7SelectListener(this);
		measure.addBeforeF7SelectListener(this);
		dimension.addBeforeF7SelectListener(this);
		EntryGrid entryGrid = this.getView().getControl(ROW_ENTRY);
		// Cell clicks on the row entry go to cellClick, which only acts on the "button" column.
		entryGrid.addCellClickListener(this);
		// Toolbar items of this bar reach itemClick, which only handles "adddim".
		this.addItemClickListeners("advcontoolbarap1");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults cascade: the enabled system with the lowest number, then that system's model
		// with the lowest number, then the model's first qualifying dimension. When
		// getModelFromSystem finds no model it yields null, and getDimensionFromModel then returns
		// null as well.
		initCreateInEntry();
		//默认选择第一个系统
		Long systemByMinNumber = this.getSystemByMinNumber();
		this.getModel().setValue(ANALYSIS_SYSTEM,systemByMinNumber);
		//默认选择第一个分析模型
		Long modelFromSystem = this.getModelFromSystem(systemByMinNumber);
		this.getModel().setValue(ANALYSISMODEL, modelFromSystem);
		//默认选择分析模型内第一个符合条件的维度
		Long dimensionFromSystem =this.getDimensionFromModel(modelFromSystem);
		this.getModel().setValue(DIMENSION, dimensionFromSystem);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change-set entry's new value is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (name) {
		case ANALYSIS_SYSTEM:
			// Clearing the system leaves the current model in place; a new system replaces the
			// model with its first model by number, or null if it has none.
			if(newValue!=null) {
				long id = ((DynamicObject) newValue).getLong("id");
				Long modelFromSystem = this.getModelFromSystem(id);
				 this.getModel().setValue(ANALYSISMODEL, modelFromSystem);
			}
			break;
		case ANALYSISMODEL:
			// A new or cleared model wipes dimension, measure and all column dimensions before a
			// default dimension is chosen, so no value from the previous model survives.
			this.getModel().setValue(DIMENSION, null);
			this.getModel().setValue(MEASURE, null);
			this.getModel().deleteEntryData(COL_ENTRY);
			if (newValue != null) {
				long id = ((DynamicObject) newValue).getLong("id");
				Long dimensionFromSystem = this.getDimensionFromModel(id);
				this.getModel().setValue(DIMENSION, dimensionFromSystem);
				
			}
			break;
		case DIMENSION:
			DynamicObject dimsionOb = (DynamicObject) newValue;
			if (dimsionOb != null) {
				// Removing the cached tree forces showConditionForm to rebuild it from current
				// data. Deleting a column row with the same number keeps one dimension from being
				// both the row dimension and a column dimension.
				this.getPageCache().remove(TREENODES + dimsionOb.getString(NUMBER));
				this.deleteColEntryRow(dimsionOb.getString(NUMBER));
			}
			// The row entry is rebuilt even when the dimension is cleared, which discards rules
			// written against the old dimension.
			initCreateInEntry();
			break;
		default:
			break;
		}

	}

	/**
	 * 默认选择系统里排序第一的模型
	 */
	private Long getModelFromSystem(Long analysisSystem) {
		// Sorting by number with a limit of 1 returns the model with the lowest number; the method
		// returns null when the system has no models.
		QFilter qFilter = new QFilter("analysis_system", "=", analysisSystem);
		DynamicObjectCollection query = QueryServiceHelper.query(PA_ANALYSIS_MODEL, "id", new QFilter[] { qFilter },
				NUMBER, 1);
		if (!CollectionUtils.isEmpty(query)) {
			return query.get(0).getLong("id");
		}
		return null;
	}


	/**
	 * 获取分析模型中的全部维度
	 */
	private Stream<DynamicObject> getDimensionStreamFromModel(Long analysismodel) {
		// A null model yields an empty stream, so itemClick then builds an empty id list.
		if (analysismodel == null)
			return Stream.empty();
		DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingle(analysismodel,
				PA_ANALYSIS_MODEL);
		DynamicObjectCollection dimensionEntry = modelDynamicObject
				.getDynamicObjectCollection(DIMENSION_ENTRY);
		// Entry rows without a dimension are dropped.
		return dimensionEntry.stream().map(p -> p.<DynamicObject> getDynamicObject("dimension"))
				.filter(Objects::nonNull);
	}

	/**
	 * 默认选择分析模型里第一个符合条件的维度
	 */
	private Long getDimensionFromModel(Long analysismodel) {
		if (analysismodel == null){
			return null;
		}
		DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingle(analysismodel, PA_ANALYSIS_MODEL);
		DynamicObjectCollection dimensionEntry = modelDynamicObject.getDynamicObjectCollection(DIMENSION_ENTRY);
		// Keeps entry rows whose necessity_dim is "2", then dimensions whose type is "0" or "1".
		// The first match in entry order wins, and the result is null when nothing matches.
		DynamicObject dynamicObject = dimensionEntry.stream().filter(p -> "2".equals(p.getString("necessity_dim")))
				.map(p -> p.<DynamicObject> getDynamicObject(DIMENSION)).filter(p->"0".equals(p.get(DIMENSIONTYPE))||"1".equals(p.get(DIMENSIONTYPE))).findFirst()
				.orElse(null);	
		if (dynamicObject!=null) {
			return dynamicObject.getLong("id");
		}
		return null;
	}
	
	/**
	 * 默认选择第一个系统
	 */
	private Long getSystemByMinNumber() {
		// Reads primary keys of enabled systems ordered by number with a limit of 1 and casts the
		// single key to Long.
		List<Object> query = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting", qFilterssys, "number", 1);
		if (!CollectionUtils.isEmpty(query)) {
			return (Long) query.get(0);
		}
		return null;
	}

	private void selectAnalysismodel(BeforeF7SelectEvent evt, String filterName) {
		// Without a system the lookup is cancelled with a tip; otherwise the list shows only rows
		// whose filterName field equals the system id.
		DynamicObject model = (DynamicObject) this.getModel().getValue("analysis_system");
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择分析体系。",
					"PaIncomeDefineEditFormPlugin_12", FI_PA_FORMPLUGIN, new Object[0]));
			evt.setCancel(true);
			return;
		}
		long id = model.getLong("id");
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(new QFilter(filterName, "=", id));
	}

	private void selectDimmensionByModel(BeforeF7SelectEvent evt, String entryName, String dimname) {
		DynamicObject model = (DynamicObject) this.getModel().getValue(ANALYSISMODEL);
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择分析模型。",
					"PaIncomeDefineEditFormPlugin_13", FI_PA_FORMPLUGIN, new Object[0]));
			evt.setCancel(true);
			return;
		}
		// The full model is loaded so that its dimension or measure entry can be read.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(model.getLong("id"), PA_ANALYSIS_MODEL);
		DynamicObjectCollection dimensionEntry = dynamicObject.getDynamicObjectCollection(entryName);
		// Collects ids from the given entry column. For dimension, dimensiontypeFilter keeps only
		// base data and assistant data types; measures all pass.
		List<Long> id = dimensionEntry.stream().map(p -> p.<DynamicObject> getDynamicObject(dimname))
				.filter(Objects::nonNull).filter(p -> dimensiontypeFilter(p,dimname)).<Long> map(p -> p.getLong("id")).collect(Collectors.toList());
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", id));
	}
	
	/**
	 * 按维度类型过滤
	 * 仅保留基础资料、辅助资料类型的维度
	 */
	private boolean dimensiontypeFilter(DynamicObject dy,String dimname) {
		// Only the dimension column is type-checked; any other column, such as measure, passes
		// unconditionally.
		if(!dimname.equals(DIMENSION)) {
			return true;
		}
		if(DimensionTypeEnum.getEnum(dy.getString(DIMENSIONTYPE))==DimensionTypeEnum.DATABASE
				||DimensionTypeEnum.getEnum(dy.getString(DIMENSIONTYPE))==DimensionTypeEnum.ASSISTANTDATA) {
			return true;
		}
		return false;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		switch (fieldKey) {
		// The model lookup is filtered by the chosen system; measure and dimension lookups use the
		// model's measure_entry and dimension_entry.
		case ANALYSISMODEL:
			this.selectAnalysismodel(evt, ANALYSIS_SYSTEM);
			break;
		case MEASURE:
			this.selectDimmensionByModel(evt, "measure_entry", MEASURE);
			break;
		case DIMENSION:
			this.selectDimmensionByModel(evt, DIMENSION_ENTRY, DIMENSION);
			break;
		default:
			break;
		}
	}

	/**
	 * 列维度 新增点击
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String operationKy = evt.getItemKey();
		IDataModel model = this.getModel();
		if ("adddim".equals(operationKy)) {
		// 分析模型必须选择
		Object analysismodel = model.getValue(ANALYSISMODEL);
		if (analysismodel == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择分析模型。",
					"PaIncomeDefineEditFormPlugin_13", FI_PA_FORMPLUGIN, new Object[0]));
			return;
		}
		// 列维度过滤 已选
		DynamicObjectCollection colEntry = model.getEntryEntity(COL_ENTRY);
		List<String> filterNumbers = colEntry.stream().map(p -> p.getString(DIMNUMBER))
				.collect(Collectors.toList());
		Object dimensionDy = model.getValue(DIMENSION);
		if (dimensionDy != null) {
			String dimmensionNumber = ((DynamicObject) dimensionDy).getString(NUMBER);
			filterNumbers.add(dimmensionNumber);
		}
		// 获取分析模型下的维度
		List<Long> ids = getDimensionStreamFromModel(((DynamicObject) analysismodel).getLong("id"))
				.map(p -> p.getLong("id")).collect(Collectors.toList());
		// Multi-select pa_dimension list opened modally in lookup mode at 800 by 500; the
		// selection comes back to closedCallBack under "addDimCloseBack".
		ListShowParameter bsp = CoreShowFormHelper.createShowListForm("pa_dimension", true);
		bsp.setCloseCallBack(new CloseCallBack(this, "addDimCloseBack"));
		bsp.setLookUp(true);
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("800");
		css.setHeight("500");
		bsp.getOpenStyle().setInlineStyleCss(css);
		List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("id", "in", ids));
		// The "not in" filter is added only when there is at least one number to exclude.
		if (!CollectionUtils.isEmpty(filterNumbers)) {
			qFilters.add(new QFilter("number", "not in", filterNumbers));
		}
		this.getView().showForm(bsp);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		// A null result, as when a dialog closes without a selection, is ignored for both actions.
		if (returnData == null) {
			return;
		}
		switch (closedCallBackEvent.getActionId()) {
		case "addDimCloseBack":
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
			if (CollectionUtils.isEmpty(listSelectedRows)) {
				return;
			}
			// One new column row is created per selected dimension. It stores the id, name and
			// number; the number in dimnumber is what itemClick and deleteColEntryRow match on.
			for (ListSelectedRow listSelectedRow : listSelectedRows) {
				Object id = listSelectedRow.getPrimaryKeyValue();
				String name = listSelectedRow.getName();
				String number = listSelectedRow.getNumber();
				int colEntry = getModel().createNewEntryRow(COL_ENTRY);
				getModel().setValue("coldimension", id, colEntry);
				getModel().setValue("dimname", name, colEntry);
				getModel().setValue(DIMNUMBER, number, colEntry);
			}
			break;
		case "calculationruleCallback":
			// The expression editor returns a JSON string holding an expression and a description
			// whose zh_CN text is used.
			JSONObject jsonObject = JSON.parseObject((String) returnData);
			String expression = jsonObject.getString("expression");
			String description = jsonObject.getJSONObject("description").getString("zh_CN");
			// Relies on cellClick having stored currentRow before it opened the editor.
			int currentRow = Integer.parseInt(this.getPageCache().get("currentRow"));
			// Visible fields are cut to 255 characters, while the _tag fields keep the full text
			// that cellClick reads to reopen the editor. For example, a 300-character expression
			// shows its first 255 characters and keeps all 300 in calculationrule_tag.
			getModel().setValue("calculationrule", expression.length() > 255 ? expression.substring(0, 255) : expression, currentRow);
			getModel().setValue("calculationdesc", description.length() > 255 ? description.substring(0, 255) : description, currentRow);
			getModel().setValue("calculationrule_tag", expression, currentRow);
			getModel().setValue("calculationdesc_tag", description, currentRow);
			this.getView().updateView("calculationdesc", currentRow);
			break;
		default:
			break;
		}

	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		// A dimension is required before any cell click is handled, including clicks on columns
		// other than the button.
		DynamicObject dimensionOb = (DynamicObject) this.getModel().getValue(DIMENSION);
		if (dimensionOb == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
					"PaIncomeDefineEditFormPlugin_14", FI_PA_FORMPLUGIN, new Object[0]));
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();
		if ("button".equals(fieldKey)) {
			int row = cellClickEvent.getRow();
			// The row index is stored as a string in the page cache for the
			// calculationruleCallback branch.
			this.getPageCache().put("currentRow", String.valueOf(row));
			DynamicObject rowEntry = this.getModel().getEntryRowEntity(ROW_ENTRY, row);
			// The editor is prefilled from the untruncated _tag values of the clicked row.
			String calculationrule = rowEntry.getString("calculationrule_tag");
			String desc = rowEntry.getString("calculationdesc_tag");
			CRFormula crFormula = new CRFormula();
			crFormula.setExpression(calculationrule);
			crFormula.setDescription(new LocaleString(desc));
			this.showConditionForm(crFormula);
		}

	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}

	private void showConditionForm(CRFormula crFormula) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObject dynamicObject = (DynamicObject) model.getValue(DIMENSION);
		// The util returns the dimension's source entity number and its filters; a null entity
		// means the dimension's type cannot feed the editor, so the user gets a tip and nothing
		// opens.
		Tuple2<String, QFilter[]> dimensionSourceNumberFromDimension = DimensionDyUtil
				.getDimensionSourceNumberFromDimension(dynamicObject);
		String entity = dimensionSourceNumberFromDimension.t1;
		QFilter[] qFilters = dimensionSourceNumberFromDimension.t2;
		if (entity == null) {
			view.showTipNotification(ResManager.loadKDString("请选择类型为基础资料或者辅助资料的维度。",
					"PaIncomeDefineEditFormPlugin_15", FI_PA_FORMPLUGIN, new Object[0]));
			return;
		}
		DynamicObject dimensionOb = (DynamicObject) model.getValue(DIMENSION);
		String dimensionNumber = dimensionOb.getString(NUMBER);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(false);
		showParameter.setFormId("pa_expression");
		showParameter.getCustomParams().put("formula", SerializationUtils.toJsonString(crFormula));
		IPageCache pageCache = this.getPageCache();
		String treeNodeString;
		// The tree string is built once per dimension number and reused until propertyChanged
		// removes it when that dimension is chosen again.
		if (pageCache.get(TREENODES + dimensionNumber) != null) {
			treeNodeString = pageCache.get(TREENODES + dimensionNumber);
		} else {
			treeNodeString = dyCollection2TreeNodeString(entity, qFilters, dimensionOb.getString("name"));
			pageCache.put(TREENODES + dimensionNumber, treeNodeString);
		}
		showParameter.getCustomParams().put(TREENODES, treeNodeString);
		// The editor receives the serialized formula, the tree nodes and this proxy class name as
		// custom parameters.
		showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaIncomeProxy");
		showParameter.setCloseCallBack(new CloseCallBack(this, "calculationruleCallback"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

	/**
	 * 将维度来源实体的数据构造成树节点并序列化
	 */
	private String dyCollection2TreeNodeString(String entity, QFilter[] qFilters, String dimName) {
		DataSet dataSet = QueryServiceHelper.queryDataSet(PaIncomeDefineEditFormPlugin.class.getName(), entity,
				"name,number", qFilters, null);
		Set<String> set = new HashSet<>(16);
		// The root node has id "0" and is labelled with the dimension name. Each distinct number
		// becomes a child of "0" with the text "number name"; for example, number 01 with name A
		// gives "01 A".
		List<TreeNode> rootNode = new ArrayList<TreeNode>(Collections.singleton(new TreeNode("", "0", dimName)));
		while (dataSet.hasNext()) {
			Row next = dataSet.next();
			String number = next.getString("number");
			// Duplicate numbers are skipped, so the first row's name is kept.
			if (set.contains(number)) {
				continue;
			}
			String name = next.getString("name");
			set.add(number);
			rootNode.add(new TreeNode("0", number, number + " " + name));
		}
		// EntityTreeUtil assembles the flat list into one tree, which is serialized to JSON for
		// the page cache.
		TreeNode treeNode = EntityTreeUtil.buildBillTree(rootNode);
		return SerializationUtils.toJsonString(treeNode);
	}

	private void deleteColEntryRow(String number) {
		DynamicObjectCollection colEntry = this.getModel().getEntryEntity(COL_ENTRY);
		// Removes only the first row whose dimnumber matches; the loop breaks right after
		// deleting, so the shifted indices are never used.
		for (int i = 0; i < colEntry.size(); i++) {
			DynamicObject dynamicObject = colEntry.get(i);
			String dimnumber = dynamicObject.getString(DIMNUMBER);
			if (dimnumber.equals(number)) {
				this.getModel().deleteEntryRow(COL_ENTRY, i);
				break;
			}
		}
	}
}
