/*
 * Turns one TextStyle per object into a single StyleRange that covers the whole line from the
 * LineStyleEvent: it starts at lineOffset and runs for the length of lineText. When getSimpleStyle
 * returns null, the method returns a null array, so the line gets no styles.
 */
package com.st.trace.text;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

public abstract class SimpleStyleTextLabelProvider implements ITextLabelProvider
{
	public abstract TextStyle getSimpleStyle(Object obj);
	
	@Override public StyleRange[] getTextStyles(LineStyleEvent ev, Object obj)
	{
		StyleRange[] styles = null;
		final TextStyle simpleStyle = getSimpleStyle(obj);
		if(simpleStyle != null)
		{
			final StyleRange range = new StyleRange(simpleStyle);
			range.start = ev.lineOffset;
			range.length = ev.lineText.length();
			styles = new StyleRange[] { range };
		}
		return styles;
	}
}
