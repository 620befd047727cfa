package net.pribevo.indiepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs each test against a stand-in game server on this machine, and reads what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
        server.joinText(); // returns once the server listens
    }

    @After
    public void stopServer() throws InterruptedException {
        ConnectionProvider.disconnect();
        server.stop(1000);
    }

    /**
     * The next line that the server prints.
     */
    String received() throws InterruptedException {
        return server.printed.poll(5, TimeUnit.SECONDS);
    }

    void assertReceived(String... lines) throws InterruptedException {
        for (String line : lines)
            assertEquals(line, received());
    }

    /**
     * Runs the main looper until the condition gives a value other than null or false.
     */
    static <T> T idleUntil(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static String snackbarText(final Activity activity) throws Exception {
        return idleUntil(() -> activity.<TextView>findViewById(com.google.android.material.R.id.snackbar_text))
                .getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
