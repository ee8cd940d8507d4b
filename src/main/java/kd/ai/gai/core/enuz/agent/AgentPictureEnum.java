/*
 * Maps each preset avatar id to its background color and builds the image path from the two.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体的预置头像 a01..a10：图片名为 编号_底色.png。
 */
public enum AgentPictureEnum {
    A01("a01", "EAF6FF"),
    A02("a02", "FFF3E8"),
    A03("a03", "EBF9F1"),
    A04("a04", "F3EEFF"),
    A05("a05", "FFEDED"),
    A06("a06", "E8F8FA"),
    A07("a07", "FFF8E1"),
    A08("a08", "EEF1F6"),
    A09("a09", "FCEEF6"),
    A10("a10", "EDF7E6");

    private final String id;
    private final String color;

    AgentPictureEnum(String id, String color) {
        this.id = id;
        this.color = color;
    }

    public static AgentPictureEnum fromId(String id) {
        for (AgentPictureEnum picture : values()) {
            // Ids are compared case-sensitively, so "A01", null or any unknown id falls back to
            // A01 instead of failing.
            if (picture.id.equals(id)) {
                return picture;
            }
        }
        return A01;
    }

    public String getPicture() {
        // For A03 the path ends in a03_EBF9F1.png.
        return "/kingdee/gai/images/pc/agent/" + id + "_" + color + ".png";
    }
}
