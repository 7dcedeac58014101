/*
 * Highlights problems in a project's main Podfile by running a CocoaPods inspection and turning
 * its result into editor annotations. collectInformation snapshots the text of the Podfile, the
 * sibling Podfile.lock and Pods/Manifest.lock into an AnnotationInfo. doAnnotate writes those
 * snapshots into a throwaway temp directory and hands the paths to CocoaPodsUtils.inspect. apply
 * then shows either one fatal error or a file-level status warning plus per-pod warnings. Quick
 * fixes start install or update actions, and a static set of Podfiles with actions in flight keeps
 * a second action from starting on the same file.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.actions.InstallAction;
import com.jetbrains.cidr.cocoapods.actions.UpdateAction;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RStringLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

/**
 * External annotator whose information type is the text snapshot and whose result type is the
 * InspectionResult produced by the CocoaPods inspection.
 */
public class CocoaPodsAnnotator extends ExternalAnnotator<CocoaPodsAnnotator.AnnotationInfo, InspectionResult> {
  /**
   * Returned as the family name of every install quick fix created below.
   */
  public static final String FIX_FAMILY = "CocoaPods";

  @Override
  @Nullable
  public AnnotationInfo collectInformation(@NotNull PsiFile file) {
    // Returning null ends annotation for any file that is not the main Podfile, or that has no
    // parent directory.
    if (!CocoaPodsUtils.isMainPodFile(file)) return null;
    PsiDirectory workingDir = file.getParent();
    if (workingDir == null) return null;
    // The lock file is looked up beside the Podfile and the manifest inside the Pods subdirectory;
    // a missing file leaves its contents null.
    PsiFile lockFile = workingDir.findFile("Podfile.lock");
    PsiFile manifestFile = null;
    PsiDirectory podsDir = workingDir.findSubdirectory("Pods");
    if (podsDir != null) manifestFile = podsDir.findFile("Manifest.lock");
    String lockFileContents = lockFile == null ? null : lockFile.getText();
    // Only plain text is captured here, so the later inspection phase works on strings rather than
    // on the PSI tree.
    return new AnnotationInfo(file.getText(), lockFileContents, manifestFile == null ? null : manifestFile.getText());
  }

  @Override
  @Nullable
  public InspectionResult doAnnotate(AnnotationInfo annotationInfo) {
    return inspect(annotationInfo);
  }

  /**
   * Returns null for a null snapshot or an I/O failure, and apply then adds no annotations.
   */
  private static InspectionResult inspect(@Nullable AnnotationInfo info) {
    if (info == null) return null;
    String podFileContents = info.getPodFileContents();
    String lockContents = info.getLockFileContents();
    String manifestContents = info.getManifestFileContents();
    File tmpDir = null;
    try {
      // A fresh directory per run lets the files keep their fixed names without clashing; the
      // finally block deletes it whether inspection returns or throws.
      tmpDir = FileUtil.createTempDirectory("appcode_", "_cocoapods_annotator", false);
      String tmpPodFilePath = createTempFile(podFileContents, tmpDir, "Podfile");
      // An absent lock or manifest file is passed as a null path rather than written as an empty
      // file.
      String tmpLockPath = lockContents == null ? null : createTempFile(lockContents, tmpDir, "Podfile.lock");
      String tmpManifestPath = manifestContents == null ? null : createTempFile(manifestContents, tmpDir, "Manifest.lock");
      return CocoaPodsUtils.inspect(tmpPodFilePath, tmpLockPath, tmpManifestPath);
    }
    catch (IOException e) {
      return null;
    }
    finally {
      if (tmpDir != null) {
        FileUtil.delete(tmpDir);
      }
    }
  }

  @NotNull
  private static String createTempFile(@NonNls @NotNull String contents, @NotNull File dir, @NonNls @NotNull String name) throws IOException {
    // The file is written under its fixed name so the temp directory reproduces the names the
    // inspection is given, and its absolute path is returned.
    File tmpLockFile = new File(dir, name);
    FileUtil.writeToFile(tmpLockFile, contents);
    return tmpLockFile.getAbsolutePath();
  }

  @Override
  public void apply(@NotNull PsiFile file, InspectionResult inspectionResult, @NotNull AnnotationHolder holder) {
    // The file may have been invalidated or the project disposed while the inspection ran, and the
    // Ruby PSI lookups below need an RFile.
    if (file.isValid() && !file.getProject().isDisposed() && inspectionResult != null && file instanceof RFile) {
      annotateUsingInfo((RFile)file, inspectionResult, holder);
    }
  }

