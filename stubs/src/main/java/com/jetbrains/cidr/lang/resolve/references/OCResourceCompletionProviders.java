// Stand-in for the C/C++ language engine's OCResourceCompletionProviders: an extension listing resource completion providers.
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCResourceCompletionProviders {
  ExtensionPointName<OCResourceCompletionProviders> EP_NAME = ExtensionPointName.create("cidr.lang.resourceCompletionProviders");

  @NotNull List<OCResourceCompletionProvider> getProviders();
}
