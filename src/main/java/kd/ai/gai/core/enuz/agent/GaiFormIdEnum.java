/*
 * Central list of the form and entity ids used in this application. Each constant holds the
 * lower-case id string that is passed to the platform.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 本应用的表单（实体）标识。
 */
public enum GaiFormIdEnum {
    /**
     * The only id here that has no gai_ prefix.
     */
    AIKM_KNL_MANAGER("aikm_knl_manager"),
    GAI_AGENT("gai_agent"),
    GAI_AGENT_ADD_VAR("gai_agent_add_var"),
    GAI_AGENT_BASE("gai_agent_base"),
    GAI_AGENT_REPORT_GEN("gai_agent_report_gen"),
    GAI_AGENT_REPO_FILTER_CFG("gai_agent_repo_filter_cfg"),
    GAI_AGENT_REPO_SEARCH_CFG("gai_agent_repo_search_cfg"),
    GAI_AGENT_TYPE_SELECT("gai_agent_type_select"),
    GAI_ASS("gai_ass"),
    GAI_CHAT_SESSION("gai_chat_session"),
    GAI_EG_ENTITY_FIELD_SEL("gai_eg_entity_field_sel"),
    GAI_EG_ENTITY_FILTER_CFG("gai_eg_entity_filter_cfg"),
    GAI_EG_GRAPHIZE_LOG("gai_eg_graphize_log"),
    GAI_EG_GRAPHIZE_SCHEMA("gai_eg_graphize_schema"),
    GAI_EG_GRAPH_SCHEMA_SCH("gai_eg_graph_schema_sch"),
    GAI_EG_TABLE("gai_eg_table"),
    GAI_ERGRAPH_ENTITY_SCHEMA("gai_ergraph_entity_schema"),
    GAI_MCP_TOOL_DETAIL("gai_mcp_tool_detail"),
    GAI_PICTURE_DLG("gai_picture_dlg"),
    /**
     * Process ids cover the process itself, its engine tool, its import dialog and its template.
     */
    GAI_PROCESS("gai_process"),
    GAI_PROCESS_ENGINE_TOOL("gai_process_engine_tool"),
    GAI_PROCESS_IMPORT_DLG("gai_process_import_dlg"),
    GAI_PROCESS_TEMPLATE("gai_process_template"),
    /**
     * The prompt ids are the prompt, the prompt template and the template group.
     */
    GAI_PROMPT("gai_prompt"),
    GAI_PROMPT_TEMPLATE("gai_prompt_template"),
    GAI_PROMPT_TEMP_GROUP("gai_prompt_temp_group"),
    GAI_REPO_INFO("gai_repo_info"),
    GAI_SIMPLE_CHAT("gai_simple_chat"),
    GAI_SKILL("gai_skill"),
    GAI_TOOL("gai_tool"),
    /**
     * Test form for MCP tools. The MCP tool detail form is listed above.
     */
    GAI_TOOL_MCP_TEST("gai_tool_mcp_test"),
    GAI_USER_FEEDBACK("gai_user_feedback");

    private final String id;

    GaiFormIdEnum(String id) {
        this.id = id;
    }

    /**
     * Returns the raw id. The constant name is always the upper-case form of this id.
     */
    public String getId() {
        return id;
    }
}
