/* Stand-in for the host class kd.bos.portal.pluginnew.GridCardPlugin: the base of home-page card plug-ins (a plain form plug-in). */
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GridCardPlugin extends AbstractFormPlugin {
}
