/* Stand-in for the host enum kd.bos.form.ConfirmTypes: what a confirm box is about. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail, Success
}
