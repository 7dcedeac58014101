/*
 * Bundles an Xcode target, one of its build configurations, a build destination and an optional
 * scheme name into one value. Build settings are resolved by an inner caching resolver that reads
 * the target and configuration from this object and the SDK and architectures from the
 * destination. The directory and product getters turn settings such as BUILD_DIR,
 * TARGET_BUILD_DIR, FULL_PRODUCT_NAME and EXECUTABLE_PATH into files. getBuildTargets follows
 * framework links from the target and returns the targets ordered by DFSTBuilder. Equality and
 * hashing cover all four fields.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.graph.DFSTBuilder;
import com.intellij.util.graph.GraphGenerator;
import com.intellij.util.graph.InboundSemiGraph;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import gnu.trove.THashMap;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildConfiguration implements BuildSettingsProvider, CidrBuildConfiguration {
  @NotNull private final PBXTarget myTarget;
  @NotNull private final XCBuildConfiguration myConfiguration;
  @NotNull private final BuildDestination myDestination;
  @Nullable private final String mySchemeName;
  /**
   * Holds the caching resolver behind getBuildSetting. Each constructor creates it only after the
   * other fields are assigned, because its constructor already reads myTarget.
   */
  @NotNull private final BuildSettingsResolver myBuildSettingsProvider;

  @NotNull
  public String getName() {
    return getConfigurationName();
  }

  @NotNull
  public Project getProject() {
    return getProjectFile().getProject();
  }

  @NotNull
  public PBXProjectFile getProjectFile() {
    return myTarget.getFile();
  }

  @NotNull
  @NlsSafe
  public String getTargetName() {
    return myTarget.getName();
  }

  @NotNull
  public PBXTarget getTarget() {
    return myTarget;
  }

  @NlsSafe
  @NotNull
  public String getConfigurationName() {
    return myConfiguration.getName();
  }

  @NotNull
  public XCBuildConfiguration getConfiguration() {
    return myConfiguration;
  }

  @Nullable
  public OCResolveConfiguration getResolveConfiguration() {
    return XcodeMetaData.getResolveConfiguration(getConfiguration(), getDestination());
  }

  @NotNull
  public BuildDestination getDestination() {
    return myDestination;
  }

  @NotNull
  public AppleSdk getSdk() {
    return myDestination.getSdk();
  }

  @NotNull
  public ApplePlatform getPlatform() {
    return myDestination.getPlatform();
  }

  @NotNull
  public List<ArchitectureValue> getBuildArchitectures() {
    return myDestination.getBuildArchitectures();
  }

  @NotNull
  public List<ArchitectureValue> getRealBuildArchitecturesForXcodeBuild() {
    // When ONLY_ACTIVE_ARCH is true, only the destination's run architecture is built. For
    // example, a destination with two build architectures yields a one-element list.
    if (getBuildSetting("ONLY_ACTIVE_ARCH").getBoolean()) {
      return Collections.singletonList(getRunArchitecture());
    }
    return getBuildArchitectures();
  }

  @NotNull
  public ArchitectureValue getRunArchitecture() {
    return myDestination.getRunArchitecture();
  }

  @Nullable
  public String getSchemeName() {
    return mySchemeName;
  }


  @Nullable
  public File getBuildDir() {
    return getBuildSetting("BUILD_DIR").getAbsoluteFile();
  }

  @Nullable
  public String getBuildPath() {
    final File result = getBuildDir();
    // A null from the setting's absolute file passes through as a null path; the other path
    // getters below follow the same pattern.
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getConfigurationBuildDir() {
    return getBuildSetting("CONFIGURATION_BUILD_DIR").getAbsoluteFile();
  }

  @Nullable
  public String getConfigurationBuildPath() {
    final File result = getConfigurationBuildDir();
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getTargetBuildDir() {
    File file = getBuildSetting("TARGET_BUILD_DIR").getAbsoluteFile();
    // Canonicalizing normalizes segments such as "." and "..", so the product and executable files
    // resolved against this path get a normalized parent.
    if (file != null)
      file = new File(FileUtil.toCanonicalPath(file.getAbsolutePath()));
    return file;
  }

  @Nullable
  public String getTargetBuildPath() {
    final File result = getTargetBuildDir();
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getConfigurationTempDir() {
    return getBuildSetting("CONFIGURATION_TEMP_DIR").getAbsoluteFile();
  }

  @Nullable
  public String getConfigurationTempPath() {
    final File result = getConfigurationTempDir();
    return result == null ? null : result.getPath();
  }

  @Nullable
  public File getProductFile() {
    // FULL_PRODUCT_NAME is resolved relative to the canonical target build path, not the working
    // directory.
    return getBuildSetting("FULL_PRODUCT_NAME").getAbsoluteFile(getTargetBuildPath());
  }


  @Nullable
  public String getProductName() {
    final File productFile = getProductFile();
    // Only the last extension is dropped, so a product file "Demo.app" gives the name "Demo".
    return productFile == null ? null : FileUtilRt.getNameWithoutExtension(productFile.getName());
  }

  @Nullable
  public String getProductFileName() {
    final File file = getProductFile();
    return file == null ? null : file.getName();
  }

  @Nullable
  public String getProductFilePath() {
    final File file = getProductFile();
    return file == null ? null : file.getPath();
  }

  @Nullable
  public File getExecutableFile() {
    return getBuildSetting("EXECUTABLE_PATH").getAbsoluteFile(getTargetBuildPath());
  }

  @Nullable
  public String getExecutableFilePath() {
    final File file = getExecutableFile();
    return file == null ? null : file.getPath();
  }

  @Override
  @NotNull
  public BuildSetting getBuildSetting(@NonNls @NotNull String name) {
    // Values come from the cached resolver. It combines this target's configuration with the
    // destination's SDK and architectures.
    return myBuildSettingsProvider.getBuildSetting(name);
  }

  public void setBuildSetting(@Nullable final BuildSetting setting) {
    // This writes into the shared XCBuildConfiguration, so every BuildConfiguration built on the
    // same configuration object sees the change.
    myConfiguration.setBuildSetting(setting);
  }

  public BuildConfiguration(@NotNull PBXTarget target,
                            @NotNull XCBuildConfiguration configuration,
                            @NotNull BuildDestination destination) {
    myTarget = target;
    myConfiguration = configuration;
    myDestination = destination;
    mySchemeName = null;
    // Must stay last: the resolver's super constructor calls getProject(), which dereferences
    // myTarget.
    myBuildSettingsProvider = new MyBuildSettingsProvider();
  }

  public BuildConfiguration(@NotNull PBXTarget target,
                            @NotNull XCBuildConfiguration configuration,
                            @NotNull BuildDestination destination,
                            @Nullable String schemeName) {
    myTarget = target;
    myConfiguration = configuration;
    myDestination = destination;
    mySchemeName = schemeName;
    myBuildSettingsProvider = new MyBuildSettingsProvider();
  }

  @NotNull
  public List<PBXTarget> getBuildTargets() {
    // Maps each product file name to the target that produces it. A later put overwrites an
    // earlier one, so for a duplicate product name the target seen last wins. Targets from the
    // project file come after the metadata targets.
    final Map<String, PBXTarget> productsWithTargets = new LinkedHashMap<>();
    final List<PBXTarget> targets = XcodeMetaData.getInstance(getProject()).getTargets(null);
    final List<PBXTarget> projectFileTargets = getProjectFile().getTargets(null);
    // A target can appear in both lists; repeated puts for the same product just replace the same
    // entry.
    for (PBXTarget eachTarget : ContainerUtil.concat(targets, projectFileTargets)) {
      for (XCBuildConfiguration eachConfig : eachTarget.getBuildConfigurations()) {
        final String productPath = XCBuildSettings.getRawBuildSettings(eachConfig)
          .getBuildSetting("FULL_PRODUCT_NAME").getString();
        if (productPath != null) {
          productsWithTargets.put(productPath, eachTarget);
        }
      }
    }
    // The graph's nodes are only the targets reachable from this target through implicit link
    // edges. DFSTBuilder then orders them, and getSortedNodes returns that order.
    return new DFSTBuilder<PBXTarget>(GraphGenerator.generate(new InboundSemiGraph<PBXTarget>() {
      final Set<PBXTarget> myAllNodes = new LinkedHashSet<>();
      final Map<PBXTarget, Collection<PBXTarget>> myCache = new THashMap<>();

      {
        // The instance initializer runs after the field initializers above, so both collections
        // exist when the walk starts.
        addNodes(myTarget);
      }

      private void addNodes(@NotNull final PBXTarget target) {
        // Set.add returns false for a target already seen. That ends the recursion on shared or
        // cyclic links.
        if (!myAllNodes.add(target)) {
          return;
        }
        for (Iterator<PBXTarget> it = getIn(target); it.hasNext(); ) {
          final PBXTarget next = it.next();
          addNodes(next);
        }
      }

      @NotNull
      @Override
      public Collection<PBXTarget> getNodes() {
        return myAllNodes;
      }

      @NotNull
      @Override
      public Iterator<PBXTarget> getIn(PBXTarget n) {
        // Both addNodes and DFSTBuilder ask for incoming edges, so the cache keeps each frameworks
        // phase to a single scan per target.
        Collection<PBXTarget> cached = myCache.get(n);
        if (cached != null) return cached.iterator();

        // targets whose products are linked in the frameworks phase, minus the explicit dependencies
        final PBXBuildPhase phase = n.getBuildPhase(PBXBuildPhase.Type.FRAMEWORKS);
        List<PBXTarget> result = new SmartList<>();
        if (phase != null) {
          for (PBXBuildFile each : phase.getFiles()) {
            final PBXReference ref = each.getFileRef();
            final String fileName = ref == null ? null : ref.getFileName();
            // A link is matched by file name against the product map. For example, a linked
            // "Core.framework" maps to the target whose FULL_PRODUCT_NAME is "Core.framework";
            // unmatched or reference-less files are ignored.
            final PBXTarget dependency = fileName == null ? null : productsWithTargets.get(fileName);
            if (dependency != null) {
              result.add(dependency);
            }
          }
        }
        // Targets already listed as resolved dependencies are removed, so only link-only relations
        // become edges.
        result.removeAll(n.getResolvedDependencies());
        myCache.put(n, result);
        return result.iterator();
      }
    })).getSortedNodes();
  }

  public boolean isConfigurationChanged(@Nullable BuildConfiguration newConfiguration) {
    // A missing new configuration always counts as a change. The scheme name is not compared, and
    // destinations are compared through their own isConfigurationChanged rather than equals.
    if (newConfiguration == null) return true;
    return !myTarget.equals(newConfiguration.myTarget) ||
           !myConfiguration.equals(newConfiguration.myConfiguration) ||
           myDestination.isConfigurationChanged(newConfiguration.myDestination);
  }

  @Nullable
  public BuildConfiguration getWithTarget(@NotNull PBXTarget target) {
    return getWithTarget(target, true);
  }

  @Nullable
  public BuildConfiguration getWithTarget(@NotNull PBXTarget target, boolean strict) {
    // Strict mode requires a configuration with exactly the same name. Otherwise the target picks
    // a similar one for this configuration, and null comes back if neither finds one.
    XCBuildConfiguration xcBuildConfiguration = strict ? target.findBuildConfiguration(myConfiguration.getName())
                                                       : target.findSimilarOfPreferredConfiguration(myConfiguration);
    // The copy keeps this destination and scheme name; only the target and configuration change.
    return xcBuildConfiguration != null ? new BuildConfiguration(target, xcBuildConfiguration, myDestination, mySchemeName) : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    // Two instances are equal only when target, configuration, destination and scheme name all
    // match, with two null scheme names counting as equal.
    BuildConfiguration that = (BuildConfiguration)o;

    if (!myConfiguration.equals(that.myConfiguration)) return false;
    if (!myDestination.equals(that.myDestination)) return false;
    if (mySchemeName != null ? !mySchemeName.equals(that.mySchemeName) : that.mySchemeName != null) return false;
    if (!myTarget.equals(that.myTarget)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields as equals with the usual multiply-by-31 chain, so equal
    // objects hash equally; a null scheme name contributes 0.
    int result = myTarget.hashCode();
    result = 31 * result + myConfiguration.hashCode();
    result = 31 * result + myDestination.hashCode();
    result = 31 * result + (mySchemeName != null ? mySchemeName.hashCode() : 0);
    return result;
  }

  @NotNull
  @Nls
  public String getDisplayString() {
    return BuildTargetAndConfigurationData.formatDisplayString(getProjectFile().getName(), getTargetName(), getConfigurationName());
  }

  @Override
  public String toString() {
    return getDisplayString();
  }

  /**
   * The inner class reads the enclosing object's fields on each call. Its answers therefore always
   * reflect this target, configuration and destination.
   */
  private final class MyBuildSettingsProvider extends CachingBuildSettingsResolver {
    private MyBuildSettingsProvider() {
      // Evaluated during construction, so myTarget must already be set when the outer constructor
      // creates this resolver.
      super(BuildConfiguration.this.getProject());
    }

    @NotNull
    @Override
    protected PBXProjectFile getProjectFile() {
      return myTarget.getFile();
    }

    @NotNull
    @Override
    protected PBXTarget getTarget() {
      return myTarget;
    }

    @NotNull
    @Override
    protected XCBuildConfiguration getBuildConfiguration() {
      return myConfiguration;
    }

    @Override
    @NotNull
    protected AppleSdk getSdk() {
      // The SDK is taken from the destination rather than from the configuration's own settings.
      return BuildConfiguration.this.getSdk();
    }

    @Override
    @NotNull
    protected List<ArchitectureValue> getArchitectures() {
      return BuildConfiguration.this.getBuildArchitectures();
    }

    @Override
    protected boolean areSdkAndArchitectureOverridden() {
      // Returning true tells the resolver that the SDK and architectures are supplied here.
      // Together with getSdk and getArchitectures, this makes the destination's values take
      // effect.
      return true;
    }
  }
}
