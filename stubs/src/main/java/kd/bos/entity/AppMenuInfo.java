// Host platform stand-in: a menu of an app: its id, the form it opens and the form's parameters (JSON).
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;
    private final String formId;
    private final String params;

    public AppMenuInfo(String id, String formId, String params) {
        this.id = id;
        this.formId = formId;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public String getParams() {
        return params;
    }
}
