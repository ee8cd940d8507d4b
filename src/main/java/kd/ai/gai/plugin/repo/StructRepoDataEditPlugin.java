package kd.ai.gai.plugin.repo;

/**
 * 层级结构化知识库的数据编辑页面（gai_repo_treedata）。
 */
public class StructRepoDataEditPlugin extends AbstractStructRepoDataEditPlugin {
}
