/*
 * Runs the clang compiler or static analyzer on an Objective-C file and turns its diagnostics into
 * editor annotations, following the platform's external annotator flow. collectInformation
 * snapshots the file text, the text of its paired header and the resolve configuration into an
 * OCClangFileInfo. doAnnotate writes those texts to a temp directory, runs clang through a
 * response file and parses stderr (compile mode) or a result plist (analyze mode) into
 * OCClangMessage objects. apply then maps each message's line and column onto the live document
 * and reports it through an OCClangMessageHolder, whose severity follows the message category.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.build.BuildMessage;
import com.jetbrains.cidr.execution.build.MessageConsumer;
import com.jetbrains.cidr.execution.build.XcodeBuildListener;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.OCProblemGroup;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCCastExpression;
import com.jetbrains.cidr.lang.psi.OCCodeFragment;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCMethod;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.headerRoots.FrameworksRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootProcessor;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XcodeClang;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class OCClangAnnotator extends ExternalAnnotator<OCClangFileInfo, List<OCClangMessage>> {
  private static final Logger LOG = Logger.getInstance(OCClangAnnotator.class);
  /**
   * Project user-data flag set after the first "Argument list too long" failure, so that failure
   * is logged at most once per project.
   */
  private static final Key<Boolean> ARGUMENT_LIST_TOO_LONG_LOGGED = Key.create("Clang Annotator.disabled");
  /**
   * When a project has this flag set to TRUE, clang messages with no known descriptor are logged
   * as errors instead of warnings.
   */
  public static final Key<Boolean> FAIL_ON_UNKNOWN_MESSAGES = Key.create("FAIL_ON_UNKNOWN_MESSAGES");

  @Override
  @Nullable
  public OCClangFileInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
    // Editor-driven highlighting always uses the project's include paths and compile mode.
    return collectionInformation(file, true, OCClangFileInfo.Mode.COMPILE);
  }

  /**
   * Returns null whenever clang can't run for this file: non-OC files, code fragments, symbols not
   * yet loaded, the mode disabled, no Xcode build configuration, or no parent directory. For a
   * header the compiled file becomes the header's root including file, and the header text travels
   * with it; for a source file the same-named associated header is captured, if one exists.
   */
  @Nullable
  public OCClangFileInfo collectionInformation(@NotNull PsiFile file, boolean useIncludePaths, @NotNull OCClangFileInfo.Mode clangMode) {
    if (file instanceof OCFile && !(file instanceof OCCodeFragment) &&
        FileSymbolTablesCache.areSymbolsLoaded(file.getProject()) &&
        clangMode.isEnabled(file.getProject())) {
      OCFile ocFile = (OCFile)file;
      String headerName = null;
      String headerContent = null;

      // Captured before ocFile may be swapped for the root file, so the info still records that
      // the user is editing a header.
      final boolean isHeader = ocFile.isHeader();
      final OCResolveConfiguration config = OCInclusionContextUtil.getActiveConfiguration(ocFile);
      XCBuildConfiguration buildConfig = XcodeMetaData.getBuildConfigurationFor(config);
      if (buildConfig == null) {
        return null;
      }

      if (ocFile.isHeader()) {
        // Analysis of a header alone is not offered; only compile mode handles headers.
        if (clangMode == OCClangFileInfo.Mode.ANALYZE) {
          return null;
        }

        VirtualFile virtualFile = ocFile.getVirtualFile();
        if (virtualFile == null) {
          return null;
        }

        headerName = ocFile.getName();
        headerContent = ocFile.getText();
        // Headers are compiled in the context of the file that includes them; if the root is not
        // an OCFile, ocFile stays the header itself.
        PsiFile rootFile = OCInclusionContextUtil.headerContext(ocFile).getRootFile();
        if (rootFile instanceof OCFile) {
          VirtualFile rootFileVirtualFile = rootFile.getVirtualFile();
          // The root is looked up again through the PSI manager by its virtual file, and a missing
          // virtual file or PSI file ends the collection with null.
          ocFile = rootFileVirtualFile != null ? ((OCFile)rootFile.getManager().findFile(rootFileVirtualFile)) : null;
          if (ocFile == null) {
            return null;
          }
        }
      }
      else {
        OCFile headerFile = ocFile.getAssociatedFileWithSameName();
        if (headerFile != null) {
          headerName = headerFile.getName();
          headerContent = headerFile.getText();
        }
      }

      VirtualFile virtualFile = ocFile.getVirtualFile();
      VirtualFile parent = virtualFile != null ? virtualFile.getParent() : null;
      XCBuildSettings buildSettings = XcodeMetaData.getBuildSettings(config);
      // Given Java's precedence of && over ||, this returns null when parent is null, or when
      // include paths are requested but there are no build settings or no base SDK.
      if (useIncludePaths && (buildSettings == null || buildSettings.getBaseSdk() == null) || parent == null) {
        return null;
      }
      return new OCClangFileInfo(ocFile.getName(), headerName, parent.getCanonicalPath(), ocFile.getText(), headerContent, isHeader,
                                 ocFile.getKind(), config, buildConfig, file.getProject(), useIncludePaths, clangMode);
    }
    return null;
  }

  @Override
  @Nullable
  public List<OCClangMessage> doAnnotate(OCClangFileInfo info) {
    File tempDir = null;
    try {
      // A fresh temp directory per run keeps concurrent annotations from overwriting each other's
      // files; it is removed in the finally block.
      tempDir = FileUtil.createTempDirectory("appcode", null, true);
      if (!tempDir.exists() && !tempDir.mkdirs()) {
        throw new IOException("Can't create the temp directory");
      }

      // The source keeps its own name, and the header copy sits beside it under its own name, so a
      // quoted include of the header by name from the source can find that copy with the current
      // unsaved text.
      File tempFile = new File(tempDir, info.getFileName());
      FileUtil.writeToFile(tempFile, info.getContent());
      String sourceTempFilePath = tempFile.getCanonicalPath();

      String headerTempFilePath;
      // The header content is written only when a header name was collected, so headerTempFilePath
      // stays null for sources without a paired header.
      if (info.getHeaderFileName() != null) {
        tempFile = new File(tempDir, info.getHeaderFileName());
        FileUtil.writeToFile(tempFile, info.getHeaderContent());
        headerTempFilePath = tempFile.getCanonicalPath();
      }
      else {
        headerTempFilePath = null;
      }

      switch (info.getClangMode()) {
        case COMPILE:
          // The source file is always the one compiled; for a header the header's temp path is
          // used only to filter which messages are kept.
          return runClangCompiler(info, info.isHeader() ? headerTempFilePath : sourceTempFilePath, sourceTempFilePath);

        case ANALYZE:
          // The analyzer writes its findings as a plist into the same temp directory, so it is
          // deleted together with the inputs.
          File resultFile = new File(tempDir, "analyzer.plist");
          return runClangAnalyzer(info, sourceTempFilePath, resultFile);

        default:
          return null;
      }
    }
    catch (IOException e) {
      LOG.error(e);
      return null;
    }
    catch (ExecutionException e) {
      LOG.error("Exception while executing the analyzer process:", e);
      return null;
    }
    finally {
      // Runs on success, on the error returns and when an unexpected exception escapes, so no temp
      // files survive an annotation pass.
      if (tempDir != null) {
        FileUtil.delete(tempDir);
      }
    }
  }

  /**
   * Compiles sourceFilePath and keeps only diagnostics whose path matches filePath. A null process
   * output (no clang path, no switches, disposed project or an over-long argument list) yields
   * null rather than an empty list.
   */
  @Nullable
  private static List<OCClangMessage> runClangCompiler(final OCClangFileInfo info, String filePath, String sourceFilePath)
    throws ExecutionException {
    final ProcessOutput output = runCompiler(info, sourceFilePath, null);
    if (output == null) {
      return null;
    }

    final List<OCClangMessage> messages = new ArrayList<>();
    // The consumer is recursive: child messages (such as notes attached to an error) are visited
    // before their parent, and each one is filtered on its own path.
    final MessageConsumer consumer = new MessageConsumer() {
      @Override
      public void addMessage(@NotNull BuildMessage message) {
        for (BuildMessage child : message.getChildren()) {
          addMessage(child);
        }
        if (arePathsEqual(message.getPath(), filePath)) {
          OCClangMessageDescriptor descriptor = OCClangMessageFinder.getInstance().findMessageDescriptor(message.getMessage());
          if (descriptor == null) {
            // Unknown messages are never added to the result; the flag only picks the log level.
            if (info.getProject().getUserData(FAIL_ON_UNKNOWN_MESSAGES) == Boolean.TRUE) {
              LOG.error("Error message \"" + message + "\" was not found");
            }
            else {
              LOG.warn("Error message \"" + message + "\" was not found");
            }
          }
          else {
            // A message is added only when its descriptor ID is not reported as supported by
            // OCClangMessageFinder; otherwise it is dropped.
            if (!OCClangMessageFinder.getInstance().isMessageIDSupported(descriptor.getID())) {
              messages.add(new OCClangMessage(message.getCategory(), message.getMessage(), message.getPath(), message.getMessageGroup(),
                                              message.getDiagnosticGroup(), message.getPosition(),
                                              message.getRange1(), message.getRange2(), message.getPathGroup()));
            }
          }
        }
      }
    };
    // XcodeBuildListener parses each stderr line and calls the consumer once per message it
    // recognises, so the list is filled as a side effect of this loop.
    for (String line : output.getStderrLines()) {
      XcodeBuildListener.processCompilerMessage(line, consumer);
    }
    return messages;
  }

  /**
   * Builds the text for the one-time error log: the total command line length and each parameter
   * on its own line, ended by a dashed separator.
   */
  @NonNls
  private static String computeLogDetails(OCClangFileInfo info, GeneralCommandLine cl) {
    final String commandLineString = cl.getCommandLineString();
    return "; Command length: " + commandLineString.length() +
           "; Command line arguments: \n" + StringUtil.join(cl.getParametersList().getList(), "\n") + "\n-----------";
  }

  /**
   * Runs clang with --analyze and reads the plist it writes. Returns null if no result file was
   * produced, the plist lists no files, more than one file, or a file other than sourceFilePath; a
   * malformed plist is rethrown as IOException, which doAnnotate logs.
   */
  private static List<OCClangMessage> runClangAnalyzer(final OCClangFileInfo info, String sourceFilePath, File resultFile)
    throws ExecutionException, IOException {

    final List<OCClangMessage> messages = new ArrayList<>();
    final String resultFilePath = resultFile.getCanonicalPath();
    // The process output is ignored here; success is judged only by whether the result file
    // exists.
    runCompiler(info, sourceFilePath, resultFilePath);
    if (!resultFile.exists()) {
      return null;
    }
    try {
      Plist result = PlistDriver.readAnyFormat(resultFile);
      List<Dictionary> diagnostics = result.getAttributeList("diagnostics", Dictionary.class, Collections.emptyList());
      List<String> files = result.getAttributeList("files", String.class, Collections.emptyList());
      if (files.isEmpty()) {
        return null;
      }
      if (files.size() > 1) {
        LOG.warn("Wrong number of files in " + resultFile.getName() + "; processing: " + sourceFilePath + "; files:" + StringUtil.join(files, ", "));
        return null;
      }
      // This is an exact string comparison, unlike the case-insensitive check used for compiler
      // messages, so the path written by clang must match the canonical temp path.
      String actualFile = files.get(0);
      if (!sourceFilePath.equals(actualFile)) {
        LOG.warn("Incorrect file in " + resultFile.getName() + ": required: " + sourceFilePath + "; was: " + actualFile);
        return null;
      }
      for (Dictionary diagnostic : diagnostics) {
        final String messageGroup = diagnostic.getString("category");
        final String message = diagnostic.getString("description");
        final Dictionary location = diagnostic.getDictionary("location", Dictionary.EMPTY_DICTIONARY);
        final Long line = location.getAttribute("line", Long.class);
        final Long col = location.getAttribute("col", Long.class);
        if (messageGroup != null && message != null && line != null && col != null) {
          final MessageConsumer.Position position = new MessageConsumer.Position(line.intValue() - 1, col.intValue() - 1);
          // analyzer findings are reported with the warning category
          messages.add(new OCClangMessage(5, message, sourceFilePath, messageGroup, null, position,
                                          null, null, null));
        }
      }
      return messages;
    }
    catch (InvalidSpecException e) {
      throw new IOException(e);
    }
  }

  /**
   * Both paths are lowercased first, so "/tmp/A.m" and "/tmp/a.m" compare equal.
   */
  private static boolean arePathsEqual(@Nullable String path, @Nullable String file) {
    return FileUtil.pathsEqual(StringUtil.toLowerCase(path), StringUtil.toLowerCase(file));
  }

  @TestOnly
  public static ProcessOutput runCompilerInTests(@NotNull OCClangFileInfo info,
                                                 @NotNull String sourceFilePath,
                                                 @Nullable String resultFilePath)
    throws ExecutionException {
    return runCompiler(info, sourceFilePath, resultFilePath);
  }

  @Nullable
  private static ProcessOutput runCompiler(@NotNull final OCClangFileInfo info,
                                           String sourceFilePath,
                                           @Nullable String resultFilePath)
    throws ExecutionException {

    String clangPath = XcodeClang.getClangPath();

    if (clangPath == null) {
      return null;
    }

    // Reading the configuration, the virtual file system and project settings needs read access;
    // checkCanceled lets a pending cancellation stop the work before it starts.
    ClangSwitchBuilder builder = ReadAction.compute(() -> {
      ProgressManager.checkCanceled();

      if (info.getProject().isDisposed()) {
        return null;
      }

      OCLanguageKind langKing = info.getKind();

      // Compiler settings are looked up for the original file location (parent dir plus name), not
      // for the temp copy that clang actually compiles.
      VirtualFile file = VfsUtil.findFileByIoFile(new File(info.getParentDir(), info.getFileName()), false);
      OCCompilerSettings compilerSettings = info.getConfiguration().getCompilerSettings(langKing, file);
      CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();

      if (compilerSwitches == null) {
        return null;
      }

      ClangSwitchBuilder result = new ClangSwitchBuilder();
      result.withLanguageKind(langKing).withSwitches(compilerSwitches);
      // Without include paths only the language kind and the configured switches are passed, with
      // no prefix header, include or framework paths.
      if (info.useIncludePaths()) {
        XCBuildSettings buildSettings = XcodeMetaData.getBuildSettings(info.getConfiguration());
        // The prefix header is force-included only when the GCC_PREFIX_HEADER setting resolves to
        // a path ending in ".pch".
        String pchPath = buildSettings != null ? buildSettings.getBuildSetting("GCC_PREFIX_HEADER").getAbsolutePath() : null;
        if (pchPath != null && pchPath.endsWith(".pch")) {
          result.withForceInclude(pchPath);
        }
        for (String path : collectIncludePaths(info)) {
          result.withIncludePath(path);
        }
        // Framework roots are passed as framework search paths here because collectIncludePaths
        // skips them; roots with no virtual file are left out.
        final List<FrameworksRoot> frameworksRoots = compilerSettings.getHeadersSearchRoots().getFrameworksRoots();
        for (FrameworksRoot root : frameworksRoots) {
          final VirtualFile frameworkFile = root.getVirtualFile();
          if (frameworkFile != null) {
            result.withFrameworkSearchPath(frameworkFile.getPath());
          }
        }
      }
      return result;
    });

    if (builder == null) {
      return null;
    }

    // Source-range info and category names let XcodeBuildListener recover ranges and groups; -S
    // with optimization disabled keeps the run to parsing and code generation only.
    builder.withSwitch("-fdiagnostics-print-source-range-info")
      .withSwitch("-fdiagnostics-show-category=name")
      .withSwitch("-fasm-blocks").withSwitch("-fpascal-strings")
      .withSwitch("-Wno-#pragma-messages")
      .withSwitch("-S").withDisableOptimization();

    switch (info.getClangMode()) {
      case COMPILE:
        // In compile mode only the diagnostics matter, so the output goes to /dev/null.
        builder.withObjectFile("/dev/null").withSwitch(sourceFilePath);
        break;
      case ANALYZE:
        LOG.assertTrue(resultFilePath != null);
        // In analyze mode the output file is the plist that runClangAnalyzer reads back.
        builder.withSwitch("--analyze").withSwitch(sourceFilePath);
        builder.withOutputFile(resultFilePath);
        break;
    }

    // Switches are formatted for a GCC response file and joined with spaces, so one file carries
    // the whole argument list.
    String commandLine = StringUtil.join(builder.build().getList(CidrCompilerSwitches.Format.GCC_RESPONSE_FILE), " ");
    File argumentsFile;
    try {
      argumentsFile = FileUtil.createTempFile("compiler-arguments", ".txt", true);
      FileUtil.writeToFile(argumentsFile, commandLine);
    }
    catch (IOException e) {
      throw new ExecutionException(AppCodeBundle.message("dialog.message.unable.to.create.temporary.file"), e);
    }
    GeneralCommandLine cl = new GeneralCommandLine();
    cl.setExePath(clangPath);
    // Passing "@path" keeps the real command line to a single argument, whatever the number of
    // include paths.
    cl.addParameters("@" + argumentsFile.getAbsolutePath());
    try {
      ProgressManager.checkCanceled();
      return new CapturingProcessHandler(cl).runProcess();
    }
    catch (ExecutionException e) {
      // This failure is reported once per project via ARGUMENT_LIST_TOO_LONG_LOGGED and then
      // treated like "no output"; later occurrences return null silently.
      if (e.getMessage().contains("Argument list too long")) {
        // ignore compiler execution error, because of limit on the system
        Project project = info.getProject();
        if (project.getUserData(ARGUMENT_LIST_TOO_LONG_LOGGED) == null) {
          project.putUserData(ARGUMENT_LIST_TOO_LONG_LOGGED, Boolean.TRUE);
          LOG.error(computeLogDetails(info, cl), e);
        }
        return null;
      }
      throw e;
    }
    finally {
      // The response file is deleted whether clang ran, failed or was cancelled.
      FileUtil.delete(argumentsFile);
    }
  }

  /**
   * Collects the directories to pass as -I paths: the file's own directory first, then every
   * directory under the non-framework header roots that directly holds an OC-type file.
   */
  private static Collection<String> collectIncludePaths(final OCClangFileInfo info) {
    // A LinkedHashSet drops duplicate directories while keeping the order in which they were
    // found, and clang searches include paths in that order.
    final Set<String> paths = new LinkedHashSet<>();
    paths.add(info.getParentDir());

    // The settings are requested with a null file, so the roots are those for the language kind of
    // the configuration as a whole.
    HeadersSearchRoots roots = info.getConfiguration().getCompilerSettings(info.getKind(), (String)null).getHeadersSearchRoots();
    // If /usr/include is not already cached in the virtual file system, this is null and no
    // directory is excluded by the check below.
    final VirtualFile standardPath = LocalFileSystem.getInstance().findFileByPathIfCached("/usr/include");

    // Framework roots are skipped here because runCompiler adds them as framework search paths.
    for (HeadersSearchRoot root : roots.getAllRoots()) {
      if (root instanceof FrameworksRoot) {
        continue;
      }
      root.processChildren(new HeadersSearchRootProcessor() {
        @NotNull
        private final ProjectFileIndex myFileIndex = ProjectRootManager.getInstance(info.getProject()).getFileIndex();

        @Override
        public boolean shouldSkip(@NotNull VirtualFile file) {
          return myFileIndex.isExcluded(file);
        }

        @Override
        public boolean process(@NotNull VirtualFile file) {
          // Only the parent of an OC source or header file is kept, so a directory with no such
          // files adds nothing; returning true continues the walk, and excluded files are skipped
          // via shouldSkip.
          if (!file.isDirectory() && file.getFileType() instanceof OCFileType) {
            VirtualFile parent = file.getParent();
            if (!parent.equals(standardPath)) {
              paths.add(parent.getPath());
            }
          }
          return true;
        }
      });
    }

    return paths;
  }

  /**
   * Adapts the platform AnnotationHolder to OCClangMessageHolder: each callback creates an
   * annotation of the matching severity over the element or range and attaches an OCProblemGroup.
   */
  @Override
  public void apply(@NotNull PsiFile file, List<OCClangMessage> annotationResult, @NotNull final AnnotationHolder holder) {
    apply(file, annotationResult, new OCClangMessageHolder() {
      @Override
      public void addErrorMessage(@NotNull PsiElement element, @NotNull OCClangMessage message) {
        AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message.getDisplayableMessage()).range(element);
        builder = setupAnnotation(OCElementUtil.getRangeWithMacros(element), message, builder, true);
        builder.create();
      }

      @Override
      public void addErrorMessage(@NotNull TextRange range, @NotNull OCClangMessage message) {
        AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message.getDisplayableMessage()).range(range);
        builder = setupAnnotation(range, message, builder, true);
        builder.create();
      }

      @Override
      public void addWarningMessage(@NotNull PsiElement element, @NotNull OCClangMessage message) {
        AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.WARNING, message.getDisplayableMessage()).range(element);
        builder = setupAnnotation(OCElementUtil.getRangeWithMacros(element), message, builder, true);
        builder.create();
      }

      @Override
      public void addWarningMessage(@NotNull TextRange range, @NotNull OCClangMessage message) {
        AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.WARNING, message.getDisplayableMessage()).range(range);
        builder = setupAnnotation(range, message, builder, true);
        builder.create();
      }

      @Override
      public void addInfoMessage(@NotNull PsiElement element, @NotNull OCClangMessage message) {
        AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.INFORMATION, message.getDisplayableMessage()).range(element);
        builder = setupAnnotation(OCElementUtil.getRangeWithMacros(element), message, builder, false);
        builder.create();
      }

      @Override
      public void addInfoMessage(@NotNull TextRange range, @NotNull OCClangMessage message) {
        AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.INFORMATION, message.getDisplayableMessage()).range(range);
        builder = setupAnnotation(range, message, builder, false);
        builder.create();
      }

      // For element callbacks the problem group gets the element range widened by
      // OCElementUtil.getRangeWithMacros, while the annotation itself covers only the element.
      private AnnotationBuilder setupAnnotation(TextRange range,
                                                @NotNull OCClangMessage message,
                                                AnnotationBuilder builder, boolean registerSuppression) {
        OCProblemGroup problemGroup = new OCProblemGroup(message.getMessageGroup(), message.getSuppressionGroup(), (OCFile)file, range);
        builder = builder.problemGroup(problemGroup);
        // Errors and warnings get a placeholder intention, so they carry a fix entry;
        // informational messages don't.
        if (registerSuppression) {
          builder = builder.withFix(new EmptyIntentionAction(AppCodeBundle.message("intention.family.name.clang.annotator")));
        }
        return builder;
      }
    });
  }

  /**
   * Maps each message onto the document. range1 is highlighted whenever present; range2 is
   * highlighted if present, and only without range2 is the single position used. A message with
   * range1 and a position but no range2 therefore gets both a range and a point annotation.
   * Nothing happens without a document, a virtual file or results.
   */
  public void apply(@NotNull PsiFile file, List<OCClangMessage> annotationResult, @NotNull final OCClangMessageHolder holder) {
    final Document document = file.getViewProvider().getDocument();
    final VirtualFile virtualFile = file.getVirtualFile();
    if (document == null || virtualFile == null || annotationResult == null) return;

    for (OCClangMessage message : annotationResult) {
      MessageConsumer.Position position = message.getPosition();
      MessageConsumer.Range range1 = message.getRange1();
      MessageConsumer.Range range2 = message.getRange2();

      if (range1 != null) {
        highlightRange(document, holder, message, range1);
      }
      if (range2 != null) {
        highlightRange(document, holder, message, range2);
      }
      else if (position != null) {
        highlightPosition(file, document, holder, message, position);
      }
    }
  }

  /**
   * Turns a point diagnostic into an annotation on a matching PSI element. When the leaf's parent
   * starts exactly at the offset, a method gets every selector highlighted and a cast gets its
   * type element; otherwise the leaf element at the offset is used.
   */
  private static void highlightPosition(PsiFile file,
                                        final Document document,
                                        final OCClangMessageHolder holder, final OCClangMessage message, @NotNull MessageConsumer.Position pos) {
    int start = getTextOffset(document, pos);
    if (start == -1) return;

    PsiElement element = file.findElementAt(start);
    PsiElement parent = element != null ? element.getParent() : null;

    // The start-offset check makes sure the diagnostic points at the start of the method or cast,
    // not at some token inside it.
    if (parent != null && parent.getTextRange().getStartOffset() == start) {
      if (parent instanceof OCMethod) {
        for (PsiElement selector : ((OCMethod)parent).getSelectors()) {
          highlightRange(holder, message, selector.getTextRange());
        }
        return;
      }
      else if (parent instanceof OCCastExpression) {
        OCTypeElement typeElement = ((OCCastExpression)parent).getTypeElement();
        if (typeElement != null) {
          highlightRange(holder, message, typeElement.getTextRange());
          return;
        }
      }
    }

    // Any other category value produces no annotation.
    if (element != null) {
      // message categories: 4 is an error, 5 a warning, 3 and 6 are informational
      switch (message.getCategory()) {
        case 3:
        case 6:
          holder.addInfoMessage(element, message);
          break;
        case 4:
          holder.addErrorMessage(element, message);
          break;
        case 5:
          holder.addWarningMessage(element, message);
          break;
      }
    }
  }

  /**
   * Converts both ends of a line/column range to document offsets and gives up on the whole range
   * if either end is out of bounds.
   */
  private static void highlightRange(Document document,
                                     OCClangMessageHolder holder,
                                     OCClangMessage message, @NotNull MessageConsumer.Range range) {
    int start = getTextOffset(document, range.getStart());
    int end = getTextOffset(document, range.getFinish());
    if (start == -1 || end == -1) return;

    highlightRange(holder, message, new TextRange(start, end));
  }

  /**
   * Dispatches a text range by category; any category other than 3, 4, 5 and 6 is silently
   * ignored.
   */
  private static void highlightRange(OCClangMessageHolder holder, OCClangMessage message, TextRange textRange) {
    switch (message.getCategory()) {
      case 3:
      case 6:
        holder.addInfoMessage(textRange, message);
        break;
      case 4:
        holder.addErrorMessage(textRange, message);
        break;
      case 5:
        holder.addWarningMessage(textRange, message);
        break;
    }
  }

  /**
   * Converts a 0-based line and column into a document offset, or -1 (with an error log) when the
   * position is null or falls outside the document.
   */
  private static int getTextOffset(Document document, @Nullable MessageConsumer.Position pos) {
    if (pos == null) {
      return -1;
    }

    int line = pos.getLine();
    int column = pos.getColumn();
    if (line < 0 || line >= document.getLineCount()) {
      LOG.error("Wrong line number: " + line + ">=" + document.getLineCount());
      return -1;
    }
    // The column may equal the line length, pointing just past the last character: for a line
    // "abc" starting at offset 10, column 3 gives 13, and column 4 is rejected.
    int lineLength = document.getLineEndOffset(line) - document.getLineStartOffset(line);
    if (column < 0 || column > lineLength) {
      LOG.error("Wrong column number: " + column + ">" + lineLength);
      return -1;
    }
    return document.getLineStartOffset(line) + column;
  }
}
