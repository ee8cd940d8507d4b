/*
 * Opens the form named by a chat annotation in a new main tab of the given view. A bill show
 * parameter is used when the annotation carries a primary key, so that the specific record is
 * shown.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

import org.apache.commons.lang3.StringUtils;

/**
 * 对话中的标注。
 */
public class AnnotationService {
    /**
     * 在新页签中打开标注的表单：有主键时打开该单据。
     */
    public static void showFormByAnnotation(IFormView view, FormAnnotation annotation) {
        FormShowParameter parameter;
        // A null or empty pkId opens the form itself rather than a specific record.
        if (StringUtils.isNotEmpty(annotation.getPkId())) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(annotation.getPkId());
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(annotation.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
