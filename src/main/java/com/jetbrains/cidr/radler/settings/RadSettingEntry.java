package com.jetbrains.cidr.radler.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Shows a field of {@link RadCodeStyleSettings} as an option titled name, in group, on the code style tab named by page.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(RadSettingEntry.List.class)
public @interface RadSettingEntry {
  String page();

  String name();

  String group();

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  @interface List {
    RadSettingEntry[] value();
  }
}
