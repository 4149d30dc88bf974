/*
 * Static helpers shared by the game: a localized string table loaded lazily from a .lng resource,
 * byte blobs and images read from .pkg archives, a non-negative random source, and persistence
 * through MIDP record stores. getString and getStrings reload the table whenever language differs
 * from the last loaded value, so a language change takes effect on the next lookup. Settings are
 * two bytes in record 1 of the "setup" store, written by saveSettings and read back by
 * loadSettings, both through accessRecord.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources {

    /**
     * Each value here is an index into strings, turned into text by getStrings.
     */
    public static final short[] startMenuIds = {0, 1, 2, 3, 4, 5, 6};
    public static final short[] infoTitleIds = {8, 9, 10};
    public static final short[] infoPageIds = {12, 13, 14};
    public static final short[] gameOverIds = {29, 30, 31};
    public static final short[] pauseMenuIds = {1, 4, 3, 2, 30, 6};
    public static boolean soundEnabled = true;

    public static short[][] scripts = {
        {68},
        {68, 0, 2, 0, 2, 0, 2, 0, 99, 0},
        {77, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1},
        {92, 0},
        {93, 1},
        {94, 1, 1},
        {96, 99},
        {97, 0, 1, 1},
        {100, 99},
        {101, 1},
        {102, 99},
        {103, 99},
        {104, 99},
        {105, 99, 0, 1, 0, 99, 0, 1, 99, 0},
        {114, 99},
        {115, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0},
        {125, 0},
        {126, 0, 1},
        {128, 0},
        {129, 99, 1},
        {131, 0, 0},
        {133, 1, 0},
        {135, 99, 0, 99, 0, 99, 99, 1, 0},
        {143, 0, 0},
        {145, 1},
        {146, 0},
        {147, 1},
        {148, 0, 0},
        {150, 2, 0, 1, 0},
        {154, 0, 0},
        {156, 0, 0, 1, 0, 1, 0, 0, 1},
        {164, 2, 0, 1, 0, 2, 99, 1, 0, 2, 2, 0, 2, 2, 0, 2, 2, 0, 0, 2},
        {183, 0},
        {184, 99},
        {185, 0, 0},
        {187},
        {187, 2},
        {188, 2, 0},
        {190, 2},
        {191, 1},
        {192, 1},
        {193, 1},
        {194, 1},
        {195, 99},
        {196, 99},
        {197, 99},
        {198, 99},
        {199, 99, 99},
        {201, 1},
        {202, 0},
        {203, 0, 1},
        {205, 0, 1},
        {207, 99},
        {208, 1},
        {209, 99},
        {210, 99},
        {211, 0, 1, 1},
        {214, 99},
        {215, 1},
        {216, 1},
        {217, 1, 0, 1},
        {220, 1, 1},
        {222, 1},
        {223, 99},
        {224, 99, 0},};
    public static byte language = 0;
    /**
     * Compared with language on every lookup; a mismatch forces loadLanguage to run again.
     */
    private static byte loadedLanguage = 0;
    public static String[] strings = null;
    private static Random random = new Random();

    public static final int nextRandom() {
        // Shifting left drops bit 31 and the unsigned shift back fills it with zero, so the result
        // lies in 0..Integer.MAX_VALUE, e.g. -1 becomes 2147483647.
        return (random.nextInt() << 1) >>> 1;
    }

    public static final String getString(int stringId) {
        if ((language != loadedLanguage) || (strings == null)) {
            loadLanguage();
        }
        return strings[stringId];
    }

    public static final String[] getStrings(short[] stringIds) {
        if ((language != loadedLanguage) || (strings == null)) {
            loadLanguage();
        }
        // A null id array still triggers the table load before returning null.
        if (stringIds == null) {
            return null;
        }
        String[] result = new String[stringIds.length];
        for (int i = 0; i < stringIds.length; i++) {
            result[i] = strings[stringIds[i]];
        }
        return result;
    }

    public static final Image loadImage(String name, String packageName) {
        byte[] imageData = loadPackageEntry("/" + packageName + ".pkg", name);
        return Image.createImage(imageData, 0, imageData.length);
    }

    public static final void loadSettings() {
        try {
            byte[] data = null;
            // With no stored record the current defaults are kept; byte 0 is the sound flag and
            // byte 1 the language, matching saveSettings.
            if ((data = accessRecord(true, null, "setup")) == null) {
                return;
            }
            soundEnabled = (data[0] != 0);
            language = data[1];
        } catch (Exception ex) {
        }
    }

    /**
     * Archive layout: a UTF "PKG0" header, an int entry count, then per entry a UTF name and int
     * length, followed by the entry bodies in directory order. E.g. entries a(10), b(20), c(5)
     * requested as "c" give offset 30 and length 5.
     */
    public static final byte[] loadPackageEntry(String packageFileName, String resourceName) {
        byte[] data = null;
        int numFiles = 0;
        int entryOffset = 0;
        int entryLen = - 1;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new Object().getClass().getResourceAsStream(packageFileName));
            /* Check if this package is correct */
            if (0 != in.readUTF().compareTo("PKG0")) {
                return null;
            }
            numFiles = in.readInt();
            for (int i = 0; i < numFiles; i++) {
                String entryName = in.readUTF();
                int thisEntryLen = in.readInt();
                if (resourceName.compareTo(entryName) == 0) {
                    entryLen = thisEntryLen;
                }
                // Offset stops growing once a match is found, so it sums only the lengths of
                // entries listed before it.
                if (entryLen == - 1) {
                    entryOffset += thisEntryLen;
                }
            }
            if (entryLen == - 1) {
                return null;
            }
            data = new byte[entryLen];
            // The stream already sits just past the directory, so reading entryOffset bytes into a
            // throwaway buffer skips earlier bodies.
            in.readFully(new byte[entryOffset]);
            in.readFully(data);
        } catch (Exception ex) {
        } finally {
            // If the resource could not be opened, in is null and the resulting exception is
            // swallowed here.
            try { in.close(); } catch (Exception ex) {}
        }
        // Null when the header does not match or the name is not listed.
        return data;
    }

    /**
     * Resource layout is a short string count followed by that many UTF strings; only language 0
     * maps to a file name.
     */
    private static final void loadLanguage() {
        try {
            String langFile = "";
            switch (language) {
                case 0:
                    langFile = "cn";
                    break;
            }
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/" + langFile + ".lng"));
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            in.close();
        } catch (Exception ex) {
        }
        // loadedLanguage is set even when loading fails. A table that is still null forces another
        // attempt on the next lookup.
        loadedLanguage = language;
    }

    /**
     * When reading, returns byte 0 of record 1, or the default if the store or record is missing
     * or empty. When writing, stores the default as a one-byte record and returns it, since
     * accessRecord returns null for writes.
     */
    public static final byte loadSettingByte(boolean read, int defaultValue, String storeName) {
        byte[] data = null;
        if ((data = accessRecord(read, new byte[]{
            (byte) defaultValue
        }, storeName)) == null) {
            return (byte) defaultValue;
        }
        if (data.length > 0) {
            return data[0];
        } else {
            return (byte) defaultValue;
        }
    }

    /**
     * Reads return record 1 or null; writes replace the whole store with a single record, and
     * writing null data does nothing. All record store exceptions are swallowed.
     */
    public static final byte[] accessRecord(boolean read, byte[] data, String storeName) {
        RecordStore rs = null;
        byte[] readData = null;
        if ((data == null) && (read == false)) {
            return null;
        }
        if (read == false) {
            try {
                // Deleting first means the reopened store is normally empty, so the write takes
                // the addRecord path; setRecord is reached only if deletion failed.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ex) {
            }
        }
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 0) {
                if (read == false) {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                if (read == true) {
                    readData = rs.getRecord(1);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return readData;
    }

    public static final void saveSettings() {
        try {
            byte[] data = new byte[2];
            data[0] = (byte) ((soundEnabled) ? 0x01 : 0x00);
            data[1] = language;
            accessRecord(false, data, "setup");
        } catch (Exception ex) {
        }
    }
}
