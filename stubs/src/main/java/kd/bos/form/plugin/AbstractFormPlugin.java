// Host platform stand-in: the base of form plug-ins: its view, model, page cache and controls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            c.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            ((Toolbar) c).addItemClickListener(this);
        }
    }

    public String getPluginName() {
        return getClass().getName();
    }

    /** A form shown by this one closed (also the method of ICloseCallBack, which plug-ins may implement). */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
    }
}
