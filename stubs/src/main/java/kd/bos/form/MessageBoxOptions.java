/* Stand-in for the host enum kd.bos.form.MessageBoxOptions: the buttons of a confirm box. */
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel
}
