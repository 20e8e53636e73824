/*
 * An Eclipse view that hosts one BufferedTextViewer, which a subclass creates, and makes it fill
 * the parent through a single-column grid with no margins. createPartControl runs its steps in a
 * fixed order: layout, viewer, selection provider, action map, toolbar, global actions. The
 * toolbar and the global-action hook both read the action map, so createActions must have run
 * before them. Subclasses can change the layout, layout data, actions, toolbar contents and global
 * actions. clear and setFocus forward to the viewer and fail with a NullPointerException if called
 * before createPartControl.
 */
package com.st.trace.text;

import com.st.trace.text.actions.BufferedClearAction;
import com.st.trace.text.actions.BufferedSaveToFileAction;

import java.util.LinkedHashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

public abstract class BufferedTextView extends ViewPart
{
	/**
	 * These keys look actions up in the map. If an override of createActions leaves a key out,
	 * contributeToToolbar simply skips that button.
	 */
	public static final String KEY_ACTION_CLEAR = "Clear";
	public static final String KEY_ACTION_SAVETOFILE = "SaveToFile";
	
	// View's widgets
	private BufferedTextViewer btViewer;
	
	// Actions
	private LinkedHashMap<String,IAction> actions;
	
	@Override public void createPartControl(final Composite parent)
	{
		// Setup main composite
		final Layout layout = createLayout();
		parent.setLayout(layout);
		
		// Setup text viewer
		btViewer = createViewer(parent);
		final GridData layoutData = createLayoutData();
		btViewer.setLayoutData(layoutData);
		
		// Show it in eclipse status bar
		getViewSite().setSelectionProvider(
				btViewer.getTextViewer().getSelectionProvider()
		);
		
		// Register actions
		actions = createActions();
		
		// Initialize toolbar
		initToolbar();

		// Initialize global actions
		registerGlobalActions(getViewSite().getActionBars());
	}
	
	/**
	 * Empty hook called last in createPartControl, so an override can already use getActions and
	 * the viewer.
	 */
	protected void registerGlobalActions(IActionBars actionBars) { }
	
	protected GridData createLayoutData()
	{
		final GridData layoutData = new GridData(SWT.FILL,SWT.FILL,true,true,1,1);
		return layoutData;
	}

	protected abstract BufferedTextViewer createViewer(Composite parent);

	protected Layout createLayout()
	{
		final GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		return layout;
	}
	
	@Override public void setFocus()
	{
		btViewer.getTextViewer().getText().setFocus();
	}
	
	protected LinkedHashMap<String,IAction> createActions()
	{
		final LinkedHashMap<String,IAction> map = new LinkedHashMap<String, IAction>();
		map.put(KEY_ACTION_CLEAR,new BufferedClearAction(this));
		map.put(KEY_ACTION_SAVETOFILE,new BufferedSaveToFileAction(this));
		return map;
	}
	
	private void initToolbar()
	{
		final IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
		contributeToToolbar(manager);
		// update(true) makes the manager rebuild its items so the buttons added above appear.
		manager.update(true);
	}

	/**
	 * The toolbar shows save first and then clear, whatever order the map holds them in.
	 */
	protected void contributeToToolbar(IToolBarManager manager)
	{
		final IAction saveToFileAction = getActions().get(KEY_ACTION_SAVETOFILE);
		if(saveToFileAction != null)
			manager.add(saveToFileAction);
		
		final IAction clearAction = getActions().get(KEY_ACTION_CLEAR);
		if(clearAction != null)
			manager.add(clearAction);
	}
	
	public void clear()
	{
		btViewer.reset();
	}

	public BufferedTextViewer getViewer()
	{
		return btViewer;
	}

	public LinkedHashMap<String,IAction> getActions() {
		return actions;
	}
}
