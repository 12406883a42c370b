// Stand-in for com.brandongogetap.stickyheaders.exposed.StickyHeader (StickyHeaders library, not on
// Maven Central): marks an adapter row as a section header.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
