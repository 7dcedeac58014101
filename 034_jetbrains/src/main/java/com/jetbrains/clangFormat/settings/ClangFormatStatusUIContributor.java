/*
 * Supplies the code-style status bar widget's text, hint, popup title and popup actions for a file
 * whose indent options come from ClangFormat transient settings. The constructor resolves an
 * anchor file once, and the other methods read the ClangFormat custom settings and provider state
 * for that anchor rather than for the file passed in. When ClangFormat is disabled or no active
 * provider applies, the widget falls back to the base indent text and the default configure
 * action. Otherwise it shows ClangFormat-specific text and actions. Computing the status text can
 * also schedule a balloon advertisement next to the widget, and stored project properties limit
 * each advertisement to one showing per project.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.IndentStatusBarUIContributor;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.psi.codeStyle.statusbar.CodeStyleStatusBarWidgetFactory;
import com.intellij.util.Alarm;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.cidr.lang.ui.OCLongActionUtil;
import com.jetbrains.clangFormat.ClangFormatCoroutineScope;
import com.jetbrains.clangFormat.ClangFormatUtils;

import icons.CidrClangFormatCommonIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

import static com.jetbrains.clangFormat.messages.ClangFormatBundle.message;

public class ClangFormatStatusUIContributor extends IndentStatusBarUIContributor {

  /**
   * File used for every settings and provider lookup: the anchor of the code file when one is
   * found, otherwise the code file itself, and null only when the transient settings carry no PSI
   * file.
   */
  private final PsiFile myAnchorCodeFile;

  public ClangFormatStatusUIContributor(@NotNull TransientCodeStyleSettings transientSettings) {
    // The ClangFormat-overridden indent options go to the base class, which later returns them
    // from getIndentOptions and uses them for its status text.
    super(ClangFormatFileUtils.getOverriddenIndentOptions(transientSettings));
    PsiFile codeFile = transientSettings.getPsiFile();
    // The anchor is looked up only when a code file exists, and a null anchor falls back to the
    // code file.
    PsiFile anchorFile = codeFile == null ? null : ClangFormatUtils.getAnchorFile(codeFile);
    myAnchorCodeFile = anchorFile != null ? anchorFile : codeFile;
  }

  @Override
  public boolean isShowFileIndentOptionsEnabled() {
    return false;
  }

  @Override
  public boolean areActionsAvailable(@NotNull VirtualFile codeFile) {
    return true;
  }

  @Override
  public AnAction @Nullable [] getActions(@NotNull PsiFile codeFile) {
    // Without an anchor there is nothing to read settings from, so the popup gets an empty action
    // list.
    if (myAnchorCodeFile == null) return AnAction.EMPTY_ARRAY;
    final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findApplicableClangFormatProvider(myAnchorCodeFile);

    final List<@NotNull AnAction> actions = new ArrayList<>();
    final Project project = myAnchorCodeFile.getProject();
    final ClangFormatSettings clangFormatSettings = CodeStyle.getCustomSettings(myAnchorCodeFile, ClangFormatSettings.class);
    // Fallback branch, taken when the settings have ClangFormat disabled, no provider applies, or
    // the provider is inactive for this file type; an activating action is added only if a
    // provider exists.
    if (!clangFormatSettings.ENABLED || provider == null || !provider.isActive(project, myAnchorCodeFile.getFileType())) {
      actions.add(CodeStyleStatusBarWidgetFactory.createDefaultIndentConfigureAction(myAnchorCodeFile));
      if (provider != null) actions.add(ClangFormatUtils.getActivatingAction(project));
    }
    else {
      // The save happens before the content is read below, so the read follows it.
      ClangFormatFileUtils.saveAllClangFormatDocuments();
      // The content read is bounded by the OCLongActionUtil timeout; a timeout or null result
      // becomes an empty string, which skips every file-related action and leaves only the disable
      // action.
      String content = StringUtil.notNullize(ProgressIndicatorUtils.withTimeout(OCLongActionUtil.getTimeoutInMs(), () -> ClangFormatUtils.getContent(myAnchorCodeFile)));

      if (!content.isEmpty()) {
        String fileName = myAnchorCodeFile.getName();
        VirtualFile vtClangFormat = ClangFormatFileUtils.getClangFormatFile(clangFormatSettings.SOURCE_URL, true);
        if (vtClangFormat != null) {
          actions.add(DumbAwareAction.create(message("cf.action.open.file"), event -> OpenFileAction.openFile(vtClangFormat, project)));
        }
        else if (!ClangFormatUtils.isErrorContent(content)) {
          VirtualFile creationDir = ClangFormatUtils.getDirectoryForCreationOfClangFormatFileIfPossible(project, myAnchorCodeFile.getVirtualFile());
          if (creationDir != null) {
            actions.add(DumbAwareAction.create(message("cf.action.create.file"), event -> {
              ClangFormatUtils.exportSettingsToClangFormatFileInDirectoryAndUpdateSettingsFromIt(project, creationDir);
            }));
          }
        }
        // Added whenever content is non-empty, even error content; the opened file is derived from
        // the content and the anchor file's name.
        actions.add(DumbAwareAction.create(message("cf.action.open.full.set"), event ->
          OpenFileAction.openFile(ClangFormatUtils.getActualClangFormatOptionsFile(content, fileName), project)));

      }
      // Added in every case of the enabled branch, including when the content came back empty.
      actions.add(DumbAwareAction.create(message("cf.action.disable"), event -> {
        ClangFormatUtils.setClangFormatEnabled(project, false, true);
      }));

    }
    return actions.toArray(AnAction.EMPTY_ARRAY);
  }

  @Override
  public @Nullable @Nls String getActionGroupTitle() {
    // Passing false means building the popup title never triggers an advertisement.
    return getStringWithAdvertise(super.getActionGroupTitle(), message("cf.action.group.title"), false);
  }

  @Override
  public Icon getIcon() {
    return CidrClangFormatCommonIcons.ClangFormat;
  }

  @Override
  public @NotNull String getStatusText(@NotNull PsiFile codeFile) {
    // Base text is computed for the anchor file when there is one, so it matches the anchor's
    // settings.
    final String superText = super.getStatusText(myAnchorCodeFile == null ? codeFile : myAnchorCodeFile);
    // Passing true means every status text request may schedule an advertisement balloon.
    return getStringWithAdvertise(superText, getIndentInfo(getIndentOptions()), true);
  }

  /**
   * Returns enabledText only when the anchor's settings enable ClangFormat and an active provider
   * exists, otherwise disabledText; with no anchor it returns disabledText without advertising.
   */
  @Contract("null, _, _ -> null")
  public @NlsContexts.PopupTitle String getStringWithAdvertise(@NlsContexts.PopupTitle @Nullable String disabledText,
                                             @NlsContexts.PopupTitle @Nullable String enabledText,
                                             boolean withAdvertise) {
    if (myAnchorCodeFile == null) return disabledText;
    ClangFormatSettings cf = CodeStyle.getCustomSettings(myAnchorCodeFile, ClangFormatSettings.class);
    if (withAdvertise) advertise(myAnchorCodeFile.getProject(), cf);

    if (cf.ENABLED && ClangFormatUtils.findActiveClangFormatProvider(myAnchorCodeFile) != null) {
      return enabledText;
    }
    else {
      return disabledText;
    }
  }

  @Override
  public @Nullable AnAction createDisableAction(@NotNull Project project) {
    // No disable action is supplied here; the ClangFormat disable action is built in getActions
    // instead.
    return null;
  }

  @Override
  public @Nullable String getHint() {
    // Unlike getStringWithAdvertise, the hint checks only for an active provider and ignores the
    // ENABLED setting.
    if (myAnchorCodeFile == null || ClangFormatUtils.findActiveClangFormatProvider(myAnchorCodeFile) == null) {
      return null;
    }
    return message("cf.hint.text.overridden");
  }

  /**
   * Does nothing when no message is due; otherwise queues a Swing-thread request that runs after
   * 500 ms in a non-modal state, on an Alarm bound to the project's ClangFormat coroutine scope.
   */
  private static void advertise(@NotNull Project project, @NotNull ClangFormatSettings cf) {
    final String message = getAdvertisementText(project, cf);
    if (message != null) {
      final ClangFormatCoroutineScope clangFormatScopeService = ClangFormatCoroutineScope.getInstance(project);

      final Alarm alarm = new Alarm(clangFormatScopeService.getCoroutineScope(), Alarm.ThreadToUse.SWING_THREAD);
      alarm.addRequest(() -> {
        final BalloonBuilder builder = JBPopupFactory.getInstance().createBalloonBuilder(new JLabel(message));
        final IdeFrame frame = WindowManagerEx.getInstanceEx().findFrameFor(project);
        final StatusBar statusBar = frame == null ? null : frame.getStatusBar();
        final StatusBarWidget widget = statusBar == null ? null : statusBar.getWidget("CodeStyleStatusBarWidget");
        // If the frame, status bar or widget is missing or not a custom widget, no balloon
        // appears, yet the message was already marked as shown and will not be offered again.
        if (widget instanceof CustomStatusBarWidget) {
          final JComponent widgetComponent = ((CustomStatusBarWidget)widget).getComponent();
          // Shifting the callout by half the widget height, for example 11 for a 22-pixel widget,
          // points it at the widget's middle; the balloon is disposed with the coroutine scope
          // service.
          Balloon balloon = builder
            .setCalloutShift(widgetComponent.getHeight() / 2)
            .setDisposable(clangFormatScopeService)
            .setHideOnClickOutside(true)
            .createBalloon();
          balloon.showInCenterOf(widgetComponent);
        }
      }, 500, ModalityState.nonModal());
    }
  }

  /**
   * The enabled message takes precedence; when disabled, a message is offered only if a
   * ClangFormat file resolves from the source URL, otherwise null.
   */
  private static @Nullable @Nls String getAdvertisementText(@NotNull Project project, @NotNull ClangFormatSettings cf) {
    PropertiesComponent projectProperties = PropertiesComponent.getInstance(project);
    if (cf.ENABLED) return getAdvertisementMessage(projectProperties, "cf.advertisement.text.overridden");
    if (ClangFormatFileUtils.getClangFormatFile(cf.SOURCE_URL, true) != null) {
      return getAdvertisementMessage(projectProperties, "cf.advertisement.text.has.clang-format");
    }
    return null;
  }

  private static @Nullable @Nls @NlsSafe String getAdvertisementMessage(@NotNull PropertiesComponent projectProperties,
                                            @NotNull @PropertyKey(resourceBundle = "messages.ClangFormatBundle") String messageId) {
    // The message id doubles as the property key: the first call stores true and returns the text,
    // every later call returns null.
    if (!projectProperties.getBoolean(messageId)) {
      projectProperties.setValue(messageId, true);
      return message(messageId);
    }
    else {
      return null;
    }
  }
}
