package com.telvizo.locatit.main;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.List;

public class EditSAMRecords 
{
   public static final int SAMFLAG_READ_PAIRED = 0x1;
   public static final int SAMFLAG_READ_REVERSE_STRAND = 0x10;
   public static final int SAMFLAG_FIRST_IN_PAIR = 0x40;
   public static final int SAMFLAG_SECOND_IN_PAIR = 0x80;
   public static final int SAMFLAG_NOT_PRIMARY = 0x100;
   
   public static boolean dbgOn = false;

   // edit distance of two equal-length stretches, 'N' matches any base
   public static int editDistance(byte[] sa,int sai,byte[] sb,int sbi,int len)
   {
      int row[] = new int[len+1];
      for (int i = 0; i <= len; ++i)
      {
         int indel  = i;
         for (int j = 0; j <= len; ++j)
         {
            // First row: distance from an empty prefix of sa to j bases of sb is j.
            if (i==0) row[j] = j;
            else if (j>0)
            {
               int newDist = row[j-1];
               if (sa[sai+i-1]!=sb[sbi+j-1] && sa[sai+i-1]!='N' && sb[sbi+j-1]!='N')
                  newDist = Math.min(Math.min(newDist,indel),row[j])+1;
               // row[j-1] is overwritten only after its old value was read as the diagonal,
               // keeping the previous row available one step behind.
               row[j-1] = indel;
               indel = newDist;
            }
         }
         if (i>0) row[len] = indel;
      }
      return row[len];
   }

   public static boolean seqCompare(byte[]sa,int sai,byte[]sb,int sbi,int len)
   {
      for (int i = 0; i < len; ++i)
      {
         if (sa[sai++]!=sb[sbi++]) return false;
      }
      return true;
   }

   /**
    * Returns false, leaving the record untouched, when either trim is negative or longer than the
    * read, or both are zero.
    */
   public static boolean shortenMappedLength(SAMRecord r, int beginAdvance, int endShorten)
   {
      if (0 > beginAdvance || beginAdvance > r.getReadLength()) return false;
      if (0 > endShorten   || endShorten   > r.getReadLength()) return false;
      if (0 == beginAdvance+endShorten) return false;

      String oldCigar = r.getCigarString();
      String oldMD = r.getStringAttribute("MD");
      String newCigar = oldCigar;
      String newMD = oldMD;

      // trim end first only up to length remaining after trimming begin
      if (0 < endShorten)
      {
         int newReadLen = r.getReadLength()-endShorten;
         newCigar = CigarData.shortenCigarStringRight(oldCigar,newReadLen); // length of new read
         newMD    = CigarData.shortenMDTagRight(oldMD, CigarData.refOffsetFromCigarString(oldCigar,newReadLen));
      }

      if (0 < beginAdvance)
      {
         // The reference offset can differ from beginAdvance when the trimmed part holds deletions
         // or insertions.
         int offset = CigarData.refOffsetFromCigarString(newCigar,beginAdvance);
         newCigar = CigarData.shortenCigarStringLeft(newCigar,beginAdvance);
         newMD    = CigarData.shortenMDTagLeft(newMD, offset);
         // move the alignment start, keep the original one in OP
         int start = r.getAlignmentStart();
         r.setAlignmentStart(start+offset);
         r.setAttribute("OP",start);
      }

      r.setCigarString(newCigar);
      // The old CIGAR is kept in OC, and NM is recomputed from the new CIGAR and MD.
      r.setAttribute("OC",oldCigar);
      r.setAttribute("MD",newMD);
      r.setAttribute("NM",CigarData.editDistanceFromCigarAndMDTag(newCigar, newMD));
      return true;
   }

   // take max of qualities from first quality to second, n length
   // arrays shifted one against the other
   public static void buildConsensusQualities(byte[]a,byte[]b,int n)
   {
      int am =   a.length-n, bmi=0;
      for (int ai=0; ai < n; ++ai)
      {
         byte ca = a[am], cb = b[bmi++];
         if (ca < cb)
               a[am] = cb;
         else  b[ai] = ca;
         ++am;
      }
   }

