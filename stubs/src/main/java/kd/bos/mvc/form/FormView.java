// Host platform stand-in: an open form: its plug-ins, model, controls and page cache. It fires the
// plug-in events in the host's order (values set in afterCreateNewData fire no propertyChanged)
// and tells the runner (standin.Screen) what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import standin.Controls;
import standin.FormModel;
import standin.Input;
import standin.Operations;
import standin.Pages;
import standin.Registry;
import standin.Screen;

public class FormView extends kd.bos.mvc.base.BaseView {
    protected FormShowParameter parameter;
    protected FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final java.util.Set<String> indexed = new java.util.HashSet<>();
    private final java.util.Set<String> disabled = new java.util.HashSet<>();
    private final Map<String, Map<String, Object>> metadata = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final java.util.List<Object> actions = new java.util.ArrayList<>();
    private IPageCache pageCache;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private Consumer<Object> closedHandler;

    /** Sets the view up for a show parameter; Pages.open calls it before open(). */
    public void init(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new FormModel(this, getEntityId());
        for (String className : pluginClasses()) {
            IFormPlugin plugin = (IFormPlugin) Registry.create(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model = new FormModel(this, typeArgs.getNewEntityType());
        }
    }

    protected List<String> pluginClasses() {
        return Registry.formPlugins(getFormId());
    }

    /** Fires the opening events; false when a plug-in cancelled the opening. */
    public boolean open() {
        fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(pre));
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                Screen.say("  提示: " + pre.getCancelMessage());
            }
            return false;
        }
        createData();
        bind();
        return true;
    }

    /** Binds the page to its data (beforeBindData, afterBindData), then its controls show it. */
    public void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        for (Control c : new ArrayList<>(controls.values())) {
            c.bindData();
        }
    }

    protected void createData() {
        BizDataEventArgs args = new BizDataEventArgs(this);
        fire(p -> p.createNewData(args));
        if (args.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) args.getDataEntity());
        } else {
            model.createNewData();
        }
        EventObject e = new EventObject(this);
        model.beginInit();
        fire(p -> p.afterCreateNewData(e));
        model.endInit();
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    /** The plug-in of this view with the class name, or a new one bound to this view. */
    public IFormPlugin plugin(String className) {
        for (IFormPlugin p : plugins) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        IFormPlugin p = (IFormPlugin) Registry.create(className);
        p.setView(this);
        return p;
    }

    public String label() {
        return getFormId();
    }

    public void shown(String key, Object value) {
        Screen.state(getPageId() + "|" + key, "  " + label() + "." + key + " = " + Screen.format(value));
    }

    public void say(String line) {
        Screen.say("  " + line);
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    // ---------------------------------------------------------------- identity

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public String getEntityId() {
        return getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            if (c != null) {
                c.setView(this);
            } else {
                c = Controls.create(this, key);
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The user typed a value into a field (of an entry row; a large text keeps it in its tag field too), or into a control that holds its own input. */
    public void input(String key, Object value, int row) {
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        if (prop == null && getControl(key) instanceof Input) {
            ((Input) getControl(key)).input(value);
            return;
        }
        if (row >= 0 && prop != null && prop.getParent() != model.getDataEntityType()) {
            model.setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(this, key, value);
        fire(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
            if (getControl(key) instanceof kd.bos.form.field.LargeTextOtherEdit) {
                model.setValue(key + "_tag", value, row);
            }
        }
    }

    /** The controls made so far. */
    public java.util.Collection<Control> controls() {
        return new ArrayList<>(controls.values());
    }

    /** Controls made at run time: found by key until the request ends. */
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            controls.put(c.getKey(), c);
            indexed.add(c.getKey());
        }
    }

    /** The end of a request: the controls indexed in it and the client actions collected in it go (the next request asks onGetControl again). */
    public void endRequest() {
        for (String key : indexed) {
            controls.remove(key);
        }
        indexed.clear();
        actions.clear();
    }

    // ---------------------------------------------------------------- what the user sees

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            shown(key + ".visible", visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            shown(key + ".enable", enable);
            if (Boolean.FALSE.equals(enable)) {
                disabled.add(key);
            } else {
                disabled.remove(key);
            }
        }
    }

    /** False when a plug-in disabled the control. */
    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            shown(key + "[" + row + "].enable", enable);
        }
    }

    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        shown("status", status);
    }

    public void setFormTitle(ILocaleString title) {
        shown("title", title);
    }

    public void showTipNotification(String message) {
        say("提示: " + message);
    }

    /**
     * The duration is ignored in this stub, whereas the host keeps the tip on screen for that
     * long.
     */
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    public void showSuccessNotification(String message) {
        say("成功: " + message);
    }

    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    public void showErrorNotification(String message) {
        say("错误: " + message);
    }

    public void showMessage(String message) {
        say("消息: " + message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        say("消息: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    public void showErrMessage(String message, String title) {
        say("错误: " + title + " " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, ConfirmTypes.Default, null, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener, null);
    }

    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(title + "：" + message, options, types, listener, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, types, listener, null);
    }

    /**
     * Button names are ignored in this stub, whereas the host uses them as the captions of the
     * dialog's buttons.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        Pages.confirming(listener == null ? null : this);
        say("确认" + (listener == null ? "" : " [" + listener.getCallBackId() + "]") + " (" + options + "): " + message);
    }

    /** The user answered the confirmation shown last. */
    public void answer(MessageBoxResult result, String value) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, value);
        if (listener.getClassName() != null) {
            plugin(listener.getClassName()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    public void openUrl(String url) {
        say("打开网址: " + url);
    }

    public void download(String url) {
        say("下载: " + url);
    }

    public void showLoading(ILocaleString message) {
        say("加载中: " + message);
    }

    /**
     * Does nothing in this stub, whereas the host's view removes the loading mask that showLoading
     * put up.
     */
    public void hideLoading() {
    }

    /**
     * The milliseconds argument is ignored in this stub, whereas the host has the client call back
     * only after that delay.
     */
    public void addClientCallBack(String name, int milliseconds) {
        Pages.clientCallBack(this, name);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadata(key).putAll(metadata);
        shown(key + ".metadata", com.alibaba.fastjson.JSON.toJSONString(metadata));
    }

    /** The metadata a plug-in set on a control. */
    public Map<String, Object> metadata(String key) {
        return metadata.computeIfAbsent(key, k -> new HashMap<>());
    }

    /** Shows the whole form anew: the data is bound again (beforeBindData, afterBindData). */
    public void updateView() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /**
     * Empty in this stub, so a single control is never redrawn, whereas the host's view sends that
     * control's current value to the client.
     */
    public void updateView(String key) {
    }

    /**
     * Empty in this stub, so one entry row's cell is never redrawn, whereas the host sends that
     * row's value of the field to the client.
     */
    public void updateView(String key, int row) {
    }

    /**
     * Empty in this stub, whereas the host sends the given view's pending client actions out with
     * the current response.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * Empty in this stub, whereas the host stores the show parameter again so later requests of
     * the page see its changes.
     */
    public void cacheFormShowParameter() {
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        Object s = services.get(type);
        if (s == null && type == IPageCache.class) {
            s = pageCache;
        }
        if (s == null && type == IClientViewProxy.class) {
            s = new IClientViewProxy() {
                @Override
                public void addAction(String action, Object params) {
                    Map<String, Object> a = new HashMap<>();
                    a.put("a", action);
                    a.put("p", java.util.Collections.singletonList(params));
                    actions.add(a);
                    say("客户端动作: " + action + " " + com.alibaba.fastjson.JSON.toJSONString(params));
                }

                @Override
                public void setEntryProperty(String key, String property, Object value) {
                    shown(key + "." + property, value);
                }

                @Override
                public Object getViewState(String key) {
                    Control c = controls.get(key);
                    Object data = c instanceof kd.bos.ext.form.control.CustomControl ? ((kd.bos.ext.form.control.CustomControl) c).getData() : null;
                    return data == null ? null : com.alibaba.fastjson.JSON.parse(com.alibaba.fastjson.JSON.toJSONString(data));
                }
            };
        }
        if (s == null && type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            s = new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        return (T) s;
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
        if (type == IPageCache.class) {
            pageCache = (IPageCache) service;
        }
    }

    // ---------------------------------------------------------------- other pages

    /** Opens a form; one shown in a container of this form replaces the form shown there before. */
    public void showForm(FormShowParameter p) {
        String target = p.getOpenStyle().getShowType() == ShowType.InContainer ? p.getOpenStyle().getTargetKey() : null;
        if (target != null) {
            for (FormView v : Pages.children(this)) {
                if (target.equals(v.getFormShowParameter().getOpenStyle().getTargetKey())) {
                    v.close();
                }
            }
        }
        Pages.open(p, this);
    }

    @Override
    public void previewAttachment(Map<String, Object> params) {
        say("预览附件 " + com.alibaba.fastjson.JSON.toJSONString(params));
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return Pages.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Pages.get(pageId);
    }

    public java.util.List<Object> getActionResult() {
        return actions;
    }

    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    /** What the host does with the data returned when this form closes (a lookup list filling a field). */
    public void setClosedHandler(Consumer<Object> closedHandler) {
        this.closedHandler = closedHandler;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        say(label() + " 返回: " + Screen.format(data instanceof String || data == null ? data : com.alibaba.fastjson.JSON.toJSONString(data)));
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        Pages.closed(this);
        say("关闭 " + label());
        EventObject e = new EventObject(this);
        fire(IFormPlugin::destory);
        fire(p -> p.pageRelease(e));
        if (parent != null && !parent.closed && parameter.getCloseCallBack() != null) {
            String className = parameter.getCloseCallBack().getClassName();
            if (isPlugin(className)) {
                ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
                parent.plugin(className).closedCallBack(closedEvent);
            } else {
                // a callback class that is not a plug-in hears it with the parent's controller as the source
                ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(new FormController(parent), parameter.getCloseCallBack().getActionId(), returnData);
                ((kd.bos.form.ICloseCallBack) Registry.create(className)).closedCallBack(closedEvent);
            }
        }
        if (parent != null && !parent.closed && closedHandler != null) {
            closedHandler.accept(returnData);
        }
    }

    private static boolean isPlugin(String className) {
        try {
            return IFormPlugin.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("不能创建 " + className + ": " + e, e);
        }
    }

    // ---------------------------------------------------------------- operations

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }
}
