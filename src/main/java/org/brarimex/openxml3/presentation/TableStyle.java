/*
 * Resolves text formatting for the portion of a table cell from a parsed table styles part. The
 * constructor parses the stream once and keeps its root. Each public getter passes an anonymous
 * callback to one shared walk in getFontFormatInternal. That walk finds the tblStyle whose id
 * matches the table's style id. It then visits the style parts that apply to the portion's cell,
 * using the row number, the column, the first and last flags and the table's allowed options. The
 * callback reads one property from each tcTxStyle it finds (a color, a b or i attribute, or a
 * fontRef index), and the walk returns the value from the last part that applied, or null.
 */
package org.brarimex.openxml3.presentation;

import java.awt.Color;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.openxml3.utils.ColorUtils;
import org.brarimex.openxml3.utils.XmlUtils;

class TableStyle {

  /**
   * Keys into the table's allowed-options map; each one gates a single style part in
   * getFontFormatInternal.
   */
  private static final String FIRSTROW = "firstRow";
  private static final String LASTROW = "lastRow";
  private static final String FIRSTCOL = "firstCol";
  private static final String LASTCOL = "lastCol";
  private static final String BANDROW = "bandRow";
  private static final String BANDCOL = "bandCol";

  /**
   * Root of the parsed table styles document; it is set once by the constructor and only read
   * afterwards.
   */
  private Element _tableStylesElement;

  /**
   * Parsing happens here, once per instance; every later lookup searches the same tree.
   */
  public TableStyle(InputStream tableStylesInput) throws Exception {
    Document tableStyleDocument = XmlParser.parseInputStream(tableStylesInput);

    _tableStylesElement = tableStyleDocument.getRootElement();
  }

  /**
   * Returns null when no tblStyle matches or no applied part has a tcTxStyle. It also returns null
   * when the last applied tcTxStyle has no srgbClr or schemeClr with a val, because that null
   * replaces any earlier color.
   */
  public Color getFontColor(Portion portion) {

    // The empty searchPath hands the tcTxStyle element itself to getColor, which looks for the
    // color elements directly under it.
    Color color = getFontFormatInternal(portion, null, new DelegationCallback<Color>() {
      @Override
      public Color delegate(Portion portion, String styleName, Element styleElement) {
        return getColor(portion, styleElement);
      }
    }, "");

    return color;
  }

  /**
   * Only b and i are looked up; any other name returns an empty string without reading the style,
   * and a null name throws on equals. For b or i the result is the attribute text, or an empty
   * string when the last applied part lacks it, or null when no part applied.
   */
  public String getFontStyle(String styleName, Portion portion) {

    String style = "";
    if (styleName.equals("b") || styleName.equals("i")) {
      style = getFontFormatInternal(portion, styleName, new DelegationCallback<String>() {
        @Override
        public String delegate(Portion portion, String styleName, Element styleElement) {
          return getStyle(styleElement, styleName);
        }
      }, "");
    }

    return style;
  }

  /**
   * The initial false is always overwritten by the walk's result, which is null when no part
   * applied.
   */
  public Boolean isFontMajor(Portion portion) {

    Boolean isMajor = false;
    // With fontRef as the search path, isMajor gets the fontRef child of each tcTxStyle, so a part
    // whose tcTxStyle has no fontRef leaves the earlier result in place.
    isMajor = getFontFormatInternal(portion, null, new DelegationCallback<Boolean>() {
      @Override
      public Boolean delegate(Portion portion, String styleName, Element styleElement) {
        return isMajor(styleElement);
      }
    }, "fontRef");

    return isMajor;
  }

  /**
   * An srgbClr with a val wins. A schemeClr is read only when no srgbClr val was found, and its
   * name is resolved through the portion's theme. Either element is then passed to
   * ColorUtils.adjustColor, and with neither present the result is null.
   */
  private Color getColor(Portion portion, Element textStyleElement) {

    Color color = null;
    Element colorElement = textStyleElement.element("srgbClr");
    Attribute valAtt = null;
    if (colorElement != null) {
      valAtt = colorElement.attribute("val");
      if (valAtt != null) {
        color = ColorUtils.createColor(valAtt.getValue());
        color = ColorUtils.adjustColor(color, colorElement);
      }
    }
    // valAtt doubles as the found flag: it stays null when srgbClr is missing or has no val, and
    // only then is schemeClr read.
    if (valAtt == null) {
      colorElement = textStyleElement.element("schemeClr");
      if (colorElement != null) {
        valAtt = colorElement.attribute("val");
        if (valAtt != null) {
          color = portion.getThemeColor(valAtt.getValue());
          color = ColorUtils.adjustColor(color, colorElement);
        }
      }
    }

    return color;
  }

