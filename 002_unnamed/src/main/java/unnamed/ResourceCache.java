package unnamed;

import com.sk.jclient.Main;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * LRU cache of resources.
 */
public final class ResourceCache {

	private Hashtable entries;

	private Entry head;

	private Entry tail;

	private int usedSize;

	private int freeSize;

	private int largestEntry;

	/**
	 * Maximum capacity of the cache. -1 for no cap.
	 */
	public static int capacity = -1;

	public ResourceCache() {
        // A missing or unparseable setting keeps the previous value. capacity is static, so this
        // affects every instance.
        String size = Main.instance.getValue("res-cache-size");

        try{
            capacity = Integer.parseInt(size);
        }
        catch(Exception e){ }

		entries = new Hashtable();
		// clear needs entries to exist, and sets freeSize to capacity.
		clear();
	}

	/**
	 * Adds a newly loaded entry to the cache, possibly flushing entries to make
	 * way.
	 * 
	 * @param key
	 * @param resource
	 * @param size
	 */
	public final void put(String key, Object resource, int size) {
		// For an existing key, the new resource is dropped; the old one is neither replaced nor
		// moved to most-recently-used.
		if (entries.containsKey(key))
            return;

		Entry entry = new Entry();
		entry.key = key;
        entry.value = resource;
        entry.size = size;

        // An entry added while usedSize is 0 skips eviction, so a single entry larger than
        // capacity is still stored.
        if(usedSize == 0)
            head = entry;
        else {
            // Eviction runs only with a positive capacity. With -1, freeSize simply goes negative.
            if(capacity > 0)
                makeRoom(size);

            if(tail != null)
                tail.next = entry;
            else
                head = entry;
                
            entry.previous = tail;
        }

        tail = entry;
		entries.put(key, entry);
		
		usedSize += size;
		// freeSize may go negative when eviction could not free enough room.
		freeSize -= size;
		
		if(size > largestEntry)
			largestEntry = size;
	}

	/**
	 * Convenience method for storing Image instances.
	 * 
	 * @param key
	 * @param image
	 */
	public final void putImage(String key, Image image) {
		// Size is counted in pixels: a 32x16 image counts 512.
		put(key, image, image.getWidth() * image.getHeight());
	}

	/**
	 * Removes a cache entry.
	 * 
	 * @param entry
	 */
	private void unlink(Entry entry) {
		entries.remove(entry.key);
		usedSize -= entry.size;
		freeSize += entry.size;
		
        if(entry.previous != null)
            entry.previous.next = entry.next;
        else
            head = entry.next;
        
        if(entry.next != null)
            entry.next.previous = entry.previous;
        else
            tail = entry.previous;
    }

	/**
	 * Fetches a resource from the cache. Used resources are re-queued as the
	 * most-recently-used (mru) item in the list. The lru item is the head of
	 * the list.
	 * 
	 * @param key
	 * @return the cached resource, or null if there is none
	 */
	public final Object get(String key) {
        Entry entry = (Entry) entries.get(key);

        if(entry != null){
            // Detaches the entry in place without changing usedSize, then appends it at the tail
            // as most-recently-used.
            if(entry.previous != null)
                entry.previous.next = entry.next;
            else
                head = entry.next;

            if(entry.next != null)
                entry.next.previous = entry.previous;
            else
                tail = entry.previous;

            entry.previous = tail;
            entry.next = null;

            if(tail != null)
                tail.next = entry;

            tail = entry;

            if(head == null)
                head = entry;

            return entry.value;
        } else {
            return null;
        }
    }

	/**
	 * Removes lru items until there is room for entry, or none is left.
	 * 
	 * @param newSize
	 */
	private void makeRoom(int newSize) {
		// Evicts from the head, the least recently used end. The new entry is added even if
		// emptying the cache did not make room.
		while(newSize > freeSize && head != null)
		    unlink(head);

		System.gc();
	}

	/**
	 * Releases cache back to base state.
	 */
	public final void clear() {
		usedSize = 0;
		freeSize = capacity;
		largestEntry = 0;
		entries.clear();
		head = null;
		tail = null;
		System.gc();
	}

	/**
	 * Stores a value in the cache.
	 */
	private final static class Entry {

        /**
         * The resolved value.
         */
        public Object value;

        /**
         * The size counted against the cache capacity.
         */
        public int size;

        /**
         * Successor element node in the linked list.
         */
        public Entry next;

        /**
         * Preceding element node in the linked list.
         */
        public Entry previous;

        /**
         * The key the entry is stored under.
         */
        public String key;

		private Entry() {}

    }

}
