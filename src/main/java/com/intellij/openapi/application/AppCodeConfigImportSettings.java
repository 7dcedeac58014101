/*
 * Rewrites the imported settings directory after a configuration import, so that color schemes and
 * keymaps use the identifiers the running build expects. importFinished reads the running
 * application's major and minor version and runs each migration only below its threshold. Each
 * migration lists one subdirectory, loads every matching file as text, applies literal string
 * replacements and writes the file back. Files that fail to load or save are skipped without
 * stopping the rest.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class AppCodeConfigImportSettings implements ConfigImportSettings {
  @Override
  public void importFinished(@NotNull final Path newConfigPath) {
    ApplicationInfoEx info = ApplicationInfoImpl.getShadowInstance();
    // Only major and minor are joined, so any further version component never affects which
    // migration runs.
    String version = info.getMajorVersion() + "." + info.getMinorVersion();
    if (StringUtil.compareVersionNumbers(version, "3.2") < 0) {
      updateColorSchemesFor_3_1(newConfigPath);
    }
    if (StringUtil.compareVersionNumbers(version, "3.3") < 0) {
      updateKeymapsFor_3_2(newConfigPath);
    }
  }

  private static void updateColorSchemesFor_3_1(@NotNull Path newConfigPath) {
    // listFiles returns null when the directory is missing or cannot be read, so both null and an
    // empty listing end the migration.
    File[] schemes = newConfigPath.resolve("colors").toFile().listFiles();
    if (schemes == null || schemes.length == 0) return;

    // Attribute names that get an "OC." prefix; each is matched only together with its surrounding
    // double quotes.
    Set<@NonNls String> colorKeys = ContainerUtil.newHashSet("PROTOCOL_REFERENCE", "CLASS_REFERENCE", "PROPERTY_ATTRIBUTE",
                                               "MESSAGE_ARGUMENT", "IVAR", "TYPEDEF", "NAMESPACE_LIKE",
                                               "STRUCT_LIKE", "OVERLOADED_OPERATOR", "TEMPLATE_VALUE",
                                               "TEMPLATE_TYPE", "ENUM_CONST", "LABEL", "MACRONAME",
                                               "MACRO_PARAMETER", "CONDITIONALLY_NOT_COMPILED");

    for (File each : schemes) {
      if (!FileUtilRt.extensionEquals(each.getName(), "icls")) continue;
      // An IOException from loading or writing is swallowed, and the loop moves on to the next
      // scheme file.
      try {
        @NonNls String text = FileUtil.loadFile(each);
        // A file with no quoted "IVAR" is treated as having none of these keys, and one that
        // already has "OC.IVAR" is treated as already migrated; this guard keeps a second import
        // from producing "OC.OC." names.
        if (!text.contains("\"IVAR\"") || text.contains("\"OC.IVAR\"")) continue;
        for (String eachSetting : colorKeys) {
          // Quoting makes the regex match the name literally, and including the double quotes
          // keeps, for example, "LABEL" from matching inside a longer name; "\"IVAR\"" becomes
          // "\"OC.IVAR\"".
          @NonNls String pattern = Pattern.quote("\"" + eachSetting + "\"");
          // quoteReplacement stops '$' and '\' in the replacement from being read as group
          // references.
          @NonNls String replacement = Matcher.quoteReplacement("\"OC." + eachSetting + "\"");
          text = text.replaceAll(pattern, replacement);
        }
        // The file is rewritten in place even when no name matched.
        FileUtil.writeToFile(each, text);
      }
      catch (IOException ignored) {
      }
    }
  }

  private static void updateKeymapsFor_3_2(@NotNull Path newConfigPath) {
    File[] keymaps = newConfigPath.resolve("keymaps").toFile().listFiles();
    if (keymaps == null || keymaps.length == 0) return;

    // Maps each old action id to its new id, grouped by refactoring, generation and navigation
    // actions.
    @NonNls Map<String, String> mapping = ContainerUtil.stringMap(
      //refactoring
      "OCIntroduceVariable", "CIDR.Lang.IntroduceVariable",
      "OCIntroduceConstant", "CIDR.Lang.IntroduceConstant",
      "OCIntroduceIvar", "CIDR.Lang.ObjC.IntroduceIvar",
      "OCIntroduceProperty", "CIDR.Lang.ObjC.IntroduceProperty",
      "OCIntroduceParameter", "CIDR.Lang.IntroduceParameter",
      "OCIntroduceDefine", "CIDR.Lang.IntroduceDefine",
      "OCIntroduceTypedef", "CIDR.Lang.IntroduceTypedef",
      "ExtractBlock", "CIDR.Lang.ObjC.ExtractBlock",
      "ExtractSubclass", "CIDR.Lang.ObjC.ExtractSubclass",
      "ExtractProtocol", "CIDR.Lang.ObjC.ExtractProtocol",
      "ExtractCategory", "CIDR.Lang.ObjC.ExtractCategory",
      "ConvertToMethod", "CIDR.Lang.ObjC.ConvertToMethod",
      "ConvertToFunction", "CIDR.Lang.ObjC.ConvertToFunction",
      "ConvertToBlock", "CIDR.Lang.ObjC.ConvertToBlock",
      "ConvertToProperty", "CIDR.Lang.ObjC.ConvertToProperty",
      "ConvertToIvar", "CIDR.Lang.ObjC.ConvertToIvar",
      "DeclareMembers", "CIDR.Lang.ObjC.DeclareMembers",
      "Synthesize", "CIDR.Lang.ObjC.Synthesize",
      //generation
      "GenerateTest", "CIDR.Lang.Cpp.GenerateTest",
      "GenerateTestFixture", "CIDR.Lang.Cpp.GenerateTestFixture",
      "GenerateFixtureSetUp", "CIDR.Lang.Cpp.GenerateFixtureSetUp",
      "GenerateFixtureTearDown", "CIDR.Lang.Cpp.GenerateFixtureTearDown",
      "GenerateConstructor", "CIDR.Lang.Cpp.GenerateConstructor",
      "GenerateDestructor", "CIDR.Lang.Cpp.GenerateDestructor",
      "GenerateGetter", "CIDR.Lang.Cpp.GenerateGetter",
      "GenerateSetter", "CIDR.Lang.Cpp.GenerateSetter",
      "GenerateGetterAndSetter", "CIDR.Lang.Cpp.GenerateGetterAndSetter",
      "GenerateInitWith", "CIDR.Lang.ObjC.GenerateInitWith",
      "GenerateEncode", "CIDR.Lang.ObjC.GenerateEncode",
      "GenerateCopy", "CIDR.Lang.ObjC.GenerateCopy",
      "GenerateIsEqualAndHash", "CIDR.Lang.ObjC.GenerateIsEqualAndHash",
      "GenerateDescription", "CIDR.Lang.ObjC.GenerateDescription",
      "GenerateSharedInstance", "CIDR.Lang.ObjC.GenerateSharedInstance",
      //navigation
      "ImportsHierarchy", "CIDR.Lang.ImportsHierarchy");

    for (File eachFile : keymaps) {
      // Only .xml files are treated as keymaps; other entries in the directory are left alone.
      if (!FileUtilRt.extensionEquals(eachFile.getName(), "xml")) continue;
      try {
        String text = FileUtil.loadFile(eachFile);
        for (Map.Entry<String, String> eachMapping : mapping.entrySet()) {
          // The match includes the opening `action id="` and the closing quote, so only whole ids
          // are replaced: `action id="GenerateTest"` does not match inside `action
          // id="GenerateTestFixture"`. Because no new id is also an old key, entry order does not
          // matter and running again changes nothing.
          @NonNls String pattern = Pattern.quote("action id=\"" + eachMapping.getKey() + "\"");
          @NonNls String replacement = Matcher.quoteReplacement("action id=\"" + eachMapping.getValue() + "\"");
          text = text.replaceAll(pattern, replacement);
        }
        // Written back even when no id matched; an IOException here or on load skips just this
        // file.
        FileUtil.writeToFile(eachFile, text);
      }
      catch (IOException ignored) {
      }
    }
  }
}
