/*
 * Loads a generate rule record by id from the "pa_generaterule" cache, plus its analysis model
 * from "pa_analysismodel", and copies the header values, the "entryentity" collection and the
 * script text into a new GenerateRule. Unlike DerivationRule, nothing is derived after loading;
 * the other members are plain accessors.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成规则模型类
 *
 */
public class GenerateRule extends AbstractRule {


    private static final long serialVersionUID = -5194768366015503730L;

    private static final Log logger = LogFactory.getLog(GenerateRule.class);

    private Long id;

    private String number;

    private String name;

    private DynamicObject analysisModel;

    /**
     * Wrapper Boolean taken from the record's "crossorg" flag, so callers that unbox it should
     * allow for null when it is set by hand.
     */
    private Boolean crossOrg;

    /**
     * Filter text read from the "modelfilter_tag" field.
     */
    private String modelFilter;

    /**
     * Rows of the record's "entryentity" collection, kept as the loaded DynamicObjectCollection.
     */
    private DynamicObjectCollection dataSourceEntry;

    /**
     * Script text read from the "script_context_tag" field.
     */
    private String scriptContext;


    @Override
    public IRule createModel(Long id) {

        GenerateRule rule = new GenerateRule();

        DynamicObject genRule = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_generaterule");

        long analysisModelId = genRule.getLong("analysismodel_id");

        DynamicObject analysisModelDy =  BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");

        rule.setId(id);
        rule.setNumber(genRule.getString("number"));
        rule.setName(genRule.getString("name"));
        rule.setAnalysisModel(analysisModelDy);
        rule.setCrossOrg(genRule.getBoolean("crossorg"));
        rule.setModelFilter(genRule.getString("modelfilter_tag"));
        rule.setDataSourceEntry(genRule.getDynamicObjectCollection("entryentity"));
        rule.setScriptContext(genRule.getString("script_context_tag"));

        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public Boolean getCrossOrg() {
        return crossOrg;
    }

    public void setCrossOrg(Boolean crossOrg) {
        this.crossOrg = crossOrg;
    }

    public String getModelFilter() {
        return modelFilter;
    }

    public void setModelFilter(String modelFilter) {
        this.modelFilter = modelFilter;
    }


    public DynamicObjectCollection getDataSourceEntry() {
        return dataSourceEntry;
    }

    public void setDataSourceEntry(DynamicObjectCollection dataSourceEntry) {
        this.dataSourceEntry = dataSourceEntry;
    }

    public String getScriptContext() {
        return scriptContext;
    }

    public void setScriptContext(String scriptContext) {
        this.scriptContext = scriptContext;
    }
}
