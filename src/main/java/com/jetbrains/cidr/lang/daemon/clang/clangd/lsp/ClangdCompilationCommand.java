/*
 * Builds the compile command sent to clangd for one file, paired with that file's preprocessor
 * defines. create takes the file's clang command from the IDE facade and picks one of two argument
 * lists. If the project holds a user-defined list for the input file, that list is used as it is.
 * Otherwise the list is assembled in order: compiler executable, fixed flags, prepared compiler
 * options, an -imacros of the macros file, optional C++20 module flags, then the entry file.
 * Either list is wrapped, with the input and entry URIs and the working directory, into the params
 * clangd receives.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file's compile command in the form clangd is sent (ccParams) with the preprocessor defines of
 * its macros file (ppDefines, null when there are none).
 */
public final class ClangdCompilationCommand {
  @NotNull public final ClionCompileCommandParams ccParams;
  @Nullable public final String ppDefines;

  public ClangdCompilationCommand(@NotNull ClionCompileCommandParams ccParams, @Nullable String ppDefines) {
    this.ccParams = ccParams;
    this.ppDefines = ppDefines;
  }

  /**
   * The facade's command for the file, read with the macros file and, when the modules context
   * has all its paths, the C++20 module options; a user-defined command for the file replaces it.
   */
  @Nullable
  static ClangdCompilationCommand create(@NotNull ClangIdeFacade facade,
                                         @NotNull ClangUrlConverter converter,
                                         @NotNull Project project,
                                         @NotNull VirtualFile file,
                                         @NotNull String pathToMacrosFile,
                                         @NotNull Cpp20ModulesContext modules) {
    ClangIdeFacade.ClangdCompilationCommand command = facade.getCompilationCommand(project, file);
    // A file the facade has no command for gets null, so nothing is built for it.
    if (command == null) return null;
    ClangUtils.ClangCompilationCommand clangCommand = command.compilationCommand;
    List<String> options = new ArrayList<>();
    Map<String, List<String>> userCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    // The user list is keyed by the input file and replaces the whole built list, including
    // executable and entry file, so it has to be a complete command line on its own.
    if (userCommands != null && userCommands.containsKey(clangCommand.inputFile)) {
      options.addAll(userCommands.get(clangCommand.inputFile));
    }
    else {
      options.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      // These flags keep clang's default standard include and library paths out, so only the
      // prepared options supply them.
      options.addAll(List.of("-nostdinc", "-nostdlib", "-nostdlibinc", "-ccc-no-implicit-pch-or-pth"));
      ClangLanguageServiceUtils.addPreparedCompilerOptions(options, clangCommand.compilerOptions);
      // The flag and path form a single argument with no space between them.
      options.add("-imacros" + FileUtil.toSystemDependentName(pathToMacrosFile));
      // All three module paths must be non-empty; if any one is empty, no module flag is added at
      // all.
      if (!modules.modulesCachePath.isEmpty() && !modules.moduleMapPath.isEmpty() && !modules.cpp20ModuleMapPath.isEmpty()) {
        // Module paths go through the converter's WSL fix, while the executable, macros and entry
        // paths only get system-dependent separators.
        options.addAll(List.of("-fmodules", "-fcxx-modules", "-fno-implicit-module-maps", "-fno-builtin-module-map",
                               "-fprebuilt-module-path=" + converter.fixWslPathWhenRequired(modules.modulesCachePath),
                               "-Xclang", "-fmodule-map-file=" + converter.fixWslPathWhenRequired(modules.moduleMapPath),
                               "-Xclang", "-fcpp20-module-map-file=" + converter.fixWslPathWhenRequired(modules.cpp20ModuleMapPath)));
      }
      // The entry file is the last argument, after every option.
      options.add(FileUtil.toSystemDependentName(clangCommand.entryFile));
    }
    ClionCompileCommandParams params = new ClionCompileCommandParams(converter.toUri(clangCommand.inputFile),
                                                                     converter.toUri(clangCommand.entryFile),
                                                                     clangCommand.workingDir, options, "/dev/null", false,
                                                                     command.unusedIncludesInspectionMode);
    // nullize turns an empty define string into null, matching the nullable ppDefines field.
    return new ClangdCompilationCommand(params, StringUtil.nullize(clangCommand.preprocessorDefines));
  }
}
