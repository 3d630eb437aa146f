// Stand-in for outside code that isn't served: natural string comparison. Runs of digits compare
// by their number ("Page 2" before "Page 10"), other characters by their code.
package com.eekboom.utils;

public class Strings {

    /** Natural order of two strings; null counts as the empty string. */
    public static int compareNaturalAscii(String s1, String s2) {
        String a = s1 == null ? "" : s1;
        String b = s2 == null ? "" : s2;
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char c1 = a.charAt(i);
            char c2 = b.charAt(j);
            if (isDigit(c1) && isDigit(c2)) {
                int end1 = endOfDigits(a, i);
                int end2 = endOfDigits(b, j);
                int start1 = skipZeros(a, i, end1);
                int start2 = skipZeros(b, j, end2);
                // The longer number (without leading zeros) is the bigger one.
                if (end1 - start1 != end2 - start2) {
                    return (end1 - start1) - (end2 - start2);
                }
                for (int k = 0; k < end1 - start1; k++) {
                    int diff = a.charAt(start1 + k) - b.charAt(start2 + k);
                    if (diff != 0) {
                        return diff;
                    }
                }
                i = end1;
                j = end2;
            } else {
                if (c1 != c2) {
                    return c1 - c2;
                }
                i++;
                j++;
            }
        }
        int rest = (a.length() - i) - (b.length() - j);
        // Equal in natural order but spelt differently (leading zeros): fall back to plain order.
        return rest != 0 ? rest : a.compareTo(b);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int endOfDigits(String s, int from) {
        int end = from;
        while (end < s.length() && isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int skipZeros(String s, int from, int end) {
        int start = from;
        while (start < end - 1 && s.charAt(start) == '0') {
            start++;
        }
        return start;
    }
}
