/*
 * Holds five type hint switches, each fixed at construction and read back unchanged through its
 * getter.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * Which type hints are shown: those of variables, lambdas, deduced return types, deduced parameter
 * types and obvious types.
 */
public class ClionClangTypehintConfigParams {
  /**
   * All fields are final, so changing one setting means building a new object with all five
   * values.
   */
  private final boolean showForVariables;
  private final boolean showForLambdas;
  private final boolean showForReturnTypes;
  private final boolean showForParameterTypes;
  private final boolean showObviousTypes;

  /**
   * All five parameters are booleans, so swapped arguments still compile; callers must keep the
   * order variables, lambdas, return types, parameter types, obvious types.
   */
  public ClionClangTypehintConfigParams(boolean showForVariables,
                                        boolean showForLambdas,
                                        boolean showForReturnTypes,
                                        boolean showForParameterTypes,
                                        boolean showObviousTypes) {
    this.showForVariables = showForVariables;
    this.showForLambdas = showForLambdas;
    this.showForReturnTypes = showForReturnTypes;
    this.showForParameterTypes = showForParameterTypes;
    this.showObviousTypes = showObviousTypes;
  }

  public boolean isShowForVariables() {
    return showForVariables;
  }

  public boolean isShowForLambdas() {
    return showForLambdas;
  }

  public boolean isShowForReturnTypes() {
    return showForReturnTypes;
  }

  public boolean isShowForParameterTypes() {
    return showForParameterTypes;
  }

  public boolean isShowObviousTypes() {
    return showObviousTypes;
  }
}
