// Stand-in for the host platform's State annotation: where a persistent component keeps its state.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {
  String name();

  Storage[] storages() default {};

  Class<? extends NameGetter> presentableName() default NameGetter.class;

  /** Gives the presentable name of a component's settings. */
  abstract class NameGetter implements java.util.function.Supplier<String> {
    @Override
    public String get() {
      return null;
    }
  }
  boolean reloadable() default true;
}
