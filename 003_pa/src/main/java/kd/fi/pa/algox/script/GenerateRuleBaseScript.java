/*
 * Base for generate-rule scripts. The caller injects the job session, sender inputs, data source
 * inputs and filter values through setters, and the subclass's generate builds the output DataSetX
 * from them. The getters turn those inputs into data sets and create function proxies, each built
 * from the same script text. setSenderInput must run before getModelDataSetX or
 * getResultRowMetaBuilder, because it also derives modelRowMeta from the first input.
 */
package kd.fi.pa.algox.script;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 取数规则GenerateRule脚本基类
 */
@SdkPublic
public abstract class GenerateRuleBaseScript {
    protected JobSession jobSession;
    protected Input[] senderInput;
    protected RowMeta modelRowMeta;

    protected Map<String, Input> dataSourceInputMap;

    /**
     * orgIds, startPeriod, startDate and endDate are only stored here, for generate to read
     * through the getters.
     */
    private Long[] orgIds;
    private Long startPeriod;
    private Date startDate;
    private Date endDate;
    /**
     * -1 means no cap. Any value of 0 or above limits the model data through top.
     */
    private int limitNum = -1;
    private String script;

    //region generate
    public abstract DataSetX generate();
    //endregion

    //region get
    public DataSetX getModelDataSetX() {
        DataSetX dataSetX = jobSession.fromInput(this.senderInput);
        // Example: limitNum 100 returns dataSetX.top(100), while the default -1 returns the whole
        // set.
        return (this.limitNum >= 0) ? dataSetX.top(limitNum) : dataSetX;
    }

    public DataSetX getDataSourceDataX(String tableName) {
        // Returns null for a table name with no entry in the map, and setDataSourceInputMap must
        // have been called first.
        Input input = dataSourceInputMap.get(tableName);
        return (null != input) ? jobSession.fromInput(input) : null;
    }

    public DataSet getDataSourceDataSet(String tableName) {
        Input input = dataSourceInputMap.get(tableName);
        // Builds a DataSet through an Algo named after the table plus "_algo", not through the job
        // session.
        return (null != input) ? Algo.create(tableName + "_algo").createDataSet(new Input[]{input}) : null;
    }

    public PARowMetaBuilder getResultRowMetaBuilder() {
        // Each call makes a new builder over the model meta, so addFields or delFields on it does
        // not affect other callers.
        return new PARowMetaBuilder(modelRowMeta);
    }

    public FlatMapFunctionProxy getFlatMapFunctionProxy() {
        // The proxy carries only the script text, and its function name stays "func" unless set on
        // the proxy.
        return new FlatMapFunctionProxy(this.script);
    }

    public MapFunctionProxy getMapFunctionProxy() {
        return new MapFunctionProxy(this.script);
    }

    public GroupReduceFunctionProxy getGroupReduceFunctionProxy() {
        return new GroupReduceFunctionProxy(this.script);
    }
    //endregion

    //region set
    public JobSession getJobSession() {
        return jobSession;
    }

    public void setJobSession(JobSession jobSession) {
        this.jobSession = jobSession;
    }

    public void setSenderInput(Input[] senderInput) {
        this.senderInput = senderInput;
        // Only the first input's meta is kept, and an empty array throws
        // ArrayIndexOutOfBoundsException here.
        modelRowMeta = senderInput[0].getRowMeta();
    }

    public void setDataSourceInputMap(Map<String, Input> dataSourceInputMap) {
        this.dataSourceInputMap = dataSourceInputMap;
    }

    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getLimitNum() {
        return limitNum;
    }


    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
    //endregion
}
