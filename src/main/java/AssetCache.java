/*
 * Keeps an on-demand cache of asset entries described either by a packed archive under /filesys/
 * or by the resources asset_list.lst and deplink.dat. For the packed form, readHeader must run
 * before initialize, since it sets packedFormat and reads each entry's data offset and size.
 * initialize then reads the link table and the name/value table, pins key entries and registers
 * the rest with the PackageManager. acquire loads an entry's bytes or decoded image into entryData
 * on first use and counts references; release, endFrame and evictOne together free the least
 * recently used unreferenced entry whenever an allocation runs out of memory. All readers share
 * the single stream field, so each open replaces the position left by the previous one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

class AssetCache {
    PackageManager manager;
    int mode;
    /**
     * While this is non-null, openResource opens no stream and reports false.
     */
    byte[] memoryData;
    InputStream stream;
    String fileName;
    /**
     * Byte count from the start of the archive to its first 9-byte record, taken from the header.
     */
    int headerSize;
    /**
     * Distance between records; readOffset steps by it, while readSizes reads the records back to
     * back.
     */
    int recordSize;
    /**
     * In the packed form this is one less than the stored record count, because the first record
     * is read apart from the entries; in list mode it is half the line count.
     */
    int entryCount;
    /**
     * In list mode this counts the names equal to the key tag; in the packed form it is read from
     * the header.
     */
    int extraCount;
    int version;
    /**
     * Offset into, and byte length of, each entry's resource; a size of -1 means unknown until
     * readFileBytes measures it.
     */
    int[] dataOffsets;
    int[] dataSizes;
    /**
     * A running value mixed from every record's offset and size by readSizes.
     */
    private int bytesLoaded;
    boolean packedFormat;
    /**
     * Two strings per entry: the name at 2i, which acquire and openStream turn into a resource
     * path, and the value at 2i+1.
     */
    String[] keyValues = null;
    /**
     * Holds the parse markers -2 ('@') and -3 ('~') until initialize replaces each entry's marker
     * with the manager's result or -1.
     */
    int[] resolvedIndex;
    short[] linkTable = null;
    /**
     * 0 plain, 1 '=' attributes, 2 '@' or '~' reference, 3 key tag, 4 '#' swapped pair; a later
     * prefix overwrites an earlier kind.
     */
    byte[] entryKinds;
    /**
     * Five shorts per entry: the four numbers of a {...} group, then the variant flags after F
     * that indexFor reads.
     */
    short[] entryAttributes;
    /**
     * Byte count that loadImage tries to allocate before decoding, or -1 to skip that probe.
     */
    int[] decodeSizes;
    int loadedIndex;
    int pinnedIndex;
    int spareIndex;
    // Raw bytes per entry; image entries hold a 2-byte slot index into imageSlots instead.
    byte[][] entryData;
    /**
     * -1 when nothing is loaded, 0 raw bytes, 1 image slot, 2 pinned key slot; dropEntry switches
     * on this value.
     */
    byte[] entryTypes;
    /**
     * Clock value at the entry's last touch; evictOne frees the smallest one.
     */
    int[] lastUsed;
    int[] refCounts;
    /**
     * Decoded images, indexed by the slots stored in entryData; freed middle slots become null
     * holes so that the other slots keep their positions.
     */
    Vector imageSlots;
    int lastIndex;
    int freeIndex;
    /**
     * When set, evictOne refuses to free an entry touched in the current frame.
     */
    boolean lockEviction;
    /**
     * Position in the string just after the last number parseNumber read; parseEntry and parseLink
     * chain their reads through it.
     */
    private int parseCursor;
    private int clock;
    /**
     * Three bytes, enough for readInt3; readShort uses the first two.
     */
    byte[] smallBuffer;
    /**
     * Chunk buffer that skipBytes reads into and discards.
     */
    byte[] skipBuffer;

    /**
     * Only stores the manager, file name and mode and resets counters and indexes; no data is read
     * until readHeader or initialize runs.
     */
    AssetCache(PackageManager manager, String fileName, byte data[], int i, int mode) {
        this.manager = manager;
        this.mode = mode;
        lastIndex = -1;
        this.fileName = fileName;
        smallBuffer = new byte[3];
        skipBuffer = new byte[1024];
        entryCount = 0;
        clock = 0;
        bytesLoaded = 0;
        packedFormat = false;
        entryKinds = null;
        entryAttributes = null;
        decodeSizes = null;
        lockEviction = false;
        imageSlots = new Vector();
        headerSize = 0;
        recordSize = 0;
        loadedIndex = -1;
        pinnedIndex = -1;
        spareIndex = -1;
        freeIndex = -1;
    }

    /**
     * Each call starts a new timestamp for preload, acquire and evictOne.
     */
    void endFrame() {
        clock++;
    }

    /**
     * An index past the last entry gives null instead of an exception.
     */
    String getValue(int i) {
        if (i >= entryCount) {
            return null;
        } else {
            return keyValues[i * 2 + 1];
        }
    }

    short[] getAttributes() {
        return entryAttributes;
    }

    /**
     * For a key entry, the two bytes stored by initialize are read back low byte first as the
     * manager slot whose saved count is returned; indexes past the table give 0.
     */
    int savedCount(int i) {
        if (i >= entryCount) {
            return 0;
        }
        int j = (entryData[i][0] & 0xff) + (entryData[i][1] << 8);
        return manager.getSavedCount(j);
    }

    /**
     * Uses the same slot lookup as savedCount and returns the manager's use count.
     */
    int getVariable(int i) {
        if (i >= entryCount) {
            return 0;
        }
        int j = (entryData[i][0] & 0xff) + (entryData[i][1] << 8);
        return manager.getUseCount(j);
    }

    /**
     * Writes the use count through the same slot; indexes past the table are ignored.
     */
    void setVariable(int i, int j) {
        if (i >= entryCount) {
            return;
        }
        int k = (entryData[i][0] & 0xff) + (entryData[i][1] << 8);
        manager.setUseCount(k, j);
    }

    /**
     * Sets the use and saved counts together through the manager's slot.
     */
    void setInitialVariable(int i, int j) {
        if (i >= entryCount) {
            return;
        }
        int k = (entryData[i][0] & 0xff) + (entryData[i][1] << 8);
        manager.setUseAndSaved(k, j);
    }

    /**
     * Gives what initialize stored for the entry: the manager's registration result, or -1.
     */
    int getExternalSlot(int i) {
        int j = resolvedIndex[i];
        if (j == -1) {
            return -1;
        } else {
            return j;
        }
    }

    /**
     * linkTable[0] holds how many entries have link groups, and linkTable[i + 1] the offset of
     * entry i's group. The group's length comes first; linkTable[base + 1 + j] plus k then picks a
     * position within the group. For example, with base 10, a stored start of 2 and k 1, position
     * 3 is checked against linkTable[10] and the link is read from linkTable[14]. An index error
     * caught as an exception, a position past the group, or a link outside the entry table gives
     * -1.
     */
    int resolve(int i, int j, int k) {
        if (i >= entryCount) {
            return -1;
        }
        try {
            if (i >= linkTable[0]) {
                return -1;
            }
            int base = linkTable[i + 1];
            short count = linkTable[base];
            int l = linkTable[base + 1 + j] + k;
            if (l >= count) {
                return -1;
            }
            short link = linkTable[base + 1 + l];
            if (link < entryCount) {
                return link;
            } else {
                return -1;
            }
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Entry j heads a run of consecutive entries, one for each variant flagged in the fifth
     * attribute. The two booleans pick bit low + high, from 0 to 3, and the result is j plus the
     * number of flagged bits below it. With flags 0b1011 and both booleans true, the mask is 8;
     * bits 0 and 1 are set and bit 2 is not, so j + 2 comes back. Flags below 1, or a missing bit,
     * give -1.
     */
    int indexFor(int j, boolean lowBit, boolean highBit) {
        short flags;
        int low;
        int high;
        int mask;
        mask = 0;
        flags = entryAttributes[j * 5 + 4];
        low = 0;
        if (lowBit) {
            low = 1;
        }
        high = 0;
        if (highBit) {
            high = 2;
        }
        mask = 1 << low + high;
        if (flags < 1) {
            return -1;
        }
        if ((flags & mask) == 0) {
            return -1;
        }
        // Step past every present variant that comes before the requested one.
        for (int i = 0; i < 4; i++) {
            int k = 1 << i;
            if (mask == k) {
                return j;
            }
            if ((flags & k) > 0) {
                j++;
            }
        }

        return -1;
    }

    /**
     * Marks an already loaded entry as used this frame, so evictOne prefers older ones; an
     * unloaded entry is not loaded here.
     */
    void preload(int i) {
        if (i >= entryCount) {
            return;
        }
        if (entryData[i] != null) {
            lastUsed[i] = clock;
        }
    }

    /**
     * Parameter j selects the form: 0 keeps the raw bytes, 1 decodes an image and stores its
     * two-byte slot index. Every non-null return adds a reference that release must drop,
     * since evictOne only frees entries with no references.
     */
    byte[] acquire(int i, int j) {
        if (i < 0) {
            return null;
        }
        if (i >= entryCount) {
            return null;
        }
        // On a cache hit, the requested form is not compared with entryTypes.
        if (entryData[i] != null) {
            lastUsed[i] = clock;
            refCounts[i]++;
            return entryData[i];
        }
        String s = nameAt(i);
        if (s == null) {
            return null;
        }
        // The path now carries the directory, so readFileBytes opens it without adding a prefix.
        s = "/filesys/" + s;
        if (j == 0) {
            entryData[i] = readFileBytes(s, i);
            if (entryData[i] == null) {
                return null;
            }
        } else if (j == 1) {
            Image image = loadImage(s, i);
            if (image == null) {
                return null;
            }
            int k = addImage(image);
            entryData[i] = new byte[2];
            entryData[i][0] = (byte) (k & 0xff);
            entryData[i][1] = (byte) (k >> 8);
        }
        refCounts[i]++;
        entryTypes[i] = (byte) j;
        lastUsed[i] = clock;
        // The manager is told only after a fresh load, not on a cache hit.
        manager.ensureFreeMemory(0);
        return entryData[i];
    }

    /**
     * Drops one reference taken by acquire.
     */
    void release(int i) {
        if (i >= entryCount) {
            return;
        } else {
            refCounts[i]--;
            return;
        }
    }

    /**
     * Opens the entry's named resource under /filesys/ from its start, skips to dataOffsets[i] and
     * hands back the shared stream. Any later read through this cache moves or replaces that
     * stream, so the caller must finish with it first. A failed open or skip gives null.
     */
    InputStream openStream(int i) {
        if (memoryData == null) {
            String s = nameAt(i);
            if (s == null) {
                return null;
            }
            if (!openResource(s, true)) {
                return null;
            }
        } else {
            openResource(null, true);
        }
        try {
            if (!skipBytes(dataOffsets[i])) {
                return null;
            }
        } catch (Exception exception) {
            return null;
        }
        return stream;
    }

    /**
     * Expects the two-byte slot from acquire for an entry loaded as an image.
     */
    Image createImage(byte slot[], int i) {
        // A two-byte array alone does not identify an image, since key entries also hold two
        // bytes; entryTypes tells them apart.
        if (slot.length != 2) {
            return null;
        }
        if (entryTypes[i] != 1) {
            return null;
        }
        int j = (slot[0] & 0xff) + (slot[1] << 8);
        if (imageSlots.size() <= j) {
            return null;
        } else {
            return (Image) imageSlots.elementAt(j);
        }
    }

    String nameAt(int i) {
        if (i >= entryCount) {
            return null;
        } else {
            return keyValues[i * 2];
        }
    }

    int getBytesLoaded() {
        return bytesLoaded;
    }

    boolean initialize() {
        // The packed branch reads the archive records located by readHeader; the other branch
        // reads deplink.dat and then asset_list.lst. Both end with entryCount, keyValues,
        // entryKinds and resolvedIndex filled.
        if (packedFormat) {
            if (!readDecodeSizes()) {
                return false;
            }
            if (!readKeyTable()) {
                return false;
            }
        } else {
            if (!readDeplink()) {
                return false;
            }
            if (!readAssetList()) {
                return false;
            }
        }
        // The loop below discards the [1] inner arrays, so every entry starts empty, unreferenced
        // and untyped.
        entryData = new byte[entryCount][1];
        lastUsed = new int[entryCount];
        entryTypes = new byte[entryCount];
        refCounts = new int[entryCount];
        for (int j = 0; j < entryCount; j++) {
            entryData[j] = null;
            refCounts[j] = 0;
            lastUsed[j] = 0;
            entryTypes[j] = -1;
        }

        // Key entries stay pinned for the whole lifetime of the cache.
        for (int k = 0; k < entryCount; k++) {
            if (entryKinds[k] != 3) {
                continue;
            }
            entryTypes[k] = 2;
            // A reference count of 1 keeps evictOne from choosing this entry while no release
            // drops it, and the maximum stamp puts it last in age.
            refCounts[k] = 1;
            lastUsed[k] = 0x7fffffff;
            String s = getValue(k);
            // The manager's slot for the key's value is stored low byte first in place of data,
            // where savedCount and the other accessors read it back.
            int slot = manager.findOrAddKey(s, this);
            entryData[k] = new byte[2];
            entryData[k][0] = (byte) (slot & 0xff);
            entryData[k][1] = (byte) (slot >> 8);
        }

        // Markers left in resolvedIndex by parsing decide the registration: -2 adds an alias, -3
        // adds a lookup that also takes the name, and otherwise a source is added when the value
        // has more than one character. Key entries and short values keep -1.
        for (int n = 0; n < entryCount; n++) {
            int previous = resolvedIndex[n];
            resolvedIndex[n] = -1;
            if (entryKinds[n] != 3) {
                String value = getValue(n);
                if (previous == -2) {
                    resolvedIndex[n] = manager.addAlias(this, n, value);
                } else if (previous == -3) {
                    resolvedIndex[n] = manager.addLookup(this, n, value, nameAt(n));
                } else if (value.length() > 1) {
                    resolvedIndex[n] = manager.addSource(this, n, value);
                }
            }
        }

        // Runs once, after every entry has been registered.
        manager.clearDerived();
        return true;
    }

    boolean readHeader() {
        // This is set before any check, so initialize takes the packed branch even when the header
        // is rejected.
        packedFormat = true;
        if (!openResource(fileName, true)) {
            return false;
        }
        // Format magic followed by the format version.
        if (readShort() != 0x7361) {
            return false;
        }
        if (readShort() != 1) {
            return false;
        }
        // The header is eight little-endian shorts; the last one is read and dropped.
        headerSize = readShort();
        recordSize = readShort();
        // The stored count includes the first record, which readSizes reads apart from the
        // entries.
        entryCount = readShort() - 1;
        extraCount = readShort();
        version = readShort();
        readShort();
        dataOffsets = new int[entryCount];
        dataSizes = new int[entryCount];
        if (!readSizes()) {
            return false;
        } else {
            return true;
        }
    }

    boolean evictOne() {
        int i = -1;
        // Starting one past the clock lets any stamp up to the current frame qualify; pinned keys
        // are passed over by the reference check.
        int j = clock + 1;
        for (int k = 0; k < entryCount; k++) {
            if (entryData[k] == null) {
                continue;
            }
            if (refCounts[k] != 0) {
                continue;
            }
            // Strict less-than keeps the lowest index among entries with equal stamps.
            if (lastUsed[k] < j) {
                j = lastUsed[k];
                i = k;
            }
        }

        if (i == -1) {
            return false;
        }
        // The chosen entry has the oldest stamp, so if even it was used this frame, every
        // candidate was, and the lock refuses to free any.
        if (lockEviction && j == clock) {
            return false;
        } else {
            dropEntry(i);
            return true;
        }
    }

    private final void dropEntry(int i) {
        byte type = entryTypes[i];
        if (type == -1) {
            return;
        }
        // An image entry also gives up its slot in imageSlots; other kinds only lose their array.
        if (type == 1) {
            int j = (entryData[i][0] & 0xff) + (entryData[i][1] << 8);
            entryData[i] = null;
            entryTypes[i] = -1;
            removeImage(j);
            return;
        } else {
            entryData[i] = null;
            entryTypes[i] = -1;
            return;
        }
    }

    /**
     * The first null hole is reused before the Vector grows; acquire stores the returned index as
     * the entry's two bytes.
     */
    private final int addImage(Image image) {
        int i = imageSlots.indexOf(null);
        if (i >= 0) {
            imageSlots.setElementAt(image, i);
            return i;
        } else {
            imageSlots.addElement(image);
            return imageSlots.size() - 1;
        }
    }

    private final void removeImage(int i) {
        // Only a tail slot is actually removed, because deleting an earlier one would shift the
        // indexes that other entries hold.
        if (imageSlots.size() == i + 1) {
            imageSlots.removeElementAt(i);
            return;
        }
        int j = i;
        // Scans for the first non-null slot from i onward; if none remains, every slot from i to
        // the end is removed.
        for (j = i; j < imageSlots.size() && imageSlots.elementAt(j) == null; j++) ;
        if (j == imageSlots.size()) {
            for (int k = imageSlots.size() - 1; k >= i; k--) {
                imageSlots.removeElementAt(k);
            }

            return;
        } else {
            // A middle slot becomes a null hole, and a collection is requested so that the image's
            // memory can be reclaimed.
            imageSlots.setElementAt(null, i);
            System.gc();
            return;
        }
    }

    /**
     * The caller opens the archive fresh, so the three 24-bit fields hold absolute offsets. After
     * reading record i at headerSize + i * recordSize, the stream sits at start + 9, so skipping
     * the first field (flag true) or the second (flag false) minus that lands on the stored
     * offset. The third field is returned. For example, with headerSize 16, recordSize 9 and i 1,
     * start is 25, and a field of 100 skips 66 bytes.
     */
    private final int readOffset(int i, boolean flag) {
        try {
            int start = headerSize + i * recordSize;
            if (!skipBytes(start)) {
                return -1;
            }
            int first = readInt3();
            int second = readInt3();
            int value = readInt3();
            int gap;
            if (!flag) {
                gap = second - (start + 9);
            } else {
                gap = first - (start + 9);
            }
            if (skipBytes(gap)) {
                return value;
            } else {
                return -1;
            }
        } catch (Exception exception) {
            return -1;
        }
    }

    private final boolean readSizes() {
        if (!openResource(fileName, true)) {
            return false;
        }
        try {
            // Records start right after the header and are read back to back, 9 bytes each,
            // regardless of recordSize.
            if (stream.skip(headerSize) != headerSize) {
                return false;
            }
            // The first record's offset and size only feed bytesLoaded; every record's first field
            // is discarded.
            readInt3();
            int j = readInt3();
            int k = readInt3();
            // Adds offset times size plus size times the running total, so the result is not a
            // byte count. Starting at 0, offset 3 and size 4 give 12; then offset 1 and size 2
            // give 12 + 2 + 24 = 38.
            bytesLoaded += j * k + k * bytesLoaded;
            for (int l = 0; l < entryCount; l++) {
                readInt3();
                j = readInt3();
                k = readInt3();
                dataOffsets[l] = j;
                dataSizes[l] = k;
                bytesLoaded += j * k + k * bytesLoaded;
            }

            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Fills linkTable, not decodeSizes: record 0's third field is a byte count, halved to get the
     * number of shorts read from the offset in its second field.
     */
    private final boolean readDecodeSizes() {
        if (!openResource(fileName, true)) {
            return false;
        }
        int i = readOffset(0, false) / 2;
        linkTable = new short[i];
        for (int j = 0; j < i; j++) {
            linkTable[j] = readShort();
        }

        return true;
    }

    private final boolean readKeyTable() {
        String keyTag = "$4";
        if (!openResource(fileName, true)) {
            return false;
        }
        // Positions the stream at the offset in record 1's first field; the returned value is not
        // needed.
        readOffset(1, true);
        keyValues = new String[entryCount * 2];
        entryKinds = new byte[entryCount];
        entryAttributes = new short[entryCount * 5];
        for (int k = 0; k < entryAttributes.length; k++) {
            entryAttributes[k] = 0;
        }

        resolvedIndex = new int[entryCount];
        for (int l = 0; l < entryCount; l++) {
            resolvedIndex[l] = -1;
        }

        decodeSizes = new int[entryCount];
        // Each entry is stored as three length-prefixed strings: name, tag and value.
        for (int n = 0; n < entryCount; n++) {
            int swapped = 0;
            decodeSizes[n] = -1;
            String key = readString();
            keyValues[n * 2 + 0] = key;
            String tag = readString();
            entryKinds[n] = 0;
            // "$4" marks a key and '=' parses the attributes; then one of '@', '~' or '#' decides
            // the final kind. Apart from those markers, the tag text is kept only in the '#' case.
            if (tag.length() > 0) {
                if (tag.equals(keyTag)) {
                    entryKinds[n] = 3;
                } else if (tag.charAt(0) == '=') {
                    tag = parseEntry(n, tag);
                    entryKinds[n] = 1;
                }
                if (tag.startsWith("@")) {
                    tag = tag.substring(1);
                    resolvedIndex[n] = -2;
                    entryKinds[n] = 2;
                } else if (tag.startsWith("~")) {
                    tag = tag.substring(1);
                    resolvedIndex[n] = -3;
                    entryKinds[n] = 2;
                } else if (tag.startsWith("#")) {
                    tag = tag.substring(1);
                    keyValues[n * 2 + 0] = tag;
                    swapped = 1;
                    entryKinds[n] = 4;
                }
            }
            tag = unescape(readString());
            keyValues[n * 2 + 1] = tag;
            // With '#' the original name is dropped: the name slot ends up holding the unescaped
            // value, and the value slot the tag text after '#'.
            if (swapped == 1) {
                key = keyValues[n * 2 + 0];
                keyValues[n * 2 + 1] = key;
                keyValues[n * 2 + 0] = tag;
            }
        }

        return true;
    }

    private final boolean readDeplink() {
        short value = -1;
        // Values are gathered into a 4096-short buffer until a -1 read, then copied into an array
        // of exact length; a longer file throws an index exception out of this method.
        short buffer[] = new short[4096];
        stream = getClass().getResourceAsStream("deplink.dat");
        if (stream == null) {
            return false;
        }
        int i;
        for (i = 0; (value = readShort()) != -1; i++) {
            buffer[i] = value;
        }

        linkTable = new short[i];
        for (; i > 0; i--) {
            linkTable[i - 1] = buffer[i - 1];
        }

        return true;
    }

    private final boolean readAssetList() {
        String keyTag = "$4";
        stream = getClass().getResourceAsStream("asset_list.lst");
        if (stream == null) {
            return false;
        }
        int keyEntries = 0;
        int lineCount = 0;
        String line = null;
        // First pass only counts lines; the file holds name/value line pairs.
        while ((line = readLine(0)) != null) {
            if ((lineCount & 1) == 0) {
                if (line.equals(keyTag)) {
                    keyEntries++;
                }
            }
            lineCount++;
        }
        extraCount = keyEntries;
        // An odd count means a name without its value, so the list is rejected.
        if ((lineCount & 1) == 1) {
            return false;
        }
        entryCount = lineCount / 2;
        entryKinds = new byte[entryCount];
        entryAttributes = new short[entryCount * 5];
        for (int n = 0; n < entryAttributes.length; n++) {
            entryAttributes[n] = 0;
        }

        decodeSizes = new int[entryCount];
        dataOffsets = new int[entryCount];
        dataSizes = new int[entryCount];
        for (int n = 0; n < entryCount; n++) {
            dataOffsets[n] = 0;
            dataSizes[n] = -1;
        }

        resolvedIndex = new int[entryCount];
        keyValues = new String[lineCount];
        // The resource is opened again because the counting pass used up the first stream.
        stream = getClass().getResourceAsStream("asset_list.lst");
        int swap = 0;
        for (int n = 0; (line = readLine(0)) != null; n++) {
            if ((n & 1) == 0) {
                decodeSizes[n / 2] = -1;
                entryKinds[n / 2] = 0;
                if (line.equals(keyTag)) {
                    entryKinds[n / 2] = 3;
                } else if (line.charAt(0) == '=') {
                    line = parseEntry(n / 2, line);
                    entryKinds[n / 2] = 1;
                }
                if (line.charAt(0) == '<') {
                    line = parseLink(n / 2, line);
                }
                if (line.charAt(0) == '#') {
                    swap = 1;
                    entryKinds[n / 2] = 4;
                }
                if (line.charAt(0) == '@') {
                    line = line.substring(1);
                    resolvedIndex[n / 2] = -2;
                    entryKinds[n / 2] = 2;
                } else if (line.charAt(0) == '~') {
                    line = line.substring(1);
                    resolvedIndex[n / 2] = -3;
                    entryKinds[n / 2] = 2;
                } else {
                    resolvedIndex[n / 2] = -1;
                }
            } else {
                // Value lines are unescaped; after a '#' name the two lines trade places, so the
                // name slot holds the value and the value slot holds the '#' text.
                line = unescape(line);
                if (swap == 1) {
                    String previous = keyValues[n - 1];
                    keyValues[n - 1] = line;
                    line = previous;
                }
                swap = 0;
            }
            keyValues[n] = line;
        }

        return true;
    }

    /**
     * Little-endian. End of stream, also after one byte, gives -1, the same as a stored 0xFFFF,
     * which readDeplink takes as its terminator.
     */
    private final short readShort() {
        int j;
        try {
            j = readFully(smallBuffer, 2);
        } catch (Exception exception) {
            return -1;
        }
        if (j == -1) {
            return -1;
        }
        if (j == 1) {
            return -1;
        }
        // A negative high byte, once shifted, already fills bits 8 and up with ones, so the low
        // byte's sign extension changes nothing; both branches yield the same short.
        if (smallBuffer[1] < 0) {
            return (short) (smallBuffer[0] | smallBuffer[1] << 8);
        } else {
            return (short) (smallBuffer[0] & 0xff | smallBuffer[1] << 8);
        }
    }

    /**
     * Unsigned 24-bit little-endian, so values run from 0 to 16777215 and -1 is left free to
     * report an end or a failed read.
     */
    private final int readInt3() {
        int j;
        try {
            j = readFully(smallBuffer, 3);
        } catch (Exception exception) {
            return -1;
        }
        if (j == -1) {
            return -1;
        }
        if (j == 1) {
            return -1;
        } else {
            return smallBuffer[0] & 0xff |
                    (smallBuffer[1] & 0xff) << 8 |
                    (smallBuffer[2] & 0xff) << 16;
        }
    }

    /**
     * A read may give fewer bytes than asked, so this reads on until length bytes are in or the
     * stream ends. Returns the count read, or -1 when the stream had already ended.
     */
    private final int readFully(byte buffer[], int length) throws IOException {
        int count = stream.read(buffer, 0, length);
        for (int n; count > 0 && count < length && (n = stream.read(buffer, count, length - count)) > 0; count += n) ;
        return count;
    }

    /**
     * Zero or negative i reads one text line of at most 10000 kept characters, stopping at end of
     * stream, LF or CR; a positive i reads that many raw bytes. Reading nothing gives null, so an
     * empty line, such as the LF after a CR, looks the same as end of input and ends the callers'
     * loops.
     */
    private final String readLine(int i) {
        byte buffer[] = new byte[10000];
        boolean rawMode = true;
        if (i <= 0) {
            rawMode = false;
            i = 10000;
        }
        int k = 0;
        try {
            while (k < i) {
                int j = stream.read();
                if (!rawMode) {
                    if (j == -1 || j == 10 || j == 13) {
                        break;
                    }
                    // Control and non-ASCII characters are dropped in line mode.
                    if (j >= 32 && j <= 128) {
                        buffer[k] = (byte) j;
                        k++;
                    }
                    continue;
                }
                if (j == -1) {
                    break;
                }
                buffer[k] = (byte) j;
                k++;
            }
        } catch (Exception exception) {
            return null;
        }

        if (k == 0) {
            buffer = null;
            return null;
        }
        String s = new String(buffer, 0, k);
        buffer = null;
        return s;
    }

    private final String readString() {
        int length;
        try {
            length = stream.read();
            // Lengths of 128 and more take a second byte.
            if (length < 0 || length >= 128) {
                // Uses the low seven bits of the first byte plus the next byte shifted by 7: bytes
                // 0x85 then 0x02 give 5 + 256 = 261.
                length = length & 0xff & 0x7f | (stream.read() & 0xff) << 7;
            }
            if (length == 0) {
                return "";
            }
            byte buffer[] = new byte[length];
            int count = 0;
            // The length counts every stored byte, dropped ones included; when nothing is kept the
            // result is null, not the empty string.
            for (int remaining = length; remaining > 0; ) {
                int ch = stream.read();
                if (ch == -1) {
                    break;
                }
                if (ch >= 32 && ch <= 128) {
                    buffer[count] = (byte) ch;
                    count++;
                }
                remaining--;
            }

            if (count == 0) {
                buffer = null;
                return null;
            }
            String s = new String(buffer, 0, count);
            buffer = null;
            return s;
        } catch (Exception exception) {
            return null;
        }
    }

    private final byte[] readFileBytes(String s, int i) {
        int size;
        if (dataSizes[i] == -1) {
            // Size unknown: measure it by reading the whole resource once.
            size = 0;
            byte chunk[] = new byte[1024];
            // s already holds the full path, so it is opened as given.
            stream = getClass().getResourceAsStream(s);
            if (stream == null) {
                return null;
            }
            int read;
            do {
                try {
                    read = stream.read(chunk, 0, 1024);
                } catch (Exception exception) {
                    return null;
                }
                if (read == -1) {
                    break;
                }
                size += read;
            } while (true);
            chunk = null;
            if (size == 0) {
                return null;
            }
            dataSizes[i] = size;
        } else {
            size = dataSizes[i];
        }
        // Each out-of-memory error evicts one entry and retries; when nothing can be evicted the
        // load gives null.
        while (true) {
            byte data[];
            try {
                data = new byte[size];
            } catch (OutOfMemoryError outofmemoryerror) {
                if (!evictOne()) {
                    return null;
                }
                continue;
            }
            // Opened only after the allocation succeeds, fresh from the start, then advanced to
            // the entry's offset.
            if (!openResource(s, false)) {
                return null;
            }
            try {
                if (!skipBytes(dataOffsets[i])) {
                    return null;
                }
                readFully(data, size);
                return data;
            } catch (Exception exception) {
                return null;
            }
        }
    }

    private final Image loadImage(String s, int i) {
        if (decodeSizes[i] != -1) {
            // Evict entries until a buffer of the decoded size would fit.
            while (true) {
                try {
                    byte probe[] = new byte[decodeSizes[i]];
                    probe = null;
                    break;
                } catch (OutOfMemoryError outofmemoryerror) {
                    if (!evictOne()) {
                        return null;
                    }
                }
            }

        }
        // Bytes are read only after the probe, and the image is decoded from exactly dataSizes[i]
        // bytes, which readFileBytes has filled in by now.
        byte data[] = readFileBytes(s, i);
        if (data == null) {
            return null;
        }
        while (true) {
            Image image;
            try {
                image = Image.createImage(data, 0, dataSizes[i]);
            } catch (OutOfMemoryError outofmemoryerror) {
                // Decoding is retried after each eviction; any other exception gives null at once.
                if (!evictOne()) {
                    return null;
                }
                continue;
            } catch (Exception exception) {
                return null;
            }
            data = null;
            return image;
        }
    }

    /**
     * Handles \\, \n, \r and \t; any other character after a backslash is dropped together with
     * it, because the scan resumes two past each backslash. For example, a\tb becomes a, tab, b,
     * and a\qb becomes ab. Strings without a backslash are returned as they are.
     */
    private final String unescape(String s) {
        String backslashText = "\\";
        String newline = "\n";
        String carriageReturn = "\r";
        String tab = "\t";
        String result = "";
        char backslash = '\\';
        int i = 0;
        if (s.indexOf(backslash, 0) == -1) {
            return s;
        }
        int pos;
        for (; i < s.length(); i = pos + 2) {
            pos = s.indexOf(backslash, i);
            if (pos == -1) {
                result = result.concat(s.substring(i));
                break;
            }
            result = result.concat(s.substring(i, pos));
            char next = s.charAt(pos + 1);
            if (next == backslash) {
                result = result.concat(backslashText);
                continue;
            }
            if (next == 'n') {
                result = result.concat(newline);
                continue;
            }
            if (next == 'r') {
                result = result.concat(carriageReturn);
            } else if (next == 't') {
                result = result.concat(tab);
            }
        }

        return result;
    }

    private final String parseEntry(int i, String s) {
        if (s.length() == 1) {
            return "";
        }
        decodeSizes[i] = parseNumber(s, 1);
        int pos = parseCursor;
        if (s.charAt(pos) == ',') {
            pos++;
        }
        int base = i * 5;
        if (s.length() > pos && s.charAt(pos) == '{') {
            parseCursor = pos + 1;
            entryAttributes[base + 0] = (short) parseNumber(s, parseCursor);
            entryAttributes[base + 1] = (short) parseNumber(s, parseCursor);
            entryAttributes[base + 2] = (short) parseNumber(s, parseCursor);
            entryAttributes[base + 3] = (short) parseNumber(s, parseCursor);
            pos = s.indexOf('}', parseCursor);
            if (pos == -1) {
                return s;
            }
            pos++;
        }
        if (s.length() > pos && s.charAt(pos) == 'F') {
            parseCursor = pos + 1;
            entryAttributes[base + 4] = (short) parseNumber(s, parseCursor);
            pos = s.indexOf(',', parseCursor);
            if (pos == -1) {
                return s;
            }
            pos++;
        }
        s = s.substring(pos);
        return s;
    }

    /**
     * Reads "<offset size>rest" into dataOffsets and dataSizes and returns the rest. For "<512
     * 300>a.png", the numbers end at index 4 and at '>' at index 8, giving 512, 300 and "a.png". A
     * missing '>' returns s unchanged.
     */
    private final String parseLink(int i, String s) {
        if (s.length() > 0) {
            int pos = 0;
            if (s.charAt(pos) == '<') {
                parseCursor = pos + 1;
                dataOffsets[i] = parseNumber(s, parseCursor);
                dataSizes[i] = parseNumber(s, parseCursor);
                pos = s.indexOf('>', parseCursor);
                if (pos == -1) {
                    return s;
                }
                pos++;
            }
            s = s.substring(pos);
            return s;
        } else {
            return "";
        }
    }

    // Reads the first run of digits from position i; parseCursor ends up just past it.
    private final int parseNumber(String s, int i) {
        // Non-digits before the first digit are skipped. parseCursor moves only when a non-digit
        // ends the run, so a number reaching the end of s leaves it at i, and a string without
        // digits gives 0.
        boolean seenDigit = false;
        int j = i;
        int value = 0;
        parseCursor = i;
        for (int k = j; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c >= '0' && c <= '9') {
                seenDigit = true;
                value = value * 10 + (c - '0');
            } else if (seenDigit) {
                parseCursor = k;
                return value;
            }
        }

        return value;
    }

    /**
     * Advances by reading into skipBuffer in chunks of at most 1024, counting the bytes each read
     * gives, until the count is read or the stream ends; zero or negative counts read nothing.
     * False comes only from an exception.
     */
    private final boolean skipBytes(int i) {
        try {
            do {
                if (i < 1024) {
                    break;
                }
                int read = stream.read(skipBuffer, 0, 1024);
                if (read == -1) {
                    return true;
                }
                i -= read;
            } while (true);
            for (int read; i > 0 && (read = stream.read(skipBuffer, 0, i)) > 0; i -= read) ;
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Sets the shared stream to a fresh stream at the start of the resource. Flag true prefixes
     * the /filesys/ directory; flag false takes the path as given, as readFileBytes passes it
     * already prefixed.
     */
    private final boolean openResource(String s, boolean flag) {
        stream = null;
        if (memoryData == null) {
            if (!flag) {
                stream = getClass().getResourceAsStream(s);
            } else {
                s = "/filesys/" + s;
                stream = getClass().getResourceAsStream(s);
            }
        }
        if (stream != null) {
            return true;
        } else {
            return false;
        }
    }
}
