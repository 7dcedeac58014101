// Stand-in for the Ruby plug-in's RubyUIUtil: the combo box model listing Ruby SDKs.
package org.jetbrains.plugins.ruby.utils;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.ui.CollectionComboBoxModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class RubyUIUtil {
  public static @NotNull CollectionComboBoxModel<Object> createSdkComboboxModel(@NotNull List<Sdk> sdks, @Nullable Sdk selection) {
    return new CollectionComboBoxModel<>(new ArrayList<>(sdks), selection);
  }
}
