/*
 * Builds and drives a settings panel where the user picks a Ruby SDK, installs or updates the
 * CocoaPods gem in it, refreshes the pod spec repositories and browses the available pods, with an
 * HTML description of the selected one. A change of SDK flows through reloadSdkList into
 * reloadWithCurrentSdk, which asks CocoaPodsUtils to configure roots and then calls
 * completeReload; that method shows the pods panel only when a gem version is found, then starts
 * reloadPodList and the CDN warning check. Slow work runs on pooled threads and returns through
 * invokeLaterIfNeeded, which drops results once the panel is disposed. The pod list keeps the
 * selected pod name across reloads and uses a request timestamp so that only the latest fetch
 * fills the table.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.DynamicBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.ui.search.SearchUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.impl.SdkConfigurationUtil;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TableUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.labels.ActionLink;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.NullableConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.text.MarkdownUtil;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.actions.InstallGemAction;
import com.petebevin.markdown.MarkdownProcessor;

import icons.AppcodeIcons;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkConfigurableUtil;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkType;
import org.jetbrains.plugins.ruby.ruby.ui.RubySdkRenderer;
import org.jetbrains.plugins.ruby.utils.RubyUIUtil;

public class CocoaPodsSettingsPanel implements Disposable {

  private static final Logger LOG = Logger.getInstance(CocoaPodsSettings.class);
  /**
   * Shared by all panel instances; markdown2Html feeds pod descriptions through it when a table
   * row is selected.
   */
  private static final MarkdownProcessor ourMarkdownProcessor = new MarkdownProcessor();

  private JPanel myRoot;
  private JButton myGemButton;
  private JBTable myPodsTable;
  private JTextPane myDescriptionPane;
  private HyperlinkLabel myGemLabel;
  private JPanel myPodsPanel;
  private JButton myUpdateReposButton;
  private JSplitPane mySplitPane;
  private JPanel myGemActivityContainer;
  /**
   * Created in the constructor after the form is built and placed in myGemActivityContainer; it is
   * resumed while a gem install or update runs and suspended again when the result has been
   * handled.
   */
  private final AsyncProcessIcon myGemActivityIcon;
  private JPanel myRepoActivityContainer;
  private JComboBox<Object> mySdkComboBox;
  private JButton myAddSdkButton;
  private JButton myRemoveSdkButton;
  private ActionLink myMoreDetailsActionLink;
  private JPanel myCDNWarningPanel;
  /**
   * Spins while a repository update runs; it is suspended in the event-thread callback whether or
   * not the update failed.
   */
  private final AsyncProcessIcon myRepoActivityIcon;

  /**
   * Shared by the table, the selection listener that fills the description pane, and setPods,
   * which replaces its rows.
   */
  @NotNull private final PodTableModel myPodTableModel;
  /**
   * Set by completeReload from whether a gem version was found; the gem button reads it when
   * clicked to choose between install and update wording and the matching error title.
   */
  private boolean myGemInstalled;
  /**
   * The last pod the user selected. It is overwritten only by a non-null pod, so clearing the
   * selection while the table reloads keeps the name, and setPods can select the same pod again
   * afterwards.
   */
  @Nullable private String mySelectedPodName;
  /**
   * Start time in milliseconds of the newest reloadPodList request; a background result whose own
   * timestamp differs is discarded.
   */
  private long myPodListUpdateTimestamp;

  public JPanel getRoot() {
    return myRoot;
  }

  /**
   * Builds the components, then wires the listeners, renderers and buttons. No SDK list is loaded
   * here, so the combo box stays empty until selectSdk builds the list and triggers the first
   * reload.
   */
  public CocoaPodsSettingsPanel() {
    // Must run first: every following statement uses components that only exist after the form has
    // been built.
    $$$setupUI$$$();

    // Done before any other setup so that the listeners and renderers are attached to the final
    // component tree.
    GuiUtils.replaceJSplitPaneWithIDEASplitter(mySplitPane);
    myGemActivityIcon = createActivityIcon("CocoaPods Gem Activity");
    myGemActivityContainer.add(myGemActivityIcon, BorderLayout.CENTER);
    myRepoActivityIcon = createActivityIcon("Pods List Activity");
    myRepoActivityContainer.add(myRepoActivityIcon, BorderLayout.CENTER);

    mySdkComboBox.setRenderer(new RubySdkRenderer(true, true));
    mySdkComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // A change of selection fires a DESELECTED event for the old item and a SELECTED event for
        // the new one; reacting only to SELECTED reloads once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          reloadWithCurrentSdk();
        }
      }
    });

    myAddSdkButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        addSdk();
      }
    });

    myRemoveSdkButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        removeSdk();
      }
    });

    @NlsSafe String url = "https://cocoapods.org";
    myGemLabel.setHyperlinkTarget(url);
    myGemLabel.setToolTipText(url);

    myPodTableModel = new PodTableModel();
    // The speed search is created before the model is set and is passed to the renderer below,
    // which highlights the typed prefix in each cell.
    final TableSpeedSearch search = installSpeedSearch(myPodsTable);
    myPodsTable.setModel(myPodTableModel);
    myPodsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // getPod returns null for -1 (no selection) and for out-of-range rows, which empties the
        // description pane instead of throwing.
        final int row = myPodsTable.getSelectedRow();
        final PodDescriptor pod = myPodTableModel.getPod(row);
        myDescriptionPane.setText(pod != null ? podDescription(pod) : "");
        // Moves the caret to the start so each new description is shown from its top rather than
        // keeping the previous scroll position.
        myDescriptionPane.setCaretPosition(0);
        if (pod != null) {
          mySelectedPodName = pod.getName();
        }
      }
    });

    final PodsTableRenderer renderer = new PodsTableRenderer(search);
    // Both columns report String.class, so this single renderer paints the name and the summary
    // columns.
    myPodsTable.setDefaultRenderer(String.class, renderer);

    myDescriptionPane.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE);

    configureGemButton();
    configurePodButtons();
  }

  /**
   * Shows the SDK suggestion popup under the add button. The callback runs only for a non-null
   * result; it registers the SDK and passes it to selectSdk, which rebuilds the combo box with the
   * new SDK selected.
   */
  private void addSdk() {
    NullableConsumer<Sdk> onSdkCreatedCallBack = createdSdk -> {
      if (createdSdk != null) {
        SdkConfigurationUtil.addSdk(createdSdk);
        selectSdk(createdSdk);
      }
    };
    RubySdkConfigurableUtil.suggestAndAddSdk(null, ProjectJdkTable.getInstance().getAllJdks(), RelativePoint.getSouthWestOf(myAddSdkButton),
                                             onSdkCreatedCallBack, null, RubySdkType.getInstance());
  }

  /**
   * A null argument means keep the current selection. The wanted SDK is passed to the model only
   * if it is still a registered Ruby SDK; otherwise the first entry is selected when one exists.
   * The method ends with reloadWithCurrentSdk so the buttons and gem state match the new list even
   * when it is empty.
   */
  private void reloadSdkList(@Nullable Sdk sdkToSelect) {
    if (sdkToSelect == null) sdkToSelect = getSelectedSdk();

    List<Sdk> sdks = new ArrayList<>(ProjectJdkTable.getInstance().getSdksOfType(RubySdkType.getInstance()));
    final CollectionComboBoxModel<Object> model =
      RubyUIUtil.createSdkComboboxModel(sdks, sdks.contains(sdkToSelect) ? sdkToSelect : null);
    mySdkComboBox.setModel(model);
    if (mySdkComboBox.getSelectedIndex() < 0 && model.getSize() > 0) {
      mySdkComboBox.setSelectedIndex(0);
    }

    reloadWithCurrentSdk();
  }

  /**
   * Chooses the neighbour to select after removal: the next item if there is one, else the
   * previous one. With three SDKs, removing index 2 gives countAfter = 2, so index 1 is chosen;
   * removing index 0 chooses index 1. With a single SDK the result is null, and reloadSdkList then
   * falls back to the first entry of the rebuilt list, if any.
   */
  private void removeSdk() {
    final int selectedIndex = mySdkComboBox.getSelectedIndex();
    final Sdk selected = getSelectedSdk();
    if (selected == null) return;

    final int countAfter = mySdkComboBox.getItemCount() - 1;
    final Sdk toSelect;
    if (selectedIndex < countAfter) {
      toSelect = (Sdk)mySdkComboBox.getItemAt(selectedIndex + 1);
    }
    else if (selectedIndex > 0) {
      toSelect = (Sdk)mySdkComboBox.getItemAt(selectedIndex - 1);
    }
    else {
      toSelect = null;
    }

    // Removed before the reload so that the rebuilt list no longer contains it.
    SdkConfigurationUtil.removeSdk(selected);
    reloadSdkList(toSelect);
  }

  @Nullable
  public Sdk getSelectedSdk() {
    return (Sdk)mySdkComboBox.getSelectedItem();
  }

  @NotNull
  public Sdk getSelectedSdkNN() {
    final Sdk sdk = getSelectedSdk();
    LOG.assertTrue(sdk != null);
    return sdk;
  }

  @NotNull
  private static AsyncProcessIcon createActivityIcon(@NonNls @NotNull String name) {
    AsyncProcessIcon icon = new AsyncProcessIcon(name);
    icon.setPaintPassiveIcon(false);
    icon.setOpaque(false);
    icon.suspend();
    return icon;
  }

  @Override
  public void dispose() {

  }

  /**
   * Shows an error balloon next to a component. The message is XML-escaped, so raw process output
   * containing characters such as < or & appears as text. The balloon is tied to this panel's
   * disposal and closes on a click or key press outside it.
   */
  private void reportError(@NotNull JComponent component,
                           @NotNull @NlsContexts.PopupTitle String title,
                           @NotNull @NlsContexts.PopupContent String message,
                           @NotNull Balloon.Position position) {
    // Validates the layout first so that the anchor point is computed from current component
    // bounds.
    myRoot.validate();
    final JBPopupFactory pf = JBPopupFactory.getInstance();
    final Balloon balloon = pf.createHtmlTextBalloonBuilder(StringUtil.escapeXmlEntities(message), MessageType.ERROR, null)
      .setTitle(title)
      .setDisposable(this)
      .setBlockClicksThroughBalloon(true)
      .setHideOnClickOutside(true)
      .setCloseButtonEnabled(false)
      .setClickHandler(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {

        }
      }, true)
      .setHideOnKeyOutside(true)
      .createBalloon();
    balloon.show(getBalloonTargetPoint(component, position, pf), position);
  }

  /**
   * For a button, anchors at the middle of the edge that faces the requested position: with a
   * visible rect of x=0, y=0, width 100, height 30 and position below, the point is (50, 30). Any
   * other component, such as the pods table, gets the factory's best-guess location.
   */
  @NotNull
  private static RelativePoint getBalloonTargetPoint(@NotNull JComponent component,
                                                     @NotNull Balloon.Position position,
                                                     @NotNull JBPopupFactory pf) {
    Point targetPoint = null;
    if (component instanceof JButton) {
      final Rectangle rect = component.getVisibleRect();
      switch (position) {
        case below:
          targetPoint = new Point(rect.x + rect.width / 2, rect.y + rect.height);
          break;
        case above:
          targetPoint = new Point(rect.x + rect.width / 2, rect.y);
          break;
        case atLeft:
          targetPoint = new Point(rect.x, rect.y + rect.height / 2);
          break;
        case atRight:
          targetPoint = new Point(rect.x + rect.width, rect.y + rect.height / 2);
          break;
      }
    }
    final RelativePoint point =
      targetPoint != null ? new RelativePoint(component, targetPoint) : pf.guessBestPopupLocation(component);
    return point;
  }

  @NotNull
  private static TableSpeedSearch installSpeedSearch(@NotNull JBTable table) {
    // Only String cells can match the search; any other value is treated as an empty string.
    final Convertor<Object, String> convertor = new Convertor<Object, String>() {
      @Override
      public String convert(Object o) {
        return o instanceof String ? (String)o : "";
      }
    };
    final TableSpeedSearch search = new TableSpeedSearch(table, convertor) {
      @Override
      protected void selectElement(Object element, String selectedText) {
        super.selectElement(element, selectedText);
        // Repaints the visible area after each match so that the renderer redraws the highlighted
        // fragments for the new prefix.
        table.repaint(table.getVisibleRect());
      }
    };
    search.setComparator(new SpeedSearchComparator(false, false));
    return search;
  }

  /**
   * Table model with a name column and a summary column over a list that starts empty. The summary
   * is filled only for PodFullDescriptor rows and is an empty string otherwise.
   */
  private static class PodTableModel extends AbstractTableModel {

    @NotNull private List<PodDescriptor> myPods = Collections.emptyList();

    @Override
    public int getRowCount() {
      return getPods().size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public String getColumnName(int column) {
      return column == 0 ? AppCodeBundle.message("cocoa.pods.name") : AppCodeBundle.message("cocoa.pods.summary");
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Not bounds-checked; the table asks only for rows below getRowCount.
      final PodDescriptor pod = getPods().get(rowIndex);
      if (columnIndex == 0) return pod.getName();
      if (pod instanceof PodFullDescriptor) return ((PodFullDescriptor)pod).getSummary();
      return "";
    }

    @Nullable
    public PodDescriptor getPod(int rowIndex) {
      final List<PodDescriptor> pods = getPods();
      // Bounds-checked, unlike getValueAt, because the selection listener passes -1 when nothing
      // is selected.
      return rowIndex >= 0 && pods.size() > rowIndex ? pods.get(rowIndex) : null;
    }

    @NotNull
    private List<PodDescriptor> getPods() {
      return myPods;
    }

    /**
     * Stores the given list without copying it and fires a full data change, which makes the table
     * clear its selection; the outer setPods passes a fresh list and then restores the selection.
     */
    private void setPods(@NotNull ArrayList<PodDescriptor> podList) {
      myPods = podList;
      fireTableDataChanged();
    }
  }

  /**
   * Copies and sorts the pods case-insensitively by name, so "alamofire", "Bolts" and
   * "cocoaLumberjack" appear in that order, then selects again the row whose name equals
   * mySelectedPodName exactly. The row index is counted in the sorted list, which is the model
   * order the table shows.
   */
  private void setPods(@NotNull final Collection<PodDescriptor> pods) {
    final ArrayList<PodDescriptor> podList = new ArrayList<>(pods);
    podList.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));
    myPodTableModel.setPods(podList);

    if (mySelectedPodName != null) {
      int currentRow = 0;
      for (PodDescriptor pod : podList) {
        if (pod.getName().equals(mySelectedPodName)) {
          TableUtil.selectRows(myPodsTable, new int[]{currentRow});
          break;
        }
        currentRow++;
      }
    }
  }

  /**
   * Paints String cells only: names in bold with the pods icon, summaries in plain style, each
   * with the current speed-search prefix highlighted by SearchUtil.appendFragments.
   */
  private static class PodsTableRenderer extends ColoredTableCellRenderer {
    @NotNull private final TableSpeedSearch mySearch;

    PodsTableRenderer(@NotNull TableSpeedSearch search) {
      mySearch = search;
    }

    @Override
    protected void customizeCellRenderer(@NotNull JTable table,
                                         Object        value,
                                         boolean       selected,
                                         boolean       hasFocus,
                                         int           row,
                                         int           column) {
      if (value instanceof String) {
        final String  str   = (String)value;
        // Zero is the plain style; the bold flag is added for the name column only.
        int style = 0;
        if (column == 0) {
          style |= SimpleTextAttributes.STYLE_BOLD;
          setIcon(AppcodeIcons.CocoaPods);
          setTransparentIconBackground(true);
        }

        SearchUtil.appendFragments(mySearch.getEnteredPrefix(), str, style, getForeground(), getBackground(), this);
      }
    }
  }

  /**
   * Sets the default button text and hooks up the repository update: the button is disabled and
   * relabelled and the spinner started on the event thread, then "pod repo update" runs on a
   * pooled thread. Whatever the outcome, the button and spinner are restored on the event thread;
   * an error shows a balloon under the button, and success reloads the pod list.
   */
  private void configurePodButtons() {
    setDefaultRepoButtonText();
    myUpdateReposButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myUpdateReposButton.setEnabled(false);
        myUpdateReposButton.setText(AppCodeBundle.message("cocoapods.updating.repositories"));
        myRepoActivityIcon.resume();

        // Read on the event thread before the hand-off so that the command uses the SDK that was
        // selected at the time of the click.
        final Sdk sdk = getSelectedSdkNN();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          String error = null;
          try {
            final ProcessOutput output =
              CocoaPodsUtils.execRuby(sdk, 180, CocoaPodsUtils.podExecutable(), "repo", "update", CocoaPodsUtils.noColorOption(sdk));
            if (output.getExitCode() != 0) {
              final String stderr = output.getStderr();
              // A non-zero exit is reported as stderr followed by stdout: stderr "x" with stdout
              // "y" gives "x\ny", and an empty stderr gives just the stdout.
              error = (stderr.isEmpty() ? "" : stderr + "\n") + output.getStdout();
            }
          }
          catch (ExecutionException e1) {
            error = e1.getLocalizedMessage();
          }

          // Copied into an effectively final variable so that the event-thread lambda can capture
          // it.
          String finalError = error;
          invokeLaterIfNeeded(() -> {
            myRepoActivityIcon.suspend();
            setDefaultRepoButtonText();
            myUpdateReposButton.setEnabled(true);
            if (finalError != null) {
              reportError(myUpdateReposButton, AppCodeBundle.message("popup.title.can.t.update.repositories"), finalError,
                          Balloon.Position.below);
            }
            else {
              reloadPodList();
            }
          });
        });
      }
    });
  }

  private void setDefaultRepoButtonText() {
    myUpdateReposButton.setText(AppCodeBundle.message("cocoapods.update.repositories"));
  }

  /**
   * Wires the gem button, which installs the gem when none was found and updates it otherwise.
   */
  private void configureGemButton() {
    myGemButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Captured at click time so that the error title matches the action started, even though
        // the reload afterwards may change myGemInstalled.
        final boolean update = myGemInstalled;
        myGemActivityIcon.resume();
        myGemButton.setEnabled(false);
        if (update) {
          myGemButton.setText(AppCodeBundle.message("updating.cocoapods"));
        }
        else {
          myGemButton.setText(AppCodeBundle.message("installing.cocoapods"));
        }

        final Sdk sdk = getSelectedSdkNN();
        // The install or update may take a while, so it runs on a pooled thread; the button is
        // re-enabled only after the result is handled on the event thread.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          // A non-null result is treated as the error text and shown in a balloon left of the
          // button.
          final String error = CocoaPodsUtils.installOrUpdateGem(sdk);
          invokeLaterIfNeeded(() -> {
            if (error != null) {
              reportError(myGemButton, InstallGemAction.getErrorTitle(update), error, Balloon.Position.atLeft);
            }
            // Reloads on both success and failure so that the label, button text and pod list
            // reflect whatever state the gem ended in.
            reloadWithCurrentSdk();
            myGemButton.setEnabled(true);
            myGemActivityIcon.suspend();
          });
        });
      }
    });
  }

  /**
   * Runs the task on the event thread, immediately when already there, and skips it once the panel
   * is disposed, so late background results never update a closed panel.
   */
  private void invokeLaterIfNeeded(@NotNull Runnable r) {
    UIUtil.invokeLaterIfNeeded(() -> {
      if (!Disposer.isDisposed(this)) {
        r.run();
      }
    });
  }

  /**
   * The combo box is enabled only when it has entries and the remove button only when an SDK is
   * selected. completeReload is handed over as the callback for after the roots have been
   * configured.
   */
  private void reloadWithCurrentSdk() {
    mySdkComboBox.setEnabled(mySdkComboBox.getItemCount() > 0);
    myRemoveSdkButton.setEnabled(getSelectedSdk() != null);
    CocoaPodsUtils.configureRootsAndRefresh(getSelectedSdk(), this::completeReload);
  }

  /**
   * The gem counts as installed exactly when a version string is found. The label then shows one
   * of three states: the version, gem missing for the selected SDK, or no SDK selected. The gem
   * button is hidden only in the last case, and the pods panel only appears when the gem is
   * installed.
   */
  private void completeReload() {
    final Sdk sdk = getSelectedSdk();
    final String version = CocoaPodsUtils.getGemVersion(sdk);
    myGemInstalled = version != null;
    myPodsPanel.setVisible(myGemInstalled);
    if (myGemInstalled) {
      myGemLabel.setTextWithHyperlink(AppCodeBundle.message("cocoapods.version.is.0", version));
      myGemButton.setText(AppCodeBundle.message("cocoapods.update.cocoapods"));
      myGemButton.setVisible(true);
      reloadPodList();
      updateCDNWarning();
    }
    else {
      final boolean sdkIsSelected = sdk != null;
      if (sdkIsSelected) {
        myGemLabel.setTextWithHyperlink(AppCodeBundle.message("cocoapods.gem.is.not.installed"));
      }
      else {
        myGemLabel.setTextWithHyperlink(AppCodeBundle.message("cocoapods.please.select.ruby.sdk.to.use.with.cocoapods"));
      }
      myGemButton.setText(AppCodeBundle.message("cocoapods.install.cocoapods"));
      myGemButton.setVisible(sdkIsSelected);
    }
    myGemLabel.repaint();
  }

  /**
   * Shows the loading text and busy state, then fetches the pods on a pooled thread. The gem check
   * is repeated here, and when no gem is found an empty list is used without running any command.
   * Each call stamps a new request time, so an older fetch that finishes later is dropped.
   */
  private void reloadPodList() {
    myPodsTable.getEmptyText().setText(AppCodeBundle.message("cocoapods.loading.pod.list"));
    myPodsTable.setPaintBusy(true);

    final Sdk sdk = getSelectedSdk();
    final boolean gemIsInstalled = CocoaPodsUtils.getGemVersion(sdk) != null;
    final long requestTimestamp = System.currentTimeMillis();
    myPodListUpdateTimestamp = requestTimestamp;
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Ref<@NlsContexts.PopupContent String> error = new Ref<>();
      final Collection<PodDescriptor> currentPods = gemIsInstalled ? CocoaPodsUtils.fetchAvailablePods(sdk, error, true) : Collections.emptyList();

      invokeLaterIfNeeded(() -> {
        if (myPodListUpdateTimestamp != requestTimestamp) {
          // ignore outdated response
          return;
        }

        // An error takes precedence over any pods returned: the table is emptied and a balloon is
        // shown.
        if (error.get() != null) {
          setPods(Collections.emptyList());
          reportError(myPodsTable, AppCodeBundle.message("popup.title.can.t.load.pod.list"), error.get(), Balloon.Position.below);
        }
        else if (currentPods != null) {
          setPods(currentPods);
        }
        // Set after every accepted response so that an empty table no longer claims to be loading.
        myPodsTable.getEmptyText().setText(AppCodeBundle.message("cocoapods.no.pods.available"));
        myPodsTable.setPaintBusy(false);
      });
    });
  }

  /**
   * Full descriptors get the complete description; any other pod shows only its versions.
   */
  @NotNull
  @NlsContexts.DetailedDescription
  private static String podDescription(@NotNull final PodDescriptor pod) {
    if (pod instanceof PodFullDescriptor) {
      return podFullDescription((PodFullDescriptor)pod);
    }
    final HtmlBuilder builder = new HtmlBuilder();
    appendVersions(builder, pod);
    return builder.toString();
  }

  private static void appendVersions(final HtmlBuilder sb,
                                     @NotNull final PodDescriptor pod) {
    final @NlsSafe String versions = StringUtil.join(pod.getVersions(), ", ");
    appendPodProperty(sb, AppCodeBundle.message("cocoa.pods.versions"), versions);
  }

  /**
   * Builds the properties in a fixed order: authors, homepage, summary, platforms and versions,
   * followed by the long description.
   */
  @NotNull
  @NlsContexts.DetailedDescription
  private static String podFullDescription(@NotNull final PodFullDescriptor pod) {
    final HtmlBuilder builder = new HtmlBuilder();
    appendAuthor(pod, builder);
    appendHomepage(builder, pod);
    appendSummary(builder, pod);
    appendPlatform(builder, pod);
    appendVersions(builder, pod);
    appendDescription(builder, pod);

    return builder.toString();
  }

  /**
   * The Markdown description is converted and inserted as raw HTML after a line break and a
   * horizontal rule; nothing is added when there is no description.
   */
  private static void appendDescription(@NotNull final HtmlBuilder builder,
                                        @NotNull final PodFullDescriptor pod) {
    final String description = pod.getDescription();
    if (description != null) {
      builder.br().hr().appendRaw(markdown2Html(description));
    }
  }

  private static void appendPlatform(@NotNull HtmlBuilder sb, @NotNull PodFullDescriptor pod) {
    @NlsSafe String platforms = StringUtil.join(pod.getPlatforms(), ", ");
    appendPodProperty(sb, AppCodeBundle.message("cocoa.pods.platforms"), platforms);
  }

  private static void appendSummary(@NotNull HtmlBuilder sb, @NotNull PodFullDescriptor pod) {
    @NlsSafe String summary = pod.getSummary();
    appendPodProperty(sb, AppCodeBundle.message("cocoa.pods.summary"), summary);
  }

  private static void appendHomepage(@NotNull HtmlBuilder sb, @NotNull PodFullDescriptor pod) {
    final String homepage = pod.getHomepage();
    if (homepage != null) {
      // The homepage serves as both the link target and its visible text, and the line is omitted
      // when it is null.
      appendPodProperty(sb, AppCodeBundle.message("cocoa.pods.homepage"), HtmlChunk.link(homepage, homepage));
    }
  }

  private static void appendAuthor(@NotNull PodFullDescriptor pod, HtmlBuilder sb) {
    final List<String> authors = pod.getAuthors();
    final @NlsSafe String authorsString = StringUtil.join(authors, ", ");
    // The author count is passed to the message, so the title can vary with the number of authors.
    appendPodProperty(sb, AppCodeBundle.message("cocoa.pods.authors", authors.size()), authorsString);
  }


  @NotNull
  @NlsSafe
  private static String markdown2Html(@NotNull @Nls String description) {
    // Splits the description into lines so the MarkdownUtil passes can rewrite headers, drop
    // images and adjust lists and code blocks line by line; the lines are then joined with "\n"
    // and converted to HTML.
    final ArrayList<String> lines = ContainerUtil.newArrayList(description.split("\n|\r|\r\n"));
    MarkdownUtil.replaceHeaders(lines);
    MarkdownUtil.removeImages(lines);
    MarkdownUtil.generateLists(lines);
    MarkdownUtil.replaceCodeBlock(lines);
    description = StringUtil.join(ArrayUtilRt.toStringArray(lines), "\n");
    return ourMarkdownProcessor.markdown(description);
  }

  /**
   * Escapes the value through HtmlChunk.text and delegates to the overload below.
   */
  private static void appendPodProperty(HtmlBuilder builder,
                                        @Nls String title,
                                        @NlsContexts.DetailedDescription String text) {
    appendPodProperty(builder, title, HtmlChunk.text(text));
  }

  /**
   * Appends one property line: the title in bold with a colon, a non-breaking space, the value and
   * a line break, so ("Summary", "A lib") becomes a bold "Summary:" followed by "A lib".
   */
  private static void appendPodProperty(HtmlBuilder builder, @Nls String title, HtmlChunk text) {
    builder
      .append(HtmlChunk.tag("b").child(HtmlChunk.text(title + ":")))
      .nbsp()
      .append(text)
      .br();
  }

  public void selectSdk(@Nullable Sdk selectedSdk) {
    // Public entry point: the SDK list is rebuilt on the event thread, and the call is ignored
    // once the panel is disposed.
    invokeLaterIfNeeded(() -> reloadSdkList(selectedSdk));
  }

  /**
   * Creates the components that the layout code adds without constructing itself: the combo box
   * and the link in the CDN warning that opens an explanatory page in the browser.
   */
  private void createUIComponents() {
    mySdkComboBox = new ComboBox(250);

    myMoreDetailsActionLink = new ActionLink("", DumbAwareAction.create(e -> BrowserUtil.open("https://blog.cocoapods.org/CocoaPods-1.8.0-beta/")));
  }

  /**
   * Hides the warning first, then checks only when an SDK is selected by running "pod repo list"
   * in the background. The warning is shown only when the output lists a repository of type CDN
   * and none of type git. A failed command or an execution error is only logged.
   */
  private void updateCDNWarning() {
    Sdk sdk = getSelectedSdk();
    myCDNWarningPanel.setVisible(false);
    if (sdk == null) return;

    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        ProcessOutput output = CocoaPodsUtils.execRuby(sdk, -1, CocoaPodsUtils.podExecutable(), "repo", "list", CocoaPodsUtils.noColorOption(sdk));
        String stdout = output.getStdout();
        if (output.getExitCode() != 0) {
          String stderr = output.getStderr();
          LOG.warn((stderr.isEmpty() ? "" : stderr + "\n") + stdout);
        }
        else if (stdout.contains("Type: CDN") && !stdout.contains("Type: git")) {
          invokeLaterIfNeeded(() -> myCDNWarningPanel.setVisible(true));
        }
      }
      catch (ExecutionException e) {
        LOG.warn(e);
      }
    });
  }

  /**
   * Builds the component tree of the form.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Must run before the rest, because mySdkComboBox and myMoreDetailsActionLink are added to
    // panels below without being created in this method.
    createUIComponents();
    myRoot = new JPanel();
    myRoot.setLayout(new BorderLayout(0, 0));
    myRoot.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myRoot.putClientProperty("html.disable", Boolean.FALSE);
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new BorderLayout(0, 0));
    panel1.putClientProperty("BorderFactoryClass", "");
    myRoot.add(panel1, BorderLayout.NORTH);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout(0, 0));
    panel1.add(panel2, BorderLayout.SOUTH);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new BorderLayout(0, 0));
    panel2.add(panel3, BorderLayout.EAST);
    myGemButton = new JButton();
    this.$$$loadButtonText$$$(myGemButton, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.button.install"));
    panel3.add(myGemButton, BorderLayout.CENTER);
    myGemActivityContainer = new JPanel();
    myGemActivityContainer.setLayout(new BorderLayout(0, 0));
    panel3.add(myGemActivityContainer, BorderLayout.WEST);
    myGemLabel = new HyperlinkLabel();
    panel2.add(myGemLabel, BorderLayout.CENTER);
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new BorderLayout(0, 0));
    panel1.add(panel4, BorderLayout.NORTH);
    panel4.add(mySdkComboBox, BorderLayout.CENTER);
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new BorderLayout(0, 0));
    panel4.add(panel5, BorderLayout.EAST);
    myAddSdkButton = new JButton();
    this.$$$loadButtonText$$$(myAddSdkButton, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.button.add.ruby.sdk"));
    panel5.add(myAddSdkButton, BorderLayout.CENTER);
    myRemoveSdkButton = new JButton();
    this.$$$loadButtonText$$$(myRemoveSdkButton, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.button.remove.sdk"));
    panel5.add(myRemoveSdkButton, BorderLayout.EAST);
    myPodsPanel = new JPanel();
    myPodsPanel.setLayout(new BorderLayout(0, 0));
    myPodsPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myRoot.add(myPodsPanel, BorderLayout.CENTER);
    mySplitPane = new JSplitPane();
    // Zero is JSplitPane.VERTICAL_SPLIT, so the "left" component, the pod list, sits on top and
    // the description sits below it.
    mySplitPane.setOrientation(0);
    myPodsPanel.add(mySplitPane, BorderLayout.CENTER);
    mySplitPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new BorderLayout(0, 0));
    panel6.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mySplitPane.setRightComponent(panel6);
    panel6.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(BorderFactory.createEtchedBorder(), DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.border.title.description"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    panel6.add(scrollPane1, BorderLayout.CENTER);
    myDescriptionPane = new JTextPane();
    myDescriptionPane.setContentType("text/html");
    myDescriptionPane.setEditable(false);
    // Starts the description pane with an empty HTML document; the selection listener replaces its
    // text.
    myDescriptionPane.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
    myDescriptionPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
    scrollPane1.setViewportView(myDescriptionPane);
    final JPanel panel7 = new JPanel();
    panel7.setLayout(new BorderLayout(0, 0));
    panel7.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mySplitPane.setLeftComponent(panel7);
    panel7.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(BorderFactory.createEtchedBorder(), DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.border.title.pods"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane2 = new JBScrollPane();
    panel7.add(scrollPane2, BorderLayout.CENTER);
    myPodsTable = new JBTable();
    scrollPane2.setViewportView(myPodsTable);
    final JPanel panel8 = new JPanel();
    panel8.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
    panel8.setOpaque(true);
    panel7.add(panel8, BorderLayout.SOUTH);
    myUpdateReposButton = new JButton();
    this.$$$loadButtonText$$$(myUpdateReposButton, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.button.update.repos"));
    panel8.add(myUpdateReposButton);
    myRepoActivityContainer = new JPanel();
    myRepoActivityContainer.setLayout(new BorderLayout(0, 0));
    panel8.add(myRepoActivityContainer);
    myCDNWarningPanel = new JPanel();
    // The two-by-two grid holds the CDN label and the details link in the first row and the second
    // label in the second row.
    myCDNWarningPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Visible at first, but updateCDNWarning hides it before each check.
    myCDNWarningPanel.setVisible(true);
    panel8.add(myCDNWarningPanel);
    final JBLabel jBLabel1 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel1, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.label.using.cdn.spec.repo.source.has.limited.support"));
    myCDNWarningPanel.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel2, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.label.please.consider.switching.to.git.repo"));
    myCDNWarningPanel.add(jBLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    this.$$$loadLabelText$$$(myMoreDetailsActionLink, DynamicBundle.getBundle("messages/AppCodeBundle", CocoaPodsSettingsPanel.class).getString("cocoa.pods.link.more.details"));
    myCDNWarningPanel.add(myMoreDetailsActionLink, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myRoot;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Parses the text the same way as the label version, but sets the mnemonic on a button through
   * setMnemonic.
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
