/*
 * Iterator over repository objects that also reports an int length.
 */
package com.st.trace.text;

import java.util.Iterator;

public interface IBufferedTextIterator extends Iterator<Object> {
	public int length();
}
