// Host platform stand-in: hears a list grid create its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
