package kd.ai.gai.core.repo.entity;

import kd.ai.gai.core.domain.dto.Chunk;

/**
 * 导出的一个分块：分块 id、知识库、文件、序号与内容。
 */
public class FileRepoChunkExportData extends Chunk {
}
