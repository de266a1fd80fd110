/*
 * Stores string patterns, each with an int bit mask, and answers whether a string matches a stored
 * pattern whose masks cover a queried mask. Patterns containing '*' or '?' become anchored regexes
 * in a flat list that is scanned linearly. The others go into a tree of PatternNode, where
 * siblings are ordered by prefixCompareTo and a node's children are longer patterns sharing its
 * text as prefix. Insert, find and delete binary search each tree level and descend into children;
 * match tries the wildcard list first, then the tree.
 */
package com.zenrivio.utils.algorithm;

import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

public class PrefixMap implements PatternMatch {
    /**
     * Top level of the literal-pattern tree, kept sorted by prefixCompareTo so each level can be
     * binary searched.
     */
    private final Vector<PatternNode> mPatternList = new Vector<PatternNode>();
    private final Vector<PatternNode> mWildCardList = new Vector<PatternNode>();

    /**
     * Decides routing for every public call: one '*' or '?' anywhere sends the pattern to the
     * wildcard list, so add, find and delete of the same string go to the same list.
     */
    private final boolean isWildCardPattern(String pattern) {
        int len = pattern.length();

        boolean is_wild_card = false; 

        for (int i = 0; i < len; i++) {
            char c = pattern.charAt(i);

            if (c == '*' || c == '?') {
                is_wild_card = true;
                break;
            }
        }

        return is_wild_card;
    }

    /**
     * Treats two strings as equal when both are longer than 6 chars and the shorter is a prefix of
     * the longer; e.g. "abcdefg" equals "abcdefgh", while "abc" and "abcd" differ because a string
     * of 6 chars or fewer makes the full compareTo decide.
     */
    private static final int prefixCompareTo(String str1, String str2) {
        int diff;

        if (str1.length() <= 6 || str2.length() <= 6) {
            diff = str1.compareTo(str2);
        } else if (str1.length() < str2.length()) {
            diff = str1.compareTo(str2.substring(0, str1.length()));
        } else if (str1.length() > str2.length()) {
            diff = str1.substring(0, str2.length()).compareTo(str2);
        } else {
            diff = str1.compareTo(str2);
        }

        return diff;
    }

