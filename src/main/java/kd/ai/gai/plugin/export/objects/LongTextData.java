/*
 * LongTextData describes one long-text cell for JAXB: data source key, table, column, text type
 * and encoding as attributes, primary-key columns under a pkcols wrapper, and the content in a
 * data element. Setting the text type also fixes colType, an unbound numeric code read through
 * getColType. JAXB writes the annotated fields directly, so the checks in setTable and setTexttype
 * apply only when code calls those setters.
 */
package kd.ai.gai.plugin.export.objects;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 表数据
 */
@XmlAccessorType(XmlAccessType.NONE)
public class LongTextData {

    @XmlAttribute(name = "dbkey")
    private String dbKey;

    @XmlAttribute(name = "tablename")
    private String table;

    @XmlAttribute(name = "colname")
    private String colname;

    @XmlAttribute(name = "texttype")
    private String texttype;

    @XmlAttribute(name = "textencode")
    private String textencode;

    /**
     * Not annotated, so it never goes to or comes from XML; after unmarshalling it stays 0 until
     * setTexttype is called.
     */
    private int colType;

    @XmlElementWrapper(name = "pkcols")
    @XmlElement(name = "pkcol")
    private List<PKColumn> pkColumns;

    @XmlElement(name = "data")
    private String data;

    public String getDbKey() {
        return this.dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getTable() {
        return this.table;
    }

    public void setTable(String table) {
        // Only names StringUtils.isJavaIdentifier accepts are stored; others throw a KDException
        // carrying the table name and a localized message.
        if (!StringUtils.isJavaIdentifier(table)) {
            throw new KDException(BosErrorCode.variableNotValid,
                    new Object[] { table,
                            ResManager.loadKDString("非法标识符。", "PreInsLongTextData_0", "bos-business-dao",
                                    new Object[0]) });
        }
        this.table = table;
    }

    public String getColname() {
        return this.colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getTexttype() {
        return this.texttype;
    }

    public void setTexttype(String texttype) {
        // Matching ignores case, so "NCLOB" and "nclob" both set colType 8; any other value, null
        // included, throws before texttype changes.
        if ("nclob".equalsIgnoreCase(texttype)) {
            this.colType = 8;
        } else if ("xml".equalsIgnoreCase(texttype)) {
            this.colType = 15;
        } else if ("blob".equalsIgnoreCase(texttype)) {
            this.colType = 6;
        } else {
            throw new KDException(BosErrorCode.variableNotValid,
                    new Object[] { ResManager.loadKDString("类型无效，仅支持nclob和xml类型", "PreInsLongTextData_1",
                            "bos-business-dao", new Object[0]) });
        }

        this.texttype = texttype;
    }

    public List<PKColumn> getPkCols() {
        return this.pkColumns;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getPkCols.
     */
    public void setPkCol(List<PKColumn> pkColumns) {
        this.pkColumns = pkColumns;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getColType() {
        return this.colType;
    }

    public String getTextencode() {
        return this.textencode;
    }

    public void setTextencode(String textencode) {
        this.textencode = textencode;
    }
}
