/*
 * Displays a growing list of objects kept in an IPersistentRepository. The TextViewer holds at
 * most maxCount of them at a time, and a TextBufferCanvas beside it acts as a slider over the
 * whole repository. addAll appends and commits objects, then schedules a system Job; after
 * refreshDelay milliseconds the job loads the newest maxCount objects on the display thread.
 * Dragging the canvas fires a Selection event, and handleEvent loads the window that was picked.
 * selectAndRevealLine loads a window centred on a line when that line is not already shown. Sash
 * weights are stored in the subclass's dialog settings whenever the inner text viewer saves its
 * state.
 */
package com.st.trace.text;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public abstract class BufferedTextViewer implements Listener
{
	/**
	 * Milliseconds, passed to Job.schedule.
	 */
	public static final int DEFAULT_REFRESH_DELAY = 80;
	public static final int DEFAULT_MAX_COUNT = 20000;
	/**
	 * Relative widths of the text viewer and the canvas, so the text takes 924 of 1024 parts.
	 */
	public static final int[] DEFAULT_WEIGHTS = {924, 100};
	public static final String KEY_SETTING_SASHWEIGHTS = "SashFormWeights";
	
	
	// Members
	private final IPersistentRepository repository;
	/**
	 * Size of the window of objects loaded into the text viewer at once. It is also the canvas
	 * drag size.
	 */
	private int maxCount = DEFAULT_MAX_COUNT;
	
	// Text viewer components
	private final Composite composite;
	private final TextBufferCanvas tbCanvas;
	private final TextViewer textViewer;
	private final SashForm sashForm;
	
	// Refresh job
	private final Job refreshJob;
	private long refreshDelay;
	private boolean showCanvas;
	
	/**
	 * Calls refresh off the display thread. setSystem(true) keeps the job out of the progress UI.
	 */
	protected final class RefreshJob extends Job
	{
		public RefreshJob()
		{
			super("Refresh job");
			setSystem(true);
		}

		@Override protected IStatus run(IProgressMonitor monitor)
		{
			refresh();
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * getDialogSettings is called through restoreState before any subclass constructor body runs,
	 * so an override must not depend on subclass fields. restoreState comes last because it needs
	 * the sash form.
	 */
	public BufferedTextViewer(Composite parent, int style)
	{
		// Initializes repository
		repository = createRepository();
		
		// Initializes refresh job
		this.refreshDelay = DEFAULT_REFRESH_DELAY;
		this.refreshJob = new RefreshJob();
		
		// Create the main components
		this.composite = createComposite(parent, style);
		this.sashForm = createSashForm(composite, SWT.HORIZONTAL);
		
		// Creates the text viewer
		this.textViewer = createTextViewer(sashForm,SWT.NONE);
		textViewer.setScrollDelay(0);
		
		// Creates the canvas
		this.tbCanvas = createTextBufferCanvas(sashForm,SWT.BORDER);
		
		this.showCanvas = false;
		initWidgets();
		
		// Restore settings
		restoreState();
	}
	
	protected IPersistentRepository createRepository()
	{
		return new TreeMapPersistentRepository();
	}
	
	/**
	 * With no stored weights it falls back to DEFAULT_WEIGHTS. With no settings at all it keeps
	 * the weights set by initWidgets. Each stored string must parse as an int, for example "924",
	 * or parseInt throws.
	 */
	protected void restoreState()
	{
		final IDialogSettings settings = getDialogSettings();
		if(settings != null)
		{
			final String[] sweights = settings.getArray(KEY_SETTING_SASHWEIGHTS);
			if(sweights != null)
			{
				final int[] weights = new int[sweights.length];
				for(int i = 0; i < sweights.length; i++)
					weights[i] = Integer.parseInt(sweights[i]);
				sashForm.setWeights(weights);
			}
			else
				sashForm.setWeights(DEFAULT_WEIGHTS);
		}
	}
	
	/**
	 * Writes each weight as a decimal string, the format restoreState parses back.
	 */
	protected void saveState()
	{
		final IDialogSettings settings = getDialogSettings();
		if(settings != null)
		{
			final String[] sweights = new String[sashForm.getWeights().length];
			for(int i = 0; i < sashForm.getWeights().length; i++)
				sweights[i] = ""+sashForm.getWeights()[i];
			settings.put(KEY_SETTING_SASHWEIGHTS,sweights);
		}
	}

	protected Composite createComposite(Composite parent, int style)
	{
		final Composite comp = new Composite(parent,style);
		final GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		comp.setLayout(layout);
		return comp;
	}
	
	protected SashForm createSashForm(Composite parent, int style)
	{
		final SashForm sf = new SashForm(parent,style);
		final GridData layoutData = new GridData(SWT.FILL,SWT.FILL,true,true,1,1);
		sf.setLayoutData(layoutData);
		return sf;
	}

	/**
	 * The anonymous subclass routes settings lookup and saving to this viewer, so the sash weights
	 * are saved together with the text viewer's own state.
	 */
	protected TextViewer createTextViewer(Composite parent, int style)
	{
		return new TextViewer(parent,style)
		{
			@Override public IDialogSettings getDialogSettings()
			{
				return BufferedTextViewer.this.getDialogSettings();
			}
			
			@Override protected void saveState() {
				super.saveState();
				BufferedTextViewer.this.saveState();
			}
		};
	}
	
	protected TextBufferCanvas createTextBufferCanvas(Composite parent, int style)
	{
		return new TextBufferCanvas(parent,style);
	}

	protected void initWidgets()
	{
		// Matching the drag size to maxCount makes one slider span equal one loaded window.
		tbCanvas.setDragSize(maxCount);
		tbCanvas.addListener(SWT.Selection, this);
		sashForm.setWeights(DEFAULT_WEIGHTS);
	}

	// Methods
	public IPersistentRepository getRepository()
	{
		return repository;
	}
	
	public void setLayoutData(Object layoutData)
	{
		composite.setLayoutData(layoutData);
	}
	
	/**
	 * The display does not change here. The refresh job rebuilds it after refreshDelay, from one
	 * commit made after all the adds.
	 */
	public void addAll(final Collection<?> objects)
	{
		// Add all given objects to the repository
		for(final Object object : objects)
			repository.add(object);
		
		// Commit the changes in the repository
		repository.commit();
		
		// Delayed refresh
		delayedRefresh();
	}
	
	protected void delayedRefresh()
	{
		refreshJob.schedule(refreshDelay);
	}
	
	/**
	 * The size is read on the calling thread before syncExec. The window is [size-maxCount,
	 * size-1]: with size 25000 and maxCount 20000 that is objects 5000 to 24999, and the canvas
	 * gets (25000, 5000, 25000). With fewer than maxCount objects the start is negative, for
	 * example size 100 gives -19900.
	 */
	public void refresh()
	{
		// Get length of repository
		final int size = repository.size();
		
		// Refresh only if needed
		final StyledText stext = textViewer.getText();
		if(!stext.isDisposed())
		{
			// Redraw off of the text viewer
			// Refresh in display thread
			PlatformUI.getWorkbench().getDisplay().syncExec(
					new Runnable()
					{
						@Override public void run()
						{
							// Turning redraw off around reset and addAll avoids repainting as each
							// line is added.
							stext.setRedraw(false);
							textViewer.reset();
							final Collection<Object> subCollection = repository.getObjects(size-maxCount, size-1);
							textViewer.addAll(subCollection);
							tbCanvas.setValues(size,size-maxCount,size);
							stext.setRedraw(true);
						}
					}
			);
		}
	}
	
	/**
	 * The widgets are emptied before the repository is cleared.
	 */
	public void reset()
	{
		// Reset the main components
		textViewer.reset();
		tbCanvas.reset();
		
		// Then the repository
		repository.clear();
	}

	@Override public void handleEvent(Event event)
	{
		final int size = repository.size();
		
		final int tbStart = Math.max(event.start,0);
		final int tbEnd = Math.min(event.end,size);
		
		int tbFocus = event.start+(event.end-event.start)/2;
		tbFocus = Math.max(tbFocus,tbStart);
		tbFocus = Math.min(tbFocus,tbEnd);
		tbFocus -= tbStart;
		
		// Load data from repository
		final Collection<Object> subCollection = repository.getObjects(tbStart, tbEnd);
		
		// Set text in viewer
		textViewer.getText().setRedraw(false);
		textViewer.setScrollLock(true);
		textViewer.reset();
		textViewer.addAll(subCollection);
		textViewer.getText().setTopIndex(tbFocus);
		textViewer.setScrollLock(false);
		textViewer.getText().setRedraw(true);
	}
	
	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * This only changes the drag size. The loaded window keeps its old length until the next
	 * reload.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
		tbCanvas.setDragSize(maxCount);
	}

	public TextViewer getTextViewer()
	{
		return textViewer;
	}
	
	protected TextBufferCanvas getTbCanvas()
	{
		return tbCanvas;
	}

	public long getRefreshDelay() {
		return refreshDelay;
	}
	
	public void setRefreshDelay(long refreshDelay) {
		this.refreshDelay = refreshDelay;
	}
	
	abstract public IDialogSettings getDialogSettings();

	public void showCanvas(boolean show)
	{
		this.showCanvas = show;
		updateCanvasState();
	}
	
	/**
	 * The canvas is shown only when it was asked for and the repository holds more than one
	 * window. Example: a maximum of 30000 with maxCount 20000 shows it. Otherwise the text control
	 * fills the sash alone.
	 */
	public void updateCanvasState()
	{
		if(!sashForm.isDisposed())
		{
			if(this.showCanvas && tbCanvas.getMaximum() > this.maxCount)
				sashForm.setMaximizedControl(null);
			else
				sashForm.setMaximizedControl(textViewer.getText());
		}
	}
	
	public boolean selectAndRevealObject(Object obj, boolean reveal, boolean notify)
	{
		final Integer line = repository.getLineOfObject(obj);
		if(line != null)
			return selectAndRevealLine(line, reveal, notify);
		else
			return false;
	}
	
	public boolean selectAndRevealLine(final int line, boolean reveal, boolean notify)
	{
		// Get length of repository
		final int size = repository.size();
		
		// Check argument
		if(line > size || line < 0)
			return false;
		
		// Try to select from view
		if(getTextViewer().selectAndRevealLine(
				line-Math.max(tbCanvas.getSelection().x,0), reveal, notify))
			return true;
		
		// Indicate whether a line has been selected
		boolean returnVal = true;
		
		// Definition of begin index
		final int tbStart = Math.max(0, line-maxCount/2);
		// Near either end the window is shorter than maxCount.
		final int tbEnd = Math.min(size, line+maxCount/2);
		
		// Load data from repository
		final Collection<Object> subCollection = repository.getObjects(tbStart, tbEnd);
		
		// Set text in viewer
		textViewer.getText().setRedraw(false);
		textViewer.setScrollLock(true);
		textViewer.reset();
		textViewer.addAll(subCollection);
		
		// Update sliders
		tbCanvas.setValues(size,tbStart,tbEnd);
		
		// Move coordinates
		returnVal = getTextViewer().selectAndRevealLine(
				line-Math.max(tbCanvas.getSelection().x,0),	reveal, notify);
		
		// Release lock
		textViewer.setScrollLock(false);
		textViewer.getText().setRedraw(true);
		
		// Return value
		return returnVal;
	}
	
	/**
	 * Can be called from any thread. The change runs later on the display thread, and nothing
	 * happens if the display is already gone.
	 */
	public void showVerticalScrolls(final boolean show)
	{
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if(display != null && !display.isDisposed())
		{
			display.asyncExec(
					new Runnable()
					{

						@Override public void run()
						{
							showCanvas(show);
							getTextViewer().showVerticalBar(show);
						}
					}
			);
		}
	}
}
