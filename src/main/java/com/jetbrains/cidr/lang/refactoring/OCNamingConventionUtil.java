/*
 * Maps a symbol to an entity kind of the naming convention, then to the rule for that kind in the
 * project's OC code style settings. matchesToNamingConvention and applyNamingConvention share that
 * lookup through findRule. Both treat a missing rule as no constraint.
 * shouldIgnoreNamingConventionForSymbol is a separate check that neither of them calls, so callers
 * decide whether to ask it first.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.settings.NamingConventionRule;
import com.jetbrains.cidr.lang.settings.NamingConventionRule.EntityKind;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks and applies the project's naming convention rules (code style, Naming Convention tab) to
 * the names of symbols.
 */
public final class OCNamingConventionUtil {
  private OCNamingConventionUtil() {
  }

  /** Constructors and destructors take the class name, operators a fixed one: no rule applies to them. */
  public static boolean shouldIgnoreNamingConventionForSymbol(@NotNull OCSymbol symbol) {
    // Destructors are told apart by a name starting with "~", such as "~Buffer". Constructors have
    // a symbol kind of their own, and operators are recognised on the function symbol.
    return symbol.getKind() == OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION || symbol.getName().startsWith("~") ||
           symbol instanceof OCFunctionSymbol && ((OCFunctionSymbol)symbol).isCppOperator();
  }

  /** Whether the name keeps the rule for the symbol's entity kind; true when no rule applies. */
  public static boolean matchesToNamingConvention(@NotNull String name,
                                                  @NotNull OCSymbolKind kind,
                                                  @NotNull OCSymbol symbol,
                                                  @NotNull OCResolveContext context,
                                                  @NotNull Project project) {
    NamingConventionRule rule = findRule(kind, symbol, context, project);
    // A kind that getEntityKind does not map, or an entity kind with no rule in the settings,
    // gives null here, and that counts as matching.
    return rule == null || rule.matches(name);
  }

  /** The name rewritten by the rule for the symbol's entity kind; the name itself when no rule applies. */
  @NotNull
  public static String applyNamingConvention(@NotNull String name,
                                             @NotNull OCSymbolKind kind,
                                             @NotNull OCSymbol symbol,
                                             @NotNull OCResolveContext context,
                                             @NotNull Project project) {
    NamingConventionRule rule = findRule(kind, symbol, context, project);
    // Without a rule the name comes back as it was, so applying the convention changes nothing
    // rather than failing.
    return rule == null ? name : rule.apply(name);
  }

  @Nullable
  private static NamingConventionRule findRule(@NotNull OCSymbolKind kind,
                                               @NotNull OCSymbol symbol,
                                               @NotNull OCResolveContext context,
                                               @NotNull Project project) {
    EntityKind entityKind = getEntityKind(kind, symbol, context);
    // The rule is read from the project's current code style on each call. Nothing is cached here,
    // so a changed setting takes effect on the next call.
    return entityKind == null ? null : CodeStyle.getSettings(project).getCustomSettings(OCCodeStyleSettings.class).getNamingConventionRule(entityKind);
  }

  @Nullable
  static EntityKind getEntityKind(@NotNull OCSymbolKind kind, @NotNull OCSymbol symbol, @NotNull OCResolveContext context) {
    // The kind passed in decides the entity kind, not symbol.getKind(). The symbol itself is only
    // consulted for functions, to find their owner.
    switch (kind) {
      case MACRO: return EntityKind.MACRO;
      case NAMESPACE: return EntityKind.NAMESPACE;
      case STRUCT: return EntityKind.CLASS;
      case TYPEDEF: return EntityKind.TYPEDEF;
      case STRUCT_FIELD:
      // Struct fields and instance variables share the member-field rule.
      case INSTANCE_VARIABLE: return EntityKind.MEMBER_FIELD;
      case GLOBAL_VARIABLE:
      // A global variable's predeclaration falls under the same rule as the global variable
      // itself.
      case GLOBAL_VARIABLE_PREDECLARATION: return EntityKind.GLOBAL_VARIABLE;
      case LOCAL_VARIABLE: return EntityKind.LOCAL_VARIABLE;
      case FUNCTION_DECLARATION:
      case FUNCTION_PREDECLARATION:
        // A function whose owner resolves, in the given context, to a struct symbol gets the
        // member-function rule. A function whose owner is anything else, or does not resolve, gets
        // the global-function rule.
        return symbol instanceof OCFunctionSymbol && ((OCFunctionSymbol)symbol).getResolvedOwner(context) instanceof OCStructSymbol
               ? EntityKind.MEMBER_FUNCTION
               : EntityKind.GLOBAL_FUNCTION;
      // Every other symbol kind has no entity kind and so no rule.
      default: return null;
    }
  }
}
