/*
 * Declares the C/C++ and Objective-C inspection tools as static nested classes that carry only
 * metadata: a localized display name, a group name and a few flags, each read from a message
 * bundle by key. Abstract bases (Functions, DataFlowAnalysis, GeneralCpp) fix the group, and in
 * two of them the clangd flag, for their subclasses, so a concrete class usually adds just its
 * display-name key. DataFlowAnalysis also ties its subclasses to one main tool. UnusedValue is the
 * only class here with a user setting, bound to a checkbox by field name.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptRegularComponent;
import com.jetbrains.cidr.lang.CidrLangBundle;
import com.jetbrains.cidr.lang.OCInspectionsBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The outer class holds no state or methods of its own; its nested classes are static, so each can
 * be created without an OCInspections instance.
 */
public class OCInspections implements AnnotatorBasedInspectionToolIdMarker {

  /**
   * Gives the function-related C++ checks a shared group name, leaving each subclass to supply its
   * display name.
   */
  public static abstract class Functions extends OCInspection.Cpp {
    @Override
    public @Nls @NotNull String getGroupDisplayName() {
      return OCInspectionsBundle.message("inspection.functions.group.display.name");
    }
  }

  public static class HidingNonVirtualFunction extends Functions {
    @Override
    public @Nls @NotNull String getDisplayName() {
      return OCInspectionsBundle.message("inspection.hiding.non.virtual.function");
    }

    /**
     * Overrides the inherited clangd flag to true for this check alone; Functions itself does not
     * set it.
     */
    @Override
    public boolean worksWithClangd() {
      return true;
    }
  }

  /**
   * Every data flow check inherits the clangd flag, the main tool id and the group name from here,
   * so a new one only needs a getDisplayName override.
   */
  public static abstract class DataFlowAnalysis extends OCInspection.Cpp {
    @Override
    public boolean worksWithClangd() {
      return true;
    }

    // Every data flow inspection except the main one is reported under the OCDFAInspection tool.
    @Override
    public String getMainToolId() {
      // The test runs on the runtime class, so any subclass of OCDFAInspection also returns null,
      // while a check such as NullDereference gets the short name derived from
      // OCDFAInspection.class.
      if (this instanceof OCDFAInspection) {
        return null;
      } else {
        return OCInspectionUtil.getInspectionShortName(OCDFAInspection.class);
      }
    }

    /**
     * Redeclared abstract so that leaving out a display name is a compile error in each concrete
     * subclass, rather than a silent inherited default.
     */
    @Override
    @Nls
    @NotNull
    public abstract String getDisplayName();

    @Override
    @Nls
    @NotNull
    public String getGroupDisplayName() {
      return OCInspectionsBundle.message("inspection.dfa.group.display.name");
    }
  }

  /**
   * From here to LoopDoesntUseConditionVariableInspection, the concrete data flow checks differ
   * only in the bundle key of their display name; changing a key requires the matching entry in
   * OCInspectionsBundle.
   */
  public static class ConstantConditionsOC extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.constant.conditions");
    }
  }

  public static class NullDereference extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.null.dereference.display.name");
    }
  }

  public static class NotInitializedField extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.not.initialized.field.display.name");
    }
  }

  public static class UnreachableCode extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.unreachable.code.display.name");
    }
  }

  public static class UnreachableCallsOfFunction extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.unreachable.calls.display.name");
    }
  }

  public static class EndlessLoop extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.endless.loop.display.name");
    }

  }

  public static class InfiniteRecursion extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.infinite.recursion.display.name");
    }

  }

  public static class LocalValueEscapesScope extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.local.value.escapes.scope.display.name");
    }

  }

  public static class DanglingPointer extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.dangling.pointer.display.name");
    }
  }

  public static class MemoryLeak extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.memory.leak.display.name");
    }
  }

  public static class ConstantParameter extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.constant.parameter.display.name");
    }
  }

  public static class ConstantFunctionResult extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.constant.function.result.display.name");
    }
  }

  public static class ArrayIndexOutOfBounds extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.array.index.out.of.bounds.display.name");
    }
  }

  public static class UnusedLocalVariable extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.unused.local.variable.display.name");
    }
  }

  public static class UnusedParameter extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.unused.parameter.display.name");
    }
  }

  public static class UnusedValue extends DataFlowAnalysis {
    /**
     * Per-instance option, true by default; OptPane binds the checkbox by the string
     * "showUnusedInitializers", so renaming this field without that string detaches the setting.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean showUnusedInitializers = true;

    /**
     * Static, so one value is shared by every UnusedValue instance, unlike the per-instance option
     * above; it also starts as true.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization"})
    public static boolean sharedShowUnusedInitializers = true;

    @Override
    public @NotNull OptPane getOptionsPane() {
      // Builds a pane with a single checkbox whose label comes from the bundle and whose state is
      // the field named in its first argument.
      return OptPane.pane(
        OptPane.checkbox("showUnusedInitializers", OCInspectionsBundle.message("inspection.option.unused.variable.initializers"))
      );
    }

    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.unused.value.display.name");
    }
  }

  public static class LoopDoesntUseConditionVariableInspection extends DataFlowAnalysis {
    @Override
    @Nls
    @NotNull
    public String getDisplayName() {
      return OCInspectionsBundle.message("inspection.loop.condition.is.not.updated");
    }
  }

  /**
   * The group name for general C++ checks comes from CidrLangBundle, not OCInspectionsBundle like
   * the other groups in this file.
   */
  public static abstract class GeneralCpp extends OCInspection.Cpp {
    @Override
    public @Nls @NotNull String getGroupDisplayName() {
      return CidrLangBundle.message("inspection.general");
    }
  }

  // The strings annotator (OCStringsObjCAnnotator) reports missing localizations under this one.
  public static class StringLocalizationInspection extends OCInspection.ObjC {
    /**
     * Objective-C checks extend OCInspection.ObjC and override only the display name, so their
     * group and flags come from that base.
     */
    @Override
    public @Nls @NotNull String getDisplayName() {
      return OCInspectionsBundle.message("inspection.string.localization.display.name");
    }
  }

  // Reports the #import directives of an Objective-C file that nothing in it uses.
  public static class UnusedImportStatement extends OCInspection.ObjC {
    /**
     * Like the other Objective-C checks, this class sets only the display name; no options pane or
     * clangd flag is overridden here.
     */
    @Override
    public @Nls @NotNull String getDisplayName() {
      return OCInspectionsBundle.message("inspection.unused.import.statement.display.name");
    }
  }

  // The Xcode annotator helper (OCAppCodeAnnotatorHelper) reports instance variables that a @synthesize declares implicitly under this one.
  public static class ImplicitDeclarationOfIvar extends OCInspection.ObjC {
    /**
     * The display name is the only override, so any reporting logic for this check lives outside
     * this class.
     */
    @Override
    public @Nls @NotNull String getDisplayName() {
      return OCInspectionsBundle.message("inspection.implicit.declaration.of.ivar.display.name");
    }
  }

  // The Xcode annotator helper (OCAppCodeAnnotatorHelper) reports key-value coding keys that resolve to nothing under this one.
  public static class KeyValueCodingInspection extends OCInspection.ObjC {
    /**
     * Only the display name is defined here; the bundle key must exist in OCInspectionsBundle or
     * the message lookup fails for this tool.
     */
    @Override
    public @Nls @NotNull String getDisplayName() {
      return OCInspectionsBundle.message("inspection.key.value.coding.display.name");
    }
  }
}
