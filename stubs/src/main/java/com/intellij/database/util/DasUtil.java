// Stand-in for the host database tool's DasUtil: walks a database model object's parents.
package com.intellij.database.util;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DasUtil {
  private DasUtil() {
  }

  public static @Nullable DasObject getSchemaObject(@Nullable DasObject object) {
    return getParentOfKind(object, ObjectKind.SCHEMA);
  }

  public static @Nullable DasObject getCatalogObject(@Nullable DasObject object) {
    return getParentOfKind(object, ObjectKind.DATABASE);
  }

  public static @Nullable String getName(@Nullable DasObject object) {
    return object == null ? null : object.getName();
  }

  /** The name of the object's schema, empty when it has none. */
  public static @NotNull String getSchema(@Nullable DasObject object) {
    DasObject schema = getSchemaObject(object);
    return schema == null ? "" : schema.getName();
  }

  private static @Nullable DasObject getParentOfKind(@Nullable DasObject object, @NotNull ObjectKind kind) {
    for (DasObject o = object; o != null; o = o.getDasParent()) {
      if (o.getKind() == kind) return o;
    }
    return null;
  }
}
