/*
 * Mutable holder for an underline's integer type and color, defaulting to type 0 and black.
 */
package org.brarimex.openxml3.presentation;

import java.awt.Color;

public class Underline {

  /**
   * Zero is below UnderlineType's ids, so getUnderlineType returns null for it.
   */
  public static final int NO_UNDERLINE = 0;
  public static final Color NO_COLOR = Color.BLACK;

  private int _type;
  private Color _color;

  public Underline() {
    _type = NO_UNDERLINE;
    _color = NO_COLOR;
  }

  public Underline(int type, Color color) {
    _type = type;
    _color = color;
  }

  public Color getColor() {
    return _color;
  }

  public int getType() {
    return _type;
  }

  public void setColor(Color color) {
    _color = color;
  }

  public void setType(int type) {
    _type = type;
  }
}
