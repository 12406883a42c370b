// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, not on Maven
// Central): the contents of one document of the Parse-backed FirebaseFirestore stand-in, with
// Firestore's value types (Double for fractional numbers, Long for whole ones, Map, List, String,
// Boolean, Date).
package com.google.firebase.firestore;

import androidx.annotation.Nullable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, @Nullable Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** The fields, or null when the document does not exist. */
    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public boolean contains(String field) {
        return get(field) != null;
    }

    /** A field's value; a dotted path ("a.b") reads into nested maps. Null when absent. */
    @Nullable
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    Map<String, Object> rawData() {
        return data == null ? null : Collections.unmodifiableMap(data);
    }
}
