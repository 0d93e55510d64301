/*
 * Base plugin for an execution form that narrows the lookup (F7) lists of the analysis system,
 * analysis model, start period and org fields, and keeps dependent fields in step when a choice
 * changes. registerListener routes each of the four lookups to beforeF7Select, which builds a
 * filter per field from the ids held in the model. Subclasses supply the entity number and the
 * checks that decide whether the model and period lookups may open. Choices are meant to go in
 * order: system, then model, then start period. propertyChanged clears what depends on the system,
 * and it points the period type field at the chosen model's period entity.
 */
package kd.fi.pa.formplugin.execute;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public abstract class DefaultExecuteFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		// 分析体系
		BasedataEdit systemControl = this.getControl("analysis_system");
		// Only registered controls reach beforeF7Select, so a control missing here opens its
		// lookup with no filter.
		systemControl.addBeforeF7SelectListener(this);

		// 分析模型
		BasedataEdit analysisModelEdit = this.getControl("analysis_model");
		analysisModelEdit.addBeforeF7SelectListener(this);

		// 开始期间
		ItemClassEdit startPeriod = this.getControl("startperiod");
		startPeriod.addBeforeF7SelectListener(this);

		// 组织
		BasedataEdit orgEdit = this.getControl("org_field");
		orgEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		final String key = beforeF7SelectEvent.getProperty().getName();
		final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		final IDataModel model = this.getModel();
		// Either id may be null when nothing is chosen, so each case reads them only after its
		// subclass check passes.
		final Long analysisSystemId = (Long) model.getValue("analysis_system_id");
		final Long analysisModelId = (Long) model.getValue("analysis_model_id");

		switch (key) {
			case "analysis_system": {
				listFilterParameter.setFilter(PAExecutorHelper.getEnableFilter());
				break;
			}
			case "analysis_model": {
				// A failed check cancels the event, so the model list never opens without a valid
				// system.
				if (!this.verificationAnalysisSystem()) {
					beforeF7SelectEvent.setCancel(true);
					break;
				}
				// For example, system 100 shows only enabled models of system 100 that have a
				// created data table and pass the analysis period filter.
				final QFilter filter = new QFilter("analysis_system", "=", analysisSystemId)
						.and(AnalysisModelTable.tableCreatedQFilter())
						.and(PAExecutorHelper.getEnableFilter())
						.and(PARuleHelper.getAnalysisPeriodFilter());
				listFilterParameter.setFilter(filter);
				break;
			}
			case "startperiod": {
				if (!this.verificationAnalysisModel()) {
					beforeF7SelectEvent.setCancel(true);
					break;
				}
				// The period filter comes from the model's period dimension, so the model is
				// loaded from the cache first.
				final DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
						"pa_analysismodel");
				//设置期间下拉列表过滤条件
				QFilter periodTypeQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
				listFilterParameter.setFilter(periodTypeQFilter);
				break;
			}
			case "org_field": {
				final OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(getEntityNumber());
				// A user with rights on every org gets no filter and sees all orgs. Otherwise the
				// list is limited to the permitted org ids.
				if (!permOrgResult.hasAllOrgPerm()) {
					listFilterParameter.setFilter(new QFilter("id", "in", permOrgResult.getPermOrgs()));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Used for the org permission lookup in beforeF7Select.
	 */
	protected abstract String getEntityNumber();

	/**
	 * 验证分析体系，子类根据不同的条件实现验证
	 */
	protected abstract boolean verificationAnalysisSystem();

	/**
	 * 验证分析模型，子类根据不同的条件实现验证
	 */
	protected abstract boolean verificationAnalysisModel();

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		final String key = e.getProperty().getName();
		final IDataModel model = this.getModel();
		final IFormView view = this.getView();
		final Object newValue = e.getChangeSet()[0].getNewValue();

		switch (key) {
			case "analysis_system":
				// A model belongs to one system, so a new system invalidates the current model.
				model.setValue("analysis_model", null);
				break;
			case "analysis_model":
				// Clearing the model also clears the period type and start period, since both come
				// from the model.
				if(ObjectUtils.isEmpty(newValue)) {
					model.setValue("itemclasstypefield", null);
					model.setValue("startperiod", null);
					return;
				}

				long analysisModelId = ((DynamicObject) newValue).getLong("id");
				// The model stays selected here, but the period fields are not set up.
				if (!AnalysisModelTable.isTableCreated(analysisModelId)) {
					view.showTipNotification(ResManager.loadKDString("模型没有创建数据表，请重新选择。",
							"DefaultExecuteFormPlugin_0", "fi-pa-formplugin", new Object[0]));
					return;
				}
				final DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
				// When this returns true, the rest of the period setup is skipped.
				if (FormPluginUtil.processDateDim(this, analysisModelObj)) {
					return;
				}
				final String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
				final ItemClassTypeEdit selectDimTypeFields = this.getControl("itemclasstypefield");
				// The stored value and the property's item type and base entity list are all set
				// to the same base entity, so the start period lookup resolves against it.
				model.setValue("itemclasstypefield", baseEntityId);
				final ItemClassTypeProp prop = (ItemClassTypeProp) selectDimTypeFields.getProperty();
				final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
				prop.setItemType(mainEntityType);
				prop.setBaseEntityIds(Collections.singletonList(baseEntityId));
				break;
			default:
				break;
		}
	}
}
