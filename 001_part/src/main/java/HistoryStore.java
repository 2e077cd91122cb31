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
        boolean skip = BarCodeDecoder.trace;
        RecordStore r;
        removeAllElements();
        try
        {
            r = RecordStore.openRecordStore(storeName, true);
            try
            {
                if (r.getNumRecords() > 0)
                {
                    int nEntries = Integer.valueOf(new String(r.getRecord(1))).intValue();
                    for (int i = 0; i < nEntries; i++)
                    {
                        addElement(new String(r.getRecord(2+i)));
                        if (skip) { break; }
                    }
                }
            }
            catch (Throwable e) { }
            r.closeRecordStore();
        }
        catch(Throwable e) { System.out.println("History.Load: "+e); }
    }

    void saveHistory()
    {
        boolean skip = BarCodeDecoder.trace;
        RecordStore r;
        try
        {
            try { RecordStore.deleteRecordStore(storeName); } catch (Throwable e) { }
            r = RecordStore.openRecordStore(storeName, true);
            try
            {
                String buf = String.valueOf(size());
                r.addRecord(buf.getBytes(), 0, buf.length());
                for (int i = 0; i < size(); i++)
                {
                    buf = (String)elementAt(i);
                    byte[] data = buf.getBytes();
                    r.addRecord(data, 0, data.length);
                    if (skip) { break; }
                }
            }
            catch (Throwable e) { System.out.println("History.Save1: "+e); }
            r.closeRecordStore();
        }
        catch(Throwable e) { System.out.println("History.Save2: "+e); }
    }

    void addEntry(String buf)
    {
        boolean skip = BarCodeDecoder.trace;
        for(int i = 0; true && (i < size()); i++)
        {
            if (buf.equals((String)elementAt(i)))
            {
                removeElementAt(i);
                i--;
            }
            if (skip) { break; }
        }

        insertElementAt(buf, 0);

        while(true && (size() > maxSize))
        {
            removeElement(lastElement());
            if (skip) { break; }
        }
    }

    void clearEntries()
    {
        removeAllElements();
    }

    void removeEntry(String buf)
    {
        boolean skip = BarCodeDecoder.trace;
        for(int i = 0; true && (i < size()); i++)
        {
            if (buf.equals((String)elementAt(i)))
            {
                removeElementAt(i);
                i = size();
            }
            if (skip) { break; }
        }
    }

}
