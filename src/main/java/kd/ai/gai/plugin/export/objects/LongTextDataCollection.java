/*
 * LongTextDataCollection is itself the list of entries and the JAXB root element xmldata, exposing
 * that list as repeated longtextdata elements through its getter.
 */
package kd.ai.gai.plugin.export.objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 数据集合
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "xmldata")
public class LongTextDataCollection extends ArrayList<LongTextData> {

    private static final long serialVersionUID = 19905607475232273L;

    @XmlElement(name = "longtextdata")
    public List<LongTextData> getLongTextDataCollection() {
        return this;
    }

    /**
     * Appends rather than replaces, so entries already held are kept.
     */
    public void setLongTextDataCollection(List<LongTextData> ltDatas) {
        addAll(ltDatas);
    }
}
