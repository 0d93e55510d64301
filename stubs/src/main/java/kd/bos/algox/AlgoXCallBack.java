/* Stand-in for the host interface kd.bos.algox.AlgoXCallBack: told how an asynchronously committed job ended. */
package kd.bos.algox;

public interface AlgoXCallBack {

    void onFinished();

    void onFailed(Exception e);
}
