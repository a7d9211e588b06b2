/* android-maps-utils' PointQuadTree under the shrunk name the code calls, over the unit square; the served class does the work. */
package com.google.maps.android.d;

import com.google.maps.android.geometry.Point;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.Collection;

public class a_2<T extends a_2.a_3> {
    /** PointQuadTree.Item: getPoint is d(). */
    public interface a_3 extends PointQuadTree.Item {
        com.google.maps.android.b.b d();

        @Override
        default Point getPoint() {
            return d();
        }
    }

    private final PointQuadTree<T> tree = new PointQuadTree<>(0, 1, 0, 1);

    /** add. */
    public void a(T item) {
        tree.add(item);
    }

    /** search. */
    public Collection<T> a(com.google.maps.android.b.a_2 searchBounds) {
        return tree.search(searchBounds);
    }
}
