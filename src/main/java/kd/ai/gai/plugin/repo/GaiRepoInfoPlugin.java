/*
 * Drives the knowledge-repository edit form: it validates the header, moves uploaded files into
 * the file service and saves the record, then dispatches the chunking task that moves the
 * repository to status B. The toolbar listener handles save and handle clicks in two phases:
 * beforeItemClick validates and saves, and itemClick for handle then reloads the saved record and
 * dispatches the task. Donothing operations open the upload dialog, whose rows come back through
 * closedCallBack. They also open the chunk viewer or start a document delete. A delete of a stored
 * document goes through a Yes/No confirm to delDocInfo and then updateRepoStatus. Repository and
 * document rows share single-letter status codes, and every branch here keys off them.
 */
package kd.ai.gai.plugin.repo;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as the item-click listener on the main toolbar, so save and handle clicks reach
 * both the before and after phases; the form framework calls the other overrides directly.
 */
public class GaiRepoInfoPlugin extends AbstractFormPlugin implements ItemClickListener {

	/**
	 * Operate keys of Donothing operations, matched in beforeDoOperation; any other key is
	 * ignored.
	 */
	private static final String op_newfile = "newfile";
	private static final String op_viewentry = "viewentry";
    private static final String op_delentry = "delentry";
	/**
	 * Custom-parameter key that passes this page's id to the child forms opened from here.
	 */
	private static final String PAGE_ID = "pageId";
	/**
	 * Close-callback action id for the upload dialog; closedCallBack reads return data only when
	 * the event carries this id.
	 */
	private static final String ACTION_ID = "gai_upload_file";
	private static final String toolbar = "tbmain";
	private static final String bar_save = "bar_save";
	private static final String bar_handle = "bar_handle";
	private static Log LOGGER = LogFactory.getLog(GaiRepoInfoPlugin.class);

	/**
	 * 注册事件
	 */
	@Override
	public void registerListener(EventObject e) {
		// Done at registration so that both beforeItemClick and itemClick receive the main
		// toolbar's clicks.
		Toolbar tbmain = this.getView().getControl(toolbar);
		tbmain.addItemClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		// The index-method combo items are rebuilt on every data bind from the embedding list, so
		// the selectable models follow what that helper returns at bind time.
		List<ComboItem> indexMethodomboItem = GaiFieldTypeInitUtils.createEmbeddingComboItem();
		ComboEdit indexMethod = this.getView().getControl("index_method");
		indexMethod.setComboItems(indexMethodomboItem);

        // The use organisation defaults to the current request's organisation when it is not yet
        // set.
        if (this.getModel().getValue("useorg") == null) {
            long orgId = RequestContext.get().getOrgId();
            this.getModel().setValue("useorg", orgId);
        }

		String repoStatus = (String) this.getModel().getValue("status");
		// Only repository status D turns save and handle on; for any other status the buttons keep
		// whatever enablement the form already had.
		if ("D".equals(repoStatus)) {
			this.getView().setEnable(Boolean.TRUE, bar_handle, bar_save);
		}
	}

