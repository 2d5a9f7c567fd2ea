/*
 * Command-line entry point that turns the program arguments into settings for molecular-barcode
 * processing of a SAM/BAM input and then runs that processing. Extra options from a ".options"
 * file next to the design file and from an environment variable are spliced in before the output
 * option, so main's single left-to-right parse sees them all. After parsing, main checks the input
 * and index files, creates a uniquely named temporary subdirectory, reads the SAM header
 * (re-annotating the reads into a new BAM when the header calls for it), loads a BED design if one
 * was given, and calls locate. Failures end the process with distinct exit codes: 1 for usage
 * errors, 31 or 32 for the temporary directory, 12 for header reading, and the recorded error code
 * after locate.
 */
package com.telvizo.locatit.main;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Only static members; main holds all parsed settings as locals and passes them to the processing
 * objects.
 */
public class LocatIt {
 /**
  * Set by -V; static so it can be read without passing it around.
  */
 static boolean debugLocatIt = false;
  /**
   * Chosen by the design option: -b or -l give BED_FILE, -s gives SUREDESIGN_FILE, none leaves
   * NO_DESIGN_INFO.
   */
  static enum SourceFormat {NO_DESIGN_INFO, BED_FILE, SUREDESIGN_FILE};
  /**
   * 5 * 1024 * 1024 bytes, i.e. 5 MiB.
   */
  static final int BUFFER_SIZE = 5242880;
  protected static final String usaMessage = "For Research Use Only. Not for use in diagnostic procedures.";
  protected static final String version = "v3.0"; 

  /** 
   * Combine ','-separated string of options with input args
   * @param extraArgsOptions string formatted as "-A,-C,..."
   * @param args upstream args are left in place and extraArgsOptions are substituted into args stream
   * before the output option (-o)
   * @return new args []
   */
  public static String[] addProgramOptionsFromString(String extraArgsOptions, String [] args) {
    // For example "-A,-C" yields the two extra arguments "-A" and "-C".
    String [] extraOptions = extraArgsOptions.split(",");
    // Exact size, since each original argument and each extra option is copied exactly once.
    String [] compositArgs = new String [args.length+extraOptions.length]; 
    int c_idx = 0, a_idx;
    // Arguments are copied up to the first one starting with "-o", the extra options go next, then
    // "-o" and everything after it. For example, {"-b","x.bed","-o","out","in.bam"} with "-A,-C"
    // becomes {"-b","x.bed","-A","-C","-o","out","in.bam"}. Without any "-o", the extras go
    // first, since main stops parsing options at the first non-dash argument.
    int o_at = 0;
    for (int i = 0; i < args.length; ++i) if (args[i].startsWith("-o")) { o_at = i; break; }
    for (a_idx=0; a_idx < o_at; ++a_idx)
      compositArgs[c_idx++] = args[a_idx]; 
    for (int o_idx=0; o_idx < extraOptions.length; ++o_idx)
      compositArgs[c_idx++] = extraOptions[o_idx];
    for ( ; a_idx < args.length; ++a_idx)
      compositArgs[c_idx++] = args[a_idx]; 
    return compositArgs;
  }

