// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Event bus: a(...) registers and b(...) unregisters subscribers; a(event) hands the event to the subscribers of its class. */
public class g {
    private final Map<Class<?>, List<f>> subscribersByType = new HashMap<>();

    public void a(f... subscribers) {
        for (f s : subscribers) {
            List<f> list = subscribersByType.get(s.a());
            if (list == null) {
                subscribersByType.put(s.a(), list = new ArrayList<>());
            }
            if (!list.contains(s)) {
                list.add(s);
            }
        }
    }

    public void b(f... subscribers) {
        for (f s : subscribers) {
            List<f> list = subscribersByType.get(s.a());
            if (list != null) {
                list.remove(s);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void a(e event) {
        List<f> list = subscribersByType.get(event.getClass());
        if (list != null) {
            for (f s : new ArrayList<>(list)) {
                s.a(event);
            }
        }
    }
}
