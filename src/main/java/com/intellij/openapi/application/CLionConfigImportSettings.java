/*
 * Moves and upgrades the C/C++ toolchain settings of an imported configuration. When the new
 * config has an other.xml but no cpp.toolchains.xml, the CPPToolchains component is cut out of
 * other.xml, rewritten into the version 2 layout and saved as its own file. After that, the
 * toolchains file is upgraded by filling in a missing toolSetKind on each toolchain. The public
 * static methods take and return XML text, so they work without touching disk, and read, parse and
 * write failures are caught and ignored.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.serialization.SerializationException;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionConfigImportSettings implements ConfigImportSettings {
  @Override
  public void importFinished(@NotNull Path newConfigPath) {
    File other = newConfigPath.resolve("options/other.xml").toFile();
    File toolchains = newConfigPath.resolve("options/cpp.toolchains.xml").toFile();
    // Migration runs only while the toolchains file is absent, so a config that already has one is
    // never overwritten.
    if (other.exists() && ! toolchains.exists()) {
      try {
        String text = FileUtil.loadFile(other, StandardCharsets.UTF_8);
        Pair<String, String> migrated = doMigrateToolchainSettingsFromOther(SystemInfo.isMac, text);
        if (migrated != null) {
          // other.xml is rewritten without the component first, then the extracted component is
          // written to the toolchains file.
          FileUtil.writeToFile(other, migrated.first);
          FileUtil.writeToFile(toolchains, migrated.second);
        }
      }
      catch (IOException e) {}
    }
    // This runs whether or not migration happened; if the toolchains file does not exist, the read
    // fails and the IOException is ignored.
    updateToolchainFile(toolchains);
  }

  /**
   * The file is written back only when the text-level update returns non-null, meaning it actually
   * changed something.
   */
  private static void updateToolchainFile(@NotNull File toolchains) {
    try {
      String text = FileUtil.loadFile(toolchains, StandardCharsets.UTF_8);
      String s = updateToolchainFile(text);
      if (s != null) {
        FileUtil.writeToFile(toolchains, s);
      }
    }
    catch (IOException e) {}
  }

  /**
   * Returns other.xml text without the component paired with a new application-rooted toolchains
   * document, or null when there is no CPPToolchains component or the text cannot be parsed. The
   * component is moved even when migrateToolchainsElement returns false, and in that case it is
   * moved unchanged.
   */
  @Nullable
  public static Pair<String, String> doMigrateToolchainSettingsFromOther(boolean isMac, String text) {
    try {
      Element other = JDOMUtil.load(text);
      Element toolchains = null;
      // Only the first CPPToolchains component is handled because of the break.
      for (Element eachComponent : (List<Element>)other.getChildren("component")) {
        if (!"CPPToolchains".equals(eachComponent.getAttributeValue("name"))) {
          continue;
        }

        migrateToolchainsElement(isMac, eachComponent);
        // The component must be detached before it is added to the new root, since a JDOM element
        // can have only one parent.
        other.removeContent(eachComponent);
        toolchains = new Element("application");
        toolchains.addContent(eachComponent);
        break;
      }
      return toolchains != null ? Pair.create(JDOMUtil.writeElement(other), JDOMUtil.writeElement(toolchains)) : null;
    }
    catch (JDOMException | IOException ignore) {}

    return null;
  }

  /**
   * Rewrites an old component in place and returns true. It returns false and leaves the element
   * untouched when the version is 2 or higher; a missing or non-numeric version counts as 0. It
   * also returns false when deserialization fails.
   */
  public static boolean migrateToolchainsElement(boolean isMac, Element eachComponent) {
    if (StringUtil.parseInt(eachComponent.getAttributeValue("version"), 0) >= 2) {
      return false;
    }

    ToolchainsSettingsBean bean;
    try {
      bean = XmlSerializer.deserialize(eachComponent, ToolchainsSettingsBean.class);
    }
    catch (SerializationException ignore) {
      return false;
    }

    // The old children are cleared only after the bean has been read, so a deserialization failure
    // leaves the element intact.
    eachComponent.removeContent();
    eachComponent.setAttribute("version", "2");
    Element toolchainsElement = new Element("toolchains");
    toolchainsElement.setAttribute("detectedVersion", Integer.toString(bean.detectedVersion));
    eachComponent.addContent(toolchainsElement);

    Element toolchainElement = new Element("toolchain");
    toolchainsElement.addContent(toolchainElement);
    // The old format describes a single toolchain, so it becomes one toolchain named Default.
    toolchainElement.setAttribute("name", "Default");
    if (bean.winEnvironment != null) {
      toolchainElement.setAttribute("toolSetKind", bean.winEnvironment);

      // Any other winEnvironment value keeps its toolSetKind but gets no toolSetPath.
      switch (bean.winEnvironment) {
        case "CYGWIN":
          if (bean.cygwinHomePath != null) {
            toolchainElement.setAttribute("toolSetPath", bean.cygwinHomePath);
          }
          break;
        case "MINGW":
          if (bean.minGWHomePath != null) {
            toolchainElement.setAttribute("toolSetPath", bean.minGWHomePath);
          }
          break;
        case "MSVC":
          if (bean.MSVCHomePath != null) {
            toolchainElement.setAttribute("toolSetPath", bean.MSVCHomePath);
          }
          break;
      }
    }

    // The value is inverted. When the attribute is absent, useBundledCMake defaults to true, so
    // useCustomCMake is written as "false".
    toolchainElement.setAttribute("useCustomCMake", Boolean.toString(!bean.useBundledCMake));
    if (bean.specifiedCMakeExecutablePath != null) {
      toolchainElement.setAttribute("customCMakePath", bean.specifiedCMakeExecutablePath);
    }

    // When both flags are absent the platform picks the debugger: isMac true gives BUNDLED_LLDB.
    // GDB wins if both flags are "true". If any flag is present but neither is "true", for example
    // useBundledGDB="false", the result is CUSTOM_GDB.
    if (bean.useBundledLLDB == null && bean.useBundledGDB == null) {
      toolchainElement.setAttribute("debuggerKind", isMac ? "BUNDLED_LLDB" : "BUNDLED_GDB");
    }
    else if ("true".equalsIgnoreCase(bean.useBundledGDB)) {
      toolchainElement.setAttribute("debuggerKind", "BUNDLED_GDB");
    }
    else if ("true".equalsIgnoreCase(bean.useBundledLLDB)) {
      toolchainElement.setAttribute("debuggerKind", "BUNDLED_LLDB");
    }
    else {
      toolchainElement.setAttribute("debuggerKind", "CUSTOM_GDB");
    }
    if (bean.specifiedGDBExecutablePath != null) {
      toolchainElement.setAttribute("customGDBPath", bean.specifiedGDBExecutablePath);
    }

    Element debuggersElement = new Element("debuggers");
    eachComponent.addContent(debuggersElement);
    // Each stored debugger path becomes a debugger element under debuggers, which sits beside
    // toolchains, not inside it.
    for (String eachDebugger : bean.debuggers) {
      Element eachElement = new Element("debugger");
      debuggersElement.addContent(eachElement);
      eachElement.setAttribute("path", eachDebugger);
    }

    return true;
  }

  /**
   * Returns the rewritten text only when a CPPToolchains component is found and updateToolchains
   * reports a change. It returns null otherwise, including on a parse failure.
   */
  public static String updateToolchainFile(String text) {
    try {
      Element root = JDOMUtil.load(text);
      boolean migrated = false;
      for (Element eachComponent : (List<Element>)root.getChildren("component")) {
        if ("CPPToolchains".equals(eachComponent.getAttributeValue("name"))) {
          migrated = updateToolchains(eachComponent);
          break;
        }
      }
      return migrated ? JDOMUtil.writeElement(root) : null;
    }
    catch (JDOMException | IOException ignore) { }

    return null;
  }

  /**
   * Returns true for any version below 4, even when there is no toolchains element, so the caller
   * still rewrites the text.
   */
  private static boolean updateToolchains(@NotNull Element eachComponent) {
    if (StringUtil.parseInt(eachComponent.getAttributeValue("version"), 0) >= 4) return false;

    Element toolchainsElement = eachComponent.getChild("toolchains");
    if (toolchainsElement != null) {
      for (Element toolchainElement : (List<Element>)toolchainsElement.getChildren("toolchain")) {
        migrateToolSetKind(toolchainElement);
      }
    }
    return true;
  }

  private static void migrateToolSetKind(@NotNull Element toolchainElement) {
    String toolSetKind = toolchainElement.getAttributeValue("toolSetKind");
    // An existing kind is kept. A missing one becomes SSH when a hostId is present and
    // SYSTEM_UNIX_TOOLSET otherwise.
    if (toolSetKind == null) {
      String hostId = toolchainElement.getAttributeValue("hostId");
      CPPToolSet.Kind kind = hostId != null ? CPPToolSet.Kind.SSH : CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET;
      toolchainElement.setAttribute("toolSetKind", kind.name());
    }
  }

  /**
   * XmlSerializer fills these public fields from the old-format component, and the initializers
   * act as defaults for options that are absent.
   */
  private static class ToolchainsSettingsBean {
    public int detectedVersion;
    public boolean useBundledCMake = true;
    @Nullable
    public String winEnvironment;
    @Nullable
    public String MSVCHomePath;
    @Nullable
    public String minGWHomePath;
    @Nullable
    public String cygwinHomePath;
    @Nullable
    public String specifiedCMakeExecutablePath;
    /**
     * These are strings, so an absent flag (null) can be told apart from "false" when choosing the
     * debugger kind.
     */
    public String useBundledLLDB;
    public String useBundledGDB;
    @Nullable
    public String specifiedGDBExecutablePath;
    public List<String> debuggers = new ArrayList<>();
  }
}
