/*
 * Maps each underline style's integer id to its text value, with ids running from 1 to 17 in
 * declaration order.
 */
package org.brarimex.openxml3.presentation;

public enum UnderlineType {

  SNG(1, "sng"),
  DBL(2, "dbl"),
  HEAVY(3, "heavy"),
  DOTTED(4, "dotted"),
  DOTTEDHEAVY(5, "dottedHeavy"),
  DASH(6, "dash"),
  DASHHEAVY(7, "dashHeavy"),
  DASHLONG(8, "dashLong"),
  DASHLONGHEAVY(9, "dashLongHeavy"),
  DOTDASH(10, "dotDash"),
  DOTDASHHEAVY(11, "dotDashHeavy"),
  DOTDOTDASH(12, "dotDotDash"),
  DOTDOTDASHHEAVY(13, "dotDotDashHeavy"),
  WAVY(14, "wavy"),
  WAVYHEAVY(15, "wavyHeavy"),
  WAVYDBL(16, "wavyDbl"),
  NONE(17, "none");

  /**
   * Scans values() in order; for example, getUnderlineType(2) returns dbl. An id with no constant,
   * such as 0 or 18, returns null rather than throwing.
   */
  public static String getUnderlineType(int typeId) {
    UnderlineType[] types = UnderlineType.values();

    for (UnderlineType type : types) {
      if (type.getId() == typeId) {
        return type.getType();
      }
    }
    return null;
  }

  private int _id;

  private String _type;

  UnderlineType(int id, String type) {
    _id = id;
    _type = type;
  }

  public int getId() {
    return _id;
  }

  public String getType() {
    return _type;
  }
}
