/*
 * Wizard step where the user picks an Xcode file template, which is handed to a subclass through
 * setTemplate on commit. getComponent lazily creates an XcodeTemplateTypeComponent and gives it
 * one function. Called with null, that function lists platform header cells, each followed by its
 * template category cells, then a user template group. Called with a platform wrapper, it lists
 * that platform's individual templates, sorted. The component lives in one field that dispose
 * stores and clears; getPreferredFocusedComponent and _commit both read it, so getComponent must
 * have run before them.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Function;
import com.jetbrains.cidr.frameworks.ApplePlatform;
import com.jetbrains.cidr.frameworks.AppleSdkManager;
import com.jetbrains.cidr.project.XcodeTemplateTypeComponent;
import com.jetbrains.cidr.project.wizard.XcodeStepAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class XcodeFileTypeStep extends XcodeStepAdapter {
  /**
   * Keys handed to the component through getLeftStateKey and getRightStateKey below, one per side.
   */
  private static final String LEFT_STATE = "NewXcodeFile.Left";
  private static final String RIGHT_STATE = "NewXcodeFile.Right";
  protected static final Icon ICON = IconLoader.getIcon("/artwork/newfilewizard.png");

  /**
   * Null until the first getComponent call, and set back to null by dispose.
   */
  private XcodeTemplateTypeComponent<XcodeFileTemplate> myComponent;

  public XcodeFileTypeStep(Disposable parent) {
    super(parent);
  }

  public JComponent getComponent() {
    if (myComponent == null) {
      // The function maps a platform wrapper, or null, to the cells the component shows.
      myComponent = new XcodeTemplateTypeComponent<XcodeFileTemplate>(new Function<XcodeTemplateTypeComponent.ApplePlatformWrapper, List<XcodeTemplateTypeComponent.CellWrapper>>() {
        @Override
        public List<XcodeTemplateTypeComponent.CellWrapper> fun(XcodeTemplateTypeComponent.ApplePlatformWrapper platformWrapper) {
          final List<XcodeTemplateTypeComponent.CellWrapper> result = new ArrayList<XcodeTemplateTypeComponent.CellWrapper>();
          // Null builds the grouped listing: a header cell per platform, then one cell per
          // category that holds that category's file templates.
          if (platformWrapper == null) {
            List<ApplePlatform> platforms = AppleSdkManager.getInstance().getPlatforms();
            for (ApplePlatform p : platforms) {
              // iOS simulator platforms get no group of their own.
              if (p.isIOSSimulator()) continue;
              List<XcodeTemplateTypeComponent.CellWrapper> tmp = new ArrayList<XcodeTemplateTypeComponent.CellWrapper>();
              // Only header cells, here and for the user group, pass true as the third argument;
              // category cells leave it out.
              tmp.add(new XcodeTemplateTypeComponent.CellWrapper<XcodeTemplateTypeComponent.ApplePlatformWrapper>(new XcodeTemplateTypeComponent.ApplePlatformWrapper(p), p.getFamilyName(), true) {
                @Override
                @NotNull
                public String stringValue() {
                  return getValue().stringValue();
                }
              });
              // Category names are sorted so groups list alphabetically. Each category keeps only
              // its XcodeFileTemplate entries and is dropped when none remain. The cell key joins
              // family and category, so family F and category C give "F.C".
              Map<String,List> map = p.discoverFileTemplates();
              List<String> names = new ArrayList<String>(map.keySet());
              Collections.sort(names);
              for (String name : names) {
                List suitableTemplates = new ArrayList();
                List list = map.get(name);
                for (Object o : list) {
                  if (o instanceof XcodeFileTemplate) {
                    suitableTemplates.add(o);
                  }
                }
                if (suitableTemplates.size() > 0) {
                  tmp.add(new XcodeTemplateTypeComponent.CellWrapper<Pair<String, List>>(Pair.create(name, suitableTemplates), p.getFamilyName() + "." + name) {
                    @Override
                    @NotNull
                    public String stringValue() {
                      return getValue().first;
                    }
                  });
                }
              }
              // tmp always starts with the header, so a size of 1 means no category qualified and
              // the whole platform is left out.
              if (tmp.size() > 1) {
                result.addAll(tmp);
              }
            }
            // User-defined templates form one more group under a header that wraps a null
            // platform. The header is added only when the first qualifying category appears, so no
            // group is built when none qualify.
            List<XcodeTemplateTypeComponent.CellWrapper> tmp = new ArrayList<XcodeTemplateTypeComponent.CellWrapper>();
            Map<String,List> map = ApplePlatform.discoverUserDefinedFileTemplates();
            List<String> names = new ArrayList<String>(map.keySet());
            Collections.sort(names);
            for (String name : names) {
              List suitableTemplates = new ArrayList();
              List list = map.get(name);
              for (Object o : list) {
                if (o instanceof XcodeFileTemplate) {
                  suitableTemplates.add(o);
                }
              }
              if (suitableTemplates.size() > 0) {
                if (tmp.isEmpty()) {
                  tmp.add(new XcodeTemplateTypeComponent.CellWrapper<XcodeTemplateTypeComponent.ApplePlatformWrapper>(new XcodeTemplateTypeComponent.ApplePlatformWrapper(null), "User Templates", true) {
                    @Override
                    @NotNull
                    public String stringValue() {
                      return getValue().stringValue();
                    }
                  });
                }
                tmp.add(new XcodeTemplateTypeComponent.CellWrapper<Pair<String, List>>(Pair.create(name, suitableTemplates), "User File Templates." + name) {
                  @Override
                  @NotNull
                  public String stringValue() {
                    return getValue().first;
                  }
                });
              }
            }
            // Same rule as for platforms: a header with no categories is never added.
            if (tmp.size() > 1) {
              result.addAll(tmp);
            }
          } else {
            // A given wrapper flattens every category of its platform into one list. A null
            // platform inside the wrapper stands for the user group, whose templates all pass;
            // otherwise each template must report isSuitableForPlatform.
            List<XcodeFileTemplate> ft = new ArrayList<XcodeFileTemplate>();
            ApplePlatform platform = platformWrapper.getPlatform();
            Map<String,List> map = platform == null ? ApplePlatform.discoverUserDefinedFileTemplates() : platform.discoverFileTemplates();
            for (String name : map.keySet()) {
              List list = map.get(name);
              for (Object o : list) {
                if (o instanceof XcodeFileTemplate) {
                  if (platform == null ? true : ((XcodeFileTemplate)o).isSuitableForPlatform(platform)) { ft.add((XcodeFileTemplate)o); }
                }
              }
            }
            // Sorted by XcodeFileTemplate's natural ordering; each template becomes a cell showing
            // its display name and icon.
            Collections.sort(ft);
            for(final XcodeFileTemplate template : ft) {
              result.add(new XcodeTemplateTypeComponent.CellWrapper<XcodeTemplate>(template, template.getDisplayName()) {
                @Override
                @NotNull
                public String stringValue() {
                  return template.getDisplayName();
                }

                @Override
                public Icon getIcon() {
                  return template.getIcon();
                }
              });
            }
          }
          return result;
        }
      }) {

        @Override
        protected String getRightStateKey() {
          return RIGHT_STATE;
        }

        @Override
        protected String getLeftStateKey() {
          return LEFT_STATE;
        }
      };
    }
    return myComponent;
  }

  @Override
  public boolean canFinish() {
    // Returns true unconditionally, so the wizard may finish from this step.
    return true;
  }

  @Override
  public void dispose() {
    // storeState is called while the component still exists; after the field is cleared, a later
    // getComponent builds a new one.
    if (myComponent != null) {
      myComponent.storeState();
      myComponent = null;
    }
    super.dispose();
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    // Reads myComponent directly, so getComponent must already have created it.
    return myComponent.getRightComponent();
  }

  protected abstract void setTemplate(XcodeFileTemplate template);

  @Override
  public void _commit(boolean finishChosen) throws CommitStepException {
    // Passes the component's selected template to the subclass before the superclass commit runs.
    setTemplate(myComponent.getSelectedTemplate());
    super._commit(finishChosen);
  }

  public Icon getIcon() {
    return ICON;
  }
}
