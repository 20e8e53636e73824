/*
 * Draws a vertical overview strip for a buffer of `maximum` lines and lets the user choose a
 * window of lines on it. Each paint lays out a 10-pixel up button, a down button and the fill
 * track between them, then scales line numbers onto that track to draw a ruler, green highlight
 * lines and the selected range as a thumb. Mouse handlers (the buttons, dragging the thumb, double
 * click) turn pixels back into a line range, store it through setValues and pass start and end to
 * the SWT.Selection listeners. Repaints go through a system Job that redraws on the display
 * thread, and line/pixel conversions use the track size from the last paint.
 */
package com.st.trace.text;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public class TextBufferCanvas extends Canvas implements PaintListener, MouseListener, MouseMoveListener, MouseTrackListener, ControlListener {
	
	/**
	 * Total line count that the fill track represents. At 0 only the cleared track is painted, and
	 * lineCountToPixelCount returns 0.
	 */
	private int maximum;

	/**
	 * Selected range as lines, with x the start line and y the end line, not a screen point.
	 */
	private Point selection;

	/**
	 * Line numbers from setHighlighted, kept by reference and turned into track offsets in
	 * highlightedPixels.
	 */
	private Collection<Integer> highlighted;

	private static final int UNDEF_VALUE = -1;

	/**
	 * Marks that no thumb drag is in progress; the offsets stored in mouseDownY can be negative,
	 * so the sentinel is a value no real offset takes.
	 */
	private static final int UNDEF_MOUSEDOWNY = Integer.MIN_VALUE;

	private final int rulerShortMark = 4;

	private final int rulerLongMark = 8;

	private final int marginWidth = 1;

	private final int marginTop = 0;

	private final int marginBottom = 0;

	/**
	 * Extra pixels above and below the thumb that still count as a press on it.
	 */
	private final int marginMouseDown = 5;

	private final int minRectHeight = 1;

	/**
	 * Rebuilt in every paint and hit-tested by the mouse handlers, so it and the other layout
	 * rectangles stay empty until the first paint.
	 */
	private final Rectangle upButtonRectangle;

	private boolean upButtonHighlighted;

	private final Rectangle downButtonRectangle;

	private boolean downButtonHighlighted;

	private final Rectangle fillRectangle;

	/**
	 * Thumb as last painted, already clipped to the track; mouse handlers use it for hit tests and
	 * for x and width.
	 */
	private final Rectangle selRectangle;

	/**
	 * Ruler labels keyed by canvas pixel y. They depend on the track height and on maximum, so
	 * rulerModified clears them when either changes.
	 */
	private final Map<Integer, String> rulerStringsCache;

	/**
	 * Preview of the dragged range, created when the thumb is pressed and moved by mouseMove.
	 * mouseUp turns its top and bottom into lines.
	 */
	private Rectangle dragRectangle;

	/**
	 * Size of the line window. The buttons step by it, and it sets the drag and double-click
	 * rectangles; it stays -1 until setDragSize is called.
	 */
	private int dragSize;

	/**
	 * Distance from the drag rectangle's top to the pointer, kept fixed while dragging.
	 */
	private int mouseDownY;

	/**
	 * Highlighted lines as pixel offsets from the track top; the set drops lines that land on the
	 * same pixel, so each pixel is drawn once.
	 */
	private final TreeSet<Integer> highlightedPixels;

	/**
	 * Schedules repaints from the mouse handlers and setters; run executes off the UI thread and
	 * hands the redraw to the display with syncExec.
	 */
	private final Job delayedRefreshJob = new Job("TextBufferCanvas delayed refresh") {

		@Override
		protected IStatus run(final IProgressMonitor monitor) {

			final Display display = PlatformUI.getWorkbench().getDisplay();

			if (display != null && !display.isDisposed()) {
				display.syncExec(new Runnable() {

					public void run() {
						// The canvas may be disposed between scheduling and running, and redrawing
						// a disposed widget throws.
						if (isDisposed()) {
							return;
						}
						refresh();
					}
				});
			}
			return Status.OK_STATUS;
		}
	};

	/**
	 * Adds double buffering to the style to avoid flicker, and registers the canvas as its own
	 * paint, mouse, hover and resize listener.
	 */
	public TextBufferCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);

		this.maximum = 0;

		this.mouseDownY = UNDEF_MOUSEDOWNY;

		this.selection = new Point(0, 0);

		this.upButtonRectangle = new Rectangle(0, 0, 0, 0);

		this.upButtonHighlighted = false;

		this.downButtonRectangle = new Rectangle(0, 0, 0, 0);

		this.downButtonHighlighted = false;

		this.fillRectangle = new Rectangle(0, 0, 0, 0);

		this.selRectangle = new Rectangle(0, 0, 0, 0);

		this.dragRectangle = null;

		this.dragSize = UNDEF_VALUE;

		this.highlighted = null;

		this.highlightedPixels = new TreeSet<Integer>();

		this.rulerStringsCache = new HashMap<Integer, String>();

		// A system job does not show in the progress views.
		delayedRefreshJob.setSystem(true);

		addPaintListener(this);

		addMouseListener(this);

		addMouseMoveListener(this);

		addMouseTrackListener(this);

		addControlListener(this);
	}

	/**
	 * Recomputes the layout from the client area, then draws the track, buttons, ruler,
	 * highlights, thumb and drag preview, in that order, and restores the GC settings it changed.
	 */
	public void paintControl(final PaintEvent e) {
		final Rectangle clientArea = getClientArea();
		final GC gc = e.gc;
		final Color fg = gc.getForeground();
		final Color bg = gc.getBackground();
		final int lw = gc.getLineWidth();
		final int al = gc.getAlpha();
		final int ls = gc.getLineStyle();

		// boundaries

		this.upButtonRectangle.x = clientArea.x + marginWidth;
		this.upButtonRectangle.y = clientArea.y + marginTop;
		this.upButtonRectangle.width = clientArea.width - 2 * marginWidth;
		this.upButtonRectangle.height = 10;

		this.downButtonRectangle.x = clientArea.x + marginWidth;
		this.downButtonRectangle.height = 10;
		this.downButtonRectangle.y = clientArea.y + clientArea.height - (marginBottom + this.downButtonRectangle.height);
		this.downButtonRectangle.width = clientArea.width - 2 * marginWidth;

		final int previousFillHeight = this.fillRectangle.height;
		this.fillRectangle.x = clientArea.x + marginWidth;
		this.fillRectangle.y = this.upButtonRectangle.y + this.upButtonRectangle.height;
		this.fillRectangle.width = clientArea.width - 2 * marginWidth;
		// The track ends one pixel above the down button. Example: client height 200 gives up
		// button 0..9, down button at 190, track y 10 and height (190-1)-10 = 179.
		this.fillRectangle.height = (this.downButtonRectangle.y - 1) - this.fillRectangle.y;
		// A resize is reported before this paint sets the new fill height.
		if (this.fillRectangle.height != previousFillHeight) {
			rulerModified();
		}

		// clear

		gc.setLineWidth(0);
		// Only the track is cleared here; the buttons are redrawn only when maximum is positive.
		gc.setBackground(getParent().getBackground());
		gc.fillRectangle(this.fillRectangle);

		if (maximum > 0) {

			// buttons

			paintUpDownButtons(gc);

			// ruler

			paintRuler(gc);

			// highlighted pixels

			paintHighlighted(gc);

			// selection area

			final int start = lineToCanvasPixel(this.selection.x);
			// Example: maximum 1000, track y 10 and height 179, selection 100..200 give pixels
			// 18+10 = 28 and 36+10 = 46, so an 18-pixel thumb.
			final int end = lineToCanvasPixel(this.selection.y);

			this.selRectangle.x = this.fillRectangle.x;
			this.selRectangle.y = start;
			this.selRectangle.width = this.fillRectangle.width;
			this.selRectangle.height = end - start;

			// The clipping keeps the thumb on the track, and the minimum height keeps an empty or
			// off-track range visible as a one-pixel line.
			if (this.selRectangle.y < this.fillRectangle.y) {
				this.selRectangle.height = this.selRectangle.height - (this.fillRectangle.y - this.selRectangle.y);
				this.selRectangle.y = this.fillRectangle.y;
			}
			if (this.selRectangle.y + this.selRectangle.height > (this.fillRectangle.y + this.fillRectangle.height)) {
				this.selRectangle.height = this.fillRectangle.y + this.fillRectangle.height - this.selRectangle.y;
			}
			if (this.selRectangle.height < this.minRectHeight) {
				this.selRectangle.height = this.minRectHeight;
			}

			paintThumb(gc, this.selRectangle, 255);

			// paint dragRectangle

			if (this.mouseDownY != UNDEF_MOUSEDOWNY) {
				// The clipping is done on a copy because mouseMove lets dragRectangle hang past
				// the track by up to half its height, and mouseUp needs those unclipped edges.
				final Rectangle drawnDragRectangle = new Rectangle(dragRectangle.x, dragRectangle.y, dragRectangle.width, dragRectangle.height);

				if (drawnDragRectangle.y < this.fillRectangle.y) {
					drawnDragRectangle.height = drawnDragRectangle.height - (this.fillRectangle.y - drawnDragRectangle.y);
					drawnDragRectangle.y = this.fillRectangle.y;
				}
				if (drawnDragRectangle.y + drawnDragRectangle.height > (this.fillRectangle.y + this.fillRectangle.height)) {
					drawnDragRectangle.height = this.fillRectangle.y + this.fillRectangle.height - drawnDragRectangle.y;
				}
				if (drawnDragRectangle.height < minRectHeight) {
					drawnDragRectangle.height = minRectHeight;
				}
				// Drawn at lower alpha over the full-strength selection thumb, so the old and the
				// new range both show while dragging.
				paintThumb(gc, drawnDragRectangle, 150);
			}

			// highlighted buttons

			highlightUpDownButtons(gc);
		}

		gc.setForeground(fg);
		gc.setBackground(bg);
		gc.setLineWidth(lw);
		gc.setAlpha(al);
		gc.setLineStyle(ls);
	}

	/**
	 * Fills each button with a gradient between white and the parent background and draws a black
	 * chevron in it, pointing down or up.
	 */
	private void paintUpDownButtons(final GC gc) {
		final Device device = gc.getDevice();
		final Color fg = gc.getForeground();
		final Color bg = gc.getBackground();
		final int lw = gc.getLineWidth();

		gc.setBackground(device.getSystemColor(SWT.COLOR_WHITE));
		gc.setForeground(getParent().getBackground());
		gc.fillGradientRectangle(downButtonRectangle.x, downButtonRectangle.y, downButtonRectangle.width, downButtonRectangle.height, true);

		gc.setBackground(getParent().getBackground());
		gc.setForeground(device.getSystemColor(SWT.COLOR_WHITE));
		gc.fillGradientRectangle(upButtonRectangle.x, upButtonRectangle.y, upButtonRectangle.width, upButtonRectangle.height, true);

		gc.setForeground(device.getSystemColor(SWT.COLOR_BLACK));
		gc.setLineWidth(2);

		// Midpoint rounded up for odd widths: a width of 21 gives 10+1 = 11. Each chevron arm runs
		// 4 pixels out and 4 pixels along from the tip.
		int downButtonMiddle = (downButtonRectangle.width / 2) + (downButtonRectangle.width % 2);
		gc.drawLine(downButtonRectangle.x + downButtonMiddle - 4, downButtonRectangle.y + downButtonRectangle.height - 5, downButtonRectangle.x + downButtonMiddle, downButtonRectangle.y + downButtonRectangle.height - 1);
		gc.drawLine(downButtonRectangle.x + downButtonMiddle, downButtonRectangle.y + downButtonRectangle.height - 1, downButtonRectangle.x + downButtonMiddle + 4, downButtonRectangle.y + downButtonRectangle.height - 5);

		int upButtonMiddle = (upButtonRectangle.width / 2) + (upButtonRectangle.width % 2);
		gc.drawLine(upButtonRectangle.x + upButtonMiddle - 4, upButtonRectangle.y + 5, upButtonRectangle.x + upButtonMiddle, upButtonRectangle.y + 1);
		gc.drawLine(upButtonRectangle.x + upButtonMiddle, upButtonRectangle.y + 1, upButtonRectangle.x + upButtonMiddle + 4, upButtonRectangle.y + 5);

		gc.setForeground(fg);
		gc.setBackground(bg);
		gc.setLineWidth(lw);
	}

	/**
	 * Puts a translucent blue gradient over whichever button the pointer is on, as set by
	 * mouseMove and cleared by mouseExit.
	 */
	private void highlightUpDownButtons(final GC gc) {
		final Device device = gc.getDevice();
		final Color fg = gc.getForeground();
		final Color bg = gc.getBackground();
		final int alpha = gc.getAlpha();

		if (downButtonHighlighted) {
			gc.setAlpha(100);
			gc.setBackground(device.getSystemColor(SWT.COLOR_BLUE));
			gc.setForeground(bg);
			gc.fillGradientRectangle(downButtonRectangle.x, downButtonRectangle.y, downButtonRectangle.width, downButtonRectangle.height, true);
		}
		if (upButtonHighlighted) {
			gc.setAlpha(100);
			gc.setForeground(device.getSystemColor(SWT.COLOR_BLUE));
			gc.setBackground(bg);
			gc.fillGradientRectangle(upButtonRectangle.x, upButtonRectangle.y, upButtonRectangle.width, upButtonRectangle.height, true);
		}
		gc.setForeground(fg);
		gc.setBackground(bg);
		gc.setAlpha(alpha);
	}

	/**
	 * Draws each stored offset as a green line across the track, placed from the track top of this
	 * paint.
	 */
	protected void paintHighlighted(final GC gc) {
		if (!highlightedPixels.isEmpty()) {
			int hpixel;
			final Device device = gc.getDevice();
			final Color fg = gc.getForeground();

			gc.setForeground(device.getSystemColor(SWT.COLOR_GREEN));
			int rightPixel = (this.fillRectangle.x + this.fillRectangle.width);

			for (Iterator<Integer> iter = highlightedPixels.iterator(); iter.hasNext();) {
				hpixel = iter.next();
				gc.drawLine(this.fillRectangle.x, hpixel + this.fillRectangle.y, rightPixel, hpixel + this.fillRectangle.y);
			}
			gc.setForeground(fg);
		}
	}

	protected void paintRuler(final GC gc) {
		final Device device = gc.getDevice();
		final Color fg = gc.getForeground();
		final int rightPixel = this.fillRectangle.x + (this.fillRectangle.width);
		final int topPixel = this.fillRectangle.y;
		final int bottomPixel = this.fillRectangle.y + this.fillRectangle.height;
		gc.setForeground(device.getSystemColor(SWT.COLOR_BLACK));

		gc.drawLine(rightPixel, this.fillRectangle.y, rightPixel, bottomPixel);

		int interval = 0;

		final Point initExt = gc.textExtent("0");
		// p10 is the number of digits of the track height minus one, so heights under 10 pixels
		// leave interval at 0 and only the end marks are drawn.
		int p10 = (int) Math.log10(this.fillRectangle.height);

		// The tick spacing comes from the fill height. A long, labelled mark is drawn on every
		// tenth tick, so fewer ticks, or none, are drawn when ten intervals are less than the
		// text height. With a 1000 px fill and 15 px text, ticks are 10 px apart, labels 100 px.
		if (p10 >= 2) {
			interval = this.fillRectangle.height / 100;
			if (interval * 10 < initExt.y) {
				p10 = 1;
			}
		}
		if (p10 == 1) {
			interval = this.fillRectangle.height / 10;
			if (interval * 10 < initExt.y) {
				interval = 0;
			}
		}

		if (interval > 0) {
			int n = 0;

			// Example: track y 10, height 179, 15-pixel text: the step of 1 is too small, so
			// interval is 17 and labels are drawn at y 10 and y 180.
			for (int y = topPixel; y <= bottomPixel; y += interval) {
				if ((n % 10) == 0) {
					gc.drawLine(rightPixel - rulerLongMark, y, rightPixel, y);
					String text = this.rulerStringsCache.get(y);
					if (text == null) {
						text = getRulerString(y);
						this.rulerStringsCache.put(y, text);
					}
					final Point p = gc.textExtent(text);

					// The first label hangs just under the top edge. A label whose next tick would
					// pass the bottom is drawn above the bottom edge, and the rest are centred on
					// their tick.
					if (n == 0) {
						gc.drawString(text, rightPixel - rulerLongMark - p.x - 1, topPixel - 2, true);
					} else if ((y + interval) > bottomPixel) {
						gc.drawString(text, rightPixel - rulerLongMark - p.x - 1, bottomPixel - p.y, true);
					} else {
						gc.drawString(text, rightPixel - rulerLongMark - p.x - 1, y - p.y / 2, true);
					}
				} else {
					gc.drawLine(rightPixel - rulerShortMark, y, rightPixel, y);
				}
				n++;
			}
		} else {
			// Too little height for ticks: only long marks at the two ends, without labels.
			gc.drawLine(rightPixel - rulerLongMark, topPixel, rightPixel, topPixel);
			gc.drawLine(rightPixel - rulerLongMark, bottomPixel, rightPixel, bottomPixel);
		}
		gc.setForeground(fg);
	}

	protected String getRulerString(final int pixel) {
		return "" + canvasPixelToLine(pixel);
	}

	/**
	 * Draws a range as edge lines at half the given alpha and two faint gradients that meet at a
	 * red mark. The mark sits half the drag size in pixels below the range top, or above its
	 * bottom when the range is pinned at the track top; it is kept on the track.
	 */
	protected void paintThumb(final GC gc, final Rectangle base, final int baseAlpha) {
		final int al = gc.getAlpha();
		final Color fg = gc.getForeground();
		final Color bg = gc.getBackground();

		final Device device = gc.getDevice();

		int mark = this.fillRectangle.y;

		final int pixelDragSize = lineCountToPixelCount(this.dragSize);

		if (base.y == this.fillRectangle.y) {
			// Example: dragSize 100 is 18 pixels on a 179-pixel track of 1000 lines, so a thumb at
			// y 28 gets its mark at 28+9 = 37.
			mark = base.y + base.height - pixelDragSize / 2 - (pixelDragSize % 2);
		} else {
			mark = base.y + pixelDragSize / 2 + (pixelDragSize % 2);
		}

		if (mark < this.fillRectangle.y) {
			mark = this.fillRectangle.y;
		}
		if (mark > (this.fillRectangle.y + this.fillRectangle.height)) {
			mark = this.fillRectangle.y + this.fillRectangle.height;
		}

		gc.setAlpha(baseAlpha / 2);
		gc.setForeground(device.getSystemColor(SWT.COLOR_BLUE));
		gc.drawLine(base.x, base.y, base.x + base.width, base.y);

		gc.setForeground(device.getSystemColor(SWT.COLOR_BLUE));
		gc.setBackground(device.getSystemColor(SWT.COLOR_WHITE));
		gc.setAlpha(baseAlpha / 6);
		// Both gradient heights are cut to zero when the mark lies outside the range.
		int aboveMarkHeight = mark - base.y;
		if (aboveMarkHeight < 0) {
			aboveMarkHeight = 0;
		}
		gc.fillGradientRectangle(base.x, base.y, base.width, aboveMarkHeight, true);

		gc.setBackground(device.getSystemColor(SWT.COLOR_BLUE));
		gc.setForeground(device.getSystemColor(SWT.COLOR_WHITE));
		gc.setAlpha(baseAlpha / 6);
		int belowMarkHeight = base.y + base.height - mark;
		if (belowMarkHeight < 0) {
			belowMarkHeight = 0;
		}
		gc.fillGradientRectangle(base.x, mark, base.width, belowMarkHeight, true);

		gc.setAlpha(baseAlpha / 2);
		gc.setForeground(device.getSystemColor(SWT.COLOR_BLUE));
		gc.drawLine(base.x, base.y + base.height, base.x + base.width, base.y + base.height);

		gc.setForeground(device.getSystemColor(SWT.COLOR_RED));
		gc.setAlpha(255);
		gc.drawLine(base.x + base.width - rulerLongMark, mark, base.x + base.width, mark);

		gc.setAlpha(al);
		gc.setForeground(fg);
		gc.setBackground(bg);
	}

	public void mouseDoubleClick(final MouseEvent e) {

		// double click only valid on the fill rectangle

		if ((e.y >= this.fillRectangle.y) && (e.y <= (this.fillRectangle.y + this.fillRectangle.height))) {
			final int pixelDragSize = lineCountToPixelCount(this.dragSize);
			final Rectangle dcRectangle = new Rectangle(this.selRectangle.x, e.y - pixelDragSize / 2, this.selRectangle.width, Math.max(pixelDragSize, minRectHeight));
			dcRectangle.y = Math.max(dcRectangle.y, this.fillRectangle.y - dcRectangle.height / 2);
			dcRectangle.y = Math.min(dcRectangle.y, (this.fillRectangle.y + this.fillRectangle.height) - dcRectangle.height / 2);
			final int selStart = canvasPixelToLine(dcRectangle.y);
			final int selEnd = canvasPixelToLine(dcRectangle.y + dcRectangle.height);

			setValues(this.maximum, selStart, selEnd);
			notifySelectionListeners();
		}
	}

	/**
	 * A press near the thumb starts a drag, and a press on a button moves the selection by
	 * dragSize lines. The thumb hit area spans the full client width and reaches marginMouseDown
	 * pixels past the thumb.
	 */
	public void mouseDown(final MouseEvent e) {

		final Rectangle enlargedSelRectangle = new Rectangle(0, this.selRectangle.y - marginMouseDown, getClientArea().width, this.selRectangle.height + 2 * marginMouseDown);

		if (enlargedSelRectangle.contains(e.x, e.y)) {
			if (this.selRectangle.y == this.fillRectangle.y) {
				final int pixelDragSize = lineCountToPixelCount(this.dragSize);
				// When the thumb is pinned at the track top, the offset is measured from its
				// bottom, so on the first move the drag rectangle lines up its bottom with the
				// thumb's bottom.
				this.mouseDownY = pixelDragSize - (this.selRectangle.y + this.selRectangle.height - e.y);
			} else {
				this.mouseDownY = e.y - this.selRectangle.y;
			}
			// The preview takes the pixel height of dragSize lines, not the height of the current
			// thumb.
			this.dragRectangle = new Rectangle(this.selRectangle.x, this.selRectangle.y, this.selRectangle.width, Math.max(lineCountToPixelCount(this.dragSize), minRectHeight));
		} else if (this.upButtonRectangle.contains(e.x, e.y)) {
			int newStart = this.selection.x - dragSize;
			int newEnd = this.selection.y - dragSize;
			if (newStart < 0) {
				newStart = 0;
			}
			if (newEnd > this.maximum) {
				newEnd = this.maximum;
			}
			// Keeps the window size: selection 30..130 with step 100 becomes -70..30, is clamped
			// to 0..30 and is widened to 0..100.
			if ((newEnd - newStart) != dragSize) {
				newEnd = newStart + dragSize;
			}
			setValues(this.maximum, newStart, newEnd);
			notifySelectionListeners();
		} else if (this.downButtonRectangle.contains(e.x, e.y)) {
			int newStart = this.selection.x + dragSize;
			int newEnd = this.selection.y + dragSize;
			if (newStart < 0) {
				newStart = 0;
			}
			if (newEnd > this.maximum) {
				newEnd = this.maximum;
			}
			// On the down side the end is kept and the start moves back: 950..1000 with maximum
			// 1000 becomes 1050..1100, then 1050..1000, then 900..1000.
			if ((newEnd - newStart) != dragSize) {
				newStart = newEnd - dragSize;
			}
			setValues(this.maximum, newStart, newEnd);
			notifySelectionListeners();
		}
	}

	/**
	 * Ends a thumb drag and turns the preview's top and bottom pixels into the new selection.
	 * Releases with no drag in progress do nothing.
	 */
	public void mouseUp(final MouseEvent e) {

		if (this.mouseDownY != UNDEF_MOUSEDOWNY) {
			this.mouseDownY = UNDEF_MOUSEDOWNY;

			final int selStart = canvasPixelToLine(this.dragRectangle.y);
			final int selEnd = canvasPixelToLine(this.dragRectangle.y + this.dragRectangle.height);

			setValues(this.maximum, selStart, selEnd);

			notifySelectionListeners();
		}
	}

	public void mouseMove(final MouseEvent e) {
		boolean wasUpButtonHighlighted = upButtonHighlighted;
		boolean wasDownButtonHighlighted = downButtonHighlighted;

		if (this.mouseDownY != UNDEF_MOUSEDOWNY) {
			// The pointer keeps its offset into the rectangle, which may pass each end of the
			// track by about half its height.
			this.dragRectangle.y = Math.max(e.y - this.mouseDownY, this.fillRectangle.y - this.dragRectangle.height / 2 - (this.dragRectangle.height % 2));
			this.dragRectangle.y = Math.min(this.dragRectangle.y, (this.fillRectangle.y + this.fillRectangle.height) - this.dragRectangle.height / 2);
			delayedRefresh();
		} else {
			this.upButtonHighlighted = this.upButtonRectangle.contains(e.x, e.y);
			this.downButtonHighlighted = this.downButtonRectangle.contains(e.x, e.y);
			// Without a drag, a repaint is only scheduled when the pointer enters or leaves a
			// button.
			if (wasUpButtonHighlighted != upButtonHighlighted || wasDownButtonHighlighted != downButtonHighlighted) {
				delayedRefresh();
			}
		}
	}

	public void mouseEnter(final MouseEvent e) {
	}

	/**
	 * Clears the hover state, since no move event arrives after the pointer has left.
	 */
	public void mouseExit(final MouseEvent e) {
		if (this.upButtonHighlighted || this.downButtonHighlighted) {
			this.upButtonHighlighted = false;
			this.downButtonHighlighted = false;
			delayedRefresh();
		}
	}

	public void mouseHover(final MouseEvent e) {
	}

	public void controlMoved(final ControlEvent e) {
	}

	/**
	 * Runs before the next paint sets the new track size, so paintControl repeats the work if the
	 * height changed.
	 */
	public void controlResized(final ControlEvent e) {
		rulerModified();
	}

	/**
	 * Highlight offsets and ruler labels both depend on the track height and on maximum, so both
	 * are rebuilt together.
	 */
	protected void rulerModified() {
		computeHighlights();
		clearRulerStringsCache();
	}

	protected void computeHighlights() {
		this.highlightedPixels.clear();

		if (this.highlighted != null) {
			int line;
			for (final Iterator<Integer> iter = this.highlighted.iterator(); iter.hasNext();) {
				line = iter.next();
				this.highlightedPixels.add(lineCountToPixelCount(line));
			}
		}
	}

	protected void clearRulerStringsCache() {
		this.rulerStringsCache.clear();
	}

	/**
	 * Each listener gets its own new Event, built here, in which only start and end are filled in.
	 */
	private void notifySelectionListeners() {
		final Listener[] listeners = getListeners(SWT.Selection);
		for (final Listener listener : listeners) {
			final Event event = new Event();
			event.start = selection.x;
			event.end = selection.y;
			listener.handleEvent(event);
		}
	}

	public int getMaximum() {
		return this.maximum;
	}

	/**
	 * Returns the live Point, so changing it changes what the next paint draws.
	 */
	public Point getSelection() {
		return this.selection;
	}

	public Rectangle getSelRectangle() {
		return this.selRectangle;
	}

	/**
	 * Does not repaint; the new size shows at the next paint.
	 */
	public void setDragSize(final int dragSize) {
		this.dragSize = dragSize;
	}

	/**
	 * Stores the range without clamping it to 0..maximum, and schedules a repaint. It does not
	 * notify listeners; the mouse handlers do that after calling it.
	 */
	public void setValues(final int maximum, final int selStart, final int selEnd) {
		if (this.maximum != maximum) {
			this.maximum = maximum;
			rulerModified();
		}
		this.selection.x = selStart;
		this.selection.y = selEnd;
		delayedRefresh();
	}

	/**
	 * With maximum 0 the next paint only clears the track.
	 */
	public void reset() {
		setValues(0, 0, 0);
	}

	/**
	 * Paints at once, so it must run on the display thread, as the delayed job arranges.
	 */
	public void refresh() {
		redraw();
		update();
	}

	public void delayedRefresh() {
		delayedRefreshJob.schedule(/* delay= */10);
	}

	/**
	 * Adds the track top, turning a line into a canvas y coordinate.
	 */
	public int lineToCanvasPixel(final int line) {
		return lineCountToPixelCount(line) + this.fillRectangle.y;
	}

	public int canvasPixelToLine(final int canvasPixel) {
		return pixelCountToLineCount(canvasPixel - this.fillRectangle.y);
	}

	/**
	 * Scales by track height over maximum, using long so large products do not overflow, and
	 * rounds an exact half down. Example: 100 lines on a 179-pixel track of 1000 give 17900, so 17
	 * remainder 900, which rounds up to 18.
	 */
	public int lineCountToPixelCount(final int line) {
		if (this.maximum > 0) {
			final long mult = (long) line * this.fillRectangle.height;
			final int rounded = ((mult % this.maximum) <= this.maximum / 2) ? 0 : 1;
			return (int) (mult / this.maximum + rounded);

		}
		return (0);
	}

	/**
	 * Inverse of lineCountToPixelCount with the same rounding. Negative pixels are converted by
	 * magnitude and negated, so -10 pixels with height 179 and maximum 1000 gives -56.
	 */
	public int pixelCountToLineCount(final int pixel) {
		// Before the first paint the height is 0, and dividing by it would throw.
		if (this.fillRectangle.height <= 0) {
			return (0);
		}
		int rounded = 0;
		if (pixel >= 0) {
			final long mult = (long) pixel * this.maximum;
			rounded = ((mult % this.fillRectangle.height) <= this.fillRectangle.height / 2) ? 0 : 1;
			return (int) (mult / this.fillRectangle.height + rounded);
		}
		final long mult = (long) (-pixel) * this.maximum;
		rounded = ((mult % this.fillRectangle.height) <= this.fillRectangle.height / 2) ? 0 : 1;
		return (int) -((mult / this.fillRectangle.height + rounded));
	}

	/**
	 * Offsets are taken from the collection now. Later changes to it show only after the next
	 * resize, height change or maximum change.
	 */
	public void setHighlighted(final Collection<Integer> highlighted) {
		this.highlighted = highlighted;
		computeHighlights();
		delayedRefresh();
	}

	public Collection<Integer> getHighlighted() {
		return this.highlighted;
	}

	public int getMarginWidth() {
		return this.marginWidth;
	}

	public int getMarginTop() {
		return this.marginTop;
	}

	public int getMarginBottom() {
		return this.marginBottom;
	}

	public int getDragSize() {
		return this.dragSize;
	}
}
