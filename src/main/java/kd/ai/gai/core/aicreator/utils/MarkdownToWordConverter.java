/*
 * Builds a docx in memory from Markdown text and a DocConfig, and returns its bytes. convert makes
 * one paragraph per line, picking the heading or body Style by the line's leading hashes. It then
 * adds a header, footer and watermark only when their Style carries content, while write applies a
 * Style to a single run. DocConfig and Style are bean-style holders, filled from JSON by
 * parseFromJson.
 */
package kd.ai.gai.core.aicreator.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import com.alibaba.fastjson.JSON;

/**
 * 把 Markdown 报告转成 Word（docx）：# 到 ### 是一到三级标题，其余各行是段落；页眉（文字、图片）、
 * 页脚（文字、页码）和水印按文档配置。
 */
public class MarkdownToWordConverter {
    public static byte[] convert(String markdown, DocConfig config) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Splits on LF or CRLF, so each line becomes one paragraph and blank lines become
            // empty ones; null or empty input yields one empty paragraph.
            for (String line : (markdown == null ? "" : markdown).split("\r?\n")) {
                // Only one to three hashes followed by a space mark a heading, so #### x or #x
                // stays body text with its text unchanged.
                Style style = line.startsWith("### ") ? config.getHeading3() : line.startsWith("## ") ? config.getHeading2()
                        : line.startsWith("# ") ? config.getHeading1() : config.getParagraph();
                // Headings differ from body text only by the run formatting of their Style; no
                // Word heading style is applied.
                write(doc.createParagraph(), line.replaceFirst("^#{1,3} ", ""), style);
            }
            Style header = config.getHeader();
            // A header is added only with text or an image, and a footer below only with text or a
            // page number, so an empty config adds neither.
            if (header.getText() != null || header.getImageInputStream() != null) {
                XWPFParagraph p = doc.createHeader(HeaderFooterType.DEFAULT).createParagraph();
                if (header.getImageInputStream() != null) {
                    try {
                        // The image is always registered as PNG, sized from imageWidth and
                        // imageHeight taken as points and converted to EMU. The stream is read but
                        // not closed here, so its owner must close it.
                        p.createRun().addPicture(header.getImageInputStream(), XWPFDocument.PICTURE_TYPE_PNG, "header.png",
                                Units.toEMU(header.getImageWidth()), Units.toEMU(header.getImageHeight()));
                    } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                        // Wrapping keeps IOException the only checked exception of convert.
                        throw new IOException(e);
                    }
                }
                write(p, header.getText(), header);
            }
            Style footer = config.getFooter();
            if (footer.getText() != null || footer.isShowPage()) {
                XWPFParagraph p = doc.createFooter(HeaderFooterType.DEFAULT).createParagraph();
                write(p, footer.getText(), footer);
                if (footer.isShowPage()) {
                    // The PAGE field follows the text, so footer text "Page " shows as Page 3 on
                    // the third page.
                    p.getCTP().addNewFldSimple().setInstr("PAGE");
                }
            }
            if (config.getWatermark().getText() != null) {
                // Only the watermark's text is read here, not its font, size or colour.
                new XWPFHeaderFooterPolicy(doc).createWatermark(config.getWatermark().getText());
            }
            // Bytes are taken before try-with-resources closes the document and the buffer.
            doc.write(out);
            return out.toByteArray();
        }
    }

    private static void write(XWPFParagraph paragraph, String text, Style style) {
        // Null text adds no run, so a header with only an image gets no empty run.
        if (text == null) {
            return;
        }
        XWPFRun run = paragraph.createRun();
        run.setText(text);
        run.setBold(style.isBold());
        if (style.getFontFamily() != null) {
            run.setFontFamily(style.getFontFamily());
        }
        // A size of 0 or less, which is what an unset size holds, leaves Word's default size.
        if (style.getFontSize() > 0) {
            run.setFontSize(style.getFontSize());
        }
        if (style.getColor() != null) {
            // The run colour is written without #, so #FF0000 becomes FF0000.
            run.setColor(style.getColor().replace("#", ""));
        }
    }

    /**
     * 文档配置：各级标题、正文、页眉、页脚和水印的样式。
     */
    public static class DocConfig {
        /**
         * Each section starts as a default Style, so sections missing from the JSON still render
         * with Word defaults.
         */
        private Style heading1 = new Style();
        private Style heading2 = new Style();
        private Style heading3 = new Style();
        private Style paragraph = new Style();
        private Style header = new Style();
        private Style footer = new Style();
        private Style watermark = new Style();

        /**
         * 由 JSON 配置读出；JSON 中没有的部分用默认样式。
         */
        public static DocConfig parseFromJson(String json) {
            DocConfig config = JSON.parseObject(json, DocConfig.class);
            // A null parse result, as for null or empty text, is replaced by a default config, so
            // convert can read every section.
            return config == null ? new DocConfig() : config;
        }

        public Style getHeading1() {
            return heading1;
        }

        public void setHeading1(Style heading1) {
            this.heading1 = heading1;
        }

        public Style getHeading2() {
            return heading2;
        }

        public void setHeading2(Style heading2) {
            this.heading2 = heading2;
        }

        public Style getHeading3() {
            return heading3;
        }

        public void setHeading3(Style heading3) {
            this.heading3 = heading3;
        }

        public Style getParagraph() {
            return paragraph;
        }

        public void setParagraph(Style paragraph) {
            this.paragraph = paragraph;
        }

        public Style getHeader() {
            return header;
        }

        public void setHeader(Style header) {
            this.header = header;
        }

        public Style getFooter() {
            return footer;
        }

        public void setFooter(Style footer) {
            this.footer = footer;
        }

        public Style getWatermark() {
            return watermark;
        }

        public void setWatermark(Style watermark) {
            this.watermark = watermark;
        }
    }

    /**
     * 一部分的样式：字体、字号、颜色、加粗；页眉页脚还有文字、图片（及其宽高）、是否显示页码。
     */
    public static class Style {
        private String fontFamily;
        private float fontSize;
        private String color;
        private boolean bold;
        private String text;
        /**
         * transient marks the stream as outside the bean's serialized state; it is set through its
         * setter.
         */
        private transient InputStream imageInputStream;
        /**
         * The default header image size is 100 by 30 points.
         */
        private int imageWidth = 100;
        private int imageHeight = 30;
        /**
         * Read only for the footer, where it adds a page number field.
         */
        private boolean showPage;

        public String getFontFamily() {
            return fontFamily;
        }

        public void setFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
        }

        public float getFontSize() {
            return fontSize;
        }

        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public boolean isBold() {
            return bold;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public InputStream getImageInputStream() {
            return imageInputStream;
        }

        public void setImageInputStream(InputStream imageInputStream) {
            this.imageInputStream = imageInputStream;
        }

        public int getImageWidth() {
            return imageWidth;
        }

        public void setImageWidth(int imageWidth) {
            this.imageWidth = imageWidth;
        }

        public int getImageHeight() {
            return imageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
        }

        public boolean isShowPage() {
            return showPage;
        }

        public void setShowPage(boolean showPage) {
            this.showPage = showPage;
        }
    }
}
