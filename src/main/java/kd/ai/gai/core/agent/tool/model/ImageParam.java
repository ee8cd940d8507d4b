/*
 * Draws a 64-pixel rounded square icon for a named item: the fill colour is picked from a fixed
 * palette by hashing type and name together, the first character of the trimmed name is drawn in
 * white bold, and the PNG bytes are returned as a base64 data URL. Blank names and encoding
 * failures both give an empty Optional.
 */
package kd.ai.gai.core.agent.tool.model;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Optional;

import javax.imageio.ImageIO;

/**
 * 按名称生成图标：名称决定底色，首字写在中间，得到 PNG 的 data URL
 */
public class ImageParam {

    private static final int SIZE = 64;
    private static final Color[] COLORS = {new Color(0x27, 0x6F, 0xF5), new Color(0x1B, 0xA8, 0x54), new Color(0xF5, 0x8B, 0x1F),
        new Color(0x8A, 0x4F, 0xF0), new Color(0xE8, 0x4C, 0x3D), new Color(0x12, 0x9C, 0xB8)};

    /**
     * 名称为空时不生成
     */
    public static Optional<String> createImages(String name, String type) {
        if (name == null || name.trim().isEmpty()) {
            return Optional.empty();
        }
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // floorMod keeps the index in 0 to 5 even when hashCode is negative; a null type joins
            // as the text null, so it still hashes.
            g.setColor(COLORS[Math.floorMod((type + name).hashCode(), COLORS.length)]);
            g.fillRoundRect(0, 0, SIZE, SIZE, 16, 16);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
            // offsetByCodePoints takes one whole code point, so a name starting with a surrogate
            // pair keeps both halves; e.g. " Tool" trims to "Tool" and draws "T".
            String text = name.trim().substring(0, name.trim().offsetByCodePoints(0, 1));
            int width = g.getFontMetrics().stringWidth(text);
            // Centred horizontally from the measured width, e.g. a 20-pixel glyph starts at x 22;
            // the baseline is half the ascent below the middle, less 4 pixels.
            g.drawString(text, (SIZE - width) / 2, SIZE / 2 + g.getFontMetrics().getAscent() / 2 - 4);
        } finally {
            // Runs even if drawing throws, so the graphics context is always released.
            g.dispose();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Optional.of("data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
