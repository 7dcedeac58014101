// Stand-in for the Ruby plug-in's RubySdkConfigurableUtil: the popup suggesting Ruby interpreters to add as SDKs. The
// Ruby plug-in is not here, so it finds no interpreter to suggest and creates no SDK.
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.NullableConsumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class RubySdkConfigurableUtil {
  public static void suggestAndAddSdk(@Nullable Project project, @NotNull List<Sdk> existingSdks, @NotNull RelativePoint point,
                                      @NotNull NullableConsumer<Sdk> onSdkCreated, @Nullable Runnable onCancel, @NotNull RubySdkType type) {
  }
}
