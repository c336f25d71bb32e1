/*
 * Stand-in for the HR base layer's list plug-in base. Here it adds nothing to the host's list
 * plug-in base.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
