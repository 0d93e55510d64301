/*
 * Drives a form whose entry grid "entryentity" gets its columns at runtime from the dimensions and
 * measures of the analysis model held in the AmortizeDataModel from the base plugin. initialize
 * builds and registers one runtime control per dimension and measure. getEntityType adds matching
 * properties to a cloned entity type. beforeBindData sends column descriptors to the client, and
 * afterBindData rebuilds the rows from the model's stored key/value source entries. Users can also
 * pick records from the model's summary list, which closedCallBack copies into new rows, keeping
 * the grid at no more than 20 rows, while beforeF7Select narrows lookups by period type, account
 * table and assistant data group.
 */
package kd.fi.pa.formplugin.amortizeperiod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldDefValueType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.PAUtil;

/**
 * 摊销初始化待摊款金额。
 */
public class AmortizeTodoSettingFormPlugin extends AmortizeBasePlugin implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(AmortizeTodoSettingFormPlugin.class);
	/**
	 * Set once in initialize and read by every lifecycle handler below; the column builders,
	 * binders and toolbar checks return early when it is null or reports isModelInit() false.
	 */
	private AmortizeDataModel amortizeModel;// 摊销数据模型

	@Override
	public void initialize() {
		super.initialize();
		// The model has to be fetched before initRunTimeColumnMeta, which reads its dimension and
		// measure lists to create the controls.
		this.amortizeModel = super.getAmortizePeriodDataModel();
		this.initRunTimeColumnMeta();
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		super.getEntityType(args);
		// Replaces the form's entity type so the data model has a property for each dynamic column
		// before any row is created or bound.
		this.initBindColumnMeta(args);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initControl();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Column descriptors must reach the client before data binding, otherwise the grid has no
		// columns to show the dynamic fields in.
		this.initUIColumnMeta();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rows are rebuilt only after binding, when the entry type already carries the dynamic
		// properties added in getEntityType.
		this.initBindData();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addItemClickListeners("advcontoolbarap");
		// Without an initialized model the period and account controls were never created, so
		// there is nothing to attach the F7 listener to.
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			return;
		}
		// These lookups succeed only because initRunTimeColumnMeta registered the dynamic controls
		// with createControlIndex.
		BasedataEdit amortizedPeriodEdit = (BasedataEdit) this.getControl(this.amortizeModel.getPeriodNumber());
		if (amortizedPeriodEdit != null) {
			amortizedPeriodEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit accountEdit = (BasedataEdit) this.getControl(this.amortizeModel.getAccountNumber());
		if (accountEdit != null) {
			accountEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String itemKey = evt.getItemKey();

		// Every toolbar click is cancelled while the model is missing or uninitialized, which also
		// keeps showModelData from running without an analysis model.
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			evt.setCancel(true);
			return;
		}

		// Both selecting model data and adding a blank row are blocked once the grid holds 20
		// rows; deleting is not limited.
		if (StringUtils.equals("tl_selectdata", itemKey) || StringUtils.equals("tl_new", itemKey)) {
			int entryRowCount = model.getEntryRowCount("entryentity");
			if (entryRowCount >= 20) {
				String msg = ResManager.loadKDString("待摊数据最多为20行。", "AmortizeTodoSettingFormPlugin_0",
						"fi-pa-formplugin", new Object[0]);
				view.showErrorNotification(msg);
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// The picked records come back asynchronously through closedCallBack under the action id
		// "modeldata".
		if (StringUtils.equals("tl_selectdata", itemKey)) {
			this.showModelData();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The three checks below are independent, not else-if, so a field matching more than one
		// case receives all the filters it qualifies for.
		String fieldKey = evt.getProperty().getName();
		if (StringUtils.equals(this.amortizeModel.getPeriodNumber(), fieldKey)) {
			DynamicObject modelDy = this.amortizeModel.getAnalysisModel();
			// Periods offered are limited to the analysis model's period type, and adjustment
			// periods are excluded by comparing isadjustperiod with '0'.
			Long periodTypeId = modelDy.getLong("periodtype_id");
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
			QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
			evt.addCustomQFilter(periodTypeFilter);
			evt.addCustomQFilter(adjustFilter);
		}

		// 过滤成本要素
		if (StringUtils.equals(this.amortizeModel.getAccountNumber(), fieldKey)) {
			AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(
					this.amortizeModel.getAnalysisModel());
			Dimension accountDim = analysisModelDimension.getAccountDim();
			if (accountDim != null) {
				// The account filter depends on the account dimension's source entity: pa_account
				// rows are filtered by group, bd_accountview rows by account table id; other
				// sources get no filter here.
				if ("pa_account".equals(accountDim.getSrcEntityNum())) {
					QFilter acctTableFilter = new QFilter("group", "=",
							accountDim.getGroupId());
					evt.addCustomQFilter(acctTableFilter);
				} else if ("bd_accountview".equals(accountDim.getSrcEntityNum())) {
					QFilter acctTableFilter = new QFilter("accounttable.id", "=", accountDim.getGroupId());
					evt.addCustomQFilter(acctTableFilter);
					// The base-data control filter needs the parent form's "org_id", so it is
					// added only when a parent model exists.
					if (this.getParentModel() != null) {
						QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
								(Long) this.getParentModel().getValue("org_id"));
						evt.addCustomQFilter(ctrlFilter);
					}
				}
			}
		}
		if (this.amortizeModel.getDimListData().containsKey(fieldKey)) {
			Dimension dim = this.amortizeModel.getDimListData().get(fieldKey);
			// Assistant data dimensions reference bos_assistantdata_detail, so the group filter
			// restricts choices to the dimension's assistant source.
			if (dim.getDimensionType() == PADimensionTypeEnum.ASSISTANTDATA) {
				QFilter groupFilter = new QFilter("group", "=", dim.getAssistantSourceId());
				evt.addCustomQFilter(groupFilter);
			}
			if ("pa_account".equals(dim.getSrcEntityNum())) {
				QFilter groupFilter = new QFilter("group", "=", dim.getGroupId());
				evt.addCustomQFilter(groupFilter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		// The action id matches the CloseCallBack created in showModelData; other callbacks and
		// cancelled lists with no return data fall through.
		if (StringUtils.equals("modeldata", actionId) && returnData != null) {
			if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
				return;
			}
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
			Object[] pkIds = listSelectedRows.getPrimaryKeyValues();
			if (pkIds == null || pkIds.length == 0) {
				return;
			}
			// 校验，最多20行
			int entryRowCount = model.getEntryRowCount("entryentity");
			// The whole selection is rejected rather than truncated: with 15 rows present and 6
			// records picked, 6 + 15 = 21 exceeds 20 and nothing is added.
			if (pkIds.length + entryRowCount > 20) {
				String msg = ResManager.loadKDString("待摊数据最多为20行。", "AmortizeTodoSettingFormPlugin_0",
						"fi-pa-formplugin", new Object[0]);
				view.showErrorNotification(msg);
				return;
			}
			// 解析维度和度量
			DynamicObject modelDy = this.amortizeModel.getAnalysisModel();
			AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelDy);
			// The records are loaded from the same summary entity that showModelData listed, so
			// the selected primary keys resolve against it.
			String entityNumber = analysisModelTable.buildSummaryEntityNum();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			DynamicObject[] modelDataDys = BusinessDataServiceHelper.load(pkIds, dataEntityType);
			if (modelDataDys == null || modelDataDys.length == 0) {
				return;
			}
			// 赋值
			LinkedHashMap<String, Dimension> dimListData = this.amortizeModel.getDimListData();
			List<Measure> meaListData = this.amortizeModel.getOrdMeasureList();
			// Values are written in init mode for the batch, and the grid is refreshed once by
			// updateView afterwards.
			model.beginInit();
			// One row is created per loaded record; the i-th new row index is paired with the i-th
			// loaded record.
			int[] entryIndexs = model.batchCreateNewEntryRow("entryentity", modelDataDys.length);
			for (int i = 0; i < entryIndexs.length; i++) {
				int entryIndex = entryIndexs[i];
				DynamicObject modelDataDy = modelDataDys[i];
				// Entry field keys equal the dimension and measure numbers, so each value is
				// copied from the summary record under the same key.
				for (Dimension dim : dimListData.values()) {
					String dimNumber = dim.getNumber();
					Object dimValue = modelDataDy.get(dimNumber);
					model.setValue(dimNumber, dimValue, entryIndex);
				}
				for (Measure meaDy : meaListData) {
					String meaNumber = meaDy.getNumber();
					Object meaValue = modelDataDy.get(meaNumber);
					model.setValue(meaNumber, meaValue, entryIndex);
				}
			}
			model.endInit();
			view.updateView("entryentity");
		}
	}

	/**
	 * Reads this form's runtime entity metadata, creates one control per dimension and then per
	 * measure, and registers them with createControlIndex so getControl can resolve them later, as
	 * registerListener does.
	 */
	private void initRunTimeColumnMeta() {
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			return;
		}
		List<Control> controlList = new ArrayList<>(16);
		MainEntityType mainType = this.getModel().getDataEntityType();
		String entityId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity);
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		// 动态维度
		LinkedHashMap<String, Dimension> dimListData = this.amortizeModel.getDimListData();
		for (Dimension dim : dimListData.values()) {
			Control dimControl = this.createDimControl(entityMeta, dim);
			controlList.add(dimControl);
		}
		// 度量
		List<Measure> meaListData = this.amortizeModel.getOrdMeasureList();
		for (Measure meaDy : meaListData) {
			Control meaControl = this.createMeaControl(entityMeta, meaDy);
			controlList.add(meaControl);
		}
		if (!controlList.isEmpty()) {
			this.getView().createControlIndex(controlList);
		}
	}

	private void initBindColumnMeta(GetEntityTypeEventArgs args) {
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			return;
		}

		// The dynamic properties are added to a clone, and the clone is handed back through
		// setNewEntityType.
		MainEntityType originalEntityType = args.getOriginalEntityType();
		MainEntityType newEntityType = null;
		try {
			newEntityType = (MainEntityType) originalEntityType.clone();
		} catch (Exception ex) {
			logger.error("[FI-PA] MainEntityType clone error!");
			// A failed clone aborts form loading with a business exception carrying the clone
			// error's message.
			throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
		}
		EntryProp entry = (EntryProp) newEntityType.getProperty("entryentity");
		DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

		// 动态维度
		LinkedHashMap<String, Dimension> dimListData = this.amortizeModel.getDimListData();
		for (Dimension dim : dimListData.values()) {
			String dimNumber = dim.getNumber();
			String dimName = dim.getName();
			DynamicObject dimDy = dim.getDimensionDy();
			DynamicObject dimSourceDy = dimDy.getDynamicObject("dimensionsource");
			PADimensionTypeEnum typeEnum = dim.getDimensionType();
			switch (typeEnum) {
			case DATABASE:
			case ASSISTANTDATA:
				// Assistant data dimensions always reference bos_assistantdata_detail; database
				// dimensions reference the entity whose number is stored on the dimension source.
				String baseEntityId = PADimensionTypeEnum.ASSISTANTDATA == typeEnum
						? "bos_assistantdata_detail"
						: dimSourceDy.getString("number");
				BasedataProp newBaseDataProperty = new BasedataProp();
				newBaseDataProperty.setName(dimNumber);
				newBaseDataProperty.setBaseEntityId(baseEntityId);
				newBaseDataProperty.setDisplayName(new LocaleString(dimName));
				newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
				// The id property type follows the referenced entity's primary key: a String key
				// gets a VarcharProp, any other a LongProp. A dimension "costcenter" thus gets a
				// companion property "costcenter_id", which createEntryEntity fills with the
				// stored ids.
				Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey()
						.getPropertyType();
				PKFieldProp pkProp;
				if (String.class.isAssignableFrom(propertyType)) {
					pkProp = new VarcharProp();
				} else {
					pkProp = new LongProp();
				}
				pkProp.setName(dimNumber + "_id");
				newBaseDataProperty.setRefIdProp(pkProp);
				newBaseDataProperty.setRefIdPropName(pkProp.getName());
				// Period and account dimensions are required; the org dimension is also required
				// and, when the form was opened with a non-blank "org" custom parameter, defaults
				// to that constant.
				if (dimNumber.equalsIgnoreCase(this.amortizeModel.getPeriodNumber())
						|| dimNumber.equalsIgnoreCase(this.amortizeModel.getAccountNumber())) {
					newBaseDataProperty.setMustInput(true);
				}
				if (dimNumber.equalsIgnoreCase(this.amortizeModel.getOrgNumber())) {
					Object defaultOrg = this.getView().getFormShowParameter().getCustomParam("org");
					if (StringUtils.isNotBlank(defaultOrg)) {
						FieldDefValue defValue = new FieldDefValue();
						defValue.setConstValue(defaultOrg);
						defValue.setDefValueType(FieldDefValueType.Const);
						newBaseDataProperty.setDefValue2(defValue);
					}
					newBaseDataProperty.setMustInput(true);
				}
				entryType.addProperty(newBaseDataProperty);
				// The reference property and its id property are both added, since the entry
				// stores the id separately from the referenced object.
				entryType.addProperty(pkProp);
				break;
			case DENUMS:
				// Enum dimensions take their combo items from the dimension's "entryentityenums"
				// rows, using value as the stored value and title as the caption.
				List<ValueMapItem> comboItemList = dimDy.getDynamicObjectCollection("entryentityenums").stream().map(
						dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title"))))
						.collect(Collectors.toList());
				ComboProp newComboProperty = new ComboProp();
				newComboProperty.setName(dimNumber);
				newComboProperty.setDisplayName(new LocaleString(dimName));
				newComboProperty.setComboItems(comboItemList);
				entryType.addProperty(newComboProperty);
				break;
			case DATE:
				// A DateType of "1" yields a date-only property; null or any other value keeps the
				// date-time property.
				String dateType = dimDy.getString("DateType");
				DateTimeProp dateProp = new DateTimeProp();
				if (dateType != null && dateType.equals("1")) {
					dateProp = new DateProp();
				}
				dateProp.setName(dimNumber);
				dateProp.setDisplayName(new LocaleString(dimName));
				entryType.addProperty(dateProp);
				break;
			default:
				// Any other dimension type is held as plain text.
				TextProp newTextProperty = new TextProp();
				newTextProperty.setName(dimNumber);
				newTextProperty.setDisplayName(new LocaleString(dimName));
				entryType.addProperty(newTextProperty);
			}
		}

		// 度量
		List<Measure> meaListData = this.amortizeModel.getOrdMeasureList();
		for (Measure meaDy : meaListData) {
			String meaNumber = meaDy.getNumber();
			String meaName = meaDy.getName();
			// Every measure is a decimal with precision 23 and scale 10, the same numbers the
			// client editor gets in createMeaColumn, defaulting to zero and shown when zero.
			DecimalProp decimalProp = new DecimalProp();
			decimalProp.setName(meaNumber);
			decimalProp.setDisplayName(new LocaleString(meaName));
			decimalProp.setScale(10);
			decimalProp.setPrecision(23);
			decimalProp.setZeroShow(true);
			decimalProp.setDefaultValue(BigDecimal.ZERO);
			decimalProp.setEnableNull(true);
			decimalProp.setInclMax(true);
			decimalProp.setInclMin(true);
			entryType.addProperty(decimalProp);
		}

		// Property indexes are rebuilt after all additions so the new properties can be found by
		// name on the returned type.
		newEntityType.createPropIndexsNoCache();
		args.setNewEntityType(newEntityType);
	}

	/**
	 * Sets "uiflag" to "1" only with an initialized model, and "authflag" to "0" when the parent
	 * form is in VIEW status. The grid and toolbar items are disabled unless the parent is in
	 * ADDNEW or EDIT, and also whenever a "billstatus" parameter is present and not "A" (ignoring
	 * case); for example, a parent in EDIT with billstatus "B" is still disabled.
	 */
	private void initControl() {
		IFormView parentView = super.getParentView();
		IDataModel model = this.getModel();
		
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			model.setValue("uiflag", "0");
		} else {
			model.setValue("uiflag", "1");
		}

		OperationStatus parentOperationStatus = parentView.getFormShowParameter().getStatus();
		if (OperationStatus.VIEW.equals(parentOperationStatus)) {
			model.setValue("authflag", "0");
		} else {
			model.setValue("authflag", "1");
		}
		
		if (parentOperationStatus != OperationStatus.ADDNEW && parentOperationStatus != OperationStatus.EDIT) {
			this.getView().setEnable(Boolean.FALSE, "entryentity", "tl_selectdata", "tl_new",
					"tl_del");
		}
		
		Object billStatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
		if(billStatus != null && !"A".equalsIgnoreCase(billStatus.toString())) {
			this.getView().setEnable(Boolean.FALSE, "entryentity", "tl_selectdata", "tl_new",
					"tl_del");
		}
	}

	/**
	 * Builds the client column list in a fixed order: the sequence column, then dimensions in
	 * dimListData order, then measures, the same order used for controls and properties.
	 */
	private void initUIColumnMeta() {
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			return;
		}
		List<Map<String, Object>> columnList = new ArrayList<>(16);
		columnList.add(this.createSeqColumn());

		// 动态维度
		LinkedHashMap<String, Dimension> dimListData = this.amortizeModel.getDimListData();
		for (Dimension dim : dimListData.values()) {
			Map<String, Object> dimColumn = this.createDimColumn(dim);
			columnList.add(dimColumn);
		}

		// 度量
		List<Measure> meaListData = this.amortizeModel.getOrdMeasureList();
		for (Measure meaDy : meaListData) {
			Map<String, Object> meaColumn = this.createMeaColumn(meaDy);
			columnList.add(meaColumn);
		}

		Map<String, Object> entryEntityMap = new HashMap<>(16);
		entryEntityMap.put("rk", "rk");
		entryEntityMap.put("fseq", "fseq");
		entryEntityMap.put("columns", columnList);
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		// The descriptors are pushed to the client grid through createGridColumns, with "rk" and
		// "fseq" passed alongside the columns.
		clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns",
				new Object[] { entryEntityMap });
	}

	private void initBindData() {
		// 生成分录行数据
		if (this.amortizeModel == null || !this.amortizeModel.isModelInit()) {
			return;
		}
		this.createEntryEntity();
	}

	/**
	 * Builds one metadata field for the dimension's type, adds it to the runtime entity metadata,
	 * wraps it in an EntryFieldAp, and binds the built control to this model, view and
	 * "entryentity". The field gets a fresh short UUID while the EntryFieldAp uses the dimension's
	 * own id; basedata controls allow multiple selection and route F7 lookups through this plugin.
	 */
	private Control createDimControl(EntityMetadata entityMeta, Dimension dim) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		Container entryContainer = (Container) this.getControl("entryentity");
		DynamicObject dimDy = dim.getDimensionDy();
		EntryFieldAp entryFieldAp = new EntryFieldAp();
		String dimId = dimDy.getString("id");
		String dimNumber = dimDy.getString("number");
		String dimName = dimDy.getString("name");
		String dimType = dimDy.getString("dimensiontype");
		DynamicObject dimSourceDy = dimDy.getDynamicObject("dimensionsource");
		// The type is parsed from the dimension's "dimensiontype" string, while initBindColumnMeta
		// reads it from dim.getDimensionType().
		PADimensionTypeEnum typeEnum = PADimensionTypeEnum.getEnum(dimType);

		switch (typeEnum) {
		case DATABASE:
		case ASSISTANTDATA:
			String baseEntityId = PADimensionTypeEnum.ASSISTANTDATA == typeEnum ? "bos_assistantdata_detail"
					: dimSourceDy.getString("number");
			BasedataField basedataField = new BasedataField();
			basedataField.setId(Uuid8.generateShortUuid());
			basedataField.setKey(dimNumber);
			basedataField.setName(new LocaleString(dimName));
			basedataField.setBaseEntityId(baseEntityId);
			basedataField.setMustInput(false);
			basedataField.setDisplayProp("name");
			basedataField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(basedataField);
			entryFieldAp.setId(dimId);
			entryFieldAp.setFieldId(dimId);
			entryFieldAp.setKey(dimNumber);
			entryFieldAp.setName(new LocaleString(dimName));
			entryFieldAp.setField(basedataField);
			entryFieldAp.setWidth(new LocaleString("100px"));
			entryFieldAp.setQuickAddNew(false);
			BasedataEdit bdEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
			bdEdit.setKey(dimNumber);
			bdEdit.setFieldKey(dimNumber);
			bdEdit.setModel(model);
			bdEdit.setView(view);
			bdEdit.setEntryKey("entryentity");
			bdEdit.setF7MultipleSelect(true);
			bdEdit.addBeforeF7SelectListener(this);
			entryContainer.getItems().add(bdEdit);
			return bdEdit;
		case DENUMS:
			List<ComboItem> comboItemList = dimDy.getDynamicObjectCollection("entryentityenums").stream()
					.map(dy -> new ComboItem(new LocaleString(dy.getString("title")), dy.getString("value")))
					.collect(Collectors.toList());
			ComboField comboField = new ComboField();
			comboField.setId(Uuid8.generateShortUuid());
			comboField.setKey(dimNumber);
			comboField.setName(new LocaleString(dimName));
			comboField.setMustInput(false);
			comboField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(comboField);
			entryFieldAp.setId(dimId);
			entryFieldAp.setFieldId(dimId);
			entryFieldAp.setKey(dimNumber);
			entryFieldAp.setName(new LocaleString(dimName));
			entryFieldAp.setField(comboField);
			entryFieldAp.setWidth(new LocaleString("100px"));
			ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
			comboEdit.setFieldKey(dimNumber);
			comboEdit.setModel(model);
			comboEdit.setView(view);
			comboEdit.setEntryKey("entryentity");
			comboEdit.setComboItems(comboItemList);
			entryContainer.getItems().add(comboEdit);
			return comboEdit;
		case DATE:
			DateTimeField dateField = null;
			String dateType = dimDy.getString("DateType");
			// Null or "0" gives a date-time field; any other DateType gives a date field.
			if (dateType == null || dateType.equals("0")) {
				dateField = new DateTimeField();
			} else
				dateField = new DateField();
			dateField.setId(Uuid8.generateShortUuid());
			dateField.setKey(dimNumber);
			dateField.setName(new LocaleString(dimName));
			dateField.setMustInput(false);
			dateField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(dateField);
			entryFieldAp.setId(dimId);
			entryFieldAp.setFieldId(dimId);
			entryFieldAp.setKey(dimNumber);
			entryFieldAp.setName(new LocaleString(dimName));
			entryFieldAp.setField(dateField);
			entryFieldAp.setWidth(new LocaleString("100px"));
			FieldEdit dateEdit = entryFieldAp.buildRuntimeControl();
			dateEdit.setFieldKey(dimNumber);
			dateEdit.setModel(model);
			dateEdit.setView(view);
			dateEdit.setEntryKey("entryentity");
			entryContainer.getItems().add(dateEdit);
			return dateEdit;
		default:
			TextField textField = new TextField();
			textField.setId(Uuid8.generateShortUuid());
			textField.setKey(dimNumber);
			textField.setName(new LocaleString(dimName));
			textField.setMustInput(false);
			textField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(textField);
			entryFieldAp.setId(dimId);
			entryFieldAp.setFieldId(dimId);
			entryFieldAp.setKey(dimNumber);
			entryFieldAp.setName(new LocaleString(dimName));
			entryFieldAp.setField(textField);
			entryFieldAp.setWidth(new LocaleString("100px"));
			TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
			textEdit.setFieldKey(dimNumber);
			textEdit.setModel(model);
			textEdit.setView(view);
			textEdit.setEntryKey("entryentity");
			entryContainer.getItems().add(textEdit);
			return textEdit;
		}
	}

	/**
	 * Measures always become decimal entry controls, keyed by measure number and using the measure
	 * id for the EntryFieldAp.
	 */
	private Control createMeaControl(EntityMetadata entityMeta, Measure meaDy) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		Container entryContainer = (Container) this.getControl("entryentity");
		EntryFieldAp entryFieldAp = new EntryFieldAp();
		String meaId = meaDy.getId().toString();
		String meaNumber = meaDy.getNumber();
		String meaName = meaDy.getName();
		DecimalField decimalField = new DecimalField();
		decimalField.setId(Uuid8.generateShortUuid());
		decimalField.setKey(meaNumber);
		decimalField.setName(new LocaleString(meaName));
		decimalField.setMustInput(false);
		decimalField.setEntityMetadata(entityMeta);
		entityMeta.getItems().add(decimalField);
		entryFieldAp.setId(meaId);
		entryFieldAp.setFieldId(meaId);
		entryFieldAp.setKey(meaNumber);
		entryFieldAp.setName(new LocaleString(meaName));
		entryFieldAp.setField(decimalField);
		entryFieldAp.setWidth(new LocaleString("100px"));
		DecimalEdit decimalEdit = (DecimalEdit) entryFieldAp.buildRuntimeControl();
		decimalEdit.setFieldKey(meaNumber);
		decimalEdit.setModel(model);
		decimalEdit.setView(view);
		decimalEdit.setEntryKey("entryentity");
		entryContainer.getItems().add(decimalEdit);
		return decimalEdit;
	}

	/**
	 * The leading sequence column is a fixed 50 wide and cannot be filtered or sorted.
	 */
	private Map<String, Object> createSeqColumn() {
		Map<String, Object> map = new HashMap<>(16);
		map.put("dataIndex", "seq");
		map.put("header", new LocaleString("#"));
		map.put("visible", Boolean.TRUE);
		map.put("filter", Boolean.FALSE);
		map.put("sort", Boolean.FALSE);
		map.put("width", 50);
		return map;
	}

	private Map<String, Object> createDimColumn(Dimension dim) {
		String dimNumber = dim.getNumber();
		String dimName = dim.getName();
		Map<String, Object> editor = new HashMap<>(16);
		PADimensionTypeEnum typeEnum = dim.getDimensionType();

		switch (typeEnum) {
		case DATABASE:
		case ASSISTANTDATA:
			editor.put("type", "basedata");
			editor.put("eb", Boolean.TRUE);
			editor.put("ep", 0);
			editor.put("con", "()");
			editor.put("dsp", "name");
			editor.put("dst", 0);
			editor.put("qan", Boolean.FALSE);
			editor.put("vtb", false);
			// "mi" is TRUE for exactly the org, period and account dimensions, the same three
			// marked as required in initBindColumnMeta.
			if (this.amortizeModel.getOrgNumber().equals(dimNumber)
					|| this.amortizeModel.getPeriodNumber().equals(dimNumber)
					|| this.amortizeModel.getAccountNumber().equals(dimNumber)) {
				editor.put("mi", Boolean.TRUE);
			} else {
				editor.put("mi", Boolean.FALSE);
			}
			break;
		case DENUMS:
			editor.put("type", "combo");
			editor.put("mi", Boolean.FALSE);
			editor.put("eb", Boolean.TRUE);
			editor.put("st", new ArrayList<>(4));
			editor.put("sd", Boolean.FALSE);
			editor.put("vas", "underline");
			break;
		case DATE:
			String dateType = dim.getDateType();
			if (dateType == null || dateType.equals("0"))
				editor.put("type", "datetime");
			else
				editor.put("type", "date");
			editor.put("mi", Boolean.FALSE);
			editor.put("eb", Boolean.TRUE);
			editor.put("min", "");
			editor.put("max", "");
			editor.put("regiontype", "2");
			break;
		default:
			editor.put("type", "text");
			editor.put("mi", Boolean.FALSE);
			editor.put("eb", Boolean.TRUE);
			editor.put("showEditButton", Boolean.FALSE);
			editor.put("isshowtooltip", Boolean.TRUE);
			break;
		}

		Map<String, Object> columnMap = new HashMap<>(16);
		columnMap.put("dataIndex", dimNumber);
		columnMap.put("header", new LocaleString(dimName));
		columnMap.put("visible", Boolean.TRUE);
		columnMap.put("filter", Boolean.TRUE);
		columnMap.put("sort", Boolean.FALSE);
		columnMap.put("w", new LocaleString("150px"));
		columnMap.put("vi", 63);
		// The org dimension column gets a different "l" value (7) from every other dimension
		// column (0).
		if (this.amortizeModel.getOrgNumber().equals(dimNumber)) {
			columnMap.put("l", 7);
		} else {
			columnMap.put("l", 0);
		}

		columnMap.put("editor", editor);
		return columnMap;
	}

	/**
	 * Number editor bounded by -10000000000000 and 10000000000000 (10^13), with precision 23 and
	 * scale 10 matching the DecimalProp built in initBindColumnMeta; "sum" is set on every measure
	 * column.
	 */
	private Map<String, Object> createMeaColumn(Measure meaDy) {
		String meaNumber = meaDy.getNumber();
		String meaName = meaDy.getName();
		Map<String, Object> editor = new HashMap<>(16);
		editor.put("type", "number");
		editor.put("max", 10000000000000L);
		editor.put("maxm", ")");
		editor.put("min", -10000000000000L);
		editor.put("minm", "[");
		editor.put("pc", 23);
		editor.put("sc", 10);
		editor.put("zs", Boolean.TRUE);
		editor.put("mi", Boolean.FALSE);
		editor.put("roundMethod", 10);
		Map<String, Object> columnMap = new HashMap<>(16);
		columnMap.put("dataIndex", meaNumber);
		columnMap.put("header", new LocaleString(meaName));
		columnMap.put("filter", Boolean.TRUE);
		columnMap.put("l", 0);
		columnMap.put("vi", 63);
		columnMap.put("sort", Boolean.FALSE);
		columnMap.put("sum", 1);
		columnMap.put("w", new LocaleString("150px"));
		columnMap.put("editor", editor);
		return columnMap;
	}

	/**
	 * Rebuilds rows from the source entries, where each entry holds one cell: "s_sort" is the row
	 * number as a string, "s_key" the field, "s_value" the value as text and "s_type" its class
	 * name. An empty or null collection leaves the grid as it is.
	 */
	private void createEntryEntity() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObjectCollection sourceEntrtyDyCol = this.amortizeModel.getSourceEntryDyCol();
		if (sourceEntrtyDyCol == null || sourceEntrtyDyCol.isEmpty()) {
			return;
		}
		Map<String, List<DynamicObject>> sourceEntryMap = sourceEntrtyDyCol.stream()
				.collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
		int entryRowCount = sourceEntryMap.size();
		DynamicObjectType objectType = model.getEntryEntity("entryentity").getDynamicObjectType();
		LinkedList<DynamicObject> objectList = new LinkedList<>();
		for (int i = 0; i < entryRowCount; i++) {
			String seq = String.valueOf(i + 1);
			List<DynamicObject> rowDataList = sourceEntryMap.get(seq);
			if (rowDataList == null || rowDataList.isEmpty()) {
				continue;
			}

			DynamicObject dyObj = new DynamicObject(objectType);
			for (DynamicObject rowDy : rowDataList) {
				String dimNum = rowDy.getString("s_key");
				String dimValueStr = rowDy.getString("s_value");
				String dimValueClassName = rowDy.getString("s_type");
				try {
					// The text is converted to the class named by "s_type"; a conversion or set
					// failure is logged and only that cell is left empty.
					Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
					IDataEntityProperty prop = objectType.getProperty(dimNum);
					if (prop instanceof BasedataProp) {
						// Basedata values are stored ids, so they go into the companion "_id"
						// property and loadRefence below fills in the referenced objects.
						dyObj.set(dimNum + "_id", dimValue);
					} else {
						dyObj.set(dimNum, dimValue);
					}
				} catch (Exception e) {
					logger.error("[FI-PA] CreateEntryEntity error!", e);
				}
			}
			objectList.add(dyObj);
		}
		BusinessDataServiceHelper.loadRefence(objectList.toArray(new DynamicObject[0]), objectType);
		model.beginInit();
		// Existing rows are cleared first, so after rebinding the grid holds only the rows rebuilt
		// from the source entries.
		model.deleteEntryData("entryentity");
		model.getEntryEntity("entryentity").addAll(objectList);
		model.endInit();
		view.updateView("entryentity");
	}

	/**
	 * Opens the analysis model's summary entity list captioned with the model name, passing the
	 * model id as "analysis_model". When the form has a non-empty "org" parameter, the list is
	 * filtered to that org on the org dimension field; the selection returns through
	 * closedCallBack as "modeldata".
	 */
	private void showModelData() {
		DynamicObject modelDy = this.amortizeModel.getAnalysisModel();
		Long modelId = modelDy.getLong("id");
		String name = modelDy.getString("name");
		AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelDy);
		String entityNumber = analysisModelTable.buildSummaryEntityNum();
		ListShowParameter listShowParameter = CoreShowFormHelper.createShowListForm(entityNumber, true);
		listShowParameter.setCaption(name);
		listShowParameter.setShowFilter(false);
		listShowParameter.setShowQuickFilter(false);
		listShowParameter.setCustomParam("analysis_model", modelId);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "modeldata"));
		Object defaultOrg = this.getView().getFormShowParameter().getCustomParam("org");
		if (!ObjectUtils.isEmpty(defaultOrg)) {
			QFilter filter = new QFilter(this.amortizeModel.getOrgNumber(), "=", defaultOrg);
			ListFilterParameter lfp = listShowParameter.getListFilterParameter();
			lfp.getQFilters().add(filter);
		}
		this.getView().showForm(listShowParameter);
	}
}
