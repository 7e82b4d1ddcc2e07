/*
 * Orders Resolutions by size, largest first.
 */
package com.jaldeza.context.engine.report;

import java.io.Serializable;
import java.util.Comparator;

public class ResolutionsComparator implements Comparator<Resolutions>, Serializable {
    private static final long serialVersionUID = -1514455054701432993L;

    @Override
    public int compare(Resolutions x, Resolutions y) {
        // Sizes are never negative, so the difference cannot overflow; sizes 5 and 2 give -3,
        // which puts the larger first.
        return y.size() - x.size();
    }
}
