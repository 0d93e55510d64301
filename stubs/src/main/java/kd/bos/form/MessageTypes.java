/* Stand-in for the host enum kd.bos.form.MessageTypes: kinds of message box. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Delete, Save
}
