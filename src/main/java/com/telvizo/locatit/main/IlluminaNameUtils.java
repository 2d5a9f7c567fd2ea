/*
 * Parses colon-separated sequencer read names and measures how far apart two reads lie on one
 * tile. Fields are counted from the end: the last two are x and y, and the two before them are
 * tile and lane. pixelDistance returns the rounded euclidean distance, or -1 when lane or tile
 * differ. main checks two known cases.
 */
package com.telvizo.locatit.main;

public class IlluminaNameUtils
{
   // Format of Illumina names
   //  K00336:36:HJ3YGBBXX:4:2204:16163:22432   machine:runid:flowcell:lane:tile:x:y
   
   // Compute euclidean distance in X and Y between two reads.
   //   If the reads are not on the same lane and tile, will return -1
   
   static String [] parseReadName(String qName)
   {
      String qNames[] = qName.split(":");
      // Four fields is the minimum, since the callers index len-4; non-numeric x or y later fails
      // in Integer.parseInt.
      if (4>qNames.length) throw new RuntimeException("Read name \""+qName+"\" does not follow expected syntax "
          +"(for ex. K00336:36:HJ3YGBBXX:4:2204:16163:22432)");
      return qNames;
   }
   
   static String getTileId(String[]qNames)
   {
      int len = qNames.length;
      // Tile comes first, then lane: "...:4:2204:16163:22432" gives "2204_4".
      return qNames[len-3]+"_"+qNames[len-4];
   }
   
   static int pixelDistance(String[]q1,String[]q2)
   {
      int len1 = q1.length;
      int len2 = q2.length;
      if (!q1[len1-3].equals(q2[len2-3])
       || !q1[len1-4].equals(q2[len2-4])) return -1;
      double distX = Integer.parseInt(q1[len1-2]) - Integer.parseInt(q2[len2-2]);
      double distY = Integer.parseInt(q1[len1-1]) - Integer.parseInt(q2[len2-1]);
      // Adding 0.5 before truncation rounds the distance. In the first check in main, x is 9414
      // against 9435 with the same y, which gives 21.
      return (int)(0.5+Math.sqrt(distX*distX+distY*distY));
   }
   
   static int pixelDistance(String qName1,String qName2)
   {
      return pixelDistance(parseReadName(qName1),parseReadName(qName2));
   }
   
   public static void main(String[]args) throws Exception
   {
      int dist = pixelDistance("K00336:36:HJ3YGBBXX:4:2211:9414:5042","K00336:36:HJ3YGBBXX:4:2211:9435:5042");
      if (21!=dist) throw new Exception("IlluminaNameUtils validation error: 21 != "+dist);
      dist = pixelDistance("K00336:36:HJ3YGBBXX:4:1120:14641:10721","K00336:36:HJ3YGBBXX:4:1120:14641:10757");
      if (36!=dist) throw new Exception("IlluminaNameUtils validation error: 36 != "+dist);
      System.out.println("IlluminaNameUtils: no errors");
   }
}
