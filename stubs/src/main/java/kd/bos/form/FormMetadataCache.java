// Host platform stand-in: the forms' metadata: an entity's list form bos_list, with its lookup (F7) list form bos_listf7.
package kd.bos.form;

import standin.Registry;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String entity) {
        FormConfig config = new FormConfig(entity, Registry.listPlugins(entity));
        config.setListFormId("bos_list");
        config.setF7ListFormId("bos_listf7");
        return config;
    }
}
