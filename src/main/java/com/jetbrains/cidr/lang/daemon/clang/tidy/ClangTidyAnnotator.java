package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacadeImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistryListener;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;

/**
 * Runs clang-tidy on a file with the checks and check options of the clang-tidy inspection and
 * reports each diagnostic clang-tidy prints for that file as a warning on its line; when clangd runs clang-tidy's checks on
 * a file open in the editor, the findings are clangd's. Subclasses run
 * other clang tools through the same steps (compilation database, VFS overlay of unsaved files,
 * YAML export of the diagnostics).
 */
public class ClangTidyAnnotator extends ExternalAnnotator<ClangTidyAnnotator.ClangTidyAnnotatorInfo, ClangTidyAnnotator.ClangTidyAnnotationHolder> {
  private static final Logger LOG = Logger.getInstance(ClangTidyAnnotator.class);
  /** One diagnostic line: "path:line:column: warning: message [check-name]". */
  private static final Pattern DIAGNOSTIC_LINE = Pattern.compile("^(.+?):(\\d+):(\\d+): (?:warning|error): (.*) \\[([^\\]]+)\\]$");
  /** The compilation database, command line and output of the last run on a file, kept while clangd debugging is on. */
  public static final Key<String> DEBUG_INFORMATION = Key.create("CLANG_TIDY_ANNOTATOR_DEBUG_INFORMATION");
  private static final Key<MyMasterReparsingPassListener> REPARSING_PASS_LISTENER = Key.create("CLANG_TIDY_ANNOTATOR_REPARSING_PASS_LISTENER");
  private static final Key<Boolean> DOCUMENT_LISTENER_REGISTERED = Key.create("CLANG_TIDY_ANNOTATOR_DOCUMENT_LISTENER_REGISTERED");

  /** What a run needs: the file, its document and editor, and the inspection whose checks run. */
  public static final class ClangTidyAnnotatorInfo {
    @NotNull private final Project myProject;
    @NotNull private final PsiFile myFile;
    @Nullable private final Editor myEditor;
    @NotNull private final Document myDocument;
    @NotNull private final ClangTidyInspectionBase myInspection;

    public ClangTidyAnnotatorInfo(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull Document document,
                                  @NotNull ClangTidyInspectionBase inspection) {
      myProject = project;
      myFile = file;
      myEditor = editor;
      myDocument = document;
      myInspection = inspection;
    }

    @NotNull public Project getProject() { return myProject; }

    @NotNull public PsiFile getFile() { return myFile; }

    @Nullable public Editor getEditor() { return myEditor; }

    @NotNull public Document getDocument() { return myDocument; }

    @NotNull public ClangTidyInspectionBase getInspection() { return myInspection; }

    @NotNull
    public String getInputFileName() {
      VirtualFile virtualFile = myFile.getVirtualFile();
      return virtualFile != null ? virtualFile.getPath() : myFile.getName();
    }
  }

  /** The diagnostics of a run, or the error that stopped it. */
  public static final class ClangTidyAnnotationHolder {
    @NotNull private final List<ClangTidyDiagnostic> myDiagnostics;
    @Nullable private final String myError;

    private ClangTidyAnnotationHolder(@NotNull List<ClangTidyDiagnostic> diagnostics, @Nullable String error) {
      myDiagnostics = diagnostics;
      myError = error;
    }

    @NotNull
    public static ClangTidyAnnotationHolder success(@NotNull List<ClangTidyDiagnostic> diagnostics) {
      return new ClangTidyAnnotationHolder(diagnostics, null);
    }

    @NotNull
    public static ClangTidyAnnotationHolder error(@Nullable String error) {
      return new ClangTidyAnnotationHolder(Collections.emptyList(), error != null ? error : "");
    }

    @NotNull public List<ClangTidyDiagnostic> getDiagnostics() { return myDiagnostics; }

    @Nullable public String getError() { return myError; }
  }

