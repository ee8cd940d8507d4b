// Host platform stand-in: a list plug-in: the list's events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void beforePackageData(BeforePackageDataEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    default void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    default void beforeExportFile(kd.bos.form.events.BeforeExportFileEvent e) {
    }

    default void afterExportFile(kd.bos.form.events.ExportFileEvent e) {
    }
}
