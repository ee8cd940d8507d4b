// Host platform stand-in: colour conversions for control metadata.
package kd.bos.form;

import java.awt.Color;

public class ColorUtils {
    public String toHexFromColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
