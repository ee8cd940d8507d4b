// Host platform stand-in: the operation column of a grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
