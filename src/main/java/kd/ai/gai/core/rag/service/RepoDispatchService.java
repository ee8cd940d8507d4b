/*
 * Submits a realtime job in the gai app that runs RepoChunkTask for one knowledge base, run as the
 * current user and organisation.
 */
package kd.ai.gai.core.rag.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;

/**
 * 知识库构建：把分块与向量化任务（RepoChunkTask）交给调度服务在后台执行。
 */
public class RepoDispatchService {
    public static boolean dispatchTask(long repoId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gai");
        jobInfo.setJobType(JobType.REALTIME);
        // Appending the current time keeps job ids distinct when the same repo is dispatched
        // again; the job name stays the same.
        jobInfo.setId("repoChunk-" + repoId + "-" + System.currentTimeMillis());
        jobInfo.setName("repoChunk-" + repoId);
        jobInfo.setTaskClassname(RepoChunkTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        Map<String, Object> params = new HashMap<>();
        // Stored as a Long; RepoChunkTask reads it back through Number.
        params.put("repoId", repoId);
        jobInfo.setParams(params);
        // true only means the dispatcher returned a non-null result; the chunking itself runs
        // later.
        return JobClient.dispatch(jobInfo) != null;
    }
}
