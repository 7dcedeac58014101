// Stand-in for the host platform's OptCheckbox: a check box bound to a boolean field of the inspection.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

public record OptCheckbox(@NotNull String bindId, @NotNull String label) implements OptRegularComponent {
}
