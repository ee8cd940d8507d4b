package kd.ai.gai.core.engine.flow;

/**
 * 通用知识库的检索配置：知识库管理（aikm_knl_manager）的 id。
 */
public class UniversalRepoConfig {
    private Long kmManagerId;

    public Long getKmManagerId() {
        return kmManagerId;
    }

    public void setKmManagerId(Long kmManagerId) {
        this.kmManagerId = kmManagerId;
    }
}
