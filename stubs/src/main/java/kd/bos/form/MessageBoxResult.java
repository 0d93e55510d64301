/* Stand-in for the host enum kd.bos.form.MessageBoxResult: the button a user answered a confirm box with. */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No
}
