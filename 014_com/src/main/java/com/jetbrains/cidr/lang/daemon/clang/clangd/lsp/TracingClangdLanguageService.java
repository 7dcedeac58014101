/*
 * Wraps a Clang language service so that each document notification (open, close, change, reparse,
 * cancel, save, move) is forwarded first and then recorded. Alongside those notifications it
 * records the client-server message lines and a per-file history of versions and shared-data
 * snapshots. The static factory builds a context whose client-server provider and IDE facade are
 * replaced by tracing versions. Outgoing and incoming lines, and the files passed to most IDE
 * facade calls, are therefore captured while the wrapped service runs as usual. After each
 * notification, trackAfter waits for the wrapped service's tasks, then updates the environment
 * history and the service history. The dump methods print these histories as pretty JSON or text,
 * and one of them joins all three into a single unit-test dump.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceClientServerHistory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceClientServerMessage;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceCloseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceEnvironmentHistory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceMoveNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceSaveNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileRemoteProperties;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileSharedData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistryListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is a decorator around ClangdLanguageService, that tracks all notifications
 * sent by client to server and all exchanges between client and server, and then
 * a dump with the tracked information can be printed to a stream.
 */
public class TracingClangdLanguageService implements ClangLanguageService {
    /**
     * When built through create, this is the overridden tracing context. It supplies the files
     * registry, IDE facade and project used while tracking.
     */
    @NotNull private final ClangDaemonContext myContext;
    @NotNull private final ClangLanguageService myDelegate;
    @NotNull private final TraceClangIdeFacade myTraceClangIdeFacade;
    /**
     * When built through create, this same object is the message consumer of
     * TraceClangClientServerProvider, so every logged request and response line ends up here.
     */
    @NotNull private final TraceClientServerHistory myClientServerHistory;

    /**
     * Created here rather than passed in, and filled only from trackAfter.
     */
    @NotNull private final TraceEnvironmentHistory myEnvironmentHistory = new TraceEnvironmentHistory();
    /**
     * Gets data from two sides: registry listener callbacks add version events, and trackAfter
     * adds shared-data snapshots.
     */
    @NotNull private final TraceServiceHistory myServiceHistory;

    public TracingClangdLanguageService(@NotNull ClangDaemonContext context, @NotNull ClangLanguageService languageService,
                                  @NotNull TraceClangIdeFacade traceClangIdeFacade,
                                  @NotNull TraceClientServerHistory clientServerHistory) {
        myContext = context;
        myDelegate = languageService;
        myTraceClangIdeFacade = traceClangIdeFacade;
        myClientServerHistory = clientServerHistory;
        myServiceHistory = new TraceServiceHistory(context.getFilesRegistry());
        // Registering the service history as a listener is what feeds it local and remote version
        // events; stop clears the registry's listeners again.
        context.getFilesRegistry().addListener(myServiceHistory);
    }

    public static TracingClangdLanguageService create(@NotNull ClangDaemonContext context) {
        // The facade and provider wrap the original context's IDE facade and provider. The wrapped
        // service is then built from traceContext, so all of its IDE queries and server traffic
        // pass through the tracing wrappers.
        TraceClangIdeFacade traceFacade = new TraceClangIdeFacade(context);
        TraceClientServerHistory clientServerHistory = new TraceClientServerHistory();
        ClangDaemonContext traceContext = new OverrideClangDaemonContext(context)
            .override(new TraceClangClientServerProvider(context.getClientServerProvider(), clientServerHistory))
            .override(traceFacade);
        ClangdLanguageService languageService = ClangdLanguageService.create(traceContext);
        // traceContext, not the original context, is kept here, so trackAfter reads the registry
        // and IDE facade of the same context the wrapped service uses.
        return new TracingClangdLanguageService(traceContext, languageService, traceFacade, clientServerHistory);
    }

    @Override
    public void waitUntilTasksFinished() {
        myDelegate.waitUntilTasksFinished();
    }

    @Override
    public boolean isActive() {
        return myDelegate.isActive();
    }

