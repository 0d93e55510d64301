package kd.fi.pa.formplugin.amortizeperiod;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;

/**
 * 摊销单 编辑页面插件
 */
public class AmortizePeriodFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(AmortizePeriodFormPlugin.class);

	// 流程按钮
	private static final String KEY_SAVE = "save";
	/**
	 * Operation keys compared with FormOperate.getOperateKey(). Save and submit also serve as
	 * confirmation callback ids, so confirmCallBack can re-run the very operation it interrupted.
	 */
	private static final String KEY_SUBMIT = "submit";
	private static final String KEY_AUDIT = "audit";
	/**
	 * After either of these operations succeeds, its key is stored as "execopt" in the page cache,
	 * and beforeDoOperation then cancels any further run of either one on this page.
	 */
	private static final String KEY_UNDOAMORTIZE = "undoamortize";
	private static final String KEY_REAMORTIZE = "reamortize";

	/**
	 * Operate-option variable that confirmCallBack sets when the user answers Yes. Its presence
	 * lets the re-invoked save or submit skip the mismatch prompt instead of asking again.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

	// 重新执行按钮
	private static final String BAR_REEXEC = "bar_reexec";
	// 核销按钮
	private static final String BAR_WRITEOFF = "bar_writeoff";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This method only ever makes the two buttons visible. When the status values don't match,
		// the buttons keep the visibility the form layout gives them.
		Object exeStatus = this.getModel().getValue("executestatus");
		if ("3".equals(exeStatus)) {
			this.getView().setVisible(true, new String[]{BAR_REEXEC});
		}
		// 执行状态为2，且核销状态为0或3时显示核销按钮
		Object offStatus = this.getModel().getValue("offstatus");
		// For example, executestatus "2" with offstatus "3" shows write-off, while "2" with "1"
		// leaves it as it was.
		if ("2".equals(exeStatus) && ("0".equals(offStatus) || "3".equals(offStatus))) {
			this.getView().setVisible(true, new String[]{BAR_WRITEOFF});
		}
        // Runs on every data bind, so both embedded panels are reopened whenever the bill's data
        // is bound.
        initBindData();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"bar_save"});

		// All three base-data fields send their lookup events to beforeF7Select in this class,
		// which tells them apart by property name. "system" has no branch there, so its lookup
		// gets no extra filter.
		BasedataEdit analysisSystemEdit = (BasedataEdit) this.getControl("system");
		analysisSystemEdit.addBeforeF7SelectListener(this);

		BasedataEdit analysisModelEdit = (BasedataEdit) this.getControl("model");
		analysisModelEdit.addBeforeF7SelectListener(this);

		BasedataEdit amortizedPeriodEdit = (BasedataEdit) this.getControl("amortizedperiod");
		amortizedPeriodEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * 属性值改变事件处理
	 *
	 * @param e 事件对象
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String name = e.getProperty().getName();
		if (StringUtils.equals("system", name)) {
			// 分析体系改变时，直接清空 分析模型 字段值
			model.setValue("model", null);
		} else if (StringUtils.equals("model", name)) {
			// 分析模型 变化时, 重置摊销类型，清空摊销期间、期数及分录
			model.setValue("amortizedtype", Integer.valueOf(1));
			model.setValue("amortizedperiod", null);
			model.setValue("amortizedperiodcount", null);
			// Both entries are cleared because their rows were flattened from the previous model's
			// dimensions and measures. The panels are then reopened so they match the new model.
			model.deleteEntryData("sourceentry");
			model.deleteEntryData("targetentry");

			createTodoEntry();
			createAmortizeEntry();
		} else if (StringUtils.equals("amortizedtype", name)) {
			// 摊销类型改变时
			createAmortizeEntry();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataModel model = this.getModel();
		String fieldKey = evt.getProperty().getName();

		if (StringUtils.equals("model", fieldKey)) {
			// 选择分析模型前，校验分析体系
			if (!validateSystem()) {
				// 分析体系未填写，阻止F7弹出
				evt.setCancel(true);
				return;
			}
			// validateSystem has just confirmed that a system is selected, so systemDy is non-null
			// here. The lookup is limited to the model ids the helper returns for that system.
			DynamicObject systemDy = (DynamicObject) model.getValue("system");
			Long systemId = systemDy.getLong("id");
			List<Long> modelIdList = PAAnalysisModelHelper.getAmortizePeriodModelIdList(systemId);
			evt.addCustomQFilter(new QFilter("id", "in", modelIdList));

		} else if (StringUtils.equals("amortizedperiod", fieldKey)) {
			// 选择摊销期间前，校验分析模型
			if (!validateModel()) {
				// 分析模型未填写，阻止F7弹出
				evt.setCancel(true);
				return;
			}
			// 添加过滤,在期间方案内，非调整期间
			DynamicObject modelDy = (DynamicObject) model.getValue("model");
			// The period lookup is restricted to the selected model's period type and to periods
			// whose isadjustperiod is the character '0'.
			Long periodTypeId = modelDy.getLong("periodtype_id");

			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
			QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');

			evt.addCustomQFilter(periodTypeFilter);
			evt.addCustomQFilter(adjustFilter);
		}
	}

	/**
	 * 操作事件
	 * @param args 事件参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		// The flag only blocks the undo and re-amortize operations. For example, after a
		// successful undoamortize, a second undoamortize shows the tip and is cancelled, while
		// save still runs because msg stays empty.
		String execOpt = getPageCache().get("execopt");
		if (!StringUtils.isEmpty(execOpt)) {

			String msg = "";
			if (StringUtils.equals(KEY_UNDOAMORTIZE, operateKey)) {
				msg = ResManager.loadKDString("正在执行冲销，不能重复执行，请刷新列表查看摊销单状态。",
						"AmortizePeriodFormPlugin_4", "fi-pa-formplugin");
			}
			if (StringUtils.equals(KEY_REAMORTIZE, operateKey)) {
				msg = ResManager.loadKDString("正在重新执行摊销，不能重复执行，请刷新列表查看摊销单状态。",
						"AmortizePeriodFormPlugin_5", "fi-pa-formplugin");
			}
			if (StringUtils.isNotBlank(msg)) {
				args.setCancel(true);
				getView().showTipNotification(msg);
			}
		}

        // 保存 or 提交时, 要替换 待摊数据 和 摊销数据 分录中的数据
		if (StringUtils.equals(KEY_SAVE, operateKey) || StringUtils.equals(KEY_SUBMIT, operateKey)) {

			// 替换待摊数据分录
			this.processTodoData();

			// 替换摊销数据分录
            this.processAmortizeData();

            // 自定义摊销时，检查摊销数据累计与待摊数据是否一致
            String amortizedType = (String) this.getModel().getValue("amortizedtype");
            // Only the custom type is checked. The check runs on the entries that processTodoData
            // and processAmortizeData have just rewritten, and each row sequence returned by
            // validateMea is listed in the prompt.
            if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedType)) {
                AmortizeDataModel amortizeDataModel = new AmortizeDataModel(this.getModel().getDataEntity());
                Set<String> seqSet = amortizeDataModel.validateMea();
                if (!seqSet.isEmpty()) {
                    // 弹出确认框，提示是否继续操作
                    RefObject<String> afterConfirm = new RefObject<>();
                    // On the first pass the variable is absent, so the prompt is shown and the
                    // operation is cancelled. When the user answers Yes, the re-invoked operation
                    // carries the variable and proceeds. The flattening above runs again on that
                    // second pass.
                    if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);

                        StringBuilder sb = new StringBuilder();
                        sb.append(ResManager.loadKDString("以下摊销行序号的摊销数据累计与待摊数据不相等，是否仍要按此数据摊销。", "AmortizePeriodFormPlugin_0", "fi-pa-formplugin"));
                        sb.append("\r\n");
                        for (String s : seqSet) {
                            sb.append(ResManager.loadKDString("序号", "AmortizePeriodFormPlugin_1", "fi-pa-formplugin")).append(s).append(" ,");
                        }
                        // Drops the trailing comma. For example, sequences 2 and 5 give "序号2 ,序号5
                        // ,", which is cut to end after "序号5 ".
                        sb.setLength(sb.length() - 1);
                        this.getView().showConfirm(sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
                        // The current operation stops here. It resumes only through
                        // confirmCallBack on a Yes answer.
                        args.setCancel(true);
                    }
                }
            }
		}
	}

	/**
	 * 操作执行后事件
	 *
	 * @param args 事件参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();

		// A missing or failed result leaves the execopt flag and the panels' enabled state
		// untouched.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}

		if (StringUtils.equals(KEY_UNDOAMORTIZE, operateKey) || StringUtils.equals(KEY_REAMORTIZE, operateKey)) {
			// This class only ever puts this key and never removes it, so the block in
			// beforeDoOperation lasts for the life of this page cache.
			getPageCache().put("execopt", operateKey);
		}
		// 流程提交或审核后，锁定下待摊设置和摊销设置分录
		if (StringUtils.equals(KEY_SUBMIT, operateKey) || StringUtils.equals(KEY_AUDIT, operateKey)) {
			// A blank id means the panel was never opened, so there is nothing to lock.
			// sendFormAction pushes the child view's enable changes to the client along with this
			// form's response.
			String todoDataFormPageId = this.getPageCache().get("todoDataForm");
			if (StringUtils.isNotBlank(todoDataFormPageId)) {
				IFormView todoView = this.getView().getView(todoDataFormPageId);
				todoView.setEnable(Boolean.FALSE,
						new String[]{"entryentity",
								"tl_selectdata", "tl_new", "tl_del"});
				this.getView().sendFormAction(todoView);
			}
			String amortizeDataFormPageId = this.getPageCache().get("amortizeDataForm");
			if (StringUtils.isNotBlank(amortizeDataFormPageId)) {
				IFormView amortizeView = this.getView().getView(amortizeDataFormPageId);
				amortizeView.setEnable(Boolean.FALSE,
						new String[]{"entryentity",
								"tl_autowrite", "tl_importdata", "tl_new", "tl_del", "tl_copyentryrow"});
				this.getView().sendFormAction(amortizeView);
			}
		}
		// Unsubmit re-enables exactly the controls that submit and audit disabled above.
		if (StringUtils.equals("unsubmit", operateKey)) {
			String todoDataFormPageId = this.getPageCache().get("todoDataForm");
			if (StringUtils.isNotBlank(todoDataFormPageId)) {
				IFormView todoView = this.getView().getView(todoDataFormPageId);
				todoView.setEnable(Boolean.TRUE,
						new String[]{"entryentity",
								"tl_selectdata", "tl_new", "tl_del"});
				this.getView().sendFormAction(todoView);
			}
			String amortizeDataFormPageId = this.getPageCache().get("amortizeDataForm");
			if (StringUtils.isNotBlank(amortizeDataFormPageId)) {
				IFormView amortizeView = this.getView().getView(amortizeDataFormPageId);
				amortizeView.setEnable(Boolean.TRUE,
						new String[]{"entryentity",
								"tl_autowrite", "tl_importdata", "tl_new", "tl_del", "tl_copyentryrow"});
				this.getView().sendFormAction(amortizeView);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The callback id is the operation key given to ConfirmCallBackListener. A No answer, or
		// any other callback, does nothing and leaves the operation cancelled.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ((StringUtils.equals(KEY_SAVE, callBackId) || StringUtils.equals(KEY_SUBMIT, callBackId))
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			this.getView().invokeOperation(callBackId, operateOption);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initBindData() {
		// Custom parameters supplied by whoever opened the form. Both must be non-blank. Model is
		// set after system because propertyChanged clears model whenever system changes.
		Object systemId = this.getView().getFormShowParameter().getCustomParam("system.id");
		Object modelId = this.getView().getFormShowParameter().getCustomParam("model.id");
		if (StringUtils.isNotBlank(systemId) && StringUtils.isNotBlank(modelId)) {
			this.getModel().setValue("system", systemId);
			this.getModel().setValue("model", modelId);
		}
		// Both panels are opened whether or not the parameters were supplied.
		createTodoEntry();
		createAmortizeEntry();
	}

	/**
	 * 创建待摊源数据
	 */
	private void createTodoEntry() {
		IPageCache pageCache = this.getPageCache();
		// The old id is dropped before the panel is reopened, and showTodoData stores the new page
		// id, so the cache always points at the latest panel.
		pageCache.remove("todoDataForm");

        showTodoData();
    }

	/**
	 * 根据摊销类型创建摊销设置数据
	 */
	private void createAmortizeEntry() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();

		// Custom type shows the container and opens a fresh settings panel. Any other type clears
		// targetentry and, only if a panel id is cached, closes that panel and hides its
		// container.
		String amortizedType = (String) model.getValue("amortizedtype");
		if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedType)) {
			view.setVisible(Boolean.TRUE, new String[]{"amortizedashow"});
			pageCache.remove("amortizeDataForm");
			showAmortizeData();
		} else {

            // 删除摊销子表数据
			if (!model.getEntryEntity("targetentry").isEmpty()) {
				model.deleteEntryData("targetentry");
			}

			String amortizeFormPageId = pageCache.get("amortizeDataForm");
			if (!StringUtils.isEmpty(amortizeFormPageId)) {
				pageCache.remove("amortizeDataForm");
				IFormView amortizeView = view.getView(amortizeFormPageId);
				amortizeView.close();
				// The close is sent to the client explicitly, so the embedded panel actually
				// disappears in this response.
				view.sendFormAction(amortizeView);
				view.setVisible(Boolean.FALSE, new String[]{"amortizedashow"});
			}
		}
	}

    /**
     * 转换待摊子面板数据到摊销单子表
     */
    private void processTodoData() {
        // Returns silently, leaving sourceentry unchanged, when the panel id is missing, the child
        // view or its model is null, or AmortizeDataModel reports that the analysis model is not
        // initialised.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();

        String todoDataFormPageId = pageCache.get("todoDataForm");
        if (StringUtils.isEmpty(todoDataFormPageId)) {
            return;
        }
        IFormView todoView = view.getView(todoDataFormPageId);
        if (todoView == null) {
            return;
        }
        IDataModel todoModel = todoView.getModel();
        if (todoModel == null) {
            return;
        }

        AmortizeDataModel amortizePeriodDataModel = new AmortizeDataModel(model.getDataEntity(true));
        if (!amortizePeriodDataModel.isModelInit()) {
            return;
        }
        // 待摊单分录
        DynamicObjectCollection todoEntryDyCol = todoModel.getEntryEntity("entryentity");

        // 分析模型 维度和度量
        LinkedHashMap<String, Dimension> dimListData = amortizePeriodDataModel.getDimListData();
        List<Measure> meaListData = amortizePeriodDataModel.getOrdMeasureList();

        // 计算需要的分录行数
        int entryRowCount = todoEntryDyCol.size() * (dimListData.size() + meaListData.size());
        // Each panel row becomes one entry row per dimension plus one per measure. For example, 3
        // panel rows with 2 dimensions and 1 measure give 9 rows. An empty panel, or a model with
        // neither dimensions nor measures, gives 0 rows, and the entry is just cleared.
        if (entryRowCount == 0) {
            model.deleteEntryData("sourceentry");
            return;
        }
        // 开始填充
        int sourceEntryIndex = 0;
        // Rows are deleted, pre-created in bulk and filled inside a beginInit/endInit bracket. The
        // grid is then redrawn once with updateView.
        model.beginInit();
        // 先删除原有行
        model.deleteEntryData("sourceentry");
        // 再添加所需行
        model.batchCreateNewEntryRow("sourceentry", entryRowCount);


        // sourceEntryIndex walks the pre-created rows in order and ends at entryRowCount. Per
        // panel row, dimensions come first in map order, then measures in getOrdMeasureList order.
        for (DynamicObject todoEntryDy : todoEntryDyCol) {
            int seq = todoEntryDy.getInt("seq");

            // 维度值列表
            for (Dimension dimDy : dimListData.values()) {
                String dimNumber = dimDy.getNumber();
                PADimensionTypeEnum typeEnum = dimDy.getDimensionType();

                // 字段值
                Object dimValue;
                // 字段值类型
                String dimValueType;
                // Normalises each dimension value and records a type name. Base data and assistant
                // data store the referenced id from "<number>_id" with its runtime class. Enum and
                // other values are typed String. Dates become Long milliseconds, with null kept as
                // null. Any other value uses its runtime class, or null.
                switch (typeEnum){
                    case DATABASE: // 基础数据 Long
                    case ASSISTANTDATA: // 辅助资料 Long
                        dimValue = todoEntryDy.get(dimNumber + "_id");
                        dimValueType = dimValue.getClass().getName();
                        break;
                    case DENUMS: // 枚举 String
                    case OTHER: // 其它 String
                        dimValue = todoEntryDy.get(dimNumber);
                        dimValueType = String.class.getName();
                        break;
                    case DATE: // 日期 Long
                        dimValue = todoEntryDy.get(dimNumber);
                        // A Date value is replaced by its getTime() value, so the stored value
                        // matches the Long type name.
                        dimValue = dimValue == null ? null : ((Date)dimValue).getTime();
                        dimValueType = Long.class.getName();
                        break;
                    default:
                        dimValue = todoEntryDy.get(dimNumber);
                        dimValueType = dimValue == null ? null : dimValue.getClass().getName();
                }
                // 给摊销单-源数据分录赋值
                model.setValue("s_key", dimNumber, sourceEntryIndex);
                model.setValue("s_value", dimValue, sourceEntryIndex);
                model.setValue("s_type", dimValueType, sourceEntryIndex);
                // Every row flattened from one panel row shares that row's seq in s_sort, which is
                // how the rows can be regrouped later.
                model.setValue("s_sort", seq, sourceEntryIndex);

                sourceEntryIndex++;
            }
            // 度量值列表
            for (Measure mea : meaListData) {
                String meaNumber = mea.getNumber();
                Object meaValue = todoEntryDy.get(meaNumber);
                // Measures are always typed BigDecimal, whatever value, including null, the panel
                // row holds.
                String meaValueType = BigDecimal.class.getName();
                model.setValue("s_key", meaNumber, sourceEntryIndex);
                model.setValue("s_value", meaValue, sourceEntryIndex);
                model.setValue("s_type", meaValueType, sourceEntryIndex);
                model.setValue("s_sort", seq, sourceEntryIndex);
                sourceEntryIndex++;
            }
        }

        model.endInit();
        view.updateView("sourceentry");
    }

    /**
     * 转换摊销子面板数据到摊销单子表
     */
    private void processAmortizeData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();

        // 摊销类型 摊销期间 为空时，不进行填充操作
        String amortizedType = (String) model.getValue("amortizedtype");
        // Stops when the type or period count is empty or the period id is 0. Even with these set,
        // only the custom type rewrites targetentry; for other types createAmortizeEntry has
        // already cleared it.
        Long amortizedPeriodId = (Long) model.getValue("amortizedperiod_id");
        Integer amortizedPeriodCount = (Integer) model.getValue("amortizedperiodcount");
        if (StringUtils.isEmpty(amortizedType) || amortizedPeriodId == 0l || amortizedPeriodCount == null) {
            return;
        }
        if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedType)) {

            String amortizeDataFormPageId = pageCache.get("amortizeDataForm");
            // As in processTodoData, a missing panel, view or model, or an uninitialised analysis
            // model, leaves targetentry unchanged.
            if (StringUtils.isEmpty(amortizeDataFormPageId)) {
                return;
            }
            IFormView amortizeView = view.getView(amortizeDataFormPageId);
            if (amortizeView == null) {
                return;
            }
            IDataModel amortizeModel = amortizeView.getModel();
            if (amortizeModel == null) {
                return;
            }

            AmortizeDataModel amortizePeriodDataModel = new AmortizeDataModel(model.getDataEntity(true));
            if (!amortizePeriodDataModel.isModelInit()) {
                return;
            }
            // 摊销单-摊销设置分录
            DynamicObjectCollection amortizeEntryDyCol = amortizeModel.getEntryEntity("entryentity");


            // 分析模型 维度和度量
            LinkedHashMap<String, Dimension> dimListData = amortizePeriodDataModel.getDimListData();
            List<Measure> meaListData = amortizePeriodDataModel.getOrdMeasureList();

            // 计算需要的分录行数
            int entryRowCount = amortizeEntryDyCol.size() * (dimListData.size() + meaListData.size());
            if (entryRowCount == 0) {
                model.deleteEntryData("targetentry");
                return;
            }
            // 开始填充
            int targetEntryIndex = 0;
            model.beginInit();
            // 先删除原有行
            model.deleteEntryData("targetentry");
            // 再添加所需行
            model.batchCreateNewEntryRow("targetentry", entryRowCount);


            for (DynamicObject amortizeEntryDy : amortizeEntryDyCol) {
                // 摊销单-摊销设置分录序号
                int seq = amortizeEntryDy.getInt("seq");
                // 摊销单-摊销设置分录序号绑定的源数据分录序号
                int amortseq = amortizeEntryDy.getInt("amortseq");

                // 维度值列表
                for (Dimension dimDy : dimListData.values()) {
                    String dimNumber = dimDy.getNumber();
                    PADimensionTypeEnum typeEnum = dimDy.getDimensionType();

                    // 字段值
                    Object dimValue;
                    // 字段值类型
                    String dimValueType;
                    switch (typeEnum){
                        case DATABASE: // 基础数据 Long
                        case ASSISTANTDATA: // 辅助资料 Long
                            dimValue = amortizeEntryDy.get(dimNumber + "_id");
                            dimValueType = dimValue.getClass().getName();
                            break;
                        case DENUMS: // 枚举 String
                        case OTHER: // 其它 String
                            dimValue = amortizeEntryDy.get(dimNumber);
                            dimValueType = String.class.getName();
                            break;
                        case DATE: // 日期 Long
                            // Same conversion as the source branch: a Date becomes its millisecond
                            // Long, and null stays null.
                            dimValue = (amortizeEntryDy.get(dimNumber)) == null ? null : ((Date)amortizeEntryDy.get(dimNumber)).getTime();
                            dimValueType = Long.class.getName();
                            break;
                        default:
                            dimValue = amortizeEntryDy.get(dimNumber);
                            dimValueType = dimValue == null ? null : dimValue.getClass().getName();
                    }
                    // 给摊销单-目标数据分录赋值
                    model.setValue("t_key", dimNumber, targetEntryIndex);
                    model.setValue("t_value", dimValue, targetEntryIndex);
                    model.setValue("t_type", dimValueType, targetEntryIndex);
                    model.setValue("t_sort", seq, targetEntryIndex);
                    model.setValue("t_srcsort", amortseq, targetEntryIndex);
                    targetEntryIndex++;
                }
                // 度量值列表
                for (Measure mea : meaListData) {
                    String meaNumber = mea.getNumber();
                    Object meaValue = amortizeEntryDy.get(meaNumber);
                    String meaValueType = BigDecimal.class.getName();
                    model.setValue("t_key", meaNumber, targetEntryIndex);
                    model.setValue("t_value", meaValue, targetEntryIndex);
                    model.setValue("t_type", meaValueType, targetEntryIndex);
                    model.setValue("t_sort", seq, targetEntryIndex);
                    model.setValue("t_srcsort", amortseq, targetEntryIndex);
                    targetEntryIndex++;
                }
            }
            model.endInit();
            view.updateView("targetentry");
        }
    }

	/**
	 * 展示待摊设置面板
	 */
	private void showTodoData() {
		IPageCache pageCache = this.getPageCache();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pa_amortizetodosetting");
		showParameter.getOpenStyle().setTargetKey("tododatashow");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		if (this.getModel().getValue("org_id") != null) {
			showParameter.setCustomParam("org", this.getModel().getValue("org_id"));
		}
		showParameter.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		this.getView().showForm(showParameter);
		String pageId = showParameter.getPageId();
		pageCache.put("todoDataForm", pageId);
	}

	/**
	 * 展示摊销设置面板
	 */
	private void showAmortizeData() {
		IPageCache pageCache = this.getPageCache();
		FormShowParameter showParameter = new FormShowParameter();
		// Same pattern as showTodoData for the custom amortization settings form inside
		// "amortizedashow". Its page id is what processAmortizeData, createAmortizeEntry and
		// afterDoOperation look up.
		showParameter.setFormId("pa_amortizesetting");
		showParameter.getOpenStyle().setTargetKey("amortizedashow");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		if (this.getModel().getValue("org_id") != null) {
			showParameter.setCustomParam("org", this.getModel().getValue("org_id"));
		}
		showParameter.setCustomParam("billstatus", this.getModel().getValue("billstatus"));

        this.getView().showForm(showParameter);
        String pageId = showParameter.getPageId();
		pageCache.put("amortizeDataForm", pageId);
	}

	/**
	 * 校验分析体系
	 *
	 * @return 是否通过校验
	 */
	private boolean validateSystem() {
		// Shows an error and returns false when no system is chosen, and beforeF7Select then
		// cancels the model lookup.
		DynamicObject analysisSystemDy = (DynamicObject) this.getModel().getValue("system");
		if (analysisSystemDy == null) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请选择分析体系。",
							"AmortizePeriodFormPlugin_2", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 校验分析模型
	 *
	 * @return 是否通过校验
	 */
	private boolean validateModel() {
		// Same check for the analysis model, which guards the amortization period lookup in
		// beforeF7Select.
		DynamicObject analysisModelDy = (DynamicObject) this.getModel().getValue("model");
		if (analysisModelDy == null) {
			this.getView().showErrorNotification(ResManager
                    .loadKDString("请先选择分析模型才能进行操作。", "AmortizePeriodFormPlugin_3", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}
}
