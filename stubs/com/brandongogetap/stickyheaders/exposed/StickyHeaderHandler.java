// Stand-in for com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler (StickyHeaders library,
// not on Maven Central): gives StickyLayoutManager the adapter's rows; rows that implement
// StickyHeader are section headers.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
