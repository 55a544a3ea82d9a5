// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): an in-memory
// store shared by every instance opened in the process, with only the members the app calls.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    /** Every stored object of every model class; all access is synchronized on this list. */
    static final List<RealmObject> store = new ArrayList<>();

    /** Set by close(); the results of this instance's queries can't be read after that. */
    boolean closed = false;

    private Realm() {
    }

    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an object of " + clazz.getName(), e);
        }
        synchronized (store) {
            store.add(object);
        }
        return object;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
        closed = true;
    }

    /**
     * Runs the body on a background thread, then calls onSuccess, or onError with what the body
     * threw, on the looper of the calling thread.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Realm backgroundRealm = new Realm();
                try {
                    backgroundRealm.beginTransaction();
                    transaction.execute(backgroundRealm);
                    backgroundRealm.commitTransaction();
                } catch (Throwable e) {
                    failure = e;
                } finally {
                    backgroundRealm.close();
                }
                final Throwable error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) {
                                onSuccess.onSuccess();
                            }
                        } else if (onError != null) {
                            onError.onError(error);
                        }
                    }
                });
            }
        }, "realm-stand-in-async").start();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
