/* Stand-in for the host class kd.bos.metadata.entity.commonfield.ComboItem: an item of a combo field (its order, caption and stored value). */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final int seq;
    private final LocaleString caption;
    private final String value;

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }
}
