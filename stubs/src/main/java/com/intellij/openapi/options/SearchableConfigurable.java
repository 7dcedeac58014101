// Stand-in for the host platform's SearchableConfigurable: a settings page with an id.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

public interface SearchableConfigurable extends Configurable {
  @NotNull String getId();

  /** A searchable page that hands everything to another page. */
  class Delegate implements SearchableConfigurable {
    private final Configurable myConfigurable;

    public Delegate(@NotNull Configurable configurable) {
      myConfigurable = configurable;
    }

    @Override
    public @NotNull String getId() {
      return myConfigurable instanceof SearchableConfigurable ? ((SearchableConfigurable)myConfigurable).getId() : myConfigurable.getClass().getName();
    }

    @Override
    public String getDisplayName() {
      return myConfigurable.getDisplayName();
    }

    @Override
    public @org.jetbrains.annotations.Nullable String getHelpTopic() {
      return myConfigurable.getHelpTopic();
    }

    @Override
    public @org.jetbrains.annotations.Nullable javax.swing.JComponent createComponent() {
      return myConfigurable.createComponent();
    }

    @Override
    public boolean isModified() {
      return myConfigurable.isModified();
    }

    @Override
    public void apply() throws ConfigurationException {
      myConfigurable.apply();
    }

    @Override
    public void reset() {
      myConfigurable.reset();
    }

    @Override
    public void disposeUIResources() {
      myConfigurable.disposeUIResources();
    }
  }
}
