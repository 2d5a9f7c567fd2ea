package com.telvizo.locatit.main;

import htsjdk.samtools.SAMSequenceDictionary;

// immutable pair of genomic coordinates

public class GenomicLocation
{
   public final int chrIndex;
   public final int start;
   public final char strand;
   
   // paired-end reads, pair coordinates may be on different contigs
   public final int chrIndex2;
   public final int stop;
   public final char strand2;
   
   public static SAMSequenceDictionary contigs = null;
   
   /**
    * Returns 1-based indexes: with a dictionary the value is its index plus 1, so an unknown name
    * gives 0. Without a dictionary, names not starting with "chr" give 0.
    */
   public static int chrIndex(String chromStr)
   {
      if (null == chromStr) return 0;
      // use sequence dictionary if available
      if (null != contigs)
         return 1+contigs.getSequenceIndex(chromStr);
      // special cases
      if (!chromStr.startsWith("chr")) return 0;
      switch (chromStr.charAt(3))
      {
      // The two-digit form reads only the fourth character, so "chr12" gives 12 and "chr1_x" gives
      // 10 plus the value of '_' minus '0'.
      case '1': return 4 == chromStr.length() ? 1 : 10 + chromStr.charAt(4) - '0';
      case '2': return 4 == chromStr.length() ? 2 : 20 + chromStr.charAt(4) - '0';
      case 'M': return 25;
      case 'X': return 23;
      case 'Y': return 24;
      default:  return chromStr.charAt(3) - '0';
      }
   }   
   
   /**
    * Inverse of chrIndex; values below 1 map to "*", and the dictionary index is shifted back to
    * zero-based.
    */
   public static String getContigName(int chrInd)
   {
      if (1 > chrInd) return "*";
      if (null != contigs)
         return contigs.getSequence(chrInd-1).getSequenceName(); // zero-based index
      // old style
      if (23 > chrInd)
         return "chr"+chrInd;
      switch (chrInd)
      {
      case 23:      return "chrX";
      case 24:      return "chrY";
      case 25:      return "chrM";
      }
      return null;
   }
   
   public static int locationComparePosition(String thisChrom, int pos1, String userChrom, int pos2)
   {
      return locationComparePosition(chrIndex(thisChrom),pos1,userChrom,pos2);
   }

   public static int locationComparePosition(int thisChrInt, int pos1, String userChrom, int pos2)
   {
      int userChrInd = chrIndex(userChrom);
      return locationComparePosition(thisChrInt,pos1,userChrInd,pos2);
   }
      
   /**
    * Negative indexes sort after all others. A different chromosome yields ±0x10000000, so it
    * outweighs any position difference.
    */
   public static int locationComparePosition(int thisChrInt, int pos1, int userChrInd, int pos2)
   {
      if (0 > thisChrInt)
      {
         if (0 > userChrInd) return 0;
         else                return 1; // that matters most
      }
      else if (0 > userChrInd)
         return -1;
      int chrCmp = thisChrInt - userChrInd;
      return 0 == chrCmp ? pos1-pos2 : 0 > chrCmp ? -0x10000000 : 0x10000000;
   }

   // compare starting coordinate of Link with address offsets on contig
   public static int locationCompareStart(GenomicLocation link, String userBesChrom, int userStart)
   {
      return GenomicLocation.locationComparePosition(link.chrIndex, link.start, userBesChrom, userStart);
   }
   
   // compare starting and stopping coordinates of Link with address offsets on contig
   public static int locationCompareStartStopStrand(GenomicLocation link, String aBesChrom, int aStart, String bBesChrom, int bStop, char userStrand)
   {
      if (null == link) return -1;
      int lc1 = GenomicLocation.locationComparePosition(link.chrIndex, link.start, aBesChrom, aStart);
      int lc2 = GenomicLocation.locationComparePosition(link.chrIndex2>0?link.chrIndex2:link.chrIndex, 
            link.stop, bBesChrom !=null ? bBesChrom : aBesChrom, bStop);
      // weighted strand compare: stored Link +/+ > +/- > -/+ > -/-
      int strandDistance = (link.strand - userStrand)/2; // troublesome - regularize?
      // want weight on start and stop to dominate strand, so imply starts are greater magnitude
      if (0 != lc1) return 0<lc1 ? 2*(lc1+Math.abs(lc2))+Math.abs(strandDistance)   : 2*(lc1-Math.abs(lc2))-Math.abs(strandDistance);
      // then distance of stops times 2
      else if (0 != lc2) return 0<lc2 ? 2*lc2+Math.abs(strandDistance) : 2*lc2-Math.abs(strandDistance);
      // last differential weight is strand: F + R = 0, F - or R - keeps sign of strand distance but cannot exceed F + R
      return  strandDistance;
   }

