/*
 * Stores int entries in a fixed number of rows and picks a row by masking a key with nRows-1, so a
 * power-of-two nRows such as the default maps each key to its low bits. putNoCheckNoSort appends
 * an entry to its row. When the table is sorted, it instead uses indirectBinarySearch so the row
 * stays ordered by the base element each entry indexes. Rows are allocated on first use and grown
 * by copying. getRow and getSize expose a row's backing array and its used length, and intersect
 * walks a row against an ascending list.
 */
package com.telvizo.locatit.main;

public class IndexTable {

    public static final int defaultNRows = 1 << 16;
    public static final int defaultRowSize = 100;
    public static final double rowGrowthFactor = 2.0;

    final int nRows;
    final int[][] rows;
    /**
     * Count of used slots in each row; the backing array can be longer, and slots past this count
     * hold no entries.
     */
    final int[] rowSizes;
    int totalSize;

    final boolean sorted;
    /**
     * Row entries are indices into this array, and a sorted table orders rows by comparing these
     * elements; putNoCheckNoSort replaces it before each search.
     */
    Comparable<Object>[] base;

    public IndexTable() {
        this.nRows = defaultNRows;
        this.rows = new int[nRows][];
        this.rowSizes = new int[nRows];
        this.totalSize = 0;
        this.sorted = false;
        this.base = null;
    }
    public IndexTable(final int nRows, boolean sorted, Comparable<Object>[] base) {
        this.nRows = nRows;
        this.rows = new int[this.nRows][];
        this.rowSizes = new int[this.nRows];
        this.totalSize = 0;
        this.sorted = sorted;
        this.base = base;
    }

    // return a position from which to insert in this row
    public int indirectBinarySearch(int row, Object value) {
        // Searching starts at index 0, so every slot of the row is compared against the value.
        int lb = 0;
        int db = rowSizes[row]-1;
        int e = 0;
        int c = 0;
        int[] rowArray = rows[row];

        while( lb <= db) {

            e = (lb+db)/2;
            c = base[rowArray[e]].compareTo(value);

            if( 0 == c )
                break;

            else if( 0 > c ) {
                lb = e + 1;
            }
            else {
                db = e-1;
            }
        }
        // With no equal element, e is the last midpoint, and the insertion point is just after it
        // when that element was smaller. For row elements 10, 20, 30, searching 25 ends at e=2
        // with 30 greater and returns 2, while 35 ends at e=2 with 30 smaller and returns 3. An
        // empty row skips the loop and returns 0.
        if (0 > c) e++;
        return e;
    }

    // appends to the row, or inserts in order when the table is sorted
    public int putNoCheckNoSort(final int key, final int value, Comparable<Object>[] base) {
        this.base = base;
        final int index = key & (nRows - 1);
        if (null == rows[index]) {
            // create new row
            rows[index] = new int[defaultRowSize];
        }
        // A full row doubles, e.g. 100 slots to 200, so the shift below always has a free slot.
        if (rowSizes[index] == rows[index].length) {
            // extend this row
            int[] newData = new int[(int) (rows[index].length * rowGrowthFactor)];
            System.arraycopy(rows[index], 0, newData, 0, rows[index].length);
            rows[index] = newData;
        }
        final int[] rowArray = rows[index];
        if (sorted) {
            // insert
            final int insPoint = indirectBinarySearch(index, this.base[value]);
            // Moves entries from the insertion point one slot right; when an equal element is
            // found, its own position is returned, so the new entry goes in front of it.
            for (int dest = rowSizes[index]; dest > insPoint; dest--) {
                rowArray[dest] = rowArray[dest - 1];
            }
            rowArray[insPoint] = value;
        } else {
            rowArray[rowSizes[index]] = value;
        }
        totalSize++;
        // Returns the row's new size; a value already present is added again, since nothing checks
        // for it.
        return ++rowSizes[index];
    }

    public int[] getRow(int key) {
        int row = key & (nRows - 1);
        // May be null for a row never used and is usually longer than getSize(key); only the
        // leading entries are valid.
        return rows[row];
    }

    public int getSize(int key) {
        int row = key & (nRows - 1);
        return rowSizes[row];
    }

    int getSize() {
        return totalSize;
    }

    // return intersection of a sorted row with a sorted list
    // if sorted order maintained this is more efficient than and+countBits
    public int[] intersect(int row, int[] l1, int size) {
        if (null == l1) return null;

        // Unlike the other methods, row is used directly as an index, without masking.
        int[] l2 = rows[row];
        if (null == l2) return null;

        int[] result;
        int nResults = 0, idx1 = 0, idx2;
        result = new int[size];
        // Merge walk: the row's used slots and the first size entries of l1 must both be ascending
        // as ints. For row 2,5,9 and l1 1,5,9,12, matches 5 and 9 are kept, then the row runs out
        // at 12 and the loop stops.
        for (idx2 = 0; idx2 < size; idx2++) {
            while ( idx1 < rowSizes[row] && l2[idx1] < l1[idx2]) {
                idx1++;
            }
            if ( idx1 == rowSizes[row]) break;
            if ( l2[idx1] == l1[idx2]) {
                result[nResults++] = l1[idx2];
            }
        }
        // Null, here and above, means no match, a null list or a row never allocated.
        if (0 == nResults) {
            return null;
        } else {
            return result;
        }
    }
}
