/* Stand-in for the host interface kd.bos.form.IClientViewProxy: calls a plug-in makes on client-side controls (recorded). */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void preInvokeControlMethod(String key, String methodName, Object... args);
}
