/*
 * A status-bar button that draws clangd memory use as a horizontal fill bar with "used/limit"
 * text, shows main and indexer figures in its tooltip, and shuts down the language server when
 * clicked. Watchdog listeners are subscribed on each service's message bus, either when the
 * provider reports a service start or right away in the constructor for services already active.
 * Each callback hops to the UI thread, stores raw "last" values, and calls updateState when the
 * widget is showing. updateState copies them into the "shown" fields, drops the cached image and
 * rebuilds the tooltip. Painting and the tooltip read only the "shown" fields.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.HtmlBuilder;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener;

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

public final class ClangMemoryUsagePanel extends JButton implements CustomStatusBarWidget, Activatable {
  public static final String WIDGET_ID = "ClangdMemory";
  /**
   * Fill colour of the used-memory part of the bar, with separate light and dark theme shades.
   */
  private static final Color USED_COLOR = new JBColor(Gray._185, Gray._110);

  private final @NotNull Project myProject;
  /**
   * Message formatted with 99999 for both numbers; it is used only to size the widget, so the
   * width stays fixed as real values change digit count.
   */
  private final @NotNull
  String mySample;
  /**
   * Each "last" field is written by a listener and each "Shown" twin is copied from it by
   * updateState; volatile because the fields are read and written from lambdas run on other
   * threads.
   */
  private volatile long myLastReported = 0;
  private volatile long myShown = 0;
  private volatile long myLastLimit = 0;
  private volatile long myLimitShown = 0;

  private volatile long myLastAvgUsed = 0;
  private volatile long myLastAvgUsedShown = 0;
  private volatile long myLastMaxUsed = 0;
  private volatile long myLastMaxUsedShown = 0;

  /**
   * Indexer counterparts; the painted bar never uses them, only the tooltip does, and only when
   * the indexer registry flag is on.
   */
  private volatile long myIndexerLastReported = 0;
  private volatile long myIndexerShown = 0;
  private volatile long myIndexerLastLimit = 0;
  private volatile long myIndexerLimitShown = 0;

  private volatile long myIndexerLastAvgUsed = 0;
  private volatile long myIndexerLastAvgUsedShown = 0;
  private volatile long myIndexerLastMaxUsed = 0;
  private volatile long myIndexerLastMaxUsedShown = 0;

  /**
   * Rendered widget image; null means stale and forces a full redraw on the next paint.
   */
  private BufferedImage myBufferedImage;
  /**
   * Pressed state seen by the previous paint, so pressing or releasing the button redraws with the
   * other text colour.
   */
  private boolean myWasPressed;

  public ClangMemoryUsagePanel(@NotNull Project project) {
    myProject = project;
    mySample = ClangdBundle.message("language.cpp.clangd.memory.usage.message", 99999, 99999);
    setOpaque(false);
    setFocusable(false);

    final ClangLanguageServiceProvider clangServiceProvider = ClangLanguageServiceProvider.getProvider(myProject);
    addActionListener(e -> ClangLanguageServiceProvider.getIfStarted(clangServiceProvider).shutDownServer());
    setBorder(JBUI.CurrentTheme.StatusBar.Widget.border());
    updateToolTip();
    updateUI();

    // Calls showNotify whenever the widget becomes visible, which catches up on values that
    // arrived while hidden, since listeners only refresh a showing widget.
    new UiNotifyConnector(this, this);

    // Connecting with this widget as the disposable ties the provider subscription to the widget's
    // lifetime; per-service subscriptions instead end with each service's own disposable.
    project.getMessageBus().connect(this).subscribe(
      ClangLanguageServiceProviderListener.TOPIC,
      new ClangLanguageServiceProviderListener() {
        public void onServiceStarted(@NotNull final ClangLanguageService service) {
          if (!service.isIndexer()) {
            service.getMessageBus().connect(service.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new MainListener());
          }
          else {
            service.getMessageBus().connect(service.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new IndexerListener());
          }
        }
      }
    );

    // A service that was already running when the widget was built has no start event left to
    // deliver, so active main and indexer services are subscribed directly here.
    final var provider = clangServiceProvider;
    final var clangLanguageService = provider == null ? null : provider.getIfStarted();
    if (clangLanguageService != null && clangLanguageService.isActive()) {
      clangLanguageService.getMessageBus().connect(clangLanguageService.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new MainListener());
    }

    final var clangdIndexingLanguageService = provider == null ? null : provider.getIfStartedIndexer();
    if (clangdIndexingLanguageService != null && clangdIndexingLanguageService.isActive()) {
      clangdIndexingLanguageService.getMessageBus().connect(clangdIndexingLanguageService.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new IndexerListener());
    }

    setVisible(true);
    revalidate();
  }

  public void showNotify() {
    updateState();
  }

  /**
   * Only the cached image is released; the bus subscriptions end through their own disposables.
   */
  public void dispose() {
    myBufferedImage = null;
  }

  @Override
  public void install(@NotNull StatusBar statusBar) {
  }

  /**
   * No presentation is supplied because the widget paints itself as a custom component.
   */
  @Override
  @Nullable
  public StatusBarWidget.WidgetPresentation getPresentation() {
    return null;
  }

  @Override
  @NotNull
  public String ID() {
    return WIDGET_ID;
  }

  /**
   * Also runs on look-and-feel changes; clearing the cache makes the next paint pick up new theme
   * colours, and the 11pt label font is reapplied after the UI update.
   */
  public void updateUI() {
    myBufferedImage = null;
    super.updateUI();
    setFont(getWidgetFont());
  }

  private static Font getWidgetFont() {
    return JBUI.Fonts.label(11.0f);
  }

  public JComponent getComponent() {
    return this;
  }

  @Override
  public void paintComponent(Graphics g) {
    final boolean pressed = getModel().isPressed();
    final boolean stateChanged = myWasPressed != pressed;
    myWasPressed = pressed;
    if (myBufferedImage == null || stateChanged) {
      final Dimension size = getSize();
      final Insets insets = getInsets();
      myBufferedImage = ImageUtil.createImage(g, size.width, size.height, BufferedImage.TYPE_INT_ARGB);
      final Graphics2D g2 = JBSwingUtilities.runGlobalCGTransform(this, myBufferedImage.createGraphics());
      UISettings.setupAntialiasing(g2);
      g2.setFont(getFont());
      final int textHeight = g2.getFontMetrics().getAscent();
      // A limit of zero or less means nothing has been reported yet; the bar stays empty, the text
      // shows 0/0, and the division below never sees a zero divisor.
      final boolean disabled = myLimitShown <= 0;
      final long maxMem = disabled ? 0 : myLimitShown;
      final long usedMem = disabled ? 0 : myShown;
      // The product is computed in long before the cast: width 120, used 512 MiB and limit 2048
      // MiB give 120*512/2048 = 30 pixels of fill.
      final int usedBarLength = disabled ? 0 : (int)(size.width * usedMem / maxMem);
      g2.setColor(UIUtil.getPanelBackground());
      g2.fillRect(0, 0, size.width, size.height);
      g2.setColor(USED_COLOR);
      g2.fillRect(0, 0, usedBarLength, size.height);
      g2.setColor(pressed ? UIUtil.getLabelDisabledForeground() : JBColor.foreground());

      // Bytes become MiB by integer division, so 1,610,612,736 bytes reads as 1536.
      final String text =
        ClangdBundle.message("language.cpp.clangd.memory.usage.message", usedMem / 1024 / 1024, maxMem / 1024 / 1024);
      final int textX  = insets.left;
      // Centres the text baseline in the content area and lifts it one scaled pixel: height 24,
      // insets 3 and 3 and ascent 11 give 3 + (24-3-3-11)/2 + 11 - 1 = 16.
      final int textY = insets.top + (size.height - insets.top - insets.bottom - textHeight) / 2 + textHeight - JBUIScale.scale(1);
      g2.drawString(text, textX, textY);
      g2.dispose();
    }
    // Every paint blits the cached image, so the text and bar are only rebuilt when invalidated.
    StartupUiUtil.drawImage(g, myBufferedImage, 0, 0, null);
  }

  @Override
  public Dimension getPreferredSize() {
    final FontMetrics metrics = getFontMetrics(getWidgetFont());
    final Insets insets = getInsets();
    // Minimum and maximum sizes return this same value, so the widget keeps one fixed size derived
    // from the sample text plus insets and a two-pixel margin.
    final int width = metrics.stringWidth(mySample) + insets.left + insets.right + JBUIScale.scale(2);
    final int height = metrics.getHeight() + insets.top + insets.bottom + JBUIScale.scale(2);
    return new Dimension(width, height);
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  /**
   * Receives watchdog events for the main, non-indexer server; each callback is deferred with
   * invokeLater and does nothing once the project is disposed.
   */
  private class MainListener implements ClangMemoryUsageWatchDogListener {
    public void onMaxMemoryChanged(long maxMemory) {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (myProject.isDisposed())
          return;
        myLastLimit = maxMemory;
        if (isShowing()) {
          updateState();
        }
      });
    }

    public void onUsedMemoryChanged(long usedMemory) {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (myProject.isDisposed()) return;

        myLastReported = usedMemory;

        // Besides the reported usage, the limit, average and peak are re-read from the started
        // main service's watchdog, so a single usage event refreshes all four main figures.
        final ClangMemoryUsageWatchDog memoryUsageWatchDog = ClangLanguageServiceProvider.getIfStarted(myProject).getMemoryUsageWatchDog();
        if (memoryUsageWatchDog != null) {
          myLastLimit = memoryUsageWatchDog.getMaxMemory();
          myLastAvgUsed = memoryUsageWatchDog.getUsedAverageMemory();
          myLastMaxUsed = memoryUsageWatchDog.getUsedMaxMemory();
        }

        if (isShowing()) {
          updateState();
        }
      });
    }
  }

  private class IndexerListener implements ClangMemoryUsageWatchDogListener {
    public void onMaxMemoryChanged(long maxMemory) {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (myProject.isDisposed())
          return;
        myIndexerLastLimit = maxMemory;
        if (isShowing()) {
          updateState();
        }
      });
    }

    public void onUsedMemoryChanged(long usedMemory) {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (myProject.isDisposed()) return;

        // The value is stored before the provider and indexer lookups, so it still reaches the
        // display at the next updateState even if either lookup returns early.
        myIndexerLastReported = usedMemory;

        final ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
        if (provider == null) return;

        final ClangLanguageService indexer = provider.getIfStartedIndexer();
        if (indexer == null) return;

        final ClangMemoryUsageWatchDog memoryUsageWatchDog = indexer.getMemoryUsageWatchDog();
        if (memoryUsageWatchDog != null) {
          myIndexerLastLimit = memoryUsageWatchDog.getMaxMemory();

          myIndexerLastAvgUsed = memoryUsageWatchDog.getUsedAverageMemory();
          myIndexerLastMaxUsed = memoryUsageWatchDog.getUsedMaxMemory();
        }

        if (isShowing()) {
          updateState();
        }
      });
    }
  }

  /**
   * If any of the eight last/shown pairs differ, all eight are copied at once, so the bar and
   * tooltip always show one consistent snapshot; with no change, nothing is repainted.
   */
  private void updateState() {
    if (myLastReported != myShown ||
        myLastAvgUsed != myLastAvgUsedShown ||
        myLastMaxUsed != myLastMaxUsedShown ||
        myLastLimit != myLimitShown ||
        myIndexerLastReported != myIndexerShown ||
        myIndexerLastLimit != myIndexerLimitShown ||
        myIndexerLastAvgUsed != myIndexerLastAvgUsedShown ||
        myIndexerLastMaxUsed != myIndexerLastMaxUsedShown) {
      myShown = myLastReported;
      myLimitShown = myLastLimit;

      myLastAvgUsedShown = myLastAvgUsed;
      myLastMaxUsedShown = myLastMaxUsed;

      myIndexerShown = myIndexerLastReported;
      myIndexerLimitShown = myIndexerLastLimit;

      myIndexerLastAvgUsedShown = myIndexerLastAvgUsed;
      myIndexerLastMaxUsedShown = myIndexerLastMaxUsed;

      // Clearing the image and repainting run on the UI thread, since the method can be reached
      // through showNotify as well as from listeners.
      UIUtil.invokeLaterIfNeeded(() -> {
        myBufferedImage = null;
        repaint();
      });
      updateToolTip();
    }
  }

  /**
   * Builds the tooltip from shown values in MiB: used, limit, average and peak for the main
   * server, then a line break and the same four for the indexer when the registry flag is set.
   */
  private void updateToolTip() {
    final HtmlBuilder tooltip = new HtmlBuilder();
    tooltip.append(ClangdBundle.message("language.cpp.clangd.memory.usage.tooltip.message",
                                        myShown / 1024 / 1024,
                                        myLimitShown / 1024 / 1024,
                                        myLastAvgUsedShown / 1024 / 1024,
                                        myLastMaxUsedShown / 1024 / 1024));
    if (Registry.is("clion.clang.clangd.index.on")) {
      tooltip.br();
      tooltip.append(ClangdBundle.message("language.cpp.clangd.indexer.memory.usage.tooltip.message",
                                          myIndexerShown / 1024 / 1024,
                                          myIndexerLimitShown / 1024 / 1024,
                                          myIndexerLastAvgUsedShown / 1024 / 1024,
                                          myIndexerLastMaxUsedShown / 1024 / 1024));
    }

    setToolTipText(tooltip.toString());
  }
}
