package kd.ai.gai.plugin.repo;

/**
 * 层级结构化知识库的数据树列表（gai_repo_treedata）。
 */
public class StructRepoDataTreeListPlugin extends AbstractStructRepoDataTreeListPlugin {
}
