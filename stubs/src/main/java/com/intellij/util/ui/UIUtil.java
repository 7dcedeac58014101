// Stand-in for the host platform's UIUtil: waits for the application's event thread, runs later on the Swing event thread.
package com.intellij.util.ui;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

public final class UIUtil {
  /** Runs on the application's event thread (the caller is it meanwhile), as the host's does while the caller waits. */
  public static void invokeAndWaitIfNeeded(@NotNull Runnable runnable) {
    ApplicationManager.getApplication().invokeAndWait(runnable);
  }

  /** The component itself or its nearest parent of the class; null when none is. */
  public static <T> @org.jetbrains.annotations.Nullable T getParentOfType(@NotNull Class<? extends T> cls, @org.jetbrains.annotations.Nullable java.awt.Component component) {
    for (java.awt.Component c = component; c != null; c = c.getParent()) {
      if (cls.isInstance(c)) return cls.cast(c);
    }
    return null;
  }

  public static void dispatchAllInvocationEvents() {
  }

  public static final java.awt.Insets PANEL_REGULAR_INSETS = new java.awt.Insets(8, 12, 8, 12);

  /** The first non-null anchor of the panels, set as every panel's anchor. */
  public static javax.swing.JComponent mergeComponentsWithAnchor(com.intellij.ui.PanelWithAnchor @NotNull [] panels) {
    javax.swing.JComponent anchor = null;
    for (com.intellij.ui.PanelWithAnchor panel : panels) {
      if (panel != null && anchor == null) anchor = panel.getAnchor();
    }
    for (com.intellij.ui.PanelWithAnchor panel : panels) {
      if (panel != null) panel.setAnchor(anchor);
    }
    return anchor;
  }

  /** Runs at once on the event thread, else later on it. */
  public static void invokeLaterIfNeeded(@org.jetbrains.annotations.NotNull Runnable runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) runnable.run();
    else javax.swing.SwingUtilities.invokeLater(runnable);
  }

  public enum FontSize {NORMAL, SMALL, MINI}

  /** The label font of the look and feel, made smaller for the smaller sizes. */
  public static @NotNull java.awt.Font getLabelFont(@NotNull FontSize size) {
    java.awt.Font font = javax.swing.UIManager.getFont("Label.font");
    if (font == null) font = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13);
    return switch (size) {
      case NORMAL -> font;
      case SMALL -> font.deriveFont(font.getSize2D() - 2);
      case MINI -> font.deriveFont(font.getSize2D() - 4);
    };
  }
  public static void setCursor(@NotNull java.awt.Component component, @org.jetbrains.annotations.Nullable java.awt.Cursor cursor) {
    if (component.getCursor() != cursor) component.setCursor(cursor);
  }

  public enum ComponentStyle { LARGE, REGULAR, SMALL, MINI }

  public enum FontColor { NORMAL, BRIGHTER }

  public static javax.swing.Icon getBalloonWarningIcon() {
    return com.intellij.icons.AllIcons.General.BalloonWarning;
  }

  public static java.awt.Color getPanelBackground() {
    return javax.swing.UIManager.getColor("Panel.background");
  }

  public static java.awt.Color getListForeground(boolean selected, boolean focused) {
    return javax.swing.UIManager.getColor(selected ? "List.selectionForeground" : "List.foreground");
  }

  public static java.awt.Color getListBackground(boolean selected, boolean focused) {
    return javax.swing.UIManager.getColor(selected ? "List.selectionBackground" : "List.background");
  }

  public static java.awt.Color getListBackground() {
    return getListBackground(false, false);
  }

  public static java.awt.Color getListSelectionBackground(boolean focused) {
    return getListBackground(true, focused);
  }

  public static java.awt.Color getListSelectionForeground(boolean focused) {
    return getListForeground(true, focused);
  }

  public static java.awt.Color getInactiveTextColor() {
    return javax.swing.UIManager.getColor("Label.disabledForeground");
  }

  public static java.awt.Font getListFont() {
    return javax.swing.UIManager.getFont("List.font");
  }

  /** Scrolls the list so that its selected row is visible. */
  public static void scrollListToVisibleIfNeeded(@org.jetbrains.annotations.NotNull javax.swing.JList<?> list) {
    int index = list.getSelectedIndex();
    if (index >= 0) list.ensureIndexIsVisible(index);
  }

  /** Fills the header area with the panel background and draws its top line if asked. */
  public static void drawHeader(java.awt.Graphics g, int x, int width, int height, boolean active, boolean drawTopLine) {
    g.setColor(getPanelBackground());
    g.fillRect(x, 0, width, height);
    if (drawTopLine) {
      g.setColor(java.awt.Color.GRAY);
      g.drawLine(x, 0, width, 0);
    }
  }

  public static java.awt.Color getLabelDisabledForeground() {
    return java.awt.Color.GRAY;
  }

  /** Enables or disables the component and, if asked, everything inside it. */
  public static void setEnabled(@NotNull java.awt.Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof java.awt.Container) {
      for (java.awt.Component child : ((java.awt.Container)component).getComponents()) {
        setEnabled(child, enabled, true);
      }
    }
  }
  public static java.awt.Font getButtonFont() {
    java.awt.Font font = javax.swing.UIManager.getFont("Button.font");
    return font != null ? font : getListFont();
  }

  public static java.awt.Color getContextHelpForeground() {
    return java.awt.Color.GRAY;
  }

  public static java.awt.Color getToolTipActionBackground() {
    return getPanelBackground();
  }

  /** Sets the background of the component and of all components inside it. */
  public static void changeBackGround(@NotNull java.awt.Component component, java.awt.Color background) {
    component.setBackground(background);
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) changeBackGround(child, background);
    }
  }

  /** Adds empty space of the given sizes around the component's border. */
  public static void addInsets(@NotNull javax.swing.JComponent component, int top, int left, int bottom, int right) {
    javax.swing.border.Border empty = javax.swing.BorderFactory.createEmptyBorder(top, left, bottom, right);
    component.setBorder(component.getBorder() == null ? empty : javax.swing.BorderFactory.createCompoundBorder(empty, component.getBorder()));
  }

  /** Whether the component is shown on the screen. */
  public static boolean isShowing(@org.jetbrains.annotations.NotNull java.awt.Component component) {
    return component.isShowing();
  }
}
