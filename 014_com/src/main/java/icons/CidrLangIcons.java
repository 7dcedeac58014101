/*
 * Exposes a fixed set of icons for code-assistance symbols, test frameworks, source file types and
 * gutter markers as public constants. Each constant is built during class initialization by
 * passing an SVG resource path to load. All of them are therefore resolved the first time any one
 * of them is used, and later reads return the same Icon objects.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class CidrLangIcons {
  /**
   * Asks the application-wide IconManager for the icon at an absolute resource path, using this
   * class to locate the resource. It is static so the field initializers below can call it while
   * the class is still being initialized.
   */
  private static Icon load(final String path) {
    return IconManager.getInstance().getIcon(path, CidrLangIcons.class);
  }

  /**
   * The resource name here begins with a lowercase letter, unlike the field; the path string, not
   * the field name, is what has to match the packaged file.
   */
  public static final Icon AssocFile = load("/icons/assocFile.svg");

  public static final Icon BoostTest = load("/icons/BoostTest.svg");

  public static final Icon CatchTest = load("/icons/CatchTest.svg");

  public static final Icon CodeAssistantClass = load("/icons/CodeAssistantClass.svg");

  public static final Icon CodeAssistantClassExtension = load("/icons/CodeAssistantClassExtension.svg");

  public static final Icon CodeAssistantEnum = load("/icons/CodeAssistantEnum.svg");

  public static final Icon CodeAssistantEnumConst = load("/icons/CodeAssistantEnumConst.svg");

  public static final Icon CodeAssistantEnumExtension = load("/icons/CodeAssistantEnumExtension.svg");

  public static final Icon CodeAssistantField = load("/icons/CodeAssistantField.svg");

  public static final Icon CodeAssistantFieldOptional = load("/icons/CodeAssistantFieldOptional.svg");

  public static final Icon CodeAssistantFunction = load("/icons/CodeAssistantFunction.svg");

  public static final Icon CodeAssistantFunctionAbstract = load("/icons/CodeAssistantFunctionAbstract.svg");

  public static final Icon CodeAssistantGlobal = load("/icons/CodeAssistantGlobal.svg");

  public static final Icon CodeAssistantLocal = load("/icons/CodeAssistantLocal.svg");

  public static final Icon CodeAssistantMacro = load("/icons/CodeAssistantMacro.svg");

  public static final Icon CodeAssistantMember = load("/icons/CodeAssistantMember.svg");

  public static final Icon CodeAssistantMemberAbstract = load("/icons/CodeAssistantMemberAbstract.svg");

  public static final Icon CodeAssistantMemberOptional = load("/icons/CodeAssistantMemberOptional.svg");

  public static final Icon CodeAssistantNamespace = load("/icons/CodeAssistantNamespace.svg");

  public static final Icon CodeAssistantOperator = load("/icons/CodeAssistantOperator.svg");

  public static final Icon CodeAssistantParameter = load("/icons/CodeAssistantParameter.svg");

  public static final Icon CodeAssistantProperty = load("/icons/CodeAssistantProperty.svg");

  public static final Icon CodeAssistantPropertyOptional = load("/icons/CodeAssistantPropertyOptional.svg");

  public static final Icon CodeAssistantProtocol = load("/icons/CodeAssistantProtocol.svg");

  public static final Icon CodeAssistantProtocolExtension = load("/icons/CodeAssistantProtocolExtension.svg");

  public static final Icon CodeAssistantStruct = load("/icons/CodeAssistantStruct.svg");

  public static final Icon CodeAssistantStructExtension = load("/icons/CodeAssistantStructExtension.svg");

  public static final Icon CodeAssistantType = load("/icons/CodeAssistantType.svg");

  public static final Icon CodeAssistantUnion = load("/icons/CodeAssistantUnion.svg");

  /**
   * The FileType_ constants follow the same pattern, with one icon for each file kind named in the
   * path.
   */
  public static final Icon FileType_asm = load("/icons/FileType_asm.svg");

  public static final Icon FileType_c = load("/icons/FileType_c.svg");

  public static final Icon FileType_cpp = load("/icons/FileType_cpp.svg");

  public static final Icon FileType_h = load("/icons/FileType_h.svg");

  public static final Icon FileType_m = load("/icons/FileType_m.svg");

  public static final Icon Framework = load("/icons/Framework.svg");

  public static final Icon GoogleTest = load("/icons/GoogleTest.svg");

  /**
   * The path is again lowercase at the start, differing from the field name.
   */
  public static final Icon GutterMultiArrows = load("/icons/gutterMultiArrows.svg");

}
