/*
 * Supplies the code-style status bar widget's text, hint and popup actions for a file whose indent
 * options clang-format overrides. The constructor resolves an anchor file once, and later queries
 * read that anchor's ClangFormatSettings and check whether a clang-format provider is active for
 * it. When clang-format is on and active, getActions offers open and disable actions; otherwise it
 * offers the default configure action and, if a provider applies, an enable action. getStatusText
 * also schedules a balloon advertisement, which each message shows at most once per project
 * because a flag in the project properties records it.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.IndentStatusBarUIContributor;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.psi.codeStyle.statusbar.CodeStyleStatusBarWidget;
import com.intellij.psi.codeStyle.statusbar.CodeStyleStatusBarWidgetProvider;
import com.intellij.util.Alarm;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatStatusUIContributor extends IndentStatusBarUIContributor {

  /**
   * May be null; then getActions returns no actions and the text methods fall back to the
   * base-class values.
   */
  private final PsiFile myAnchorCodeFile;

  public ClangFormatStatusUIContributor(@NotNull TransientCodeStyleSettings transientSettings) {
    // The base class gets the indent options that clang-format overrides in the transient
    // settings.
    super(ClangFormatFileUtils.getOverriddenIndentOptions(transientSettings));
    myAnchorCodeFile = ClangFormatUtils.getAnchorFile(transientSettings.getPsiFile());
  }

  @Override
  public boolean areActionsAvailable(@NotNull VirtualFile codeFile) {
    return true;
  }

  @Override
  public AnAction @Nullable [] getActions(@NotNull PsiFile codeFile) {
    if (myAnchorCodeFile == null) {
      return AnAction.EMPTY_ARRAY;
    }

    ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findApplicableClangFormatProvider(myAnchorCodeFile);
    List<AnAction> actions = new ArrayList<>();
    Project project = myAnchorCodeFile.getProject();

    ClangFormatSettings clangFormatSettings = CodeStyle.getCustomSettings(myAnchorCodeFile, ClangFormatSettings.class);
    // The enabled branch needs all three: the ENABLED flag, an applicable provider, and that
    // provider being active for the anchor's file type.
    if (clangFormatSettings.ENABLED && provider != null && provider.isActive(project, myAnchorCodeFile.getFileType())) {
      // Called before getContent, so the content read next comes after the clang-format documents
      // are saved.
      ClangFormatFileUtils.saveAllClangFormatDocuments();
      String content = ClangFormatUtils.getContent(myAnchorCodeFile);
      // With empty content, neither open action is added and only the disable action follows.
      if (!content.isEmpty()) {
        String fileName = myAnchorCodeFile.getName();
        final String contentName;
        // If a clang-format file resolves from SOURCE_URL, the full-set file is named after the
        // anchor file and an extra action opens that clang-format file. Otherwise the name is
        // SOURCE_URL plus " Style", so a SOURCE_URL of "X" gives "X Style".
        VirtualFile vtClangFormat = ClangFormatFileUtils.getClangFormatFile(clangFormatSettings.SOURCE_URL, true);
        if (vtClangFormat != null) {
          contentName = fileName;
          actions
            .add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.open.file", fileName),
                                      e -> OpenFileAction.openFile(vtClangFormat, project)));
        }
        else {
          contentName = clangFormatSettings.SOURCE_URL + " Style";
        }
        // The full option set file is built only when the action runs, from the captured content
        // and contentName.
        actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.open.full.set", fileName),
                                         e -> OpenFileAction.openFile(ClangFormatUtils.getActualClangFormatOptionsFile(content, contentName), project)));
      }
      // Added in every enabled case, even when the content was empty.
      actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.disable"), e -> ClangFormatUtils.setClangFormatEnabled(project, false)));
    }
    else {
      // Reached when clang-format is off or no active provider exists.
      actions.add(CodeStyleStatusBarWidgetProvider.createDefaultIndentConfigureAction(myAnchorCodeFile));
      if (provider != null) {
        // Offered only when some provider applies. Enabling clang-format also turns clangd on for
        // the project.
        actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.enable"), e -> {
          ClangFormatUtils.setClangFormatEnabled(project, true);
          ClangdSettings.getInstance(project).setClangdEnabled(true);
        }));
      }
    }
    return actions.toArray(AnAction.EMPTY_ARRAY);
  }

  @Override
  public @Nullable String getActionGroupTitle() {
    // Gives the clang-format title when it is enabled and active, else the base title. No
    // advertisement is triggered here.
    return getStringWithAdvertise(super.getActionGroupTitle(), ClangFormatBundle.message("cf.action.group.title"), false);
  }

  @Override
  public @NotNull String getStatusText(@NotNull PsiFile codeFile) {
    // The status is computed for the anchor file (the passed file when there is none), and this is the only caller
    // that triggers the advertisement balloon.
    String text = getStringWithAdvertise(super.getStatusText(myAnchorCodeFile == null ? codeFile : myAnchorCodeFile), ClangFormatBundle.message("cf.hint.text.overridden"), true);
    return text;
  }

  @Contract("null, _, _ -> null")
  public String getStringWithAdvertise(@Nullable String disabledText, @Nullable String enabledText, boolean withAdvertise) {
    if (myAnchorCodeFile == null) return disabledText;
    ClangFormatSettings cf = CodeStyle.getCustomSettings(myAnchorCodeFile, ClangFormatSettings.class);
    if (withAdvertise) {
      // Runs before the enabled check, so an advertisement can be scheduled whichever text is
      // returned.
      advertise(myAnchorCodeFile.getProject(), cf);
    }
    if (cf.ENABLED && ClangFormatUtils.findActiveClangFormatProvider(myAnchorCodeFile) != null) {
      return enabledText;
    }
    return disabledText;
  }

  @Override
  public @Nullable AnAction createDisableAction(@NotNull Project project) {
    // Returning null means the widget gets no disable action from this contributor.
    return null;
  }

  @Override
  public @Nullable String getHint() {
    // Unlike getStringWithAdvertise, this checks only for an active provider and not the ENABLED
    // flag.
    if (myAnchorCodeFile != null && ClangFormatUtils.findActiveClangFormatProvider(myAnchorCodeFile) != null) {
      return ClangFormatBundle.message("cf.hint.text.overridden");
    }
    return null;
  }

  private static void advertise(@NotNull Project project, @NotNull ClangFormatSettings cf) {
    String message = getAdvertisementText(project, cf);
    if (message != null) {
      // The alarm runs on the Swing thread and is parented to the project, so a pending request
      // goes away with the project.
      Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, project);
      alarm.addRequest(() -> {
        BalloonBuilder builder = JBPopupFactory.getInstance().createBalloonBuilder(new JLabel(message));
        IdeFrame frame = WindowManagerEx.getInstanceEx().findFrameFor(project);
        // If the frame or widget is not found, nothing is shown, yet the message flag is already
        // set and it will not be offered again.
        if (frame != null) {
          StatusBarWidget widget = frame.getStatusBar().getWidget(CodeStyleStatusBarWidget.WIDGET_ID);
          if (widget instanceof CustomStatusBarWidget) {
            JComponent statusBarComponent = ((CustomStatusBarWidget)widget).getComponent();
            // The callout is shifted by half the widget height.
            Balloon balloon = builder
              .setCalloutShift(statusBarComponent.getHeight() / 2)
              .setDisposable(project)
              .setHideOnClickOutside(true)
              .createBalloon();
            balloon.showInCenterOf(statusBarComponent);
          }
        }
      }, 500, ModalityState.NON_MODAL);
    }
  }

  private static @Nullable String getAdvertisementText(@NotNull Project project, @NotNull ClangFormatSettings cf) {
    final PropertiesComponent projectProperties = PropertiesComponent.getInstance(project);
    // An enabled setting takes precedence. A disabled one with a resolvable clang-format file gets
    // a different message, and otherwise there is none.
    if (cf.ENABLED) {
      return getAdvertisementMessage(projectProperties, "cf.advertisement.text.overridden");
    }
    else if (ClangFormatFileUtils.getClangFormatFile(cf.SOURCE_URL, true) != null) {
      return getAdvertisementMessage(projectProperties, "cf.advertisement.text.has.clang-format");
    }
    return null;
  }

  private static @Nullable String getAdvertisementMessage(@NotNull PropertiesComponent projectProperties, @NotNull String messageId) {
    // The message id doubles as the property key. The first call sets it and returns the text, and
    // every later call returns null.
    if (projectProperties.getBoolean(messageId)) {
      return null;
    }
    projectProperties.setValue(messageId, true);
    return ClangFormatBundle.message(messageId);
  }

  @Override
  public boolean isShowFileIndentOptionsEnabled() {
    // Keeps the widget from showing the file's own indent options.
    return false;
  }
}
