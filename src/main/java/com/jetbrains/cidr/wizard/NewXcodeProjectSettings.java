/*
 * Application-level persistent settings for the new Xcode project wizard: the last chosen parent
 * folder plus a map of wizard values, saved to an XML element. getState writes an optional
 * lastUsedFolder element, then one boolean or string element per map entry. loadState clears
 * everything and rebuilds it from those elements. Non-boolean values are saved via toString and
 * come back as strings.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.text.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "XcodeNewProjectMetadata", storages = @Storage(value = "new_xcode_project.xml",
                                                             roamingType = RoamingType.DISABLED))
public class NewXcodeProjectSettings implements PersistentStateComponent<Element> {
  @NotNull
  public static NewXcodeProjectSettings getSettings() {
    return ApplicationManager.getApplication().getService(NewXcodeProjectSettings.class);
  }

  private String myLastUsedFolder;
  private Map<String, Object> myData = new HashMap<>();

  @Nullable
  public String getLastUsedFolder() {
    return myLastUsedFolder;
  }

  public void setLastUsedFolder(@Nullable String lastUsedFolder) {
    // nullize with trimming stores null for an empty or whitespace-only path, so "  " reads back
    // as null.
    myLastUsedFolder = StringUtil.nullize(lastUsedFolder, true);
  }

  public Map<String, Object> getData() {
    // Returns a copy, so callers editing the result leave the stored values unchanged.
    return new HashMap<>(myData);
  }

  public void setData(Map<String, Object> data) {
    myData = new HashMap<>(data);
  }

  @Override
  public Element getState() {
    final Element map = new Element("map");
    if (myLastUsedFolder != null) {
      final Element str = new Element("lastUsedFolder");
      str.setAttribute("path", myLastUsedFolder);
      map.addContent(str);
    }
    // Booleans go to "boolean" elements; any other value is written as its toString in a "string"
    // element, so an Integer 3 is reloaded as the String "3".
    for (String key : myData.keySet()) {
      final Object value = myData.get(key);
      if (value instanceof Boolean) {
        final Element bool = new Element("boolean");
        bool.setAttribute("key", key);
        bool.setAttribute("value", value.toString());
        map.addContent(bool);
      }
      else {
        final Element str = new Element("string");
        str.setAttribute("key", key);
        str.setAttribute("value", value.toString());
        map.addContent(str);
      }
    }
    return map;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Reset first so values missing from the saved element do not linger from an earlier state.
    myLastUsedFolder = null;
    myData.clear();

    final Element str = state.getChild("lastUsedFolder");
    if (str != null) {
      setLastUsedFolder(str.getAttributeValue("path"));
    }

    for (Object o : state.getChildren("boolean")) {
      if (o instanceof Element) {
        final Element bool = (Element)o;
        myData.put(bool.getAttributeValue("key"), Boolean.valueOf(bool.getAttributeValue("value")));
      }
    }

    // Strings are read after booleans, so a key stored under both kinds ends up holding the
    // string.
    for (Object o : state.getChildren("string")) {
      if (o instanceof Element) {
        final Element entry = (Element)o;
        myData.put(entry.getAttributeValue("key"), entry.getAttributeValue("value"));
      }
    }
  }
}
