/*
 * Keeps covered regions per chromosome index and answers whether a position falls in one.
 * readCoveredBedFile must run first to fill and sort the lists. Until then covered is null, and
 * isCovered reports every position as covered. A lookup is a binary search over one chromosome's
 * list, which is ordered by start and then stop.
 */
package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CoveredRegions
{
   // key: chrIndex value: arraylist of Region objects of covered areas on that chromosome
   Map<Integer,ArrayList<Region>> covered;
   
   // padding added on both sides of each region read from the bed file
   int bedPadding = 0;
   
   boolean isCovered(int chrIndex, int pos)
   {
      if (null == covered) return true;
      ArrayList<Region> regions = covered.get(chrIndex);
      // A chromosome with no line in the bed file has no covered positions.
      if (null == regions) return false;
      int pivot;
      int low = 0;
      int high = regions.size() -1;
      while (high >= low)
      {
         pivot = (high+low)/2;
         Region region = regions.get(pivot);
         if (region.covers(pos)) return true;
         
         // The search steers by start alone. Take regions [10,20) and [30,40) with pos 35: pivot 0
         // starts below 35 and does not cover it, so low becomes 1, and pivot 1 covers 35.
         if (region.start < pos)
         {
            low = pivot + 1;
            if (low >= regions.size()) break;
         }
         else
         {
            high = pivot - 1;
            if (0 > high) break;
         }
      }
      return false;
   }

   int readCoveredBedFile(String coveredAreasFileName) throws IOException
   {
      covered = new HashMap<Integer,ArrayList<Region>>();
      BufferedReader bed = new BufferedReader(new FileReader(coveredAreasFileName));
      int numRegions = 0;
      try {
      while (bed.ready())
      {
         String bedLine = bed.readLine();
         if (null==bedLine) break;
         String[] fields = bedLine.split("\t");
         // Lines with fewer than three tab-separated fields are skipped and not counted.
         if (3 > fields.length) continue;
         ArrayList<Region> regions = covered.get(GenomicLocation.chrIndex(fields[0]));
         if (null == regions)
         {
            regions = new ArrayList<Region>();
            covered.put(GenomicLocation.chrIndex(fields[0]),regions);
         }
         // Columns two and three become start and stop, each widened by bedPadding. With padding
         // 5, a line "chr1 100 200" yields [95,205), tested half-open by covers.
         regions.add(new Region(Integer.parseInt(fields[1])-bedPadding, Integer.parseInt(fields[2])+bedPadding));
         numRegions++;
      }
      } finally {
      bed.close();
      }
      for (ArrayList<Region> regions : covered.values())
      {
         // The lists must be sorted, or the binary search in isCovered misses regions.
         Collections.sort(regions);
      }
      return numRegions;
   }

   public class Region implements Comparable<Object>   
   {
      final int start,stop;
      Region(int sta, int sto)
      {
         start = sta;
         stop = sto;
      }
      /**
       * Regions order by start, then by stop. An Integer is compared against start only, and any
       * other type gives -1.
       */
      public int compareTo(Object o)
      {
         if (o instanceof Region)
         {
            Region other = (Region) o;
            int startDif = start - other.start;
            if (0 != startDif) return startDif;
            return (stop - other.stop);
         }
         else if (o instanceof Integer)
         {
            Integer comp = (Integer) o;
            return start - comp.intValue();
         }
         return -1;
      }
      public boolean covers(int value)
      {
         return value >= start && value < stop;
      }
   }
}
