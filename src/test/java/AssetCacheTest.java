/*
 * Checks how AssetCache reads packages and caches their entries. Each package is written by
 * PackageWriter and loaded through the one PackageManager of an AppMain started for the whole
 * class. The tests cover parsing of the unpacked list (prefixes, escapes, link groups), the packed
 * key table and its checksum, reference-counted caching with least-recently-used eviction, reuse
 * of image slots, and reading a compressed JAR whose reads stop short. All tests share that
 * manager, so a package stays registered unless a test releases it, as the first test does before
 * it builds its failing lists.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The package readers and the entry cache, on packages loaded by a started AppMain's manager. */
public class AssetCacheTest {

    /**
     * Taken once from a canvas halted at the splash check; every test loads its packages into it.
     */
    static PackageManager packages;

    @BeforeClass
    public static void start() throws Exception {
        packages = Host.atCheck().packages;
    }

    /**
     * Little-endian unsigned 24-bit read, the layout PackageWriter.int3 writes: bytes 0x10, 0x02,
     * 0x00 give 0x000210 = 528.
     */
    static int int3(byte[] data, int at) {
        return data[at] & 255 | (data[at + 1] & 255) << 8 | (data[at + 2] & 255) << 16;
    }

    @Test
    public void unpackedListPeelsPrefixesEscapesAndLinks() throws Exception {
        // Name and value lines come in pairs, giving five entries: a $4 key, an image with size
        // and attribute prefix, a <offset,size> entry whose second line becomes its name, an @
        // alias, and a text value with escapes.
        PackageWriter.write("asset_list.lst", ("$4\nVAR\n=1200,{1,2,3,4}F5,img.png\nSprite\n<10,20>#data.bin\nSwapped\n"
                + "@Target\nAlias\ntext\na\\tb\\\\c\\qd\\ne\n").getBytes());
        // Entry 0 gets an empty block; entry 1 gets group 0 = {2, 3} and group 5 = {0}. Entries 2
        // to 4 get no block at all.
        int[] links = PackageWriter.links(PackageWriter.block(), PackageWriter.block(new int[] {2, 3}, new int[0],
                new int[0], new int[0], new int[0], new int[] {0}));
        PackageWriter.writeDeplink(links);
        // Reads the asset_list.lst and deplink.dat just written to the class path.
        AssetCache cache = new AssetCache(packages, "jar:\\filesys\\", null, -1, 1);
        assertTrue(cache.initialize());

        assertEquals(3, cache.entryKinds[0]);
        assertEquals(-1, cache.getExternalSlot(0));
        assertEquals("img.png", cache.nameAt(1));
        assertEquals(1200, cache.decodeSizes[1]);
        // Attributes are five shorts per entry, so entry 1 fills indexes 5 to 9: the four braced
        // values, then 5 from F5.
        assertArrayEquals(new short[] {1, 2, 3, 4, 5}, Arrays.copyOfRange(cache.getAttributes(), 5, 10));
        assertEquals("Sprite", packages.names[cache.getExternalSlot(1)]);
        assertEquals(10, cache.dataOffsets[2]);
        assertEquals(20, cache.dataSizes[2]);
        assertEquals("Swapped", cache.nameAt(2));
        assertEquals("#data.bin", cache.getValue(2));
        assertEquals("Target", cache.nameAt(3));
        assertEquals(2, packages.kinds[cache.getExternalSlot(3)]);
        // \t and \n become control characters and \\ becomes one backslash, while \q keeps only
        // the q.
        assertEquals("a\tb\\cd\ne", cache.getValue(4));

        // Entry 1, group 0, position 1 gives 3. Position 1 of group 5, which has one member, gives
        // -1, as does entry 0's empty group 0 and entry 4, which has no block.
        assertEquals(3, cache.resolve(1, 0, 1));
        assertEquals(0, cache.resolve(1, 5, 0));
        assertEquals(-1, cache.resolve(1, 5, 1));
        assertEquals(-1, cache.resolve(0, 0, 0));
        assertEquals(-1, cache.resolve(4, 0, 0));
        // The manager outlives this test, so the cache's registrations and its VAR key are handed
        // back before more lists are read.
        packages.releaseOwner(cache);
        packages.releaseKeys(cache);

        // A name without its value line, then a missing link table.
        PackageWriter.write("asset_list.lst", "a\nb\nc\n".getBytes());
        // The third name has no value line, so initialization fails.
        assertFalse(new AssetCache(packages, "jar:\\filesys\\", null, -1, 1).initialize());
        PackageWriter.delete("deplink.dat");
        // The list is still the broken one here, so this call fails with both faults present.
        assertFalse(new AssetCache(packages, "jar:\\filesys\\", null, -1, 1).initialize());
    }

