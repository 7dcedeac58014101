/*
 * Runs commands inside Docker containers and keeps one started container for each combination of
 * credentials, container settings and implicit volume bindings in an asynchronous cache, so
 * repeated commands reuse it. exec maps the host executable, arguments and working directory to
 * remote paths and builds the environment. It then gets or creates the container through the cache
 * and runs the command without a TTY. A cached container is removed by the removal listener when
 * its entry expires 3000 ms after last access, when the pool size is exceeded, or when dispose
 * invalidates everything. Each container wrapper lets commands share a read lock, while removal
 * waits on the write lock.
 */
package com.jetbrains.cidr.cpp.toolchains.docker;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Scheduler;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PathMapper;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.CidrCoroutineHelper;
import com.jetbrains.cidr.system.RemoteHostUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class DockerExecutor implements Disposable {
  /**
   * Registry value with a default of 20 that caps how many containers the cache keeps; it is read
   * once per service instance.
   */
  private final long EXEC_POOL_SIZE = Registry.intValue("clion.docker.exec.pool.size", 20);

  /**
   * Keys are compared by all three triple components, so two calls share a container only when
   * credentials, settings and bindings are all equal.
   */
  private final AsyncCache<@NotNull Triple<DockerCredentialsHolder, DockerContainerSettings, List<DockerVolumeBinding>>,
      @NotNull DockerApplicationRuntimeWrapper> applicationRuntime = Caffeine.newBuilder()
      .maximumSize(EXEC_POOL_SIZE)
      .expireAfterAccess(3000, TimeUnit.MILLISECONDS)
      .removalListener(getRemovalListener())
      .scheduler(Scheduler.systemScheduler())
      .executor(AppExecutorUtil.getAppExecutorService())
      .buildAsync();

  /**
   * Fires for every removal cause (expiry, size eviction, invalidation), so each container leaving
   * the cache is removed from Docker.
   */
  private static @NotNull RemovalListener<Object, DockerApplicationRuntimeWrapper> getRemovalListener() {
    RemovalListener<Object, DockerApplicationRuntimeWrapper> listener = (key, value, cause) -> {
      if (value != null) value.removeContainer();
    };
    return listener;
  }

  /**
   * Invalidating every entry sends each cached container through the removal listener.
   */
  @Override
  public void dispose() {
    applicationRuntime.synchronous().invalidateAll();
  }

  /**
   * Failures to create the container or run the command surface as ExecutionException, and
   * cancellation during creation surfaces as ProcessCanceledException. The caller's command line
   * is modified: its environment and executable path are changed.
   */
  public @NotNull ProcessOutput exec(
    @NotNull DockerCredentialsHolder holder,
    @NotNull List<DockerVolumeBinding> implicitBindVolumes,
    @NotNull PathMapper mapper,
    @Nullable DockerContainerSettings containerSettings,
    @NotNull GeneralCommandLine commandLine
  ) throws ExecutionException {
    // Added before the environment is copied into the builder, so the marker reaches the
    // container.
    commandLine.getEnvironment().put("JETBRAINS_REMOTE_RUN", "1");
    // The executable is mapped to its remote path and given forward slashes. The full argument
    // list is rebuilt with that executable first and then mapped as a whole.
    String exe = FileUtil.toSystemIndependentName(mapper.convertToRemote(commandLine.getExePath()));
    List<String> command = mapper.convertToRemote(commandLine.getCommandLineList(exe));
    commandLine.setExePath(exe);
    File wdFile = commandLine.getWorkDirectory();
    String wd = wdFile != null ? mapper.convertToRemote(wdFile.getPath()) : null;
    EnvsBuilder envsBuilder = EnvsBuilder.builder().addEnvs(commandLine.getEnvironment());
    // Container-level variables are added after the command line's own, and only when container
    // options are enabled.
    if (CidrDockerUtil.isContainerOptionsEnabled() && containerSettings != null) {
      envsBuilder.addEnvs(containerSettings.getEnvVars());
    }
    DockerEnvVar[] vars = envsBuilder.withPassParentEnvironment(true).buildEnvs();
    // Each variable becomes a NAME=value string; for example, name A with value 1 gives A=1.
    List<String> envVars = ContainerUtil.map(vars, envVar -> envVar.getName() + '=' + envVar.getValue());

    ProcessOutput result;
    try {
      var key = new Triple<>(holder, containerSettings, implicitBindVolumes);
      // With a mapping function, the cache builds a missing container on its executor and returns
      // a future. Concurrent calls with an equal key wait on the same future.
      CompletableFuture<DockerApplicationRuntimeWrapper> appRuntime = CidrCoroutineHelper.runWithContextPropagationAndIndicator(
        () -> applicationRuntime.get(key,
                                     k -> getDockerApplicationRuntime(k.getFirst(), k.getSecond(), k.getThird()))
      );

      // Blocks until the container is started; a creation failure arrives here as
      // java.util.concurrent.ExecutionException.
      result = appRuntime.get().exec(ArrayUtilRt.toStringArray(command), wd, envVars);
      String message = result.getStdout();
      // A nonzero exit code with this text in stdout means the runtime could not start the command
      // in the container. Raising IOException routes it to the ExecutionException handler below.
      if (result.getExitCode() != 0 && message.contains("OCI runtime exec failed: exec failed:")) {
        throw new IOException(message.trim());
      }
    }
    catch (IOException | ServerRuntimeException e) {
      throw new ExecutionException(e);
    }
    catch (java.util.concurrent.ExecutionException e) {
      // The factory wraps its checked failures in RuntimeException, so the original error is the
      // cause of the cause. A CancellationException there is reported as cancellation; a cause
      // that is not a RuntimeException is rethrown unchecked.
      if (e.getCause() instanceof RuntimeException) {
        RuntimeException runtimeException = (RuntimeException)e.getCause();
        Throwable cause = runtimeException.getCause();
        if (cause instanceof CancellationException) {
          throw new ProcessCanceledException(cause);
        } else {
          throw new ExecutionException(runtimeException.getCause());
        }
      }

      throw new RuntimeException(e);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Gets the Docker runtime for the credentials and builds a deployment config whose command is
   * the remote shell. It pulls the image when needed, starts and attaches the container, then
   * wraps it. Checked exceptions are rethrown unchecked so the method can serve as the cache's
   * mapping function.
   */
  private static @NotNull DockerApplicationRuntimeWrapper getDockerApplicationRuntime(@NotNull DockerCredentialsHolder holder,
                                                                                     @Nullable DockerContainerSettings containerSettings,
                                                                                     @NotNull List<DockerVolumeBinding> implicitBindVolumes) {
    try {
      RemoteDockerRuntime dockerRuntime = CidrDockerUtil.getDockerRuntime(holder);

      DockerAgentDeploymentConfigImpl config = CidrDockerUtil.getConfig(holder, containerSettings, dockerRuntime, implicitBindVolumes, null);
      config.withCommand(new
                           String[]{
        RemoteHostUtil.remoteShell()
      });
      RemoteDockerApplicationRuntime runtime = RemoteDockerApplicationRuntime.createWithPullImage(dockerRuntime, config);
      runtime.startAndAttach();
      if (CidrDockerUtil.LOG.isDebugEnabled()) {
        CidrDockerUtil.LOG.debug("init cache: " + runtime.getContainerId());
      }
      return new DockerApplicationRuntimeWrapper(runtime);
    }
    catch (IOException | ServerRuntimeException | ExecutionException e) {
      throw new RuntimeException(e);
    }
  }

  private static class DockerApplicationRuntimeWrapper {
    private final @NotNull RemoteDockerApplicationRuntime runtime;
    private final @NotNull ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Volatile so exec threads see the flag set by removeContainer even when the write lock was
     * not obtained.
     */
    private volatile boolean isDestroyed = false;

    /**
     * Milliseconds removeContainer waits for running commands; the default is 30000.
     */
    private final long shutdownTimeout = Registry.intValue("clion.docker.exec.container.shutdown.timeout", 30_000);

    private DockerApplicationRuntimeWrapper(@NotNull RemoteDockerApplicationRuntime runtime) {
      this.runtime = runtime;
    }

    public ProcessOutput exec(String @NotNull [] command, @Nullable String workingDir, @NotNull List<String> envVars)
      throws IOException, ServerRuntimeException {
      // Many commands may hold the read lock at once, and holding it keeps removeContainer waiting
      // on the write lock.
      rwLock.readLock().lock();
      try {
        CidrDockerUtil.LOG.assertTrue(!isDestroyed, "Attempt to exec in destroyed container");
        return runtime.execWithoutTty(command, workingDir, envVars);
      }
      finally {
        rwLock.readLock().unlock();
      }
    }

    /**
     * Waits up to shutdownTimeout for running commands to release the read lock. If that wait
     * times out, an error is logged and the container is still marked destroyed and removed. If
     * the wait is interrupted, the error is logged and the container is not removed.
     */
    public void removeContainer() {
      boolean isLockAcquired = false;
      try {
        isLockAcquired = rwLock.writeLock().tryLock(shutdownTimeout, TimeUnit.MILLISECONDS);
        if (!isLockAcquired) {
          CidrDockerUtil.LOG.error("Cannot wait for finish process(es): " + runtime.getContainerId());
        }
        isDestroyed = true;
        runtime.removeContainer();
        if (CidrDockerUtil.LOG.isDebugEnabled()) {
          CidrDockerUtil.LOG.debug("remove container: " + runtime.getContainerId());
        }
      }
      catch (InterruptedException e) {
        CidrDockerUtil.LOG.error(e);
      }
      finally {
        // The write lock is released only when tryLock succeeded; unlocking a lock that is not
        // held throws IllegalMonitorStateException.
        if (isLockAcquired) {
          rwLock.writeLock().unlock();
        }
      }
    }
  }
}
