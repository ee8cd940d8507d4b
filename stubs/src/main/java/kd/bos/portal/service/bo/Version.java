// Host platform stand-in: an installed product version.
package kd.bos.portal.service.bo;

import java.util.Date;

public class Version {
    private String id;
    private String version;
    private String productNumber;
    private Date upgradeTime;

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public void setUpgradeTime(Date upgradeTime) {
        this.upgradeTime = upgradeTime;
    }
}
