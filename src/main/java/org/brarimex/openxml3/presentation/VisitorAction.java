package org.brarimex.openxml3.presentation;

/*
 * Actions available to a visitor while traversing a hierarchy
 */
public class VisitorAction {

  /*
   * Continue traversing hierarchy
   */
  public static final int CONTINUE = 0;

  /*
   * Skip this part and continue traversing hierarchy
   */
  public static final int SKIP = 1;

  /*
   * Stop traversing hierarchy
   */
  public static final int STOP = 2;

  /**
   * Private, so the class serves only to hold the int action constants.
   */
  private VisitorAction() {
  }
}
