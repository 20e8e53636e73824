package com.st.trace.text;

import java.util.Iterator;

/**
 * Walks the given iterator and reports the length it was made with.
 */
public class BufferedTextIterator implements IBufferedTextIterator {
	private final Iterator<Object> iterator;
	private final int length;

	public BufferedTextIterator(Iterator<Object> iterator, int length) {
		this.iterator = iterator;
		this.length = length;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public Object next() {
		return iterator.next();
	}

	@Override
	public int length() {
		return length;
	}
}
