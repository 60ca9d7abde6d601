package com.pelroria.im.model;

import java.util.Comparator;

/**
 * Interface for model elements that have a local time associated with them
 */
public interface LocalTimeEnabled {
    long getLocalTime();

    // compares two objects assuming they are both LocalTime enabled and returns -1 if
    //  first object was before the second (earlier),
    //  0 if the two objects were created at the same time or
    //  1 if first object was created after the second
    static final Comparator COMPARATOR_EARLIEST_FIRST = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            long lt1 = ((LocalTimeEnabled) object1).getLocalTime();
            long lt2 = ((LocalTimeEnabled) object2).getLocalTime();
            return lt1 < lt2 ? -1 : lt1 > lt2 ? 1 : 0;
        }
    };
}
