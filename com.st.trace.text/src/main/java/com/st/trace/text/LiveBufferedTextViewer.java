/*
 * Adds a live mode to BufferedTextViewer. Every object the repository accepts is also written into
 * a fixed-size circular array, and a separate job shows only those recent objects while the canvas
 * and vertical bar are hidden. The volatile flags livePaused and liveEnded are shared between the
 * caller and the job threads and decide whether live refreshes run. pause and end switch to the
 * base class's static view, which shows the newest maxCount objects and the scrollbars. After any
 * call to start, pause, resume or end, the static view is active whenever either flag is set. The
 * base refresh job is never scheduled by this class's addAll.
 */
package com.st.trace.text;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public abstract class LiveBufferedTextViewer extends BufferedTextViewer {
	public static final int DEFAULT_LIVE_REFRESH_DELAY = 80;
	public static final int DEFAULT_MAX_LIVE_OBJECTS = 250;
	
	// Live mode data
	private volatile Object[] liveObjects;
	private volatile int liveIndex;
	private volatile boolean livePaused;
	private volatile boolean liveEnded;
	
	// Live refresh job
	private final Job liveRefreshJob;
	private long liveRefreshDelay;
	
	protected final class LiveRefreshJob extends Job
	{
		public LiveRefreshJob()
		{
			super("Live refresh job");
			setSystem(true);
		}

		@Override protected IStatus run(IProgressMonitor monitor)
		{
			liveRefresh();
			return Status.OK_STATUS;
		}
	}

	public LiveBufferedTextViewer(Composite parent, int style)
	{
		this(parent, style, DEFAULT_MAX_LIVE_OBJECTS);
	}
	
	/**
	 * liveObjectsCount must be positive. With 0, the modulo in addAll throws ArithmeticException.
	 */
	public LiveBufferedTextViewer(Composite parent, int style, int liveObjectsCount)
	{
		super(parent, style);
		
		this.liveRefreshDelay = DEFAULT_LIVE_REFRESH_DELAY;
		
		this.liveObjects = new Object[liveObjectsCount];
		this.liveIndex = 0;
		this.livePaused = false;
		this.liveEnded = false;
		
		this.liveRefreshJob = new LiveRefreshJob();
	}
	
	protected boolean canLiveRefresh()
	{
		return !(livePaused || liveEnded);
	}
	
	protected void delayedLiveRefresh()
	{
		if(canLiveRefresh())
			this.liveRefreshJob.schedule(liveRefreshDelay);
	}
	
	/**
	 * The ring is copied on the job thread, and only the UI update goes through syncExec.
	 * canLiveRefresh is checked again inside because pause or end may arrive while the job waits.
	 */
	protected void liveRefresh()
	{
		if(canLiveRefresh())
		{
			// Get views
			final IPersistentRepository repository = getRepository();
			final TextViewer textViewer = getTextViewer();
			
			// Get length of repository
			final int rsize = repository.size();
			
			// Refresh only if needed
			final StyledText stext = textViewer.getText();
			if(!stext.isDisposed())
			{
				final int liveObjectsCount = liveObjects.length;
				final ArrayList<Object> liveObjectsList = new ArrayList<Object>(liveObjectsCount);
				Object obj;
				// Read once, so objects added during the copy cannot move its start.
				final int liveStart = liveIndex;
				
				// The slots are snapshots, so an object written during the copy may show up early
				// or be missed; the next refresh corrects the view.
				for(int i=0; i < liveObjectsCount; i++)
				{
					// Starting at liveStart reads oldest to newest, e.g. length 4 and liveIndex 6
					// read slots 2,3,0,1. Empty slots are skipped until the buffer fills.
					obj = liveObjects[(i+liveStart) % liveObjectsCount];
					if(obj != null)
						liveObjectsList.add(obj);
				}
					
				// Redraw off of the text viewer
				// Refresh in display thread
				PlatformUI.getWorkbench().getDisplay().syncExec(
						new Runnable()
						{
							@Override public void run()
							{
								if(canLiveRefresh())
								{
									stext.setRedraw(false);
									textViewer.reset();
									textViewer.addAll(liveObjectsList);
									// Example with rsize 1000 and 250 slots: the canvas is set to
									// (1000, 750, 1000).
									getTbCanvas().setValues(rsize, rsize-liveObjectsCount, rsize);
									stext.setRedraw(true);
								}
							}
						}
				);
			}
		}
	}
	
	/**
	 * Only objects accepted by repository.add enter the ring. liveIndex keeps counting and the
	 * modulo wraps the write position, so index 250 with 250 slots writes slot 0. At most one live
	 * refresh is scheduled per call.
	 */
	@Override
	public void addAll(Collection<?> objects) {
		// Get repository
		final IPersistentRepository repository = getRepository();
		final int liveObjectsCount = liveObjects.length;
		int circularIndex;
		
		// Add all given objects to the repository
		boolean doRefresh = false;
		for(final Object object : objects) {
			if(repository.add(object))
			{
				// Circular array write
				circularIndex = liveIndex % liveObjectsCount;
				liveObjects[circularIndex] = object;
				liveIndex++;
				
				// Set doRefresh if needed
				if(!doRefresh) doRefresh = true;
			}
		}

		// Commit the changes in the repository
		repository.commit();
		
		if(doRefresh)
			delayedLiveRefresh();
	}

	@Override protected void initWidgets() {
		super.initWidgets();
		
		showVerticalScrolls(false);
	}

	/**
	 * Emptying the ring keeps old objects from coming back in the next live refresh. The base
	 * reset runs last.
	 */
	@Override
	public void reset() {
		liveEnded = false;
		livePaused = false;
		liveIndex = 0;
		for(int i=0; i < liveObjects.length; i++)
			liveObjects[i] = null;
		
		// Hide the canvas and the vertical bar
		showVerticalScrolls(false);
		
		// Super (reset main components and repository)
		super.reset();
	}
	
	/**
	 * Clears the ended flag. A paused viewer stays static until resume.
	 */
	public void start()
	{
		liveEnded = false;
		if(!livePaused)
			activateLiveMode();
	}
	
	public void pause()
	{
		livePaused = true;
		activateStaticMode();
	}
	
	/**
	 * After end, resuming keeps the static view, since no new live data is expected.
	 */
	public void resume()
	{
		livePaused = false;
		if(liveEnded)
			activateStaticMode();
		else
			activateLiveMode();
	}
	
	/**
	 * When already paused, the static view is already showing, so only the flag changes.
	 */
	public void end()
	{
		liveEnded = true;
		if(!livePaused)
			activateStaticMode();
	}
	
	/**
	 * Calls liveRefresh directly, so the caller blocks until the display thread has drawn the
	 * ring.
	 */
	protected void activateLiveMode()
	{
		showVerticalScrolls(false);
		liveRefresh();
	}
	
	protected void activateStaticMode()
	{
		refresh();
		showVerticalScrolls(true);
	}

	protected Object[] getLiveObjects()
	{
		return liveObjects;
	}

	protected int getLiveIndex()
	{
		return liveIndex;
	}

	public boolean isLivePaused()
	{
		return livePaused;
	}

	public boolean isLiveEnded() {
		return liveEnded;
	}

	public long getLiveRefreshDelay() {
		return liveRefreshDelay;
	}

	public void setLiveRefreshDelay(long liveRefreshDelay) {
		this.liveRefreshDelay = liveRefreshDelay;
	}
}
