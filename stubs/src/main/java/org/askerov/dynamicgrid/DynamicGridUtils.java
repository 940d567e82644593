// Stand-in for the dynamic grid library's helpers (org.askerov.dynamicgrid, which no registry serves).
package org.askerov.dynamicgrid;

import java.util.List;

public class DynamicGridUtils {
    /** Moves the item at from to position to, shifting the items between. */
    @SuppressWarnings("unchecked")
    public static void e(List list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
