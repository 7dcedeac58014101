/*
 * Holds a fixed set of icons as public constants, each created once through the platform
 * IconManager from an SVG path under /icons. The first access to any top-level constant
 * initializes the class and so loads all of them, while the constants in the nested FileTypes
 * class are built only when that class is first used. The fields are final, so callers only read
 * them.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrLangIcons {
  /**
   * Looks up a resource path through the shared IconManager, passing this class so the manager can
   * find the SVG among this class's resources; every constant here, including those in FileTypes,
   * is built through it.
   */
  @NotNull
  private static Icon load(@NotNull String path) {
    return IconManager.getInstance().getIcon(path, CidrLangIcons.class);
  }

  /**
   * These initializers run in declaration order during class initialization, and each calls load
   * once, so every reader of a field gets the same icon object.
   */
  @NotNull public static final Icon AssocFile = load("/icons/assocFile.svg");
  @NotNull public static final Icon CodeAssistantClass = load("/icons/codeAssistantClass.svg");
  @NotNull public static final Icon CodeAssistantClassExtension = load("/icons/codeAssistantClassExtension.svg");
  @NotNull public static final Icon CodeAssistantEnum = load("/icons/codeAssistantEnum.svg");
  @NotNull public static final Icon CodeAssistantEnumConst = load("/icons/codeAssistantEnumConst.svg");
  @NotNull public static final Icon CodeAssistantEnumExtension = load("/icons/codeAssistantEnumExtension.svg");
  @NotNull public static final Icon CodeAssistantField = load("/icons/codeAssistantField.svg");
  @NotNull public static final Icon CodeAssistantFieldOptional = load("/icons/codeAssistantFieldOptional.svg");
  @NotNull public static final Icon CodeAssistantFunction = load("/icons/codeAssistantFunction.svg");
  @NotNull public static final Icon CodeAssistantFunctionAbstract = load("/icons/codeAssistantFunctionAbstract.svg");
  @NotNull public static final Icon CodeAssistantGlobal = load("/icons/codeAssistantGlobal.svg");
  @NotNull public static final Icon CodeAssistantLocal = load("/icons/codeAssistantLocal.svg");
  @NotNull public static final Icon CodeAssistantMacro = load("/icons/codeAssistantMacro.svg");
  @NotNull public static final Icon CodeAssistantMember = load("/icons/codeAssistantMember.svg");
  @NotNull public static final Icon CodeAssistantMemberAbstract = load("/icons/codeAssistantMemberAbstract.svg");
  @NotNull public static final Icon CodeAssistantMemberOptional = load("/icons/codeAssistantMemberOptional.svg");
  @NotNull public static final Icon CodeAssistantNamespace = load("/icons/codeAssistantNamespace.svg");
  @NotNull public static final Icon CodeAssistantOperator = load("/icons/codeAssistantOperator.svg");
  @NotNull public static final Icon CodeAssistantParameter = load("/icons/codeAssistantParameter.svg");
  @NotNull public static final Icon CodeAssistantProperty = load("/icons/codeAssistantProperty.svg");
  @NotNull public static final Icon CodeAssistantPropertyOptional = load("/icons/codeAssistantPropertyOptional.svg");
  @NotNull public static final Icon CodeAssistantProtocol = load("/icons/codeAssistantProtocol.svg");
  @NotNull public static final Icon CodeAssistantProtocolExtension = load("/icons/codeAssistantProtocolExtension.svg");
  @NotNull public static final Icon CodeAssistantStruct = load("/icons/codeAssistantStruct.svg");
  @NotNull public static final Icon CodeAssistantStructExtension = load("/icons/codeAssistantStructExtension.svg");
  @NotNull public static final Icon CodeAssistantType = load("/icons/codeAssistantType.svg");
  @NotNull public static final Icon CodeAssistantUnion = load("/icons/codeAssistantUnion.svg");

  /**
   * A nested class has its own initialization, so these icons are loaded on first access to
   * FileTypes rather than with the outer constants; it can still call the enclosing class's
   * private load method.
   */
  public static final class FileTypes {
    @NotNull public static final Icon Asm = load("/icons/fileTypes/asm.svg");
    @NotNull public static final Icon C = load("/icons/fileTypes/c.svg");
    @NotNull public static final Icon Cpp = load("/icons/fileTypes/cpp.svg");
    @NotNull public static final Icon CU = load("/icons/fileTypes/cu.svg");
    @NotNull public static final Icon Cuh = load("/icons/fileTypes/cuh.svg");
    @NotNull public static final Icon H = load("/icons/fileTypes/h.svg");
    @NotNull public static final Icon M = load("/icons/fileTypes/m.svg");
  }
  /**
   * Though declared after FileTypes, these two stay outer-class fields and are created with the
   * other top-level constants.
   */
  @NotNull public static final Icon Framework = load("/icons/framework.svg");
  @NotNull public static final Icon GutterMultiArrows = load("/icons/gutterMultiArrows.svg");
}
