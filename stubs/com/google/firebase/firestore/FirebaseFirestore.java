// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not on Maven
// Central). Documents live in the app's Parse backend instead: collection "trip" is the Parse class
// "trip", one object per document, its id in the field "documentId" and the document's fields as
// Parse fields. So every device that uses the same Parse server sees the same documents.
package com.google.firebase.firestore;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final ParseDocumentStore store = new ParseDocumentStore();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** collectionPath names a top-level collection, which must be a valid Parse class name. */
    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null || !collectionPath.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid collection path: " + collectionPath);
        }
        return new CollectionReference(this, collectionPath);
    }
}
