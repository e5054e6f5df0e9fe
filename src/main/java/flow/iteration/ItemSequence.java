/*
 * Lets a collector walk the sequence's items through a raw Iterator.
 */
package flow.iteration;

import java.util.Iterator;

/**
 * A sequence of items that a collector emits one by one.
 */
public interface ItemSequence {
    Iterator iterator();
}