    /**
     * Removes one stored copy of mask for the exact pattern and reports whether one was found;
     * masks are matched as whole values, not by bits.
     */
    private static final boolean recursiveDelete(Vector<PatternNode> pattern_list, String pattern, int mask) {
        int mid;
        int lo = 0;
        int hi = pattern_list.size() - 1;

        while (lo <= hi) {
            mid = (lo + hi) / 2;

            PatternNode candidate = pattern_list.elementAt(mid);
            int comp = prefixCompareTo(candidate.mPattern, pattern);

            if (comp > 0) {
                hi = mid - 1;
            } else if (comp < 0) {
                lo = mid + 1;
            } else {
                if (candidate.mPattern.length() == pattern.length()) {
                    // Integer.valueOf makes this remove(Object) on the value; a plain int would
                    // select remove(int) and drop by index.
                    if (candidate.mSamePatternList.remove(Integer.valueOf(mask))) {
                        if (candidate.mSamePatternList.isEmpty()) {
                            // The emptied node's longer children are spliced into its slot so they
                            // stay reachable at this level.
                            pattern_list.removeElementAt(mid);
                            pattern_list.addAll(mid, candidate.mSubPatternList);
                        } else {
                            candidate.recombineMask();
                        }

                        return true;
                    } else {
                        return false;
                    }
                } else if (candidate.mPattern.length() < pattern.length()) {
                    // After a removal below, each ancestor's combined masks are recomputed on the
                    // way back up, since a bit may no longer be set by any remaining entry.
                    if (recursiveDelete(candidate.mSubPatternList, pattern, mask)) {
                        candidate.recombineMask();
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Reports whether this exact pattern was added with exactly this mask; a node that only shares
     * a prefix does not count.
     */
    private final boolean recursiveFind(Vector<PatternNode> pattern_list, String pattern, int mask) {
        int mid;
        int lo = 0;
        int hi = pattern_list.size() - 1;

        while (lo <= hi) {
            mid = (lo + hi) / 2;

            PatternNode candidate = pattern_list.elementAt(mid); 

            int comp = prefixCompareTo(candidate.mPattern, pattern);

            if (comp > 0) {
                hi = mid - 1;
            } else if (comp < 0) {
                lo = mid + 1;
            } else {
                if (candidate.mPattern.length() == pattern.length()) {
                    boolean find = candidate.mSamePatternList.contains(mask);
                    return find;
                } else if (candidate.mPattern.length() < pattern.length()) {
                    return recursiveFind(candidate.mSubPatternList, pattern, mask);
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Every return path yields true: a new node, a new parent, a descent, or an extra mask on an
     * equal node.
     */
    private static final boolean recursiveInsert(Vector<PatternNode> pattern_list, String pattern, int mask) {
        int lo = 0;
        int hi = pattern_list.size() - 1;

        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            PatternNode candidate = pattern_list.elementAt(mid);

            int comp = prefixCompareTo(candidate.mPattern, pattern);

            if (comp > 0) {
                hi = mid - 1;
            } else if (comp < 0) {
                lo = mid + 1;
            } else {
                // A shorter new pattern becomes the parent of every matched node and takes their slots.
                if (candidate.mPattern.length() > pattern.length()) {
                    PatternNode node = new PatternNode(pattern, mask);
                    int first = mid;
                    int last = mid;
                    // Widens from mid over neighbours that also prefix-equal the new pattern, so
                    // all of them move under it.
                    while (first > 0 && prefixCompareTo(pattern_list.elementAt(first - 1).mPattern, pattern) == 0) {
                        first--;
                    }
                    while (last < pattern_list.size() - 1 && prefixCompareTo(pattern_list.elementAt(last + 1).mPattern, pattern) == 0) {
                        last++;
                    }
                    for (int i = first; i <= last; i++) {
                        PatternNode child = pattern_list.elementAt(i);
                        node.mSubPatternList.add(child);
                        node.mCombinedMaskWithSubPattern |= child.mCombinedMaskWithSubPattern;
                    }
                    // Clearing first+1..last before the set keeps index first valid; the range
                    // collapses to the one new node.
                    pattern_list.subList(first + 1, last + 1).clear();
                    pattern_list.set(first, node);

                    return true;
                } else if (candidate.mPattern.length() < pattern.length()) {
                    boolean inserted = recursiveInsert(candidate.mSubPatternList, pattern, mask);

                    if (inserted) {
                        candidate.mCombinedMaskWithSubPattern |= mask;
                    }

                    return inserted;
                } else {
                    // An equal pattern keeps every added mask, duplicates included, so each delete
                    // removes one copy.
                    candidate.mSamePatternList.add(mask);
                    candidate.mCombinedMaskWithSamePattern |= mask;
                    candidate.mCombinedMaskWithSubPattern |= mask;

                    return true;
                }
            }
        }

        pattern_list.add(lo, new PatternNode(pattern, mask));

        return true;
    }

    /**
     * Finds a node prefix-equal to the text in either direction and hits if its own masks together
     * cover every bit of mask; e.g. mask 0b0101 against 0b0111 hits, while against 0b0110 it
     * descends into the longer children. A zero mask hits on any such node.
     */
    private final boolean recursiveMatch(Vector<PatternNode> pattern_list, String pattern, int mask) {
        int mid;
        int lo = 0;
        int hi = pattern_list.size() - 1;

        while (lo <= hi) {
            mid = (lo + hi) / 2;

            PatternNode candidate = pattern_list.elementAt(mid); 
            int comp = prefixCompareTo(candidate.mPattern, pattern);

            if (comp > 0) {
                hi = mid - 1;
            } else if (comp < 0) {
                lo = mid + 1;
            } else {
                // every branch in every sub trees should at least contains some masks setting here, or returning a hit
                // is a mistake
                return mask == (candidate.mCombinedMaskWithSamePattern & mask) ? true: recursiveMatch(candidate.mSubPatternList, pattern, mask);
            }
        }

        return false;
    }

    /**
     * Removes only the first node whose regex text and whole mask both equal the given ones; a
     * node with a different mask stays.
     */
    private final void wildCardDelete(Vector<PatternNode> wildCardList, String pattern, int mask) {
        String regex = wildcardToRegex(pattern);

        PatternNode candidate = wildCardSearch(wildCardList, regex, mask);

        if(candidate != null) {
            wildCardList.remove(candidate);
        }
    }

    private final boolean wildCardFind(Vector<PatternNode> wildCardList, String pattern, int mask) {
        String regex = wildcardToRegex(pattern);
        PatternNode candidate = wildCardSearch(wildCardList, regex, mask); 

        return candidate != null; 
    }

    /**
     * Always appends a new node, even for a regex already present, so a pattern added twice needs
     * two deletes.
     */
    private final boolean wildCardInsert(Vector<PatternNode> wildCardList, String pattern, int mask) {
        String regex = wildcardToRegex(pattern);

        wildCardList.add(new PatternNode(regex, mask));

        return true;
    }

    /**
     * Tests only nodes whose mask has every bit of the query mask, and stops at the first regex
     * that matches the whole string.
     */
    private final boolean wildCardMatch(Vector<PatternNode> wildCardList, String pattern, int mask) {
        boolean matched = false;
        int n = wildCardList.size();

        for (int i = 0; i < n; i++) {
            PatternNode candidate = wildCardList.elementAt(i);
            if (mask == (candidate.mCombinedMaskWithSamePattern & mask)) {
                matched = wildCardMatchString(candidate.mPattern, pattern);

                if (matched) {
                    break;
                }
            }
        }

        return matched; 
    }

    private final boolean wildCardMatchString(String regex, String test) {
        boolean match = Pattern.matches(regex, test);

        return match;
    }

    private final PatternNode wildCardSearch(Vector<PatternNode> wildCardList, String regex, int mask) {
        int p = 0;
        int r = wildCardList.size() - 1;

        for (int i = p; i <= r; i++) {
            PatternNode candidate = wildCardList.elementAt(i);
            // Compares the converted regex text and the mask, and returns the first equal node.
            if (regex.equals(candidate.mPattern) && candidate.mCombinedMaskWithSamePattern == mask) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Turns '*' into ".*" and '?' into ".", escapes the listed regex metacharacters and anchors
     * both ends; e.g. "a*.b?" becomes "^a.*\.b.$".
     */
    public static String wildcardToRegex(String wildcard){
        StringBuffer s = new StringBuffer(wildcard.length());
        s.append('^');
        int len = wildcard.length();
        for (int i = 0; i < len; i++) {
            char c = wildcard.charAt(i);
            switch(c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                    // escape special regexp-characters
                case '(': case ')': case '[': case ']': case '$':
                case '^': case '.': case '{': case '}': case '|': case '+':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return(s.toString());
    }

    @Override
    public boolean addPattern(String pattern, int mask) {
        return isWildCardPattern(pattern) ? wildCardInsert(mWildCardList, pattern, mask) : recursiveInsert(mPatternList, pattern, mask);
    }

    @Override
    public void clear() {
        mPatternList.clear();
        mWildCardList.clear();
    }

    @Override
    public void deletePattern(String pattern, int mask) {
        if (isWildCardPattern(pattern)) {
            wildCardDelete(mWildCardList, pattern, mask);
        } else {
            recursiveDelete(mPatternList, pattern, mask);
        }
    }

    @Override
    public boolean findPattern(String pattern, int mask) {
        return isWildCardPattern(pattern) ? wildCardFind(mWildCardList, pattern, mask) : recursiveFind(mPatternList, pattern, mask);
    }

    @Override
    public boolean match(String pattern, int mask) {
        // The tree search runs only when no wildcard pattern matches.
        boolean matched = wildCardMatch(mWildCardList, pattern, mask); 
        
        return matched ? matched: recursiveMatch(mPatternList, pattern, mask);
    }

    /**
     * One stored pattern: literal text in the tree or regex text in the wildcard list, with every
     * mask added for it and, in the tree, its longer prefix-extensions as children.
     */
    private static final class PatternNode {
        public String mPattern;
        public int mCombinedMaskWithSubPattern;
        /**
         * OR of all masks in mSamePatternList; match tests the query mask against this value.
         */
        public int mCombinedMaskWithSamePattern;
        private LinkedList<Integer> mSamePatternList;
        private Vector<PatternNode> mSubPatternList;

        public PatternNode(String pattern, int mask) {
            this.mPattern = pattern;
            this.mCombinedMaskWithSubPattern = mask;
            this.mCombinedMaskWithSamePattern = mask;
            this.mSamePatternList = new LinkedList<Integer>();
            this.mSamePatternList.add(mask);
            this.mSubPatternList = new Vector<PatternNode>(0);
        }

        /**
         * Recomputes both masks from scratch and reads the children's current subtree masks, so
         * children must be recombined first, as recursiveDelete does bottom-up.
         */
        public void recombineMask() {
            mCombinedMaskWithSamePattern = 0;

            for (Integer mask: mSamePatternList) {
                mCombinedMaskWithSamePattern |= mask;
            }

            mCombinedMaskWithSubPattern = mCombinedMaskWithSamePattern;

            for (PatternNode node: mSubPatternList) {
                mCombinedMaskWithSubPattern |= node.mCombinedMaskWithSubPattern;
            }
        }
    }
}
