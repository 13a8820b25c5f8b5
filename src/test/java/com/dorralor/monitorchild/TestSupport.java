package com.dorralor.monitorchild;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorralor.monitorchild.data.db.AppDatabase;
import com.dorralor.monitorchild.data.repository.DataCallback;
import com.dorralor.monitorchild.data.repository.GroupManager;
import com.dorralor.monitorchild.websocket.WebSocketManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared by the Robolectric tests: fresh singletons per test, and waits on the main looper. */
public final class TestSupport {

    private TestSupport() {}

    /** Robolectric keeps the app's static fields between tests, so each test starts its singletons anew. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {GroupManager.class, AppDatabase.class, WebSocketManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof AppDatabase) ((AppDatabase) f.get(null)).close();
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Makes a GroupManager call and answers what it hands to its callback on the main looper. */
    public static <T> T await(Consumer<DataCallback<T>> call) throws InterruptedException {
        AtomicReference<Object[]> box = new AtomicReference<>();
        call.accept(new DataCallback<T>() {
            @Override
            public void onDataLoaded(T data) {
                box.set(new Object[] {data});
            }

            @Override
            public void onError(Exception e) {
                box.set(new Object[] {null, e});
            }
        });
        idleUntil(() -> box.get() != null);
        if (box.get().length > 1) throw new AssertionError(box.get()[1]);
        @SuppressWarnings("unchecked") T data = (T) box.get()[0];
        return data;
    }
}