   // compare starting and stopping coordinates of Link with address offsets on contig
   public static int locationCompareStartStopStrand(GenomicLocation link, int aBesChrom, int aStart, int bBesChrom, int bStop, char userStrand)
   {
      if (null == link) return -1;
      int lc1 = GenomicLocation.locationComparePosition(link.chrIndex, link.start, aBesChrom, aStart);
      int lc2 = GenomicLocation.locationComparePosition(link.chrIndex2>0?link.chrIndex2:link.chrIndex, 
            link.stop, bBesChrom>0 ? bBesChrom : aBesChrom, bStop);
      // weighted strand compare: stored Link +/+ > +/- > -/+ > -/-
      int strandDistance = (link.strand - userStrand)/2; // troublesome - regularize?
      // want weight on start and stop to dominate strand, so imply starts are greater magnitude
      if (0 != lc1) return 0<lc1 ? 2*(lc1+Math.abs(lc2))+Math.abs(strandDistance)   : 2*(lc1-Math.abs(lc2))-Math.abs(strandDistance);
      // then distance of stops times 2
      else if (0 != lc2) return 0<lc2 ? 2*lc2+Math.abs(strandDistance) : 2*lc2-Math.abs(strandDistance);
      // last differential weight is strand: F + R = 0, F - or R - keeps sign of strand distance but cannot exceed F + R
      return  strandDistance;
   }

   @Override
   public int hashCode()
   {
      // Locations with start ≤ 1 hash on chromosome only; equal objects still hash alike since
      // equals compares every field.
      if (1 < start)
         return (start << 16) ^  stop;
      return chrIndex;
   }
   
   @Override
   public boolean equals(Object comp)
   {
      if (comp instanceof GenomicLocation)
      {
         GenomicLocation compLink = (GenomicLocation) comp;
         if (start != compLink.start) return false;
         if (stop != compLink.stop) return false;
         if (strand != compLink.strand) return false;
         if (strand2 != compLink.strand2) return false;
         if (chrIndex != compLink.chrIndex) return false;
         if (chrIndex2 != compLink.chrIndex2) return false;
      }
      else return false;
      return true;
   }

   GenomicLocation(String sym, int start, int stop, char strand)
   {
      super();
      this.chrIndex = chrIndex(sym);
      this.start  = start;
      this.strand = strand;
      this.chrIndex2 = -1;
      this.stop = stop;
      this.strand2 = strand;
   }
   
   GenomicLocation(int sym, int start, int stop, char strand)
   {
      super();
      this.chrIndex = sym;
      this.start  = start;
      this.strand = strand;
      this.chrIndex2 = -1;
      this.stop = stop;
      this.strand2 = strand;
   }
   
   GenomicLocation(String sym, int start, char strand, String sym2, int stop, char strand2)
   {
      super();
      this.chrIndex = chrIndex(sym);
      this.start  = start;
      this.strand = strand;
      // chrIndex2 is -1 when both ends share a contig, so callers test chrIndex2 > 0 before using
      // it.
      this.chrIndex2 = null != sym2 && sym != sym2 && !sym2.equals(sym) ? chrIndex(sym2) : -1;
      this.stop = stop;
      this.strand2 = strand2;
   }

   GenomicLocation(int sym, int start, char strand, int sym2, int stop, char strand2)
   {
      super();
      this.chrIndex = sym;
      this.start  = start;
      this.strand = strand;
      this.chrIndex2 = sym2 != sym ? sym2 : -1;
      this.stop = stop;
      this.strand2 = strand2;
   }

}
