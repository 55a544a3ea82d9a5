// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): a query over
// the in-memory store that reads the model's declared fields by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    /** Pairs of field name and required value; every condition must hold. */
    private final List<Map.Entry<String, String>> conditions = new ArrayList<>();
    private String sortField = null;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        field(fieldName);
        conditions.add(new AbstractMap.SimpleImmutableEntry<>(fieldName, value));
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        field(fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public E findFirst() {
        List<E> matches = matching();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, matching());
    }

    private List<E> matching() {
        List<RealmObject> snapshot;
        synchronized (Realm.store) {
            snapshot = new ArrayList<>(Realm.store);
        }
        List<E> matches = new ArrayList<>();
        for (RealmObject object : snapshot) {
            if (object.getClass() != clazz) {
                continue;
            }
            boolean matched = true;
            for (Map.Entry<String, String> condition : conditions) {
                Object value = read(object, condition.getKey());
                if (condition.getValue() == null ? value != null : !condition.getValue().equals(value)) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                matches.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            final String fieldName = sortField;
            Comparator<E> ascending = new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E first, E second) {
                    Object a = read(first, fieldName);
                    Object b = read(second, fieldName);
                    if (a == null || b == null) {
                        return (a == null ? 0 : 1) - (b == null ? 0 : 1);
                    }
                    return ((Comparable) a).compareTo(b);
                }
            };
            Collections.sort(matches, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(ascending) : ascending);
        }
        return matches;
    }

    private Field field(String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    private Object read(RealmObject object, String fieldName) {
        try {
            return field(fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
