package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * Which parameter name hints clangd computes on a reparse.
 */
public class ClionClangNamehintConfigParams {
  private boolean enabled;
  private boolean showForEnumConstants;
  private boolean showForConstructorExpressions;
  private boolean showForMacroExpressions;
  private boolean showForNonConstReferences;

  public ClionClangNamehintConfigParams(boolean enabled,
                                        boolean showForEnumConstants,
                                        boolean showForConstructorExpressions,
                                        boolean showForMacroExpressions,
                                        boolean showForNonConstReferences) {
    this.enabled = enabled;
    this.showForEnumConstants = showForEnumConstants;
    this.showForConstructorExpressions = showForConstructorExpressions;
    this.showForMacroExpressions = showForMacroExpressions;
    this.showForNonConstReferences = showForNonConstReferences;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isShowForEnumConstants() {
    return showForEnumConstants;
  }

  public boolean isShowForConstructorExpressions() {
    return showForConstructorExpressions;
  }

  public boolean isShowForMacroExpressions() {
    return showForMacroExpressions;
  }

  public boolean isShowForNonConstReferences() {
    return showForNonConstReferences;
  }
}
