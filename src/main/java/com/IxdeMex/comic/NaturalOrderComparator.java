/*
 * Orders ZipEntry objects by name so that runs of digits compare by value, which puts "p2" before
 * "p10". compare walks both names, skipping spaces and zeros, and passes each digit run to
 * compareNumbers. Other characters compare one by one. charAt returns 0 past the end, and both
 * loops treat that as the end marker.
 */
package com.IxdeMex.comic;

import java.util.Comparator;
import java.util.zip.ZipEntry;

public class NaturalOrderComparator implements Comparator {
    /**
     * A 0 past the end lets the loops detect the end without bounds checks.
     */
    static char charAt(String s, int i) {
        if (i >= s.length()) return 0;
        return s.charAt(i);
    }

    /**
     * A longer digit run wins, and for equal lengths the first differing digit decides. Example:
     * "12" against "9": '1' < '9' sets -1, then '2' meets the end and the result is +1.
     */
    int compareNumbers(String a, String b) {
        int ia = 0, ib = 0;
        int result = 0;
        char ca, cb;
        while (true) {
            ca = charAt(a, ia); cb = charAt(b, ib);
            if (!Character.isDigit(ca) && !Character.isDigit(cb)) return result;// same length: the first differing digit decides
            if (!Character.isDigit(ca)) return -1;
            if (!Character.isDigit(cb)) return +1;
            if (ca < cb) {
                if (result == 0) result = -1;
            } else if (ca > cb) {
                if (result == 0) result = +1;
            } else if (ca == 0 && cb == 0) {
                    return result;
            }
            ia++; ib++;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be ZipEntry, or the cast throws ClassCastException.
        String a = ((ZipEntry) o1).getName();
        String b = ((ZipEntry) o2).getName();
        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;
        while (true) {
            // only count the number of zeroes leading the last number compared
            nza = nzb = 0;
            ca = charAt(a, ia); cb = charAt(b, ib);
            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {
            	// A space resets the count, so only zeros directly before the next character are
            	// counted.
            	if(ca == '0') nza += 1; else nza = 0;
            	ca = charAt(a, ++ia);
            }
            while (Character.isSpaceChar(cb) || cb == '0') {
            	if(cb == '0') nzb += 1; else nzb = 0;
            	cb = charAt(b, ++ib);
            }
            if (Character.isDigit(ca) && Character.isDigit(cb))// process run of digits
               if ((result = compareNumbers(a.substring(ia), b.substring(ib))) != 0) return result;
            if (ca == 0 && cb == 0) return nza - nzb; // both ended: the leading zero count breaks the tie
            if (ca < cb) return -1;
            if (ca > cb) return +1;
            // Equal non-digit characters: move both names forward one place.
            ++ia; ++ib;
        }
    }

} // public class NaturalOrderComparator
