/*
 * Checks how zzaa.onComplete handles a stop task on a CastRemoteDisplayLocalService that has a
 * display. stop builds a fresh service on Robolectric's first display, optionally sets errors::add
 * as its callbacks, and passes in the task. Every case expects the display to be cleared
 * afterwards. A failed task should report status code 2202 only to callbacks that are set, and a
 * successful one nothing.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class zzaaTest {

    /**
     * Collects statuses across both stop calls of a test; JUnit makes a new instance for each
     * test.
     */
    private final List<Status> errors = new ArrayList<>();

    /**
     * Stops a service that presents on a display, and checks that it then has none.
     */
    private void stop(Task<Void> task, boolean withCallbacks) {
        CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
        service.display = ((DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
        if (withCallbacks)
            service.zzbs.set(errors::add);
        new zzaa(service).onComplete(task);
        assertNull(service.display);
    }

    @Test
    public void failedStopReportsStatus2202OnlyToCallbacksThatAreSet() {
        stop(Tasks.forException(new Exception("stop failed")), false);
        assertEquals(0, errors.size());
        stop(Tasks.forException(new Exception("stop failed")), true);
        assertEquals(1, errors.size());
        assertEquals(2202, errors.get(0).getStatusCode());
    }

    @Test
    public void successfulStopReportsNothing() {
        stop(Tasks.<Void>forResult(null), true);
        assertEquals(0, errors.size());
    }
}
