package com.jetbrains.cidr.radler.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like {@link RadSettingEntry}, for an option with a choice of values: type names the nested class of
 * {@link RadCodeStyleSettings} that holds the choices' values and presentations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(RadEnumSettingEntry.List.class)
public @interface RadEnumSettingEntry {
  String page();

  String name();

  String group();

  String type();

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  @interface List {
    RadEnumSettingEntry[] value();
  }
}
