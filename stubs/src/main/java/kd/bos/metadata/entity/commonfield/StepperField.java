// Host platform stand-in: the designer metadata of a stepper (number with +/- buttons) field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class StepperField extends Field<StepperField> {
    private int scale;
    private int stepperStyle;
    private String dataScope;
    private BigDecimal stepValue;
    private int stepperValueType;

    @Override
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public int getStepperStyle() { return stepperStyle; }
    public void setStepperStyle(int stepperStyle) { this.stepperStyle = stepperStyle; }
    public String getDataScope() { return dataScope; }
    public void setDataScope(String dataScope) { this.dataScope = dataScope; }
    public BigDecimal getStepValue() { return stepValue; }
    public void setStepValue(BigDecimal stepValue) { this.stepValue = stepValue; }
    public int getStepperValueType() { return stepperValueType; }
    public void setStepperValueType(int stepperValueType) { this.stepperValueType = stepperValueType; }
}
