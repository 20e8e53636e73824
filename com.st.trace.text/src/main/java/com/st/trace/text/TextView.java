/*
 * Hosts one TextViewer in a workbench view, filling the parent with zero margins and publishing
 * the viewer's selection provider to the view site. createPartControl fixes the order: layout
 * first, then the viewer and its layout data, then the selection provider, then the action map,
 * then the toolbar. The toolbar step reads the map, so getActions returns null until
 * createPartControl has run. Subclasses supply the viewer and may override the layout, the actions
 * or the toolbar contents.
 */
package com.st.trace.text;

import com.st.trace.text.actions.ClearAction;
import com.st.trace.text.actions.SaveToFileAction;
import com.st.trace.text.actions.ScrollLockAction;

import java.util.LinkedHashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.part.ViewPart;

public abstract class TextView extends ViewPart {

    public static final String  KEY_ACTION_CLEAR        = "Clear";         //$NON-NLS-1$
    public static final String  KEY_ACTION_SCROLLLOCK   = "ScrollLock";    //$NON-NLS-1$
    public static final String  KEY_ACTION_SAVETOFILE   = "SaveToFile";    //$NON-NLS-1$

    private TextViewer          viewer;
    private LinkedHashMap<String, IAction> actions;

    public TextView() {
        super();
    }

    @Override
    public void createPartControl(final Composite parent) {

        // The layout must be set on the parent before the viewer is built, because
        // createLayoutData returns GridData, which only a GridLayout parent uses.
        Layout layout = createLayout();
        parent.setLayout(layout);

        // Create viewer
        viewer = createViewer(parent);

        // Create layout data
        GridData layoutData = createLayoutData();
        // Grabs spare space in both directions, so the single text widget fills the whole view.
        viewer.setLayoutData(layoutData);

        // Set the viewer as the selection provider
        getViewSite().setSelectionProvider(viewer.getSelectionProvider());

        // Create actions and initialize toolbars
        actions = createActions();
        // Runs only after the actions field is set, since contributeToToolbar reads it through
        // getActions.
        initToolbar();
    }

    protected GridData createLayoutData() {
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        return layoutData;
    }

    protected Layout createLayout() {
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        return layout;
    }

    @Override
    public void setFocus() {
        viewer.getText().setFocus();
    }

    protected abstract TextViewer createViewer(Composite parent);


    /**
     * A LinkedHashMap keeps insertion order, but the toolbar order comes from contributeToToolbar,
     * which looks each action up by key.
     */
    protected LinkedHashMap<String, IAction> createActions() {
        final LinkedHashMap<String, IAction> map = new LinkedHashMap<String, IAction>();

        // Clear button
        map.put(KEY_ACTION_CLEAR, new ClearAction(this));

        // Scroll lock button
        map.put(KEY_ACTION_SCROLLLOCK, new ScrollLockAction(this));

        // Save to file button
        map.put(KEY_ACTION_SAVETOFILE, new SaveToFileAction(this));

        return map;
    }

    private void initToolbar() {
        IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
        contributeToToolbar(manager);
        manager.update(true);
    }

    /**
     * Buttons appear as save, clear, scroll lock. An override of createActions that leaves a key
     * out just drops that button, because each lookup is null-checked.
     */
    protected void contributeToToolbar(IToolBarManager manager) {

        // Save to file button
        IAction action = getActions().get(KEY_ACTION_SAVETOFILE);
        if (action != null) {
            manager.add(action);
        }

        // Clear button
        action = getActions().get(KEY_ACTION_CLEAR);
        if (action != null) {
            manager.add(action);

        }

        // Scroll lock button
        action = getActions().get(KEY_ACTION_SCROLLLOCK);
        if (action != null) {
            manager.add(action);
        }
    }

    /**
     * Empties the widget text and the line/object maps, so line numbering starts again at 0.
     */
    public void clear() {
        viewer.reset();
    }

    public TextViewer getViewer() {
        return viewer;
    }

    public LinkedHashMap<String, IAction> getActions() {
        return actions;
    }

}
