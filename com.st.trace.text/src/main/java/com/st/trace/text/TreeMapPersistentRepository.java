/*
 * Numbers each added object with an increasing line counter and keeps a sorted line-to-object
 * TreeMap plus a reverse HashMap. The sorted map lets range queries and iterators return objects
 * in line order. Most methods synchronize on the instance, and getLock exposes that same monitor
 * so callers can hold it across several calls.
 */
package com.st.trace.text;

import java.util.Collection;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

public class TreeMapPersistentRepository implements IPersistentRepository {
    private final TreeMap<Integer, Object> fullBuffer;
    private final HashMap<Object, Integer> revFullBuffer;
    private int                            line;

    public TreeMapPersistentRepository() {
        this.fullBuffer = new TreeMap<Integer, Object>();
        this.revFullBuffer = new HashMap<Object, Integer>();
        this.line = 0;
    }

    @Override
    public synchronized Object getObjectAtLine(int line) {
        return fullBuffer.get(line);
    }

    @Override
    public synchronized Integer getLineOfObject(Object object) {
        return revFullBuffer.get(object);
    }

    @Override
    public Collection<Object> getObjects() {
        return fullBuffer.values();
    }

    @Override
    public synchronized Collection<Object> getObjects(int fromLine, int toLine) {
        NavigableMap<Integer, Object> scanMap = fullBuffer.subMap(fromLine, true, toLine, true);
        return scanMap.values();
    }

    @Override
    public IBufferedTextIterator getObjectsIterator() {
        // The iterator is given the size up front along with the values in line order.
        return new BufferedTextIterator(fullBuffer.values().iterator(), fullBuffer.size());
    }

    @Override
    public IBufferedTextIterator getObjectsIterator(int fromLine, int toLine) {
        Collection<Object> coll = getObjects(fromLine, toLine);
        return new BufferedTextIterator(coll.iterator(), coll.size());
    }

    @Override
    public synchronized boolean add(Object object) {
        // The counter only moves forward, so lines stay unique until clear. An object added twice
        // keeps both lines here, while the reverse map holds the newer one.
        fullBuffer.put(line, object);
        revFullBuffer.put(object, line);
        line++;
        return true;
    }

    @Override
    public synchronized void clear() {
        // The line counter starts again with the maps, so objects added after clear are numbered
        // from 0.
        fullBuffer.clear();
        revFullBuffer.clear();
        line = 0;
    }

    @Override
    public synchronized int size() {
        return fullBuffer.size();
    }

    /**
     * The monitor the synchronized methods already use, so external blocks synchronized on it
     * cannot interleave with them.
     */
    public Object getLock() {
        return this;
    }

    @Override
    public void commit() {
    }

}
