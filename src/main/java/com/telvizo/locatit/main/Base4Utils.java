/*
 * Packs DNA bases into int and long words and compares them with bit operations. Two 2-bit layouts
 * are used. In the interleaved one, built by base4EncodeRef and base4EncodeRead and read by
 * getBase, putBase, editDistance and base4DecodeRead, each 4-bit nibble holds a strand-1 base in
 * its upper pair and a strand-0 base in its lower pair. In the left-aligned one, built by
 * base4EncodeForwardLeft and read by the VarLength methods, each int holds 16 bases. A 3-bit
 * layout adds N and an "other" code: it packs barcodes of up to BARCODE_LENGTH bases into one int
 * (short ones negated together with their length), whole sequences into arrays padded with code 7,
 * and 20-base k-mers into a long. The mismatch routines XOR two words, fold each base's bits onto
 * one flag bit, then count the flags or search for the highest one.
 */
package com.telvizo.locatit.main;

import java.util.Arrays;

/** Methods to encode/decode 20bases reads as 64bits long ints. Fast compare option. */
public class Base4Utils
{
    // Base ordering, all ambiguous codes get mapped to 0 (A) on the encoded/compressed version
    public static final int captureSize = 20, primaryStart = 4, primarySize = 16;
    /**
     * Masking a character with 7 keeps enough bits to tell the four bases apart in either case: A
     * gives 1, C 3, G 7 and T 4, and fourBase turns those into 0, 1, 2 and 3.
     */
    public static final int base4Mask = 0x0007;
    /**
     * Codes are A=0, C=1, G=2, T=3, so a base's complement is 3 minus its code; N lands on index 6
     * and gets 0.
     */
    public final static int [] fourBase = { 0, 0, 0, 1, 3, 0, 0, 2 };
    /**
     * Same indexing as fourBase but yields the complement's code: A gives 3 (T), C 2 (G), G 1 (C),
     * T 0 (A).
     */
    public final static int [] fourBaseComplement = { 0, 3, 0, 2, 0, 0, 0, 1 };
    public final static char [] fourBaseToChar = { 'A', 'C', 'G', 'T' };
    /**
     * Entry n is n with its four bits reversed and then inverted: 1 (0001) reverses to 1000 and
     * inverts to 0111, giving 0x7.
     */
    public final static int [] bitReversedComplemented = { 0xF, 0x7, 0xB, 0x3, 0xD, 0x5, 0x9, 0x1, 0xE, 0x6, 0xA, 0x2, 0xC, 0x4, 0x8, 0x0 };
	/**
	 * Each nibble k, counted from the low end, is looked up and placed at nibble 7-k, so bit p of
	 * i ends up inverted at bit 31-p; the result is the bitwise NOT of i with its 32 bits in
	 * reverse order.
	 */
	int reverseComplement (int i)
	{
		return (bitReversedComplemented[i     &   0xF] << 0x1C |
		        bitReversedComplemented[i >>> 4 &   0xF] << 0x18 |
		        bitReversedComplemented[i >>> 8 &   0xF] << 0x14 |
		        bitReversedComplemented[i >>> 12&   0xF] << 0x10 |
		        bitReversedComplemented[i >>> 16&   0xF] << 0x0C |
		        bitReversedComplemented[i >>> 20&   0xF] << 0x08 |
		        bitReversedComplemented[i >>> 24&   0xF] << 0x04 |
		        bitReversedComplemented[i >>> 28&   0xF] ); 
	}
	/**
	 * Builds the 64-bit version from two 32-bit ones: the image of the low word goes to the top
	 * and the image of the high word to the bottom.
	 */
	long reverseComplement (long i)
	{
		// The & 0xFFFFFFFFL keeps the sign of the int result for the high word from filling the
		// upper half when it is widened to long.
		return ( ((long)reverseComplement((int)(i & 0xFFFFFFFFL))) << 32 | (reverseComplement((int)(i >>> 32)) & 0xFFFFFFFFL) ); 
	}

	/**
	 * Masking with 0xF separates A (1), C (3), G (7), T (4) and N (14); octBase turns these into 0
	 * to 4 and every other value into 7.
	 */
	public static final int base8Mask = 0x000F;
	public final static int [] octBase = { 7, 0, 7, 1, 3, 7, 7, 2, 7, 7, 7, 7, 7, 7, 4, 7 };
	/**
	 * Complement codes with the same indexing; N stays 4 and anything unrecognised stays 7.
	 */
	public final static int [] octBaseComplement = { 7, 3, 7, 2, 0, 7, 7, 1, 7, 7, 7, 7, 7, 7, 4, 7 };
	/**
	 * Indexed by 3-bit codes; octBase and octBaseComplement never produce 5 or 6, and 7 prints as
	 * '?'.
	 */
	public final static int [] octBaseToChar = { 'A', 'C', 'G', 'T', 'N', '5', '6', '?' };
    /** Method retrieve the encoded/compressed base at position for the read, use with caution. */
    static int getBase (int [] encoded, int pos, int strand) { int idx = pos/8, sh = ((idx < 2 ? 7 : 3) - pos%8 << 2) | strand << 1; return (encoded [idx] >>> sh) & 3; }
    /**
     * Reads the left-aligned layout: base 0 sits in bits 31-30 of int 0, so position 17 is int 1
     * shifted right by 2*(15-1) = 28.
     */
    static int getBaseVarLength (int[]encoded, int pos) { int idx = pos/16, sh = 2*(15 - pos%16); return (encoded [idx] >>> sh) & 3; }
    /**
     * Uses the same shift as getBase: int pos/8 holds eight positions as nibbles, the first two
     * ints with position 0 in the top nibble, the third with its first position in nibble 3
     * because 20 positions only fill its low 16 bits. Strand 1 adds 2 to select the upper pair.
     * Subtraction binds before << and << before |. Example: pos 17, strand 1 gives int 2 and shift
     * (3-1)*4 | 2 = 10. The two bits are cleared before the OR, so base must be 0 to 3 or it
     * spills into neighbours.
     */
    static void putBase (int [] encoded, int pos, int strand, int base) { int idx = pos/8, sh = ((idx < 2 ? 7 : 3) - pos%8 << 2) | strand << 1; encoded [idx] &= ~(3 << sh); encoded [idx] |= (base << sh); }


	/** Compute the edit distance between two encoded/compressed strings. */
	static int editDistance (int [] seq1, int [] seq2, int strand)
	{
		// A single row of the Levenshtein table: before row j is processed, src[i] holds the
		// distance between the first j-1 bases of seq1 and the first i bases of seq2.
		int src [] = new int [ captureSize + 1 ];
		for (int j = 0; j <= captureSize; ++j)
		{
			// tmp carries the value just computed in row j, starting with column 0, whose value is
			// j.
			int tmp = j;
			for (int i = 0; i <= captureSize; ++i)
				if (0 == j) src[i] = i;
				else if (0 < i) {
					// next starts as the diagonal entry, still untouched because src[i-1] is
					// overwritten only after this read. Equal bases take it unchanged; unequal
					// ones take one plus the smallest of diagonal, left (tmp) and above (src[i]).
					int next = src[i - 1];
					if (getBase (seq1, j - 1, strand) != getBase (seq2, i - 1, strand)) next = 1 + Math.min( Math.min (next, tmp), src[i] );
					// Writing row j one column late keeps the old src[i] available as the diagonal
					// for column i+1.
					src[i - 1] = tmp; tmp = next; }
			// The last column never gets the late write inside the loop, so it is stored here; row
			// 0 was already filled by the j == 0 branch.
			if (0 < j) src[captureSize] = tmp; }
		// Identical reads give 0, since every diagonal step adds nothing. Only positions 0 to 19
		// of the chosen strand are compared, through getBase.
		return src [captureSize]; }

