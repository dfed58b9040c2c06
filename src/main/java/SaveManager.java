/*
 * Saves and restores two MIDP record stores: PRMS_ROL holds the player, level index and story
 * counters, and PRMS_CFG holds the settings flags and volume. save serializes with buildRecord and
 * stores with writeRecord. load fetches with readRecord and decodes with parseRecord, which must
 * read fields in the order buildRecord writes them. Exceptions are printed and reported as false,
 * and saved records whether progress was stored or found.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{

    public static boolean saved;

    public static final void clearSave()
    {
        try
        {
            deleteStore("PRMS_ROL");
            saved = false;
        }
        catch (Exception e) { }
    }

    public static final void deleteStore(String name)
    {
        try
        {
            RecordStore store;
            // Opening without create throws when the store does not exist, and the catch turns
            // that into a silent return.
            if ((store = RecordStore.openRecordStore(name, false)) == null)
            {
                return;
            } else
            {
                // The store is closed first because RMS does not delete a store that is still
                // open.
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static byte[] buildRecord(String name, int index, ByteArrayOutputStream bos, DataOutputStream s)
        throws Exception
    {
        byte data[];
        if (name.equals("PRMS_ROL"))
        {
            Player.write(GameCanvas.player, s);
            s.writeByte(GameCanvas.levelIndex);
            s.writeInt(Story.counters.length);
            for (int i = 0; i < Story.counters.length; i++)
                s.writeShort(Story.counters[i]);

            data = bos.toByteArray();
        } else
        if (name.equals("PRMS_CFG"))
        {
            s.writeByte(Settings.flags);
            s.writeByte(SoundManager.volume);
            data = bos.toByteArray();
        } else
        {
            // An unknown name yields null, which makes writeRecord fail inside its try and save
            // return false.
            data = null;
        }
        return data;
    }

    private static boolean parseRecord(String name, int index, DataInputStream s)
        throws Exception
    {
        if (name.equals("PRMS_ROL"))
        {
            GameCanvas.player = Player.read(s);
            GameCanvas.levelIndex = s.readByte();
            int count = s.readInt();
            // The stored count must not exceed the length of Story.counters.
            for (int i = 0; i < count; i++)
                Story.counters[i] = s.readShort();

        } else
        if (name.equals("PRMS_CFG"))
        {
            // Stored flag bits are ORed in, so loading never clears a flag that is already set.
            Settings.flags |= s.readByte();
            SoundManager.volume = s.readByte();
        }
        return true;
    }

    public static final boolean save(String name, int index)
    {
        try
        {
            ByteArrayOutputStream bos;
            byte record[] = buildRecord(name, index, bos = new ByteArrayOutputStream(), new DataOutputStream(bos));
            if (!writeRecord(name, index, record))
                return false;
            bos.close();
            saved = true;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static final boolean load(String name, int index)
    {
        try
        {
            byte data[];
            // Records of one byte or less count as empty, which includes the one-byte padding
            // records added by writeRecord.
            if ((data = readRecord(name, index)) == null || data.length <= 1)
                return false;
            DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
            parseRecord(name, index, s);
            s.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    // pads the store with one-byte records until the index exists
    private static boolean writeRecord(String name, int index, byte data[])
    {
        RecordStore store = null;
        try
        {
            if ((store = RecordStore.openRecordStore(name, true)) == null)
                return false;
            // RMS record ids start at 1, so for index 1 on an empty store one padding record is
            // added and then overwritten; setRecord needs the id to exist already.
            while (store.getNumRecords() < index)
                store.addRecord(new byte[] {
                    0
                }, 0, 1);
            store.setRecord(index, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (store != null)
                    store.closeRecordStore();
            }
            catch (Exception e2) { }
        }
        return false;
    }

    private static byte[] readRecord(String name, int index)
    {
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)) == null)
                return null;
            // An index beyond the record count yields null rather than an exception.
            byte data[] = store.getNumRecords() < index ? null : store.getRecord(index);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static final void loadProgress()
    {
        // saved becomes true only if a progress record longer than one byte was read and parsed.
        saved = load("PRMS_ROL", 1);
    }

    public SaveManager()
    {
    }

}
