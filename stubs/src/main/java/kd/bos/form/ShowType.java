/* Stand-in for the host enum kd.bos.form.ShowType: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, NonModal, Floating, InCurrentForm, NewTabPage
}
