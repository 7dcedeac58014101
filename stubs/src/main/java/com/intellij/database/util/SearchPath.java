// Stand-in for the host database tool's SearchPath: the namespaces names are looked up in, in order.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public record SearchPath(@NotNull List<ObjectPath> elements) {
}
