/* Stand-in for the host interface kd.bos.mservice.form.FormService: the form service; releasing a page closes it without its events. */
package kd.bos.mservice.form;

public interface FormService {

    void releaseRootPage(String pageId, boolean includeChildren);
}
