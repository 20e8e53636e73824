/*
 * Gives each object its line text, its tooltip text, and the style ranges for a line-style event.
 */
package com.st.trace.text;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;

public interface ITextLabelProvider
{
	public String getText(Object element);
	
	public String getTooltipText(Object element);
	
	public StyleRange[] getTextStyles(LineStyleEvent ev,Object element);
}
