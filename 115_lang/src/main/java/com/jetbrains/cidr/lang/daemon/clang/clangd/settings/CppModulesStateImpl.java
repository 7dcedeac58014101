/*
 * Keeps a registry of C++20 module units found in the project, keyed by source path, and pushes it
 * to the running clangd service as generated module map documents. Updates come from a filesystem
 * walk, an index text search, VFS events, editor edits, workspace changes and exits from dumb
 * mode. Each one is wrapped in an UpdateEvent subclass and added to a single QueueProcessor, which
 * runs them one at a time in the order they were added. An update edits the shared map through the
 * synchronized accessors and, when something changed, calls updateModuleMap. That call sends the
 * module list, the C++20 module map and a standard-header module map to the service. Modules found
 * by scanning carry no compile command; only workspace updates attach one.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.find.TextSearchService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.ChildInfo;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.Processors;
import com.intellij.util.concurrency.QueueProcessor;
import com.intellij.util.indexing.DumbModeAccessType;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.CidrLog;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class CppModulesStateImpl implements CppModulesState, Disposable {
  /**
   * Matches an exported declaration: "export", whitespace, "module", whitespace, a name, then a
   * run of further name characters such as dots and colons, up to the semicolon. getModuleName
   * tries this pattern first, and a match marks the unit as an interface (isImpl false).
   */
  private static final Pattern exportModulePattern = Pattern.compile("export\\s+module\\s+\\w+[.\\w+]*\\s*[:\\w+[.\\w+]*]*\\s*;");
  /**
   * Matches a "module ...;" declaration without "export". It is tried only when the export pattern
   * finds nothing. That order matters because find is unanchored, so "export module foo;" also
   * contains a match for this pattern. A match here marks the unit as an implementation or
   * internal partition (isImpl true).
   */
  private static final Pattern moduleImplOrInternalPartitionPattern = Pattern.compile("module\\s+\\w+[.\\w+]*\\s*[:\\w+[.\\w+]*]+\\s*;");

  @NotNull private final Project myProject;
  /**
   * Runs each queued update on the processor's thread. With trace logging on, it also logs the map
   * size before and after the update, e.g. "ScanIndex{}, 3 -> 5" when an index scan added two
   * modules. The extra locked reads through byPath happen only when tracing is enabled.
   */
  @NotNull private final QueueProcessor<UpdateEvent> myQueueProcessor = new QueueProcessor<>(
    (queuedEvent) -> {
      boolean isTraceEnabled = CidrLog.LOG.isTraceEnabled();

      UpdateEvent event = queuedEvent;
      int prevSize = isTraceEnabled ? byPath(modmap -> modmap.size()) : -1;
      event.perform();
      int newSize = isTraceEnabled ? byPath(modmap -> modmap.size()) : -1;
      if (isTraceEnabled) {
        CidrLog.LOG.trace("C++20 modules scanning: " + event + ", " + prevSize + " -> " + newSize);
      }
    }
  );
  /**
   * One module per source path: a later add for the same path replaces the earlier entry, while
   * several paths may share a module name. Every read and write goes through a synchronized method
   * of this object, because queued updates and outside callers of the public accessors can reach
   * it at the same time.
   */
  private final HashMap<String, Cpp20Module> myModulesByPath = new HashMap<>();
  /**
   * Header list for the std.core block that getModuleMapImpl writes when prebuilt standard module
   * interfaces are detected on Windows.
   */
  private static final List<String> ALL_STD_CORE_HEADERS = List.of(
    "cstddef",
    "limits",
    "cfloat",
    "cstdint",

    // Memory
    "new",

    // Error handling
    "typeinfo",
    "exception",
    "initializer_list",
    "csignal",
    "cstdlib",
    "stdexcept",
    "system_error",

    // Utility
    "utility",

    "tuple",
    "optional",
    "variant",
    "any",

    "bitset",

    "type_traits",
    "ratio",

    "chrono",
    "ctime",
    "atomic",

    "typeindex",


    // Containers
    "array",
    "list",
    "forward_list",
    "vector",
    "deque",
    "queue",
    "stack",
    "map",
    "set",
    "unordered_map",
    "unordered_set",

    "iterator",
    "algorithm",
    "execution",
    "functional",

    "string_view",
    "string",
    "cctype",
    "cwctype",
    "cwchar",
    "cstdlib",
    "cuchar",
    "locale",
    "codecvt",
    "clocale",

    "iosfwd",
    "iostream",
    "ios",
    "streambuf",
    "istream",
    "ostream",
    "iomanip",
    "sstream",
    "fstream",
    "cstdio",

    "complex",
    "numeric",
    "valarray",
    "random",
    "cmath"
  );

  public CppModulesStateImpl(@NotNull Project project) {
    myProject = project;
    // The full filesystem walk and index search are queued before any listener is registered, so
    // they run ahead of every event-driven update.
    myQueueProcessor.add(new ScanFileSystem());
    myQueueProcessor.add(new ScanIndex());

    // While the project is dumb, another index search is queued for when it becomes smart. The
    // DUMB_MODE listener below also queues one on every exit from dumb mode.
    if (DumbService.getInstance(myProject).isDumb()) {
      DumbService.getInstance(myProject).runWhenSmart(() -> myQueueProcessor.add(new ScanIndex()));
    }

    MessageBusConnection connection = project.getMessageBus().connect();
    // Every VFS event in a batch becomes its own ScanPath update; filtering by event type and
    // extension happens later on the queue thread.
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends @NotNull VFileEvent> events) {
        for (VFileEvent event : events) {
          myQueueProcessor.add(new ScanPath(event));
        }
      }
    });

    connection.subscribe(OCWorkspaceListener.TOPIC, new OCWorkspaceListener() {
      @Override
      public void workspaceChanged(@NotNull OCWorkspaceEvent event) {
        // Any workspace change queues a full UpdateFromWorkspace, which recomputes compile
        // commands for all module sources of all configurations.
        myQueueProcessor.add(new UpdateFromWorkspace());
      }
    });

    // The multicaster reports edits to every document in the application, not only this project's,
    // so ScanDocument filters by extension. Passing this as parent disposable ties the listener's
    // lifetime to this object.
    EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        myQueueProcessor.add(new ScanDocument(event));
      }
    }, this);

    connection.subscribe(DumbService.DUMB_MODE, new DumbService.DumbModeListener() {
      @Override
      public void exitDumbMode() {
        myQueueProcessor.add(new ScanIndex());
      }
    });
  }

  /**
   * Checked again in UpdateEvent.perform for every queued update, so flipping the registry key
   * affects later updates without a restart.
   */
  static boolean areCpp20ModulesEnabled() {
    return Registry.is("clion.clang.clangd.enable.cpp20.modules");
  }

  /**
   * Looks the file up in the VFS without refreshing it, so a file the VFS does not know yet is
   * skipped without error.
   */
  private void tryAddModuleWithoutCompileCommand(@NotNull File moduleFile) {
    VirtualFile srcFile = VfsUtil.findFileByIoFile(moduleFile, false);
    if (srcFile == null) {
      return;
    }

    tryAddModuleWithoutCompileCommand(srcFile);
  }

  @Nullable
  private static String getModuleName(@NotNull VirtualFile moduleVFile, @NotNull Ref<Boolean> isImpl) {
    CharSequence text = ReadAction.compute(() -> {
      Document document = FileDocumentManager.getInstance().getDocument(moduleVFile);
      if (document == null) {
        return null;
      }

      return document.getImmutableCharSequence();
    });
    if (text == null) {
      return null;
    }

    Matcher m = exportModulePattern.matcher(text);
    isImpl.set(false);
    if (!m.find()) {
      m = moduleImplOrInternalPartitionPattern.matcher(text);
      if (!m.find()) {
        return null;
      }
      isImpl.set(true);
    }

    String line = m.group(0);
    @NotNull List<String> parts = StringUtil.split(StringUtil.trimEnd(line, ";"), " ");
    return parts.get(parts.size() - 1);
  }

  @Nullable
  private static String getModuleName(@NotNull DocumentEvent event, @NotNull Ref<@Nullable Boolean> isImpl) {
    try {
      CharSequence text = event.getDocument().getImmutableCharSequence();

      Matcher m = exportModulePattern.matcher(text);
      isImpl.set(false);
      if (!m.find()) {
        m = moduleImplOrInternalPartitionPattern.matcher(text);
        if (!m.find()) {
          return null;
        }
        isImpl.set(true);
      }

      String line = m.group(0);
      @NotNull List<String> parts = StringUtil.split(StringUtil.trimEnd(line, ";"), " ");
      return parts.get(parts.size() - 1);
    } catch (IndexOutOfBoundsException ex) {
      return null;
    }
  }

  /**
   * Registers the module with no compile command and no defines. An existing entry for the same
   * path is replaced, so any compile command it carried is dropped.
   */
  private void tryAddModuleWithoutCompileCommand(@NotNull VirtualFile moduleVFile) {
    Ref<Boolean> isImpl = new Ref<>();
    @Nullable String modName = getModuleName(moduleVFile, isImpl);
    if (modName == null) {
      return;
    }
    addCppModule(new Cpp20Module(modName, null, null, moduleVFile.getPath(), isImpl.get()));
  }

  /**
   * Writes one block listing each header under includePath. For example, includePath "/inc", name
   * "std.memory" and headers ["memory"] produce the line module std.memory {, then header
   * "/inc/memory" indented, then a closing brace.
   */
  private static void appendStdModule(
    @NotNull StringBuilder sb,
    @NotNull String includePath,
    @NotNull String moduleName,
    @NotNull List<String> headers
  ) {
    sb.append("module ").append(moduleName).append(" {\n");

    for (String header : headers) {
      sb.append("  header \"").append(includePath).append("/").append(header).append("\"\n");
    }

    sb.append("}\n");
  }

  /**
   * Either the x64 or the x86 Release folder under ifcPath holding std.core.ifc is enough to treat
   * the prebuilt standard modules as present.
   */
  private static boolean hasStdCoreIfc(@NotNull Path ifcPath) {
    return Files.exists(Paths.get(ifcPath.toString(), "x64", "Release", "std.core.ifc")) ||
           Files.exists(Paths.get(ifcPath.toString(), "x86", "Release", "std.core.ifc"));
  }

  /**
   * Does nothing unless the project is alive and the clangd service is already started; unlike
   * UpdateFromWorkspace, it never starts the service. Changes made while the service is down stay
   * in the map and are sent by the next call that finds it running.
   */
  private void updateModuleMap(Project project) {
    if (project.isDisposed()) {
      return;
    }

    @Nullable ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
    if (provider == null) {
      return;
    }

    @Nullable ClangLanguageService service = provider.getIfStarted();
    if (service == null) {
      return;
    }

    @NotNull ClangUrlConverter converter = service.getUrlConverter();
    // The three lists are index-aligned: entry i of each belongs to the same module.
    ArrayList<String> moduleNames = new ArrayList<>();
    ArrayList<ClionCompileCommandParams> moduleCCParams = new ArrayList<>();
    ArrayList<String> modulePPDefines = new ArrayList<>();
    List<Cpp20Module> modules = byPath(modmap -> new ArrayList<>(modmap.values()));

    // Sorting by name gives the service a stable order regardless of HashMap iteration order.
    Collections.sort(modules, Comparator.comparing(Cpp20Module::getName));

    // Only modules with a compile command go into the mapping notification. Modules found by
    // scanning still appear in the generated C++20 module map text.
    for (Cpp20Module cppModule : modules) {
      @Nullable ClionCompileCommandParams ccParams = cppModule.getCompileCommand();
      if (ccParams != null) {
        moduleNames.add(cppModule.getName());
        moduleCCParams.add(ccParams);
        modulePPDefines.add(cppModule.getPPDefines());
      }
    }

    service.notifyModuleMappingChanged(moduleNames, moduleCCParams, modulePPDefines);
    // Both maps are sent as new document contents under file URLs built from the service context's
    // paths.
    service.notifyDocumentChanged(VirtualFileManager.constructUrl("file", service.getContext().getCpp20ModuleMapPath()),
                                  getAsCpp20ModuleMapImpl(converter, modules));
    service.notifyDocumentChanged(VirtualFileManager.constructUrl("file", service.getContext().getModuleMapPath()),
                                  getModuleMapImpl(myProject));

    // The context flag is set only after both maps have been sent.
    service.getContext().setCpp20ModulesEnabled(true);
  }

  @TestOnly
  @NotNull
  public String getAsCpp20ModuleMap() {
    @Nullable ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
    if (provider == null) {
      return "<failed>";
    }

    @Nullable ClangLanguageService service = provider.getIfStarted();
    if (service == null) {
      return "<failed>";
    }

    @NotNull ClangUrlConverter converter = service.getUrlConverter();
    ArrayList<Cpp20Module> modules = byPath(modmap -> new ArrayList<>(modmap.values()));
    Collections.sort(modules, Comparator.comparing(Cpp20Module::getName));
    return getAsCpp20ModuleMapImpl(converter, modules);
  }

  @NotNull
  private static String getModuleMapImpl(@NotNull Project project) {
    StringBuilder sb = new StringBuilder();
    List<HeadersSearchPath> headersSearchPaths = ClangUtils.headerSearchPathsForProject(project);

    if (headersSearchPaths != null) {
      boolean hasStdModules = false;
      if (SystemInfo.isWindows) {
        for (HeadersSearchPath headerSearchPath : headersSearchPaths) {
          if (!headerSearchPath.isBuiltInHeaders()) {
            continue;
          }

          if (!headerSearchPath.getPath().endsWith("include")) {
            continue;
          }

          // The ifc folder sits next to the include folder, e.g. "<root>/include" leads to
          // "<root>/ifc".
          Path ifcPath = Paths.get(new File(headerSearchPath.getPath()).getParentFile().getAbsolutePath(), "ifc");
          if (!Files.exists(ifcPath)) {
            continue;
          }

          if (!hasStdCoreIfc(ifcPath)) {
            continue;
          }

          hasStdModules = true;
          // Converted to forward slashes so header lines in the map use one separator style on
          // every OS.
          String includePath = FileUtil.toSystemIndependentName(headerSearchPath.getPath());
          appendStdModule(sb,
                          includePath,
                          "std.regex",
                          List.of(
                            "regex"
                          ));
          appendStdModule(sb,
                          includePath,
                          "std.filesystem",
                          List.of(
                            "filesystem"
                          ));
          appendStdModule(sb,
                          includePath,
                          "std.memory",
                          List.of(
                            "memory"
                          ));
          appendStdModule(sb,
                          includePath,
                          "std.threading",
                          List.of(
                            "atomic",
                            "condition_variable",
                            "future",
                            "mutex",
                            "shared_mutex",
                            "thread"
                          ));
          appendStdModule(sb,
                          includePath,
                          "std.core",
                          ALL_STD_CORE_HEADERS);
        }
      }

      // Fallback for when no prebuilt interfaces were found. Every regular file without a dot in
      // its name, in each built-in header folder, becomes a module of its own. For example,
      // "/opt/inc/vector" becomes module std.clionInternalModule.vector with header
      // "/opt/inc/vector".
      if (!hasStdModules) {
        // Keeps each header name once across all search paths: the first folder that has the name
        // wins, so no module name is written twice.
        HashSet<String> uniqueIncludes = new HashSet<>();

        for (HeadersSearchPath headerSearchPath : headersSearchPaths) {
          if (!headerSearchPath.isBuiltInHeaders()) {
            continue;
          }

          // listFiles returns null for a missing or unreadable folder, which is then skipped.
          File[] files = new File(headerSearchPath.getPath()).listFiles();
          if (files == null) {
            continue;
          }

          String includePath = FileUtil.toSystemIndependentName(headerSearchPath.getPath());
          for (File child : files) {
            if (child.isDirectory()) {
              continue;
            }

            // The dot filter keeps extensionless standard headers such as "vector" and drops files
            // such as "stdio.h".
            if (child.getName().contains(".")) {
              continue;
            }

            if (uniqueIncludes.contains(child.getName())) {
              continue;
            }

            String name = child.getName();
            uniqueIncludes.add(name);

            appendStdModule(sb,
                            includePath,
                            "std.clionInternalModule." + name,
                            List.of(name));
          }
        }
      }
    }

    return sb.toString();
  }

  @NotNull
  private static String getAsCpp20ModuleMapImpl(@NotNull ClangUrlConverter converter, @NotNull List<Cpp20Module> modules) {
    StringBuilder sb = new StringBuilder();
    Collections.sort(modules,(lhs, rhs) -> {
      if (lhs.getName().equals(rhs.getName())) {
        return Boolean.compare(lhs.isImpl(), rhs.isImpl());
      }

      return lhs.getName().compareTo(rhs.getName());
    });

    Map<String, Cpp20Module> processedModules = new HashMap<>();
    for (Cpp20Module cppModule : modules) {
      Cpp20Module prevModule = processedModules.put(cppModule.getName(), cppModule);
      if (prevModule == null) {
        sb.append("module ").append(cppModule.getName()).append(" {\n");
        // The source path goes through the converter's WSL adjustment before being written as the
        // header path.
        String modulePath = converter.fixWslPathWhenRequired(cppModule.getSourcePath());
        sb.append("  header \"").append(modulePath).append("\"\n");
        sb.append("}\n");
      }
      else {
        CidrLog.LOG.warn("Several C++20 modules with the same name found.\n" +
                         "Previous = " + prevModule + "\n" +
                         "New = " + cppModule);
      }
    }
    return sb.toString();
  }

  @TestOnly
  public void waitForQueueProcessor() {
    myQueueProcessor.waitFor();
  }

  /**
   * Extensions treated as module files by the filesystem walk, VFS events and workspace updates.
   */
  private static boolean isCpp20ModuleFile(@NotNull String fileName) {
    return fileName.endsWith(".ixx")
           || fileName.endsWith(".cppm")
           || fileName.endsWith(".mxx");
  }

  /**
   * Broader check used only for editor edits, so a .cpp, .cc or .cxx file that gains a module
   * declaration while edited is picked up too.
   */
  private static boolean maybeCpp20ModuleFile(@NotNull String filePath) {
    return isCpp20ModuleFile(filePath)
           || filePath.endsWith(".cpp")
           || filePath.endsWith(".cc")
           || filePath.endsWith(".cxx");
  }

  @Override
  public synchronized <T> T byPath(@NotNull Function<Map<String, Cpp20Module>, T> consumer) {
    return consumer.apply(myModulesByPath);
  }

  @Override
  public synchronized void addCppModule(@NotNull Cpp20Module cppModule) {
    myModulesByPath.put(cppModule.getSourcePath(), cppModule);
  }

  @Override
  public synchronized void removeCppModuleByPath(@NotNull String cppModulePath) {
    myModulesByPath.remove(cppModulePath);
  }

  @Override
  public synchronized void removeCppModulesInDir(@NotNull String dirPath) {
    // Matches are collected first and removed afterwards, because removing from the map while
    // iterating over its entrySet would throw ConcurrentModificationException.
    List<Cpp20Module> toDelete = new ArrayList<>();
    for (Map.Entry<String, Cpp20Module> entry: myModulesByPath.entrySet()) {
      // Only paths below the directory match, so "/a/b" does not match "/a/bc/x.ixx".
      if (entry.getKey().startsWith(dirPath + "/")) {
        toDelete.add(entry.getValue());
      }
    }

    for (Cpp20Module module: toDelete) {
      myModulesByPath.remove(module.getSourcePath());
    }
  }

  @Override
  public synchronized void clearCppModules() {
    myModulesByPath.clear();
  }

  @Override
  public synchronized int size() {
    return myModulesByPath.size();
  }

  @Override
  public boolean isEmpty() {
    // Not synchronized itself, but it reads through the synchronized size().
    return size() == 0;
  }

  synchronized boolean hasCppModule(@NotNull String cppModulePath) {
    return myModulesByPath.containsKey(cppModulePath);
  }

  boolean hasCppModule(@NotNull File cppModuleFile) {
    return hasCppModule(cppModuleFile.getPath());
  }

  @Override
  public synchronized boolean dirContainsCppModule(@NotNull String dirPath) {
    // Uses the same test of paths below the directory as removeCppModulesInDir.
    for (String path: myModulesByPath.keySet()) {
      if (path.startsWith(dirPath + "/")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Nothing to release here; the document listener is detached through its registration with this
   * object as parent disposable.
   */
  @Override
  public void dispose() {
  }

  /**
   * Base of every queued update. perform checks the registry flag, and checks project disposal
   * under a read action, before calling performImpl. Subclasses can therefore assume an enabled,
   * live project when they start.
   */
  private abstract class UpdateEvent {
    final void perform() {
      if (!areCpp20ModulesEnabled()) {
        return;
      }

      if (ReadAction.compute(() -> myProject.isDisposed())) {
        return;
      }

      performImpl();
    }

    abstract void performImpl();
  }

  private class ScanFileSystem extends UpdateEvent {
    @Override
    public void performImpl() {
      String basePath = myProject.getBasePath();
      if (StringUtil.isEmpty(basePath)) {
        return;
      }

      Set<File> moduleFiles = findCpp20ModuleFiles(new File(basePath));

      for (File moduleFile : moduleFiles) {
        if (!hasCppModule(moduleFile)) {
          tryAddModuleWithoutCompileCommand(moduleFile);
        }
      }

      updateModuleMap(myProject);
    }

    @NotNull
    private Set<File> findCpp20ModuleFiles(@NotNull File baseDir) {
      Set<File> cpp20ModulesCandidates = new HashSet<>();
      Processor<File> checkFileProcessor = file -> {
        // Returning false stops the walk once the project is disposed.
        if (myProject.isDisposed()) {
          return false;
        }

        if (isCpp20ModuleFile(file.getName())) {
          cpp20ModulesCandidates.add(file);
        }

        return true;
      };

      visitFilesIgnoringSymlinks(baseDir, checkFileProcessor, true);

      // Parent directories are only checked for files directly inside them
      for (File parentDirectory = baseDir.getParentFile(); parentDirectory != null; parentDirectory = parentDirectory.getParentFile()) {
        visitFilesIgnoringSymlinks(parentDirectory, checkFileProcessor, false);
      }

      return cpp20ModulesCandidates;
    }

    /**
     * Depth-first walk that passes root itself and every regular file to the processor.
     * Symbolic-link folders are not entered, which also keeps link cycles from looping. In
     * non-recursive mode only the direct file children are visited. The walk returns false as soon
     * as the processor does, and the recursion passes that result up.
     */
    private static boolean visitFilesIgnoringSymlinks(@NotNull File root, @NotNull Processor<? super File> processor, boolean recursive) {
      if (!processor.process(root)) {
        return false;
      }

      File[] children = root.listFiles();
      if (children != null) {
        for (File child : children) {
          if (child.isFile()) {
            if (!processor.process(child)) {
              return false;
            }
          }
          else if (child.isDirectory() && recursive) {
            if (!Files.isSymbolicLink(child.toPath())) {
              if (!visitFilesIgnoringSymlinks(child, processor, true)) {
                return false;
              }
            }
          }
        }
      }
      return true;
    }

    @Override
    public String toString() {
      return "ScanFileSystem{}";
    }
  }

  private class ScanIndex extends UpdateEvent {
    @Override
    void performImpl() {
      List<VirtualFile> hits = new ArrayList<>();
      ThrowableComputable<TextSearchService.TextSearchResult, RuntimeException> findTextComputable = () -> {
        return TextSearchService.getInstance()
          .processFilesWithText("module", Processors.cancelableCollectProcessor(hits),
                                new OnlyCppSourcesScope(GlobalSearchScope.projectScope(myProject)));
      };
      TextSearchService.TextSearchResult result = ReadAction.nonBlocking(
          () -> DumbModeAccessType.RAW_INDEX_DATA_ACCEPTABLE.ignoreDumbMode(findTextComputable)
        )
        .executeSynchronously();
      // A NO_TRIGRAMS result leaves the map untouched and sends nothing.
      if (result == TextSearchService.TextSearchResult.NO_TRIGRAMS) {
        return;
      }

      for (VirtualFile vf : hits) {
        if (!hasCppModule(vf.getPath())) {
          tryAddModuleWithoutCompileCommand(vf);
        }
      }

      updateModuleMap(myProject);
    }

    @Override
    public String toString() {
      return "ScanIndex{}";
    }
  }

  private class ScanPath extends UpdateEvent {
    @NotNull private final VFileEvent myEvent;

    private ScanPath(@NotNull VFileEvent event) {
      myEvent = event;
    }

    @Override
    void performImpl() {
      // The maps are sent only when the event changed or re-parsed a tracked path.
      if (handleFileEvent(myEvent, myProject)) {
        updateModuleMap(myProject);
      }
    }

    /**
     * Returns true when it removed entries or tried to add one. A true result does not guarantee
     * an entry was added, since a file without a declaration is skipped. Events without a file
     * give false.
     */
    private boolean handleFileEvent(@NotNull VFileEvent fileEvent, @NotNull Project project) {
      VirtualFile file = fileEvent.getFile();
      if (file == null) {
        return false;
      }

      boolean hasChanges = false;
      // A deleted path is checked first as a tracked file, then as a folder holding tracked files
      // below it.
      if (fileEvent instanceof VFileDeleteEvent) {
        if (hasCppModule(file.getPath())) {
          removeCppModuleByPath(file.getPath());
          hasChanges = true;
        } else if (file.isDirectory() && dirContainsCppModule(file.getPath())) {
          removeCppModulesInDir(file.getPath());
          hasChanges = true;
        }
      } else if (fileEvent instanceof VFileMoveEvent) {
        // A tracked file that moved is dropped at its old path and parsed again at the new one,
        // without a compile command. An untracked file is added only if it has a module extension.
        String oldPath = ((VFileMoveEvent)fileEvent).getOldPath();
        if (hasCppModule(oldPath)) {
          removeCppModuleByPath(oldPath);
          tryAddModuleWithoutCompileCommand(file);
          hasChanges = true;
        } else if (!hasCppModule(file.getPath()) && isCpp20ModuleFile(file.getPath())) {
          tryAddModuleWithoutCompileCommand(file);
          hasChanges = true;
        }
      } else if (fileEvent instanceof VFilePropertyChangeEvent) {
        VFilePropertyChangeEvent propertyChangeEvent = (VFilePropertyChangeEvent)fileEvent;
        // Only "name" property changes that altered the path count as renames; other property
        // changes are ignored.
        if (!propertyChangeEvent.getOldPath().equals(file.getPath()) && propertyChangeEvent.getPropertyName().equals("name")) {
          if (hasCppModule(propertyChangeEvent.getOldPath())) {
            removeCppModuleByPath(propertyChangeEvent.getOldPath());
            tryAddModuleWithoutCompileCommand(file);
            hasChanges = true;
          } else if (!hasCppModule(file.getPath()) && isCpp20ModuleFile(file.getPath())) {
            tryAddModuleWithoutCompileCommand(file);
            hasChanges = true;
          }
        }
      } else if (fileEvent instanceof VFileCreateEvent) {
        if (isCpp20ModuleFile(file.getPath()) && !hasCppModule(file.getPath())) {
          tryAddModuleWithoutCompileCommand(file);
          hasChanges = true;
        }

        // A single create event can describe a whole folder tree, so every nested ChildInfo is
        // checked as well.
        if (((VFileCreateEvent)fileEvent).getChildren() != null) {
          for (ChildInfo childInfo : ((VFileCreateEvent)fileEvent).getChildren()) {
            hasChanges |= handleChildInfo(file.getPath(), childInfo, project);
          }
        }
      } else if (fileEvent instanceof VFileCopyEvent) {
        VFileCopyEvent copyEvent = (VFileCopyEvent)fileEvent;
        // The event's own file is the copy source; the new file comes from findCreatedFile, and
        // null ends handling with no change.
        VirtualFile createdFile = copyEvent.findCreatedFile();
        if (createdFile == null) {
          return false;
        }

        if (isCpp20ModuleFile(createdFile.getPath()) && !hasCppModule(createdFile.getPath())) {
          tryAddModuleWithoutCompileCommand(createdFile);
          hasChanges = true;
        }
      }

      return hasChanges;
    }

    private boolean handleChildInfo(@NotNull String parentPath, @NotNull ChildInfo info, @NotNull Project project) {
      boolean hasChanged = false;
      // Child paths are built by appending names: parent "/p", child "src" holding "m.ixx" gives
      // "/p/src/m.ixx". Children are handled before the node itself, and each file is resolved
      // through the VFS without a refresh.
      String path = parentPath + "/" + info.getName();

      if (info.getChildren() != null) {
        for (ChildInfo childInfo : info.getChildren()) {
          hasChanged |= handleChildInfo(path, childInfo, project);
        }
      }

      if (isCpp20ModuleFile(path) && !hasCppModule(path)) {
        tryAddModuleWithoutCompileCommand(new File(path));
        hasChanged = true;
      }

      return hasChanged;
    }

    @Override
    public String toString() {
      return "ScanPath{" +
             "myEvent=" + myEvent +
             '}';
    }
  }

  private class ScanDocument extends UpdateEvent {
    @NotNull private final DocumentEvent myEvent;

    private ScanDocument(@NotNull DocumentEvent event) {
      myEvent = event;
    }

    @Override
    void performImpl() {
      // Edits in an in-memory LightVirtualFile copy update the entry of its original file. The
      // whole current text is parsed on every edit.
      VirtualFile file = FileDocumentManager.getInstance().getFile(myEvent.getDocument());
      if (file == null) {
        return;
      }

      if (maybeCpp20ModuleFile(file.getName())) {
        VirtualFile origFile = file instanceof LightVirtualFile ? ((LightVirtualFile)file).getOriginalFile() : file;
        if (origFile == null) {
          return;
        }

        Cpp20Module module = byPath(modmap -> modmap.get(origFile.getPath()));
        Ref<Boolean> isImpl = new Ref<>();
        @Nullable String modName = getModuleName(myEvent, isImpl);
        // When the text no longer declares a module, the tracked entry is removed and the maps are
        // sent.
        if (modName == null) {
          if (module != null) {
            removeCppModuleByPath(module.getSourcePath());
            updateModuleMap(myProject);
          }
        }
        else if (!modName.contains("CIDR_RULE_ZZZ")) {
          if (module != null) {
            // Only a changed name rewrites the entry, keeping its compile command and defines. A
            // change of isImpl alone is not applied.
            if (!module.getName().equals(modName)) {
              addCppModule(new Cpp20Module(modName, module.getCompileCommand(), module.getPPDefines(), module.getSourcePath(), isImpl.get()));
              updateModuleMap(myProject);
            }
          }
          else {
            addCppModule(new Cpp20Module(modName, null, null, origFile.getPath(), isImpl.get()));
            updateModuleMap(myProject);
          }
        }
      }
    }

    @Override
    public String toString() {
      return "ScanDocument{" +
             "myEvent=" + myEvent +
             '}';
    }
  }

  private class UpdateFromWorkspace extends UpdateEvent {
    @Override
    void performImpl() {
      // Unlike the other updates, this one starts the service through getOrStart, because it needs
      // the service to produce compile commands. It walks the sources of every resolve
      // configuration.
      ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
      if (provider == null) {
        return;
      }

      ClangLanguageService service = provider.getOrStart();
      HashSet<String> allSources = new HashSet<>();
      ClangUrlConverter converter = service.getUrlConverter();

      Cpp20ModulesContext cpp20ModulesContext = new Cpp20ModulesContext(service.getContext().getCpp20ModuleMapPath(),
                                                                        service.getContext().getCpp20ModulesPath(),
                                                                        service.getContext().getModuleMapPath());

      boolean anythingWasAdded = false;
      for (OCResolveConfiguration config : OCWorkspace.getInstance(myProject).getConfigurations()) {
        for (VirtualFile srcFile : config.getSources()) {
          String name = srcFile.getName();
          // Deduplicated by path, so the same file listed in another configuration is skipped.
          if (allSources.contains(srcFile.getPath())) {
            continue;
          }
          allSources.add(srcFile.getPath());
          if (!isCpp20ModuleFile(name)) {
            continue;
          }

          // A one-element array lets the read-action lambda hand back the module name alongside
          // the compile command.
          String[] modName = {""};
          @Nullable ClangdCompilationCommand command = ReadAction.compute(() -> {
            Document document = FileDocumentManager.getInstance().getDocument(srcFile);
            if (document == null) {
              return null;
            }

            // Only the export pattern is checked, so implementation units never receive a compile
            // command here.
            Matcher m = exportModulePattern.matcher(document.getText());
            if (!m.find()) {
              return null;
            }

            String line = m.group(0);
            @NotNull List<String> parts = StringUtil.split(StringUtil.trimEnd(line, ";"), " ");
            modName[0] = parts.get(parts.size() - 1);

            return service.getClangIdeFacade().getCompilationCommand(converter, myProject, srcFile, "", cpp20ModulesContext);
          });

          // A non-null command replaces the entry at this path with a command-carrying interface
          // entry. Otherwise the map is unchanged, and an entry found by scanning stays without a
          // command.
          if (command != null) {
            anythingWasAdded = true;
            addCppModule(new Cpp20Module(modName[0], command.ccParams, command.ppDefines, srcFile.getPath(), false));
          }
        }
      }

      // The maps are sent only when at least one command-carrying module was added.
      if (anythingWasAdded) {
        updateModuleMap(myProject);
      }
    }

    @Override
    public String toString() {
      return "UpdateFromWorkspace{}";
    }
  }
}