  /** Collects the inputs and output of one run into the text kept under {@link #DEBUG_INFORMATION}. */
  public static final class ClangTidyAnnotatorDebugInfoBuilder {
    private String myCompilationDatabase = "";
    private String myCommandLine = "";
    private String myOutput = "";

    public void setCompilationDatabase(@NotNull String compilationDatabase) { myCompilationDatabase = compilationDatabase; }

    public void setCommandLine(@NotNull String commandLine) { myCommandLine = commandLine; }

    public void setOutput(@NotNull String output) { myOutput = output; }

    @NotNull
    public String build() {
      return "Compilation database:\n" + myCompilationDatabase + "\nCommand line:\n" + myCommandLine + "\nOutput:\n" + myOutput;
    }
  }

  /** Told of every new version clangd parses; hands it to the runs waiting on the project. */
  protected static final class MyMasterReparsingPassListener implements ClangFilesRegistryListener {
    private final List<MySlaveReparsingPassListener> mySlaves = new CopyOnWriteArrayList<>();

    public void addListener(@NotNull MySlaveReparsingPassListener listener) { mySlaves.add(listener); }

    public void removeListener(@NotNull MySlaveReparsingPassListener listener) { mySlaves.remove(listener); }

    @Override
    public void onCreated(@NotNull ClangFile file) {
      for (MySlaveReparsingPassListener slave : mySlaves) {
        slave.onReparse(file);
      }
    }
  }

  /** Cancels a run when its file is parsed anew, as its results would be stale. */
  protected static final class MySlaveReparsingPassListener {
    @NotNull private final ProgressIndicator myIndicator;
    @NotNull private final PsiFile myFile;

    public MySlaveReparsingPassListener(@NotNull ProgressIndicator indicator, @NotNull PsiFile file) {
      myIndicator = indicator;
      myFile = file;
    }

    void onReparse(@NotNull ClangFile file) {
      VirtualFile virtualFile = myFile.getVirtualFile();
      if (virtualFile != null && file.getUrl().endsWith(virtualFile.getPath())) {
        myIndicator.cancel();
      }
    }
  }

  @Nullable private final ClangTidyInspectionBase myInspection;

  public ClangTidyAnnotator() {
    this(null);
  }

  public ClangTidyAnnotator(@Nullable ClangTidyInspection inspection) {
    myInspection = inspection;
  }

  @Override
  public String getPairedBatchInspectionShortName() {
    return ClangTidyInspection.getInspectionShortName();
  }

  /** The inspection given to the constructor, else the one of the file's inspection profile. */
  @Nullable
  protected ClangTidyInspectionBase getInspection(PsiFile file, Project project) {
    return myInspection != null ? myInspection : CommonClangTidyUtil.getClangTidyInspection(file, project);
  }

  /**
   * The user's clang-tidy when one is set, else the built-in one.
   */
  @NotNull
  private static File getClangTidy() {
    File custom = ClangTidyUtil.getCustomClangTidyPath();
    return custom != null ? custom : ClangTidyUtil.getBuiltinClangTidyPath();
  }

  /**
   * True when there is a clang-tidy binary that can run.
   */
  public static boolean isAvailable() {
    return isAvailable(getClangTidy());
  }

  public static boolean isAvailable(@NotNull File tool) {
    return tool.isFile() && tool.canExecute();
  }

  @Nullable
  @Override
  public ClangTidyAnnotatorInfo collectInformation(@NotNull PsiFile file) {
    return collectInformation(file, null);
  }

