package com.selrato.common.data;

import java.util.ArrayList;

/**
 * A media path such as "/local/image/item/12": a chain of segments under a root. Paths are equal
 * when their strings are.
 */
public final class Path {
    private static final Path sRoot = new Path(null, null);

    private final Path mParent;
    private final String mSegment;
    private String mString;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    /** Parses "/a/b/c" (empty segments are skipped). A null string gives null. */
    public static Path fromString(String s) {
        if (s == null) return null;
        Path path = sRoot;
        for (String segment : s.split("/")) {
            if (segment.length() > 0) {
                path = path.getChild(segment);
            }
        }
        return path;
    }

    public Path getChild(String segment) {
        return new Path(this, segment);
    }

    /** The path without its last segment; the root's parent is null. */
    public Path getParent() {
        return mParent;
    }

    /** The last segment: "c" for "/a/b/c" ("" for the root). */
    public String getSuffix() {
        return mSegment == null ? "" : mSegment;
    }

    /** The first segment: "a" for "/a/b/c" ("" for the root). */
    public String getPrefix() {
        if (this == sRoot || mParent == null) return "";
        Path p = this;
        while (p.mParent != sRoot) {
            p = p.mParent;
        }
        return p.mSegment;
    }

    /** The segments in order: {"a", "b", "c"} for "/a/b/c". */
    public String[] split() {
        ArrayList<String> segments = new ArrayList<String>();
        for (Path p = this; p != null && p.mSegment != null; p = p.mParent) {
            segments.add(0, p.mSegment);
        }
        return segments.toArray(new String[segments.size()]);
    }

    public boolean equalsIgnoreCase(String p) {
        return p != null && toString().equalsIgnoreCase(p);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        if (mSegment == null) return "/";
        if (mString == null) {
            StringBuilder sb = new StringBuilder();
            for (String segment : split()) {
                sb.append('/').append(segment);
            }
            mString = sb.toString();
        }
        return mString;
    }
}
