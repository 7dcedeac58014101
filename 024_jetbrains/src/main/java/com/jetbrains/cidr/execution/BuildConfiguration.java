/*
 * Bundles one native target, one of its build configurations, an SDK and an architecture into a
 * value that answers build-setting queries and derives build locations from them. Setting lookups
 * go through an inner BuildSettingsProviderImpl subclass that hands back the four held objects.
 * The path getters turn settings such as BUILD_DIR, CONFIGURATION_BUILD_DIR, FULL_PRODUCT_NAME and
 * EXECUTABLE_PATH into absolute files, resolving the last two against the configuration build
 * path. getBuildTargets maps product names to the targets that build them, then follows
 * frameworks-phase links from this target to order the targets it needs. Equality and hashing use
 * all four held objects.
 */
package com.jetbrains.cidr.execution;

import com.intellij.util.SmartList;
import com.intellij.util.StringBuilderSpinAllocator;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.graph.DFSTBuilder;
import com.intellij.util.graph.GraphGenerator;
import com.jetbrains.cidr.frameworks.AppleArchitecture;
import com.jetbrains.cidr.frameworks.ApplePackageType;
import com.jetbrains.cidr.frameworks.ApplePlatform;
import com.jetbrains.cidr.frameworks.AppleProductType;
import com.jetbrains.cidr.frameworks.AppleSdk;
import com.jetbrains.cidr.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.frameworks.buildSystem.BuildSettingsProviderImpl;
import com.jetbrains.cidr.frameworks.buildSystem.PathListEntry;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import gnu.trove.THashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildConfiguration implements BuildSettingsProvider {
  @NotNull private final PBXNativeTarget myTarget;
  @NotNull private final XCBuildConfiguration myConfiguration;
  @NotNull private final AppleSdk mySdk;
  @NotNull private final AppleArchitecture myArchitecture;
  /**
   * Resolves every setting lookup of this class from the target, configuration, SDK and
   * architecture held here; created once in the constructor and shared by all getters.
   */
  @NotNull private final BuildSettingsProviderImpl myBuildSettingsProvider;

  public BuildConfiguration(@NotNull PBXNativeTarget target,
                            @NotNull XCBuildConfiguration configuration,
                            @NotNull AppleSdk sdk,
                            @NotNull AppleArchitecture architecture) {
    myTarget = target;
    myConfiguration = configuration;
    mySdk = sdk;
    myArchitecture = architecture;
    myBuildSettingsProvider = new MyBuildSettingsProvider();
  }

  @NotNull
  public PBXProjectFile getProjectFile() {
    return myTarget.getFile();
  }

  @NotNull
  public String getProductName() {
    return myTarget.getProductName();
  }

  @Nullable
  public AppleProductType getProductType() {
    return myTarget.getProductType(mySdk);
  }

  @Nullable
  public ApplePackageType getPackageType() {
    return myTarget.getPackageType(mySdk);
  }

  @NotNull
  public String getTargetName() {
    return myTarget.getName();
  }

  @NotNull
  public PBXNativeTarget getTarget() {
    return myTarget;
  }

  @NotNull
  public String getConfigurationName() {
    return myConfiguration.getName();
  }

  @NotNull
  public XCBuildConfiguration getConfiguration() {
    return myConfiguration;
  }

  @NotNull
  public AppleSdk getSdk() {
    return mySdk;
  }

  @NotNull
  public ApplePlatform getPlatform() {
    return mySdk.getPlatform();
  }

  @NotNull
  public AppleArchitecture getSelectedArchitecture() {
    return myArchitecture;
  }

  @NotNull
  public List<AppleArchitecture> getRealArchitectures() {
    return myArchitecture.getRealArchitectures();
  }

  public boolean isLegacyRuntime() {
    return myArchitecture.isLegacyRuntime();
  }

  @Nullable
  public AppleArchitecture findLegacyRuntime() {
    return myArchitecture.findLegacyRuntime();
  }

  @Nullable
  public File getBuildDir() {
    // The setting may not yield an absolute file, which is why this method is nullable and
    // getBuildPath checks the result for null.
    return getBuildSetting("BUILD_DIR").getAbsoluteFile();
  }

  @Nullable
  public String getBuildPath() {
    File result = getBuildDir();
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getConfigurationBuildDir() {
    return getBuildSetting("CONFIGURATION_BUILD_DIR").getAbsoluteFile();
  }

  @Nullable
  public String getConfigurationBuildPath() {
    File result = getConfigurationBuildDir();
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getProductFile() {
    // The product name is resolved against the configuration build path, so when that directory is
    // unresolved the base passed here is null.
    return getBuildSetting("FULL_PRODUCT_NAME").getAbsoluteFile(getConfigurationBuildPath());
  }

  @Nullable
  public String getProductFilePath() {
    File result = getProductFile();
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getExecutableFile() {
    // Resolved against the configuration build path in the same way as getProductFile.
    return getBuildSetting("EXECUTABLE_PATH").getAbsoluteFile(getConfigurationBuildPath());
  }

  @Nullable
  public String getExecutableFilePath() {
    File result = getExecutableFile();
    return result == null ? null : result.getPath();
  }

  @Override
  @NotNull
  public BuildSetting getBuildSetting(@NotNull String name) {
    return myBuildSettingsProvider.getBuildSetting(name);
  }

  /**
   * Writes into the referenced XCBuildConfiguration itself, so the change is seen by every holder
   * of that configuration object, not only by this instance.
   */
  public void setBuildSetting(@Nullable BuildSetting setting) {
    myConfiguration.setBuildSetting(setting);
  }

  /**
   * Order of the result: HEADER_SEARCH_PATHS entries marked as non-user, then
   * USER_HEADER_SEARCH_PATHS entries marked as user, then the derived files directory if it
   * resolves.
   */
  @NotNull
  public List<HeadersSearchPath> getAllHeaderSearchPaths() {
    List<HeadersSearchPath> result = new ArrayList<HeadersSearchPath>();

    final BuildSetting ownHeaderPsthBS = getBuildSetting("HEADER_SEARCH_PATHS");
    final BuildSetting userHeaderPathBS = getBuildSetting("USER_HEADER_SEARCH_PATHS");

    for (PathListEntry each : ownHeaderPsthBS.getPathList()) {
      result.add(new HeadersSearchPath(each, false));
    }

    for (PathListEntry each : userHeaderPathBS.getPathList()) {
      result.add(new HeadersSearchPath(each, true));
    }

    // The derived files directory is added as a recursive user header path, and only when the
    // setting resolves to a file.
    File derivedSources = getBuildSetting("DERIVED_FILES_DIR").getAbsoluteFile();
    if (derivedSources != null) {
      result.add(new HeadersSearchPath(derivedSources, true, true));
    }

    return result;
  }

  /**
   * Returns the targets reachable from this target through frameworks-phase links, including this
   * target, in the order produced by DFSTBuilder.
   */
  @NotNull
  public List<PBXTarget> getBuildTargets() {
    // Maps each FULL_PRODUCT_NAME string to a target that builds it; when several targets or
    // configurations share a product name, the later put wins.
    final Map<String, PBXTarget> productsWithTargets = new LinkedHashMap<String, PBXTarget>();
    // Metadata targets come first and project targets second, so a project target overrides a
    // metadata target with the same product name.
    for (PBXTarget eachTarget : ContainerUtil.concat(
      getProjectFile().getMetaData().getTargets(null),
      getProjectFile().getProjectObject().getTargets(null))) {
      for (XCBuildConfiguration eachConfig : eachTarget.getBuildConfigurations()) {
        final String productPath = eachConfig.getBuildSetting("FULL_PRODUCT_NAME").getString();
        if (productPath != null) {
          productsWithTargets.put(productPath, eachTarget);
        }
      }
    }

    // The builder sorts the node set collected below, using getIn for the edges of each node.
    DFSTBuilder<PBXTarget> dfstBuilder = new DFSTBuilder<PBXTarget>(new GraphGenerator<PBXTarget>(new GraphGenerator.SemiGraph<PBXTarget>() {
      final Set<PBXTarget> myAllNodes = new LinkedHashSet<PBXTarget>();
      final Map<PBXTarget, Collection<PBXTarget>> myCache = new THashMap<PBXTarget, Collection<PBXTarget>>();

      {
        // Instance initializers run in textual order, so the two fields above must be declared
        // before this block or the walk would find them null.
        addNodes(myTarget);
      }

      private void addNodes(@NotNull PBXTarget target) {
        // Set.add returns false for a target already seen, which ends the recursion on repeats and
        // on cyclic links.
        if (!myAllNodes.add(target)) {
          return;
        }
        Iterator<PBXTarget> it = getIn(target);
        while (it.hasNext()) {
          PBXTarget next = it.next();
          addNodes(next);
        }
      }

      @Override
      public Collection<PBXTarget> getNodes() {
        return myAllNodes;
      }

      @Override
      public Iterator<PBXTarget> getIn(PBXTarget n) {
        Collection<PBXTarget> cached = myCache.get(n);
        if (cached != null) {
          return cached.iterator();
        }

        // Edges come only from the frameworks phase: each linked file's last path segment is
        // looked up among product names, so a reference path build/Foo.framework gives
        // Foo.framework and matches a target whose FULL_PRODUCT_NAME string is Foo.framework.
        final PBXBuildPhase phase = n.getBuildPhase(PBXBuildPhase.Type.FRAMEWORKS);
        final List<PBXTarget> result = new SmartList<PBXTarget>();
        if (phase != null) {
          for (PBXBuildFile each : phase.getFiles()) {
            final PBXReference ref = each.getFileRef();
            String fileName = ref == null || ref.getPath() == null ? null : new File(ref.getPath()).getName();
            PBXTarget dependency = fileName == null ? null : productsWithTargets.get(fileName);
            if (dependency != null) {
              result.add(dependency);
            }
          }
        }
        // Drops targets already listed among the resolved dependencies of n, so only frameworks
        // links not declared as dependencies stay as edges.
        result.removeAll(n.getResolvedDependencies());
        // Cached per node so later getIn calls from the builder reuse the list instead of
        // rescanning the build phase.
        myCache.put(n, result);
        return result.iterator();
      }
    }));

    return dfstBuilder.getSortedNodes();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final BuildConfiguration that = (BuildConfiguration)o;

    // All four fields take part, matching the fields combined in hashCode.
    if (!myConfiguration.equals(that.myConfiguration)) return false;
    if (!myTarget.equals(that.myTarget)) return false;
    if (!mySdk.equals(that.mySdk)) return false;
    if (!myArchitecture.equals(that.myArchitecture)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myTarget.hashCode();
    result = 31 * result + myConfiguration.hashCode();
    result = 31 * result + mySdk.hashCode();
    result = 31 * result + myArchitecture.hashCode();
    return result;
  }

  @NotNull
  public String getDisplayString() {
    return formatDisplayString(getProjectFile().getName(), getTargetName(), getConfigurationName(), mySdk.getName(), myArchitecture.getId());
  }

  /**
   * Example: target App, project Proj, configuration Debug, SDK Sdk and architecture arch give
   * "App (Proj) - Debug - Sdk (arch)"; a null argument is appended by StringBuilder as the text
   * null.
   */
  @NotNull
  public static String formatDisplayString(@Nullable String projectName,
                                           @Nullable String targetName,
                                           @Nullable String configName,
                                           @Nullable String sdk,
                                           @Nullable String architecture) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      return builder
        .append(targetName).append(" (").append(projectName).append(")")
        .append(" - ")
        .append(configName).append(" - ")
        .append(sdk).append(" (").append(architecture).append(")")
        .toString();
    }
    finally {
      // toString has already produced the result, so returning the builder to the allocator here,
      // also when appending throws, does not affect the returned string.
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  @Override
  public String toString() {
    return getDisplayString();
  }

  /**
   * Feeds the base resolver from the outer instance's fields, read at call time rather than
   * copied.
   */
  private class MyBuildSettingsProvider extends BuildSettingsProviderImpl {
    @NotNull
    @Override
    protected PBXProjectFile getProjectFile() {
      return myTarget.getFile();
    }

    @Override
    protected PBXTarget getTarget() {
      return myTarget;
    }

    @Override
    protected XCBuildConfiguration getBuildConfiguration() {
      return myConfiguration;
    }

    @Override
    protected AppleSdk getSdk() {
      return mySdk;
    }

    @Override
    protected AppleArchitecture getArchitecture() {
      return myArchitecture;
    }

    /**
     * Always true, so the base class treats the SDK and architecture given here as overriding for
     * every lookup through this configuration.
     */
    @Override
    protected boolean areSdkAndArchitectureOverridden() {
      return true;
    }
  }
}
