/*
 * Column binds a table column's name and numeric type to XML attributes through JAXB.
 */
package kd.ai.gai.plugin.export.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 表列属性
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Column {

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private int type;

    /**
     * Not annotated, and access type NONE maps only annotated members, so index never goes to or
     * comes from the XML.
     */
    private int index;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // JAXB fills the annotated field directly, so this check runs only when code calls
        // setName; names StringUtils.isJavaIdentifier rejects throw a KDException carrying the
        // name and a localized message.
        if (!StringUtils.isJavaIdentifier(name)) {
            throw new KDException(BosErrorCode.variableNotValid,
                    new Object[] { name,
                            ResManager.loadKDString("非法标识符。", "PreInsLongTextData_0", "bos-business-dao",
                                    new Object[0]) });
        }
        this.name = name;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
