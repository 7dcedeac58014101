/*
 * Generic template-choice step. It lazily builds a XcodeTemplateTypeComponent whose supplier
 * groups templates into category wrappers per platform. The keys for stored list state come from
 * subclasses. Committing passes the selected template to setTemplate, and disposing stores the
 * component's state.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.Disposable;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.templates.XcodeTemplate;
import com.jetbrains.cidr.xcode.templates.XcodeTemplatesManager;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NewXcodeTypeStep<T extends XcodeTemplate<?>>
  extends NewXcodeStepAdapter {
  private XcodeTemplateTypeComponent<T> myComponent;

  public NewXcodeTypeStep(@NotNull Disposable parent) {
    super(parent);
  }

  @Override
  public JComponent getComponent() {
    // The component is built once, on first request; getPreferredFocusedComponent and _commit
    // assume that has already happened.
    if (myComponent == null) {
      myComponent = new XcodeTemplateTypeComponent<T>(() -> {
        final List<XcodeTemplateTypeComponent.CategoryWrapper> result = new ArrayList<>();
        final Map<String, List<T>> templates = getTemplates();
        final Map<XcodeTemplate.TemplatePlatform, Map<String, List<T>>> categorized = XcodeTemplatesManager.getCategorizedTemplates(templates);
        // Multiplatform templates get their own group, first, only when multiplatform is not
        // matched to every platform.
        if (!matchMultiplatformToAny()) {
          result.addAll(addCategories(AppCodeBundle.message("project.wizard.category.multiplatform"), categorized.get(XcodeTemplate.TemplatePlatform.Multiplatform.multiplatformInstance)));
        }
        final Set<ApplePlatform> processed = new THashSet<>();
        final List<ApplePlatform> platforms = new ArrayList<>(AppleSdkManager.getInstance().getPlatforms());
        // Sorting by display name puts the platform groups in alphabetical order.
        platforms.sort(Comparator.comparing(ApplePlatform::getDisplayName));

        for (ApplePlatform platform : platforms) {
          platform = platform.getBasePlatform();
          // Each platform is mapped to its base platform, and the set skips repeats, so SDK
          // platforms sharing a base yield a single group.
          if (!processed.add(platform)) continue;
          final ApplePlatform eachPlatform = platform;
          final Map<String, List<T>> tapTemplates = new HashMap<>();
          // Category lists from every template platform that matches are merged under their
          // category name, so one name used by two matching entries gets both lists concatenated.
          categorized.forEach((tap, templatesMap) -> {
            if (tap.matches(eachPlatform, matchMultiplatformToAny())) {
              categorized.get(tap).forEach((s, ts) -> tapTemplates.computeIfAbsent(s, it -> new ArrayList<>()).addAll(ts));
            }
          });
          result.addAll(addCategories(platform.getDisplayName(), tapTemplates));
        }
        // The Other group always comes last.
        result.addAll(addCategories(AppCodeBundle.message("project.wizard.category.other"), categorized.get(XcodeTemplate.TemplatePlatform.Other.otherInstance)));
        return result;
      }) {
        @Override
        @NotNull
        protected String getLeftStateKey() {
          return NewXcodeTypeStep.this.getLeftStateKey();
        }

        @Override
        @NotNull
        protected String getRightStateKey() {
          return NewXcodeTypeStep.this.getRightStateKey();
        }
      };
    }
    return myComponent;
  }

  protected abstract boolean matchMultiplatformToAny();

  @NotNull
  private List<XcodeTemplateTypeComponent.CategoryWrapper> addCategories(@NotNull String title, @Nullable Map<String, List<T>> templates) {
    // Null or empty input yields no wrappers, so a platform without templates gets no heading.
    if (templates == null || templates.isEmpty()) {
      return Collections.emptyList();
    } else {
      final List<String> categories = new ArrayList<>(templates.keySet());
      Collections.sort(categories);

      final List<XcodeTemplateTypeComponent.CategoryWrapper> result = new ArrayList<>();
      // The group header is flagged true and holds every template in the group, flattened. One
      // wrapper per category follows in name order, with an id of title.category, for example
      // "iOS.Application".
      result.add(new XcodeTemplateTypeComponent.CategoryWrapper(title, title, ContainerUtil.flatten(templates.values()), true));
      for (String categoryName : categories) {
        result.add(new XcodeTemplateTypeComponent.CategoryWrapper(categoryName, title + "." + categoryName,
                                                                  (List<XcodeTemplate<?>>)(List)templates.get(categoryName), false));
      }
      return result;
    }
  }

  protected abstract Map<String, List<T>> getTemplates();

  @NotNull
  protected abstract String getLeftStateKey();

  @NotNull
  protected abstract String getRightStateKey();

  @Override
  public boolean canFinish() {
    return true;
  }

  @Override
  public void dispose() {
    if (myComponent != null) {
      // State is stored before the component is dropped, so the selection survives to the next
      // wizard.
      myComponent.storeState();
      myComponent = null;
    }
    super.dispose();
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myComponent.getTemplatesComponent();
  }

  protected abstract void setTemplate(@NotNull T template);

  @Override
  public void _commit(boolean finishChosen) throws CommitStepException {
    final T selected = myComponent.getSelectedTemplate();
    // Without a selection the commit throws, and the wizard stays on this step.
    if (selected == null) {
      throw new CommitStepException(AppCodeBundle.message("project.wizard.please.select.template"));
    }
    // The template is handed over before the base commit runs.
    setTemplate(selected);
    super._commit(finishChosen);
  }
}
