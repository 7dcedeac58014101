// Stand-in for the host platform's ModalityState: when a queued runnable may run.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();

  public static @NotNull ModalityState nonModal() {
    return NON_MODAL;
  }

  public static @NotNull ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  public static @NotNull ModalityState any() {
    return NON_MODAL;
  }

  private static final ModalityState ANY = new ModalityState();

  /** The modality of the dialog the component is in; none is shown here. */
  public static @NotNull ModalityState stateForComponent(@NotNull java.awt.Component component) {
    return NON_MODAL;
  }

  /** The modality of the code now running; no modal dialog is shown here. */
  public static @NotNull ModalityState current() {
    return NON_MODAL;
  }
}
