// Stand-in for the host platform's EnvironmentVariablesComponent: the environment variables field of a run configuration editor.
package com.intellij.execution.configuration;

import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentVariablesComponent extends JPanel {
  private Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvs = true;

  public @NotNull Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(@NotNull Map<String, String> envs) {
    myEnvs = new LinkedHashMap<>(envs);
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }

  /** Writes the variables under the element as {@code <envs><env name=".." value=".."/></envs>}. */
  public static void writeExternal(@NotNull org.jdom.Element element, @NotNull Map<String, String> envs) {
    org.jdom.Element envsElement = new org.jdom.Element("envs");
    envs.forEach((name, value) -> envsElement.addContent(new org.jdom.Element("env").setAttribute("name", name).setAttribute("value", value)));
    element.addContent(envsElement);
  }

  /** Reads the variables {@link #writeExternal} wrote into the map. */
  public static void readExternal(@NotNull org.jdom.Element element, @NotNull Map<String, String> envs) {
    org.jdom.Element envsElement = element.getChild("envs");
    if (envsElement == null) return;
    for (Object each : envsElement.getChildren("env")) {
      org.jdom.Element env = (org.jdom.Element)each;
      String name = env.getAttributeValue("name");
      if (name != null) envs.put(name, env.getAttributeValue("value", ""));
    }
  }

  private javax.swing.JComponent myAnchor;

  /** Lines the label column up with the anchor component. */
  public void setAnchor(@org.jetbrains.annotations.Nullable javax.swing.JComponent anchor) {
    myAnchor = anchor;
  }
}