  @Nullable
  @Override
  public ClangTidyAnnotatorInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
    return collectInformation(file, editor);
  }

  @Nullable
  private ClangTidyAnnotatorInfo collectInformation(@NotNull PsiFile file, @Nullable Editor editor) {
    Project project = file.getProject();
    if (file.getVirtualFile() == null) return null;
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    ClangTidyInspectionBase inspection = getInspection(file, project);
    if (document == null || inspection == null) return null;
    return new ClangTidyAnnotatorInfo(project, file, editor, document, inspection);
  }

  /**
   * Whether the findings come from the clangd service: clangd runs clang-tidy's checks and either that is forced or the
   * file is open in an editor.
   */
  private static boolean useLanguageService(@NotNull ClangTidyAnnotatorInfo info) {
    Project project = info.getProject();
    if (!ClangUtils.isClangdOn(project) || !ClangUtils.isClangTidyViaClangdOn(project) || info.getFile().getVirtualFile() == null) {
      return false;
    }
    return ClangUtils.isClangTidyViaClangdForced(project) || info.getEditor() != null;
  }

  @Nullable
  @Override
  public ClangTidyAnnotationHolder doAnnotate(ClangTidyAnnotatorInfo info) {
    if (info == null || !(info.getInspection() instanceof ClangTidyInspection inspection)) return null;
    if (useLanguageService(info)) return tidyDiagnosticsOfLanguageService(info);
    if (!isAvailable()) return null;
    tryRegisterDocumentListener(info);
    String config = ClangTidyUtil.getClangTidyConfig(inspection.getClangTidyChecks(), inspection.getClangTidyCheckOptions());
    String path = info.getInputFileName();
    GeneralCommandLine commandLine = new GeneralCommandLine(getClangTidy().getPath(), "--config=" + config, path, "--");
    try {
      List<String> lines = createCapturedProcessHandler(commandLine).runProcess().getStdoutLines();
      return ClangTidyAnnotationHolder.success(parseDiagnostics(lines, path));
    }
    catch (ExecutionException e) {
      LOG.warn("Failed to run " + getClangTidy(), e);
      return ClangTidyAnnotationHolder.error(e.getMessage());
    }
  }

  /**
   * The clang-tidy findings clangd computed on the file as it last parsed it (parsed now when it was not), at their offsets
   * in the document; the wait for them is cancelled with the caller's progress.
   */
  @Nullable
  private static ClangTidyAnnotationHolder tidyDiagnosticsOfLanguageService(@NotNull ClangTidyAnnotatorInfo info) {
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(info.getProject());
    if (service == null) return null;
    ProgressIndicator current = ProgressManager.getInstance().getProgressIndicator();
    ProgressIndicator indicator = current != null ? new SensitiveProgressWrapper(current) : new ProgressIndicatorBase();
    Ref<ClangTidyAnnotationHolder> result = Ref.create();
    ProgressManager.getInstance().runProcess(() -> result.set(service.computeWithParsed(info.getFile().getVirtualFile(), file -> {
      Supplier<List<ClangTidyDiagnostic>> tidy;
      try {
        tidy = file != null ? CidrConcurrentUtilsKt.waitCancelAware(file.getTidyDiagnostics(), "clang-tidy diagnostics") : null;
      }
      catch (java.util.concurrent.ExecutionException e) {
        return ClangTidyAnnotationHolder.error(e.getMessage());
      }
      if (tidy == null) return null;
      CharSequence text = info.getDocument().getCharsSequence();
      String path = info.getInputFileName();
      List<ClangTidyDiagnostic> diagnostics = new ArrayList<>();
      for (ClangTidyDiagnostic diagnostic : tidy.get()) {
        // clangd counts lines and columns from 0
        int offset = StringUtil.lineColToOffset(text, diagnostic.getStartLine(), diagnostic.getStartColumn());
        int end = StringUtil.lineColToOffset(text, diagnostic.getEndLine(), diagnostic.getEndColumn());
        if (offset < 0) continue;
        diagnostics.add(new ClangTidyDiagnostic(diagnostic.getMessage(), diagnostic.getCheckName(), path, offset,
                                                List.of(new ClangTidyRange(path, offset, Math.max(end, offset) - offset)), List.of(), null));
      }
      return ClangTidyAnnotationHolder.success(diagnostics);
    })), indicator);
    return result.get();
  }

  /**
   * The diagnostics clang-tidy printed for the given file; lines about other files (headers) and
   * the notes and source excerpts in between are skipped.
   */
  @NotNull
  public static List<ClangTidyDiagnostic> parseDiagnostics(@NotNull List<String> lines, @NotNull String path) {
    List<ClangTidyDiagnostic> result = new ArrayList<>();
    for (String line : lines) {
      Matcher matcher = DIAGNOSTIC_LINE.matcher(line);
      if (!matcher.matches() || !new File(matcher.group(1)).equals(new File(path))) continue;
      int lineNumber = Integer.parseInt(matcher.group(2));
      int column = Integer.parseInt(matcher.group(3));
      result.add(new ClangTidyDiagnostic(matcher.group(5), matcher.group(4), lineNumber, column, lineNumber, column));
    }
    return result;
  }

  @Override
  public void apply(@NotNull PsiFile file, ClangTidyAnnotationHolder result, @NotNull AnnotationHolder holder) {
    if (result == null) return;
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if (document == null) return;
    ClangTidyInspectionBase inspection = getInspection(file, file.getProject());
    for (ClangTidyDiagnostic diagnostic : result.getDiagnostics()) {
      TextRange range = diagnostic.getFileOffset() >= 0 ? offsetRange(document, diagnostic) : lineRange(document, diagnostic);
      if (range == null) continue;
      String message = inspection != null ? inspection.getMessage(diagnostic.getMessage(), true) : diagnostic.getMessage();
      Annotation annotation = holder.createAnnotation(HighlightSeverity.WARNING, range, message + " [" + diagnostic.getDiagnosticName() + "]");
      // MISRA checks are suppressed and switched off through the MISRA inspection's own actions.
      if (file instanceof OCFile && ClangTidyInspectionBase.isMisraInspection(diagnostic.getDiagnosticName())) {
        boolean canDisable = CommonClangTidyUtil.getMisraInspection(file, file.getProject()) != null;
        annotation.setProblemGroup(new MisraProblemGroup((OCFile)file, range, diagnostic.getDiagnosticName(), canDisable,
                                                         MisraInspection.Companion.getInspectionShortName()));
      }
    }
  }

  /** From the column clang-tidy printed to the end of its line; clang-tidy counts lines and columns from 1. */
  @Nullable
  private static TextRange lineRange(@NotNull Document document, @NotNull ClangTidyDiagnostic diagnostic) {
    int line = diagnostic.getStartLine() - 1;
    if (line < 0 || line >= document.getLineCount()) return null;
    int lineEnd = document.getLineEndOffset(line);
    int start = Math.min(document.getLineStartOffset(line) + Math.max(0, diagnostic.getStartColumn() - 1), lineEnd);
    return new TextRange(start, lineEnd);
  }

  /** The first range the diagnostic highlights, else its offset alone; clipped to the document. */
  @Nullable
  private static TextRange offsetRange(@NotNull Document document, @NotNull ClangTidyDiagnostic diagnostic) {
    int length = document.getTextLength();
    int start = diagnostic.getFileOffset();
    int end = start;
    if (!diagnostic.getRanges().isEmpty()) {
      ClangTidyRange range = diagnostic.getRanges().get(0);
      start = range.getFileOffset();
      end = start + range.getLength();
    }
    if (start > length) return null;
    return new TextRange(start, Math.min(Math.max(start, end), length));
  }

  /** Clangd debugging also keeps what each run was given and gave back. */
  protected static boolean collectDebugInformation(@NotNull ClangTidyAnnotatorInfo info) {
    return ClangDebugLevel.isInfoOrMore();
  }

  /** Drops a file's kept debug information once its document changes, as it no longer matches the text. */
  protected static void tryRegisterDocumentListener(@NotNull ClangTidyAnnotatorInfo info) {
    Document document = info.getDocument();
    if (document.getUserData(DOCUMENT_LISTENER_REGISTERED) != null) return;
    document.putUserData(DOCUMENT_LISTENER_REGISTERED, Boolean.TRUE);
    PsiFile file = info.getFile();
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        file.putUserData(DEBUG_INFORMATION, null);
      }
    }, info.getProject());
  }

  /** The project's listener of clangd's parses, subscribed to the files registry once clangd runs. */
  @NotNull
  protected static MyMasterReparsingPassListener trySubscribeForClangReparsingPass(@NotNull Project project) {
    MyMasterReparsingPassListener listener = project.getUserData(REPARSING_PASS_LISTENER);
    if (listener != null) return listener;
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
    ClangFilesRegistry registry = service != null ? service.getClangFilesRegistry() : null;
    listener = new MyMasterReparsingPassListener();
    if (registry != null) {
      registry.addListener(listener);
      project.putUserData(REPARSING_PASS_LISTENER, listener);
    }
    return listener;
  }

  /** Writes the text of each unsaved document to a file of the working directory, for the overlay. */
  @NotNull
  protected static OverlayMapping generateVfsOverlays(@NotNull File workingDirectory) throws IOException {
    Map<File, File> overlayToSource = new HashMap<>();
    FileDocumentManager documentManager = FileDocumentManager.getInstance();
    for (Document document : documentManager.getUnsavedDocuments()) {
      VirtualFile source = documentManager.getFile(document);
      if (source == null) continue;
      File overlay = new File(workingDirectory, "overlay" + overlayToSource.size() + "_" + source.getName());
      FileUtil.writeToFile(overlay, document.getText());
      overlayToSource.put(overlay, new File(source.getPath()));
    }
    return new OverlayMapping(overlayToSource);
  }

  @NotNull
  protected static File generateVfsOverlay(@NotNull OverlayMapping mapping, @NotNull File workingDirectory,
                                           @NotNull ClangUrlConverter converter) throws IOException {
    File overlay = new File(workingDirectory, "vfsoverlay.yaml");
    FileUtil.writeToFile(overlay, CommonClangTidyUtil.generateVfsOverlay(mapping, converter));
    return overlay;
  }

  /** A one-entry compilation database with the file's compiler command, or a bare clang++ one without resolve configuration. */
  @NotNull
  protected static File createCompilationDatabase(@NotNull ClangTidyAnnotatorInfo info, @NotNull File workingDirectory, @NotNull File inputFile,
                                                  @NotNull ClangTidyAnnotatorDebugInfoBuilder debugInfoBuilder,
                                                  @NotNull ClangUrlConverter converter) throws IOException {
    String compiler = "clang++";
    String directory = inputFile.getParent() != null ? inputFile.getParent() : workingDirectory.getPath();
    List<String> options = Collections.emptyList();
    if (info.getFile() instanceof OCFile ocFile && info.getFile().getVirtualFile() != null) {
      ClangCompilationInfo ccInfo = ClangIdeFacadeImpl.createCompilationInfoFor(ocFile, info.getFile().getVirtualFile());
      if (ccInfo != null) {
        ClangUtils.ClangCompilationCommand command = ClangUtils.createCompilationCommand(ocFile, ccInfo, true);
        compiler = command.compilerExecutable;
        directory = command.workingDir;
        options = command.compilerOptions;
      }
    }
    File database = new File(workingDirectory, "compile_commands.json");
    try (Writer writer = Files.newBufferedWriter(database.toPath(), StandardCharsets.UTF_8)) {
      CommonClangTidyUtil.writeCompilationDatabase(writer, compiler, fixWslPathIfRequired(directory, converter), options,
                                                   fixWslPathIfRequired(inputFile.getAbsolutePath(), converter));
    }
    return database;
  }

  @NotNull
  protected static String fixWslPathIfRequired(@NotNull String path, @NotNull ClangUrlConverter converter) {
    return converter.isWslMode() ? converter.toWslPath(path) : path;
  }

  /** Copies the built-in clang tools into the distribution's clangd directory, once. */
  protected static void copyBuiltinClangToolsInsideWSL(@NotNull String wslMsId) throws IOException {
    File target = new File("\\\\wsl$\\" + wslMsId + ClangUtils.getWslClangdDirPath());
    for (String tool : List.of("clangd", "clazy-standalone", "clang-tidy")) {
      File copy = new File(target, tool);
      if (copy.exists()) continue;
      FileUtil.createDirectory(target);
      Files.copy(ClangUtils.getBuiltinClangToolPath(tool).toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    }
  }

  @NotNull
  protected static CapturingProcessHandler createCapturedProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return new CapturingProcessHandler(commandLine);
  }

  /** The root of the YAML file a clang tool writes with --export-fixes. */
  public static final class YamlExport {
    public String MainSourceFile;
    public List<YamlDiagnosticV3> Diagnostics;
  }

  /**
   * The valid, unsuppressed diagnostics of the exported YAML that lie in the input file, overlay
   * paths mapped back to their sources and byte offsets turned into char offsets.
   */
  @NotNull
  protected static List<ClangTidyDiagnostic> loadDiagnosticsFromYaml(@NotNull File outputFile, @NotNull File inputFile,
                                                                     @NotNull OverlayMapping overlayMapping,
                                                                     @NotNull ClangUrlConverter converter) throws IOException {
    Constructor constructor = new Constructor(YamlExport.class, new LoaderOptions());
    // Keys the diagnostic classes do not hold (Level, BuildDirectory, ...) are skipped.
    PropertyUtils propertyUtils = new PropertyUtils();
    propertyUtils.setSkipMissingProperties(true);
    constructor.setPropertyUtils(propertyUtils);
    TypeDescription export = new TypeDescription(YamlExport.class);
    export.addPropertyParameters("Diagnostics", YamlDiagnosticV3.class);
    constructor.addTypeDescription(export);
    YamlExport data;
    try (Reader reader = Files.newBufferedReader(outputFile.toPath(), StandardCharsets.UTF_8)) {
      data = new Yaml(constructor).load(reader);
    }
    if (data == null || data.Diagnostics == null) return Collections.emptyList();
    List<YamlDiagnostic> diagnostics = new ArrayList<>();
    Map<String, SortedSet<Integer>> byteOffsets = new HashMap<>();
    for (YamlDiagnostic diagnostic : data.Diagnostics) {
      if (diagnostic == null || !diagnostic.isValid() || diagnostic.isSuppressed()) continue;
      diagnostic.mapOverlaysToSourceFiles(overlayMapping);
      if (!diagnostic.appliedToSourceFile(inputFile.getPath())) continue;
      diagnostic.addOffsets(byteOffsets);
      diagnostics.add(diagnostic);
    }
    Map<String, Map<Integer, Integer>> charOffsets = new HashMap<>();
    for (Map.Entry<String, SortedSet<Integer>> entry : byteOffsets.entrySet()) {
      charOffsets.put(entry.getKey(), toCharOffsets(readText(new File(entry.getKey()), overlayMapping), entry.getValue()));
    }
    List<ClangTidyDiagnostic> result = new ArrayList<>();
    for (YamlDiagnostic diagnostic : diagnostics) {
      ClangTidyDiagnostic converted = diagnostic.toClangTidyDiagnostic(charOffsets);
      if (converted != null) result.add(converted);
    }
    return result;
  }

  /** The bytes the tool read for a source: its overlay when it had one, else the file itself. */
  private static byte @NotNull [] readText(@NotNull File source, @NotNull OverlayMapping overlayMapping) throws IOException {
    for (File overlay : overlayMapping.getOverlayFiles()) {
      if (source.equals(overlayMapping.getSourceFile(overlay))) return Files.readAllBytes(overlay.toPath());
    }
    return source.isFile() ? Files.readAllBytes(source.toPath()) : new byte[0];
  }

  @NotNull
  private static Map<Integer, Integer> toCharOffsets(byte @NotNull [] bytes, @NotNull SortedSet<Integer> byteOffsets) {
    Map<Integer, Integer> result = new HashMap<>();
    int previous = 0;
    int chars = 0;
    for (int byteOffset : byteOffsets) {
      int end = Math.max(previous, Math.min(byteOffset, bytes.length));
      chars += new String(bytes, previous, end - previous, StandardCharsets.UTF_8).length();
      previous = end;
      result.put(byteOffset, chars);
    }
    return result;
  }
}
