/*
 * Declares the extension point for steps that run around CMake generation, together with the
 * Parameters value that CMakeRunner reads to build and run its command line. A step can return
 * changed Parameters from modifyParameters, and it can throw CMakeException from beforeGeneration;
 * both defaults do nothing. Parameters is never changed in place: withAdditionalEnvironment
 * returns a new object.
 */
package com.jetbrains.cidr.cpp.cmake;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A step that runs around CMake generation: it may change the CMake parameters before the run and act before CMake starts.
 */
public interface CMakeRunnerStep {
  /**
   * Registered steps are looked up under this name.
   */
  ExtensionPointName<CMakeRunnerStep> EP_NAME = ExtensionPointName.create("com.intellij.cmake.runnerStep");

  /**
   * The default hands back the same object. A step that wants changes returns a new one, for
   * example from withAdditionalEnvironment.
   */
  default @NotNull Parameters modifyParameters(@NotNull Project project, @NotNull Parameters parameters) {
    return parameters;
  }

  /**
   * An implementation may throw CMakeException here; the default never does.
   */
  default void beforeGeneration(@NotNull Project project, @NotNull Parameters parameters) throws CMakeException {
  }

  /**
   * What one CMake run is given: the environment, the source and build directories, the command-line arguments and the
   * environment variables.
   */
  final class Parameters extends UserDataHolderBase {
    private final @NotNull CPPEnvironment myEnvironment;
    private final @NotNull Path myProjectDir;
    private final @NotNull Path myOutputDir;
    private final @NotNull List<String> myParameters;
    /**
     * When true, CMakeRunner starts CMake with the parent environment passed on; when false, it
     * starts with no inherited variables.
     */
    private final boolean myPassSystemEnvironment;
    /**
     * These variables are applied on top of whatever environment the previous flag selects.
     */
    private final @NotNull Map<String, String> myAdditionalEnvironment;
    private final @NotNull CMakeRunner.Listener myListener;
    /**
     * When true, CMakeRunner passes -S and -B; when false, it passes only the project directory
     * and relies on the working directory being the output directory.
     */
    private final boolean myUseSBSyntax;

    public Parameters(@NotNull CPPEnvironment environment,
                      @NotNull Path projectDir,
                      @NotNull Path outputDir,
                      @NotNull List<String> parameters,
                      boolean passSystemEnvironment,
                      @NotNull Map<String, String> additionalEnvironment,
                      @NotNull CMakeRunner.Listener listener) {
      // This constructor always selects the older form, without -S and -B.
      this(environment, projectDir, outputDir, parameters, passSystemEnvironment, additionalEnvironment, listener, false);
    }

    public Parameters(@NotNull CPPEnvironment environment,
                      @NotNull Path projectDir,
                      @NotNull Path outputDir,
                      @NotNull List<String> parameters,
                      boolean passSystemEnvironment,
                      @NotNull Map<String, String> additionalEnvironment,
                      @NotNull CMakeRunner.Listener listener,
                      boolean useSBSyntax) {
      myEnvironment = environment;
      myProjectDir = projectDir;
      myOutputDir = outputDir;
      // The list and the map are wrapped rather than copied, so changes the caller makes later
      // still show through, but nothing can change them through the getters.
      myParameters = Collections.unmodifiableList(parameters);
      myPassSystemEnvironment = passSystemEnvironment;
      myAdditionalEnvironment = Collections.unmodifiableMap(additionalEnvironment);
      myListener = listener;
      myUseSBSyntax = useSBSyntax;
    }

    public @NotNull CPPEnvironment getEnvironment() { return myEnvironment; }

    public @NotNull Path getProjectDir() { return myProjectDir; }

    public @NotNull Path getOutputDir() { return myOutputDir; }

    public @NotNull List<String> getParameters() { return myParameters; }

    public boolean isPassSystemEnvironment() { return myPassSystemEnvironment; }

    public @NotNull Map<String, String> getAdditionalEnvironment() { return myAdditionalEnvironment; }

    /** The same parameters with these environment variables in place of the additional ones. */
    public @NotNull Parameters withAdditionalEnvironment(@NotNull Map<String, String> additionalEnvironment) {
      // This builds a new object, so user data stored on this instance is not carried over to it.
      return new Parameters(myEnvironment, myProjectDir, myOutputDir, myParameters, myPassSystemEnvironment, additionalEnvironment,
                            myListener, myUseSBSyntax);
    }

    public @NotNull CMakeRunner.Listener getListener() { return myListener; }

    public boolean isUseSBSyntax() { return myUseSBSyntax; }
  }
}
