// Part of the Cloud Firestore stand-in (com.google.firebase:firebase-firestore is not on Maven
// Central): keeps the documents in the app's Parse backend and feeds snapshot listeners.
//
// Storage: collection C is Parse class C; a document is the object whose field "documentId" holds
// its id, with the document's fields as Parse fields and public read/write access (Firestore's
// access lives in server rules; here any signed-in device of the app may read and write).
// Values keep Firestore's types across the round trip: whole numbers come back as Long and
// fractional ones as Double; a Double with a whole value (29.0) is stored as {"doubleValue": 29.0},
// the form Firestore's REST API uses, because JSON would otherwise bring it back as a whole number.
//
// All Parse calls run one at a time on one background thread; listeners and task listeners are
// called on the main thread.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

final class ParseDocumentStore {

    static final String ID_FIELD = "documentId";
    private static final String ACL_FIELD = "ACL";
    private static final String DOUBLE_VALUE = "doubleValue";
    /** How often a listener asks the server for writes made by other devices. */
    private static final long POLL_MILLIS = 5000;
    private static final String TAG = "FirestoreStandIn";

    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "firestore-parse");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Parse object of each document path; read and written on the io thread only. */
    private final Map<String, ParseObject> objects = new HashMap<>();
    /** Per path: number of set() calls so far, and how many of them are still being saved. */
    private final Map<String, int[]> writes = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    // ---- writes and reads

    Task<Void> set(DocumentReference ref, Map<?, ?> data) {
        final Map<String, Object> encoded = encodeFields(data);
        final String path = ref.getPath();
        startWrite(path);
        // Like Firestore, this process's listeners see its own write at once.
        final Map<String, Object> local = decodeFields(encoded);
        main.post(() -> deliverToAll(new DocumentSnapshot(ref, local)));

        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        io.execute(() -> {
            try {
                ParseObject object = objects.get(path);
                if (object == null) object = find(ref);
                if (object == null) {
                    object = new ParseObject(ref.getCollectionId());
                    object.put(ID_FIELD, ref.getId());
                    ParseACL acl = new ParseACL();
                    acl.setPublicReadAccess(true);
                    acl.setPublicWriteAccess(true);
                    object.setACL(acl);
                }
                // set() replaces the document: fields it does not name are removed.
                for (String key : new ArrayList<>(object.keySet())) {
                    if (!isReserved(key) && !encoded.containsKey(key)) object.remove(key);
                }
                for (Map.Entry<String, Object> field : encoded.entrySet()) {
                    object.put(field.getKey(), field.getValue());
                }
                object.save();
                objects.put(path, object);
                result.setResult(null);
            } catch (ParseException e) {
                objects.remove(path);
                result.setException(toFirestoreException(e));
            } catch (RuntimeException e) {
                objects.remove(path);
                result.setException(new FirebaseFirestoreException(String.valueOf(e.getMessage()),
                        FirebaseFirestoreException.Code.INVALID_ARGUMENT, e));
            } finally {
                endWrite(path);
            }
        });
        return result.getTask();
    }

    Task<DocumentSnapshot> get(DocumentReference ref) {
        final TaskCompletionSource<DocumentSnapshot> result = new TaskCompletionSource<>();
        io.execute(() -> {
            try {
                result.setResult(snapshot(ref, fetch(ref)));
            } catch (ParseException e) {
                result.setException(toFirestoreException(e));
            }
        });
        return result.getTask();
    }

    /** io thread: the document's object from the server, or null when there is none. */
    private ParseObject find(DocumentReference ref) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ref.getCollectionId());
        query.whereEqualTo(ID_FIELD, ref.getId());
        query.orderByDescending("updatedAt");
        query.setLimit(1);
        List<ParseObject> found = query.find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** io thread: find() that also refreshes the object later writes start from. */
    private ParseObject fetch(DocumentReference ref) throws ParseException {
        ParseObject object = find(ref);
        if (object != null) objects.put(ref.getPath(), object);
        return object;
    }

    private static DocumentSnapshot snapshot(DocumentReference ref, ParseObject object) {
        if (object == null) return new DocumentSnapshot(ref, null);
        Map<String, Object> data = new HashMap<>();
        for (String key : object.keySet()) {
            if (!isReserved(key)) data.put(key, decode(object.get(key)));
        }
        return new DocumentSnapshot(ref, data);
    }

    private static boolean isReserved(String key) {
        return ID_FIELD.equals(key) || ACL_FIELD.equals(key);
    }

    private synchronized void startWrite(String path) {
        int[] counts = writes.get(path);
        if (counts == null) writes.put(path, counts = new int[2]);
        counts[0]++;
        counts[1]++;
    }

    private synchronized void endWrite(String path) {
        writes.get(path)[1]--;
    }

    /** Changes whenever a write of this path starts or is still running. */
    private synchronized long writeState(String path) {
        int[] counts = writes.get(path);
        return counts == null ? 0 : ((long) counts[0] << 32) | counts[1];
    }

    // ---- snapshot listeners

    ListenerRegistration addSnapshotListener(DocumentReference ref, Activity activity,
                                             EventListener<DocumentSnapshot> listener) {
        Registration registration = new Registration(ref, listener);
        synchronized (registrations) {
            registrations.add(registration);
        }
        if (activity != null) registration.removeWhenStopped(activity);
        main.post(registration);
        return registration;
    }

    /** main thread */
    private void deliverToAll(DocumentSnapshot snapshot) {
        List<Registration> current;
        synchronized (registrations) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) {
            if (registration.ref.equals(snapshot.getReference())) registration.deliver(snapshot);
        }
    }

    private final class Registration implements ListenerRegistration, Runnable {
        final DocumentReference ref;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean active = true;
        boolean delivered;
        Map<String, Object> last;
        Application application;
        Application.ActivityLifecycleCallbacks lifecycle;

        Registration(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
            this.ref = ref;
            this.listener = listener;
        }

        /** main thread: one poll of the server, then the next one is scheduled. */
        @Override
        public void run() {
            if (!active) return;
            final long stateAtStart = writeState(ref.getPath());
            io.execute(() -> {
                DocumentSnapshot fetched = null;
                FirebaseFirestoreException error = null;
                try {
                    fetched = snapshot(ref, fetch(ref));
                } catch (ParseException e) {
                    error = toFirestoreException(e);
                }
                final DocumentSnapshot snapshot = fetched;
                final FirebaseFirestoreException failure = error;
                main.post(() -> {
                    if (!active) return;
                    if (failure != null) {
                        if (failure.getCode() != FirebaseFirestoreException.Code.UNAVAILABLE) {
                            listener.onEvent(null, failure);
                            remove();
                            return;
                        }
                        Log.w(TAG, "Reading " + ref.getPath() + " failed; trying again", failure);
                    } else if (writeState(ref.getPath()) == stateAtStart && (stateAtStart & 0xffffffffL) == 0) {
                        // A result read while a local write was running may be older than it.
                        deliver(snapshot);
                    }
                    main.postDelayed(this, POLL_MILLIS);
                });
            });
        }

        /** main thread: passes the snapshot on unless the listener already has these contents. */
        void deliver(DocumentSnapshot snapshot) {
            if (!active) return;
            Map<String, Object> data = snapshot.rawData();
            if (delivered && Objects.equals(last, data)) return;
            delivered = true;
            last = data;
            listener.onEvent(snapshot, null);
        }

        void removeWhenStopped(final Activity activity) {
            application = activity.getApplication();
            lifecycle = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStopped(Activity a) {
                    if (a == activity) remove();
                }
                @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityResumed(Activity a) { }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity a) { }
            };
            application.registerActivityLifecycleCallbacks(lifecycle);
        }

        @Override
        public void remove() {
            active = false;
            main.removeCallbacks(this);
            synchronized (registrations) {
                registrations.remove(this);
            }
            if (lifecycle != null) {
                final Application app = application;
                final Application.ActivityLifecycleCallbacks callbacks = lifecycle;
                lifecycle = null;
                main.post(() -> app.unregisterActivityLifecycleCallbacks(callbacks));
            }
        }
    }

    // ---- values

    private static Map<String, Object> encodeFields(Map<?, ?> data) {
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException("Field names must be strings: " + entry.getKey());
            }
            String key = (String) entry.getKey();
            if (isReserved(key)) throw new IllegalArgumentException("Reserved field name: " + key);
            fields.put(key, encode(entry.getValue()));
        }
        return fields;
    }

    /** A deep copy in the types Parse stores. */
    private static Object encode(Object value) {
        if (value == null || value == JSONObject.NULL) return JSONObject.NULL;
        if (value instanceof String || value instanceof Boolean || value instanceof Date
                || value instanceof ParseObject || value instanceof ParseGeoPoint || value instanceof ParseFile) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (!Double.isInfinite(d) && d == Math.rint(d)) {
                Map<String, Object> tagged = new HashMap<>();
                tagged.put(DOUBLE_VALUE, d);
                return tagged;
            }
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(encode(item));
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) list.add(encode(item));
            return list;
        }
        throw new IllegalArgumentException("Unsupported field value type: " + value.getClass().getName());
    }

    private static Map<String, Object> decodeFields(Map<String, Object> encoded) {
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> entry : encoded.entrySet()) fields.put(entry.getKey(), decode(entry.getValue()));
        return fields;
    }

    /** Back to Firestore's types: Long, Double, HashMap, ArrayList, null. */
    private static Object decode(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && map.get(DOUBLE_VALUE) instanceof Number) {
                return ((Number) map.get(DOUBLE_VALUE)).doubleValue();
            }
            HashMap<String, Object> decoded = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) decoded.put(String.valueOf(entry.getKey()), decode(entry.getValue()));
            return decoded;
        }
        if (value instanceof Collection) {
            ArrayList<Object> decoded = new ArrayList<>();
            for (Object item : (Collection<?>) value) decoded.add(decode(item));
            return decoded;
        }
        return value;
    }

    private static FirebaseFirestoreException toFirestoreException(ParseException e) {
        FirebaseFirestoreException.Code code;
        switch (e.getCode()) {
            case ParseException.CONNECTION_FAILED:
            case ParseException.TIMEOUT:
                code = FirebaseFirestoreException.Code.UNAVAILABLE;
                break;
            case ParseException.OPERATION_FORBIDDEN:
                code = FirebaseFirestoreException.Code.PERMISSION_DENIED;
                break;
            case ParseException.INVALID_SESSION_TOKEN:
                code = FirebaseFirestoreException.Code.UNAUTHENTICATED;
                break;
            case ParseException.INVALID_KEY_NAME:
            case ParseException.INCORRECT_TYPE:
            case ParseException.INVALID_CLASS_NAME:
                code = FirebaseFirestoreException.Code.INVALID_ARGUMENT;
                break;
            default:
                code = FirebaseFirestoreException.Code.UNKNOWN;
        }
        return new FirebaseFirestoreException(String.valueOf(e.getMessage()), code, e);
    }
}
