/*
 * Looks up font typefaces in a parsed theme part. Both lookups descend themeElements, then
 * fontScheme, then majorFont or minorFont. One takes a major flag and prefers latin over ea, and
 * the other decodes a font type string matched by FontHelper.FONT_NOT_DEFINED.
 */
package org.brarimex.openxml3.presentation;

import java.io.InputStream;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.openxml3.utils.XmlUtils;

class Theme {

  private Element _themeElement;

  public Theme(InputStream themeInputStream) {
    Document themeDocument = XmlParser.parseInputStream(themeInputStream);
    _themeElement = themeDocument.getRootElement();
  }

  /**
   * Returns a non-empty latin typeface if there is one, else a non-empty ea typeface, else an
   * empty string. The font element and both its latin and ea children must exist, since each is
   * dereferenced directly.
   */
  public String getFontName(boolean isMajor) {

    String fontName = "";

    Element themeElement = getThemeElement();
    Element fontTypeElement;
    if (isMajor) {
      fontTypeElement = XmlUtils.selectSingleNode(themeElement, "themeElements", "fontScheme", "majorFont");
    } else {
      fontTypeElement = XmlUtils.selectSingleNode(themeElement, "themeElements", "fontScheme", "minorFont");
    }

    Element latinFontElement = fontTypeElement.element("latin");
    String latinFont = latinFontElement.attributeValue("typeface");

    Element eaFontElement = fontTypeElement.element("ea");
    String eaFont = eaFontElement.attributeValue("typeface");

    if (latinFont != null && StringUtils.isNotEmpty(latinFont)) {
      fontName = latinFont;
    } else if (eaFont != null && StringUtils.isNotEmpty(eaFont)) {
      fontName = eaFont;
    }

    return fontName;
  }

  /**
   * Returns an empty string when the pattern finds no match. Otherwise group 1 equal to mj selects
   * majorFont and any other value minorFont. Group 2 names the child element, with lt mapped to
   * latin. A missing typeface yields null.
   */
  public String getFontName(String fontType) {

    String fontName = "";
    Matcher fontNameMatcher = FontHelper.FONT_NOT_DEFINED.matcher(fontType);

    boolean isMajor = false;
    if (fontNameMatcher.find()) {
      String majorPart = fontNameMatcher.group(1);
      String fontTypePart = fontNameMatcher.group(2);

      if (majorPart.equals("mj")) {
        isMajor = true;
      }

      if (fontTypePart.equals("lt")) {
        fontTypePart = "latin";
      }

      Element themeElement = getThemeElement();

      Element fontTypeElement = null;
      if (isMajor) {
        fontTypeElement = XmlUtils.selectSingleNode(themeElement, "themeElements", "fontScheme", "majorFont");
      } else {
        fontTypeElement = XmlUtils.selectSingleNode(themeElement, "themeElements", "fontScheme", "minorFont");
      }

      Element fontElement = fontTypeElement.element(fontTypePart);
      fontName = fontElement.attributeValue("typeface");
    }

    return fontName;
  }

  public Element getThemeElement() {
    return _themeElement;
  }
}
