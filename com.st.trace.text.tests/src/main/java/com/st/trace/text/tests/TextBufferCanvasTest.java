/*
 * Tests the overview canvas on its own in a plain shell, 40 by 221 pixels with a drag size of 100
 * lines. paint sets maximum and window, then prints the canvas into an image, so both the
 * layout-dependent conversions and the drawn pixels can be checked. The start and end of every
 * Selection event are recorded in reported.
 */
package com.st.trace.text.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.trace.text.TextBufferCanvas;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A canvas 221 pixels high: buttons of 10 pixels at both ends leave a fill area of 200 pixels from
 * pixel 10.
 */
public class TextBufferCanvasTest extends WorkbenchTest {

    private Shell            shell;
    private TextBufferCanvas canvas;
    private List<Point>      reported;

    @Before
    public void open() {
        shell = new Shell(Display.getCurrent());
        canvas = new TextBufferCanvas(shell, SWT.NONE);
        canvas.setBounds(0, 0, 40, 221);
        canvas.setDragSize(100);
        reported = new ArrayList<Point>();
        canvas.addListener(SWT.Selection, event -> reported.add(new Point(event.start, event.end)));
        shell.open();
    }

    @After
    public void close() {
        shell.dispose();
    }

    /**
     * print draws the canvas into an off-screen image, whose pixel data is kept after the image is
     * disposed.
     */
    private ImageData paint(int maximum, int start, int end) {
        canvas.setValues(maximum, start, end);
        Point size = canvas.getSize();
        Image image = new Image(canvas.getDisplay(), size.x, size.y);
        GC gc = new GC(image);
        canvas.print(gc);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        return data;
    }

    /**
     * Looks in column 3, rows y-1 to y+1, for a clearly green pixel, allowing one pixel of
     * rounding either way.
     */
    private static boolean greenAround(ImageData data, int y) {
        for (int row = y - 1; row <= y + 1; row++) {
            RGB rgb = data.palette.getRGB(data.getPixel(3, row));
            if ((rgb.green > 200) && (rgb.red < 100) && (rgb.blue < 100)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a left-button event at x 20, the canvas middle, straight to its listeners.
     */
    private void mouse(int type, int y) {
        Event event = new Event();
        event.x = 20;
        event.y = y;
        event.button = 1;
        canvas.notifyListeners(type, event);
    }

    @Test
    public void convertsBetweenLinesAndPixelsRoundingHalfDown() {
        paint(1000, 0, 100);
        assertEquals(11, canvas.lineToCanvasPixel(7));
        assertEquals(12, canvas.lineToCanvasPixel(8));
        paint(1050, 0, 100);
        // With 1050 lines, 3 px are 15.75 lines, rounded to 16, and 2 px are exactly 10.5, rounded
        // down to 10; negative counts mirror this.
        assertEquals(16, canvas.pixelCountToLineCount(3));
        assertEquals(-16, canvas.pixelCountToLineCount(-3));
        assertEquals(10, canvas.pixelCountToLineCount(2));
        assertEquals(-10, canvas.pixelCountToLineCount(-2));
        assertEquals(16, canvas.canvasPixelToLine(13));
    }

    @Test
    public void buttonsMoveOneDragSizeInsideTheMaximum() {
        paint(1000, 30, 130);
        // y 5 is in the top button: moving 30..130 up by 100 would start at -70, so the window is
        // held at 0..100.
        mouse(SWT.MouseDown, 5);
        assertEquals(new Point(0, 100), canvas.getSelection());
        paint(1000, 880, 980);
        // y 215 is in the bottom button, pixels 211 to 220: 980..1080 would pass 1000, so the
        // window ends at 1000 and keeps its 100-line size.
        mouse(SWT.MouseDown, 215);
        assertEquals(new Point(900, 1000), canvas.getSelection());
        mouse(SWT.MouseDown, 215);
        assertEquals(new Point(900, 1000), canvas.getSelection());
        // A press that leaves the window unchanged still reports a Selection event.
        assertEquals(List.of(new Point(0, 100), new Point(900, 1000), new Point(900, 1000)), reported);
    }

    @Test
    public void dragAndDoubleClickReportTheirWindow() {
        paint(1000, 0, 100);
        mouse(SWT.MouseDown, 15);
        // Dragging 50 px moves 50 × 5 = 250 lines, and the whole drag reports one event, 250..350.
        mouse(SWT.MouseMove, 65);
        mouse(SWT.MouseUp, 65);
        assertEquals(List.of(new Point(250, 350)), reported);

        mouse(SWT.MouseDoubleClick, 110);
        assertEquals(new Point(450, 550), reported.get(1));
        mouse(SWT.MouseDoubleClick, 210);
        assertEquals(new Point(950, 1050), reported.get(2));
    }

    @Test
    public void paintsHighlightedLinesAtTheirPixel() {
        paint(1000, 0, 100);
        canvas.setHighlighted(List.of(500));
        ImageData data = paint(1000, 0, 100);
        assertTrue(greenAround(data, canvas.lineToCanvasPixel(500)));
        assertFalse(greenAround(data, canvas.lineToCanvasPixel(550)));

        canvas.setSize(40, 421);
        data = paint(1000, 0, 100);
        assertEquals(210, canvas.lineToCanvasPixel(500));
        assertTrue(greenAround(data, 210));
    }

    /**
     * Resizes the canvas, paints 1000 lines, and counts the dark pixels in column 37, near the
     * right edge, as ruler ticks.
     */
    private int ticks(int height) {
        canvas.setSize(40, height);
        ImageData data = paint(1000, 75, 75);
        int ticks = 0;
        for (int y = 0; y < height; y++) {
            RGB rgb = data.palette.getRGB(data.getPixel(37, y));
            if ((rgb.red < 100) && (rgb.green < 100) && (rgb.blue < 100)) {
                ticks++;
            }
        }
        return ticks;
    }

    @Test
    public void rulerLabelsStayAtLeastATextHeightApart() {
        // 120 px: labels on every tenth of 1 px ticks would overlap, so 11 ticks are 12 px apart
        assertEquals(11, ticks(141));
        // 2000 px: 101 ticks 20 px apart
        assertEquals(101, ticks(2021));
    }
}
