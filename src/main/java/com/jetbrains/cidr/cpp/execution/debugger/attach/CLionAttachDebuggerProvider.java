/*
 * Builds the list of debuggers offered when attaching to a running process on a local, WSL or SSH
 * host. getAvailableDebuggers picks a cache key based on whether elevation is needed. On a cache
 * miss, computeAvailableDebuggers takes the debugger kinds from getConfiguredDebuggerKinds and
 * turns each into an LLDB or GDB driver configuration. It then appends the configurations supplied
 * by custom debugger provider extensions. The result is stored in the caller's context holder, so
 * later queries with that holder reuse one list per elevation mode.
 */
package com.jetbrains.cidr.cpp.execution.debugger.attach;

import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.attach.SshAttachHost;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.attach.LocalAttachHost;
import com.intellij.xdebugger.attach.WslAttachHost;
import com.intellij.xdebugger.attach.XAttachDebugger;
import com.intellij.xdebugger.attach.XAttachDebuggerProvider;
import com.intellij.xdebugger.attach.XAttachHost;
import com.intellij.xdebugger.attach.XAttachPresentationGroup;
import com.jetbrains.cidr.cpp.execution.debugger.CLionDebuggerKind;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionGDBDriverConfiguration;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.cpp.toolchains.WSL;
import com.jetbrains.cidr.execution.debugger.CidrCustomDebuggerProvider;
import com.jetbrains.cidr.execution.debugger.CidrLocalAttachDebugger;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

public class CLionAttachDebuggerProvider implements XAttachDebuggerProvider {
  /**
   * Elevated and non-elevated lists live under separate keys, so a process that needs elevation
   * never receives a list cached for one that does not.
   */
  private static final Key<List<? extends XAttachDebugger>> DEBUGGERS_KEY =
    Key.create("CLionAttachDebuggerProvider.DEBUGGERS");
  private static final Key<List<? extends XAttachDebugger>> ELEVATED_DEBUGGERS_KEY =
    Key.create("CLionAttachDebuggerProvider.ELEVATED_DEBUGGERS");

  /**
   * When true, any configuration whose isAttachSupported returns false is left out of the list;
   * the public constructor always sets it to true.
   */
  private final boolean myFilterUnsupported;
  private final @NotNull CPPToolchains myCPPToolchains;

  public CLionAttachDebuggerProvider() {
    this(true, CPPToolchains.getInstance());
  }

  /**
   * Lets a caller keep unsupported configurations and pass in its own toolchains instance instead
   * of the shared one.
   */
  @TestOnly
  public CLionAttachDebuggerProvider(boolean filterUnsupported,
                                     @NotNull CPPToolchains cppToolchains) {
    myFilterUnsupported = filterUnsupported;
    myCPPToolchains = cppToolchains;
  }

  @Override
  public @NotNull XAttachPresentationGroup<ProcessInfo> getPresentationGroup() {
    return CLionAttachPresentationGroup.INSTANCE;
  }

  @Override
  public boolean isAttachHostApplicable(@NotNull XAttachHost attachHost) {
    // Only these three host kinds get debuggers; filterToolchainsMatchingHost has a branch for
    // each of them.
    return attachHost instanceof LocalAttachHost
           || attachHost instanceof WslAttachHost
           || attachHost instanceof SshAttachHost;
  }

  @Override
  public @NotNull List<? extends XAttachDebugger> getAvailableDebuggers(@NotNull Project project,
                                                                        @NotNull XAttachHost attachHost,
                                                                        @NotNull ProcessInfo processInfo,
                                                                        @NotNull UserDataHolder contextHolder) {
    // Processes not known to be owned by the current user need an elevated debugger
    boolean requestElevation = processInfo.isOwnedByCurrentUser() != ThreeState.YES;
    // Elevation is requested whenever ownership is NO or UNSURE, so a process whose owner is
    // unknown is treated as foreign.
    Key<List<? extends XAttachDebugger>> key = requestElevation ? ELEVATED_DEBUGGERS_KEY : DEBUGGERS_KEY;

    // Computed debuggers are cached in the context holder
    List<? extends XAttachDebugger> debuggers = contextHolder.getUserData(key);
    // Null means nothing is cached yet for this holder and mode; an empty list is a non-null
    // value, so it is cached and not recomputed.
    if (debuggers == null) {
      debuggers = computeAvailableDebuggers(project, attachHost, requestElevation);
      contextHolder.putUserData(key, debuggers);
    }
    return debuggers;
  }

