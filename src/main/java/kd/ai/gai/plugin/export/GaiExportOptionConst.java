/*
 * Holds the string keys shared by the export-option bill and list plugins: toolbar item keys, the
 * form ids opened as pickers, header field keys, and the options entry with its field-list column.
 */
package kd.ai.gai.plugin.export;

public class GaiExportOptionConst{
    public final static String BAR_IMPORTENTITY = "tblimport";
    public final static String BAR_IMPORTTABLE = "tblimport2";
    public final static String BDID_METADATA = "bos_formmeta";
    public final static String BDID_TABLE = "gai_exportbytable";
    public final static String FIELD_TABLENAME = "tablename";
    public final static String FIELD_FOREIGNKEY = "foreignkey";
    public final static String FIELD_LLMFIELDS = "llmfields";
    public final static String ENTRY_FIELDNAMES = "fieldnames";
    public final static String ENTRY_EXPORTOPTIONS = "gai_export_options_entry";
    public final static String PANEL_ENTRY = "advconap";
}
