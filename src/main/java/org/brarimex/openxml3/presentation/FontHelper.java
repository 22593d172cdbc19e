/*
 * Static helpers that read run formatting from DrawingML elements. getFontColor follows a child
 * path to a color container and resolves the first color form it finds into a java.awt.Color,
 * passing each result through ColorUtils.adjustColor with its element. Scheme colors are resolved
 * through the given Portion's theme. The font-name helpers reject theme font references, so
 * callers receive either a concrete typeface or an empty result.
 */
package org.brarimex.openxml3.presentation;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.openxml3.utils.ColorUtils;
import org.brarimex.openxml3.utils.XmlUtils;

public class FontHelper {
    /**
     * Matches theme font references such as +mn-lt or +mj-cs anywhere in a name, not concrete
     * typefaces.
     */
    public static final Pattern FONT_NOT_DEFINED = Pattern.compile("\\+(mn|mj)-(lt|ea|cs)");

    public static final String TYPEFACE = "typeface";

    public static Color getFontColor(Portion portion, Element sourceElement, String... path) {
        Color color = null;

        // Returns null when the path finds no container, and null also when no known color child
        // is present.
        Element colorMasterElement = XmlUtils.selectSingleNode(sourceElement, path);

        if (colorMasterElement != null) {
            // Forms are tried in the order srgbClr, schemeClr, prstClr, hslClr, scrgbClr; once one
            // child exists, the later forms are not read, even if that child lacks val and the
            // color stays null.
            Element colorElement = colorMasterElement.element("srgbClr");

            if (colorElement != null) {
                Attribute valAtt = colorElement.attribute("val");
                if (valAtt != null) {
                    color = ColorUtils.createColor(valAtt.getValue());
                    color = ColorUtils.adjustColor(color, colorElement);
                }
            }

            if (colorElement == null) {
                colorElement = colorMasterElement.element("schemeClr");
                if (colorElement != null) {
                    Attribute valAtt = colorElement.attribute("val");
                    if (valAtt != null) {
                        color = portion.getThemeColor(valAtt.getValue());

                        color = ColorUtils.adjustColor(color, colorElement);
                    }
                }
            }

            if (colorElement == null) {
                colorElement = colorMasterElement.element("prstClr");
                if (colorElement != null) {
                    Attribute valAtt = colorElement.attribute("val");
                    if (valAtt != null) {

                        // The upper-cased val must equal a PresetColorEnum constant name, so
                        // darkBlue must match DARKBLUE; any other value makes valueOf throw
                        // IllegalArgumentException.
                        PresetColorEnum presetColorEnum = PresetColorEnum.valueOf(valAtt.getValue().toUpperCase());

                        color = presetColorEnum.getColor();

                        color = ColorUtils.adjustColor(color, colorElement);
                    }
                }
            }

            if (colorElement == null) {
                colorElement = colorMasterElement.element("hslClr");
                if (colorElement != null) {
                    int hueAngle = 0;
                    int satPercentage = 0;
                    int lumPercentage = 0;

                    Attribute hueAtt = colorElement.attribute("hue");
                    Attribute satAtt = colorElement.attribute("sat");
                    Attribute lumAtt = colorElement.attribute("lum");

                    if (hueAtt != null) {
                        hueAngle = Integer.parseInt(hueAtt.getValue());
                    }
                    if (satAtt != null) {
                        satPercentage = Integer.parseInt(satAtt.getValue());
                    }
                    if (lumAtt != null) {
                        lumPercentage = Integer.parseInt(lumAtt.getValue());
                    }

                    // Hue is stored in 60000ths of a degree and sat and lum in 1000ths of a
                    // percent, so hue 5400000 becomes 90.0 and sat 50000 becomes 50.0.
                    float hue = (hueAngle / 60000.0f);
                    float sat = (satPercentage / 1000.0f);
                    float lum = (lumPercentage / 1000.0f);

                    color = ColorUtils.createColor(hue, sat, lum);
                    color = ColorUtils.adjustColor(color, colorElement);
                }
            }

            if (colorElement == null) {
                colorElement = colorMasterElement.element("scrgbClr");
                if (colorElement != null) {
                    int redPercentage = 0;
                    int greenPercentage = 0;
                    int bluePercentage = 0;

                    Attribute redAtt = colorElement.attribute("r");
                    Attribute greenAtt = colorElement.attribute("g");
                    Attribute blueAtt = colorElement.attribute("b");

                    if (redAtt != null) {
                        redPercentage = Integer.parseInt(redAtt.getValue());
                    }
                    if (greenAtt != null) {
                        greenPercentage = Integer.parseInt(greenAtt.getValue());
                    }
                    if (blueAtt != null) {
                        bluePercentage = Integer.parseInt(blueAtt.getValue());
                    }

                    // Components are in 1000ths of a percent, so r 50000 gives 255 times 0.5 =
                    // 127.5, rounded to 128; a value above 100000 exceeds 255 and the Color
                    // constructor throws IllegalArgumentException.
                    int red = Math.round(255 * (redPercentage / 100000f));
                    int green = Math.round(255 * (greenPercentage / 100000f));
                    int blue = Math.round(255 * (bluePercentage / 100000f));

                    color = new Color(red, green, blue);
                    color = ColorUtils.adjustColor(color, colorElement);
                }
            }
        }
        return color;
    }

    /**
     * Returns the typeface attribute of the fontType child, such as latin, under the path; a
     * missing element or attribute, or a theme reference like +mn-lt, yields the empty string.
     */
    public static String getFontName(Element sourceElement, String fontType, String[] path) {
        String fontName = "";
        Element masterFormatElement = XmlUtils.selectSingleNode(sourceElement, path);
        if (masterFormatElement != null) {
            Element fontTypeElement = masterFormatElement.element(fontType);
            if (fontTypeElement != null) {
                String fontTypeName = fontTypeElement.attributeValue(TYPEFACE);
                if (fontTypeName != null) {
                    Matcher fontNameMatcher = FONT_NOT_DEFINED.matcher(fontTypeName);
                    if (!fontNameMatcher.find()) {
                        return fontTypeName;
                    }
                }
            }
        }
        return fontName;
    }

    /**
     * Returns false when the name contains a theme font reference such as +mj-ea; a null name
     * throws NullPointerException from the matcher.
     */
    public static boolean isValidFontName(String fontName) {
        boolean valid = false;
        Matcher fontNameMatcher = FONT_NOT_DEFINED.matcher(fontName);
        if (!fontNameMatcher.find()) {
            valid = true;
        }
        return valid;
    }
}
