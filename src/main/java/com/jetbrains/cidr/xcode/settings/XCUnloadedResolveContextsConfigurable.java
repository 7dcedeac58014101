package com.jetbrains.cidr.xcode.settings;

import com.intellij.DynamicBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.LoadingNode;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.cidr.AppCodeBundle;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCUnloadedResolveContextsConfigurable implements SearchableConfigurable {
  public static final @NotNull String ID = "xcode.resolve.contexts";

  private final Project myProject;
  private XCUnloadedResolveContextsSettings.Holder mySettings;
  private Disposable myDisposable;
  private TreeNode rootNode;

  XCUnloadedResolveContextsConfigurable(Project project) {
    myProject = project;
        setupUI();
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public @Nullable JComponent createComponent() {
    initializeUI();
    return myRootPanel;
  }

  @Override
  public void apply() {
    mySettings.loadedSdks = XCUnloadedResolveContextsSettings.Sdk.class.cast(getSelectedElement(mySdkComboBox));
    mySettings.restrictArchs = myLimitArchitectureJBCheckBox.isSelected();
    mySettings.loadedArchs = XCUnloadedResolveContextsSettings.Arch.class.cast(getSelectedElement(myLimitArchitectureComboBox));
    XCUnloadedResolveContextsSettings.getInstance(myProject).updateState(mySettings);
  }

  @Override
  public void reset() {
    setRootNode(new LoadingNode());
    var oldSettings = mySettings;
    mySettings = XCUnloadedResolveContextsSettings.getInstance(myProject).getState();
    mySdkComboBox.setSelectedItem(mySettings.loadedSdks);
    myLimitArchitectureJBCheckBox.setSelected(mySettings.restrictArchs);
    myLimitArchitectureComboBox.setSelectedItem(mySettings.loadedArchs);
    if (oldSettings == null) {
      limitArchitectureChanged();
      registerListeners();
    }

    ReadAction.nonBlocking(() -> XCUnloadedResolveContextsPreview.createTreeNodes(myProject))
      .expireWith(myDisposable).expireWith(myProject)
      .finishOnUiThread(ModalityState.defaultModalityState(), rootNode -> {
        updateNode(rootNode, null);
        setRootNode(rootNode);
        TreeUtil.expandAll(myProjectResolveContextsPanelTree);
      })
      .submit(AppExecutorUtil.getAppExecutorService());
  }

  private void setRootNode(@NotNull TreeNode node) {
    var model = (DefaultTreeModel)myProjectResolveContextsPanelTree.getModel();
    rootNode = node;
    model.setRoot(node);
  }

  @Override
  public boolean isModified() {
    return !mySettings.loadedSdks.equals(mySdkComboBox.getSelectedItem())
           || mySettings.restrictArchs != myLimitArchitectureJBCheckBox.isSelected()
           || !mySettings.loadedArchs.equals(myLimitArchitectureComboBox.getSelectedItem());
  }

  @Override
  public @Nls String getDisplayName() {
    return AppCodeBundle.message("resolve.contexts.configurable.name");
  }

  private void initializeUI() {
    myDisposable = Disposer.newDisposable("com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsConfigurable");
    mySdkComboBox.setModel(new EnumComboBoxModel<>(XCUnloadedResolveContextsSettings.Sdk.class));
    myLimitArchitectureComboBox.setModel(new CollectionComboBoxModel<>(XCUnloadedResolveContextsSettings.Arch.getValues()));
    myProjectResolveContextsPanel.setBorder(IdeBorderFactory.createTitledBorder(AppCodeBundle.message("resolve.contexts.unloaded.preview"), false));
    myProjectResolveContextsPanelTree.setRootVisible(false);
    myProjectResolveContextsPanelTree.setModel(new DefaultTreeModel(rootNode, true));
    //noinspection SSBasedInspection
    myProjectResolveContextsPanelTree.setCellRenderer(new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(@NotNull JTree tree,
                                        @NotNull Object value,
                                        boolean selected,
                                        boolean expanded,
                                        boolean leaf,
                                        int row,
                                        boolean hasFocus) {
        var color = value instanceof XCUnloadedResolveContextsPreview.Node && !((XCUnloadedResolveContextsPreview.Node)value).isLoaded()
                    ? SimpleTextAttributes.GRAYED_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES;
        //noinspection HardCodedStringLiteral
        append(value.toString(), color);
      }
    });
    myDescription.setBorder(createIndentedBorder());
  }

  private void registerListeners() {
    mySdkComboBox.addItemListener(e -> settingsChanged());
    myLimitArchitectureJBCheckBox.addItemListener(e -> limitArchitectureChanged());
    myLimitArchitectureComboBox.addItemListener(e -> settingsChanged());
  }

  private void limitArchitectureChanged() {
    myLimitArchitectureComboBox.setEnabled(myLimitArchitectureJBCheckBox.isSelected());
    settingsChanged();
  }

  private void settingsChanged() {
    if (!(rootNode instanceof XCUnloadedResolveContextsPreview.Node)) return;
    var treeModel = (DefaultTreeModel)myProjectResolveContextsPanelTree.getModel();
    updateNode((XCUnloadedResolveContextsPreview.Node)rootNode, treeModel);
  }

  private void updateNode(@NotNull XCUnloadedResolveContextsPreview.Node node, @Nullable DefaultTreeModel treeModel) {
    node.update(
      XCUnloadedResolveContextsSettings.Sdk.class.cast(getSelectedElement(mySdkComboBox)),
      myLimitArchitectureJBCheckBox.isSelected() ? XCUnloadedResolveContextsSettings.Arch.class.cast(
        getSelectedElement(myLimitArchitectureComboBox)) : null,
      treeModel);
  }

  private static @NotNull Border createIndentedBorder() {
    return BorderFactory.createEmptyBorder(7, 20, 10, 0);
  }

  private static <T> @NotNull T getSelectedElement(@NotNull JComboBox<T> comboBox) {
    var selectedIndex = comboBox.getSelectedIndex();
    if (selectedIndex < 0) throw new IllegalStateException("No element selected");
    return comboBox.getModel().getElementAt(selectedIndex);
  }

  @Override
  public void disposeUIResources() {
    Disposer.dispose(myDisposable);
  }

  private JPanel myRootPanel;
  private JPanel myProjectResolveContextsPanel;
  private Tree myProjectResolveContextsPanelTree;
  private JBLabel myDescription;
  private ComboBox<XCUnloadedResolveContextsSettings.Sdk> mySdkComboBox;
  private ComboBox<XCUnloadedResolveContextsSettings.Arch> myLimitArchitectureComboBox;
  private JBCheckBox myLimitArchitectureJBCheckBox;
  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    myRootPanel = new JPanel();
    myRootPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myRootPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                null));
    final JBLabel jBLabel1 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel1, DynamicBundle.getBundle("messages/AppCodeBundle",
                                                               XCUnloadedResolveContextsConfigurable.class).getString("resolve.contexts.index.for"));
    panel1.add(jBLabel1,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    mySdkComboBox = new ComboBox<>();
    panel1.add(mySdkComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                  GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel2 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel2,
                             DynamicBundle.getBundle("messages/AppCodeBundle", XCUnloadedResolveContextsConfigurable.class).getString("resolve.contexts.sdks"));
    panel1.add(jBLabel2,
               new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1,
               new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    myLimitArchitectureJBCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myLimitArchitectureJBCheckBox, DynamicBundle.getBundle("messages/AppCodeBundle",
                                                                                    XCUnloadedResolveContextsConfigurable.class).getString("resolve.contexts.limit.to"));
    panel1.add(myLimitArchitectureJBCheckBox,
               new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null, 4));
    myLimitArchitectureComboBox = new ComboBox<>();
    panel1.add(myLimitArchitectureComboBox,
               new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel jBLabel3 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel3, DynamicBundle.getBundle("messages/AppCodeBundle",
                                                               XCUnloadedResolveContextsConfigurable.class).getString("resolve.contexts.supported.architecture"));
    panel1.add(jBLabel3,
               new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myProjectResolveContextsPanel = new JPanel();
    myProjectResolveContextsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myRootPanel.add(myProjectResolveContextsPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                       GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                                       null));
    final JBScrollPane jBScrollPane1 = new JBScrollPane();
    myProjectResolveContextsPanel.add(jBScrollPane1,
                                      new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          null, null, null));
    myProjectResolveContextsPanelTree = new Tree();
    jBScrollPane1.setViewportView(myProjectResolveContextsPanelTree);
    myDescription = new JBLabel();
    myDescription.setComponentStyle(UIUtil.ComponentStyle.SMALL);
    this.$$$loadLabelText$$$(myDescription, DynamicBundle.getBundle("messages/AppCodeBundle",
                                                                    XCUnloadedResolveContextsConfigurable.class).getString("resolve.contexts.may.result.in.reduced.performance"));
    myRootPanel.add(myDescription, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    jBLabel1.setLabelFor(mySdkComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myRootPanel;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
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
   * @noinspection ALL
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
