/* Stand-in for the host class kd.bos.algox.JobSession: collects a graph of AlgoX data sets and their
 * outputs; commit runs it in the calling thread. All data sets feeding outputs are computed (inputs read)
 * before any output writes, so a job never reads its own writes. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.host.AlgoSupport;

public class JobSession {

    private final String name;
    private final String id;
    private final List<DataSetX> outputSets = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();

    JobSession(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /** The rows of all inputs, one after the other, laid out by the first input's meta; read at commit. */
    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, inputs[0].getRowMeta(), () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                for (Row row : input.read()) {
                    Object[] values = ((AbstractRow) row).values();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = AlgoSupport.toType(inputs[0].getRowMeta().getDataType(i), values[i]);
                    }
                    rows.add(values);
                }
            }
            return rows;
        });
    }

    void addOutput(DataSetX dataSet, Output output) {
        outputSets.add(dataSet);
        outputs.add(output);
    }

    /** Runs the job and waits for it; the timeout does not apply to the in-process run. */
    public void commit(long timeout, TimeUnit unit) {
        List<List<Object[]>> results = new ArrayList<>();
        for (DataSetX dataSet : outputSets) {
            results.add(dataSet.rows());
        }
        for (int i = 0; i < outputs.size(); i++) {
            outputs.get(i).write(outputSets.get(i).getRowMeta(), results.get(i));
        }
        outputSets.clear();
        outputs.clear();
    }

    /** Runs the job in the calling thread, then tells the callback how it ended; returns the job id. */
    public String asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        try {
            commit(timeout, unit);
        } catch (Exception e) {
            callBack.onFailed(e);
            return id;
        }
        callBack.onFinished();
        return id;
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