    @Test
    public void packedKeyTableReadsTagsLongStringsAndTheChecksum() throws Exception {
        // At 200 characters, at least 128, the writer stores the length in two bytes: 200 & 0x7f |
        // 0x80 = 0xC8, then 200 >> 7 = 1, which read back give 72 + 1 * 128 = 200.
        String longName = new String(new char[200]).replace('\0', 'n');
        // Each row is name, tag, value. The # tag is stripped from the value, @ makes an alias
        // slot (kind 2), ~ a lookup slot (kind 3), and =64,{..}F1 sets the decode size and the
        // fifth attribute.
        String[][] keys = {{"keys.pak", "$4", "COUNT"}, {"keys.pak", "=64,{0,0,2,2}F1,", "Hero"},
            {"img", "#abc", "img"}, {"keys.pak", "@", "Alias"}, {longName, "", "v"}, {"Hero", "=16,~", "Look"}};
        // Only rows 1 and 4 carry bytes; null rows get size 0 and don't move the data offset.
        byte[][] data = {null, {1, 2}, null, null, {3}, null};
        // Built here as well, so the expected checksum can be computed from the very header bytes
        // the cache reads.
        byte[] pak = PackageWriter.pak(keys, data, PackageWriter.links());
        AssetCache cache = PackageWriter.load(packages, "keys.pak", keys, data, PackageWriter.links());
        assertEquals(3, cache.entryKinds[0]);
        assertEquals("COUNT", cache.getValue(0));
        assertEquals(1, cache.entryKinds[1]);
        assertEquals(64, cache.decodeSizes[1]);
        assertEquals(1, cache.getAttributes()[9]);
        assertEquals("img", cache.nameAt(2));
        assertEquals("abc", cache.getValue(2));
        assertEquals(2, packages.kinds[cache.getExternalSlot(3)]);
        assertEquals(longName, cache.nameAt(4));
        // A size prefix before the lookup marker.
        assertEquals(16, cache.decodeSizes[5]);
        assertEquals(3, packages.kinds[cache.getExternalSlot(5)]);

        // Header records start at byte 16, 9 bytes each, one for the link table plus one per key:
        // 7 records, hence <=. The first record has offset 16 + 9 * 7 = 79 and size 2 (the
        // one-short empty link table), so sum = 79 * 2 = 158.
        int sum = 0;
        for (int record = 0; record <= keys.length; record++) {
            int second = int3(pak, 16 + record * 9 + 3);
            int third = int3(pak, 16 + record * 9 + 6);
            sum += second * third + third * sum;
        }
        assertEquals(sum, cache.getBytesLoaded());
    }

    @Test
    public void cacheKeepsReferencedEntriesAndEvictsTheLeastRecentlyUsed() throws Exception {
        // Three data entries of 1, 2 and 3 bytes, then a $4 key entry without data.
        AssetCache cache = PackageWriter.load(packages, "cache.pak",
                new String[][] {{"cache.pak", "", ""}, {"cache.pak", "", ""}, {"cache.pak", "", ""}, {"cache.pak", "$4", "K"}},
                new byte[][] {{1}, {2, 2}, {3, 3, 3}, null}, PackageWriter.links());
        byte[] first = cache.acquire(0, 0);
        assertArrayEquals(new byte[] {1}, first);
        // A second acquire returns the cached array itself and adds a reference, so two releases
        // follow.
        assertSame(first, cache.acquire(0, 0));
        cache.release(0);
        cache.release(0);
        // Entry 0 now belongs to an earlier frame; entries 1 and 2 are used in the new one, and
        // entry 2 stays referenced.
        cache.endFrame();
        cache.acquire(1, 0);
        cache.release(1);
        cache.acquire(2, 0);

        // The lock keeps what was used in this frame.
        cache.lockEviction = true;
        // Only entry 0 qualifies under the lock, so the next call finds nothing.
        assertTrue(cache.evictOne());
        assertNull(cache.entryData[0]);
        assertFalse(cache.evictOne());
        cache.lockEviction = false;
        assertTrue(cache.evictOne());
        assertNull(cache.entryData[1]);
        // Entry 2 is still referenced and the key entry is pinned.
        assertFalse(cache.evictOne());
        assertNotNull(cache.entryData[2]);
        assertNotNull(cache.entryData[3]);
        // The evicted entry is read again on demand, with its original bytes.
        assertArrayEquals(new byte[] {2, 2}, cache.acquire(1, 0));
    }

