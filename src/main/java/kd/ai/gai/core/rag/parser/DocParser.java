/*
 * Converts Markdown into a Word document in memory, saves the bytes in the temporary file cache
 * for 3600 seconds and returns the URL the cache gives for downloading it.
 */
package kd.ai.gai.core.rag.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.ai.gai.core.aicreator.utils.MarkdownToWordConverter;
import kd.bos.cache.CacheFactory;

/**
 * 文档的解析与生成。
 */
public class DocParser {
    /**
     * 把 Markdown 转成 Word 文件，放入临时文件缓存（一小时），返回下载地址。
     */
    public String convertMarkdown2Word(String markdown, String fileName, MarkdownToWordConverter.DocConfig config) throws IOException {
        byte[] docx = MarkdownToWordConverter.convert(markdown, config);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(docx), 3600);
    }
}
