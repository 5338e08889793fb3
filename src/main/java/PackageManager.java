/*
 * Keeps three registries for loaded asset packages. The entry list holds AssetCache packages by
 * index, grown 8 at a time; getResource, unloadResource and ensureFreeMemory work on it. The slot
 * table maps names to resources: kind 1 slots point straight at an owner and variant, kind 2
 * aliases and kind 3 lookups are resolved lazily by activateSlot through resolveSlot and findSlot
 * and cached in loaded and loadedIds, and kind 0 marks a free slot. The key table holds named
 * counters with an owner, a current count and a saved count. Unloading a package removes its
 * slots, cached resolutions and keys before freeing its entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

class PackageManager {

        /**
         * Packages by index; null holes below count are reused by allocateSlot.
         */
        AssetCache entries[];
        int capacity;
        int count;
        GameCanvas canvas;
        /**
         * Default free-memory target in bytes for ensureFreeMemory.
         */
        int memoryThreshold;
        /**
         * The slot table is a set of parallel arrays indexed by slot: name, lookup path, kind (0
         * free, 1 source, 2 alias, 3 lookup), owning package and variant, plus the cached resolved
         * package and id.
         */
        String names[];
        String paths[];
        int kinds[];
        AssetCache resources[];
        int variants[];
        AssetCache loaded[];
        int loadedIds[];
        /**
         * No free slot lies below this index, so nextSlot starts searching here.
         */
        int scanStart;
        int slotCapacity;
        int slotCount;
        /**
         * Package resolved by the last activateSlot call, returned by getActiveResource.
         */
        AssetCache lastResource;
        int currentIndex;
        int currentSlot;
        /**
         * Owner filter for findNamed; reset sets it to null, which matches any owner.
         */
        AssetCache activeResource;
        /**
         * Key table as parallel arrays: key name, current use count, count saved by saveCounts,
         * and owner; a null key is a reusable hole.
         */
        String keys[];
        int useCounts[];
        int savedCounts[];
        AssetCache keyOwners[];
        int keyCapacity;
        int keyCount;
        /**
         * Stays -1 until getKeyLayout runs detectKeyLayout, which also fills capabilities and
         * audioProtocols.
         */
        int keyLayout;
        int capabilities;
        int audioProtocols;

        PackageManager(GameCanvas canvas)
        {
            capacity = 0;
            count = 0;
            // With capacity 0, this allocates the first 8 entries.
            growResourceArrays();
            memoryThreshold = 20480;
            this.canvas = canvas;
            // resetKeyState marks detection as pending, reset builds an empty 128-slot table, and
            // initKeys creates 16 unused keys.
            resetKeyState();
            reset();
            initKeys();
        }

        boolean loadPackage(String s)
        {
            AssetCache asset;
            if((asset = new AssetCache(this, s, null, -1, 1)) == null)
            {
                return false;
            } else
            {
                int nextAssetIndex = allocateSlot();
                // The entry is stored before loading, so getResource returns it even when initialize
                // returns false.
                entries[nextAssetIndex] = asset;
                return asset.initialize();
            }
        }

        boolean loadPackageStrict(String s)
        {
            AssetCache asset;
            if((asset = new AssetCache(this, s, null, -1, 1)) == null)
            {
                return false;
            } else
            {
                int nextAssetIndex = allocateSlot();
                entries[nextAssetIndex] = asset;
                // initialize runs only after readHeader passes; a failed readHeader leaves the unloaded
                // entry in its slot.
                return !asset.readHeader()? false: asset.initialize();
            }
        }

        AssetCache getResource(int i)
        {
            // Out-of-range indexes give null, and so do freed indexes below count.
            return i >= count || i < 0? null: entries[i];
        }

        void unloadResource(int i)
        {
            AssetCache asset;
            if((asset = getResource(i)) == null)
            {
                return;
            } else
            {
                // Slots, cached resolutions and keys that refer to the package are cleared first
                // so nothing keeps pointing at it; then its entry is freed and a collection
                // requested.
                releaseOwner(asset);
                releaseKeys(asset);
                removeSlot(i);
                System.gc();
                return;
            }
        }

        int getChecksum(int i)
        {
            // Gives -1 when the index holds no package, otherwise that package's getBytesLoaded
            // value.
            AssetCache asset;
            if((asset = getResource(i)) == null)
            {
                return -1;
            } else
            {
                return asset.getBytesLoaded();
            }
        }

        void ensureFreeMemory(int i)
        {
            // A non-positive target uses memoryThreshold, 20480 bytes by default.
            if(i <= 0)
            {
                i = memoryThreshold;
            }
            boolean flag = true;
            // Each pass asks every package to evict one item; the loop ends once free memory
            // reaches the target or a full pass evicts nothing.
            while(Runtime.getRuntime().freeMemory() < i) 
            {
                if(!flag)
                {
                    break;
                }
                flag = false;
                for(int j = 0; j < count; j++)
                {
                    AssetCache asset = entries[j];
                    if(asset == null)
                    {
                        continue;
                    }
                    if(asset.evictOne())
                    {
                        flag = true;
                    }
                }

            }
        }

        private void growResourceArrays()
        {
            // Grows by 8 and copies the first count entries, so capacity 8 becomes 16.
            int i = capacity + 8;
            AssetCache[] newEntries = new AssetCache[i];
            for(int j = 0; j < count; j++)
            {
                newEntries[j] = entries[j];
            }

            for(int j = count; j < capacity; j++)
            {
                entries[j] = null;
            }
            entries = newEntries;
            capacity = i;
            Runtime.getRuntime().gc();
        }

        private int allocateSlot()
        {
            // The first null hole below count is reused before anything is appended.
            for(int i = 0; i < count; i++)
            {
                if(entries[i] == null)
                {
                    return i;
                }
            }

            if(count < capacity)
            {
                return count++;
            } else
            {
                growResourceArrays();
                return count++;
            }
        }

        private void removeSlot(int i)
        {
            if(entries[i] == null)
                return;
            entries[i] = null;
            // Only freeing the highest index shrinks count, and then the null entries just below
            // it are dropped too.
            if(i == count - 1)
            {
                count--;
                for(int j = count - 1; j > 0 && entries[j] == null; j--)
                    count--;

            }
        }

        void reset()
        {
            // Discards the slot table: with slotCount and slotCapacity at 0, growSlots allocates
            // fresh 128-slot arrays and copies nothing.
            activeResource = null;
            lastResource = null;
            currentIndex = -1;
            currentSlot = -1;
            scanStart = 0;
            slotCapacity = 0;
            slotCount = 0;
            growSlots();
        }

        int findNamed(String s)
        {
            // Looks a name up among sources and lookups, limited to activeResource's slots when
            // that field is set.
            return findSlot(s, activeResource, -1);
        }

        AssetCache getResourceAt(int index)
        {
            return resources[index];
        }

        int activateSlot(int index)
        {
            // Resolves kinds 1 to 3 on first use and caches the result; it returns the resolved
            // variant id, or -1 when resolution found nothing, in which case lastResource becomes
            // null. A free slot returns -1 and leaves lastResource unchanged.
            switch(kinds[index])
            {
            default:
                lastResource = null;
                return -1;

            case 0:
                return -1;

            case 1:
            case 2:
            case 3:
                if(loaded[index] == null)
                {
                    resolveSlot(index, 1);
                }
                lastResource = loaded[index];
                return loadedIds[index];
            }
        }

        AssetCache getActiveResource()
        {
            return lastResource;
        }

        void releaseOwner(AssetCache owner)
        {
            // Slots owned by the package are freed; other slots whose cached resolution points at
            // it are reset, so activateSlot resolves them again.
            for(int slotIndex = 0; slotIndex < slotCount; slotIndex++)
                if(resources[slotIndex] == owner)
                {
                    clearSlot(slotIndex);
                } else
                {
                    if(loaded[slotIndex] == owner)
                    {
                        loaded[slotIndex] = null;
                        loadedIds[slotIndex] = -1;
                    }
                }

        }

        void clearDerived()
        {
            // Drops the cached resolution of every alias and lookup so the next activateSlot
            // repeats the name search; sources keep theirs.
            for(int slotIndex = 0; slotIndex < slotCount; slotIndex++)
                if(kinds[slotIndex] == 2 || kinds[slotIndex] == 3)
                {
                    loaded[slotIndex] = null;
                    loadedIds[slotIndex] = -1;
                }

        }

        int addSource(AssetCache owner, int variantId, String name)
        {
            // A kind 1 slot resolves to itself, so activateSlot returns its own owner and
            // variantId.
            int index = nextSlot();
            resources[index] = owner;
            variants[index] = variantId;
            names[index] = name;
            paths[index] = null;
            kinds[index] = 1;
            return index;
        }

        int addAlias(AssetCache owner, int variantId, String name)
        {
            // An alias resolves by searching for its own name among the sources and lookups of all
            // owners, skipping itself.
            int index = nextSlot();
            resources[index] = owner;
            variants[index] = variantId;
            names[index] = name;
            paths[index] = null;
            kinds[index] = 2;
            return index;
        }

        int addLookup(AssetCache owner, int variantId, String name, String path)
        {
            // A lookup resolves by searching for path, first among its owner's slots and then
            // among all owners.
            int index = nextSlot();
            resources[index] = owner;
            variants[index] = variantId;
            names[index] = name;
            paths[index] = path;
            kinds[index] = 3;
            return index;
        }

        private void growSlots()
        {
            // Every parallel array grows by 128 together, so all of them share the length
            // slotCapacity.
            int i = slotCapacity + 128;
            String newNames[] = new String[i];
            String newPaths[] = new String[i];
            int newKinds[] = new int[i];
            AssetCache newResources[] = new AssetCache[i];
            int newVariants[] = new int[i];
            AssetCache newLoaded[] = new AssetCache[i];
            int newLoadedIds[] = new int[i];
            for(int j = 0; j < slotCount; j++)
            {
                newNames[j] = names[j];
                newPaths[j] = paths[j];
                newKinds[j] = kinds[j];
                newVariants[j] = variants[j];
                newResources[j] = resources[j];
                newLoadedIds[j] = loadedIds[j];
                newLoaded[j] = loaded[j];
            }

            for(int j = slotCount; j < slotCapacity; j++)
            {
                names[j] = null;
                paths[j] = null;
                kinds[j] = 0;
                resources[j] = null;
                variants[j] = -1;
                loaded[j] = null;
                loadedIds[j] = -1;
            }

            names = newNames;
            paths = newPaths;
            kinds = newKinds;
            resources = newResources;
            variants = newVariants;
            loaded = newLoaded;
            loadedIds = newLoadedIds;
            slotCapacity = i;
            Runtime.getRuntime().gc();
        }

        private int nextSlot()
        {
            // Scans from scanStart for a free slot below slotCount and otherwise appends. Example:
            // with 5 used slots and none free, it returns 5 and leaves slotCount and scanStart at
            // 6.
            for(; scanStart < slotCount; scanStart++)
            {
                if(kinds[scanStart] == 0)
                {
                    return scanStart;
                }
            }

            if(slotCount < slotCapacity)
            {
                scanStart = slotCount + 1;
                return slotCount++;
            } else
            {
                growSlots();
                scanStart = slotCount + 1;
                return slotCount++;
            }
        }

        private void clearSlot(int i)
        {
            // Freeing a slot that is already free does nothing.
            if(kinds[i] == 0)
            {
                return;
            } else
            {
                kinds[i] = 0;
                names[i] = null;
                paths[i] = null;
                resources[i] = null;
                loaded[i] = null;
                variants[i] = -1;
                loadedIds[i] = -1;
                // The freed slot is handed out again by nextSlot.
                if(i < scanStart)
                {
                    scanStart = i;
                }
                // Freeing the top slot also drops the free slots just below it from slotCount.
                if(i == slotCount - 1)
                {
                    slotCount--;
                    for(int j = slotCount - 1; j > 0 && kinds[j] == 0; j--)
                        slotCount--;

                }
                return;
            }
        }

        private void resolveSlot(int i, int j)
        {
            // Depth j starts at 1 from activateSlot, and a call with j at 10 returns at once,
            // which bounds the recursion even when lookups name each other in a cycle.
            if(j >= 10)
            {
                return;
            }
            int k = -1;
            switch(kinds[i])
            {
            case 1:
                k = i;
                break;

            case 2:
                k = findSlot(names[i], null, i);
                break;

            case 3:
                k = findSlot(paths[i], resources[i], i);
                if(k == -1)
                {
                    k = findSlot(paths[i], null, i);
                }
                break;
            }
            // With no match the cache is cleared, so activateSlot returns -1 and sets lastResource
            // to null.
            if(k == -1)
            {
                loadedIds[i] = -1;
                loaded[i] = null;
                return;
            }
            // A source match gives its owner and variant directly; a lookup match is resolved
            // first if needed, then its cached result is copied.
            if(kinds[k] == 1)
            {
                loadedIds[i] = variants[k];
                loaded[i] = resources[k];
                return;
            }
            if(loaded[k] == null)
            {
                resolveSlot(k, j + 1);
            }
            loadedIds[i] = loadedIds[k];
            loaded[i] = loaded[k];
        }

        int findSlot(String s, AssetCache asset, int j)
        {
            // Matches names case-insensitively and at equal length, skipping index j, free slots,
            // aliases and, when asset is non-null, slots of other owners; "Hero" matches a slot
            // named "HERO". Returns the lowest matching index, or -1.
            int i = s.length();
            for(int k = 0; k < slotCount; k++)
            {
                if(k == j || kinds[k] == 0 || kinds[k] == 2 || asset != null && resources[k] != asset || names[k].length() != i)
                {
                    continue;
                }
                if(names[k].regionMatches(true, 0, s, 0, i))
                {
                    return k;
                }
            }

            return -1;
        }

        void initKeys()
        {
            // Starts with 16 keys at zero counts; keyCount 0 means none is in use.
            keyCapacity = 16;
            keyCount = 0;
            keys = new String[keyCapacity];
            useCounts = new int[keyCapacity];
            savedCounts = new int[keyCapacity];
            keyOwners = new AssetCache[keyCapacity];
            for(int i = 0; i < keyCapacity; i++)
            {
                keys[i] = "";
                useCounts[i] = 0;
                savedCounts[i] = 0;
                keyOwners[i] = null;
            }

        }

        int findOrAddKey(String s, AssetCache asset)
        {
            // An existing key with the same name, compared case-insensitively, and for a non-null
            // asset the same owner, is returned as it is, keeping its counts.
            int i = findKey(s, asset);
            if(i != -1)
            {
                return i;
            }
            // Otherwise the first null hole left by releaseKeys is reused, or else the key is
            // appended and the table grows by 16 when full.
            for(i = 0; i < keyCount && keys[i] != null; i++);
            if(i >= keyCount)
            {
                i = keyCount;
                if(keyCount >= keyCapacity)
                {
                    growKeys();
                }
                keyCount++;
            }
            // A new or reused key starts with zero use and saved counts.
            keys[i] = s;
            useCounts[i] = 0;
            savedCounts[i] = 0;
            keyOwners[i] = asset;
            return i;
        }

        void releaseKeys(AssetCache owner)
        {
            // Every key of the owner becomes a null hole, then trailing holes are trimmed from
            // keyCount; holes at 3 and 4 out of 5 keys leave keyCount at 3.
            for(int i = 0; i < keyCount; i++)
                if(keyOwners[i] == owner)
                {
                    keys[i] = null;
                    keyOwners[i] = null;
                    useCounts[i] = 0;
                    savedCounts[i] = 0;
                }

            for(; keyCount - 1 >= 0 && keys[keyCount - 1] == null; keyCount--);
        }

        int getSavedCount(int i)
        {
            return savedCounts[i];
        }

        int getUseCount(int i)
        {
            return useCounts[i];
        }

        void setUseCount(int i, int j)
        {
            useCounts[i] = j;
        }

        void setUseAndSaved(int i, int j)
        {
            useCounts[i] = j;
            savedCounts[i] = j;
        }

        void saveCounts()
        {
            // Snapshots each key's current use count into its saved count; GameCanvas calls this
            // after each splash frame.
            for(int i = 0; i < keyCount; i++)
            {
                savedCounts[i] = useCounts[i];
            }

        }

        private void growKeys()
        {
            // Copies the first keyCount keys into arrays 16 longer.
            int i = keyCapacity + 16;
            String newKeys[] = new String[i];
            int newUseCounts[] = new int[i];
            int newSavedCounts[] = new int[i];
            AssetCache newKeyOwners[] = new AssetCache[i];
            for(int j = 0; j < keyCount; j++)
            {
                newKeys[j] = keys[j];
                newUseCounts[j] = useCounts[j];
                newSavedCounts[j] = savedCounts[j];
                newKeyOwners[j] = keyOwners[j];
            }

            keys = newKeys;
            useCounts = newUseCounts;
            savedCounts = newSavedCounts;
            keyOwners = newKeyOwners;
            keyCapacity = i;
            Runtime.getRuntime().gc();
        }

        private int findKey(String s, AssetCache asset)
        {
            // A null asset matches keys of any owner; holes are skipped.
            int i = s.length();
            for(int j = 0; j < keyCount; j++)
            {
                if((asset == null || asset == keyOwners[j]) && keys[j] != null && keys[j].length() == i && keys[j].regionMatches(true, 0, s, 0, i))
                {
                    return j;
                }
            }

            return -1;
        }

        int getKeyLayout()
        {
            // Detection runs once, and the cached layout is returned after that.
            if(keyLayout == -1)
            {
                detectKeyLayout();
            }
            return keyLayout;
        }

        private void resetKeyState()
        {
            keyLayout = -1;
            capabilities = -1;
            audioProtocols = -1;
        }

        private void detectKeyLayout()
        {
            // Starts from layout 4 and probes fixed key codes in order, each later match
            // overriding an earlier one, so the last matching probe decides. Each probe has its
            // own try because getGameAction throws IllegalArgumentException for a code the device
            // does not recognize.
            keyLayout = 4;
            try
            {
                if(canvas.getGameAction(-6) == Canvas.DOWN)
                {
                    keyLayout = 2;
                }
            }
            catch(Exception exception) { }
            try
            {
                if(canvas.getGameAction(-11) == Canvas.DOWN)
                {
                    keyLayout = 0;
                }
            }
            catch(Exception exception1) { }
            try
            {
                if(canvas.getGameAction(-2) == Canvas.DOWN)
                {
                    keyLayout = 1;
                }
            }
            catch(Exception exception2) { }
            try
            {
                if(canvas.getGameAction(6) == Canvas.DOWN)
                {
                    keyLayout = 3;
                }
            }
            catch(Exception exception3) { }
            try
            {
                // Layout 5 is chosen when either of two codes maps to UP.
                if(canvas.getGameAction(116) == Canvas.UP)
                {
                    keyLayout = 5;
                } else
                if(canvas.getGameAction(122) == Canvas.UP)
                {
                    keyLayout = 5;
                }
            }
            catch(Exception exception4) { }
            // Capability bits: 1 double buffered, 2 pointer events, 4 pointer motion, 8 key
            // repeat.
            capabilities = 0;
            if(canvas.isDoubleBuffered())
            {
                capabilities |= 1;
            }
            if(canvas.hasPointerEvents())
            {
                capabilities |= 2;
            }
            if(canvas.hasPointerMotionEvents())
            {
                capabilities |= 4;
            }
            if(canvas.hasRepeatEvents())
            {
                capabilities |= 8;
            }
            // Counts the protocols that the media Manager reports for audio/x-wav content.
            audioProtocols = Manager.getSupportedProtocols("audio/x-wav").length;
        }
}
