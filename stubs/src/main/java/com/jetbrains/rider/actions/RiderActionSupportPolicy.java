// Stand-in for the host's rider RiderActionSupportPolicy: says whether a backend action is offered for an element and how it is called.
package com.jetbrains.rider.actions;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class RiderActionSupportPolicy {
  public static final ExtensionPointName<RiderActionSupportPolicy> EP_NAME =
    ExtensionPointName.create("com.intellij.rider.actionSupportPolicy");

  public abstract boolean isAvailable(@NotNull PsiElement psiElement, @NotNull String backendActionId);

  public @NotNull RiderActionCallStrategy getCallStrategy(@NotNull PsiElement psiElement, @NotNull String backendActionId) {
    return RiderActionCallStrategy.FRONTEND_FIRST;
  }
}
