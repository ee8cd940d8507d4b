package kd.ai.gai.core.service.operate.chunk;

/**
 * 一个文件分块的结果。
 */
public class ChunkOutput {
}
