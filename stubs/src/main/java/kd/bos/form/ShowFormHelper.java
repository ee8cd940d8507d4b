// Host platform stand-in: builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** An entity's list opened as a lookup (F7): the rows picked there return to the caller. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.setShowApproved(isShowApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** An entity's list opened to browse (no lookup), in a new tab. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }
}