    @Test
    public void imageSlotsOfEvictedSpritesAreReusedWithoutMovingOthers() throws Exception {
        // Both entries hold the same PNG, so it is slot placement, not image content, that tells
        // the entries apart.
        byte[] png = PackageWriter.fontPng();
        AssetCache cache = PackageWriter.load(packages, "images.pak",
                new String[][] {{"images.pak", "", ""}, {"images.pak", "", ""}}, new byte[][] {png, png}, PackageWriter.links());
        cache.acquire(0, 1);
        cache.release(0);
        cache.endFrame();
        Image second = cache.createImage(cache.acquire(1, 1), 1);
        assertNotNull(second);
        assertTrue(cache.evictOne());
        assertNull(cache.entryData[0]);
        // Evicting entry 0 leaves entry 1's image object untouched.
        assertSame(second, cache.createImage(cache.entryData[1], 1));
        cache.acquire(0, 1);
        // The reloaded entry's first data byte is 0, the slot its eviction freed.
        assertEquals(0, cache.entryData[0][0]);
        assertSame(second, cache.createImage(cache.entryData[1], 1));
    }

    /**
     * Invokes the first method of that name declared on the target's own class, ignoring access.
     * Overloads aren't told apart, inherited methods aren't seen, and a missing name throws
     * NoSuchMethodException.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void entriesInACompressedJarReadWholeThoughItsReadsStopShort() throws Exception {
        // Compressed JAR entries, as in the MIDlet JAR: one read of a large entry gives fewer bytes than asked.
        Random random = new Random(1);
        // Seed 1 makes the random data repeat from run to run; 100000 bytes is large enough that a
        // compressed entry's single read returns less.
        byte[] big = new byte[100000];
        random.nextBytes(big);
        int[] links = new int[9000];
        // Values below 0x8000 stay the same when stored as shorts, so the short[] link table
        // compares equal to the ints.
        for (int i = 0; i < links.length; i++)
            links[i] = random.nextInt(0x8000);
        // The list names big.bin for the unpacked load, and deplink.dat holds a zero-block table
        // with its 0xFFFF terminator.
        String[] paths = {"filesys/big.pak", "asset_list.lst", "deplink.dat", "filesys/big.bin"};
        byte[][] files = {PackageWriter.pak(new String[][] {{"big.pak", "", ""}, {"big.pak", "", ""}},
                new byte[][] {big, {1, 2, 3}}, links), "big.bin\nBig\n".getBytes(), PackageWriter.shorts(0, 0xffff), big};
        // Written beside the class path root, not inside it, so only the new loader finds it.
        File jar = new File(PackageWriter.root().getParentFile(), "packages.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        for (int i = 0; i < paths.length; i++) {
            out.putNextEntry(new ZipEntry(paths[i]));
            out.write(files[i]);
        }
        out.close();
        // The player's classes in a loader of their own, whose resources come from that JAR.
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(),
            AssetCache.class.getProtectionDomain().getCodeSource().getLocation(),
            Image.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getSystemClassLoader().getParent());
        // The manager is built with a null GameCanvas.
        Constructor<?> constructor = loader.loadClass("PackageManager").getDeclaredConstructor(loader.loadClass("GameCanvas"));
        constructor.setAccessible(true);
        Object manager = constructor.newInstance((Object) null);

        assertEquals(true, call(manager, "loadPackageStrict", "big.pak"));
        Object packed = call(manager, "getResource", 0);
        // The cache's class comes from the other loader and can't be cast to this loader's
        // AssetCache, so its fields and methods are reached by reflection.
        Field field = packed.getClass().getDeclaredField("linkTable");
        field.setAccessible(true);
        short[] linkTable = (short[]) field.get(packed);
        for (int i = 0; i < links.length; i++)
            assertEquals("link " + i, links[i], linkTable[i]);
        // All 100000 bytes must come back, not just what one read returned.
        assertArrayEquals(big, (byte[]) call(packed, "acquire", 0, 0));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) call(packed, "acquire", 1, 0));
        // Unpacked, the entry's size is measured first.
        assertEquals(true, call(manager, "loadPackage", "jar:\\filesys\\"));
        assertArrayEquals(big, (byte[]) call(call(manager, "getResource", 1), "acquire", 0, 0));
    }
}
