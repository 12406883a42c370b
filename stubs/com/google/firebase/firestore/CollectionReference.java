// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore, not on Maven
// Central): a collection of the Parse-backed FirebaseFirestore stand-in.
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String id;

    CollectionReference(FirebaseFirestore firestore, String id) {
        this.firestore = firestore;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty() || documentPath.contains("/")) {
            throw new IllegalArgumentException("Invalid document path: " + documentPath);
        }
        return new DocumentReference(firestore, id, documentPath);
    }
}