  private static void annotateUsingInfo(@NotNull RFile file,
                                        @NotNull InspectionResult result,
                                        @NotNull AnnotationHolder holder) {
    // A fatal error replaces every other annotation for the file.
    if (annotateFatalError(file, result, holder)) return;
    List<RCall> podCalls = getPodCalls(file);
    PodsStatus status = result.getStatus();
    // Without an error and without a status there is nothing to report.
    if (status == null) return;
    annotateFile(file, status, holder, podCalls);
    for (RCall call : podCalls) {
      annotateDependency(call, status, holder);
    }
  }

  /**
   * Returns true whenever the result carries an error, after adding it either at a located range
   * or as a file-level error that wraps the unescaped message.
   */
  private static boolean annotateFatalError(@NotNull RFile file,
                                            @NotNull InspectionResult result,
                                            @NotNull AnnotationHolder holder) {
    String error = result.getError();
    if (error == null) return false;
    @NlsSafe String errorMessage = StringUtil.unescapeStringCharacters(error);
    TextRange range = getErrorRange(file, result);
    if (range != null) {
      holder.newAnnotation(HighlightSeverity.ERROR, errorMessage).range(range).create();
    }
    else {
      holder.newAnnotation(HighlightSeverity.ERROR, AppCodeBundle.message("cocoapods.inspection.failed.0", errorMessage))
        .range(file)
        .fileLevel()
        .create();
    }
    return true;
  }

  @Nullable
  private static TextRange getErrorRange(@NotNull RFile file, @NotNull InspectionResult result) {
    InspectionResult.ErrorSourceType sourceType = result.getErrorSourceType();
    String sourceValue = result.getErrorSourceValue();
    if (sourceType == null || sourceValue == null) return null;
    if (sourceType == InspectionResult.ErrorSourceType.LINE) {
      // A LINE source is a line number used directly as a document line index; for example "3"
      // highlights index 3, the fourth line, while a non-numeric value parses to -1 and falls back
      // to a file-level error.
      int errorLine = StringUtil.parseInt(sourceValue, -1);
      if (errorLine < 0) return null;
      Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
      if (document == null) return null;
      return new TextRange(document.getLineStartOffset(errorLine), document.getLineEndOffset(errorLine));
    }
    if (sourceType == InspectionResult.ErrorSourceType.ILL_FORMED_REQUIREMENT) {
      String text = StringUtil.unescapeStringCharacters(sourceValue);
      Class<? extends RPsiElement> matchClass;
      // A leading colon marks a Ruby symbol, so ":foo" is searched as the symbol foo, while "'~>
      // 1.0'" is unquoted and searched among string literals as ~> 1.0.
      if (text.startsWith(":")) { // Symbol
        text = text.substring(1);
        matchClass = RSymbol.class;
      }
      else {
        matchClass = RStringLiteral.class;
      }
      String requirementText = StringUtil.unquoteString(text);
      // The first element in traversal order that matches wins.
      PsiElement found = SyntaxTraverser.psiTraverser(file).filter(matchClass).filter(element -> {
        if (!requirementText.equals(RubyPsiUtil.getElementText(element))) return false;
        RCall call = RubyPsiUtil.getCoveringRCall(element);
        // The element must be a later argument of its covering call, not the first one, so the pod
        // name itself is never picked as the ill-formed requirement.
        return call != null && call.getArguments().indexOf(element) > 0;
      }).first();
      if (found != null) {
        return found.getTextRange();
      }
    }
    return null;
  }

  private static void annotateFile(@NotNull PsiFile file,
                                   @NotNull PodsStatus status,
                                   @NotNull AnnotationHolder holder,
                                   @NotNull List<RCall> podCalls) {
    PodFileStatus podFileStatus = calcPodFileStatus(status);
    // A healthy status adds no file-level warning.
    if (podFileStatus == PodFileStatus.OK) return;
    if (podFileStatus == PodFileStatus.NO_LOCK_FILE || podFileStatus == PodFileStatus.NO_MANIFEST) {
      // A missing lock file or manifest is only reported when the Podfile actually declares pods.
      if (podCalls.isEmpty()) return;
    }
    @InspectionMessage String message = podFileStatus.getInstallMessage();
    // The fix always runs install, never update, and its title comes from the status.
    InstallPodsIntention fix = new InstallPodsIntention(podFileStatus.getInstallActionName(), false);
    holder.newAnnotation(HighlightSeverity.WARNING, message).range(file).fileLevel().withFix(fix).create();
  }

