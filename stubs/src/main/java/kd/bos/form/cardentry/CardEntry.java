/* Stand-in for the host class kd.bos.form.cardentry.CardEntry: an entry shown as cards. */
package kd.bos.form.cardentry;

public class CardEntry extends kd.bos.form.control.EntryGrid {
}