    /**
     * 字段值回传前校验模型是否已配置
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        if ("index_method".equals(fieldName)) {

            // A model counts as configured only when its value appears in the AICC instance list.
            // Otherwise updateView redraws the field's previous value and the cancel keeps the new
            // value from being posted to the model.
            String language_model = (String) e.getValue();
            List<String> instanceList = AiccService.getAiccInstanceList();
            if (!instanceList.contains(language_model)) {
                this.getView().updateView(fieldName);
                e.setCancel(true);
                this.getView().showConfirm(
                    ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。",
                        "GaiRepoInfoPlugin_3", "ai-gai-plugin", new Object[0]),
                    MessageBoxOptions.OK);
            }
        }
    }

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String item = evt.getItemKey();
		switch (item) {
		case bar_save:
		case bar_handle:
			// 检验参数
			DynamicObject entity = this.getModel().getDataEntity(true);
			// checkFailed shows its own notifications, and cancelling here also stops the click
			// from reaching itemClick.
			boolean failed = checkFailed(entity);
			if (failed) {
				evt.setCancel(true);
				return;
			}
			// 代码生成类型检验
			String repoType = entity.getString("type");
			boolean codeGen = "kd_code_gen".equals(repoType);
			DynamicObjectCollection files = this.getModel().getEntryEntity("doc_manage");
			// For a kd_code_gen repository, a single row whose file type is not json cancels the
			// whole save before any temp file is moved.
			if(Objects.nonNull(files) && files.size() > 0){
				for (DynamicObject f : files) {
					// 校验文件类型 （代码生成知识库）
					String fileType = f.getString("file_type");
					boolean noJson = !"json".equals(fileType);
					if (codeGen && noJson) {
						this.getView().showTipNotification(ResManager.loadKDString(
								"保存失败，知识库-代码生成类型，文档类型有误，请上传Json类型。", "GaiRepoInfoPlugin_4", "ai-gai-plugin", new Object[0]));
						evt.setCancel(true);
						return;
					}
				}
				// 保存上传的文件
				long[] pkIds = ORM.create().genLongIds("gai_repo_info",files.size());
				for (int i = 0;i < files.size(); i++) {
					DynamicObject f = files.get(i);
					// Only rows in E still live in the temp cache. Each is saved to the file
					// service and switched to A with its file_path, so a later save does not move
					// it again.
					if("E".equals(f.getString("file_status"))){
						String tmpUrl = f.getString("file_tmp_path");
						String fileName = f.getString("file_name");
						long pkId = pkIds[i];
						String filePath = AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);
						this.getModel().setValue("file_path",filePath,i);
						this.getModel().setValue("file_status","A",i);
					}
				}
				// file_total counts every entry row, whatever its status.
				entity.set("file_total",files.size());
			}

			// 保存主表数据
			Object pkValue = entity.getPkValue();
			// Existence is checked against the database, not the model. An unsaved form gets a
			// fresh id, status A and a code-rule number, which replaces the number that
			// checkFailed required to be filled.
			boolean exists = QueryServiceHelper.exists("gai_repo_info", pkValue);
			if (!exists) {
				pkValue = DB.genLongId("gai_repo_info");
				// 编码
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
				CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity.getDataEntityType().getName(),
						dynamicObject, null);
				String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
				entity.set("id", pkValue);
				entity.set("status", "A");
				entity.set("number", number);
			}
			SaveServiceHelper.save(new DynamicObject[] { entity });
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String item = evt.getItemKey();
		switch (item) {
		case bar_handle:
			DynamicObject entity = this.getModel().getDataEntity(true);
			// The cast relies on the save in beforeItemClick having given the record a long
			// primary key.
			long pkValue = (Long) entity.getPkValue();
			// 从数据库重新加载知识库
			DynamicObject repoDynamicObject = BusinessDataServiceHelper.loadSingle("gai_repo_info",new QFilter[]{new QFilter("id","=",pkValue)});
			String repoNumber = repoDynamicObject.getString("number");

			// [知识库升级] 新增来源
            LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPOSTRUCTURED, pkValue, repoNumber);


			// 是否开启ES 全文检索
            boolean enableFT = entity.getBoolean("isfulltext");
            // The full-text index is initialised only for repositories with full-text search
            // enabled, before the task is dispatched.
            if(enableFT){
                RepoFulltextServiceHelper.getInstance().initRepoIndex();
            }


            // 创建任务
			boolean addStatus = RepoDispatchService.dispatchTask(pkValue);
			if(addStatus){
				this.getModel().setValue("id", pkValue);
				this.getModel().setValue("status", "B");
				entity = this.getModel().getDataEntity(true);
				SaveServiceHelper.save(new DynamicObject[] { entity });
				LOGGER.info("【Agent 平台-知识库】创建分块任务成功");
			}else{
				LOGGER.info("【Agent 平台-知识库】创建分块任务失败");
			}

			// 刷新表单
			BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
			billShowParameter.setPkId(pkValue);
			billShowParameter.setBillStatus(BillOperationStatus.EDIT);
			this.getView().cacheFormShowParameter();
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		if (source instanceof Donothing) {
			Donothing donothing = ((Donothing) source);
			String operate = donothing.getOperateKey();
			switch (operate) {
			case op_newfile:
				// Opens the upload dialog modally with this page's id and the repository type; the
				// selected files come back through closedCallBack under ACTION_ID.
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("gai_repo_upload_files");
				showParameter.setCustomParam(PAGE_ID, this.getView().getPageId());
				showParameter.setCustomParam("type", this.getModel().getValue("type"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
				this.getView().showForm(showParameter);
				break;
			case op_viewentry:
				// isRunning cancels the operation and notifies when the current row is in B or F,
				// so the chunk viewer is not opened for a file still being processed.
				if(this.isRunning(args)){
					return;
				}
				// The chunk viewer is scoped by the repository id and the id of the currently
				// selected document row.
				Object repoId = this.getModel().getDataEntity(true).getPkValue();
				int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
				DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
				Object currnFileId = entity.getPkValue();
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("gai_repo_show_chunk");
				parameter.setCustomParam(PAGE_ID, this.getView().getPageId());
				parameter.setCustomParam("showRepoId", repoId);
				parameter.setCustomParam("showFileId", currnFileId);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(parameter);
                break;
            case op_delentry:
                int index1 = this.getModel().getEntryCurrentRowIndex("doc_manage");
                DynamicObject entity1 = this.getModel().getEntryRowEntity("doc_manage", index1);
                String fileStatus = entity1.getString("file_status");
                // 如果state是E，则说明附件没有被保存在文件服务里面,所以只有从缓存中删除
                if("E".equals(fileStatus)) {
                    String fileTmpUrl = entity1.getString("file_tmp_path");
                    //从缓存中移除该文件
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(fileTmpUrl);
                    this.getModel().deleteEntryRow("doc_manage", index1);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "GaiRepoInfoPlugin_6", "ai-gai-plugin",
                            new Object[0]));
                } else {
					// Stored rows that are running are refused before the confirm. All other
					// stored rows go through the delDocCallBack confirm, which leads to
					// delDocInfo.
					if(this.isRunning(args)){
						return;
					}
                    this.getView().showConfirm(ResManager.loadKDString("文档数据将会被清理，是否删除?",
                            "GaiRepoInfoPlugin_0", "ai-gai-plugin",
                            new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDocCallBack"));
                }
                break;
			default:
				// NOTHING
			}
		}
	}

	/**
	 * Works on whichever document row is current when the confirm closes. It removes that
	 * document's stored data according to its file status and then recomputes file_total.
	 */
	private void delDocInfo(){
		DynamicObject entity = this.getModel().getDataEntity(true);
		int rowIndex = this.getModel().getEntryCurrentRowIndex("doc_manage");
		DynamicObject rowEntity = this.getModel().getEntryRowEntity("doc_manage", rowIndex);
		// Both casts assume the repository and the row were already saved with long primary keys.
		long repoId = (long) entity.getPkValue();
		long fileId = (long) rowEntity.getPkValue();
		String path = rowEntity.getString("file_path");
		String fileStatus = rowEntity.getString("file_status");

		String indexMethod = entity.getString("index_method");// 向量模型
		String metricType = entity.getString("metric_type");// 距离类型
		VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
		boolean isfulltext = entity.getBoolean("isfulltext");// 全文检索

		// The index model and metric type together select which vector store or executor holds
		// this repository's vectors.
		LLM llm = LLM.parse(indexMethod);

		try{
			// 按文件状态处理
			switch (fileStatus) {
				case "C":// 成功
				case "G":// 分块失败
				case "H":// 删除异常
					// 先删除向量，需要查询出分块Id，否则后续会丢失ids
					// 1. 查询分块数据
					DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk","id",new QFilter[] { new QFilter("fileid","=",fileId) });
					if (dids != null) {
						List<Long> ids = dids.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
						// With no chunks, the full-text and vector steps are skipped, and the case
						// still falls through to delete the file and row.
						if(!ids.isEmpty()){
							// 2.删除ES中的数据
							if(isfulltext){
								RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId,new Long[]{fileId});
								long fulltextDel = RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
								LOGGER.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},fileId:{}", fulltextDel, repoId,fileId);
							}

							// 3. 删除向量库中的数据
							LOGGER.info("【知识库】删除-向量数据 repoId:{},fileId:{},ids:{}", repoId,fileId,JsonUtil.toJson(ids));
							boolean milvusDel;
							// enableVDB decides between the generic vector store and the Milvus
							// executor; both delete by the same chunk-id list.
							if(MilvusService.enableVDB()){
								milvusDel = VDBServiceManager.getStore(llm,vectorMetricType).delByIdList(ids);
							}else{
								milvusDel = MilvusService.getExecutor(llm,vectorMetricType).delByIdList(ids);
							}

							if (milvusDel) {
								LOGGER.info("【知识库】删除-文件 repoId:{},fileId:{}", repoId, fileId);
								// 4.删除分块数据
								DeleteServiceHelper.delete("gai_text_chunk", new QFilter[] { new QFilter("fileid", "=", fileId) });
							} else {
								// When vector deletion fails, the chunk rows are kept so a retry
								// can find the ids again. The exception ends in the catch below,
								// which records status H.
								throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR, ResManager.loadKDString(
										"文件-向量值删除失败，检查向量库服务", "GaiRepoInfoPlugin_5", "ai-gai-plugin", new Object[0])));
							}
						}
					}
				case "D":// 禁用
				case "A":// 启用
					// 删除已保存的文件
					FileServiceFactory.getAttachmentFileService().delete(path);
					// The document row is deleted by direct SQL on the aidb route, keyed by the
					// entry id.
					DB.update(DBRoute.of("aidb"), "delete t_gai_repo_doc_manage  where fentryid=?",new Object[] { fileId });
					// 删除文件列表
					this.getModel().deleteEntryRow("doc_manage", rowIndex);
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GaiRepoInfoPlugin_6", "ai-gai-plugin", new Object[0]));
					break;
				case "E":// 附件没有被保存在文件服务里面,所以只有从缓存中删除
					TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
					String tmpPath = (String) this.getModel().getValue("file_tmp_path");
					tempFile.remove(tmpPath);
					this.getModel().deleteEntryRow("doc_manage", rowIndex);
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
							"GaiRepoInfoPlugin_6", "ai-gai-plugin",
							new Object[0]));
					break;
				case "F":// 分块中
				case "B":// 运行中
					// Rows in F or B are left untouched and only a notice is shown.
					this.getView().showTipNotification(ResManager.loadKDString("【知识库】任务运行中，请完成后再操作。", "GaiRepoInfoPlugin_8", "ai-gai-plugin", new Object[0]));
					break;
				default:

			}
		}catch (Exception e){
			// Any failure in the steps above is logged and recorded as status H; since H is one of
			// the cases handled again at the top, the user can repeat the delete.
			LOGGER.error(String.format("【知识库】文档删除异常 msg:%s",e.getMessage()),e);
			// 处理异常状态更新
			this.getModel().setValue("file_status","H");
			entity.set("file_status","H");
			SaveServiceHelper.update(entity);
			this.getView().showTipNotification(ResManager.loadKDString("【知识库】档删除异常，请重新操作。", "GaiRepoInfoPlugin_9", "ai-gai-plugin", new Object[0]));
		}

		// 更新知识库上传文件总数
		DynamicObjectCollection files = entity.getDynamicObjectCollection("doc_manage");
		int fileSize = files != null?files.size():0;
		this.getModel().setValue("file_total", fileSize);
		entity.set("file_total",fileSize);
		this.getView().updateView("doc_manage");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Acts only on a Yes answer to the document-delete confirm. The delete runs first, so the
		// status check then sees the remaining rows.
		if("delDocCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())){
			delDocInfo();
			updateRepoStatus();
		}
	}

	/**
	 * 更新知识库状态，如果不存在状态不为C的文档，状态改成C
	 *
	 * */
	private void updateRepoStatus(){
		DynamicObject entity = this.getModel().getDataEntity(true);
		Object repoId = entity.getPkValue();

		// Looks for any document row of this repository whose status is not C. For example, rows C
		// and C match nothing and the repository becomes C, while rows C and G keep its current
		// status.
		boolean noSuccess = QueryServiceHelper.exists("gai_repo_info",new QFilter[]{
				new QFilter("id", "=", repoId).and(
						String.format("%s.%s","doc_manage","file_status"),"!=","C"
				)
		});

		if(!noSuccess){
			this.getModel().setValue("status","C");
			entity = this.getModel().getDataEntity(true);
			SaveServiceHelper.save(new DynamicObject[] { entity });
			SaveServiceHelper.update(entity);
		}
	}

	/**
	 * 判断是否在运行
	 * */
	private boolean isRunning(BeforeDoOperationEventArgs args){
		int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
		DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
		// Both B and F count as running; every other status, including E, lets the operation
		// proceed.
		String repoStatus = entity.getString("file_status");
		switch (repoStatus){
			case "B":
			case "F":// 运行中
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("【知识库】当前文件任务运行中，请完成后再操作。", "GaiRepoInfoPlugin_10", "ai-gai-plugin", new Object[0]));
				return true;
			default:
				// nothing do
		}
		return false;
	}

	/**
	 * 弹出框关闭监听 实现父子界面的传值
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		IFormView view = evt.getView();
		try {
			if (ACTION_ID.equals(actionId)) {
				// Each returned map is read for type, name, size, url and createdate.
				List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>) evt.getReturnData();
				if(Objects.nonNull(uploadFiles) && uploadFiles.size() > 0){
					String repoType = (String) this.getModel().getValue("type");//知识库类型
					// The new rows are appended after the existing ones, so row i of the upload
					// lands at docCount + i. For example, with 2 existing rows and 3 uploads, the
					// uploads fill rows 2, 3 and 4.
					int docCount = this.getModel().getEntryRowCount("doc_manage");
					this.getModel().batchCreateNewEntryRow("doc_manage",uploadFiles.size());
					for (int i = 0; i < uploadFiles.size(); i++) {
						int index = docCount + i;
						Map<String, Object> f = uploadFiles.get(i);
						//校验文件类型
						String attFileType = (String) f.get("type");
						// The two Word MIME types are shortened to doc and docx before matching,
						// because their raw strings would not contain those extensions.
						if (attFileType.equals("application/msword")) {
							attFileType = "doc";
						}  else if (attFileType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
							attFileType = "docx";
						}
						// The first handle_file_type entry contained in the type string wins, so
						// list order matters. If doc came before docx, a docx file would be
						// recorded as doc. When no entry matches, file_type stays unset.
						for (String type : Constant.RepoInfo.handle_file_type) {
							if(attFileType.contains(type)){
								this.getModel().setValue("file_type",type,index);
								break;
							}
						}
						// 判断文档来源
						String currenFileSource;
						// The source is code for kd_code_gen repositories, html for json files in
						// qa repositories, and doc for everything else.
						if ("kd_code_gen".equals(repoType)) {
							currenFileSource = "code";
						}else if("qa".equals(repoType) && attFileType.contains("json")){
							currenFileSource  = "html";
						}else{
							currenFileSource ="doc";
						}
						this.getModel().setValue("file_source",currenFileSource,index);
						this.getModel().setValue("file_name",f.get("name"),index);
						this.getModel().setValue("file_size",f.get("size"),index);
						// The temp-cache url is kept in file_tmp_path; the save moves the file
						// from there, and a delete of a row in E removes it from the cache.
						this.getModel().setValue("file_tmp_path",f.get("url"),index);
						// createdate is read as epoch milliseconds in a Long.
						this.getModel().setValue("create_date",new Date((Long) f.get("createdate")),index);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while filling rows shows a notice and is logged; rows already created by
			// the batch stay in the entry.
			view.showTipNotification("OCR Exception ");
			LOGGER.error("Agent 平台,知识库文件上传,操作异常: " + e.getMessage(), e);
		}
	}

	/**
	 * 检验参数
	 */
	private boolean checkFailed(DynamicObject repo) {
		// msg collects the labels of missing required fields, each ending in a comma, and gets a
		// single "cannot be empty" suffix. msg2 collects chunk-length problems. Each buffer is
		// shown as its own notice, and the result is true when either one is non-empty.
		StringBuilder msg = new StringBuilder();
		String repoNumber = repo.getString("number");
		String repoName = repo.getString("name");
		String indexMethod = repo.getString("index_method");
		DynamicObject userOrg = repo.getDynamicObject("useorg");

		//预置标识符、自定义标识符
		int identifiertype = repo.getInt("identifiertype");

		if (StringUtils.isEmpty(repoName)) {
			msg.append(ResManager.loadKDString("名称,", "GaiRepoInfoPlugin_15173867", "ai-gai-plugin", new Object[0]));
		}
		if (StringUtils.isEmpty(repoNumber)) {
			msg.append(ResManager.loadKDString("编码,", "GaiRepoInfoPlugin_15173868", "ai-gai-plugin", new Object[0])); }

		if (StringUtils.isEmpty(indexMethod)) {
			msg.append(ResManager.loadKDString("向量模型,", "GaiRepoInfoPlugin_15173869", "ai-gai-plugin", new Object[0])); }

		if (Objects.isNull(userOrg)) {
			msg.append(ResManager.loadKDString("使用组织,", "GaiRepoInfoPlugin_15173870", "ai-gai-plugin",
					new Object[0]));
		}


		//校验分块最大长度
		StringBuilder msg2 = new StringBuilder();

		// The maximum length and the identifier checks apply only to the identifier chunk
		// strategy.
		if(repo.getString("chunk_strategy").equals(RepoChunkStrategy.IDENTIFIER.getType())){
			// 校验最大字数
			int maxlength = repo.getInt("chunk_maxlength");
			LLM llm=LLM.parse(indexMethod);
			RepoChunkEmbeddingRule repoChunkEmbeddingRule  = RepoChunkEmbeddingRule.parse(llm, RepoChunkStrategy.IDENTIFIER);
			// 预置的标识符分块，最大长度是有限制的
			if(maxlength <= 0){
				msg2.append(ResManager.loadKDString("分块最大长度不能为空且必须大于0", "GaiRepoInfoPlugin_15173871", "ai-gai-plugin", new Object[0]));
			}else if(repoChunkEmbeddingRule != null&&(maxlength>repoChunkEmbeddingRule.getMaxSize()||maxlength<repoChunkEmbeddingRule.getMinSize())){
				msg2.append(String.format(ResManager.loadKDString("当前选择的向量模型，其分块最大长度取值范围为 %1$d ~ %2$d ,请重新输入", "GaiRepoInfoPlugin_15173872", "ai-gai-plugin", new Object[0]), repoChunkEmbeddingRule.getMinSize(), repoChunkEmbeddingRule.getMaxSize()));
			}

			//校验标识符
			if(identifiertype == 1){
				//预置标识符
				String presetIdentifier = repo.getString("combo_presetidentifier");
				if(StringUtils.isEmpty(presetIdentifier)){
					msg.append(ResManager.loadKDString("预置标识符,", "GaiRepoInfoPlugin_15173873", "ai-gai-plugin", new Object[0]));
				}

			}else if(identifiertype == 2){
				//自定义标识符
				String textIdentifier = repo.getString("text_customidentifier");
				if(textIdentifier.isEmpty()){
					msg.append(ResManager.loadKDString("自定义标识符,", "GaiRepoInfoPlugin_15173874", "ai-gai-plugin", new Object[0]));
				}
			}

		}

		boolean failcheck = false;
		if(StringUtils.isNotEmpty(msg.toString())){
			msg.append(ResManager.loadKDString("不能为空", "GaiRepoInfoPlugin_15173875", "ai-gai-plugin", new Object[0]));
			// The assembled text itself is passed to loadKDString as the string to show under this
			// resource key.
			this.getView().showTipNotification(ResManager.loadKDString(msg.toString(),"GaiRepoInfoPlugin_1", "ai-gai-plugin", new Object[0]));
			failcheck = true;
		}

		if(StringUtils.isNotEmpty(msg2.toString())){
			this.getView().showTipNotification(ResManager.loadKDString(msg2.toString(),"GaiRepoInfoPlugin_2", "ai-gai-plugin", new Object[0]));
			failcheck = true;
		}

		return failcheck;

	}

}
