// ER graph engine stand-in (the maker's other product): the primary-key temp table of a graphize
// scheme's main entity, a table in the store holding the keys of the rows graphized.
package kd.ai.ergraph.utils;

import standin.Store;

public class PKTempTableUtils {
    public static String genTableName(long schemaId) {
        return "tk_eg_pk_" + schemaId + "_" + Store.nextId();
    }

    /** Creates the table; false when it cannot be created. */
    public static boolean createTable(String tableName) {
        try {
            Store.update("CREATE TABLE " + tableName + " (fpkid VARCHAR PRIMARY KEY)");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static void dropTable(String tableName) {
        Store.update("DROP TABLE IF EXISTS " + tableName);
    }
}
