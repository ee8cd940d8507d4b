/*
 * Holds the settings of one export run and builds the relative paths and file names the export
 * writes into its package. The constructor reads the ISV and a current-time string once, so every
 * name built from the same context shares the same ISV and time suffix. Callers look up
 * replacement values by field number through the shared map.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.util.Map;

import kd.ai.gai.plugin.export.objects.DataUpdateMode;
import kd.ai.gai.plugin.export.objects.KBExportType;
import kd.ai.gai.plugin.export.objects.SQLType;
import kd.ai.gai.plugin.export.utils.DateUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.bos.dataentity.utils.StringUtils;

public class ExportContext {

    private final Map<String, Object> setValues;

    private final String version;

    private final String appName;

    private final DataUpdateMode updateMode;

    private final SQLType sqlType;

    private final KBExportType kbExportType;

    private final String isv;

    /**
     * Captured once at construction, so SQL and schema file names from one context share the same
     * suffix and can be grouped together.
     */
    private final String strTime;

    public ExportContext(String version, Map<String, Object> setValues, DataUpdateMode updateMode, SQLType type, KBExportType kbExportType) {
        this.version = version;
        this.setValues = setValues;
        // Fixed to "gai" and reused in the catalog file name, the local SQL file name and both
        // schema file names.
        this.appName = "gai";
        this.updateMode = updateMode;
        this.sqlType = type;
        this.kbExportType = kbExportType;
        this.isv = MetaUtils.getISV();
        this.strTime = DateUtils.getNowString();
    }

    public KBExportType getKBExportType() {
        return kbExportType;
    }

    public SQLType getTranslateSQLType() {
        return sqlType;
    }

    public DataUpdateMode getUpdateMode() {
        return updateMode;
    }

    /**
     * Returns null when the key is absent, and also when it is present but mapped to null.
     */
    public Object getReplaceValue(String key) {
        if (getReplaceValues().containsKey(key)) {
            return setValues.get(key);
        }
        return null;
    }

    public String getAppName() {
        return appName;
    }

    public Map<String, Object> getReplaceValues() {
        return setValues;
    }

    public boolean containsReplaceField(String fieldNumber) {
        return setValues.containsKey(fieldNumber);
    }

    public String getVersion() {
        return version;
    }

	public String getCatelogFile() {
		return appName + ".xml";
	}

	public String getXmlPath() {
        return getPreInsertPath() + "/xml";
	}

    public String getPreInsertPath() {
        return "preinsdata";
    }

    /**
     * With ISV I, version V and time T, prefix "p" and table "t" give "preinsdata/I_p_t_V_T.sql".
     * An empty or null prefix drops the "p_" segment, and an empty table name throws.
     */
    public String getKSqlFileName(String prefix, String tableName) {
		if (StringUtils.isEmpty(tableName))
			throw new IllegalArgumentException("tableName is empty");
		if (StringUtils.isEmpty(prefix))
			return getPreInsertPath() + "/" + isv + "_" + tableName + "_" + version + "_" + strTime + ".sql";
		return getPreInsertPath() + "/" + isv + "_" + prefix + "_" + tableName + "_" + version + "_" + strTime + ".sql";
	}

    public String getXmlFileName(String xml) {
        return getXmlPath() + "/" + xml;
    }

    public String getLocalSqlFileName() {
        // The SQL type's text is lowercased and its spaces become underscores, so a type printing
        // as "A B" yields "I_gai_a_b_V_T.sql".
        return isv + "_" + appName + "_" + this.getTranslateSQLType().toString().toLowerCase().replace(' ', '_') + "_" + version + "_" + strTime + ".sql";
    }

    public String getKBSchemaFile() {
		// No separator sits between the literal and the version, so version V gives
		// "dbschema/I_gai_kb_schemaV_T.sql".
		return "dbschema/" + isv + "_" + appName + "_kb_schema" + version + "_" + strTime + ".sql";
    }
    
    public String getSchemaFile() {
		// Follows the same pattern as the knowledge-base schema name but without "_kb".
		return "dbschema/" + isv + "_" + appName + "_schema" + version + "_" + strTime + ".sql";
    }

}
