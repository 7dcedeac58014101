// Stand-in for the C/C++ language engine's CidrInspectionToolProvider: the inspection classes the engine provides
// (those the descriptor's cidr.lang.clangInspectionToolProvider producers list).
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.NotNullProducer;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CidrInspectionToolProvider {
  private static final CidrInspectionToolProvider INSTANCE = new CidrInspectionToolProvider();

  public static @NotNull CidrInspectionToolProvider getInstance() {
    return INSTANCE;
  }

  private static final ExtensionPointName<NotNullProducer<List<Class<?>>>> EP_NAME =
    ExtensionPointName.create("cidr.lang.clangInspectionToolProvider");

  @SuppressWarnings("unchecked")
  public Class<? extends LocalInspectionTool> @NotNull [] getInspectionClasses() {
    Set<Class<?>> classes = new LinkedHashSet<>();
    for (NotNullProducer<List<Class<?>>> producer : EP_NAME.getExtensionList()) {
      for (Class<?> klass : producer.produce()) {
        if (LocalInspectionTool.class.isAssignableFrom(klass)) classes.add(klass);
      }
    }
    return classes.toArray(new Class[0]);
  }
}
