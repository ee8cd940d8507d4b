// Host platform stand-in: the editor of a date range; its start and end dates are the fields KEY_startdate and KEY_enddate.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}
