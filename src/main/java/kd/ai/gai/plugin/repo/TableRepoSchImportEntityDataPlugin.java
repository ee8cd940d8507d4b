/*
 * Form plugin for the dialog that schedules syncing a table knowledge repo with its source
 * business object. It requires a StructRepoID custom parameter, shows the number of any existing
 * schedule job, and creates or rebuilds that job when a button is clicked. The schedule job id is
 * set to the repo id, so beforeBindData finds the repo's job by querying sch_job with that id, and
 * a rebuild deletes it by the same id. A rebuild deletes first and stops if the delete fails. Both
 * paths end by writing the new job number into the jobnumber field.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TableRepoSchImportEntityDataPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TableRepoSchImportEntityDataPlugin.class);

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_REBUILD = "btnrebuild";
    private static final String KEY_JOB_NUMBER = "jobnumber";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object structRepoId = e.getFormShowParameter().getCustomParam("StructRepoID");
        // Opening is cancelled when the repo id is absent or 0, because every later handler reads
        // this same parameter and casts it to Long.
        if(structRepoId == null || (Long)structRepoId == 0L) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("缺少知识库信息。请在表格知识数据列表界面打开。", "TableRepoSchImportEntityDataPlugin_15173909", "ai-gai-plugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The repo id doubles as the schedule job id (see createJob), so this lookup finds the job
        // created for this repo; if none exists, the job number field keeps its bound value.
        Object structRepoId = this.getView().getFormShowParameter().getCustomParam("StructRepoID");
        DynamicObject dObjSchJob = QueryServiceHelper.queryOne("sch_job", "id,number", new QFilter[]{
                new QFilter("id", "=", structRepoId.toString())});
        if(dObjSchJob != null) {
            this.getView().getModel().setValue(KEY_JOB_NUMBER, dObjSchJob.get("number"));
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {KEY_BTN_OK, KEY_BTN_REBUILD});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(key.equals(KEY_BTN_OK)) {
            createJob(false);
        }
        if(key.equals(KEY_BTN_REBUILD)) {
            createJob(true);
        }
    }

    /**
     * Looks up deleteJob(String) through reflection and calls it statically or on a new
     * ScheduleServiceHelper, whichever the method's modifiers require. Any reflection failure is
     * logged and reported as false, and that false makes a rebuild stop.
     */
    private boolean deleteOldJob(String jobId) {
        boolean deleteResult = false;
        boolean isStatic = false;
        try {
            Method method = ScheduleServiceHelper.class.getMethod("deleteJob", String.class);
            isStatic = Modifier.isStatic(method.getModifiers());
            if (isStatic) {
                deleteResult = (Boolean)method.invoke(null, jobId);
            }else {
                deleteResult = (Boolean)method.invoke(new ScheduleServiceHelper(), jobId);
            }
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            logger.error(String.format("调用[ScheduleServiceHelper]的%s[deleteJob]失败", isStatic?"静态方法":"非静态方法"), ex);
        }
        return deleteResult;
    }

    private void createJob(boolean reCreate){
        Object structRepoId = this.getView().getFormShowParameter().getCustomParam("StructRepoID");
        StructRepo structRepo = GaiStructRepoHelper.queryStructRepo((Long)structRepoId);
        String jobName = String.format(ResManager.loadKDString("同步[%1$s]数据到表格知识库[%2$s]", "TableRepoSchImportEntityDataPlugin_15173910", "ai-gai-plugin", new Object[0]), structRepo.getSourceBizObjectNumber(), structRepo.getNumber());
        // The number is the prefix repoScheduleJob- followed by the current epoch milliseconds, so
        // each create or rebuild gets a fresh job number.
        String jobNumber = String.format("repoScheduleJob-%s", System.currentTimeMillis());
        if(reCreate) {
            // The old job must go first because the new job reuses the repo id as its id. If the
            // delete fails, nothing is created and the field keeps its old number.
            boolean deleted = deleteOldJob(structRepoId.toString());
            if(!deleted) {
                String message = ResManager.loadKDString("重建失败。删除原有的调度作业失败。", "TableRepoSchImportEntityDataPlugin_0", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return;
            }else {
                this.getView().getModel().setValue(KEY_JOB_NUMBER, "");
            }
        }

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gai");
        jobInfo.setJobType(JobType.BIZ);
        // This is the same id that beforeBindData and deleteOldJob use to find this repo's job.
        jobInfo.setId(structRepoId.toString());
        jobInfo.setName(jobName);
        jobInfo.setNumber(jobNumber);
        // The task runs as the current user, organisation and language, all taken from the request
        // context below.
        jobInfo.setTaskClassname("kd.ai.gai.core.repo.exp.SyncDataToTableRepoTask");
        jobInfo.setEnable(true);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(2);
        params.put("StructRepoID", structRepoId);
        // An empty filter list serializes to [] and is passed to the task together with the repo
        // id.
        params.put("bizObjectFilterString", JSON.toJSONString(Collections.emptyList()));
        jobInfo.setParams(params);
        ScheduleServiceHelper.createJob(jobInfo);
        // Shows the new number in the form without reloading it from sch_job.
        this.getView().getModel().setValue(KEY_JOB_NUMBER, jobNumber);

        String message = ResManager.loadKDString("重新创建调度作业成功", "TableRepoSchImportEntityDataPlugin_1", "ai-gai-plugin", new Object[0]);
        String message1 = ResManager.loadKDString("创建调度作业成功", "TableRepoSchImportEntityDataPlugin_2", "ai-gai-plugin", new Object[0]);

        this.getView().showSuccessNotification(reCreate?message:message1);
    }
}
