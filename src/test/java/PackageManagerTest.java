/*
 * Checks PackageManager's resource table, name slots and keys, using packed packages written by
 * PackageWriter and loaded into the manager of an AppMain halted at the splash check. Names match
 * whole and regardless of case. Unloading or releasing frees indexes, slots and keys, which the
 * next load reuses. Both tests share the one manager, so the names each one loads are chosen to
 * differ from the other's.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** PackageManager's resource table, name slots and keys, with packages loaded by a started AppMain. */
public class PackageManagerTest {

    static PackageManager packages;

    @BeforeClass
    public static void start() throws Exception {
        packages = Host.atCheck().packages;
    }

    /**
     * Searches by identity, not by name, and returns -1 when the cache isn't loaded.
     */
    static int indexOf(AssetCache cache) {
        for (int i = 0; i < packages.count; i++)
            if (packages.getResource(i) == cache)
                return i;
        return -1;
    }

    @Test
    public void slotsMatchWholeNamesAndResolveAliasesAndLookups() throws Exception {
        AssetCache a = PackageWriter.load(packages, "a.pak",
                new String[][] {{"a.pak", "", "Hero"}, {"a.pak", "", "Heroes"}}, new byte[][] {{1}, {2}}, PackageWriter.links());
        // In b: its own Hero, an alias of HERO, and a lookup "Mine" of the path Hero.
        AssetCache b = PackageWriter.load(packages, "b.pak",
                new String[][] {{"b.pak", "", "Hero"}, {"b.pak", "@", "HERO"}, {"Hero", "~", "Mine"}},
                new byte[][] {{3}, null, null}, PackageWriter.links());
        // "hero" finds a's Hero regardless of case, since a loaded first.
        int hero = packages.findNamed("hero");
        assertSame(a, packages.getResourceAt(hero));
        // Activating returns the entry index within its package: Heroes is a's entry 1.
        assertEquals(1, packages.activateSlot(packages.findNamed("HEROES")));
        assertEquals(-1, packages.findNamed("Her"));

        int alias = b.getExternalSlot(1);
        // The alias to HERO resolves to a's Hero, entry 0.
        assertEquals(0, packages.activateSlot(alias));
        assertSame(a, packages.getActiveResource());
        assertEquals(0, packages.activateSlot(packages.findNamed("Mine")));
        assertSame(b, packages.getActiveResource());

        // Unloading a drops its slots; the alias now finds b's Hero, and a's index and slots are handed out again.
        int aIndex = indexOf(a);
        packages.unloadResource(aIndex);
        assertNull(packages.getResource(aIndex));
        assertEquals(-1, packages.findNamed("Heroes"));
        assertEquals(0, packages.activateSlot(alias));
        assertSame(b, packages.getActiveResource());
        AssetCache c = PackageWriter.load(packages, "c.pak", new String[][] {{"c.pak", "", "Cee"}}, new byte[][] {{4}},
                PackageWriter.links());
        // c takes a's freed index, and its name takes the slot number that a's Hero had.
        assertEquals(aIndex, indexOf(c));
        assertEquals(hero, packages.findNamed("Cee"));
    }

    @Test
    public void keysBelongToTheirPackageAndKeepSavedCounts() throws Exception {
        AssetCache d = PackageWriter.load(packages, "d.pak",
                new String[][] {{"d.pak", "$4", "Score"}, {"d.pak", "$4", "Lives"}}, new byte[][] {null, null}, PackageWriter.links());
        AssetCache e = PackageWriter.load(packages, "e.pak",
                new String[][] {{"e.pak", "$4", "SCORE"}}, new byte[][] {null}, PackageWriter.links());
        // The key index is also stored in the first data byte of d's key entry.
        int score = packages.findOrAddKey("score", d);
        assertEquals(d.entryData[0][0], score);
        // The same name from another owner gets a key of its own.
        assertTrue(packages.findOrAddKey("Score", e) != score);
        // With no owner, the lookup finds d's key regardless of case.
        assertEquals(score, packages.findOrAddKey("SCORE", null));

        d.setVariable(0, 7);
        assertEquals(7, d.getVariable(0));
        // The saved count stays 0 until saveCounts copies the current value.
        assertEquals(0, d.savedCount(0));
        packages.saveCounts();
        assertEquals(7, d.savedCount(0));
        assertEquals(0, e.getVariable(0));
        // An initial value is written to the saved count as well.
        d.setInitialVariable(1, 3);
        assertEquals(3, d.savedCount(1));

        // Releasing d's keys leaves holes below e's key, and the next new key takes the first one.
        packages.releaseKeys(d);
        assertNull(packages.keys[score]);
        int keyCount = packages.keyCount;
        AssetCache f = PackageWriter.load(packages, "f.pak",
                new String[][] {{"f.pak", "$4", "Level"}}, new byte[][] {null}, PackageWriter.links());
        // f's new key takes score's freed index, so the key count doesn't grow and the value
        // starts at 0.
        assertEquals(score, f.entryData[0][0]);
        assertEquals(keyCount, packages.keyCount);
        assertEquals(0, f.getVariable(0));
    }
}
