/* Stand-in for the host interface kd.bos.algo.JoinDataSet: a join of two data sets being set up; on adds
 * a pair of equal fields, select picks the result fields, finish runs the join. */
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
