/*
 * A two-pane chooser: a category list on the left and, on the right, the templates of the selected
 * category, with a description and icon area below them. Selecting a category calls a consumer
 * that swaps the template list's model; one model and its last selected index are cached per
 * category. Left and right arrow keys move focus between the two lists. storeState saves the panel
 * size and both selected store values, and the constructor restores them, deferring the selection
 * restore to a later event-queue turn. Selection updates run at once until a restore succeeds,
 * then go through a 200 ms one-shot timer.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.DimensionService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.Consumer;
import com.intellij.util.NotNullProducer;
import com.intellij.util.ui.TimerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.xcode.templates.XcodeTemplate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XcodeTemplateTypeComponent<T extends XcodeTemplate> extends JPanel {
  @NonNls private static final String DIMENSION_KEY = "NewXcodeProjectWizard";
  private final CategoriesComponent myCategoriesComponent;
  private final TemplatesComponent<T> myTemplatesComponent;

  public XcodeTemplateTypeComponent(@NotNull NotNullProducer<List<CategoryWrapper>> templateProvider) {
    setLayout(new BorderLayout());
    final Splitter splitter = new Splitter(false);
    splitter.setProportion(0.3F);
    myTemplatesComponent = new TemplatesComponent<>();
    // The templates component must be built first: the categories constructor already selects its
    // first row, which fires the consumer and calls selectCategory on myTemplatesComponent.
    myCategoriesComponent = new CategoriesComponent(templateProvider.produce(), category -> myTemplatesComponent.selectCategory(category));
    splitter.setFirstComponent(myCategoriesComponent);
    splitter.setSecondComponent(myTemplatesComponent);

    add(splitter, BorderLayout.CENTER);

    // Focus is requested only once focus settles, and the key action itself runs via invokeLater,
    // so the key event finishes before focus moves.
    myTemplatesComponent.addAction(KeyEvent.VK_LEFT, () -> IdeFocusManager.getGlobalInstance()
      .doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(myCategoriesComponent.getList(), true)));

    myCategoriesComponent.addAction(KeyEvent.VK_RIGHT, () -> IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance()
      .requestFocus(myTemplatesComponent.getList(), true)));

    restoreState();
  }

  /**
   * Either selected string is null when its list has no selection.
   */
  public void storeState() {
    DimensionService.getInstance().setSize(DIMENSION_KEY, getSize());

    PropertiesComponent properties = PropertiesComponent.getInstance();
    properties.setValue(getLeftStateKey(), myCategoriesComponent.getSelectedItemString());
    properties.setValue(getRightStateKey(), myTemplatesComponent.getSelectedItemString());
  }

  @NotNull
  protected abstract String getLeftStateKey();

  @NotNull
  protected abstract String getRightStateKey();

  private void restoreState() {
    Dimension d = DimensionService.getInstance().getSize(DIMENSION_KEY);
    // Falls back to 600x400 when no size has been stored under DIMENSION_KEY.
    setPreferredSize(d == null ? new Dimension(600, 400) : d);

    // Categories are restored before templates. The category selection fires the consumer at once,
    // because the timer is still off, so the template list already shows that category's templates
    // when its stored value is searched. With no stored values and at least two categories, index
    // 1 is selected, and then the first template.
    SwingUtilities.invokeLater(() -> {
      final PropertiesComponent properties = PropertiesComponent.getInstance();
      myCategoriesComponent.restoreSelection(properties.getValue(getLeftStateKey()), 1);
      myTemplatesComponent.restoreSelection(properties.getValue(getRightStateKey()), 0);
    });
  }

  @Nullable
  public T getSelectedTemplate() {
    return myTemplatesComponent.getSelectedTemplate();
  }

  /**
   * Returns the inner list, not the panel with the description area.
   */
  public JComponent getTemplatesComponent() {
    return myTemplatesComponent.getList();
  }

  /**
   * Base for both panes. Subclasses supply the list through buildList and react to selection in
   * actionPerformed, and their constructors must call _buildList before getList is used.
   */
  private static abstract class SomeComponent extends JPanel implements ActionListener {
    /**
     * Calls actionPerformed on this component. It is made non-repeating in the constructor, and
     * restart re-arms it, so a burst of selection changes within 200 ms results in one update.
     */
    final Timer myUpdateTimer = TimerUtil.createNamedTimer("Xcode template update", 200, this);
    private boolean myUpdateTimerEnabled = false;
    private MyList myList;

    private SomeComponent() {
      setLayout(new BorderLayout());
      myUpdateTimer.setRepeats(false);
    }

    /**
     * Selecting row 0 here runs the first update synchronously, since the timer is not enabled
     * yet.
     */
    protected void _buildList() {
      myList = buildList();
      myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      myList.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          if (myUpdateTimerEnabled) {
            myUpdateTimer.restart();
          } else {
            SomeComponent.this.actionPerformed(null);
          }
        }
      });
      if (myList.getModel().getSize() > 0) {
        myList.setSelectedIndex(0);
      }
    }

    /**
     * Binds the key with no modifiers, only while the list has focus. The action name is derived
     * from the key code, so binding the same key twice replaces the earlier runnable.
     */
    public void addAction(int key, final Runnable runnable) {
      final MyList list = getList();
      String key2 = "ACTION_" + key;
      //noinspection MagicConstant
      list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), key2);
      list.getActionMap().put(key2, new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          SwingUtilities.invokeLater(runnable);
        }
      });
    }

    public MyList getList() {
      return myList;
    }

    protected abstract MyList buildList();

    @Nullable
    public String getSelectedItemString() {
      CellWrapper value = getList().getSelectedValue();
      if (value != null) {
        return value.storeValue();
      }
      return null;
    }

    public void enableTimer() {
      myUpdateTimerEnabled = true;
    }

    /**
     * A non-null value selects the first row whose store value is equal. If no row matches,
     * nothing changes and the timer stays off. A null value selects defaultIndex only if the model
     * has more rows than that index. The timer is enabled after setSelectedIndex, so the selection
     * event that call raises is still handled immediately.
     */
    public void restoreSelection(@Nullable final String storeValue, final int defaultIndex) {
      final MyList list = getList();
      ListModel<CellWrapper> model = list.getModel();
      if (storeValue != null) {
        for (int i = 0; i < model.getSize(); i++) {
          final CellWrapper elementAt = model.getElementAt(i);
          if (storeValue.equals(elementAt.storeValue())) {
            list.setSelectedIndex(i);
            enableTimer();
            return;
          }
        }
      }
      else if (model.getSize() > defaultIndex) {
        list.setSelectedIndex(defaultIndex);
        enableTimer();
      }
    }
  }

  /**
   * The display string is what the list shows. The store value is what is persisted and matched on
   * restore. The separator flag switches the renderer to a bold header style.
   */
  public static abstract class CellWrapper {
    private final boolean mySeparator;
    @NotNull private final String myDisplayString;
    @NotNull private final String myStoreValue;

    public CellWrapper(@NotNull String displayString, @NotNull String storeValue, boolean separator) {
      myDisplayString = displayString;
      myStoreValue = storeValue;
      mySeparator = separator;
    }

    public boolean isSeparator() {
      return mySeparator;
    }

    @Nullable
    public Icon getIcon() {
      return null;
    }

    @NlsSafe
    @NotNull
    public String getDisplayString() {
      return myDisplayString;
    }

    @NotNull
    public String storeValue() {
      return myStoreValue;
    }
  }

  /**
   * isPlatform is passed as the separator flag, so platform categories render as headers.
   */
  public static class CategoryWrapper extends CellWrapper {
    @NotNull private final List<XcodeTemplate<?>> myTemplates;

    public CategoryWrapper(@NotNull String displayString, @NonNls @NotNull String storeValue, @NotNull List<XcodeTemplate<?>> templates,
                           boolean isPlatform) {
      super(displayString, storeValue, isPlatform);
      // Copies the given list before sorting it by display name, leaving the caller's list
      // unchanged.
      List<XcodeTemplate<?>> templates1 = new ArrayList<>(templates);
      templates1.sort(Comparator.comparing(XcodeTemplate::getDisplayName));
      myTemplates = templates1;
    }

    @NotNull
    public List<XcodeTemplate<?>> getTemplates() {
      return myTemplates;
    }
  }

  public static class TemplateWrapper extends CellWrapper {
    @NotNull private final XcodeTemplate<?> myTemplate;

    public TemplateWrapper(@NotNull XcodeTemplate<?> template) {
      // The display name doubles as the store value, so among templates with equal names,
      // restoreSelection picks the first.
      super(template.getDisplayName(), template.getDisplayName(), false);
      myTemplate = template;
    }

    @NotNull
    public XcodeTemplate<?> getTemplate() {
      return myTemplate;
    }

    @Override
    @Nullable
    public Icon getIcon() {
      return myTemplate.getIcon();
    }
  }

  private static final class CategoriesComponent extends SomeComponent {
    private final List<CategoryWrapper> myCategories;
    private final Consumer<CategoryWrapper> myConsumer;

    private CategoriesComponent(@NotNull List<CategoryWrapper> categories, @NotNull Consumer<CategoryWrapper> consumer) {
      // Both fields are set before _buildList: buildModel reads myCategories, and the initial
      // selection calls actionPerformed, which uses myConsumer.
      myConsumer = consumer;
      myCategories = categories;
      _buildList();
      add(new JBScrollPane(getList()));
    }

    @Override
    protected MyList buildList() {
      return new MyList(buildModel());
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      final Object value = getList().getSelectedValue();
      // The instanceof check also skips a null value when nothing is selected.
      if (value instanceof CategoryWrapper) {
        myConsumer.consume((CategoryWrapper)value);
      }
    }

    private ListModel<CellWrapper> buildModel() {
      final DefaultListModel<CellWrapper> listModel = new DefaultListModel<>();
      for (CategoryWrapper value : myCategories) {
        listModel.addElement(value);
      }
      return listModel;
    }
  }

  private static final class TemplatesComponent<T> extends SomeComponent {
    /**
     * Maps a category to its template model and the index last selected in it. No equals override
     * appears in these wrapper classes, so keys match by instance.
     */
    private final Map<Object, Pair<DefaultListModel<CellWrapper>, Integer>> myCache = new HashMap<>();
    private Object myCategory;
    private final JTextArea myTextPane;
    private final JBLabel myDetailsIconLabel;

    private TemplatesComponent() {
      setBorder(IdeBorderFactory.createBorder());
      // Starts with an empty model, so nothing is selected until a category is chosen.
      _buildList();
      JBScrollPane scrollPane = new JBScrollPane(getList());
      scrollPane.setBorder(null);
      add(scrollPane, BorderLayout.CENTER);
      final JPanel outer = new JPanel(new BorderLayout());
      outer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border()),
                                                         BorderFactory.createEmptyBorder(10, 10, 10, 10)));
      final JPanel panel = new JPanel(new BorderLayout());
      myTextPane = new JTextArea();
      myTextPane.setEditable(false);
      myTextPane.setWrapStyleWord(true);
      myTextPane.setLineWrap(true);
      myTextPane.setFocusable(false);
      myTextPane.setBackground(UIUtil.getPanelBackground());
      myTextPane.setFont(UIManager.getFont("Label.font"));

      myTextPane.setBorder(UIManager.getBorder("Label.border"));
      myTextPane.setMinimumSize(new Dimension(180, -1));
      panel.add(myTextPane, BorderLayout.CENTER);
      myDetailsIconLabel = new JBLabel();
      final JPanel iconPanel = new JPanel();
      iconPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 10));
      iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.Y_AXIS));
      iconPanel.add(myDetailsIconLabel);
      iconPanel.add(Box.createVerticalGlue());
      panel.add(iconPanel, BorderLayout.WEST);
      outer.add(panel, BorderLayout.CENTER);
      add(outer, BorderLayout.SOUTH);
    }

    @Override
    protected MyList buildList() {
      return new MyList(new DefaultListModel<>());
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // Only TemplateWrapper elements are ever added to this list's models. The value is null when
      // the list is empty or has no selection.
      TemplateWrapper value = (TemplateWrapper)getList().getSelectedValue();
      if (value != null) {
        XcodeTemplate<?> template = value.getTemplate();
        myTextPane.setText(StringUtil.notNullize(template.getDescription()));
        myDetailsIconLabel.setIcon(template.getIcon());
        revalidate();
        repaint();
        UIUtil.scrollListToVisibleIfNeeded(getList());
      }
    }

    /**
     * A cached category reuses its model and reselects the saved index. A new category gets a
     * fresh model, cached with index 0. In both cases the outgoing category's selection is saved
     * first.
     */
    public void selectCategory(CategoryWrapper aCategory) {
      final Pair<DefaultListModel<CellWrapper>, Integer> pair = myCache.get(aCategory);
      if (pair != null) {
        MyList list = getList();
        // Reselecting the category already shown keeps the current selection and cache unchanged.
        if (list.getModel() == pair.getFirst()) return;
        // Must run before setModel, because it reads the selected index of the model still being
        // shown.
        storeSelection();
        list.setModel(pair.getFirst());
        list.setSelectedIndex(pair.getSecond());
        myCategory = aCategory;
        return;
      }

      final DefaultListModel<CellWrapper> model = new DefaultListModel<>();
      for (XcodeTemplate<?> each : aCategory.getTemplates()) {
        model.addElement(new TemplateWrapper(each));
      }

      storeSelection();

      myCache.put(aCategory, Pair.create(model, 0));
      MyList list = getList();
      list.setModel(model);
      list.setSelectedIndex(0);
      myCategory = aCategory;
    }

    /**
     * Saves -1 when nothing is selected. It only overwrites an entry that already exists.
     */
    private void storeSelection() {
      if (myCategory != null) {
        final Pair<DefaultListModel<CellWrapper>, Integer> old = myCache.get(myCategory);
        if (old != null) {
          myCache.put(myCategory, Pair.create(old.getFirst(), getList().getSelectedIndex()));
        }
      }
    }

    @Nullable
    public T getSelectedTemplate() {
      final TemplateWrapper selected = (TemplateWrapper)getList().getSelectedValue();
      //noinspection unchecked
      return selected == null ? null : (T)selected.getTemplate();
    }
  }

  private static final class MyList extends JBList<CellWrapper> {
    private MyList(ListModel<CellWrapper> dataModel) {
      super(dataModel);
      setCellRenderer(new MyListCellRenderer());
      // A height of -1 sizes each row from its renderer, so header rows with wider borders can be
      // taller than plain rows.
      setFixedCellHeight(-1);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * One renderer component paints every row, so the two flags are set on each call for the row
     * about to be painted.
     */
    private static class MyListCellRenderer extends DefaultListCellRenderer {
      private boolean myDrawSeparatorBg;
      private boolean myDrawTopLine;

      @Override
      protected void paintComponent(Graphics g) {
        if (myDrawSeparatorBg) {
          UIUtil.drawHeader(g, 0, getWidth(), getHeight(), true, myDrawTopLine);
        }
        super.paintComponent(g);
      }

      @Override
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // Headers get a top line except on the first row.
        myDrawTopLine = index > 0;
        final CellWrapper wrapper = (CellWrapper)value;
        final boolean separator = wrapper.isSeparator();
        setIcon(wrapper.getIcon());
        final JComponent c = (JComponent)super.getListCellRendererComponent(list, wrapper.getDisplayString(), index, isSelected,
                                                                            cellHasFocus);
        // The icon is set again because the superclass clears it when the value passed is not an
        // Icon, and here it receives the display string.
        if (c instanceof JLabel) {
          ((JLabel) c).setIcon(wrapper.getIcon());
        }
        // Uses focused list colours regardless of the list's actual focus state.
        c.setForeground(UIUtil.getListForeground(isSelected, true));
        c.setBackground(UIUtil.getListBackground(isSelected, true));
        if (separator) {
          c.setFont(UIUtil.getListFont().deriveFont(Font.BOLD));
          c.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
          // paintComponent reads this flag and draws the header background before the text.
          myDrawSeparatorBg = true;
        }
        else {
          c.setFont(UIUtil.getListFont());
          c.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
          myDrawSeparatorBg = false;
        }
        return c;
      }
    }
  }
  
}
