package kd.ai.gai.core.repo.exp;

/**
 * 调度作业的任务：按作业参数（StructRepoID、bizObjectFilterString）把来源业务对象的数据同步到表格知识库，
 * 已同步过的数据被修改，新的数据新增。
 */
public class SyncDataToTableRepoTask extends ImportTableRepoDataTask {
}
