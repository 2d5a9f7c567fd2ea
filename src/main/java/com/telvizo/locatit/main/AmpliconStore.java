/*
 * Holds every Amplicon in a growable array whose slot 0 is the default amplicon. Amplicons are
 * found either by exact location through an optional hash map or by binary search over entries
 * sorted by location. append notes when insertion order breaks sorting, and
 * sortAmpliconStoreByLocation or removeLocationDuplicates must run before the binary searches give
 * meaningful slots. remove only nulls a slot; removeLocationDuplicates compacts the array, and
 * sorting trims trailing empty slots. The searches rank entries by the signed value from
 * GenomicLocation.locationCompareStartStopStrand.
 */
package com.telvizo.locatit.main;

import htsjdk.samtools.SAMRecord;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AmpliconStore {
    /**
     * Growth factor when the array is full, e.g. 5000 slots become 7500.
     */
    static final double ampliconStoreGrowthPolicy   = 1.5;
    static final int    ampliconStoreInitialSize    = 5000;
    Amplicon[]          store;
    int                 storeSize = 0;
    /**
     * Turned on when an appended amplicon sorts before its predecessor; cleared only by
     * sortAmpliconStoreByLocation.
     */
    boolean             needSorting = false;
    /**
     * Exact-location index created by enableFastLookup; amplicons are their own keys, and those
     * appended before it was enabled, the default one included, are not in it.
     */
    Map<GenomicLocation, Amplicon> fastLookup;

    // This is for matching amp annotation w dmr interval on approx (+/-750nt) 
    //  rather than exact positions
    static final int minRange = 750;
    
    /**
     * Reserves slot 0 for the default amplicon, which the searches skip and fall back to when
     * nothing else is stored.
     */
    AmpliconStore() {
        store = new Amplicon[ampliconStoreInitialSize];
        append(new Amplicon());
    }    
    
    public Amplicon getDefaultAmplicon() {
        return store[0];
    }
    
    public void enableFastLookup() {
        fastLookup = new HashMap<>();
    }

    void append(Amplicon ampIn) {
        if (storeSize == store.length) {
            Amplicon[] grownStore = new Amplicon[(int)(ampliconStoreGrowthPolicy*store.length)];
            System.arraycopy(store,0,grownStore,0,store.length);
            store = grownStore;
        }
        ampIn.index = storeSize;
        store[storeSize++] = ampIn;
        // Only the last two entries are compared, so the flag turns on at the first out-of-order
        // append and stays on.
        needSorting = needSorting || ((1 < storeSize) && (0 < ampliconLocationCompareFull(store[storeSize-2], ampIn)));
        if (null != fastLookup) {
            fastLookup.put(ampIn,ampIn); // will overwrite any previous dict entries
        }
    }

    /**
     * Leaves a null hole without shrinking storeSize, and slot 0 is never taken out of the fast
     * lookup.
     */
    void remove(int ind) {
        if (ind >= storeSize) {
            ind = 0; // out of range falls back to the default amplicon
        }
        Amplicon deadAmp = store[ind];
        store[ind] = null;
        if ((null != fastLookup) && (ind > 0)) {
            // delete from fast lookup table
            fastLookup.remove(deadAmp);
        }
    }
    
    /**
     * With fast lookup the location must match exactly and the result can be null; otherwise the
     * nearest entry by start and stop is returned, with strand2 as the preferred strand and chrom2
     * and strand unused.
     */
    public Amplicon ampliconLookup(String chrom, int start, boolean strand, String chrom2, int stop, boolean strand2) {
        if ((null == chrom) || (chrom.equals(Amplicon.DEFAULT_AMPLICON_NAME))) {
            return getDefaultAmplicon();
        }
        if (null != fastLookup) {
            return fastLookup.get(new GenomicLocation(chrom,start,strand?'+':'-',chrom2,stop,strand2?'+':'-'));
        }
        int ind = ampliconSearchByStart(chrom,start,stop, strand2?'+':'-');
        return store[ind];
    } 
    
    /**
     * With fast lookup a missing location is created without a name, so getName later builds one
     * from the location; without it nothing is created and the nearest entry is returned.
     */
    public synchronized Amplicon ampliconLookupOrCreate(String ampName, String chrom, int start, boolean strand, String chrom2, int stop, boolean strand2) {
        if ((null == chrom) || (chrom.equals(Amplicon.DEFAULT_AMPLICON_NAME))) {
            return getDefaultAmplicon();
        }
        if (null != fastLookup) {
            Amplicon res = fastLookup.get(new GenomicLocation(chrom,start,strand?'+':'-',chrom2,stop,strand2?'+':'-'));
            if (null == res) {
                res = insertWithFastLookup(null,chrom,start,strand?'+':'-',chrom2,stop,strand2?'+':'-');
            }
            return res;
        }
        int ind = ampliconSearchByStart(chrom,start,stop, strand2?'+':'-');
        return store[ind];
    } 

    /**
     * Searches slots 1 to storeSize-1 after stepping past null slots at both ends; with no
     * amplicon besides the default it returns 0.
     */
    public int ampliconSearchByStart(String chrom, int start, int stop, char strand) {
        int firstInd = 1, lastInd = storeSize-1;
        while((null == store[lastInd]) && (0 < lastInd)) {
            lastInd--; // constant time, usually
        }
        while((null == store[firstInd]) && (firstInd < lastInd)) {
            firstInd++; // constant time, usually
        }
        if (firstInd > lastInd) {
            firstInd = 0;
        } else {
            firstInd = ampliconSearchByStart(chrom,start,stop, strand, firstInd, lastInd);
        }
        return firstInd;
    }

    public int ampliconSearchByStart(String chrom, int start, int stop, char strand, int firstInd, int lastInd) {
        // Locate entry with closest amplicon location, but prefer strand matching
        int d = 0, cand = 0;
        int lo = firstInd, hi = lastInd;
        // The comparison value d acts as a signed distance: negative moves the search to later
        // slots, positive to earlier ones.
        while(lo <= hi) {
            cand = (lo+hi)/2;
            d = GenomicLocation.locationCompareStartStopStrand(store[cand], chrom, start, chrom, stop, strand);
            if (0 == d) {
                // Identical start location, which is what matter here
                break;
            }
            if (0 > d) { // pos before cand
                lo = cand+1;
            } else {   // pos after cand
                hi = cand-1;
            }
        }
        // A result at either end of the range is returned without neighbour or strand refinement.
        if (cand >= lastInd) {
            return lastInd;
        }
        if (cand <= firstInd) {
            return firstInd;
        }
        boolean firstMismatchStrand = (store[cand].strand != strand); 
        int best = cand;
        // cand lies before the query: step past entries with the same d and take the next one if
        // it is closer or fixes a strand mismatch, e.g. d=-40 and nd=10 gives 40>10, so the next
        // wins, while nd=60 on a matching strand keeps cand.
        if (0 > d) {
            int nd = 0;
            while((cand < lastInd) && (d == (nd = GenomicLocation.locationCompareStartStopStrand(store[++cand], chrom, start, chrom, stop, strand)))) {
                // skip entries at the same distance
            }
            boolean nextMatchStrand = (store[cand].strand == strand);
            if ((-d > nd) ||
                (firstMismatchStrand && nextMatchStrand)) { // prefer match on strand
                best = cand;
                d = nd;
            }
        } else if (0 < d) {
            int pd = 0;
            while((cand > firstInd) && (d == (pd = GenomicLocation.locationCompareStartStopStrand(store[--cand], chrom, start, chrom, stop, strand)))) {
                // skip entries at the same distance
            }
            boolean prevMatchStrand = (store[cand].strand == strand);
            if ((-pd < d) ||
                (firstMismatchStrand && prevMatchStrand)) { // prefer match on strand
                best = cand;
                d = pd;
            }
        }
        // Strand still differs: '+' walks to earlier slots and '-' to later ones while the
        // neighbour's start comparison is at least d; any other strand keeps best.
        if (store[best].strand == strand) {
            return best;
        }
        switch (strand) {
            case '+':
                best = searchFirstAmpMatching(chrom, start, d, best, firstInd);
                break;
            case '-':
                best = searchLastAmpMatching(chrom, start, d, best, lastInd);
                break;
            default:
                break;
        }
        return best;
    }

    private int searchLastAmpMatching(String chrom, int start, int d, int best, int lastInd) {
        // Goes up to lastInd, as the backward search goes down to firstInd.
        while ((best < lastInd) && (d <= GenomicLocation.locationCompareStart(store[best+1], chrom, start))) {
            best++;
        }
        return best;
    }

    /**
     * Walks toward lower slots, no further than firstInd, while the previous entry's start
     * comparison stays at or above d.
     */
    private int searchFirstAmpMatching(String chrom, int start, int d, int best, int firstInd) {
        // Search prev match
        while ((firstInd < best) && (d <= GenomicLocation.locationCompareStart(store[best-1], chrom, start))) {
            best--;
        }
        return best;
    }

    /**
     * Starts from the start search at stop minus HaloDesign.MAX_AMPLICON_LENGTH, then scans
     * forward for the smallest absolute comparison value.
     */
    public int ampliconSearchByStop(String chrom, int start, int stop, char strand) {
        int best;
        // Use start look up for candidate list
        int bestA = ampliconSearchByStart(chrom, stop-HaloDesign.MAX_AMPLICON_LENGTH, stop, strand);
    
        // Entries on another chromosome get the value 1<<30, so they never become best and never
        // end the scan.
        int amd = (store[bestA].chrIndex == GenomicLocation.chrIndex(chrom)) ? 
                GenomicLocation.locationCompareStartStopStrand(store[bestA],chrom,start,chrom,stop,strand) : (1 << 30);
        best = bestA;
        if (0 > amd) {
            amd = -amd;
        }
        for (int i = bestA; i < storeSize; i++) {
            Amplicon a = store[i];
            // With a strand given, entries on the other strand are skipped; a zero strand accepts
            // every entry.
            if ((null == a) || (('\0' != strand) && !(strand == a.strand))) {
                continue;
            }
            int d = (store[i].chrIndex == GenomicLocation.chrIndex(chrom)) ? GenomicLocation.locationCompareStartStopStrand(a,chrom,start,chrom,stop,strand) : (1 << 30);
            // The scan ends at the first same-chromosome entry comparing more than 500 past the
            // query; negative values are folded to their magnitude.
            if ((d > 500) && ((1 << 30) != d)) {
                break;
            }
            if (0 > d ) {
                d = -d;
            }
            if (d < amd) {
                best = i;
                amd = d;
            }
        }
        return best;
    }
    
    public Amplicon getAmpliconByName(String name, SAMRecord sam) {
        if (Amplicon.DEFAULT_AMPLICON_NAME.equals(name)) {
            return getDefaultAmplicon();
        }
        // The name must be in the layout getName builds, because it is parsed back into the
        // location used as key.
        if (null != fastLookup) {
            return fastLookup.get(Amplicon.genLocationFromName(name));
        }
                
        // Look for amp name, starting at SAM record min range
        // Alignment start and end are numbers along the DNA, regardless of strand
        int locRange = Math.abs(sam.getInferredInsertSize());
        // The window is the absolute insert size plus read length, or minRange when the insert
        // size is 0, e.g. 300 and 150 give 450, so a read starting at 10000 is searched from 9550.
        if (0 == locRange) {
            locRange = minRange;
        } else {
            locRange += sam.getReadLength();
        }
        int  ampIndex = ampliconSearchByStart(sam.getReferenceName(), sam.getAlignmentStart()-locRange, sam.getAlignmentStart()+locRange, '\0');
        // The search only gives a starting slot: names are matched forward to the end, then
        // backward to slot 0; null when no name matches.
        for (int i = ampIndex; i < storeSize; i++) {
            if (name.equals(store[i].getName())) {
                return store[i];
            }
        }
        for (int i = ampIndex; 0 <= i; i--) {
            if (name.equals(store[i].getName())) {
                return store[i];
            }
        }
        return null;
    }

    /**
     * Linear scan of every slot by name; the SAM record is not used.
     */
    public Amplicon getAmpliconByNameDBG(String name, SAMRecord sam) {
        for (int i = 0; i < storeSize; i++) {
            if (store[i].getName().equals(name)) {
                return store[i];
            }
        }
        return null;
    }

    /**
     * Sorts slots 1 to storeSize-1 so the default amplicon stays first, orders null holes last and
     * then trims them from storeSize; equal locations are ordered by name.
     */
    public synchronized void sortAmpliconStoreByLocation() {
        if (needSorting) {
            Arrays.sort(store,1,storeSize,new Comparator<Amplicon>() {
                @Override
                public int compare(Amplicon o1, Amplicon o2) {
                    if (null == o1) {
                        if (null == o2) {
                            return 0;
                        }
                        return 1;
                    }
                    if (null == o2) {
                        return -1;
                    }
                    return ampliconLocationCompareFull(o1, o2);
                }
            });
        }
        needSorting = false;
        while((0 < storeSize) && (null == store[storeSize-1])) {
            storeSize--;
        }
    }
    
    /**
     * After sorting, each run of entries equal under ampliconLocationCompareStartStopStrand keeps
     * only its first member, then survivors are shifted down in order, e.g. default, A, A', B
     * becomes default, A, B with storeSize 3.
     */
    public synchronized void removeLocationDuplicates() {
        if (needSorting) {
            sortAmpliconStoreByLocation();
        }
        int next, first;
        for (next = 1; next < storeSize; next++) {
            first = next-1;
            while((next < storeSize) && (0 == ampliconLocationCompareStartStopStrand(store[first],store[next]))) {
                remove(next++); // also drops it from the fast lookup, which then points at the kept one
                if (null != fastLookup) fastLookup.put(store[first],store[first]);
            }
        }
        int nextStored = 0;
        next = 0;
        while(next < storeSize) {
            if (null == store[next]) {
                next++;
                continue;
            }
            store[nextStored++] = store[next++];
        }
        storeSize = nextStored;
    }
    
    public Amplicon insert(Amplicon amplicon) {
        if (null != fastLookup) {
            append(amplicon);
            return amplicon;
        }
        throw new RuntimeException("ERROR: trying to use AmpliconStore.insert() without fastLookup enabled (internal error)");
    }

    /**
     * Appends without checking for an existing entry, so duplicates are avoided only when the
     * caller looked first, as ampliconLookupOrCreate does.
     */
    public synchronized Amplicon insertWithFastLookup(String ampName, String chrom1, int start1, char strand1, String chrom2, int stop2, char strand2) {
        Amplicon amplicon = new Amplicon(ampName,chrom1,start1,strand1,chrom2,stop2,strand2);
        append(amplicon);
        return amplicon;
    }
    
    public static int ampliconLocationCompareStartStopStrand(GenomicLocation a1,GenomicLocation a2) {
        return GenomicLocation.locationCompareStartStopStrand(a1,a2.chrIndex,a2.start,a2.chrIndex2,a2.stop,a2.strand);
    }

    /**
     * Orders by location, then by getName, so amplicons at the same location still have a fixed
     * sort order.
     */
    public static int ampliconLocationCompareFull(Amplicon a1,String ampName,String chr,int start1,String chr2,int stop1,char strand1) {
        int d = GenomicLocation.locationCompareStartStopStrand(a1,chr,start1,chr2,stop1,strand1);
        if (0 != d) {
            return d;
        }
        return a1.getName().compareTo(ampName);
    }
    
    public static int ampliconLocationCompareFull(Amplicon a1,Amplicon a2) {
        int d = GenomicLocation.locationCompareStartStopStrand(a1,a2.chrIndex,a2.start,a2.chrIndex2,a2.stop,a2.strand);
        if (0 != d) {
            return d;
        }
        return a1.getName().compareTo(a2.getName());
    }
}
