// Host platform stand-in: a vector icon control; it takes click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ISuportClick;

public class Vector extends Control implements ISuportClick {
}
