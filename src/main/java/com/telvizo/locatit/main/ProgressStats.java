/*
 * Holds mismatch and not-found counts that can be reset and summed across instances. formatNumber
 * turns a count into a short string with an optional percentage, which printStatus leaves out by
 * passing zero totals.
 */
package com.telvizo.locatit.main;

public class ProgressStats {
    int nMismatches = 0, nNotFound = 0;

    void init() {
        nMismatches = 0;
        nNotFound = 0;
    }

    void accumulate(ProgressStats prog) {
        this.nMismatches += prog.nMismatches;
        this.nNotFound += prog.nNotFound;
    }

    String formatNumber(int n, int outOf) {
        StringBuffer result = new StringBuffer();
        if (n > 1000000) {
            // Rounds to tenths of a million: 2,345,678 gives x10 of 23 and prints 2.3M.
            int x10 = (int) (.5 + ((double) n) / 100000);
            result.append(x10 / 10).append('.').append(x10 % 10).append("M");
        } else if (n > 10000) {
            // The cast covers only n plus .5 and integer division then truncates, so 15,999 prints
            // 15K.
            result.append((int) (.5 + (double) n) / 1000).append("K");
        } else {
            result.append(n);
        }
        double pct = outOf > 0 ? (100.0 * n) / outOf : 0;
        if (pct > .1) {
            result.append("/");
            if (pct > 10.0) {
                result.append((int) (.5 + pct)).append("%");
            } else if (pct > 1.0) {
                int x10 = (int) (.5 + 10.0 * pct);
                result.append(x10 / 10).append(".").append(x10 % 10).append("%");
            } else if (pct > .1) {
                // Below one percent the value is shown in hundredths, so 0.25 percent prints .25%.
                result.append(".").append((int) (.5 + 100.0 * pct)).append("%");
            } else {
                result.append("0%");
            }
        }

        return result.toString();
    }

    public void printStatus(int nReads, int nAligned) {
        StringBuffer bufferLine = new StringBuffer();
        bufferLine.append(formatNumber(nReads, 0))
                .append(" (")
                .append(formatNumber(nAligned, 0))
                .append(") ")
        ;
        // No newline is written after the status.
        System.err.print(bufferLine.toString());
    }
}
