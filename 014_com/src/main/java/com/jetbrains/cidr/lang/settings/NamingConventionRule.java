package com.jetbrains.cidr.lang.settings;

import org.jetbrains.annotations.NotNull;

import java.util.EnumSet;

/**
 * One naming rule of the code style: the entities it applies to (kinds, visibilities,
 * specifiers), and the prefix, style and suffix their names must have.
 */
public class NamingConventionRule {
  public enum EntityKind {
    MACRO, NAMESPACE, CLASS, ENUM, UNION, TYPEDEF, ENUMERATOR, MEMBER_FIELD, MEMBER_FUNCTION, GLOBAL_FUNCTION, GLOBAL_VARIABLE,
    LOCAL_VARIABLE, PARAMETER
  }

  public enum Visibility {
    ANY
  }

  public enum Specifier {
    ANY
  }

  @NotNull public final EnumSet<EntityKind> entityKinds;
  @NotNull public final EnumSet<Visibility> visibilities;
  @NotNull public final EnumSet<Specifier> specifiers;
  @NotNull public final String prefix;
  @NotNull public final NamingConventionStyle style;
  @NotNull public final String suffix;

  public NamingConventionRule(@NotNull EnumSet<EntityKind> entityKinds,
                              @NotNull EnumSet<Visibility> visibilities,
                              @NotNull EnumSet<Specifier> specifiers,
                              @NotNull String prefix,
                              @NotNull NamingConventionStyle style,
                              @NotNull String suffix) {
    this.entityKinds = entityKinds;
    this.visibilities = visibilities;
    this.specifiers = specifiers;
    this.prefix = prefix;
    this.style = style;
    this.suffix = suffix;
  }
}
