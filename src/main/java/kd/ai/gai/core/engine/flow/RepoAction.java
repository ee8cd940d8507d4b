/*
 * Settings of a knowledge-retrieval node. repoType chooses the mode and defaults to "universal".
 * Each kind of source has its own fields: Long repoList and structureId with repoMapper, String
 * metaIdList, and universalIdList with universalRepoConfigs, universalRepoMapper and
 * universalRepoPriorityMap. varList and outputVarList hold the inputs and outputs, and
 * retrievalConfig holds the search settings. All of these are stored side by side whatever the
 * mode, and the class never clears the ones the current mode does not use.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;
import java.util.Map;

/**
 * 知识库检索节点：检索方式（select、structure、dynamic、meta、universal、dynamic_universal；新节点是 universal）及各方式的知识库，
 * 输入、输出变量和检索配置。
 */
public class RepoAction extends Action {
    /**
     * This value is only a default; the setter accepts any string with no check against the known
     * modes.
     */
    private String repoType = "universal";
    /**
     * Repository ids as Longs here, while the meta and universal ids are kept as Strings.
     */
    private List<Long> repoList;
    private Long structureId;
    private VarMapper repoMapper;
    private List<String> metaIdList;
    private List<String> universalIdList;
    /**
     * Null until set; the list is not tied to universalIdList by this class, so the two can differ
     * in length or content.
     */
    private List<UniversalRepoConfig> universalRepoConfigs;
    private VarMapper universalRepoMapper;
    private List<Var> varList;
    private List<Var> outputVarList;
    private RetrievalConfig retrievalConfig;
    /**
     * Both keys and values are Strings and are not checked here; the map is null until set.
     */
    private Map<String, String> universalRepoPriorityMap;
    /**
     * A reRank flag also exists in RetrievalConfig; this class does not reconcile the two, and
     * this one stays null when unset.
     */
    private Boolean reRank;

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public List<Long> getRepoList() {
        return repoList;
    }

    public void setRepoList(List<Long> repoList) {
        this.repoList = repoList;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    public List<String> getMetaIdList() {
        return metaIdList;
    }

    public void setMetaIdList(List<String> metaIdList) {
        this.metaIdList = metaIdList;
    }

    public List<String> getUniversalIdList() {
        return universalIdList;
    }

    public void setUniversalIdList(List<String> universalIdList) {
        this.universalIdList = universalIdList;
    }

    public List<UniversalRepoConfig> getUniversalRepoConfigs() {
        return universalRepoConfigs;
    }

    public void setUniversalRepoConfigs(List<UniversalRepoConfig> universalRepoConfigs) {
        this.universalRepoConfigs = universalRepoConfigs;
    }

    public VarMapper getUniversalRepoMapper() {
        return universalRepoMapper;
    }

    public void setUniversalRepoMapper(VarMapper universalRepoMapper) {
        this.universalRepoMapper = universalRepoMapper;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public RetrievalConfig getRetrievalConfig() {
        return retrievalConfig;
    }

    public void setRetrievalConfig(RetrievalConfig retrievalConfig) {
        this.retrievalConfig = retrievalConfig;
    }

    public Map<String, String> getUniversalRepoPriorityMap() {
        return universalRepoPriorityMap;
    }

    public void setUniversalRepoPriorityMap(Map<String, String> universalRepoPriorityMap) {
        this.universalRepoPriorityMap = universalRepoPriorityMap;
    }

    public Boolean getReRank() {
        return reRank;
    }

    public void setReRank(Boolean reRank) {
        this.reRank = reRank;
    }
}
