/*
 * Name hint switches sent to clangd. The five-argument constructor builds a reparse's settings,
 * and the four-argument one builds an inlay hints request's settings, which always turns hints and
 * macro-expression hints on.
 */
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
  /**
   * Boxed so it can stay null; only the four-argument constructor sets it.
   */
  private Boolean showForArrayIndices;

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

  /**
   * The parameter hints an inlay hints request asks for; array index hints are told apart only
   * here (null, so not sent, for the reparse's hints).
   */
  public ClionClangNamehintConfigParams(boolean showForEnumConstants,
                                        boolean showForConstructorExpressions,
                                        boolean showForNonConstReferences,
                                        boolean showForArrayIndices) {
    // Hints and macro-expression hints are forced on; only the other three switches come from the
    // caller.
    this(true, showForEnumConstants, showForConstructorExpressions, true, showForNonConstReferences);
    this.showForArrayIndices = showForArrayIndices;
  }

  public boolean isShowForArrayIndices() {
    // Reads null as false, so settings built by the five-argument constructor report no array
    // index hints.
    return Boolean.TRUE.equals(showForArrayIndices);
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
