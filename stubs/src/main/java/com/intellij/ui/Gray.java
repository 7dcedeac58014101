// Stand-in for the host platform's Gray: shades of grey by level.
package com.intellij.ui;

import java.awt.Color;

public final class Gray extends Color {
  public static final Gray _60 = new Gray(60);
  public static final Gray _70 = new Gray(70);
  public static final Gray _200 = new Gray(200);
  public static final Gray _220 = new Gray(220);

  private Gray(int num) {
    super(num, num, num);
  }

  public static final Gray _110 = new Gray(110);
  public static final Gray _185 = new Gray(185);
}
