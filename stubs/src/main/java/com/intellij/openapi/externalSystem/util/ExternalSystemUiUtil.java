// Stand-in for the host platform's ExternalSystemUiUtil: layout helpers of external system settings controls.
package com.intellij.openapi.externalSystem.util;

import com.intellij.util.ui.GridBag;
import org.jetbrains.annotations.NotNull;

import java.awt.GridBagConstraints;

public final class ExternalSystemUiUtil {
  public static final int INSETS = 5;

  private ExternalSystemUiUtil() {
  }

  /** A label cell at the start of a row, indented by the level. */
  public static @NotNull GridBag getLabelConstraints(int indentLevel) {
    GridBag result = new GridBag();
    result.anchor = GridBagConstraints.WEST;
    result.weightx = 0;
    return result.insets(INSETS, INSETS + INSETS * indentLevel, 0, INSETS);
  }

  /** A cell filling the rest of the row, indented by the level. */
  public static @NotNull GridBag getFillLineConstraints(int indentLevel) {
    GridBag result = new GridBag().coverLine();
    result.weightx = 1;
    result.fill = GridBagConstraints.HORIZONTAL;
    result.anchor = GridBagConstraints.WEST;
    return result.insets(INSETS, INSETS + INSETS * indentLevel, 0, INSETS);
  }

  /** Releases what a settings control holds; the controls here hold nothing beyond their Swing components. */
  public static void disposeUi(@NotNull Object control) {
  }
}
