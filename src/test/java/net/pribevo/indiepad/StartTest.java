/*
 * Covers the launcher path from a scanned QR code to a pad that sends keys. launch grants the
 * camera before building MainActivity, and scan encodes text as a QR code into an NV21 camera
 * frame that it hands to the scanner view. Tests check a successful join, errors for unreadable
 * codes, unknown sessions and a stopped server, an error returned by the pad, and
 * ConnectionProvider's handler reuse.
 */
package net.pribevo.indiepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class StartTest extends GameTest {

    private static final int FRAME = 480;

    private MainActivity launch() {
        // Granted before setup, so onCreate's permission check passes and nothing is requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Hands the scanner one camera frame (NV21) that shows a QR code holding the text.
     */
    private void scan(MainActivity main, String text) throws Exception {
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The camera opens on its own thread; then the view finder is laid out.
        idleUntil(() -> scanner.getChildCount() > 1 && scanner.getChildAt(1).getWidth() > 0);

        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full luminance plane followed by chroma at a quarter of the size, so the
        // frame needs 480 × 480 × 3 / 2 = 345600 bytes.
        byte[] frame = new byte[FRAME * FRAME * 3 / 2];
        // 255 is white luminance, and dark QR modules are set to 0 below.
        Arrays.fill(frame, (byte) 255);
        // Centres the 200 pixel code with (480 − 200) / 2 = 140 pixels of margin on each side.
        int offset = (FRAME - qr.getWidth()) / 2;
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y))
                    frame[(y + offset) * FRAME + x + offset] = 0;
        // Chroma bytes of 128 carry no colour, leaving a grey-scale frame.
        Arrays.fill(frame, FRAME * FRAME, frame.length, (byte) 128);

        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(FRAME, FRAME);
        camera.setParameters(parameters);
        scanner.onPreviewFrame(frame, camera);
    }

    @Test
    public void scannedGameOpensThePadThatSendsKeys() throws Exception {
        MainActivity main = launch();
        scan(main, server.joinText());

        // The pad is started only after connect finishes on a background thread, so the test idles
        // until the intent appears.
        Intent padIntent = idleUntil(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(GamePad.class.getName(), padIntent.getComponent().getClassName());
        assertReceived("pad 1 joined");

        // Robolectric records the started activity without running it, so the test builds it from
        // that intent.
        GamePad pad = Robolectric.buildActivity(GamePad.class, padIntent).setup().get();
        View a = pad.findViewById(R.id.aBtn);
        touch(a, MotionEvent.ACTION_DOWN, 48, 48);
        touch(a, MotionEvent.ACTION_UP, 48, 48);
        assertReceived("pad 1 keydown 4", "pad 1 keyup 4");
    }

    @Test
    public void unknownCodesAndFailedConnectionsShowAnErrorAndScanningGoesOn() throws Exception {
        MainActivity main = launch();
        scan(main, "not a game");
        assertEquals(main.getString(R.string.error_qr), snackbarText(main));

        // A wrong sessionID makes the server close with 'Unknown session', and that close reason
        // is what the Snackbar shows.
        scan(main, "{\"url\":\"ws://localhost:" + server.getPort() + "\",\"sessionID\":\"other\"}");
        idleUntil(() -> snackbarText(main).equals("Unknown session"));

        String joinText = server.joinText();
        // With the server stopped the connection is refused; the last assertion checks that none
        // of the three scans started a pad.
        server.stop(1000);
        scan(main, joinText);
        idleUntil(() -> snackbarText(main).equals("Connection refused"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void padThatReturnsAnErrorShowsIt() throws Exception {
        MainActivity main = launch();
        Intent padIntent = new Intent(main, GamePad.class);
        main.startActivityForResult(padIntent, MainActivity.REQUEST_PAD);
        Intent error = new Intent().putExtra("error", R.string.error_loading_pad);
        shadowOf(main).receiveResult(padIntent, Activity.RESULT_CANCELED, error);
        assertEquals(main.getString(R.string.error_loading_pad), snackbarText(main));
    }

    @Test
    public void connectionProviderKeepsOneHandlerUntilDisconnectOrATypeChange() {
        // One handler is kept until disconnect; setting the type, even the same one, makes a new
        // handler, an unknown type gives null, and the last line restores the WebSocket type.
        ConnectionHandler first = ConnectionProvider.getConnection();
        assertSame(first, ConnectionProvider.getConnection());
        ConnectionProvider.disconnect();
        ConnectionHandler second = ConnectionProvider.getConnection();
        assertNotSame(first, second);
        ConnectionProvider.setConnectionType(ConnectionProvider.CONNECTION_WEBSOCKET);
        assertNotSame(second, ConnectionProvider.getConnection());
        ConnectionProvider.setConnectionType(-1);
        assertNull(ConnectionProvider.getConnection());
        ConnectionProvider.setConnectionType(ConnectionProvider.CONNECTION_WEBSOCKET);
    }
}
