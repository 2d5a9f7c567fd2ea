/*
 * Command-line check for CigarData. It builds a CIGAR from a reference and a test sequence,
 * starting at reference position 0, and prints it. It then rebuilds a reference from the test
 * bases and that CIGAR and prints it under the original, so the two can be compared by eye.
 */
package com.telvizo.locatit.main;

public class CigarTest
{
   public static void main(String[] args)
   {
      String ref = null,test = null;
      int refP = 0;
      if (0 == args.length)
      {
         ref = "TGCCCTTGCTAGAGAGGTATTGCAATCACTTGGAGAAGAATAAGCACTCTGGCCTTTTGAGTTTTCAGCATTTTTTGTTGTTGTTGTTGATTCTTTCTCATCTTTCTGAGTTTATCTAGCTTTGATCTTTGAGGCTCCTGACCTTTGAG";
         test = "TGCCCGCTAGAGAGGTATAGCAATCACTTGGAGAAGAATAAGCACTCTGGCCTCACTTTGAGTTTTCAGCATTTTTTGTTGTTGTTGTTGATTCTTTCTTTCTGAGTTTATCTAGCTTTGATCTTTGAGGCTCCTGACCTTTGAG";
      }
      else
      {
         // With arguments, both a reference and a test sequence are needed; a single argument
         // makes args[1] throw.
         ref = args[0];
         test = args[1];
      }
      CigarData cigar = CigarData.createCigar(ref.getBytes(),refP,test.getBytes());
      System.out.println("ref:  "+ref+"\ntest: "+test+"\ncigar: "+cigar.toString());
      byte[] refFromRead = CigarData.refFromReadAndCigar(cigar,test.getBytes());
      String refFromReadStr = new String(refFromRead);
      System.out.println(ref+"\n"+refFromReadStr);
      System.out.println("cigar: "+cigar.toString());
   }
}
