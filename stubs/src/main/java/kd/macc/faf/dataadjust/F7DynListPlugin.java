/*
 * Stand-in for the other application's list plug-in kd.macc.faf.dataadjust.F7DynListPlugin, which the adjustment bill
 * adds to the lookup list of the model's summary rows. The code only names it; the stand-in list already shows the rows
 * of the entity it is given, with the bill's filters, so this plug-in adds nothing to it.
 */
package kd.macc.faf.dataadjust;

import kd.bos.list.plugin.AbstractListPlugin;

public class F7DynListPlugin extends AbstractListPlugin {
}