  /** 
   * Looks for a ".options" file next to the design file given with -b or -l
   * @param args command line arguments
   * @return the value of the "locatit=" line of the options file, or null
   */
  public static String checkForOptionsFile(String [] args) {
    // Options file lookup runs on the raw arguments, before main has parsed anything.
    int option_idx = 0;
    String optionValue = null;
    for ( ; option_idx < args.length; ++ option_idx) {
      // Values and file names are skipped; only dash arguments are inspected.
      if ('-' != args[option_idx].charAt(0)) continue;
      switch (args[option_idx].charAt(1)) {
        case 'b':
        case 'l':
          // Drops the last three characters of the design file name and appends "options", so
          // "design.bed" becomes "design.options".
          String optionsFileName = args[option_idx+1].substring(0, args[option_idx+1].length()-3) + "options";
          File optionsFile = new File(optionsFileName);
          // A missing options file ends the search at once, even if a later design option is
          // present.
          if (!optionsFile.exists())
            return null;
          BufferedReader br = null;
          try {br = new BufferedReader(new FileReader(optionsFile), 1048576);} 
          catch (FileNotFoundException e) {e.printStackTrace(); return null;}
          String currentLine = null;
          int lineNumber = 0; 
          try {
            while (null != (currentLine = br.readLine())) {
              // Blank lines and lines starting with '#' are treated as comments.
              if (currentLine.isEmpty() || '#' == currentLine.charAt(0)) continue;
              String [] tokens = currentLine.split("=");
              // A line "locatit=-A,-C" yields "-A,-C"; the value ends at any second '=' because
              // only tokens[1] is kept.
              if ((tokens[0].equals("locatit")) && (2 <= tokens.length)) {
                optionValue = tokens[1];
                break;
              }
            }
          } catch (IOException e) {e.printStackTrace();}
          try {br.close();} catch (IOException e) {e.printStackTrace();}
      }
      // The first design option that yields a value ends the scan; otherwise later arguments are
      // still checked.
      if (null != optionValue)
        break;
    }
    System.out.println("Options file read. \"" + optionValue + "\" added to command line options");
    return optionValue;
  }

