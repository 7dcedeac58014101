/*
 * Dialog that asks for an Xcode group and a set of targets, and remembers the target choice per
 * project. The constructor reads the remembered target names and the names to show as ambiguous.
 * createCenterPanel builds the group combo, and fillControls has XcodeTargetsFiller add a
 * three-state checkbox per target. On OK the selected target names are saved. showAndGetData then
 * packs the targets and group into a ChooseGroupResult, or returns null on cancel. Tests can
 * install a supplier that replaces showing the dialog.
 */
package com.jetbrains.cidr.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TreeComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.ThreeStateCheckBox;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class ChooseGroupAndTargetsDialog extends DialogWrapper {

  /**
   * Project-level property key holding the names of the targets picked last time, joined with
   * ",,,".
   */
  @NonNls private static final String TARGET_SELECTION_KEY = "OBJC.PRESERVED_TARGET_SELECTION";

  /**
   * When set, showAndGetData returns this supplier's result without showing any UI.
   */
  private static Supplier<ChooseGroupResult> ourShowFunction;

  @TestOnly
  public static void setShowFunctionInTests(Supplier<ChooseGroupResult> initialTargetsToResultTest, @NotNull Disposable disposable) {
    ourShowFunction = initialTargetsToResultTest;
    // The hook is cleared when the given disposable is disposed, so it does not outlive the test
    // that set it.
    Disposer.register(disposable, () -> ourShowFunction = null);
  }

  @Nullable
  private final String myHelpId;
  private         XcodeGroupCombo         myGroupComboBox;
  protected       PBXProjectFile          myProjectFile;
  private         JPanel                  myMainPanel;
  protected       PsiDirectory            myCurrentDirectory;
  private final   PBXGroup                myCurrentGroup;
  private final   Collection<String>      mySelectedTargets;
  private final   Collection<String>      myAmbiguousTargets;
  private final   boolean isVertical;

  /**
   * When init is false the caller must call init() itself; init builds the center panel through
   * the overridable fillControls, showGroupComponent and selectTargetIfEmpty.
   */
  public ChooseGroupAndTargetsDialog(PBXProjectFile projectFile,
                                     @Nls(capitalization = Nls.Capitalization.Title) String title,
                                     PsiDirectory currentDirectory,
                                     PBXGroup currentGroup,
                                     boolean init,
                                     boolean vertical,
                                     @NonNls @Nullable String helpId) {
    super(false);
    isVertical = vertical;

    myProjectFile = projectFile;
    myCurrentDirectory = currentDirectory;
    myCurrentGroup = currentGroup;
    myHelpId = helpId;

    // Both hooks are overridable and run inside this constructor, so an override must not rely on
    // fields of a subclass, which are not yet set.
    mySelectedTargets = getInitialTargets(projectFile);
    myAmbiguousTargets = getAmbiguousTargets(projectFile);

    setTitle(title);
    if (init) {
      init();
    }
  }

  public ChooseGroupAndTargetsDialog(PBXProjectFile projectFile,
                                     @Nls(capitalization = Nls.Capitalization.Title) String title,
                                     PsiDirectory currentDirectory,
                                     PBXGroup currentGroup,
                                     boolean init,
                                     @NonNls @Nullable String helpId) {
    this(projectFile, title, currentDirectory, currentGroup, init, false, helpId);
  }

  @Override
  @Nullable
  protected String getHelpId() {
    return myHelpId;
  }

  protected Collection<String> getInitialTargets(final PBXProjectFile projectFile) {
    String value = PropertiesComponent.getInstance(projectFile.getProject()).getValue(TARGET_SELECTION_KEY, "");
    // For example, a stored value "App,,,AppTests" gives the names App and AppTests.
    return StringUtil.split(value, ",,,");
  }

  protected Collection<String> getAmbiguousTargets(final PBXProjectFile projectFile) {
    // By default no target is ambiguous, so no checkbox starts in the "don't care" state.
    return Collections.emptyList();
  }

  protected Project getProject() {
    return myProjectFile.getProject();
  }

  public PBXGroup getSelectedGroup() {
    return myGroupComboBox.getSelectedGroup();
  }

  @Override
  protected JComponent createCenterPanel() {

    myGroupComboBox = new XcodeGroupCombo(getProject());
    // Preselects the current group, using the current directory's path as extra input when a
    // directory was given.
    myGroupComboBox.restoreSelectedGroup(myCurrentGroup, myCurrentDirectory != null ? myCurrentDirectory.getVirtualFile().getPath() : null);

    FormBuilder formBuilder = FormBuilder.createFormBuilder().setVertical(isVertical).setAlignLabelOnRight(true);
    JPanel result = new JPanel(new BorderLayout());
    myMainPanel = formBuilder.getPanel();
    fillControls(formBuilder);
    result.add(myMainPanel, BorderLayout.CENTER);
    return result;
  }

  protected void fillControls(FormBuilder formBuilder) {
    if (showGroupComponent()) {
      formBuilder.addLabeledComponent(AppCodeBundle.message("choose.group.and.targets.dialog.group.label"), myGroupComboBox);
    }

    XcodeTargetsFiller.createTargetsSection(
      myProjectFile,
      myGroupComboBox,
      formBuilder,
      item -> {
        // A name that is both remembered and ambiguous starts as selected, since that check comes
        // first.
        PBXTarget pbxTarget = item;
        if (mySelectedTargets.contains(pbxTarget.getName())) return ThreeStateCheckBox.State.SELECTED;
        if (myAmbiguousTargets.contains(pbxTarget.getName())) return ThreeStateCheckBox.State.DONT_CARE;
        return ThreeStateCheckBox.State.NOT_SELECTED;
      }, null, selectTargetIfEmpty());
  }

  protected boolean showGroupComponent() {
    return true;
  }

  protected boolean selectTargetIfEmpty() {
    return true;
  }

  @Override
  protected void doOKAction() {
    // myMainPanel is null when the center panel was never built; then nothing is saved.
    if (myMainPanel != null) {
      List<String> targets = new ArrayList<>();
      for (PBXTarget target : getSelectedTargets()) {
        targets.add(target.getName());
      }
      // Written with the same separator getInitialTargets splits on, so the next dialog in this
      // project starts with these targets checked.
      PropertiesComponent.getInstance(getProject()).setValue(TARGET_SELECTION_KEY, StringUtil.join(targets, ",,,"));
    }
    super.doOKAction();
  }

  protected TreeComboBox getGroupComboBox() {
    return myGroupComboBox;
  }

  public ChooseGroupResult gatherData() {
    List<PBXTarget> targets = getSelectedTargets();
    List<PBXTarget> ambiguousTargets = getAmbiguousTargets();
    // The group may be null when nothing is selected in the combo.
    return new ChooseGroupResult(targets.toArray(PBXTarget.EMPTY_ARRAY), ambiguousTargets.toArray(PBXTarget.EMPTY_ARRAY), myGroupComboBox.getSelectedGroup());
  }

  @NotNull
  public List<PBXTarget> getSelectedTargets() {
    // Reads the targets whose checkboxes in the main panel are in the SELECTED state;
    // getAmbiguousTargets does the same for DONT_CARE.
    return XcodeTargetsFiller.gatherTargets(myMainPanel, ThreeStateCheckBox.State.SELECTED);
  }

  public List<PBXTarget> getAmbiguousTargets() {
    return XcodeTargetsFiller.gatherTargets(myMainPanel, ThreeStateCheckBox.State.DONT_CARE);
  }

  @Nullable
  public ChooseGroupResult showAndGetData() {
    if (ourShowFunction != null) {
      // In tests the dialog is never shown, so it is disposed here before the supplier's result is
      // returned.
      Disposer.dispose(getDisposable());
      return ourShowFunction.get();
    }

    show();
    // Only the OK exit yields data; any other exit code, such as cancel, returns null.
    if (getExitCode() == OK_EXIT_CODE) {
      return gatherData();
    }
    else {
      return null;
    }
  }

  /**
   * Value object holding the checked targets, the targets left in the "don't care" state, and the
   * chosen group, which may be null; the arrays are stored and returned as passed in.
   */
  public static class ChooseGroupResult {

    PBXTarget @NotNull [] chosenTargets;
    PBXTarget @NotNull [] ambiguousTargets;
    @Nullable
    PBXGroup group;

    public ChooseGroupResult(PBXTarget @NotNull [] chosenTargets,
                             PBXTarget @NotNull [] ambiguousTargets,
                             @Nullable PBXGroup group) {
      this.chosenTargets = chosenTargets;
      this.ambiguousTargets = ambiguousTargets;
      this.group = group;
    }

    public PBXTarget @NotNull [] getChosenTargets() {
      return chosenTargets;
    }

    public PBXTarget @NotNull [] getAmbiguousTargets() {
      return ambiguousTargets;
    }

    @Nullable
    public PBXGroup getGroup() {
      return group;
    }
  }
}
