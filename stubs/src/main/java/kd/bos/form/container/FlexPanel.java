// Host platform stand-in: a flex panel; it takes click listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.ISuportClick;

public class FlexPanel extends Container implements ISuportClick {
}