  public static void main(String[] args) {
    String designFileName = null;
    SourceFormat sourceFormat = SourceFormat.NO_DESIGN_INFO; 
    String referenceFileName = null;
    ArrayList<String> indexFileNames = null;
    String outputFileNamePrefix = null;
    String tmpDir = null;
    String propertiesFileName = null;
    String headerFileName = null;
    // -1 for c_value and n_value is the default when -c or -n is not given.
    int optionIdx = 0, N_value = 0, m_value = 0, c_value = -1, n_value = -1 ; 
    // 58 is ':' which, with the Phred offset of 33, is a quality of 25; -1 for the scrap value
    // means none was set.
    byte q_value = 58 /* ':' */, q_scrap_value = -1;     
    boolean outputUnmappedReads = true, i_flag = false, f_flag = false, m_flag = false, r_flag = true, 
            l_flag = true, x_flag = true, u_flag = false, rp_flag = false, c_flag = true;
    int haloDebugInt = 0, sortFlag = 0;
    boolean runOnlyOnce = true;
    SequenceMatch.MergeModel mergeModel = SequenceMatch.MergeModel.UNSPECIFIED;
    boolean ampSampleOnlyFlag = false;
            
    // Single letters decoded later by SequencingRead: paired reads, SAM input and BAM output by
    // default.
    char readsParity = 'P', inputFormat = 'S',  outputFormat = 'B';
    int phred_offset = 33;
    int d_value = 0;
    char instrumentType = 'I';
    // Two default bad barcodes; -B replaces the list and -B* or -BN empties it.
    ArrayList<String> badBarcodes = new ArrayList<String>();
    badBarcodes.add("TCTTTCCCTA");
    badBarcodes.add("AGATCTCGGT");
    //options from the .options file and from the environment are merged into the command line
    String optionsOption = checkForOptionsFile(args);
    // Options file extras go in first and environment extras after them, both before -o; since
    // most options just assign a value, an environment option wins over the same option from the
    // file.
    if (null != optionsOption) args = addProgramOptionsFromString(optionsOption, args);
    String envOption = System.getenv("AGILENT_MBC_DEDUP_ARGS"); 
    if (null != envOption) args = addProgramOptionsFromString(envOption, args); 
    System.err.println(usaMessage+"\n(c) Example Corp. 2015-2018. Version: "+version+
        ". Please report problems to support@vendor.example.");
    StringBuffer commandLine = new StringBuffer(); 
    for (int j = 0; j < args.length; ++j) 
      commandLine.append(' ').append(args[j]); 
    System.err.println("Command line: "+commandLine.toString());
    // Program version and the full merged command line; commandLine starts with a space, e.g.
    // "VN:v3.0\tCL: -b x.bed -o out in.bam".
    String RGID = "VN:"+version+"\tCL:"+commandLine.toString();
    // Parsing stops at the first argument not starting with '-'; every case that takes a value
    // advances optionIdx itself, and the shared increment at the bottom moves past the option or
    // its value.
    for ( ; optionIdx <args.length; ) {
      if ('-' != args[optionIdx].charAt(0)) break;
      switch (args[optionIdx].charAt(1)) {
        case '2':
          runOnlyOnce = false;
          break;
        case '#':
          // The next argument is consumed and ignored, so "-# note" can carry a free-text note on
          // the command line.
          if (++optionIdx == args.length) {
            System.err.println("ERROR: missing string: " + args[optionIdx-1]);
            System.exit(1);
          } break;
        case 'A':
          ampSampleOnlyFlag= true;
          break;
        case 'B': //comma separated bad barcodes; -B* or -BN clears the list
          if ((2 < args[optionIdx].length()) && ('*' == args[optionIdx].charAt(2) || 'N' == args[optionIdx].charAt(2))) 
            { badBarcodes = new ArrayList<String>();  break; }
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing input symbol name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          badBarcodes = new ArrayList<String>(); 
          String bbStr = args[optionIdx];
          int ci = -1;
          // Splits on commas, e.g. "AAAA,CCCC" gives the two barcodes AAAA and CCCC; the last
          // piece is added when no comma remains.
          do { ci = bbStr.indexOf(',');
            if (0 <ci) {badBarcodes.add(bbStr.substring(0, ci)); bbStr = bbStr.substring(ci+1); }
            else badBarcodes.add(bbStr);
          } while (0 < ci);
          break; 
        case 'C':
          c_flag = false;
          break; 
        case 'D':
          // Plain -D and -DM set m_flag and clear r_flag; -DR does the opposite; any other letter
          // leaves both unchanged.
          if (2 < args[optionIdx].length()) {
            switch (args[optionIdx].charAt(2)) {
              case 'M': m_flag = true; r_flag = false; break;
              case 'R': m_flag = false; r_flag = true; break;
            }
          } else { m_flag = true; r_flag = false; }
          break; 
        case 'E': //reads parity
          // A letter attached to the option is taken as written, while a separate argument is
          // upper-cased.
          if (2 < args[optionIdx].length()) {
            readsParity = args[optionIdx].charAt(2);
          } else {
            if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
              System.err.println("ERROR: missing input symbol name after: " + args[optionIdx-1]);
              System.exit(1);
            }
            readsParity = Character.toUpperCase(args[optionIdx].charAt(0));
          }
          break; 
        case 'H': //SAM header
          if ((++optionIdx != args.length) && ('-' != args[optionIdx].charAt(0)))  
            headerFileName = args[optionIdx];
          else {
            System.err.println("ERROR: missing SAM header filename after: " + args[optionIdx-1]);
            System.exit(1);
          } 
          break;           
        case 'I':
          if (2 < args[optionIdx].length()) {
            inputFormat = args[optionIdx].charAt(2);
          } else {
            if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
              System.err.println("ERROR: missing input symbol name after: " + args[optionIdx-1]);
              System.exit(1);
            }
            inputFormat = Character.toUpperCase(args[optionIdx].charAt(0));
          }
          break;
        case 'J':
          outputUnmappedReads = false; 
          break;
        case 'L':
          l_flag = false; 
          break;
        case 'M': //barcode merge model
          String mstring = null;
          if (2 < args[optionIdx].length()) mstring = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else mstring = args[optionIdx];
          // Only the first letter selects the model, so "-MHigh" is the same as "-MH".
          switch (mstring.charAt(0)) {
            case 'S': mergeModel = SequenceMatch.MergeModel.ALL_BARCODES_SAME; break;
            case 'D': mergeModel = SequenceMatch.MergeModel.ALL_BARCODES_DIFFERENT; break;
            case 'H': mergeModel = SequenceMatch.MergeModel.HIGHEST_QUAL; break;
            case 'M': mergeModel = SequenceMatch.MergeModel.MEAN_QUAL; break; 
            case 'U': mergeModel = SequenceMatch.MergeModel.UNSPECIFIED; break;
            default:
            System.err.println("ERROR: Unknown barcode processing model: " + args[optionIdx]
              + " use -MH, -MM, -MS, or -MD (default -MH).");
            System.exit(1); 
          } break; 
        case 'N':
          String nstring = null;
          if (2 < args[optionIdx].length()) nstring = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else nstring = args[optionIdx];
          N_value = Integer.parseInt(nstring);
          break; 
        case 'O':
          if (2 < args[optionIdx].length()) {
            outputFormat = args[optionIdx].charAt(2);
          } else {
            if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
              System.err.println("ERROR: missing output symbol name after: " + args[optionIdx-1]);
              System.exit(1);
            }
            outputFormat = Character.toUpperCase(args[optionIdx].charAt(0));
          }
          // Only SAM or BAM output is accepted; input formats are not checked here.
          if (('S' != outputFormat) && ('B' != outputFormat)) {
            System.err.println("ERROR: unsupported output format: " + "-O"+outputFormat);
            System.exit(1);
          }
          break;
        case 'P':  //rename SAM tags
          // Each comma item names a tag by its first letter and gives the new two-letter tag at
          // characters 2 and 3, so "-Pd:XR,n:XN" renames two tags; the character at index 1 is a
          // separator and is not checked.
          for (String sArgs: args[optionIdx].substring(2).split(",")) {
            switch (sArgs.charAt(0)) {
            case 'a': SequenceMatch.MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG = sArgs.substring(2, 4); break;
            case 'd': SequenceMatch.MOLECULAR_BARCODE_READNAMES_SAM_TAG = sArgs.substring(2, 4); break;
            case 'N': SequenceMatch.MOLECULAR_BARCODE_NAME_SAM_TAG = sArgs.substring(2, 4); break;
            case 'M': SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG = sArgs.substring(2, 4); break;
            case 'n': SequenceMatch.NUMBER_MOLECULAR_BARCODES_SAM_TAG = sArgs.substring(2, 4); break;
            case 'r': SequenceMatch.RECORD_CONSENSUS_QUALS_SAM_TAG = sArgs.substring(2, 4); break;
            case 'q': SequenceMatch.MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG = sArgs.substring(2, 4); break;
            case 'Q': SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG = sArgs.substring(2, 4); break;
            case 'I': SequenceMatch.MULTIPLICITY_SAM_TAG = sArgs.substring(2, 4); break;
            case '1': SequenceMatch.RECORD_BEGIN_AMP_SAM_TAG = sArgs.substring(2, 4); break;
            case '2': SequenceMatch.RECORD_END_AMP_SAM_TAG =  sArgs.substring(2, 4); break;
            default: System.err.println("Warning: Unknown SAM tag renaming: " + sArgs);
          }
        } break;
        case 'Q':
          String qstring = null;
          if (2 < args[optionIdx].length()) qstring = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else qstring = args[optionIdx];
          // Only the first character is used, as a quality symbol: "-Q5" gives '5' (53) - 33 = 20,
          // and "-Q30" gives '3' (51) - 33 = 18.
          q_scrap_value = (byte)(qstring.charAt(0) - phred_offset); 
          break;
        // -S sorts with u_flag set; -U also sorts, with u_flag set only when letters follow it.
        case 'S': sortFlag = 1; u_flag = true; break;
        case 'T': //instrument type
          if (2 < args[optionIdx].length()) {
            instrumentType = args[optionIdx].charAt(2);
          } else {
            if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
              System.err.println("ERROR: missing instrument type letter name after: " + args[optionIdx-1]);
              System.exit(1);
            }
            instrumentType  = Character.toUpperCase(args[optionIdx].charAt(0));
          }
          break;
        case 'U':
          // sortFlag 1 means a sort option was given; it only controls the warning printed after
          // parsing.
          sortFlag = 1; if (2 < args[optionIdx].length()) u_flag = true; else u_flag = false;
          break; 
        case 'V':  //verbose
          if (2 <args[optionIdx].length())
            switch (args[optionIdx].charAt(2)) {
            case 'H': haloDebugInt = 1; break;
            }
          // Any -V turns on debugging; -VH also requests the debug file written to the output
          // prefix plus ".dbgOut.txt".
          debugLocatIt = true;
          break;
        case 'X':
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          tmpDir = args[optionIdx];
          {
            // A trailing separator is added so that later names built from tmpDir land inside it;
            // -t below keeps its value as given and clears x_flag instead.
            char trailchar = tmpDir.charAt(tmpDir.length()-1);
            if( (File.separatorChar != trailchar) && ('/' != trailchar) )
              tmpDir += File.separatorChar;
          }
          x_flag = true; 
          break; 
        case 'b': 
        case 'l':
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          designFileName = args[optionIdx];
          sourceFormat = SourceFormat.BED_FILE; 
          break;
        case 'c':
          String cstring = null;
          if (2 < args[optionIdx].length()) cstring = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else cstring = args[optionIdx];
          c_value = Integer.parseInt(cstring);
          break;  
        case 'd':
          String dstring = null;
          if (2 < args[optionIdx].length()) dstring = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else dstring = args[optionIdx];
          d_value = Integer.parseInt(dstring); break;
        case 'f':
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          referenceFileName = args[optionIdx]; break;
        case 'i': i_flag = true;  c_flag = false; break;
        case 'm':
          String mstring1 = null;
          if (2 < args[optionIdx].length()) mstring1 = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else mstring1 = args[optionIdx];
          // "N" maps to -1, any other value must parse as an int.
          m_value = (('N'==mstring1.charAt(0)) ? -1 : Integer.parseInt(mstring1)); break; 
        case 'n':
          String nstring1 = null;
          if (2 < args[optionIdx].length()) nstring1 = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else nstring1 = args[optionIdx];
          n_value = Integer.parseInt(nstring1);
          break;  
        case 'o':  //output file name prefix; a 3 letter extension is removed
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          outputFileNamePrefix = args[optionIdx];
          // Removes a dot and three letters, e.g. "out.bam" becomes "out"; "out.fastq" or "out"
          // stay unchanged.
          if ((3 < outputFileNamePrefix.length()) && ('.' == outputFileNamePrefix.charAt(outputFileNamePrefix.length()-4)))
            outputFileNamePrefix = outputFileNamePrefix.substring(0, outputFileNamePrefix.length()-4);
          break;
        case 'p':
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          propertiesFileName = args[optionIdx];
          break;
        case 'q': 
          String qstring1 = null;
          if (2 < args[optionIdx].length()) qstring1 = args[optionIdx].substring(2);
          else if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing int value after: " + args[optionIdx-1]);
            System.exit(1);
          }
          else qstring1 = args[optionIdx];
          // A number up to 90 becomes a quality character: "-q30" gives 33 + 30 = 63. Anything
          // else that fails to parse, or a number over 90, uses its first character's code, so
          // "-q?" also gives 63.
          int phredValue = -1;
          try {
            phredValue = Integer.parseInt(qstring1);
            if (90 < phredValue) throw new NumberFormatException();
            q_value = (byte)(phred_offset + phredValue);
          } catch (NumberFormatException e) { q_value = (byte)qstring1.charAt(0); }
          // Codes above 93 become -1; for numbers this applies from 61 up, e.g. 33 + 61 = 94.
          if (93 < q_value) q_value = -1; 
          break; 
        case 'r':
          if (2 < args[optionIdx].length()) {
            switch (args[optionIdx].charAt(2)) {
            case '-': rp_flag = false; break;
            case '+':
              rp_flag = true; break;
            }
          } else rp_flag = true;
          break;
        case 's':
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          designFileName = args[optionIdx];
          sourceFormat = SourceFormat.SUREDESIGN_FILE;
          break;
        case 't': 
          if ((++optionIdx == args.length) || ('-' == args[optionIdx].charAt(0))) {
            System.err.println("ERROR: missing file name after: " + args[optionIdx-1]);
            System.exit(1);
          }
          tmpDir = args[optionIdx]; 
          x_flag = false; break;
        default:   
          System.err.println("ERROR: unknown command line option: " + args[optionIdx]);
          System.exit(1);
      }
      ++ optionIdx;
    }
    if (optionIdx >= args.length) {
      System.err.println("ERROR: missing file names");
      System.exit(1);
    }
    // The first non-option argument is the input BAM; any that follow are index files, and each
    // must exist.
    String inputFileName = args[optionIdx];
    File inputFile = new File(inputFileName);
    if (!inputFile.exists()) {
      System.err.println("ERROR: cannot open file: " + args[optionIdx]);
      System.exit(1);
    } ++optionIdx;
    
    File tmpDirFile = null;
    // indexFileNames stays null when only the input file is given; later defaults test for that
    // null.
    if (optionIdx < args.length)  indexFileNames = new ArrayList<String>();
    for (; optionIdx < args.length; ++optionIdx) {
      String indexFileName = args[optionIdx];
      File indexFile = new File(indexFileName);
      if (!indexFile.exists()) {
        System.err.println("ERROR: cannot open file: " + args[optionIdx]);
        System.exit(1);
      }
      indexFileNames.add(indexFileName);
    } 
    if (null != tmpDir) {
      // A random UUID subdirectory keeps concurrent runs sharing the same tmpDir apart.
      tmpDirFile = new File(tmpDir, UUID.randomUUID().toString()); 
      boolean tmpDirExistFlag = tmpDirFile.exists();
      // mkdirs may return false or throw; both are treated as failure and give exit code 31.
      if (!tmpDirExistFlag) try { tmpDirExistFlag = tmpDirFile.mkdirs(); } catch (Throwable th) {tmpDirExistFlag = false;}
      if (!tmpDirExistFlag) {
        System.err.println("Error: temporary directory " + tmpDir + " cannot be created.");
        System.exit(31);
      }
      if (!tmpDirFile.isDirectory() || !tmpDirFile.canWrite()) {
        System.err.println("Error: temporary directory " + tmpDir + " cannot be used for writing files.");
        System.exit(32); 
      } 
    } else {
      // Without -X or -t, the temporary subdirectory is made next to the input file and its
      // creation result is not checked.
      tmpDirFile = new File(inputFile.getParentFile(), UUID.randomUUID().toString());
      tmpDirFile.mkdirs();
    }
    if (0 == sortFlag) System.err.println("WARNING: no sorting ouptut option set (either -U or -S), the output will be UNsorted, -U assumed.");
    // An unspecified model defaults to ALL_BARCODES_DIFFERENT for a single input BAM and to
    // HIGHEST_QUAL when index files follow. This must run after all files are parsed, because
    // indexFileNames stays null when there are none.
    if ( SequenceMatch.MergeModel.UNSPECIFIED == mergeModel) mergeModel = (null == indexFileNames) ? SequenceMatch.MergeModel.ALL_BARCODES_DIFFERENT : SequenceMatch.MergeModel.HIGHEST_QUAL;
    // With every barcode treated as different, m_value is forced to 0 whatever -m said.
    if ( SequenceMatch.MergeModel.ALL_BARCODES_DIFFERENT == mergeModel) m_value = 0;
    // d_value only takes effect when index files are given.
    if (null == indexFileNames) d_value = 0;
    if ('L' == instrumentType)
       throw  new RuntimeException("IonTorrent not supported in this release");
    
    // The bad barcode list is registered as byte arrays through a static method, before the
    // process object is built.
    for (String badBarcode : badBarcodes) {
      byte [] badBarcodeBytes = badBarcode.getBytes();
      MolecularBarcodePairedEndProcess.addBadBarcode(badBarcodeBytes);
    }

    MolecularBarcodePairedEndProcess barcodeProcess = 
        new MolecularBarcodePairedEndProcess(u_flag, SequencingRead.SeqReadsFormatTypeFromChar(inputFormat), 
                SequencingRead.ReadsParityTypeFromChar(readsParity), SequencingRead.SeqReadsFormatTypeFromChar(outputFormat), 
                m_value, q_value, q_scrap_value, f_flag, phred_offset, n_value, m_flag, r_flag, 
                x_flag, l_flag, rp_flag, runOnlyOnce);   
    // Set after construction because the constructor has no reference parameter; null means no -f
    // was given.
    barcodeProcess.refSeq = (null == referenceFileName) ?  null : new ReferenceSequence(new File(referenceFileName));
    // For SAM or BAM input without -H, the header is read from the input file itself.
    if ((null == headerFileName) && (('S' == inputFormat) || ('B' == inputFormat)))
      headerFileName = inputFileName;

    SamReaderFactory samReaderFactory;
    SamReader inputSamReader;
    SAMFileHeader header = null;
    try {
      samReaderFactory = SamReaderFactory.makeDefault()
          .enable(SamReaderFactory.Option.EAGERLY_DECODE, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
          .validationStringency(ValidationStringency.SILENT);
      inputSamReader = samReaderFactory.open(new File(headerFileName));
      header = inputSamReader.getFileHeader();
      // The sequence dictionary is stored in a static field, so it must be set before any
      // GenomicLocation work that needs contigs.
      GenomicLocation.contigs = header.getSequenceDictionary();
      SAMProgramRecord inputPR = header.getProgramRecord("locatit"); 
      // Reads are annotated into a new BAM in the temporary directory when the header has no
      // "locatit" program record or has one with a version; locate then reads that new file
      // instead of the original input.
      if ((null == inputPR) || (null != inputPR.getProgramVersion())) {
        String annotatedFileName = headerFileName+"_"+UUID.randomUUID().toString()+"_annotated.bam";
        MolecularBarcodePairedEndProcess.annotateSAMRecords(tmpDirFile, annotatedFileName, indexFileNames, headerFileName, l_flag, inputSamReader, header);
        inputFileName = annotatedFileName;
      } inputSamReader.close();
    } catch (Exception e) {e.printStackTrace(); System.exit(12);}
    HaloDesign haloDesign = new HaloDesign(mergeModel, d_value, c_value, i_flag, outputUnmappedReads);
    if (null != designFileName) {
      try {
        // Only the BED_FILE case reads the design file here.
        switch (sourceFormat) {
        case BED_FILE: 
          haloDesign.readFromBedfile(designFileName, ampSampleOnlyFlag); 
          break;
        default:
          break;
        } 
      } catch (IOException e) {e.printStackTrace(); System.exit(1);}
    }
    System.gc();
    // Requested by -VH; if the debug file cannot be created the process exits with -1.
    if (0 != haloDebugInt)
      try {
	     haloDesign.dbgOut = new PrintWriter(new File(outputFileNamePrefix + ".dbgOut.txt"));
        System.err.println("Debug file " + outputFileNamePrefix + ".dbgOut.txt" + " opened.");
      } catch (Exception e) { 
        System.err.println("Could not create dbgOut.");
        System.exit(-1);
      }
    // Anything thrown by locate, errors included, is caught so the cleanup below still runs; the
    // error code 30 is recorded and returned after cleanup.
    try { barcodeProcess.locate(haloDesign, RGID, inputFileName, header, 
            outputFileNamePrefix, tmpDirFile, propertiesFileName, N_value, c_flag);
    } catch (Throwable th) { 
      barcodeProcess.caughtError = 30;
      System.gc();
      System.err.println(); 
      System.err.println("******************************"); 
      System.err.println(); 
      th.printStackTrace(System.err); 
    }

    // Debug output and the reference sequence are closed before any error exit, so they are
    // released on both paths.
    if (null != haloDesign.dbgOut) haloDesign.dbgOut.close();
    try {if (null !=barcodeProcess.refSeq) barcodeProcess.refSeq.close();
    } catch (Exception e) {e.printStackTrace();} 
    // A positive caughtError becomes the process exit code, e.g. 30 when locate threw.
    if (0 <barcodeProcess.caughtError) {
      System.err.println("\nInternal Error caught: " + barcodeProcess.caughtError + ".");
      System.exit(barcodeProcess.caughtError);
    }
    //delete tmpDirFile if has no files
    if ((tmpDirFile.exists()) && (0 == tmpDirFile.listFiles().length)) tmpDirFile.delete();
  }
}
