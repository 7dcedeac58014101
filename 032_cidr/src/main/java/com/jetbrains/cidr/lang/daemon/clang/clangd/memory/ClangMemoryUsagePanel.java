/*
 * Shows clangd memory use in the status bar as a button whose text reads used and limit megabytes
 * over a bar filled in proportion to used/limit, and clicking it calls shutDownServer on the
 * started language service. Watchdog events arrive through the project message bus, are moved to
 * the UI thread and stored as the last reported values. updateState then copies those into the
 * shown values and drops the cached image so the next paint rebuilds it. paintComponent draws into
 * a cached image and reuses it until the cache is cleared or the pressed state flips.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ui.ImageUtil;
import com.intellij.util.ui.JBSwingUtilities;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangMemoryUsagePanel extends JButton implements CustomStatusBarWidget, Activatable, ClangMemoryUsageWatchDogListener {
  public static final String WIDGET_ID = "ClangdMemory";
  private static final Color USED_COLOR = new JBColor(Gray._185, Gray._110);

  @NotNull private final Project myProject;

  /**
   * Message filled with 99999 for both numbers, so the fixed width from getPreferredSize fits
   * five-digit megabyte values.
   */
  @NotNull private final String mySample;
  /**
   * The last-reported pair holds the newest event values, and the shown pair holds what is
   * painted; updateState compares the two pairs to decide whether to repaint.
   */
  private volatile long myLastReported = 0;
  private volatile long myShown = 0;
  private volatile long myLastLimit = 0;
  private volatile long myLimitShown = 0;
  private BufferedImage myBufferedImage;
  /**
   * Pressed state seen at the last paint, so pressing or releasing forces a fresh image with the
   * text colour changed.
   */
  private boolean myWasPressed;

  public ClangMemoryUsagePanel(@NotNull Project project) {
    myProject = project;
    mySample = ClangdBundle.message("language.cpp.clangd.memory.usage.message", 99999, 99999);

    setOpaque(false);
    setFocusable(false);

    ClangLanguageServiceProvider clangServiceProvider = ClangLanguageServiceProvider.getProvider(myProject);
    addActionListener(e -> ClangLanguageServiceProvider.getIfStarted(clangServiceProvider).shutDownServer());

    setBorder(StatusBarWidget.WidgetBorder.INSTANCE);
    // All four counters are still 0 here, so the first tooltip reads 0 of 0; the divisor 1_048_576
    // (2^20) turns bytes into megabytes.
    setToolTipText(ClangdBundle.message("language.cpp.clangd.memory.usage.tooltip.message", myShown / 1_048_576L, myLimitShown / 1_048_576L));

    updateUI();
    // Makes showNotify run whenever the widget becomes visible, so values that arrived while it
    // was hidden get shown.
    new UiNotifyConnector(this, this);

    // Connecting with this widget as the parent disposable ends the subscription when the widget
    // is disposed.
    project.getMessageBus().connect(this).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, this);

    setVisible(true);
    revalidate();
  }

  @Override
  public void showNotify() {
    updateState();
  }

  @Override
  public void dispose() {
    myBufferedImage = null;
  }

  @Override
  public void install(@NotNull StatusBar statusBar) {}

  @Nullable
  @Override
  public StatusBarWidget.WidgetPresentation getPresentation() {
    return null;
  }

  @NotNull
  @Override
  public String ID() {
    return WIDGET_ID;
  }

  @Override
  public void updateUI() {
    // Look-and-feel changes can alter colours and fonts, so the cached image is dropped before the
    // new UI is installed.
    myBufferedImage = null;
    super.updateUI();
    setFont(getWidgetFont());
  }

  private static Font getWidgetFont() {
    return JBUI.Fonts.label(11f);
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public void paintComponent(Graphics g) {
    boolean pressed = getModel().isPressed();
    boolean stateChanged = myWasPressed != pressed;
    myWasPressed = pressed;


    if (myBufferedImage == null || stateChanged) {
      final Dimension size = getSize();
      final Insets insets = getInsets();

      myBufferedImage = ImageUtil.createImage(g, size.width, size.height, BufferedImage.TYPE_INT_ARGB);

      final Graphics2D g2 = JBSwingUtilities.runGlobalCGTransform(this, myBufferedImage.createGraphics());
      UISettings.setupAntialiasing(g2);
      g2.setFont(this.getFont());

      int textHeight = g2.getFontMetrics().getAscent();

      // A limit of 0 or less means no known limit, and the bar stays empty; this also keeps the
      // division below from dividing by zero.
      boolean disabled = myLimitShown <= 0;
      long maxMem = disabled ? 0 : myLimitShown;
      long usedMem = disabled ? 0 : myShown;

      // The multiplication is done in long before dividing, e.g. width 200, used 512 MB, limit
      // 2048 MB gives 200 * 536870912 / 2147483648 = 50 pixels.
      int usedBarLength = disabled ? 0 : (int)(size.width * usedMem / maxMem);

      g2.setColor(UIUtil.getPanelBackground());
      g2.fillRect(0, 0, size.width, size.height);

      g2.setColor(USED_COLOR);
      g2.fillRect(0, 0, usedBarLength, size.height);

      g2.setColor(pressed ? UIUtil.getLabelDisabledForeground() : JBColor.foreground());
      String text = ClangdBundle.message("language.cpp.clangd.memory.usage.message", usedMem / 1_048_576L, maxMem / 1_048_576L);
      int textX = insets.left;
      // Centres the ascent inside the insets, then lifts it by one scaled pixel, e.g. height 20,
      // insets 2 and 2, ascent 10: 2 + 3 + 10 - 1 = 14.
      int textY = insets.top + (size.height - insets.top - insets.bottom - textHeight) / 2 + textHeight - JBUIScale.scale(1);
      g2.drawString(text, textX, textY);
      g2.dispose();
    }

    StartupUiUtil.drawImage(g, myBufferedImage, 0, 0, null);
  }

  @Override
  public Dimension getPreferredSize() {
    // Size comes from the widget font and the sample text, not the current value, so the widget
    // does not resize as numbers change; the minimum and maximum sizes return the same value.
    final FontMetrics fontMetrics = getFontMetrics(getWidgetFont());
    final Insets insets = getInsets();
    int width = fontMetrics.stringWidth(mySample) + insets.left + insets.right + JBUIScale.scale(2);
    int height = fontMetrics.getHeight() + insets.top + insets.bottom + JBUIScale.scale(2);
    return new Dimension(width, height);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  @Override
  public void onMaxMemoryChanged(final long maxMemory) {
    // Events may come from any thread, so the value is stored on the UI thread and skipped once
    // the project is disposed.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (myProject.isDisposed()) return;
      myLastLimit = maxMemory;
      if (isShowing()) {
        updateState();
      }
    });
  }

  @Override
  public void onUsedMemoryChanged(final long usedMemory) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (myProject.isDisposed()) return;
      myLastReported = usedMemory;
      // The limit is also re-read from the watchdog, so each usage event brings the limit up to
      // date even if a limit event was missed.
      ClangMemoryUsageWatchDog memoryUsageWatchDog = ClangLanguageServiceProvider.getIfStarted(myProject).getMemoryUsageWatchDog();

      if (memoryUsageWatchDog != null) {
        myLastLimit = memoryUsageWatchDog.getMaxMemory();
      }

      if (isShowing()) {
        updateState();
      }
    });
  }

  private void updateState() {
    // Repaints and updates the tooltip only when either value differs from what is shown, so
    // repeated identical reports cost nothing.
    if (myLastReported != myShown || myLastLimit != myLimitShown) {
      myShown = myLastReported;
      myLimitShown = myLastLimit;
      UIUtil.invokeLaterIfNeeded(() -> {
        myBufferedImage = null;
        repaint();
      });
      setToolTipText(ClangdBundle.message("language.cpp.clangd.memory.usage.tooltip.message", myShown / 1_048_576L, myLimitShown / 1_048_576L));
    }
  }
}
