/*
 * Application-wide persisted setting holding the Ruby SDK used for CocoaPods, stored in
 * cocoapods.xml without roaming. The SDK is written out as a child element. On load, that element
 * is read into a temporary SDK object only to get its name and type, and the live SDK with that
 * name is then looked up in the SDK table. Every change goes through setGemSdk, which fires the
 * SDK-changed event in CocoaPodsUtils.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkType;

@State(
  name="CocoaPodsSettings",
  storages= @Storage(value = "cocoapods.xml", roamingType = RoamingType.DISABLED)
)
public class CocoaPodsSettings implements PersistentStateComponent<Element> {
  public static final String GEM_SDK = "GemSDK";

  /**
   * volatile so that a write becomes visible to reads on other threads without locking.
   */
  private volatile @Nullable Sdk myGemSdk;

  public static @NotNull CocoaPodsSettings getInstance() {
    return ApplicationManager.getApplication().getService(CocoaPodsSettings.class);
  }

  @Nullable
  public Sdk getGemSdk() {
    return myGemSdk;
  }

  public void setGemSdk(@Nullable Sdk sdk) {
    // This is a reference comparison: setting the same instance again fires no event, but an
    // equal, distinct instance does.
    if (myGemSdk != sdk) {
      myGemSdk = sdk;
      CocoaPodsUtils.fireSDKChanged();
    }
  }

  @Override
  public @Nullable Element getState() {
    Element root = new Element("CocoaPodsSettings");
    // The field is read once so that the null check and the write use the same value even if
    // another thread changes it.
    Sdk sdk = myGemSdk;

    if (sdk != null) {
      Element sdkEelement = new Element(GEM_SDK);
      // Only a ProjectJdkImpl can write itself out; for any other Sdk class the child element is
      // added empty.
      if (sdk instanceof ProjectJdkImpl) {
        ((ProjectJdkImpl)sdk).writeExternal(sdkEelement);
      }

      root.addContent(sdkEelement);
    }
    return root;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Cleared first so that a missing or unusable entry leaves no SDK selected. If an SDK was set,
    // this also fires the change event.
    setGemSdk(null);

    Element sdkElement = state.getChild(GEM_SDK);
    if (sdkElement != null) {
      final ProjectJdkImpl sdk = new ProjectJdkImpl(null, null);
      sdk.readExternal(sdkElement);
      // Stored SDKs of any type other than Ruby are ignored.
      if (RubySdkType.getInstance().equals(sdk.getSdkType())) {
        // Resolves the name and type to the SDK registered in the table, so the temporary copy is
        // never kept. If no SDK by that name is registered, the setting stays null.
        Sdk realSdk = ProjectJdkTable.getInstance().findJdk(sdk.getName(), sdk.getSdkType().getName());
        setGemSdk(realSdk);
      }
    }
  }
}
