// Stand-in for the host platform's @PropertyMapping: names the properties a constructor's parameters set, for deserialization.
package com.intellij.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface PropertyMapping {
  String[] value();
}
