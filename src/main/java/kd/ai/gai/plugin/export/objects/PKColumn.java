/*
 * A column element that also carries the row's primary key as an XML attribute.
 */
package kd.ai.gai.plugin.export.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 主键列：列属性加上该行的主键值
 */
@XmlAccessorType(XmlAccessType.NONE)
public class PKColumn extends Column {

    /**
     * With XmlAccessType.NONE only annotated members are bound, so this annotation is what puts
     * "value" into the XML.
     */
    @XmlAttribute(name = "value")
    private String value;

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
