/* Stand-in for the host class kd.bos.form.control.AttachmentPanel: a panel of attachments. */
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
