// Host platform stand-in: the metadata of a toolbar item.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp {
}
