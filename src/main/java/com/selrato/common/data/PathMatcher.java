package com.selrato.common.data;

import java.util.ArrayList;

/**
 * Maps paths to kinds by patterns where "*" stands for one segment: "/a/*" matches "/a/b".
 * When several patterns match, the one with the most literal segments wins.
 */
public class PathMatcher {
    public static final int NOT_FOUND = -1;

    private final ArrayList<String[]> mPatterns = new ArrayList<String[]>();
    private final ArrayList<Integer> mKinds = new ArrayList<Integer>();
    private final ArrayList<String> mVars = new ArrayList<String>();

    public PathMatcher() {
    }

    public void add(String pattern, int kind) {
        mPatterns.add(Path.fromString(pattern).split());
        mKinds.add(kind);
    }

    /** The kind of the best matching pattern, or NOT_FOUND. The "*" segments become the vars. */
    public int match(Path path) {
        mVars.clear();
        if (path == null) return NOT_FOUND;
        String[] segments = path.split();
        int best = -1;
        int bestLiterals = -1;
        for (int i = 0; i < mPatterns.size(); i++) {
            String[] pattern = mPatterns.get(i);
            if (pattern.length != segments.length) continue;
            int literals = 0;
            boolean ok = true;
            for (int j = 0; j < pattern.length && ok; j++) {
                if ("*".equals(pattern[j])) continue;
                ok = pattern[j].equals(segments[j]);
                literals++;
            }
            if (ok && literals > bestLiterals) {
                best = i;
                bestLiterals = literals;
            }
        }
        if (best < 0) return NOT_FOUND;
        String[] pattern = mPatterns.get(best);
        for (int j = 0; j < pattern.length; j++) {
            if ("*".equals(pattern[j])) mVars.add(segments[j]);
        }
        return mKinds.get(best);
    }

    /** The segment matched by the index-th "*" of the last match, or null. */
    public String getVar(int index) {
        return index >= 0 && index < mVars.size() ? mVars.get(index) : null;
    }
}
