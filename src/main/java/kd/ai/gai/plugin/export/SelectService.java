/*
 * Callback with a key and the ids chosen for it.
 */
package kd.ai.gai.plugin.export;

public interface SelectService {

    public void onSelected(String key, Object[] ids);
}
