// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, not on Maven
// Central): one document of the Parse-backed FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionId;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionId, String id) {
        this.firestore = firestore;
        this.collectionId = collectionId;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collectionId + "/" + id;
    }

    String getCollectionId() {
        return collectionId;
    }

    /**
     * Replaces the whole document with data (a Map of field names to values). Listeners of this
     * document in this process get the new contents at once; the task completes when the Parse
     * server has stored it.
     */
    public Task<Void> set(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("set() takes a Map of fields in this stand-in");
        }
        return firestore.store.set(this, (Map<?, ?>) data);
    }

    /** Reads the document from the server. */
    public Task<DocumentSnapshot> get() {
        return firestore.store.get(this);
    }

    /**
     * Delivers the document now and again whenever it changes: at once for writes made in this
     * process, and within a few seconds for writes from other devices (the server is polled).
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.store.addSnapshotListener(this, null, listener);
    }

    /** As above; the listener is removed when the activity stops. */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return firestore.store.addSnapshotListener(this, activity, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
