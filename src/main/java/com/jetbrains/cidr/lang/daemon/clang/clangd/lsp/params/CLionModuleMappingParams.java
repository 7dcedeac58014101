package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.List;

/**
 * The C++20 modules clangd is told about: three parallel lists, index i describing one module (its
 * name, compile command and preprocessor defines).
 */
public class CLionModuleMappingParams {
  private List<String> moduleNames;
  private List<ClionCompileCommandParams> moduleCompileCommands;
  private List<String> modulePPDefines;

  public CLionModuleMappingParams(List<String> moduleNames,
                                  List<ClionCompileCommandParams> moduleCompileCommands,
                                  List<String> modulePPDefines) {
    this.moduleNames = moduleNames;
    this.moduleCompileCommands = moduleCompileCommands;
    this.modulePPDefines = modulePPDefines;
  }

  public List<String> getModuleNames() {
    return moduleNames;
  }

  public List<ClionCompileCommandParams> getModuleCompileCommands() {
    return moduleCompileCommands;
  }

  public List<String> getModulePPDefines() {
    return modulePPDefines;
  }
}
