// Host platform stand-in: a stepper field's property (a decimal).
package kd.bos.entity.property;

public class StepperProp extends DecimalProp {
}
