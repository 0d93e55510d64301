/* Stand-in for the host class kd.bos.form.StyleCss: inline size of a shown form; this stand-in draws no forms, so the size is not kept. */
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
