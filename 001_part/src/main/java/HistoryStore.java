/*
 * Keeps a list of strings in memory, newest first and at most maxSize long, and saves it to an RMS
 * record store. Record 1 holds the entry count as decimal text, and records 2 onward hold the
 * entries in order. loadHistory replaces the list with the stored one. saveHistory rebuilds the
 * store from scratch.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class HistoryStore extends Vector
{
    private String storeName;
    private final int maxSize;

    public HistoryStore(int maxStored, String name)
    {
        storeName = name;
        maxSize = maxStored;
    }

    void loadHistory()
    {
        RecordStore store;
        removeAllElements();
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            try
            {
                if (store.getNumRecords() > 0)
                {
                    // Reads by fixed record ids, which works because saveHistory always writes
                    // into a newly created store.
                    int nEntries = Integer.valueOf(new String(store.getRecord(1))).intValue();
                    for (int i = 0; i < nEntries; i++)
                    {
                        addElement(new String(store.getRecord(2+i)));
                    }
                }
            }
            catch (Throwable e) { }
            store.closeRecordStore();
        }
        catch(Throwable e) { System.out.println("History.Load: "+e); }
    }

    void saveHistory()
    {
        RecordStore store;
        try
        {
            // Deleting first makes the new store number its records from 1 again. A failure, such
            // as no store existing yet, is ignored.
            try { RecordStore.deleteRecordStore(storeName); } catch (Throwable e) { }
            store = RecordStore.openRecordStore(storeName, true);
            try
            {
                String buf = String.valueOf(size());
                // The count is ASCII digits, so its character length equals its byte length.
                store.addRecord(buf.getBytes(), 0, buf.length());
                for (int i = 0; i < size(); i++)
                {
                    buf = (String)elementAt(i);
                    byte[] data = buf.getBytes();
                    store.addRecord(data, 0, data.length);
                }
            }
            catch (Throwable e) { System.out.println("History.Save1: "+e); }
            store.closeRecordStore();
        }
        catch(Throwable e) { System.out.println("History.Save2: "+e); }
    }

    void addEntry(String entry)
    {
        for(int i = 0; i < size(); i++)
        {
            if (entry.equals(elementAt(i)))
            {
                removeElementAt(i);
                // Steps back so the element shifted into slot i is also checked.
                i--;
            }
        }

        insertElementAt(entry, 0);

        while(size() > maxSize)
        {
            // Trims from the oldest end until the cap holds.
            removeElement(lastElement());
        }
    }

    void clearEntries()
    {
        removeAllElements();
    }

    void removeEntry(String entry)
    {
        for(int i = 0; i < size(); i++)
        {
            if (entry.equals(elementAt(i)))
            {
                removeElementAt(i);
                // Stops after the first match, so only one copy is removed.
                i = size();
            }
        }
    }

}
