// Stand-in for the host platform's ModalityState.
package com.intellij.openapi.application;

public class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState defaultModalityState() {
    return ANY;
  }

  public static ModalityState nonModal() {
    return ANY;
  }

  public static final ModalityState NON_MODAL = ANY;
}