  /**
   * Applies the table style parts in a fixed order: wholeTbl, band1H or band2H, band1V or band2V,
   * firstRow, lastRow, firstCol, lastCol. Each part that applies and has a tcTxStyle replaces the
   * previous result, even when the callback returns null, so later parts win and reordering the
   * blocks changes precedence. An empty searchPath passes the tcTxStyle element itself to the
   * callback; otherwise its named child, such as fontRef, is passed.
   */
  private <T> T getFontFormatInternal(Portion portion, String styleName, DelegationCallback<T> callback,
      String searchPath) {

    T returnValue = null;
    Cell cell = portion.getParagraph().getCell();
    Map<String, Boolean> options = cell.getRow().getTable().getAllowedOptions();
    String styleId = cell.getRow().getTable().getTableStyleId();
    Element tableStylesElement = getTableStylesElement();
    // A null result means the style id matches no tblStyle, and the method returns null without
    // consulting any part.
    Element tableStyleElement =
        XmlUtils.selectSingleNode(tableStylesElement, "tblStyle", "styleId", styleId, true);
    Element textStyleElement = null;

    if (tableStyleElement != null) {

      // wholeTbl is applied first whenever it is present, giving the base value that later parts
      // override.
      if (StringUtils.isNotEmpty(searchPath)) {
        textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "wholeTbl", "tcTxStyle", searchPath);
      } else {
        textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "wholeTbl", "tcTxStyle");
      }
      if (textStyleElement != null) {
        returnValue = callback.delegate(portion, styleName, textStyleElement);
      }

      // row stripes

      boolean band1H = cell.getRow().getRowNumber() % 2 != 0;
      Boolean isBandRow = options.get(BANDROW);
      // Odd row numbers select band1H and even ones band2H; for example, row 3 gives 3 % 2 = 1, so
      // band1H applies. Both bands are gated on bandRow being true.
      if (band1H && isBandRow != null && isBandRow) {

        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band1H", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band1H", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // band2H is the complement of band1H, so at most one horizontal band applies to a row.
      boolean band2h = !band1H;
      if (band2h && isBandRow != null && isBandRow) {

        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band2H", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band2H", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // column stripes

      boolean band1V = cell.getColumn() % 2 != 0;
      // Columns use the same test as rows: column 2 gives 0 and selects band2V. Vertical bands run
      // after horizontal ones, so where both define the property the column band wins.
      Boolean isBandCol = options.get(BANDCOL);
      if (band1V && isBandCol != null && isBandCol) {

        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band1V", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band1V", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // As with rows, at most one vertical band applies to a cell.
      boolean band2V = !band1V;
      if (band2V && isBandCol != null && isBandCol) {

        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band2V", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "band2V", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // first row

      boolean firstRow = cell.getRow().isFirsRow();
      // This comes after the banding blocks, so on the header row its formatting overrides the
      // stripes. An option missing from the map counts as off, the same as false.
      Boolean isFirstRow = options.get(FIRSTROW);
      if (firstRow && isFirstRow != null && isFirstRow) {

        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "firstRow", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "firstRow", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // last row

      boolean lastRow = cell.getRow().isLastRow();
      // A row reporting both isFirsRow and isLastRow takes lastRow's value when both options are
      // on, since this block runs later.
      Boolean isLastRow = options.get(LASTROW);
      if (lastRow && isLastRow != null && isLastRow) {
        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "lastRow", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "lastRow", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // first column

      boolean firstColumn = cell.isFirstColumn();
      // Column parts run after every row part, so a corner cell takes the column value. For
      // example, the first cell of a header row with firstRow and firstCol both on gets firstCol's
      // value when both parts define it.
      Boolean isFirstColumn = options.get(FIRSTCOL);
      if (firstColumn && isFirstColumn != null && isFirstColumn) {
        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "firstCol", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "firstCol", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }

      // last column

      boolean lastColumn = cell.isLastColumn();
      // lastCol runs last, so when it applies it outranks every other part.
      Boolean isLastColumn = options.get(LASTCOL);
      if (lastColumn && isLastColumn != null && isLastColumn) {
        if (StringUtils.isNotEmpty(searchPath)) {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "lastCol", "tcTxStyle", searchPath);
        } else {
          textStyleElement = XmlUtils.selectSingleNode(tableStyleElement, "lastCol", "tcTxStyle");
        }
        if (textStyleElement != null) {
          returnValue = callback.delegate(portion, styleName, textStyleElement);
        }
      }
    }

    // This is the value from the last applied part, which may itself be null.
    return returnValue;
  }

  /**
   * Reads the named attribute directly from tcTxStyle; an absent attribute gives an empty string,
   * not null.
   */
  private String getStyle(Element textStyleElement, String styleName) {

    String style = "";
    Attribute styleNameAtt = textStyleElement.attribute(styleName);
    if (styleNameAtt != null) {
      style = styleNameAtt.getValue();
    }

    return style;
  }

  private Element getTableStylesElement() {
    return _tableStylesElement;
  }

  /**
   * Receives the fontRef element and returns true only when idx is exactly major, so minor, none
   * or a missing idx all give false.
   */
  private boolean isMajor(Element fontRefElement) {

    boolean isMajor = false;
    Attribute idxAtt = fontRefElement.attribute("idx");
    if (idxAtt != null) {
      isMajor = idxAtt.getValue().equals("major");
    }

    return isMajor;
  }

  /**
   * Lets the single walk extract a different property for each caller; styleName passes through
   * unchanged and is null for the color and font-reference lookups.
   */
  protected interface DelegationCallback<T> {
    T delegate(Portion portion, String styleName, Element styleElement);
  }
}
