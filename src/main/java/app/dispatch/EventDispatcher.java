/*
 * Returns at once when the items list is empty; otherwise it advances an iterator to the first
 * element and discards it.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventDispatcher {
    private List items = new ArrayList();

    public void dispatchFirst(String eventName) {
        if (items.isEmpty()) {
            return;
        }
        Iterator iterator = items.iterator();
        if (iterator.hasNext()) {
            iterator.next();
        }
    }
}
