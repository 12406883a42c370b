// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore, not on Maven
// Central).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops the listener; it gets no further events. */
    void remove();
}
