/*
 * Static helpers that reorder product lists: a newest-first sort that copies its input, and a
 * display merge that either rotates the list in place or builds a new list headed by the
 * recommendations.
 */
package com.tordera.sfapp.view;

import com.tordera.sfapp.bean.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 产品列表的排序与合并
 */
public class ProductDetailActivity {

    public static List<Product> registerList;

    /**
     * Returns a new list, newest register time first, so callers may clear the list they passed.
     */
    public static List<Product> sortByRegisterTime(List<Product> list) {
        List<Product> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                // Comparing rhs to lhs gives descending order; Long.compare avoids the overflow of
                // subtracting times, and the stable sort keeps equal times in their original
                // order.
                return Long.compare(rhs.getRegTime(), lhs.getRegTime());
            }
        });
        return sorted;
    }

    /**
     * With merge true, puts the recommended products first, followed by the others of list that are
     * not among them (matched by id). With merge false, moves the first four of list to its end
     * in place, so the next four come first ("换一批"). A null list gives null.
     */
    public static List<Product> mergeDisplayList(List<Product> list, List<Product> recommends, boolean merge) {
        if (list == null) {
            return null;
        }
        if (!merge) {
            // Rotating [a,b,c,d,e,f] by -4 gives [e,f,a,b,c,d]; a list of four items or fewer
            // comes back in the same order.
            Collections.rotate(list, -Math.min(4, list.size()));
            return list;
        }
        List<Product> merged = new ArrayList<>(recommends);
        for (Product product : list) {
            boolean found = false;
            for (Product recommend : recommends) {
                // Once found is true, || skips the remaining equals calls; items of list that
                // share an id with each other but not with a recommendation are all kept.
                found = found || recommend.getId().equals(product.getId());
            }
            if (!found) {
                merged.add(product);
            }
        }
        return merged;
    }
}
