/*
 * Line-indexed store of displayed objects. It offers lookup by line and back, whole or ranged
 * reads and iterators, and add, whose boolean result LiveBufferedTextViewer uses to decide whether
 * an object counts. A commit follows each batch of adds.
 */
package com.st.trace.text;

import java.util.Collection;

public interface IPersistentRepository
{
	public abstract Object getObjectAtLine(int line);

	public abstract Integer getLineOfObject(Object object);

	public abstract Collection<Object> getObjects();

	public abstract IBufferedTextIterator getObjectsIterator();

	public abstract Collection<Object> getObjects(int start, int end);

	public abstract IBufferedTextIterator getObjectsIterator(int start, int end);

	public abstract boolean add(Object object);

	public abstract void commit();

	public abstract void clear();

	public abstract int size();
}
