// Host platform stand-in: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(ILocaleString title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options);

    /** A confirmation with a title and a detail message. */
    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    /** Shows the attachment a parameter map names (name, url, ...) in the browser's preview. */
    default void previewAttachment(java.util.Map<String, Object> params) {
    }

    void close();

    void returnDataToParent(Object data);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    /** The client actions queued on this view in the request. */
    java.util.List<Object> getActionResult();

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void openUrl(String url);

    void download(String url);

    void showLoading(ILocaleString message);

    void hideLoading();

    void addClientCallBack(String name, int milliseconds);

    default void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    void updateControlMetadata(String key, Map<String, Object> metadata);

    <T> T getService(Class<T> type);

    void addService(Class<?> type, Object service);

    /** Asks the host to add the plug-ins' custom controls (loadCustomControlMetas) to these containers. */
    default void addCustomControls(String... keys) {
    }

    /** Registers controls built at run time so that they are found by key. */
    default void createControlIndex(java.util.List<Control> controls) {
    }
}
