/*
 * Lets plugins register test-framework detectors, each giving a header pattern, macro names, a run
 * configuration type and optional library names. The static filter builds one pattern per
 * registered detector, reads the start of each source file, and returns the configuration type of
 * the first framework whose header include and one of whose macros both appear. Library-name
 * checks are passed to every registered build-system support.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.execution.testing.CidrTestBuildSystemSupport;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Triple;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CidrTestFrameworkDetector {
  ExtensionPointName<CidrTestFrameworkDetector> EP_NAME = ExtensionPointName.create("cidr.testFrameworkDetector");

  /**
   * True when any build-system support reports a test configuration for the target given this
   * detector's library names, which are an empty set by default.
   */
  default boolean hasTestConfiguration(@NotNull CidrBuildTarget<?> target, @NotNull CidrBuildConfigurationHelper<? extends CidrBuildConfiguration, ? extends CidrBuildTarget<?>> helper) {
    return CidrTestBuildSystemSupport.EP_NAME.getExtensionList().stream().anyMatch(support -> support.hasTestConfiguration(target, helper, getTestLibNames()));
  }

  @NotNull
  ConfigurationTypeBase getTestConfigurationType();

  /**
   * The filter appends [\">] to this value, so it must be a regex matching the header name right
   * before the closing quote or angle bracket; an unescaped dot matches any character.
   */
  @NotNull
  @RegExp
  String getTestHeaderName();

  @NotNull
  Collection<String> getTestMacros();

  @NotNull
  default Set<String> getTestLibNames() {
    return Collections.emptySet();
  }

  // quick check if configuration is most probably test one (with possible false positives).
  // it can check first maxFilesInSourcesToCheck files
  // it will search for test framework headers and test macros in first maxHeaderFileContextLengthToCheck characters of source files
  // passes found test files to a processor; if the processor returns true, the next file is checked
  static @Nullable ConfigurationTypeBase fastFilterTestSource(@NotNull Collection<File> sources, int maxFilesInSourcesToCheck, int maxHeaderFileContextLengthToCheck, Processor<? super File> testFileProcessor) {
    VirtualFileSystem fs = StandardFileSystems.local();
    List<Triple<Pattern, Collection<String>, ConfigurationTypeBase>> fwDetection = ContainerUtil.map(EP_NAME.getExtensionList(), detector -> {
      return new Triple<>(Pattern.compile(detector.getTestHeaderName() + "[\">]"), detector.getTestMacros(), detector.getTestConfigurationType());
    });

    for (File file: sources) {
      // With pre-decrement, a limit of 3 checks three files and zero or less checks none; files
      // not found in the file system still use up the limit.
      if (--maxFilesInSourcesToCheck < 0) {
        break;
      }

      VirtualFile vf = fs.findFileByPath(file.getAbsolutePath());
      if (vf == null) continue;
      try {
        String fullContext = VfsUtilCore.loadText(vf);
        // The length limit must not be negative, since substring would then throw and only
        // IOException is caught.
        String content = fullContext.substring(0, Math.min(fullContext.length(), maxHeaderFileContextLengthToCheck));

        frameworks:
        for (Triple<Pattern, Collection<String>, ConfigurationTypeBase> fwd: fwDetection) {
          // A header match alone is not enough; a macro name must also occur as a plain substring
          // in the same prefix.
          if (fwd.getFirst().matcher(content).find()) {
            for (String macroName: fwd.getSecond()) {
              if (content.contains(macroName)) {
                // True skips the remaining frameworks for this file and moves to the next file;
                // false stops the scan with this framework's type.
                if (testFileProcessor.process(file)) {
                  break frameworks;
                }
                return fwd.getThird();
              }
            }
          }
        }
      }
      catch (IOException ignore) {}
    }

    // Reached with empty sources, no detectors, or when every match was passed on by the
    // processor.
    return null;
  }
}