    @Override
    @Nullable
    public ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
        return myDelegate.getMemoryUsageWatchDog();
    }

    @Override
    @Nullable
    public ClangTelemetry getTelemetry() {
        return myDelegate.getTelemetry();
    }

    @Override
    @NotNull
    public CompletableFuture<List<ClangSym>> gotoDefinition(@NotNull VirtualFile file,
                                                            int offset) {
        return myDelegate.gotoDefinition(file, offset);
    }

    @Override
    @NotNull
    public CompletableFuture<String> dumpAST(@NotNull VirtualFile file, int offset) {
        return myDelegate.dumpAST(file, offset);
    }

    @Override
    @NotNull
    public CompletableFuture<String> dumpTokens(@NotNull VirtualFile file, int offset) {
        return myDelegate.dumpTokens(file, offset);
    }

    @Override
    @NotNull
    public CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file,
                                                                    @NotNull TextRange range,
                                                                    @Nullable String style) {
        return myDelegate.formatRange(file, range, style);
    }

    @Override
    @NotNull
    public CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile codeFile) {
        return myDelegate.requestClangFormatConfiguration(codeFile);
    }

    @Override
    @Nullable
    public ClangFile getLastClangFile(@NotNull VirtualFile file) {
        return myDelegate.getLastClangFile(file);
    }

    @Override
    @Nullable
    public ClangFile getParsedClangFile(@NotNull VirtualFile file) {
        return myDelegate.getParsedClangFile(file);
    }

    @Override
    @Nullable
    public ClangFile getParsedClangFile(@NotNull VirtualFile file, boolean allowReparse, boolean cancelPrevious) {
        return myDelegate.getParsedClangFile(file, allowReparse, cancelPrevious);
    }

    @Override
    public CompletableFuture<Integer> stop() {
        // Clears every listener on the registry, including the service history, before stopping
        // the wrapped service, so no version events are recorded during shutdown.
        myContext.getFilesRegistry().clearListeners();
        return myDelegate.stop();
    }

    @Override
    @Nullable
    public ClangFile notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
        // The wrapped service handles the notification before it is tracked, so the recorded
        // environment and snapshots show the state after the notification took effect.
        ClangFile result = myDelegate.notifyDocumentOpened(file, openRequestId);
        trackAfter(new TraceOpenNotification(file, openRequestId));
        return result;
    }

    @Override
    @Nullable
    public ClangFile notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
        ClangFile result = myDelegate.notifyDocumentClosed(file, openRequestId);
        trackAfter(new TraceCloseNotification(file, openRequestId));
        return result;
    }

    @Override
    @Nullable
    public ClangFile notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
        ClangFile result = myDelegate.notifyDocumentChanged(file, event);
        trackAfter(new TraceChangeNotification(file, event));
        return result;
    }

    @Override
    @Nullable
    public ClangFile notifyReparseRequired(@NotNull VirtualFile file, boolean cancellable) {
        ClangFile result = myDelegate.notifyReparseRequired(file, cancellable);
        // Reparse, cancel and save are traced by URL only, while open, close and change keep the
        // VirtualFile itself.
        trackAfter(new TraceReparseNotification(file.getUrl(), cancellable));
        return result;
    }

    @Override
    @Nullable
    public ClangFile notifyCancelRequired(@NotNull VirtualFile file) {
        ClangFile result = myDelegate.notifyCancelRequired(file);
        trackAfter(new TraceCancelParseNotification(file.getUrl()));
        return result;
    }

    @Override
    public void notifyDocumentSaved(@NotNull VirtualFile file) {
        myDelegate.notifyDocumentSaved(file);
        trackAfter(new TraceSaveNotification(file.getUrl()));
    }

    @Override
    public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
        myDelegate.notifyDocumentMoved(newFile, oldUrl, newUrl);
        // A move is traced by its old and new URLs, not by the new VirtualFile.
        trackAfter(new TraceMoveNotification(oldUrl, newUrl));
    }

    @Override
    public void shutDownServer() {
        myDelegate.shutDownServer();
    }

    @Override
    public int getVersion(@NotNull VirtualFile file) {
        return myDelegate.getVersion(file);
    }

    @Override
    @Nullable
    public ClangFilesRegistry getClangFilesRegistry() {
        return myDelegate.getClangFilesRegistry();
    }

    @Override
    public void debugDumpCompilationDatabase() {
        myDelegate.debugDumpCompilationDatabase();
    }

    @Override
    public void debugDumpUnsavedFiles() {
        myDelegate.debugDumpUnsavedFiles();
    }

    @Override
    public void debugDumpMemoryStat() {
        myDelegate.debugDumpMemoryStat();
    }

    @Override
    public void debugCrashServer() {
        myDelegate.debugCrashServer();
    }

    @Override
    public int getServerPid() {
        return myDelegate.getServerPid();
    }

    /**
     * Gson serializes the service history by reflection. The registry field is transient, so only
     * the per-file histories are written, keyed by URL in sorted order. The writer is flushed but
     * not closed, so the caller keeps ownership of out.
     */
    public void debugDumpServiceHistory(@NotNull OutputStream out) {
        PrintWriter writer = new PrintWriter(out);
        GsonBuilder gson = new GsonBuilder().setPrettyPrinting();
        gson.create().toJson(myServiceHistory, writer);
        writer.flush();
    }

    /**
     * Same JSON dump as for the service history, applied to the environment history gathered in
     * trackAfter.
     */
    public void debugDumpEnvironmentHistory(@NotNull OutputStream out) {
        PrintWriter writer = new PrintWriter(out);
        GsonBuilder gson = new GsonBuilder().setPrettyPrinting();
        gson.create().toJson(myEnvironmentHistory, writer);
        writer.flush();
    }

    /**
     * Unlike the other two dumps, the client-server history prints itself as indented text
     * starting at indent 0.
     */
    public void debugDumpClientServerHistory(@NotNull OutputStream out) {
        PrintWriter writer = new PrintWriter(out);
        myClientServerHistory.print(writer, 0);
        writer.flush();
    }

    /**
     * Writes three sections in a fixed order: the service history JSON, a header, the environment
     * history JSON, another header, then the client-server text. With useFakeMacrosFiles, macro
     * definitions recorded for macro files are replaced by a fixed placeholder.
     */
    public void debugMakeServiceUnitTest(@NotNull OutputStream out, boolean useFakeMacrosFiles) {
        if (useFakeMacrosFiles) {
            // Collect the whole dump in memory first, so macro definitions can be replaced in it
            ByteArrayOutputStream intermediateOut = new ByteArrayOutputStream();
            try (PrintWriter writer = new PrintWriter(intermediateOut)) {
                debugDumpServiceHistory(intermediateOut);
                writer.println("\n\n=== ENVIRONMENT HISTORY ===\n");
                writer.flush();
                debugDumpEnvironmentHistory(intermediateOut);
                writer.println("\n\n=== CLIENT-SERVER HISTORY ===\n");
                writer.flush();
                debugDumpClientServerHistory(intermediateOut);
            }
            // The buffered dump is read back as one string so plain text replacement can run over
            // all three sections.
            String content = new String(intermediateOut.toByteArray(), StandardCharsets.UTF_8);
            // Find macros in the dump and replace them in JSON
            for (TraceClangFileHistory fileHistory : myServiceHistory.myFileHistories.values()) {
                if (ClangRequestsHelper.isMacroFile(myContext, fileHistory.myUrl)) {
                    for (Map<String, String> sharedDataSnapshot : fileHistory.mySharedDataSnapshots) {
                        String macros = sharedDataSnapshot.get(ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS.getKey());
                        if (macros != null) {
                            // It is JSON, so use Json encoder
                            String jsonMacros = new Gson().toJson(macros);
                            content = content.replace(jsonMacros, "\"#define UNIT_TEST\"");
                        }
                    }
                }
            }
            // A failed write is only printed to standard error and is not rethrown, so the caller
            // gets no exception and may get partial or no output.
            try {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Just print the dump without changes
            PrintWriter writer = new PrintWriter(out);
            debugDumpServiceHistory(out);
            writer.println("\n\n=== ENVIRONMENT HISTORY ===\n");
            writer.flush();
            debugDumpEnvironmentHistory(out);
            writer.println("\n\n=== CLIENT-SERVER HISTORY ===\n");
            writer.flush();
            debugDumpClientServerHistory(out);
        }
    }

    /**
     * Recording is delayed until the wrapped service's queued tasks finish, so both histories
     * reflect the completed handling of the notification. Under write access the work is posted
     * with invokeLater instead of waiting inside the write action. Otherwise it runs synchronously
     * on the calling thread.
     */
    private void trackAfter(@NotNull TraceNotification notification) {
        Runnable doTrack = () -> {
            myDelegate.waitUntilTasksFinished();
            // The environment history receives all file paths the tracing facade has seen so far,
            // plus the notification's own URLs resolved to local files.
            myEnvironmentHistory.onNotification(
                notification,
                myContext.getIdeFacade(),
                myContext.getProject(),
                myTraceClangIdeFacade.getFiles(notification.getUrls()));
            // Runs after the environment update, inside the same runnable, so both histories
            // describe the same moment.
            myServiceHistory.onNotification(myContext.getFilesRegistry(), notification);
        };
        if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
            ApplicationManager.getApplication().invokeLater(doTrack);
        } else {
            doTrack.run();
        }
    }

    /**
     * Records the path of each file passed to its per-file methods and then forwards the call. The
     * concurrent set ignores duplicates and tolerates additions from different threads while
     * getFiles iterates it. Paths are never removed.
     */
    private static class TraceClangIdeFacade implements ClangIdeFacade {
        @NotNull private final ClangIdeFacade myDelgate;
        @NotNull private final ClangUrlConverter myConverter;
        @NotNull private final Set<String> myFiles = new CopyOnWriteArraySet<>();

        TraceClangIdeFacade(@NotNull ClangDaemonContext context) {
            myDelgate = context.getIdeFacade();
            myConverter = context.getUrlConverter();
        }

        /**
         * Joins the remembered paths with moreUrls converted to paths, then resolves each through
         * the local file system and drops those not found. For example, with /a.cpp remembered and
         * a URL for a missing /b.h, only a.cpp is returned. A URL whose path is already remembered
         * appears twice.
         */
        @NotNull
        public List<VirtualFile> getFiles(String... moreUrls) {
            return Stream.concat(myFiles.stream(), Arrays.stream(moreUrls).map(url -> myConverter.fromUri(url)))
                .map(file -> LocalFileSystem.getInstance().findFileByPath(file))
                .filter(vf -> vf != null)
                .collect(Collectors.toList());
        }

        @Nullable
        @Override
        public VirtualFile getVirtualFile(@NotNull String url) {
            // getVirtualFile and getPsiModificationCounter only forward; they do not record any
            // path.
            return myDelgate.getVirtualFile(url);
        }

        @Nullable
        @Override
        public Document getDocument(@NotNull VirtualFile file) {
            myFiles.add(file.getPath());
            return myDelgate.getDocument(file);
        }

        @NotNull
        @Override
        public List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
            myFiles.add(file.getPath());
            return myDelgate.getOpenRequests(project, file);
        }

        @Override
        public boolean isModified(@NotNull VirtualFile file) {
            myFiles.add(file.getPath());
            return myDelgate.isModified(file);
        }

        @Nullable
        @Override
        public String getText(@NotNull VirtualFile file) {
            myFiles.add(file.getPath());
            return myDelgate.getText(file);
        }

        @Nullable
        @Override
        public ClangIdeFacade.ClangdCompilationCommand getCompilationCommand(@NotNull Project project, @NotNull VirtualFile file) {
            myFiles.add(file.getPath());
            return myDelgate.getCompilationCommand(project, file);
        }

        @Nullable
        @Override
        public String getClangTidyConfig(@NotNull Project project,
                                         @NotNull VirtualFile file,
                                         boolean takeOurClangTidyConfig) {
            myFiles.add(file.getPath());
            return myDelgate.getClangTidyConfig(project, file, takeOurClangTidyConfig);
        }

        @Nullable
        @Override
        public Long getPsiModificationCounter(@NotNull Project project) {
            return myDelgate.getPsiModificationCounter(project);
        }
    }

    /**
     * Changes only the loggers handed to bind. Every outgoing line is also sent to the consumer as
     * a request message, and every incoming line as a response message.
     */
    private static class TraceClangClientServerProvider implements ClangClientServerProvider {
        @NotNull private final ClangClientServerProvider myDelegate;
        @NotNull private final Consumer<TraceClientServerMessage> myMessageConsumer;

        TraceClangClientServerProvider(@NotNull ClangClientServerProvider delegate,
                                       @NotNull Consumer<TraceClientServerMessage> messageConsumer) {
            myDelegate = delegate;
            myMessageConsumer = messageConsumer;
        }

        @Nullable
        @Override
        public ClientServerEndpoints bind(@NotNull ClangDaemonContext context,
                                          @NotNull ServerConnection connection,
                                          @NotNull Consumer<String> errorsHandler,
                                          @NotNull Consumer<String> outgoingLogger,
                                          @NotNull Consumer<String> incomingLogger) {
            // The errors handler is passed through unchanged, so server error output is not
            // traced.
            return myDelegate.bind(
                context,
                connection,
                errorsHandler,
                new TraceChainedLogger(outgoingLogger, line -> myMessageConsumer.accept(TraceClientServerMessage.request(line))),
                new TraceChainedLogger(incomingLogger, line -> myMessageConsumer.accept(TraceClientServerMessage.response(line)))
            );
        }
    }

    /**
     * Sends each line to two consumers: the trace consumer first, then the original logger.
     */
    private static class TraceChainedLogger implements Consumer<String> {
        @NotNull private final Consumer<String> myDelegate;
        @NotNull private final Consumer<String> myNewLogger;

        TraceChainedLogger(@NotNull Consumer<String> delegate,
                           @NotNull Consumer<String> newLogger) {
            myDelegate = delegate;
            myNewLogger = newLogger;
        }

        @Override
        public void accept(String s) {
            // The trace consumer is called first, so if it throws, the original logger never sees
            // the line.
            myNewLogger.accept(s);
            myDelegate.accept(s);
        }
    }

    /**
     * Keeps one file history per URL in a TreeMap, so dumps list files in URL string order. The
     * registry field is transient to keep it out of Gson output; it is only used to read remote
     * properties.
     */
    private static class TraceServiceHistory implements ClangFilesRegistryListener {
        @NotNull private final transient ClangFilesRegistry myRegistry;
        @NotNull private final Map<String, TraceClangFileHistory> myFileHistories = new TreeMap<>();

        private TraceServiceHistory(@NotNull ClangFilesRegistry registry) {
            myRegistry = registry;
        }

        /**
         * Creates a history lazily the first time a URL shows up in any callback, and reuses it
         * afterwards.
         */
        @NotNull
        public TraceClangFileHistory getOrCreate(@NotNull String url) {
            TraceClangFileHistory fileHistory = myFileHistories.get(url);
            if (fileHistory == null) {
                fileHistory = new TraceClangFileHistory(url);
                myFileHistories.put(url, fileHistory);
            }
            return fileHistory;
        }

        @Override
        public void onCreated(@NotNull ClangFile file) {
            getOrCreate(file.getUrl()).addNextVersion(new TraceVersionEvent(
                file.getVersion(),
                file.getOperation().name()
            ));
        }

        @Override
        public void onSharedDataPut(@NotNull String url, @NotNull ClangFileSharedData.Key<?> key, @Nullable Object data) {
            // Only puts of the remote-operation key, compared by identity, create an event. The
            // remote operation and version are read back from the registry at that moment and
            // paired together.
            if (key == ClangFileRemoteProperties.REMOTE_OPERATION) {
                ClangFile.Operation op = ClangFileRemoteProperties.REMOTE_OPERATION.getValue(myRegistry, url, null);
                int version = ClangFileRemoteProperties.REMOTE_VERSION.getValue(myRegistry, url, null);
                getOrCreate(url).addNextRemoteVersion(new TraceVersionEvent(version, op.name()));
            }
        }

        @Override
        public void onSharedRemotePropertiesDropped(@NotNull String url) {
            // Dropped remote properties are logged as a remote event with version 0 and a marker
            // operation name.
            getOrCreate(url).addNextRemoteVersion(new TraceVersionEvent(0, "REMOTE_STATE_DROPPED"));
        }

        public void onNotification(@NotNull ClangFilesRegistry registry, @NotNull TraceNotification notification) {
            // Snapshots are taken inside registry.modify because reading shared data needs a
            // modifier. Only URLs that already have a history, created by an earlier listener
            // event, are snapshotted.
            registry.modify(modifier -> {
                // Snapshot the shared data of every tracked file
                for (TraceClangFileHistory fh : myFileHistories.values()) {
                    fh.makeSharedDataSnapshot(registry, modifier);
                }
            });
        }

        /**
         * Sums the local version events over all files; the remote count below is built the same
         * way.
         */
        private int getTrackedLocalVersionsNumber() {
            int counter = 0;
            for (TraceClangFileHistory fileHistory : myFileHistories.values()) {
                counter += fileHistory.getVersionEvents().size();
            }
            return counter;
        }

        private int getTrackedRemoteVersionsNumber() {
            int counter = 0;
            for (TraceClangFileHistory fileHistory : myFileHistories.values()) {
                counter += fileHistory.getRemoteVersionEvents().size();
            }
            return counter;
        }

        /**
         * Prints a one-line summary with local and remote event totals, then each file history
         * indented by two more spaces.
         */
        public void print(@NotNull PrintWriter writer, int idt) {
            TraceUtils.indent(writer, idt).println("SERVICE HISTORY, " +
                "tracked " + getTrackedLocalVersionsNumber() + " local events, " +
                getTrackedRemoteVersionsNumber() + " remote events"
            );
            for (Map.Entry<String, TraceClangFileHistory> fhEntry : myFileHistories.entrySet()) {
                TraceClangFileHistory fh = fhEntry.getValue();
                fh.print(writer, idt + 2);
            }
        }

        @Override
        public String toString() {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            print(pw, 0);
            pw.flush();
            return sw.toString();
        }
    }

    /**
     * Holds one file's local version events, remote version events and the distinct consecutive
     * shared-data snapshots. All fields are serialized by Gson in the JSON dump.
     */
    private static class TraceClangFileHistory {
        @NotNull private final String myUrl;
        @NotNull private final List<TraceVersionEvent> myVersionEvents = new ArrayList<>();
        @NotNull private final List<TraceVersionEvent> myRemoteVersionEvents = new ArrayList<>();
        @NotNull private final List<Map<String, String>> mySharedDataSnapshots = new ArrayList<>();

        TraceClangFileHistory(@NotNull String url) {
            myUrl = url;
        }

        public void addNextVersion(@NotNull TraceVersionEvent event) {
            myVersionEvents.add(event);
        }

        public void addNextRemoteVersion(@NotNull TraceVersionEvent event) {
            myRemoteVersionEvents.add(event);
        }

        public void makeSharedDataSnapshot(@NotNull ClangFilesRegistry registry,
                                           @NotNull ClangFilesRegistry.RegistryModifier modifier) {
            Map<String, String> snapshot = new TreeMap<>();
            // Precondition: a tracked URL is expected to still exist in the registry when a
            // snapshot is taken, and the assertion checks this when assertions are enabled.
            ClangFile file = registry.getFile(myUrl);
            assert file != null;
            ClangFileSharedData data = modifier.getSharedData(file);
            for (ClangFileSharedData.Key<?> key : data.keys()) {
                Object value = data.get(key);
                // Reparse params are reduced to their compilation command line, with each option
                // passed through fixOptionOnWindows. Other values use toString, and a null value
                // becomes the text null.
                if (value instanceof ClionReparseTextDocumentParams) {
                    List<String> commandLine = ((ClionReparseTextDocumentParams) value).getCompilationCommand()
                        .getCommandLine();
                    snapshot.put(key.getKey(), ContainerUtil.map(commandLine,
                        (String option) -> fixOptionOnWindows(option)
                    ).toString());
                } else {
                    snapshot.put(key.getKey(), value != null ? value.toString() : "null");
                }
            }
            // A snapshot is appended only when it differs from the previous one. Three
            // notifications with no shared-data change in between therefore leave a single
            // snapshot.
            Map<String, String> lastSnapshot = !mySharedDataSnapshots.isEmpty() ?
                mySharedDataSnapshots.get(mySharedDataSnapshots.size() - 1) :
                null;
            if (!Objects.equals(lastSnapshot, snapshot)) {
                mySharedDataSnapshots.add(snapshot);
            }
        }

        /**
         * Total of local plus remote events for this file; for example, two local and three remote
         * events give 5.
         */
        public int getNumOfEvents() {
            return myVersionEvents.size() + myRemoteVersionEvents.size();
        }

        @NotNull
        public List<TraceVersionEvent> getVersionEvents() {
            return Collections.unmodifiableList(myVersionEvents);
        }

        @NotNull
        public List<TraceVersionEvent> getRemoteVersionEvents() {
            return Collections.unmodifiableList(myRemoteVersionEvents);
        }

        /**
         * Prints a header and counts, then only the non-empty sections. Snapshots are numbered
         * from 0, and their keys come out in sorted order because each snapshot is a TreeMap.
         */
        public void print(@NotNull PrintWriter writer, int idt) {
            TraceUtils.indent(writer, idt).println("FILE HISTORY OF " + myUrl);
            TraceUtils.indent(writer, idt).println("  Tracked " + getVersionEvents().size() + " local versions, " +
                getRemoteVersionEvents().size() + " remote versions, " +
                mySharedDataSnapshots.size() + " shared data snapshots");
            if (!myVersionEvents.isEmpty()) {
                TraceUtils.indent(writer, idt).println("  LOCAL VERSIONS");
                for (TraceVersionEvent event : myVersionEvents) {
                    TraceUtils.indent(writer, idt).println("    " + event);
                }
            }
            if (!myRemoteVersionEvents.isEmpty()) {
                TraceUtils.indent(writer, idt).println("  REMOTE VERSIONS");
                for (TraceVersionEvent event : myRemoteVersionEvents) {
                    TraceUtils.indent(writer, idt).println("    " + event);
                }
            }
            if (!mySharedDataSnapshots.isEmpty()) {
                TraceUtils.indent(writer, idt).println("  SHARED DATA SNAPSHOTS");
                for (int i = 0; i < mySharedDataSnapshots.size(); i += 1) {
                    TraceUtils.indent(writer, idt).println("    SNAPSHOT " + i);
                    for (Map.Entry<String, String> entry : mySharedDataSnapshots.get(i).entrySet()) {
                        TraceUtils.indent(writer, idt).print("      ");
                        writer.print(entry.getKey());
                        writer.print(" -> ");
                        writer.println(entry.getValue());
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            print(pw, 0);
            pw.flush();
            return sw.toString();
        }
    }

    /**
     * Public final fields let Gson write the version and operation directly. toString gives, for a
     * dropped remote state, [REMOTE_STATE_DROPPED -> 0].
     */
    private static class TraceVersionEvent {
        public final int version;
        @NotNull public final String operation;

        TraceVersionEvent(int version, @NotNull String operation) {
            this.version = version;
            this.operation = operation;
        }

        @Override
        public String toString() {
            return "[" + operation + " -> " + version + "]";
        }
    }

    /**
     * Only options that start with a backslash or with -imacros followed by a backslash are
     * changed, and then every backslash becomes a forward slash. For example, \tmp\x.h becomes
     * /tmp/x.h and -imacros\a\b.h becomes -imacros/a/b.h. An option like -IC:\x is left unchanged.
     */
    private static String fixOptionOnWindows(@NotNull String pathOrOption) {
        if (pathOrOption.startsWith("\\") || pathOrOption.startsWith("-imacros\\")) {
            // In the regex the pattern matches one literal backslash, and the replacement is a
            // single slash.
            return pathOrOption.replaceAll("\\\\", "/");
        } else {
            return pathOrOption;
        }
    }

    @Override
    public @NotNull ClangUrlConverter getUrlConverter() {
        return myDelegate.getUrlConverter();
    }

    @Override
    public ClangDaemonContext getContext() {
        return myDelegate.getContext();
    }

    /**
     * Module mapping changes are forwarded without being traced.
     */
    @Override
    public void notifyModuleMappingChanged(@NotNull List<String> moduleNames,
                                           @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
                                           @NotNull List<String> modulePPDefines) {
        myDelegate.notifyModuleMappingChanged(moduleNames, moduleCompileCommands, modulePPDefines);
    }

    /**
     * This URL-and-content overload is forwarded without a trace entry, unlike the VirtualFile
     * overload above.
     */
    @Override
    public void notifyDocumentChanged(@NotNull String url, @NotNull String content) {
        myDelegate.notifyDocumentChanged(url, content);
    }

    @Override
    public @NotNull com.intellij.util.messages.MessageBus getMessageBus() {
        return myDelegate.getMessageBus();
    }

    @Override
    public @NotNull com.intellij.openapi.Disposable getAssociatedDisposable() {
        return myDelegate.getAssociatedDisposable();
    }

    @Override
    public boolean isIndexer() {
        return myDelegate.isIndexer();
    }
}