	/**
	 * Same rolling-row computation as editDistance, but over the first barcodeLength bases of the
	 * left-aligned layout read by getBaseVarLength; a length of 0 returns 0.
	 */
	static int editDistanceVarLength (int [] seq1, int [] seq2, int barcodeLength)
	{
		int src [] = new int [ barcodeLength + 1 ];
		for (int j = 0; j <= barcodeLength; ++j)
		{
			int tmp = j;
			for (int i = 0; i <= barcodeLength; ++i)
				if (0 == j) src[i] = i;
				else if (0 < i) {
					int next = src[i - 1];
					if (getBaseVarLength (seq1, j - 1) != getBaseVarLength (seq2, i - 1)) next = 1 + Math.min( Math.min (next, tmp), src[i] );
					src[i - 1] = tmp; tmp = next; }
			if (0 < j) src[barcodeLength] = tmp; }
		return src [barcodeLength]; }


	/* Utilities to show the differences between two encoded/decoded strings. */
	static String showDifference (byte [] enc1, byte [] enc2) { StringBuffer sb = new StringBuffer (); StringBuffer d1 = null, d2 = null;
		// -1 means no run of differences is open; otherwise it is the index where the open run
		// began.
		int position = -1;
		// i and j advance together, so enc1[j-1] below is the same index as enc2[i]; enc1 must be
		// at least as long as enc2.
		for (int i = 0, j = 0; i < enc2.length; ++i)
			if (enc2[j++] != enc1[i]) {
				if(0 > position) {position = i; d1 = new StringBuffer(); d2 = new StringBuffer(); }
				d1.append( (char)enc1[ j - 1 ] ); d2.append( (char)enc2 [i] ); }
			else if (0 <= position) { sb.append( " " ).append( position ).append( ":" ).append( d1 ).append( "/" ).append( d2 );
				position = -1; }
		// A run that reaches the end of enc2 is flushed here. Example: ACGT against AGCT gives "
		// 1:CG/GC".
		if (0 <= position) sb.append( " " ).append( position ).append( ":" ).append( d1 ).append( "/" ).append( d2 );
		return sb.toString (); }
	/**
	 * Reads enc1 as triples of a position and two base codes 0 to 3, printing each as " pos:X/Y";
	 * {5, 0, 3} prints " 5:A/T". A negative position ends the list; otherwise the array must end
	 * on a triple boundary. A null input gives null.
	 */
	static String showDifference (byte [] enc1) { if (null == enc1) return null; StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < enc1.length; ++i) { byte position = enc1[i++]; if (0 != i && 0 > position) break; char d1 = fourBaseToChar[ enc1[i++] ], d2 = fourBaseToChar[ enc1[i] ];
			sb.append( " " ).append( position ).append( ":" ).append( d1 ).append( "/" ).append( d2 );
			position = -1; }
		return sb.toString (); }

	/* Utilities to show the translation of the encoded/compressed quality values into ASCII characters. */
	static byte [] decodeQuality (byte [] enc1, int base) { if (null == enc1) return null; byte mx = 0; byte [] dec = new byte [ enc1.length ];
		// Bytes from base up to 126 become their offset from base, so '5' (53) with base 33 gives
		// 20; anything else becomes 0. A null input gives null.
		for (int i = 0; i < enc1.length; ++i) { if (base <= enc1 [i] && 126 >= enc1 [i]) dec [i] = (byte)(enc1 [i] - base); else dec [i] = 0;
			if (mx < dec [i]) mx = dec [i]; } 
		return dec; }
	/**
	 * Inverse of decodeQuality for values 0 to 90: 20 with base 33 prints '5'; values outside that
	 * range print '!'.
	 */
	static String qualToString (byte [] enc1, int base) { StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < enc1.length; ++i)
			if (0 <= enc1 [i] && enc1 [i] <= 90) sb.append( (char)(base + enc1 [i]) );
			else sb.append( '!' );
		return sb.toString (); }


	/* Utilities to count the number of bits sets in a int or long integer (Hamming weight). */
	static final int nBitsUp (int i) {
		// Parallel bit count: each 2-bit field first becomes the count of its own bits, then
		// adjacent fields are summed into 4-bit counts.
		i = i - ((i >>> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
		// Masking leaves a count in each byte; multiplying by 0x01010101 adds all four bytes into
		// the top byte, which >>> 24 extracts.
		return (((i + (i >>> 4)) & 0x0F0F0F0F) * 0x01010101) >>> 24; }
	static final int nBitsUp (long i) {
		i = i - ((i >>> 1) & 0x5555555555555555L);
		i = (i & 0x3333333333333333L) + ((i >>> 2) & 0x3333333333333333L);
		// As in the int version, but the multiply by 0x0101010101010101 sums eight byte counts
		// into the top byte, taken by >>> 56.
		return (int)(((i + (i >>> 4)) & 0x0F0F0F0F0F0F0F0FL) * 0x0101010101010101L >>> 56); }
	/**
	 * Skips the first step of nBitsUp, which is only correct when bits can be set only at
	 * positions 0x55555555: each 2-bit field then already holds its own count of 0 or 1. The
	 * folded values the mismatch routines pass meet this.
	 */
	static final int nBitsUpOddBitsOnly (int i) {
		i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
		return (((i + (i >>> 4)) & 0x0F0F0F0F) * 0x01010101) >>> 24; }


    /**
     * Counts differing 2-bit bases between two longs holding up to 32 bases each; equal words
     * return 0 at once.
     */
    public static int numberOfBase4Mismatches (long bMer3, long bMer2)
    {
    	int mismatches = 0;
    	if (bMer3 != bMer2)
    	{
    		long result = bMer3 ^ bMer2;
    		// The fold moves the high bit of each base's XOR onto its low bit and ORs them,
    		// leaving one flag per differing base: A (00) against G (10) gives XOR 10, which folds
    		// to 01.
    		mismatches += nBitsUp( (( ( result ) & 0xAAAAAAAAAAAAAAAAL) >>> 1 | result) & 0x5555555555555555L ) ;
    	}
    	return mismatches;
    }

    /* Utilities to count the number of bit-pairs mismatching between two encoded int[3] or one int bMers,
     * taking advantage of that for either int the 16 bit-pairs used to encode the bases we only need at most
     * 32 bits. So, we can use the odd bits (i.e. 0x55555555) as just flags to the even bits (0xAAAAAAAA).
     * Have on a register the result, (0xAAAAAAAA) move it to the right one place and using an OR set the
     * expression to 0xE.E.E.E.. where E means the even positions still have value, then using a mask (0x55555555)
     * just leave the odd positions with bits up (from doing the OR with a zero). So, count the bits for each position,
     * and apply an simple addition. */
    public static final int numberOfBase4Mismatches (int [] bMer2, int [] bMer3)
    {
    	// Counts differing bit-pairs across the three ints, each compared separately; arrays need
    	// at least three elements. For the 20-position interleaved layout the third int's upper
    	// half is 0, so the total is at most 40, two fields per position.
    	int mismatches = 0;
    	if (bMer2[0] != bMer3[0]) { int result = (bMer2[0] ^ bMer3[0]); mismatches += nBitsUpOddBitsOnly( (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555 ); }
    	if (bMer2[1] != bMer3[1]) { int result = (bMer2[1] ^ bMer3[1]); mismatches += nBitsUpOddBitsOnly( (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555 ); }
    	if (bMer2[2] != bMer3[2]) { int result = (bMer2[2] ^ bMer3[2]); mismatches += nBitsUpOddBitsOnly( (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555 ); }
    	return mismatches;
    }

    public static final int numberOfBase4MismatchesVarLength (int [] bMer2, int [] bMer3, final int barcodeLength)
    {
    	int mismatches = 0;
    	// Splits the length into whole ints of 16 bases and a remainder: barcodeLength 20 gives
    	// one whole int and 4 bases in the next.
    	final int barcodeLengthIntegers = barcodeLength / 16, nUnassignedBases2LastInteger = barcodeLength % 16;
    	for (int i = 0; i < barcodeLengthIntegers; ++i)
    		if (bMer2[i] != bMer3[i]) { int result = (bMer2[i] ^ bMer3[i]); mismatches += nBitsUpOddBitsOnly( (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555 ); }
    	if (0 != nUnassignedBases2LastInteger) {
    		// The shift binds before &, so the XOR is masked by 0xC0000000 shifted arithmetically,
    		// which copies its sign bit: 4 remaining bases shift it by 6 to 0xFF000000, keeping
    		// exactly their 8 bits and dropping the padding.
    		final int result = (bMer2[barcodeLengthIntegers] ^ bMer3[barcodeLengthIntegers]) & 0xC0000000 >> 2*(nUnassignedBases2LastInteger-1);
    		mismatches += nBitsUpOddBitsOnly( (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555 ); }
    	return mismatches;
    }

    /* Utility to discover the first mismatching position between two bMers, see numberOfBase4Mismatches for details. */
    public static int firstBase4MismatchVarLength (int [] bMer2, int [] bMer3, final int barcodeLength)
	{
		final int lastInteger = (15 + barcodeLength) / 16; // number of integers holding bases
    	final int nUnassignedBases2LastInteger = barcodeLength % 16;
		for(int i=0; i<lastInteger; ++i)
			if (bMer2[i] != bMer3[i]) {
				int result = (bMer2[i] ^ bMer3[i]); 
				// for the last int we need to use the mask
				if ( i == lastInteger - 1 && 0 != nUnassignedBases2LastInteger) {
					// Same arithmetic-shift mask as in numberOfBase4MismatchesVarLength, applied
					// only to a partial last int.
					result = result & (0xC0000000 >> 2*(nUnassignedBases2LastInteger-1)); }
				// and fold each base's two bits into a single flag bit
				result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
				// After folding, base k of this word has its flag at bit 30-2k, and bit 31 is
				// always cleared. The highest set flag is therefore the first mismatch, and plain
				// signed ">=" comparisons against each base's own flag find it by binary search.
				if (result >= 0x00010000) {
					// Example: a lone mismatch at base 5 folds to 0x00100000, which passes the
					// first test, fails 0x01000000 and 0x00400000, and meets 0x00100000, returning
					// i*16 + 5.
					if (result >= 0x01000000) {
						if (result >= 0x40000000) return i*16 + 0;
						if (result >= 0x10000000) return i*16 + 1;
						if (result >= 0x04000000) return i*16 + 2;
						return i*16 + 3; }
					if (result >= 0x00400000) return i*16 + 4;
					if (result >= 0x00100000) return i*16 + 5;
					if (result >= 0x00040000) return i*16 + 6;
					return i*16 + 7;  }
				if (result >= 0x00000100) {
					if (result >= 0x00004000) return i*16 + 8;
					if (result >= 0x00001000) return i*16 + 9;
					if (result >= 0x00000400) return i*16 + 10;
					return i*16 + 11; }
				if (result >= 0x00000040) return i*16 + 12;
				if (result >= 0x00000010) return i*16 + 13;
				if (result >= 0x00000004) return i*16 + 14;
				return i*16 + 15; }
		return barcodeLength; // they are the same
	}

    /* Utility to discover the first mismatching position between two bMers, see numberOfBase4Mismatches for details. */
    static final int firstBase4Mismatch (int [] bMer2, int [] bMer3)
    {
        // Returns the bit-pair index 0 to 39 of the first difference in the interleaved layout, or
        // 40 when there is none. Index r belongs to read position r/2; even r is the strand-1
        // field and odd r the strand-0 field. The highest flag is found by the same signed binary
        // search as in firstBase4MismatchVarLength.
        if (bMer2[0] != bMer3[0]) {
        	int result = (bMer2[0] ^ bMer3[0]); result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
        	if (result >= 0x00010000) {
        		if (result >= 0x01000000) {
        			if (result >= 0x40000000) return 0;
        			if (result >= 0x10000000) return 1;
        			if (result >= 0x04000000) return 2;
        			return 3; }
        		if (result >= 0x00400000) return 4;
        		if (result >= 0x00100000) return 5;
        		if (result >= 0x00040000) return 6;
        		return 7;  }
        	if (result >= 0x00000100) {
        		if (result >= 0x00004000) return 8;
        		if (result >= 0x00001000) return 9;
        		if (result >= 0x00000400) return 10;
        		return 11; }
        	if (result >= 0x00000040) return 12;
        	if (result >= 0x00000010) return 13;
        	if (result >= 0x00000004) return 14;
        	return 15; }
        // The second int continues the numbering at 16.
        if (bMer2[1] != bMer3[1]) { int result = (bMer2[1] ^ bMer3[1]); result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
        if (result >= 0x00010000) {
        	if (result >= 0x01000000) {
        		if (result >= 0x40000000) return 16;
        		if (result >= 0x10000000) return 17;
        		if (result >= 0x04000000) return 18;
        		return 19; }
        	if (result >= 0x00400000) return 20;
        	if (result >= 0x00100000) return 21;
        	if (result >= 0x00040000) return 22;
        	return 23;  }
        	if (result >= 0x00000100) {
        		if (result >= 0x00004000) return 24;
        		if (result >= 0x00001000) return 25;
        		if (result >= 0x00000400) return 26;
        		return 27; }
        	if (result >= 0x00000040) return 28;
        	if (result >= 0x00000010) return 29;
        	if (result >= 0x00000004) return 30;
        	return 31; }
        // In the 20-position layout only the low 16 bits of the third int hold data, so the search
        // starts at the 0x00000100 split and numbers its eight pairs 32 to 39.
        if (bMer2[2] != bMer3[2]) { int result = (bMer2[2] ^ bMer3[2]);  result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
        	if (result >= 0x00000100) {
        		if (result >= 0x00004000) return 32;
        		if (result >= 0x00001000) return 33;
        		if (result >= 0x00000400) return 34;
        		return 35; }
        	if (result >= 0x00000040) return 36;
        	if (result >= 0x00000010) return 37;
        	if (result >= 0x00000004) return 38;
        	return 39; }
        return 40; // they are the same
    }

    /* Utility to obtain the mismatching positions between two bMers, see numberOfBase4Mismatches for details. */
    static byte [] base4Mismatches (int [] bMer2, int [] bMer3)
    {
    	// Indices are written in ascending order with the same numbering as firstBase4Mismatch; at
    	// most 40 of them plus the terminating 40 fit in 41 bytes.
    	byte [] mismatches = new byte [41]; int i = 0;
        if (bMer2[0] != bMer3[0]) {
        	int result = (bMer2[0] ^ bMer3[0]); result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
        		// The half-word and byte tests skip groups that hold no flags before the
        		// single-flag tests run.
        		if (0 != (result & 0xFFFF0000)) {
        			if (0 != (result & 0xFF000000)) {
        				if (0 != (result & 0x40000000)) mismatches[i++] = 0;
        				if (0 != (result & 0x10000000)) mismatches[i++] = 1;
        				if (0 != (result & 0x04000000)) mismatches[i++] = 2;
        				if (0 != (result & 0x01000000)) mismatches[i++] = 3; }
        			if (0 != (result & 0x00FF0000)) {
        				if (0 != (result & 0x00400000)) mismatches[i++] = 4;
        				if (0 != (result & 0x00100000)) mismatches[i++] = 5;
        				if (0 != (result & 0x00040000)) mismatches[i++] = 6;
        				if (0 != (result & 0x00010000)) mismatches[i++] = 7;  }}
        		if (0 != (result & 0x0000FFFF)) {
        			if (0 != (result & 0x0000FF00)) {
        				if (0 != (result & 0x00004000)) mismatches[i++] = 8;
        				if (0 != (result & 0x00001000)) mismatches[i++] = 9;
        				if (0 != (result & 0x00000400)) mismatches[i++] = 10;
        				if (0 != (result & 0x00000100)) mismatches[i++] = 11; }
        			if (0 != (result & 0x000000FF)) {
        				if (0 != (result & 0x00000040)) mismatches[i++] = 12;
        				if (0 != (result & 0x00000010)) mismatches[i++] = 13;
        				if (0 != (result & 0x00000004)) mismatches[i++] = 14;
        				if (0 != (result & 0x00000001)) mismatches[i++] = 15; }
        		}}
        if (bMer2[1] != bMer3[1]) { int result = (bMer2[1] ^ bMer3[1]); result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
        	if (0 != (result & 0xFFFF0000)) {
        		if (0 != (result & 0xFF000000)) {
        			if (0 != (result & 0x40000000)) mismatches[i++] = 16;
        			if (0 != (result & 0x10000000)) mismatches[i++] = 17;
        			if (0 != (result & 0x04000000)) mismatches[i++] = 18;
        			if (0 != (result & 0x01000000)) mismatches[i++] = 19; }
        		if (0 != (result & 0x00FF0000)) {
        			if (0 != (result & 0x00400000)) mismatches[i++] = 20;
        			if (0 != (result & 0x00100000)) mismatches[i++] = 21;
        			if (0 != (result & 0x00040000)) mismatches[i++] = 22;
        			if (0 != (result & 0x00010000)) mismatches[i++] = 23;  }}
        	if (0 != (result & 0x0000FFFF)) {
        		if (0 != (result & 0x0000FF00)) {
        			if (0 != (result & 0x00004000)) mismatches[i++] = 24;
        			if (0 != (result & 0x00001000)) mismatches[i++] = 25;
        			if (0 != (result & 0x00000400)) mismatches[i++] = 26;
        			if (0 != (result & 0x00000100)) mismatches[i++] = 27; }
        		if (0 != (result & 0x000000FF)) {
        			if (0 != (result & 0x00000040)) mismatches[i++] = 28;
        			if (0 != (result & 0x00000010)) mismatches[i++] = 29;
        			if (0 != (result & 0x00000004)) mismatches[i++] = 30;
        			if (0 != (result & 0x00000001)) mismatches[i++] = 31; }
        	}}
        // Only the low 16 bits of the third int are examined, matching the 20-position layout.
        if (bMer2[2] != bMer3[2]) { int result = (bMer2[2] ^ bMer3[2]);  result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555;
        	if (0 != (result & 0x0000FFFF)) {
        		if (0 != (result & 0x0000FF00)) {
        			if (0 != (result & 0x00004000)) mismatches[i++] = 32;
        			if (0 != (result & 0x00001000)) mismatches[i++] = 33;
        			if (0 != (result & 0x00000400)) mismatches[i++] = 34;
        			if (0 != (result & 0x00000100)) mismatches[i++] = 35; }
        		if (0 != (result & 0x000000FF)) {
        			if (0 != (result & 0x00000040)) mismatches[i++] = 36;
        			if (0 != (result & 0x00000010)) mismatches[i++] = 37;
        			if (0 != (result & 0x00000004)) mismatches[i++] = 38;
        			if (0 != (result & 0x00000001)) mismatches[i++] = 39; }
        		}}
        mismatches[i] = 40;
        // null when no flag was found, so callers must check for it before reading.
        if (0 < i) return mismatches; else return null; // they are the same
    }

    /* ALERT: sanity check!!!! Obtain the number of bases mismatching out of the comparison of upper 8b's. */
    static int sanityCheck (int [] aBc, int [] bBc)
    {
    	int mismatches = 0;
        // Shifting right by 24 keeps the top byte of the first int, the nibbles of positions 0 and
        // 1; the result counts differing bit-pairs among those four fields, 0 to 4.
        int a = aBc[0]>>>24, b = bBc[0]>>>24; if (a != b) { int result = (a ^ b);  result = (( ( result ) & 0xAAAAAAAA) >>> 1 | result) & 0x55555555; mismatches += nBitsUp(result); }
        return mismatches;
    }

    /* Utility to encode the reference bartcodes into compact bMer representations. */
    static int [] base4EncodeRef(byte [] kMer, int start, int length)
    {
    	// One int per 8 positions, rounded up: length 20 gives 3 ints.
    	int encoded [] = new int [ (7 + length)/8 ];
    	int baseIndex = start + 0;
    	// baseIndexRef walks backward from the end of kMer while baseIndex walks forward from
    	// start.
    	int baseIndexRef = kMer.length - 1 - start;
    	for (int i=0; i < encoded.length; ++i)
    		for(int j=0; j < 8; ++j) { // 4 bits per position: 2 for the base from the end, 2 for the base from the start
    			// One nibble per position is shifted in: the upper pair comes from the base at the
    			// back, not complemented, and the lower pair from the base at the front.
    			encoded[i] <<= 4;
    			encoded[i] |= fourBase[ base4Mask & kMer [ baseIndexRef-- ] ] << 2 |
    				fourBase[ base4Mask & kMer [ baseIndex++] ] ;
    			// Encoding stops when baseIndex reaches length or the array is full, leaving the
    			// last int's nibbles in its low bits: with start 0 and length 20 the third int
    			// holds 4 nibbles in bits 15 to 0, where getBase looks.
    			if (length <= baseIndex) break; }
    	return encoded; }

    /**
     * Same layout as the byte version, but the upper pair is the complement of kMerRc read
     * backward from its end and the lower pair is kMer read forward; both strings must hold enough
     * characters.
     */
    static int [] base4EncodeRef(String kMer, String kMerRc, int start, int length)
    {
    	int encoded [] = new int [ (7 + length)/8 ];
    	int baseIndex = start + 0;
    	int baseIndexRef = kMerRc.length() - 1 - start;
    	for (int i=0; i < encoded.length; ++i)
    		for(int j=0; j < 8; ++j) { // 4 bits per position: 2 for the complemented reverse base, 2 for the forward base
    			encoded[i] <<= 4;
    			encoded[i] |= fourBaseComplement[ base4Mask & kMerRc.charAt(baseIndexRef--) ] << 2 |
    				fourBase[ base4Mask & kMer.charAt(baseIndex++) ];
    			if (length <= baseIndex) break; }
    	return encoded; }

    /* Utility to encode the read barcodes into compact bMer representations. */
	static int [] base4EncodeRead (byte [] primary, byte [] reverse, int start, final int length) {
		// _P and _R both run forward from start; the primary base goes to the upper pair and the
		// reverse base to the lower pair.
		int encoded [] = new int [ (7 + length)/8 ]; int _P = start, _R = start;
		for (int i=0; i < (7+length)/8; ++i)
			for(int j=0; j < 8; ++j) {
				// A position past the end of either array, or an uppercase 'N' in either, makes
				// the whole result null; this is checked before each read.
				if (primary.length <= _P || 'N' == primary[_P] || reverse.length <= _R || 'N' == reverse[_R]) return null;
				encoded[i] <<= 4;
				int p = base4Mask & primary[_P++], r = base4Mask & reverse[_R++];
				encoded[i] |= fourBase[p] << 2 | fourBase[r];
				// Same stop rule as base4EncodeRef: the loop ends once _P reaches length.
				if (length <= _P) break; }
		return encoded; }

    /* Utility to decode the read barcodes. */
	static byte [] base4DecodeRead (int [] encoded) {
		if (null == encoded) return null;
		// 41 bytes: 20 strand-0 bases from index 0, a space at index 20, and 20 strand-1 bases
		// written backward from index 40.
		byte [] decoded = new byte [ captureSize + 20 + 1 ]; decoded[decoded.length/2] = ' ';
		int decodeIdx = 0, reverseIdx = decoded.length-1;
		for (int i=0; i < encoded.length; ++i) {
			// In the 20-position layout the last int holds only four nibbles in its low 16 bits,
			// so it is shifted up by 16 to bring them to the top, where the loop reads.
			int encodedBase = i < encoded.length - 1 ? encoded[i] : (encoded[i] << (Integer.SIZE/2));
			for(int j=0; j < 8; ++j) {
				// The top nibble's bits 1-0 are the strand-0 base and bits 3-2 the strand-1 base;
				// nibble 0x9 writes 'C' at the front and 'G' at the back.
				int baseAsInt = (encodedBase >>> (Integer.SIZE-4));
				decoded[decodeIdx++] = (byte) fourBaseToChar[ (baseAsInt & 3) ];
				decoded[reverseIdx--] = (byte) fourBaseToChar[ (baseAsInt >>> 2) ];
				encodedBase <<= 4;
				// Stops after 20 positions, so the input must follow the 20-position layout.
				if (captureSize == decodeIdx) break; } }
		return decoded; }

	public static int[] base4EncodeForwardLeft ( byte [] kMer, int from, int length )
	{
	    		// Returns null when the requested range runs past the end of the array.
	    		if (from + length > kMer.length) return null;
	    		int encoded[] = new int[(length+15)/16]; int baseIndex = from + 0;
	    		// Whole ints first, 16 bases each, with the first base in bits 31-30.
	    		for (int i=0; i<length/16; ++i )
	    			for(int j=0; j < 16; ++j) {
	    				encoded[i] <<= 2;
	    				encoded[i] |= fourBase[base4Mask & kMer [baseIndex++]] ; }
	    		// A partial last int still shifts 16 times but ORs in bases only while they
	    		// remain, so its bases are left-aligned with zeros (A) after them: length 20 puts
	    		// bases 16 to 19 in bits 31 to 24 of int 1.
	    		if (encoded.length > length/16)
	    			for(int j=0; j < 16; ++j) {
	    				encoded[encoded.length-1] <<= 2;
	    				if (from + length > baseIndex)
	    					encoded[encoded.length-1] |= fourBase[base4Mask & kMer [baseIndex++] ]; }
	    		return encoded;
	}
	/**
	 * Same as the byte version, reading characters from a String.
	 */
	public static int[] base4EncodeForwardLeft ( String kMer, int from, int length )
	{
	    		if (from + length > kMer.length()) return null;
	    		int encoded[] = new int[(length+15)/16]; int baseIndex = from + 0;
	    		for (int i=0; i<length/16; ++i )
	    			for(int j=0; j < 16; ++j) {
	    				encoded[i] <<= 2;
	    				encoded[i] |= fourBase[base4Mask & kMer.charAt(baseIndex++)] ; }
	    		if (encoded.length > length/16)
	    			for(int j=0; j < 16; ++j) {
	    				encoded[encoded.length-1] <<= 2;
	    				if (from + length > baseIndex)
	    					encoded[encoded.length-1] |= fourBase[base4Mask & kMer.charAt(baseIndex++)]; }
	    		return encoded;
	}
	public static long base4EncodeForwardLeft ( String kMer )
	{
		// Encodes at most the first 32 characters, right-aligned in the long: "ACGT" gives 00 01
		// 10 11, that is 27.
		long encoded = 0L; int baseIndex = 0, kMerLength = kMer.length() < Long.SIZE/2 ? kMer.length() :  (Long.SIZE/2);
		for(int j=0; j < kMerLength; ++j) {
			encoded <<= 2;
			encoded |= fourBase[base4Mask & kMer.charAt(baseIndex++)]; }
		return encoded;
	}
	public static long base4EncodeForwardLeft ( byte [] kMer, int baseIndex )
	{
		// Encodes from baseIndex to the end of the array, capped at 32 bases, with the same
		// alignment; an index at or past the end gives 0.
		long encoded = 0L; int kMerLength = kMer.length - baseIndex < Long.SIZE/2 ? kMer.length - baseIndex :  (Long.SIZE/2);
		for(int j=0; j < kMerLength; ++j) {
			encoded <<= 2;
			encoded |= fourBase[base4Mask & kMer [baseIndex++] ]; }
		return encoded;
	}


	/**
	 * Reads backward from index length-1-from, complementing each base, for up to 32 bases; short
	 * arrays are read down to index 0. "ACG" with from 0 reads G, C, A as C, G, T, that is 01 10
	 * 11 = 27.
	 */
	public static long base4EncodeReverseRight ( byte [] kMer, int from )
	{
		long encoded = 0L; int baseIndex = kMer.length-1-from,
			kMerLength = kMer.length - from < Long.SIZE/2 ? kMer.length - from :  (Long.SIZE/2);
		for(int j=0; j < kMerLength; ++j) {
			encoded <<= 2;
			encoded |= fourBaseComplement[base4Mask & kMer [baseIndex--] ]; }
		return encoded;
	}



	/* Base8 encoding. */
	static final int BARCODE_LENGTH = 10; // length of the barcodes
	/**
	 * Three bits per base through octBase, first base highest; a full 10-base code uses bits 29 to
	 * 0 and stays positive. Null gives -1 and more than 10 bases throws.
	 */
	static int base8EncodeBarcode (byte [] barcode) { if (null == barcode) return -1;
		if (BARCODE_LENGTH < barcode.length) throw new RuntimeException( "ERROR: barcode " + new String(barcode) + " has more than " + BARCODE_LENGTH + " bases, cannot process." );
		int encoded = 0;
		for (int idx=0; idx<barcode.length; ++idx) { encoded <<= 3; encoded |= octBase[base8Mask & barcode [idx]]; }
		// Short codes keep their bases right-aligned in at most 27 bits, so the length fits above
		// them. Example: "T" gives -(0x08000003). An empty array gives 0, the same value as ten
		// A's.
		if (barcode.length < BARCODE_LENGTH) { // store the length from bit 27 on, and negate the value to mark it as a short barcode
			encoded = -( encoded | (barcode.length << 27) ); }
		return encoded; }

	static byte[] base8DecodeBarcode (int encoded) { int len = BARCODE_LENGTH;
		// Negative values are short codes: negating restores the length above bit 27 and the bases
		// below it. A length of 0 or above 9 gives null, which is how -1 decodes, since its
		// negation, 1, has length 0.
		if (0 > encoded) { encoded = -encoded; len = encoded >>> 27;
			// Shifting left by 3 per missing base moves the first base up to bits 29 to 27; the
			// length bits move above bit 29, outside the window the loop reads.
			if (0 == len || BARCODE_LENGTH - 1 < len) return null; encoded = encoded << (BARCODE_LENGTH - len) * 3; }
		byte [] decoded = new byte [ len ];
		// Each step reads bits 29 to 27 and then shifts the next base into place.
		for (int mask = encoded, idx = 0; idx < decoded.length; ++idx) { decoded [idx] = (byte) octBaseToChar[ (mask >>> 27) & 7 ];
		  	mask <<= 3; }
		return decoded; }

	static int base8ExtendShortCode (int encoded) {
		// Positive codes are already full length and come back unchanged; invalid lengths give -1.
		if (0 <= encoded) return encoded; else encoded = -encoded;
		int len = encoded >>> 27; if (0 == len || BARCODE_LENGTH - 1 < len) return -1;
		// Keeps the 27 base bits and appends code 4 (N) until there are 10 bases: the 8-base
		// ACGTACGT becomes ACGTACGTNN.
		int mirror = encoded & 0x7FFFFFF; for (int idx = len; idx < BARCODE_LENGTH; ++idx) { mirror <<= 3; mirror |= 4; }
		encoded = mirror;
		return encoded; }
	
	/**
	 * maskBase marks the 0x4 bit of every 3-bit slot, which is set for N (4) and for characters
	 * octBase maps to 7.
	 */
	static boolean base8BarcodeHasN (int encoded) { final long maskBase = 0x924924924924924L;
		if (0L != (maskBase & encoded)) {
			// A negative int is sign-extended to long and so always meets the mask's upper bits;
			// for short codes the test is repeated on the 27 base bits alone, after negation.
			if (0 > encoded) encoded = (-encoded & 0x07FFFFFF);
			if (0L != (maskBase & encoded)) return true; }
		return false; }

  	
	/**
	 * Low bit of each of the 20 three-bit slots filling bits 0 to 59; base8Mask0x2 and
	 * base8Mask0x4 mark the middle and top bits of each slot, and base8Mask0x3 its two low bits.
	 */
	final static long base8Mask0x1 = 0x0249249249249249L;
	final static long base8Mask0x2 = 0x0492492492492492L;
	final static long base8Mask0x4 = 0x0924924924924924L;
	final static long base8Mask0x3 = 0x06DB6DB6DB6DB6DBL;

	/**
	 * base8SlotNN is the low bit of slot NN counted from the first base: slot k starts at bit
	 * 3*(19-k), so slot 19 is bit 0 and slot 00 is bit 57.
	 */
	final static long base8Slot19 = 1L;
	final static long base8Slot18 = 8L;
	final static long base8Slot17 = 64L;
	final static long base8Slot16 = 512L;
	final static long base8Slot15 = 4096L;
	final static long base8Slot14 = 32768L;
	final static long base8Slot13 = 262144L;
	final static long base8Slot12 = 2097152L;
	final static long base8Slot11 = 16777216L;
	final static long base8Slot10 = 134217728L;

	final static long base8Slot09 = 1073741824L;
	final static long base8Slot08 = 8589934592L;
	final static long base8Slot07 = 68719476736L;
	final static long base8Slot06 = 549755813888L;
	final static long base8Slot05 = 4398046511104L;
	final static long base8Slot04 = 35184372088832L;
	final static long base8Slot03 = 281474976710656L;
	final static long base8Slot02 = 2251799813685248L;
	final static long base8Slot01 = 18014398509481984L;
	final static long base8Slot00 = 144115188075855872L;
	
	/**
	 * Bit 60, the first bit above the 20 slots.
	 */
	final static long base8Hdr = 0x1000000000000000L;

	/**
	 * Flag bits of the odd slots, each 6 bits apart; numberOfBase8Mismatches uses this both as a
	 * mask and as the multiplier that sums the lanes.
	 */
	final static long base8OddSlotsMask0x1 = (base8Slot01 | base8Slot03 | base8Slot05 | base8Slot07 | base8Slot09 | base8Slot11 | base8Slot13 | base8Slot15 | base8Slot17 | base8Slot19);
	/**
	 * Flag bits of the even slots, each 3 bits above its odd neighbour.
	 */
	final static long base8EvenSlotsMask0x1 = (base8Slot00 | base8Slot02 | base8Slot04 | base8Slot06 | base8Slot08 | base8Slot10 | base8Slot12 | base8Slot14 | base8Slot16 | base8Slot18);


	/* encode Kmers using 3 bits, k = 20. */
	static long base8EncodeForwardLeft ( byte [] kMer )
	{
		// Takes exactly the first 20 bases, first base in bits 59 to 57; kMer must hold at least
		// 20.
		long encoded = 0L; int baseIndex = 0;
		for(int j=0; j < captureSize; ++j) {
			encoded <<= 3;
			encoded |= (long)octBase[base8Mask & kMer [baseIndex++] ]; }
		return encoded;
	}

	public static long base8EncodeForwardLeft ( String kMer )
	{
		long encoded = 0L; int baseIndex = 0;
		for(int j=0; j < captureSize; ++j) {
			encoded <<= 3L;
			encoded |= (long)octBase[base8Mask & kMer.charAt(baseIndex++)]; }
		return encoded;
	}

	static long base8EncodeComplementAndReverseRight ( String kMer )
	{
		// Reads the last 20 characters backward and complements each, so slot 0 holds the
		// complement of the final character; N stays 4 and unknown characters 7.
		long encoded = 0L; int baseIndex = kMer.length()-1;
		for(int j=0; j < captureSize; ++j) {
			encoded <<= 3L;
			encoded |= (long)octBaseComplement[base8Mask & kMer.charAt(baseIndex--)]; }
		return encoded;
	}



	/* Utility to discover the first mismatching position between two bMers, see numberOfBase4Mismatches for details. */
	static final int firstBase8Mismatch (long bMer3, long bMer2)
	{
		if (bMer2 != bMer3) {
			long result = bMer3 ^ bMer2;
			// Folds the 0x2 bit of each slot's XOR onto its 0x1 bit, so a slot is flagged when its
			// two low bits differ; a difference in the 0x4 bit alone is not flagged, and slots
			// where bMer3 has its 0x4 bit set are cleared.
			result = (( ( result ) & base8Mask0x2) >>> 1 | result) & base8Mask0x1 & ~ ((bMer3 & base8Mask0x4) >>> 2);
			// Slot 0 holds the highest flag and bit 63 is never set, so signed comparisons find
			// the first mismatch. Example: only slot 6 differing leaves bit 39; it passes
			// base8Slot09 (bit 30), fails base8Slot04 (bit 45) and base8Slot05 (bit 42), and meets
			// base8Slot06.
			if (result >= base8Slot09) {
				if (result >= base8Slot04) {
					if (result >= base8Slot00) return 0;
					if (result >= base8Slot01) return 1;
					if (result >= base8Slot02) return 2;
					if (result >= base8Slot03) return 3;
					return 4; }
				if (result >= base8Slot05) return 5;
				if (result >= base8Slot06) return 6;
				if (result >= base8Slot07) return 7;
				if (result >= base8Slot08) return 8;
				return 9;  }
			if (result >= base8Slot14) {
				if (result >= base8Slot10) return 10;
				if (result >= base8Slot11) return 11;
				if (result >= base8Slot12) return 12;
				if (result >= base8Slot13) return 13;
				return 14; }
			if (result >= base8Slot15) return 15;
			if (result >= base8Slot16) return 16;
			if (result >= base8Slot17) return 17;
			if (result >= base8Slot18) return 18;
			return 19; }
		return 20; // they are the same
	}

	/* Use a similar method as the above base4 method, then sum the flags of pairs of slots and add them all up with a multiplication. */
	static final int numberOfBase8Mismatches (long bMer3, long bMer2)
	{
		if (bMer2 != bMer3) {
			// Same flagging as firstBase8Mismatch, except a slot is also cleared when bMer2 has
			// its 0x4 bit set.
			long result = bMer3 ^ bMer2; result = (( ( result ) & base8Mask0x2) >>> 1 | result) & base8Mask0x1 & ~ ((bMer3 & base8Mask0x4) >>> 2) & ~ ((bMer2 & base8Mask0x4) >>> 2);
			// Shifting even flags down by 3 adds each to its odd neighbour, giving ten counts of 0
			// to 2 spaced 6 bits apart. Multiplying by the odd-slot mask adds all ten into the
			// lane at bit 54; the largest total, 20, fits its 6 bits without carrying. All slots C
			// against all A gives 20.
			return (int)( ( (((( result ) & base8EvenSlotsMask0x1) >>> 3) + ( result & base8OddSlotsMask0x1)) * base8OddSlotsMask0x1 ) >>> 54) & 0x0000003F;
		    }
		return 0; // they are the same
	}

	/* Method to compare two base8 reads taking into consideration indels. It compute first the number of mismatches,
	 * then if more than two it checks for indels. So, in the case of using the results to filter out bMers, it could
	 * be faster to check enough without indels to fail or to check for indels. */
	public static final int numberOfBase8MismatchesWithIndel (long bMer3, long bMer2)
	{
		if (bMer2 != bMer3) {
			// Two or fewer plain mismatches are returned as they are; the shift tests run only
			// above two.
			final int mismatches = numberOfBase8Mismatches (bMer3, bMer2); if (2 >= mismatches) return mismatches;
			// Long.MIN_VALUE >> n sets the top n+1 bits, so for first mismatch f the mask keeps
			// the low 59-3f bits: the two low bits of slot f and every later slot. For f = 0 it
			// keeps bits 0 to 58.
			final long mask = ~(Long.MIN_VALUE >> (3*firstBase8Mismatch (bMer3, bMer2) + 4));
			final long example = bMer2 & mask;
			if ( example == (bMer3 >>> 3 & mask)) return 1; // bMer3 shifted by one base
			// Shifting left fills the last slot with 0, so bMer2's last slot is cleared before
			// comparing.
			if ( (example & ~7L) == (bMer3 << 3 & mask)) return 1; // bMer3 shifted by one base the other way
			// The same two tests with a two-slot shift count as two changes; if none match, the
			// plain mismatch count stands.
			if ( example == (bMer3 >>> 6 & mask)) return 2;
			if ( (example & ~0x3FL) == (bMer3 << 6 & mask)) return 2;
			return mismatches; }
		return 0; // they are the same
	}

	
	/* Encode a sequence using 3 bits per base, BARCODE_LENGTH bases per int, padding the last int with 7's. */
	static int [] base8EncodeSeq(final byte [] seq)
	{ if (null == seq) return null;
		// Rounds up to whole ints of 10 bases: 25 bases give 3 ints, the last holding 5 bases and
		// 5 slots of 7. An empty sequence gives an empty array.
		final int encodedLength = (BARCODE_LENGTH - 1 + seq.length)/BARCODE_LENGTH;
		int encoded[] = new int[encodedLength]; int baseIndex = 0;
		for (int i=0; i<encodedLength; ++i )
			for(int j=0; j < BARCODE_LENGTH; ++j) {
				encoded[i] <<= 3;
				// Characters that octBase maps to 7 encode the same as padding, and the decoders
				// treat them as padding.
				encoded[i] |= ( baseIndex < seq.length ? octBase[base8Mask & seq[baseIndex++]] : 7); }
		return encoded;
	}
	
	/* Obtain the length of the original sequence. */
	static int base8DecodeReadLength (int [] encoded) { if (null == encoded) return -1;
		// Only the last int can hold padding: its slots are read from bits 29 to 27 onward until
		// the first 7, giving 5 for the 25-base example and 25 in total.
		int lastInt = encoded [encoded.length-1], len = 0;
		for ( int mask = lastInt, i = 0; i<BARCODE_LENGTH; ++i , mask <<= 3 ) {
			if (7 == ( ( (mask & 0x38000000) >>> 27 ) ) ) break; len ++; }
		return ( BARCODE_LENGTH*(encoded.length-1) + len );
	}

	/* Decode a sequence encoded by base8EncodeSeq. */
	static byte [] base8DecodeRead (int [] encoded) { if (null == encoded) return null;
		final int lengthOfSequence = base8DecodeReadLength (encoded);
		byte [] decoded = new byte [ lengthOfSequence ];
		int decodeIdx = 0;
		for ( int i = 0; i<encoded.length ; ++i ) { int thisInt = encoded[i];
			for ( int mask = thisInt, j = 0; j<BARCODE_LENGTH; ++j , mask <<= 3 ) {
				int base = ((mask >>> 27) & 7);
				// Every 7 slot is skipped; with assertions enabled, the check below confirms the
				// count matches base8DecodeReadLength.
				if ( 7 != base ) decoded [decodeIdx++] = (byte) octBaseToChar[ base ]; } }
		assert decodeIdx == lengthOfSequence;
		return decoded; }

	/* Distance between two reads in decoded base8 format. */
	static int base8DistanceOnRevCompIntersect (int [] rvF, final int startF, int [] rvR, final int startR)
	{
		// Null input gives -1.
		if (null == rvF || null == rvR) return -1;
		// jR is how far rvR starts after rvF; when negative, the arrays swap so jR becomes a
		// non-negative offset into whichever one is now rvF.
		int distance = 0, jR = startR - startF;
		int [] auxRvec;
		if (0 > jR) { jR = -jR; // swap
			auxRvec = rvF; rvF = rvR; rvR = auxRvec; }
		byte [] decodedFwdRead = base8DecodeRead (rvF), decodedRevRead = base8DecodeRead (rvR);
		// The forward read is walked from jR to its end while the reverse read is walked from its
		// last base backward, each reverse byte passed through SequenceUtils.complementBase before
		// comparing; the reverse read must cover the walked part. Starts 5 and 8 give jR 3, so
		// forward index 3 meets the reverse read's last base.
		for (int iF = jR, iR = decodedRevRead.length - 1; iF < decodedFwdRead.length; )
			if ( decodedFwdRead [iF++] != SequenceUtils.complementBase( decodedRevRead[ iR-- ] ) ) ++distance;
		return distance; }

	/**
	 * Two base bits on top and six quality bits below, the same split that encodeBaseAndQuality
	 * and decodeBaseAndQuality write as the literals 6 and 0x3F.
	 */
	static final int baseEncodingShift = 6, baseEncodingMask = 0x3F;

	/* Encode base and quality into a single byte. */
	static void encodeBaseAndQuality(byte [] readVector, int startReadVector, byte [] seq, byte [] qual, int qualityBaseValue) {
		// Each byte gets the 2-bit base code in bits 7-6 and the quality offset in bits 5-0;
		// offsets must be 0 to 63 or they reach the base bits. 'G' with quality 'I' (73) and
		// offset 33 gives 2<<6 | 40 = 168, stored as byte -88. qual must be as long as seq, and
		// readVector needs room from startReadVector.
		for (int i = 0; i < seq.length; ++i) readVector [startReadVector + i] = (byte) ((fourBase[seq[i] & base4Mask] << 6) | (qual[i] - qualityBaseValue) );
	}
	/* Decode base and quality from a single byte. */
	static void decodeBaseAndQuality(byte [] readVector, byte [] qual, int qualityBaseValue) {
		// Works in place: readVector's bytes become base characters and qual receives quality plus
		// offset. 0x00FF keeps the byte's sign from filling the top bits before >>> 6, so -88
		// gives 168 >>> 6 = 2, 'G', and a quality of 40 + 33.
		for (int i = 0; i < readVector.length; ++i) { byte val = readVector[i]; readVector[i] = (byte) fourBaseToChar[ (0x00FF & val) >>> 6 ]; qual[i] = (byte) ( (val & 0x3F) + qualityBaseValue ); }
	}

	
	static int maxDiff = 0; static int [] stats = new int[ 32 ]; static boolean verbose = false;
	public static void main (String[] args) {
 		// Every slot of a is code 1 (C), compared with all A in 0L, so 20 mismatches are expected.
 		long a = base8Mask0x1;
 		int mismatches = numberOfBase8Mismatches(a, 0L);
 		if (20 != mismatches) System.err.println("***ERROR*** Result: " + mismatches + " != 20");
 		else System.out.println("Result: " + mismatches + " == 20. OK!\n");
 		// 0x4000 is bit 14, the 0x4 bit of slot 15, which turns that slot into code 5; the counter
 		// skips it, leaving 19.
 		mismatches = numberOfBase8Mismatches(a | 0x4000L, 0L);
 		if (19 != mismatches) System.err.println("***ERROR*** Result: " + mismatches + " != 19");
 		else System.out.println("Result: " + mismatches + " == 19. OK!\n");
 		mismatches = numberOfBase8MismatchesWithIndel(266305L, 266760L);
 		if (1 != mismatches) System.err.println("***ERROR*** Result: " + mismatches + " != 1");
 		else System.out.println("Result: " + mismatches + " == 1. OK!\n");

 		String seq = "CTCGTGGAGGTCAAAGCCACCTTTGGTTCTGCCATTGCTGCTGTGTGGAAGTTCACTCCTGCCTTTTCCTTTCCCTAGAGCCTCCACCACCCCGAGATCAC";
 		// Round trip through the 10-bases-per-int encoding; the two printed lengths should agree.
 		byte [] decoded = base8DecodeRead(base8EncodeSeq(seq.getBytes()));
 		System.out.println( seq + " " + seq.length() + "\n" + new String(decoded) + " " + decoded.length );
 		
 		seq = "CCAGGTGTAC"; byte [] encoded = seq.getBytes();
 		// A full 10-base barcode stays positive and decodes straight back.
 		decoded = base8DecodeBarcode(base8EncodeBarcode(encoded));
 		if (!Arrays.equals(encoded, decoded)) System.err.println( "***ERROR*** barcode encode/decode: '" + new String(encoded) + "' != '" + new String(decoded) + "'" );
 		else
 			System.out.println( "barcode encode/decode/extend OK: '" + seq + "' == '" + new String(decoded) + "'" );

 		encoded = new byte [] { 'A', 'C', 'G', 'T', 'A', 'C', 'G', 'T' };
 		int barcodeEnc = base8EncodeBarcode(encoded);
 		// An 8-base code is negative; extending it appends two N's, and both decoded forms are
 		// printed.
 		int extendedEnc = base8ExtendShortCode(barcodeEnc);
 		decoded = base8DecodeBarcode(barcodeEnc);
 		byte [] extended = base8DecodeBarcode(extendedEnc);
 		if (!Arrays.equals(encoded, decoded)) System.err.println( "***ERROR*** 8 bases barcode encode/decode: '" + new String(encoded) + "' != '" + new String(decoded) + "'" );
 		else System.out.println( "8 bases barcode test: " + new String(encoded) + " encode/decode/extend -> " + new String(decoded) + "/" + new String(extended) );

 		// The leading N encodes as 4 within a 6-base short code, and extending it appends four
 		// N's.
 		encoded = new byte [] { 'N', 'T', 'A', 'C', 'G', 'T' };
 		byte [] matchEnc = new byte [] { 'N', 'T', 'A', 'C', 'G', 'T', 'T', 'A', 'C', 'G' };
 		barcodeEnc = base8EncodeBarcode(encoded);
 		extendedEnc = base8ExtendShortCode(barcodeEnc);
 		numberOfBase8MismatchesWithIndel(base8EncodeBarcode(matchEnc), extendedEnc);
 		decoded = base8DecodeBarcode(barcodeEnc);
 		extended = base8DecodeBarcode(extendedEnc);
 		if (!Arrays.equals(encoded, decoded)) System.err.println( "***ERROR*** 6 bases barcode encode/decode: '" + new String(encoded) + "' != '" + new String(decoded) + "'" );
 		else System.out.println( "6 bases barcode test: " + new String(encoded) + " encode/decode/extend -> " + new String(decoded) + "/" + new String(extended) + " matching " + new String(matchEnc) );

 		encoded = new byte [] { 'T' };
 		barcodeEnc = base8EncodeBarcode(encoded);
 		// The one-base extreme: "T" extends to T followed by nine N's.
 		extendedEnc = base8ExtendShortCode(barcodeEnc);
 		decoded = base8DecodeBarcode(barcodeEnc);
 		extended = base8DecodeBarcode(extendedEnc);
 		if (!Arrays.equals(encoded, decoded)) System.err.println( "***ERROR*** 1 base barcode encode/decode: '" + new String(encoded) + "' != '" + new String(decoded) + "'" );
 		else System.out.println( "1 base barcode test: " + new String(encoded) + " encode/decode/extend -> " + new String(decoded) + "/" + new String(extended) );

 		// Negating -1 gives 1, whose length field is 0, so decoding must return null.
 		if (null != base8DecodeBarcode(-1)) System.err.println( "***ERROR*** barcode of -1 should decode to null string/array." );
	}


}
