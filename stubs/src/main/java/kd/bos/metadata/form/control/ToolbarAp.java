// Host platform stand-in: the metadata of a toolbar and its items.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ToolbarAp extends ControlAp {
}
