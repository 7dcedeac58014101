/*
 * Holds at most one clangd-backed service per holder, either the editor service or the indexer
 * service, and starts it lazily on first request. getOrStart checks the project's clangd settings,
 * then under myServiceLock calls startImpl once and announces the new service on the project
 * message bus. stop clears the slot under the same lock and announces shutdown, and forceStop
 * builds on stop by killing the process if it does not exit in time. startImpl assembles the
 * daemon context, including WSL URL conversion, and disposes it if building the service fails.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WslDistributionManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ClangdLanguageServiceHolder {
    /**
     * Fixed module map paths under an in-memory directory, passed to the daemon context; on
     * Windows the drive prefix makes them absolute, e.g.
     * C:/clion_clangd_inmemory_directory/cpp20/cpp20module.modulemap.
     */
    @NonNls
    private static final String cpp20ModuleMapPath =
      (SystemInfo.isWindows ? "C:" : "") + "/clion_clangd_inmemory_directory/cpp20/cpp20module.modulemap";
    @NonNls
    private static final String moduleMapPath =
      (SystemInfo.isWindows ? "C:" : "") + "/clion_clangd_inmemory_directory/cpp20/module.modulemap";
    private static final Logger LOG = Logger.getInstance(ClangdLanguageServiceProvider.class);
    @NonNls
    @NotNull
    private final String myDescriptor;
    @NotNull
    private final Project myProject;
    @NotNull
    private final File myClangdModulesPath;
    @NotNull
    private final File myCpp20ModulesPath;
    /**
     * True selects ClangdIndexerService and skips the clangd-allowed check; false selects
     * ClangdLanguageService.
     */
    private final boolean myIndexer;

    @NotNull
    private final Object myServiceLock;
    /**
     * Null means no start since construction or the last stop; a Ref holding null records a start
     * that produced no service, so later getOrStart calls return null without retrying. Guarded by
     * myServiceLock.
     */
    @Nullable
    private Ref<ClangLanguageService> myService;

    ClangdLanguageServiceHolder(
        @NonNls @NotNull String descriptor,
        @NotNull Project project,
        @NotNull File clangdModulesPath,
        @NotNull File cpp20ModulesPath,
        boolean indexer
    ) {
        myServiceLock = new Object();
        myService = null;

        myDescriptor = descriptor;
        myProject = project;
        myClangdModulesPath = clangdModulesPath;
        myCpp20ModulesPath = cpp20ModulesPath;
        this.myIndexer = indexer;
    }

    @Nullable
    public ClangLanguageService getOrStart() {
        // The indexer bypasses the clangd-allowed setting but then needs the indexer setting on;
        // the editor service throws NotAllowedException rather than returning null.
        boolean isNewClangdOn = (this.myIndexer ? true : ClangUtils.isClangdAllowed(this.myProject));
        if (!isNewClangdOn) {
            throw new ClangUtils.NotAllowedException();
        }
        if (this.myIndexer && !ClangUtils.isClangdIndexerOn(this.myProject)) {
            return null;
        }
        synchronized (myServiceLock) {
            if (myService != null) return myService.get();
            myService = Ref.create(ClangdLanguageServiceHolder.startImpl(myDescriptor, myProject, myClangdModulesPath, myCpp20ModulesPath,
                                                                         this.myIndexer));
            if (!myProject.isDisposed() && myService.get() != null) {
                // syncPublisher delivers synchronously, so onServiceStarted listeners run while
                // myServiceLock is still held.
                myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStarted(myService.get());
            }

            return myService.get();
        }
    }

    @Nullable
    public ClangLanguageService getIfStarted() {
        synchronized (myServiceLock) {
            return myService != null ? myService.get() : null;
        }
    }

    /**
     * Under WSL the indexer is never started and null is returned; the editor service gets a
     * converter set up for the distribution, and if clangd is missing there, copying starts on a
     * pooled thread, publishing a resolve-configuration change once the copy exists.
     */
    @Nullable
    private static ClangLanguageService startImpl(
        @NonNls @NotNull String descriptor,
        @NotNull Project project,
        @NotNull File clangdModulesPath,
        @NotNull File cpp20ModulesPath,
        boolean indexer
    ) {
        ClangDaemonContextImpl context = null;
        try {
            // A converter stored on the project is reused, so the WSL settings below change that
            // shared instance.
            ClangUrlConverter urlConverter = project.getUserData(ClangDaemonContext.URL_CONVERTER_KEY);
            if (urlConverter == null) {
                urlConverter = new ClangUrlConverter();
            }
            // Effectively final copy so the pooled-thread lambdas can capture it.
            ClangUrlConverter finalUrlConverter = urlConverter;
            String wslMsId = ClangUtils.getCurrentWslMsId(project);
            if (!wslMsId.isEmpty()) {
                if (indexer) {
                    return null;
                }
                boolean clangdCopyExists = ClangUtils.clangdCopyInWslExists(wslMsId);

                if (clangdCopyExists) {
                    urlConverter.setWslMsId(wslMsId);
                    // The mount root is filled in asynchronously; getOrStart does not wait for it.
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        WSLDistribution wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
                        finalUrlConverter.setWslMntRoot(wslDistribution.getMntRoot());
                    });
                } else {
                    // Copy clang binaries into WSL in the background and re-resolve once they are available
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        ClangUtils.prepareClangBinariesInsideWSL(wslMsId);
                        if (ClangUtils.clangdCopyInWslExists(wslMsId)) {
                            project.getMessageBus().syncPublisher(OCWorkspaceListener.TOPIC).selectedResolveConfigurationChanged();
                        }
                    });
                    urlConverter.setWslMsId("");
                }
            }
            var builder = new ClangDaemonContextImpl.Builder(descriptor, project).setIndexer(indexer)
                .setUrlConverter(finalUrlConverter)
                .setIdeFacade(ClangdBridge.createClangIdeFacade(descriptor, indexer))
                .setClangdModulesPath(clangdModulesPath.getPath())
                .setCpp20ModulesPath(cpp20ModulesPath.getPath())
                .setCpp20ModuleMapPath(cpp20ModuleMapPath)
                .setModuleMapPath(moduleMapPath)
                .setKeepAsts(ClangdBridge.getNumberOfASTsToKeep());
            if (!indexer) {
                builder.setMessageBus(project.getMessageBus());
            }
            context = builder.create();

            return indexer ? new ClangdIndexerService(context) : new ClangdLanguageService(context);
        } catch (Throwable thr) {
            if (context != null) {
                Disposer.dispose(context);
            }
            throw thr;
        }
    }

    /**
     * With no slot, or a Ref holding null, returns ClangStopData.EMPTY and leaves the slot as it
     * is.
     */
    @NotNull
    public ClangStopData stop() {
        synchronized (myServiceLock) {
            if (myService != null && myService.get() != null) {
                ClangLanguageService service = myService.get();
                // Cleared before stopping so a later getOrStart starts a fresh daemon.
                myService = null;

                try {
                    return service.stop();
                } finally {
                    // The finally block sends onServiceStopped even when service.stop() throws,
                    // unless the project is disposed.
                    if (!myProject.isDisposed()) {
                        myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStopped(service);
                    }
                }
            }
        }

        return ClangStopData.EMPTY;
    }

    /**
     * Waits up to 1500 ms for the exit code; only a timeout runs killRunnable, while interruption
     * or a failed future is only logged.
     */
    public void forceStop() {
        final ClangStopData stopData = this.stop();
        try {
            // Give the process a short time to exit on its own before killing it
            stopData.exitCode.get(1500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException ex) {
            LOG.warn(ex);
        } catch (TimeoutException ex) {
            LOG.info(ex);
            stopData.killRunnable.run();
        }
    }
}
