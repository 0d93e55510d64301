/*
 * Base bill plugin that adds runtime-built dynamic entry columns for an analysis model to a bill
 * form. init resolves the model id and a data adjust type id, from custom parameters or the saved
 * pa_dataadjust record, then asks the subclass for an executor. getEntityType and
 * loadCustomControlMetas each call init before using that executor to register columns on a cloned
 * entity type and to send column metadata. initialize appends the executor's runtime controls to
 * each entry container, so it depends on an earlier init having set the executor. Subclasses
 * supply the entry DTO list and the executor.
 */
package kd.fi.pa.formplugin.dynamicEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.executor.GenerateDynamicEntryExecutor;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>利润中心所有【动态分录-分析模型初始】单据基类。</p>
 * 子类需要实现的步骤：
 * 1、实现方法：getGenerateDynamicEntryDTO。<br>
 * 2、实现方法：getGenerateDynamicEntryExecutor。<br>
 *
 */
public abstract class PADynamicEntryAbstractFormPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(PADynamicEntryAbstractFormPlugin.class);
    /** 【分析模型】标识参数  */
    public static final String ANALYSISMODEL_PARAM = "ANALYSISMODELPK";
    /** 【分析模型】 */
    public Long analysisModelPk;
    /** 实际执行类 */
    private GenerateDynamicEntryExecutor executor;

    /**
     * 子类需要实现的方法：用来获取业务子类所需要的生成的动态分录必要参数。<br>
     * 动态分录的必要参数，包括动态分录key，是否使用默认计算器，样式，是否可编辑，是否隐藏，列字段
     *
     * @return 动态分录必要参数列表
     */
    public abstract List<GenerateDynamicEntryDTO> getGenerateDynamicEntryDTO();

    /**
     * 子类需要实现的方法：获取真正的生成动态分录执行器类。
     *
     * @return 动态分录执行器
     */
    public abstract GenerateDynamicEntryExecutor getGenerateDynamicEntryExecutor(Long analysisModelPk, Long adjustTypeId);

    /**
     * Runs the base initialisation first and then registers the runtime controls. The executor
     * field must already be set by init, or the loop would dereference null.
     */
    @Override
    public void initialize() {
        super.initialize();
        buildRuntimeControlItemToEntryAp();
    }

    /**
     * 当数据包含“动态分录”是RUNTIME控件，需要注册到容器控件中
     */
    private void buildRuntimeControlItemToEntryAp() {
        List<GenerateDynamicEntryDTO> generateDynamicEntryDTOs = this.getGenerateDynamicEntryDTO();
        for (GenerateDynamicEntryDTO generateDynamicEntryDTO : generateDynamicEntryDTOs) {
            // The control under each entry key is cast to Container, so each DTO key must name a
            // container control on the form.
            Container control = (Container) this.getControl(generateDynamicEntryDTO.getEntryEntityKey());
            List<Control> items = control.getItems();
            // The entry layout is built even without a view; only attaching its controls needs
            // one.
            EntryAp dynEntryAp = executor.createDynamicEntryAp(generateDynamicEntryDTO, this.getView());
            List<Control> runtimeItems = ((Container) dynEntryAp.buildRuntimeControl()).getItems();
            if (this.getView() != null) {
                executor.handleRuntimeItemsConfig(runtimeItems, generateDynamicEntryDTO);
                // Each runtime item receives the view and is appended to the container's items.
                // The index is then rebuilt so the view can find the new controls by key.
                runtimeItems.forEach(ri -> {
                    ri.setView(this.getView());
                    items.add(ri);
                });
                this.getView().createControlIndex(runtimeItems);
            }
        }
    }

    /**
     * 获取分析模型及数据调整类型；
     * <p>
     * <ul>
     * <li>如果已通过自定义参数传递分析模型标识，则直接使用；
     * <li>否则根据当前单据主键查询分析模型；
     */
    protected void init(FormShowParameter formShowParameter) {
        // 默认说明参数通过自定义参数传递
        boolean isFromCustomParam = true;
        // A missing value, or one that parses to 0, counts as not passed. For example, a custom
        // param of "0" falls back to the bill lookup below, while "1001" is used directly as model
        // 1001. A non-numeric value throws NumberFormatException here.
        Object analysisModelObj = formShowParameter.getCustomParam(ANALYSISMODEL_PARAM);
        Object adjustTypeId = null;
        if (Objects.isNull(analysisModelObj) || Long.parseLong(analysisModelObj.toString()) == 0L) {
            isFromCustomParam = false;
            // 从自定义参数中没有获取到标识参数，则从后台取
            if (formShowParameter instanceof BillShowParameter) {
                BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
                Object pkId = billShowParameter.getPkId();
                // Without a saved bill id there is no record to read the model from, so opening
                // the form is refused.
                if (Objects.isNull(pkId) || Long.parseLong(pkId.toString()) == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请先指定分析模型。", "PADynamicEntryAbstractFormPlugin_0",
                            "fi-pa-formplugin", new Object[0]));
                } else {
                    // 获取当前主档的模型
                    String selectFields = "analysismodel, dataadjusttype";
                    // Reads both the model and the adjust type from the saved pa_dataadjust record
                    // in one query.
                    DynamicObject bill = QueryServiceHelper.queryOne("pa_dataadjust", selectFields, new QFilter[]{new QFilter("id", "=", pkId)});
                    analysisModelObj = bill.getLong("analysismodel");
                    adjustTypeId = bill.getLong("dataadjusttype");
                    // 校验该模型对应的表是否创建了
                    if (!AnalysisModelTable.isTableCreated((Long) analysisModelObj)) {
                        throw new KDBizException(ResManager.loadKDString("该模型尚未创建数据表。",
                                "PADynamicEntryAbstractFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            // A numeric string is parsed to Long before the adjust type is looked up.
            if (!(analysisModelObj instanceof Long)) {
                analysisModelObj = Long.parseLong(analysisModelObj.toString());
            }
            if (analysisModelObj instanceof Long) {
                // 拿到数据调整类型id
                BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
                // The show parameter is cast to BillShowParameter without a check, so this branch
                // expects a bill form.
                OperationStatus status = billShowParameter.getStatus();
                if (!OperationStatus.ADDNEW.equals(status)) {
                    // 非新增状态，按单据id查询
                    Object pkId = billShowParameter.getPkId();
                    if (pkId != null) {
                        DynamicObject bill = QueryServiceHelper.queryOne("pa_dataadjust", "dataadjusttype", new QFilter[]{new QFilter("id", "=", pkId)});
                        // A missing record leaves the adjust type null unless the custom parameter
                        // below supplies one.
                        adjustTypeId = bill != null ? bill.getLong("dataadjusttype") : null;
                    }
                }
                // 不管是保存还是新建，只要有数据调整类型对象就直接用
                final Object adjustType = billShowParameter.getCustomParam("customParamDataAdjustTypeId");
                if (ObjectUtils.isNotEmpty(adjustType)) {
                    adjustTypeId = adjustType;
                }
            }

            // Both branches require the model's data table to exist before any column is
            // generated.
            if (!AnalysisModelTable.isTableCreated((Long) analysisModelObj)) {
                throw new KDBizException(ResManager.loadKDString("该模型尚未创建数据表。", "PADynamicEntryAbstractFormPlugin_1",
                        "fi-pa-formplugin", new Object[0]));
            }
        }
        analysisModelPk = (Long) analysisModelObj;
        // Each init call builds a new executor, replacing any earlier one with the latest resolved
        // model and adjust type. The adjust type may be null for a new bill opened without
        // customParamDataAdjustTypeId.
        this.executor = getGenerateDynamicEntryExecutor(analysisModelPk, (Long) adjustTypeId);
        logger.info("PADynamicEntryAbstractFormPlugin>>>analysisModelPk:" + analysisModelPk + ",isFromCustomParam:" + isFromCustomParam);
    }

    /**
     * 完成动态分录自定义控件的加载。
     *
     * @param evt 事件属性
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);
        // init must run before the loop because createDynamicEntryAp is called on the executor
        // that init sets.
        init((FormShowParameter) evt.getSource());
        List<GenerateDynamicEntryDTO> generateDynamicEntryDTOs = this.getGenerateDynamicEntryDTO();
        for (GenerateDynamicEntryDTO generateDynamicEntryDTO : generateDynamicEntryDTOs) {
            EntryAp entryAp = this.executor.createDynamicEntryAp(generateDynamicEntryDTO, this.getView());
            // Only id and columns are sent per entry, hence capacity 2. The columns are taken from
            // the full control description the executor's layout produces.
            Map<String, Object> mapEntry = new HashMap<String, Object>(2);
            mapEntry.put("id", generateDynamicEntryDTO.getEntryEntityKey());
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            evt.getItems().add(mapEntry);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        super.getEntityType(evt);
        init(this.getView().getFormShowParameter());
        MainEntityType originalEntityType = evt.getOriginalEntityType();
        MainEntityType newEntityType = null;
        try {
            // The dynamic columns are added to a clone, so the original entity type carried by the
            // event is not modified.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException exception) {
            // A failed clone is reported as a business exception with error code getEntityType and
            // the clone error's message.
            throw new KDBizException(exception, new ErrorCode("getEntityType", exception.getMessage()), new Object[0]);
        }

        this.registerDynamicCols(newEntityType);
        // Rebuilds the property indexes after the new columns are registered, so lookups by
        // property name include them.
        newEntityType.createPropIndexsNoCache();
        evt.setNewEntityType(newEntityType);
    }

    /**
     * 注册动态分录维度列。
     *
     * @param newEntityType 本单据实体类型对象
     */
    private void registerDynamicCols(MainEntityType newEntityType) {
        List<GenerateDynamicEntryDTO> generateDynamicEntryDTOs = this.getGenerateDynamicEntryDTO();
        for (GenerateDynamicEntryDTO generateDynamicEntryDTO : generateDynamicEntryDTOs) {
            // Each DTO's entry key must name an entity in the cloned type; the executor receives
            // whatever getAllEntities returns for that key.
            EntityType entityType = newEntityType.getAllEntities().get(generateDynamicEntryDTO.getEntryEntityKey());
            this.executor.registerDynamicCol(entityType, generateDynamicEntryDTO);
        }
    }

}
