// Host platform stand-in: the metadata of an image.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    private String imageKey;
    private String imgHeight;

    public String getImageKey() { return imageKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public String getImgHeight() { return imgHeight; }
    public void setImgHeight(String imgHeight) { this.imgHeight = imgHeight; }
}
