package com.st.trace.text.example;

import com.st.trace.text.SimpleStyleTextLabelProvider;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Each object is a line of the text file, shown as it is; lines containing "ERROR" are red.
 */
public class ExampleLabelProvider extends SimpleStyleTextLabelProvider {

    private static final TextStyle ERROR_STYLE = new TextStyle(null, new Color(255, 0, 0), null);

    @Override
    public String getText(Object element) {
        return String.valueOf(element);
    }

    @Override
    public String getTooltipText(Object element) {
        return getText(element);
    }

    @Override
    public TextStyle getSimpleStyle(Object obj) {
        return getText(obj).contains("ERROR") ? ERROR_STYLE : null;
    }
}
