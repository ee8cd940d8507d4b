/*
 * Read-only pair of a knowledge base's display name and picture, both set once in the constructor.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 知识库的展示信息：名称与图片。
 */
public class RepoBaseInfo {
    private String name;
    private String picture;

    public RepoBaseInfo(String name, String picture) {
        this.name = name;
        this.picture = picture;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }
}
