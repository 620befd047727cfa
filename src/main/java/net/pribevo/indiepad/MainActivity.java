/*
 * Turns a scanned QR code into a joined game session and opens the pad. The scanner view hands
 * each decoded code to handleResult, which parses it into the shared WebSocketConnectionHandler
 * from ConnectionProvider. It then connects on a background thread and, once joined, starts
 * GamePad on the UI thread. Parse and connect failures show a Snackbar and resume the camera
 * preview. The camera runs only between onResume and onPause, and an error that GamePad returns is
 * shown here too.
 */
package net.pribevo.indiepad;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Launcher. Scans the QR code that a game shows, {"url":"ws://HOST:PORT","sessionID":..}, joins
 * that session and opens the GamePad; errors are shown here and scanning goes on.
 */
public class MainActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    static final int REQUEST_PAD = 1;

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        // Stops the camera whenever the activity leaves the foreground, for example while GamePad
        // is open, and onResume starts it again.
        scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void handleResult(Result result) {

        final WebSocketConnectionHandler connection = (WebSocketConnectionHandler) ConnectionProvider.getConnection();
        try {
            // getString throws for a missing key as well as for text that is not JSON, so both
            // cases take the error_qr path.
            JSONObject join = new JSONObject(result.getText());
            connection.wsUrl = join.getString("url");
            connection.wsSessionID = join.getString("sessionID");
        } catch (JSONException e) {
            showError(getText(R.string.error_qr));
            // The scanner stops after delivering a result, so scanning goes on only because of
            // this call.
            scannerView.resumeCameraPreview(this);
            return;
        }

        // Connecting waits on the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the server answers the join or JOIN_TIMEOUT seconds pass, and
                    // throws on any outcome other than a join.
                    connection.connect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(new Intent(MainActivity.this, GamePad.class), REQUEST_PAD);
                        }
                    });
                } catch (final ConnectionFailedException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // connect fills the message with the server's close reason when there
                            // is one; StartTest expects 'Unknown session' for a wrong session ID.
                            showError(e.getMessage());
                            scannerView.resumeCameraPreview(MainActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only a GamePad result that is RESULT_CANCELED and carries an 'error' string resource shows
     * anything; every other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning resumes in onResume, which follows.
        if (requestCode == REQUEST_PAD && resultCode == RESULT_CANCELED && data != null && data.hasExtra("error"))
            showError(getText(data.getIntExtra("error", R.string.error_generic)));
    }

    private void showError(CharSequence text) {
        Snackbar.make(scannerView, text, Snackbar.LENGTH_LONG).show();
    }
}