  private @NotNull List<CidrLocalAttachDebugger> computeAvailableDebuggers(@NotNull Project project,
                                                                           @NotNull XAttachHost attachHost,
                                                                           boolean requestElevation) {
    List<CidrLocalAttachDebugger> debuggers = new ArrayList<>();
    for (CLionDebuggerKind debuggerKind : getConfiguredDebuggerKinds(attachHost)) {
      CPPToolchains.Toolchain toolchain = debuggerKind.getOrCreateDebuggerToolchain(myCPPToolchains.getOS());
      // Any kind that is not LLDB gets a GDB configuration; the elevation flag is passed into
      // either one.
      DebuggerDriverConfiguration configuration = toolchain.getDebuggerKind().isLLDB()
                                                  ? new CLionLLDBDriverConfiguration(project, toolchain, requestElevation)
                                                  : new CLionGDBDriverConfiguration(project, toolchain, requestElevation);
      if (myFilterUnsupported && !configuration.isAttachSupported()) {
        continue;
      }
      // The kind's display string names the debugger, while the custom-provider debuggers below
      // use the constructor without a name.
      CidrLocalAttachDebugger attachDebugger = new CidrLocalAttachDebugger(configuration, debuggerKind.getDisplayString());
      debuggers.add(attachDebugger);
    }
    // Extension configurations come after all toolchain-derived ones and are not matched against
    // the attach host, only filtered by attach support.
    for (CidrCustomDebuggerProvider eachProvider : CidrCustomDebuggerProvider.EP_NAME.getExtensionList()) {
      List<DebuggerDriverConfiguration> configurations = eachProvider.getDebuggerConfigurations();
      for (DebuggerDriverConfiguration configuration : configurations) {
        if (myFilterUnsupported && !configuration.isAttachSupported()) {
          continue;
        }
        CidrLocalAttachDebugger attachDebugger = new CidrLocalAttachDebugger(configuration);
        debuggers.add(attachDebugger);
      }
    }
    return debuggers;
  }

  private @NotNull List<CLionDebuggerKind> getConfiguredDebuggerKinds(@NotNull XAttachHost attachHost) {
    List<CLionDebuggerKind> result = new ArrayList<>();

    List<CPPToolchains.Toolchain> matchingToolchains = filterToolchainsMatchingHost(myCPPToolchains.getToolchains(), attachHost);
    for (CPPToolchains.Toolchain toolchain : matchingToolchains) {
      var debuggerKind = new CLionDebuggerKind.Custom.ToolchainOriginated(toolchain);
      // A toolchain kind that maps to a bundled debugger is skipped, so for a local host the
      // bundled entry added below is its only entry, and for other hosts it is dropped.
      if (debuggerKind.getAsBundled() != null) continue;
      result.add(debuggerKind);
    }

    if (attachHost instanceof LocalAttachHost) {
      List<CLionDebuggerKind.Bundled> bundledDebuggerKinds = CLionDebuggerKind.Bundled.valuesInPreferredOrder(myCPPToolchains.getOS());
      // Inserting at index 0 puts the bundled kinds first, in their preferred order, ahead of
      // toolchain kinds; for example, toolchain kinds [A] and bundled [B1, B2] give [B1, B2, A].
      result.addAll(0, bundledDebuggerKinds);
    }

    // The final check covers both bundled and toolchain kinds, removing any that are invalid or
    // unsupported on the current OS.
    return ContainerUtil.filter(result, it -> it.isValidAndSupported(myCPPToolchains.getOS()));
  }

  private static @NotNull List<CPPToolchains.Toolchain> filterToolchainsMatchingHost(@NotNull List<CPPToolchains.Toolchain> allToolchains,
                                                                                     @NotNull XAttachHost attachHost) {
    if (attachHost instanceof LocalAttachHost) {
      return filterLocalToolchains(allToolchains);
    }
    else if (attachHost instanceof WslAttachHost) {
      return filterWslToolchainsByDistribution(allToolchains, ((WslAttachHost)attachHost).getWsl());
    }
    else if (attachHost instanceof SshAttachHost) {
      return filterSshToolchainsByCredentials(allToolchains, ((SshAttachHost)attachHost).getCredentials());
    }
    // This branch is reached only for host kinds that isAttachHostApplicable rejects, so such
    // hosts get no toolchain kinds.
    return Collections.emptyList();
  }

  private static @NotNull List<CPPToolchains.Toolchain> filterLocalToolchains(@NotNull List<CPPToolchains.Toolchain> allToolchains) {
    // A local host keeps every toolchain whose tool set kind is not remote-like.
    return ContainerUtil.filter(allToolchains, toolchain -> !toolchain.getToolSetKind().isRemoteLike());
  }

  private static @NotNull List<CPPToolchains.Toolchain> filterWslToolchainsByDistribution(@NotNull List<CPPToolchains.Toolchain> allToolchains,
                                                                                          @NotNull WSLDistribution distribution) {
    return ContainerUtil.filter(allToolchains, toolchain -> {
      CPPToolSet toolset = toolchain.getToolSet();
      // A WSL host keeps only WSL tool sets whose distribution equals the host's distribution.
      return toolset instanceof WSL && distribution.equals(((WSL)toolset).getWslDistribution());
    });
  }

  private static @NotNull List<CPPToolchains.Toolchain> filterSshToolchainsByCredentials(@NotNull List<CPPToolchains.Toolchain> allToolchains,
                                                                                         @NotNull RemoteCredentials credentials) {
    // An SSH host keeps toolchains whose credentials from CLionSshCredentialProvider equal the
    // host's credentials; equals is called on the host side.
    return ContainerUtil.filter(allToolchains, toolchain -> credentials.equals(CLionSshCredentialProvider.getRemoteCredentials(toolchain)));
  }
}
