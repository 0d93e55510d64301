/*
 * Guards and links the filter fields of an income report form. Before a query runs, verifyQuery
 * checks that the required filters hold values and that the chosen analysis model has a data
 * table. propertyChanged keeps the income definition, analysis model and analysis system
 * consistent: it fills parent fields from a chosen child and clears children that belong to a
 * different parent. beforeF7Select reads these same fields from the form model to narrow the
 * selection lists for the model, income and period fields. It runs only after registerListener has
 * hooked those controls up.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PaIncomeReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
   public static final String ANALYSISMODEL = "analysismodel";
   public static final String FI_PA_FORMPLUGIN = "fi-pa-formplugin";
   public static final String ANALYSIS_SYSTEM = "analysis_system";
   /**
    * Maps filter property names to localized labels. Only these three names count as required
    * filters in verifyQuery, and their labels fill the missing-filter tip.
    */
   private static Map<String, String> numberMapName = new HashMap(5);
   protected static final String PERIOD = "period";
   public static final String INCOME = "income";

   public PaIncomeReportPlugin() {
   }

   static {
      numberMapName.put("income", ResManager.loadKDString("报表定义", "PaIncomeReportPlugin_0", "fi-pa-formplugin", new Object[0]));
      numberMapName.put("org", ResManager.loadKDString("组织", "PaIncomeReportPlugin_1", "fi-pa-formplugin", new Object[0]));
      numberMapName.put("period", ResManager.loadKDString("期间", "PaIncomeReportPlugin_2", "fi-pa-formplugin", new Object[0]));
   }

   /**
    * Returns false with a tip, which blocks the query, on the first failed check. It returns true
    * only when the filter list is non-empty, none of income, org or period is null, and the
    * analysis model has a tablenumber.
    */
   public boolean verifyQuery(ReportQueryParam queryParam) {
      List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
      if (CollectionUtils.isEmpty(filterItems)) {
         this.getView().showTipNotification(ResManager.loadKDString("请先进行查询操作。", "PaIncomeReportPlugin_3", "fi-pa-formplugin", new Object[0]));
         return false;
      } else {
         // Filter items with a null value are mapped to their labels. Items not in numberMapName
         // map to null and are dropped, so an empty optional filter never blocks the query.
         List<String> collect = (List)filterItems.stream().filter((p) -> {
            return p.getValue() == null;
         }).map((p) -> {
            return numberMapName.get(p.getPropName());
         }).filter(Objects::nonNull).collect(Collectors.toList());
         if (CollectionUtils.isEmpty(collect)) {
            // Reached only when every required filter is set; assumes the analysismodel filter
            // item exists, and asks the user to choose a model when it holds no value.
            DynamicObject dynamicObject = (DynamicObject)queryParam.getFilter().getFilterItem("analysismodel").getValue();
            if (dynamicObject == null) {
               this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择过滤条件：%s。", "PaIncomeReportPlugin_5", "fi-pa-formplugin", new Object[0]), ResManager.loadKDString("分析模型", "PaIncomeReportPlugin_6", "fi-pa-formplugin", new Object[0])));
               return false;
            }
            if (StringUtils.isEmpty(dynamicObject.getString("tablenumber"))) {
               this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "PaIncomeReportPlugin_4", "fi-pa-formplugin", new Object[0]));
               return false;
            } else {
               return true;
            }
         } else {
            // For example, with income and period both empty, the two labels are joined with a
            // comma into a single tip.
            String join = StringUtils.join(collect, ",");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择过滤条件：%s。", "PaIncomeReportPlugin_5", "fi-pa-formplugin", new Object[0]), join));
            return false;
         }
      }
   }

   public void propertyChanged(PropertyChangedArgs e) {
      String name = e.getProperty().getName();
      // Only the first change set entry is read, so newValue is the value of the first changed
      // row.
      Object newValue = e.getChangeSet()[0].getNewValue();
      switch(name) {
      case "periodtype":
         this.getModel().setValue("period", (Object)null);
         break;
      case "income":
         if (newValue != null) {
            // Picking an income definition copies its analysis system id and analysis model id
            // into those fields, so the parents follow the chosen child.
            this.getModel().setValue("analysis_system", ((DynamicObject)newValue).getLong("analysis_system_id"));
            this.getModel().setValue("analysismodel", ((DynamicObject)newValue).getLong("analysismodel_id"));
         }
         break;
      case "analysismodel":
         if (newValue != null) {
            this.getModel().setValue("analysis_system", ((DynamicObject)newValue).getLong("analysis_system_id"));
         }

         // Clears income when its own analysis model differs from the new one. For example, with
         // income on model 7 and model 9 chosen, needToChange compares 9 with 7 and returns true.
         if (newValue != null && this.needToChange((DynamicObject)newValue, "income", "analysismodel")) {
            this.getModel().setValue("income", (Object)null);
         }
         break;
      case "analysis_system":
         // A new analysis system clears the model and the income when either points to another
         // system. A null new value skips both checks and leaves the children as they are.
         if (newValue != null && this.needToChange((DynamicObject)newValue, "analysismodel", "analysis_system")) {
            this.getModel().setValue("analysismodel", (Object)null);
         }

         if (newValue != null && this.needToChange((DynamicObject)newValue, "income", "analysis_system")) {
            this.getModel().setValue("income", (Object)null);
         }
      }

   }

   /**
    * Reads the reference held in field bs and compares the id of its bsEntity reference with the
    * new value's id. It returns true when they differ, and false when bs is empty or the ids
    * match.
    */
   private boolean needToChange(@NotNull DynamicObject newValue, @NotNull String bs, @NotNull String bsEntity) {
      DynamicObject value = (DynamicObject)this.getModel().getValue(bs);
      if (value == null) {
         return false;
      } else {
         DynamicObject bsEntityObject = value.getDynamicObject(bsEntity);
         long id = bsEntityObject.getLong("id");
         return newValue.getLong("id") != id;
      }
   }

   /**
    * Registers this plugin on the three base data controls, so beforeF7Select runs before each of
    * their lists opens.
    */
   public void registerListener(EventObject e) {
      super.registerListener(e);
      BasedataEdit adminorgEdit = (BasedataEdit)this.getView().getControl("analysismodel");
      adminorgEdit.addBeforeF7SelectListener(this);
      BasedataEdit income = (BasedataEdit)this.getView().getControl("income");
      income.addBeforeF7SelectListener(this);
      BasedataEdit period = (BasedataEdit)this.getView().getControl("period");
      period.addBeforeF7SelectListener(this);
   }

   /**
    * Dispatches by field key; any other field gets no extra filter.
    */
   public void beforeF7Select(BeforeF7SelectEvent evt) {
      String fieldKey = evt.getProperty().getName();
      switch(fieldKey) {
      case "analysismodel":
         this.selectAnalysismodel(evt, "analysis_system");
         break;
      case "income":
         this.selectIncome(evt);
         break;
      case "period":
         this.mustSelectAnalysismodel(evt);
      }

   }

   /**
    * Restricts the period list to rows whose periodtype equals the primary key of the selected
    * period type. With no period type chosen, the list stays unfiltered.
    */
   private void mustSelectAnalysismodel(BeforeF7SelectEvent evt) {
      DynamicObject model = (DynamicObject)this.getModel().getValue("periodtype");
      if (model != null) {
         ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
         showParameter.getListFilterParameter().setFilter(new QFilter("periodtype", "=", model.getPkValue()));
      }

   }

   /**
    * Limits the list to rows whose filterName field equals the chosen analysis system id. Nothing
    * is filtered when no system is set.
    */
   private void selectAnalysismodel(BeforeF7SelectEvent evt, String filterName) {
      DynamicObject model = (DynamicObject)this.getModel().getValue("analysis_system");
      if (model != null) {
         long id = model.getLong("id");
         ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
         showParameter.getListFilterParameter().setFilter(new QFilter(filterName, "=", id));
      }

   }

   private void selectIncome(BeforeF7SelectEvent evt) {
      DynamicObject analysisSystem = (DynamicObject)this.getModel().getValue("analysis_system");
      DynamicObject analysismodel = (DynamicObject)this.getModel().getValue("analysismodel");
      QFilter q = null;
      if (analysisSystem != null) {
         q = new QFilter("analysis_system", "=", analysisSystem.getLong("id"));
      }

      // When both are set, this filter replaces the system filter, so only the model constrains
      // the list. With neither set, a null filter is applied.
      if (analysismodel != null) {
         q = new QFilter("analysismodel", "=", analysismodel.getLong("id"));
      }

      ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
      showParameter.getListFilterParameter().setFilter(q);
   }
}