  @NotNull
  private static List<RCall> getPodCalls(@NotNull RFile file) {
    Collection<RCall> calls = PsiTreeUtil.collectElementsOfType(file, RCall.class);
    // Nested calls are included, and only those whose command is "pod" are kept.
    List<RCall> list = ContainerUtil.filter(calls, call -> "pod".equals(call.getCommand()));
    return list;
  }

  @NotNull
  private static PodFileStatus calcPodFileStatus(@NotNull PodsStatus info) {
    // The order of checks sets the priority: for example, with the manifest present, no lock file
    // and new dependencies, the result is NO_LOCK_FILE rather than PODS_ADDED.
    ManifestStatus manifestStatus = info.getManifestStatus();
    if (!manifestStatus.isExisting()) return PodFileStatus.NO_MANIFEST;
    if (!info.isLockFileExists()) return PodFileStatus.NO_LOCK_FILE;
    if (manifestStatus.hasNewDependencies()) return PodFileStatus.PODS_ADDED;
    if (manifestStatus.hasRemovedDependencies()) return PodFileStatus.PODS_REMOVED;
    if (info.isManifestAndLockFileDiffer()) return PodFileStatus.MANIFEST_LOCK_FILE_DIFFER;
    return PodFileStatus.OK;
  }

  private static void annotateDependency(@NotNull RCall call,
                                         @NotNull PodsStatus status,
                                         @NotNull AnnotationHolder holder) {
    List<RPsiElement> arguments = call.getArguments();
    // A call with no arguments, or whose first argument yields no text, gets no per-pod
    // annotation.
    if (arguments.size() < 1) return;
    String podName = RubyPsiUtil.getElementText(arguments.get(0));
    if (podName == null) return;
    ManifestStatus info = status.getManifestStatus();

    @IntentionName String fixMessage = AppCodeBundle.message("intention.name.install");
    // At most one install warning is added per pod, checked in order: unavailable property, then
    // version incompatibility, then not installed; the newer-version hint below is independent of
    // these.
    PodsStatus.DependencyProperty unavailableProperty = status.getUnavailableProperty(podName);
    if (unavailableProperty != null) {
      @InspectionMessage String message = unavailableProperty.getMessage();
      // The fix title changes to "try to install" only for an unavailable property.
      fixMessage = AppCodeBundle.message("intention.name.try.to.install");
      holder.newAnnotation(HighlightSeverity.WARNING, message)
        .range(call)
        .withFix(new InstallPodsIntention(fixMessage, false))
        .create();
    }
    else {
      Couple<String> problem = info.getVersionIncompatibility(podName);
      if (problem != null) {
        // problem.first and problem.second fill the two placeholders of the version message.
        holder.newAnnotation(HighlightSeverity.WARNING,
                             AppCodeBundle.message("inspection.message.installed.version.doesn.t.satisfy.version.requirements", problem.first, problem.second))
          .range(call)
          .withFix(new InstallPodsIntention(fixMessage, false))
          .create();
      }
      else {
        if (info.isNewDependency(podName)) {
          holder.newAnnotation(HighlightSeverity.WEAK_WARNING, AppCodeBundle.message("cocoapods.pod.is.not.installed"))
            .range(call)
            .withFix(new InstallPodsIntention(fixMessage, false))
            .create();
        }
      }
    }

    // This hint is added whether or not an install warning was added, and it carries no fix.
    String newerVersion = info.getNewerVersion(podName);
    if (newerVersion != null) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, AppCodeBundle.message("cocoapods.newer.version.is.available", podName, newerVersion))
        .range(call)
        .create();
    }
  }

  /**
   * Each constant pairs a fix title with a file-level warning message; OK never reaches an
   * annotation because annotateFile returns first for it.
   */
  enum PodFileStatus {
    NO_MANIFEST(AppCodeBundle.messagePointer("install.pods")
      , AppCodeBundle.messagePointer("pods.are.not.installed")),
    NO_LOCK_FILE(AppCodeBundle.messagePointer("install.pods")
      , AppCodeBundle.messagePointer("podfile.lock.not.found")),
    PODS_ADDED(AppCodeBundle.messagePointer("install.new.pods")
      , AppCodeBundle.messagePointer("some.of.the.pods.are.not.installed")),
    PODS_REMOVED(AppCodeBundle.messagePointer("uninstall.old.pods")
      , AppCodeBundle.messagePointer("some.of.the.installed.pods.are.not.required.and.can.be.removed")),
    MANIFEST_LOCK_FILE_DIFFER(AppCodeBundle.messagePointer("install.pods")
      , AppCodeBundle.messagePointer("installed.pods.differ.from.those.described.in.podfile.lock")),
    OK(AppCodeBundle.messagePointer("install.pods")
      , AppCodeBundle.messagePointer("install.pods.question"));

    /**
     * Message and name are suppliers, so bundle texts are resolved only when a getter runs.
     */
    @NotNull private final Supplier<@InspectionMessage String> myInstallMessage;
    @NotNull private final Supplier<@IntentionName String> myInstallActionName;

    /**
     * The first argument is the action name and the second the message, the reverse of the field
     * order above.
     */
    PodFileStatus(@NotNull Supplier<@IntentionName String> name, @NotNull Supplier<@InspectionMessage String> message) {
      myInstallMessage = message;
      myInstallActionName = name;
    }

    @NotNull
    public @InspectionMessage String getInstallMessage() {
      return myInstallMessage.get();
    }

    @NotNull
    public @IntentionName String getInstallActionName() {
      return myInstallActionName.get();
    }
  }

  /**
   * Quick fix that runs a pod install, or an update when myUpdate is set; every instance created
   * in this class passes false.
   */
  private static class InstallPodsIntention implements IntentionAction {
    private final boolean myUpdate;
    @NotNull private final @IntentionName String myName;
    /**
     * Podfiles with an install or update in flight, shared by all instances and read or changed
     * only through the synchronized static methods below.
     */
    private static final Set<VirtualFile> ourRunningFiles = new HashSet<>();

    InstallPodsIntention(@NotNull @IntentionName String name, boolean update) {
      myUpdate = update;
      myName = name;
    }

    @Override
    @NotNull
    public String getText() {
      return myName;
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return FIX_FAMILY;
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      VirtualFile podFileVirtual = file.getVirtualFile();
      // The fix is hidden while an action for the same Podfile is still running.
      return podFileVirtual != null && !isActionRunning(podFileVirtual);
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      performAction(file, myUpdate);
    }

    @Override
    public boolean startInWriteAction() {
      // invoke starts its action without being wrapped in a write action.
      return false;
    }

    private static void performAction(@NotNull PsiFile file, boolean update) {
      VirtualFile podFileVirtual = file.getVirtualFile();
      // tryToStartAction checks and marks the file in one step, so two quick invocations cannot
      // both start; the callback clears the mark when the action reports completion.
      if (podFileVirtual == null || !tryToStartAction(podFileVirtual)) return;
      Runnable callback = () -> onActionFinished(podFileVirtual);
      if (update) {
        UpdateAction.performUpdate(file, callback);
      }
      else {
        InstallAction.performInstall(file, callback);
      }
    }

    /**
     * Check and insert happen under the class lock, making the pair atomic.
     */
    private static synchronized boolean tryToStartAction(@NotNull VirtualFile podFileVirtual) {
      if (isActionRunning(podFileVirtual)) return false;
      ourRunningFiles.add(podFileVirtual);
      return true;
    }

    private static synchronized boolean isActionRunning(@NotNull VirtualFile podFileVirtual) {
      return ourRunningFiles.contains(podFileVirtual);
    }

    /**
     * Frees the Podfile so its fix becomes available again.
     */
    private static synchronized void onActionFinished(@NotNull VirtualFile podFileVirtual) {
      ourRunningFiles.remove(podFileVirtual);
    }
  }

  /**
   * Immutable text snapshot passed from collectInformation to doAnnotate; the lock and manifest
   * fields are null when those files are absent.
   */
  public static class AnnotationInfo {
    @NotNull private final String myPodFileContents;
    @Nullable private final String myLockFileContents;
    @Nullable private final String myManifestFileContents;

    public AnnotationInfo(@NotNull String podFileContents, @Nullable String lockFileContents, @Nullable String manifestFileContents) {
      myPodFileContents = podFileContents;
      myLockFileContents = lockFileContents;
      myManifestFileContents = manifestFileContents;
    }

    @NotNull
    public String getPodFileContents() {
      return myPodFileContents;
    }

    @Nullable
    public String getLockFileContents() {
      return myLockFileContents;
    }

    @Nullable
    public String getManifestFileContents() {
      return myManifestFileContents;
    }
  }
}