   // can change object content, return flag:
   // bit 1 = a changed, bit 2 = b changed
   public static int buildConsensusRead(byte[]a,byte[]qa,byte[]b,byte[]qb,int n)
   {
      int changed = 0;
      int am =   qa.length-n, bmi=0;
      for (int ai=0; ai < n; ++ai)
      {
         byte ca = qa[am], cb = qb[bmi++];
         if (a[am] != b[ai])
         {
            // difference is a mismatch base
            if (ca < cb)
            {
               a[am] = b[ai];
               qa[am] = cb;
               changed |= 1;
            }
            else
            {
               b[ai] = a[am];
               qb[ai] = ca;
               changed |= 2;
            }
         }
         else
         {
            // not changing the base, just re-adjusting quality
            if (ca < cb)
                  qa[am] = cb;
            else  qb[ai] = ca;
         }
         ++am;
      }
      return changed;
   }

   /**
    * Finds the forward and reverse primary mates; returns false if either is missing or they lie
    * on different contigs.
    */
   public static boolean maskR1R2CommonOverlapAndOrBeginningEnd(List<SAMRecord> reads, boolean maskOverlapWithMismatch, 
         short readBeginningOverlapFixing, short readEndOverlapFixing)
   {
      if (null == reads) return false;
      SAMRecord r1 = null, r2 = null;
      for (SAMRecord r : reads)
      {
         int flags = r.getFlags();
         // Any flag value at or above 0x100 is skipped, which also drops supplementary and other
         // high-bit records.
         if (flags >= SAMFLAG_NOT_PRIMARY) continue;
         if (0 == (flags&SAMFLAG_READ_PAIRED)) continue;
         if (0 != (flags&SAMFLAG_FIRST_IN_PAIR))
         {
            if (0 == (flags&SAMFLAG_READ_REVERSE_STRAND)) r1 = r; else r2 = r;
         }
         if (0 != (flags&SAMFLAG_SECOND_IN_PAIR))
         {
            if (0 == (flags&SAMFLAG_READ_REVERSE_STRAND)) r1 = r; else r2 = r;
         }
      }
      if (null==r1 || null==r2) return false;
      if (r1.getReferenceIndex().intValue() != r2.getReferenceIndex().intValue()) return false;

      // Handle overlap case
      int alignmentStart1 = r1.getAlignmentStart();
      int alignmentEnd1 = r1.getAlignmentEnd();
      int alignmentStart2 = r2.getAlignmentStart();
      int alignmentEnd2 = r2.getAlignmentEnd();
      String cigar1 = r1.getCigarString();
      String cigar2 = r2.getCigarString();
      // Overlap path: r2 must start inside r1, r1 must end no later than r2, r1's CIGAR must end
      // in M and r2's must reach M within its first four characters.
      if (maskOverlapWithMismatch && alignmentStart2 <= alignmentEnd1 && alignmentStart1 <= alignmentStart2 && alignmentEnd1 <= alignmentEnd2
            && 'M' == cigar1.charAt(cigar1.length()-1) && 3 >= cigar2.indexOf('M'))
      {
         int readOffset1 = alignmentStart2 >= alignmentStart1 ? CigarData.seqOffsetFromCigarString(cigar1, alignmentStart2-alignmentStart1) : 0;
         int readOffset2 = CigarData.seqOffsetFromCigarString(cigar2, Math.min(alignmentEnd1, alignmentEnd2)+1-alignmentStart2);
         int overlapReadLength1 = r1.getReadLength() - readOffset1;
         int overlapReadLength2 = readOffset2;

         List<Integer> overlapLengths = new ArrayList<Integer>(2);
         // Equal lengths need only one comparison; otherwise both candidate overlaps are tried.
         if (overlapReadLength1 == overlapReadLength2)
         {
            // not likely with different offsets, but possible ... string compare only one
            if (0 < overlapReadLength1) overlapLengths.add(overlapReadLength1);
         }
         else
         {
            // different lengths require two compares, different starting offsets
            if (0 < overlapReadLength1) overlapLengths.add(overlapReadLength1);
            if (0 < overlapReadLength2) overlapLengths.add(overlapReadLength2);
         }

         byte baseList1[] = r1.getReadBases();
         byte baseList2[] = r2.getReadBases();
         for (int l : overlapLengths)
         {
            if (r1.getReadLength() < l || r2.getReadLength() < l) continue;
            if  (!seqCompare(baseList1,baseList1.length-l,baseList2,0,l))
            {
               // Even if strings do not compare, check if edit distance is less by a very significant measure
               int dist = editDistance(baseList1,baseList1.length - l,baseList2,0,l);
               // A consensus is built only when a single length was tried and the distance is at
               // most max(3, round(l/4)); for l=40 that is 10.
               if (1 != overlapLengths.size() || dist > Math.max(3,(int)(l * 0.25+0.5))) continue;
               // construct consensus read by taking the higher quality and
               // setting the read base to the one of preference by quality
               String origRead1 = r1.getReadString();
               String origRead2 = r2.getReadString();
               byte[] baseQualityList1 = r1.getBaseQualities();
               byte[] baseQualityList2 = r2.getBaseQualities();
               int modified = buildConsensusRead(baseList1, baseQualityList1, baseList2, baseQualityList2, l);
               if (0 < modified)
               {
                  if (0 != (modified&1))
                  {
                     r1.setReadBases(baseList1);
                     r1.setAttribute("rb", origRead1); // save original read
                  }
                  if (0 != (modified&2))
                  {
                     r2.setReadBases(baseList2);
                     r2.setAttribute("rb", origRead2); // save original read
                  }
               }
            }
            if (dbgOn) System.out.print("b: "+r1.getSAMString()+"   "+r2.getSAMString());
            byte[] baseQualityList1 = r1.getBaseQualities();
            byte[] baseQualityList2 = r2.getBaseQualities();
            buildConsensusQualities(baseQualityList1,baseQualityList2,l);
            // if read was clipped use offset overlap length of CIGAR string, otherwise full overlap
            int overlapCigarLength = CigarData.validateCigarStringCut(cigar2,l/2);
            shortenMappedLength(r1,readBeginningOverlapFixing,l-overlapCigarLength);
            shortenMappedLength(r2,overlapCigarLength,readEndOverlapFixing);
            // XXX - need QName of mate when dealing with cross-contig reads
            r1.setMateAlignmentStart(r2.getAlignmentStart());
            r1.setBaseQualities(baseQualityList1);
            r2.setBaseQualities(baseQualityList2);
            if (dbgOn) System.out.println("a: "+r1.getSAMString()+"   "+r2.getSAMString());
            // Only the first usable overlap length is processed; true is returned only when no
            // length could be used.
            return false; // stop after the first overlap length handled
         }
         return true;
      } // overlap case

      // Non-overlap path: r1's end is trimmed only when readEndOverlapFixing > 0, and r2's start
      // only when readBeginningOverlapFixing > 0. A negative trim is clamped to 0.
      int cutRef = alignmentEnd2 - alignmentStart1;
      int alignReadLength1 = r1.getReadLength();
      int trim = alignReadLength1 - CigarData.seqOffsetFromCigarString(cigar1, cutRef-readEndOverlapFixing);
      if (0 > trim) trim = 0;
      shortenMappedLength(r1, readBeginningOverlapFixing, 0 < readEndOverlapFixing ? trim : 0);
      cutRef = alignmentStart1 - alignmentStart2; // r2 cut length = r1 alignment start - r2 alignment start
      trim = CigarData.seqOffsetFromCigarString(cigar2, cutRef+readBeginningOverlapFixing);
      if (0 > trim) trim = 0;
      shortenMappedLength(r2, 0 < readBeginningOverlapFixing ? trim : 0, readEndOverlapFixing);
      return false;
   }

}
