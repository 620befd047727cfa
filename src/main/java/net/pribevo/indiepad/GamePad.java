/*
 * Activity that shows the game pad and sends its button presses to the server. onCreate loads the
 * layout, applies the saved skin and wires touch listeners that call sendKey, which builds a JSON
 * key message and sends it through the connection from ConnectionProvider. A side drawer offers
 * home, add player, skin and exit actions. The activity registers itself as the error handler, so
 * connection errors appear as snackbars. A finish_activity broadcast closes it, and onDestroy
 * drops the connection and the receiver.
 */
package net.pribevo.indiepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePad extends AppCompatActivity implements ConnectionProvider.ConnectionErrorHandler {

    /**
     * Key codes sent as the k field by sendKey; the arrow listener uses the first four and the
     * circle buttons use A, B and ESC.
     */
    public static final int KEYCODE_LEFT = 0;
    public static final int KEYCODE_UP = 1;
    public static final int KEYCODE_RIGHT = 2;
    public static final int KEYCODE_DOWN = 3;
    public static final int KEYCODE_A = 4;
    public static final int KEYCODE_B = 5;
    public static final int KEYCODE_ESC = 6;
    /**
     * Skins are numbered 0 to SKIN_NUM - 1, and setSkin looks up resources with the suffixes 1 to
     * SKIN_NUM.
     */
    public static final int SKIN_NUM = 4;
    /**
     * Vibration length in milliseconds for each key press.
     */
    public static final int VIBRATOR_TIME = 50;

    private static final String TAG = "net.pribevo.indiepad";

    private int skin;
    public Vibrator vibrator;
    public FontCache fontCache;

    private View padContainer;
    private ImageView arrowsView;
    private ImageView aView;
    private ImageView bView;
    private ImageView escView;
    private ImageView menuView;
    private ListView listView;
    private SharedPreferences sharedPreferences;
    private DrawerLayout drawerLayout;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Lets another component close the pad by broadcasting an Intent with the action
        // finish_activity.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("finish_activity"))
                    finish();
            }
        };

        // Registered at the start of onCreate and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pad);

        setFullscreen();

        padContainer = findViewById(R.id.pad_container);
        arrowsView = findViewById(R.id.arrowsBtn);
        aView = findViewById(R.id.aBtn);
        bView = findViewById(R.id.bBtn);
        escView = findViewById(R.id.escBtn);
        drawerLayout = findViewById(R.id.drawer_layout);
        menuView = findViewById(R.id.menuBtn);

        // Connection errors are shown on the pad from now on.
        ConnectionProvider.setErrorHandler(this);

        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // Restores the skin saved by onPause, or 0 the first time.
        skin = sharedPreferences.getInt(getString(R.string.saved_skin), 0);

        // The views must already be looked up here, because setSkin changes their images and
        // background.
        setSkin(skin);

        initComponents();
        
    }

    private void initComponents() {

        fontCache = new FontCache(this);
        // Maps the name play to assets/fonts/playregular.ttf, which the menu adapter gets through
        // fontCache.
        fontCache.addFont("play", "playregular.ttf");

        ArrayList<NavItem> navItems = new ArrayList<>();

        // A NavItem built with no arguments heads the list.
        navItems.add(new NavItem());
        // The last argument is the action code the click handler switches on: 3 home, 2 add
        // player, 1 skin, 0 exit.
        navItems.add(new NavItem(R.drawable.ic_home, R.string.nav_home, 3));
        navItems.add(new NavItem(R.drawable.ic_add_player, R.string.nav_add_player, 2));
        navItems.add(new NavItem(R.drawable.ic_skin, R.string.nav_skin, 1));
        navItems.add(new NavItem(R.drawable.ic_exit, R.string.nav_exit, 0));

        NavItemAdapter navItemAdapter = new NavItemAdapter(this, navItems, fontCache);

        listView = findViewById(R.id.nav_menu);
        listView.setAdapter(navItemAdapter);
        listView.setOnItemClickListener(
            new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NavItem navItem = (NavItem) parent.getItemAtPosition(position);
                    switch (navItem.getAction()) {
                        case 0: // exit

                            // Exit asks for confirmation. Yes disconnects, returns RESULT_OK and
                            // closes the pad; No does nothing.
                            new AlertDialog.Builder(GamePad.this)
                                    .setTitle("Do you want to exit?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ConnectionProvider.disconnect();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //nothing to do
                                        }
                                    })
                                    .show();
                        break;
                        case 1: // change skin
                            // Cycles through the skins: with SKIN_NUM 4, skin 3 wraps to (3 + 1) %
                            // 4 = 0.
                            GamePad.this.skin = (GamePad.this.skin + 1) % GamePad.SKIN_NUM;
                            GamePad.this.setSkin(GamePad.this.skin);
                            break;
                        case 2: // add player
                            try {
                                // Add player sends c = QR with the WebSocket session ID. The cast
                                // to WebSocketConnectionHandler depends on this connection type
                                // check.
                                if (ConnectionProvider.connectionType == ConnectionProvider.CONNECTION_WEBSOCKET) {
                                    JSONObject command = new JSONObject();
                                    command.put("c", "QR");
                                    command.put("sessionID", ((WebSocketConnectionHandler)ConnectionProvider.getConnection()).wsSessionID);
                                    ConnectionProvider.getConnection().send(command);
                                }
                                // The drawer closes only if the command was built without a
                                // JSONException.
                                GamePad.this.drawerLayout.closeDrawers();
                            } catch (JSONException e) {
                                GamePad.this.showError(getResources().getText(R.string.error_generic));
                                Log.e(TAG, "Error " + e.toString());
                            }
                            break;
                        case 3: // home
                            try {
                                if (ConnectionProvider.connectionType == ConnectionProvider.CONNECTION_WEBSOCKET) {
                                    JSONObject command = new JSONObject();
                                    // Home sends CLOSEGAME with the session ID in the same way.
                                    command.put("c", "CLOSEGAME");
                                    command.put("sessionID", ((WebSocketConnectionHandler)ConnectionProvider.getConnection()).wsSessionID);
                                    ConnectionProvider.getConnection().send(command);
                                }
                                GamePad.this.drawerLayout.closeDrawers();
                            } catch (JSONException e) {
                                GamePad.this.showError(getResources().getText(R.string.error_generic));
                                Log.e(TAG, "Error " + e.toString());
                            }
                            break;
                    }
                }
            }
        );

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // If a view ID is missing from the layout, findViewById returns null and setting its
        // listener throws. The pad then closes with RESULT_CANCELED and the error string ID in the
        // error extra.
        try {
            arrowsView.setOnTouchListener(new ArrowsGamePadListener(this));

            // A, B and ESC register a press only when the touch lies inside the button's circle.
            aView.setOnTouchListener(new CircleControlListener(this, KEYCODE_A));
            bView.setOnTouchListener(new CircleControlListener(this, KEYCODE_B));
            escView.setOnTouchListener(new CircleControlListener(this, KEYCODE_ESC));

            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(listView);
                }
            });

        } catch (NullPointerException ex) {

            Intent data = new Intent();
            data.putExtra("error", R.string.error_loading_pad);
            setResult(RESULT_CANCELED, data);
            finish();
        }

        // Locks the pad to landscape, turned either way according to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the fullscreen flags each time the activity returns to the foreground.
        setFullscreen();
    }

    @Override
    protected void onPause() {
        // Saves the current skin so the next onCreate restores it; apply writes in the background.
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt(getString(R.string.saved_skin), skin);

        sharedPreferencesEditor.apply();
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Back never leaves the pad but toggles the drawer instead; leaving goes through the exit
        // item.
        if(this.drawerLayout.isDrawerOpen(Gravity.START))
            this.drawerLayout.closeDrawers();
        else
            this.drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    protected void onDestroy() {
        // Closing the pad also ends the shared connection.
        ConnectionProvider.disconnect();
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Hides the Navigation bar
     */
    private void setFullscreen() {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19, so older versions only hide
        // the navigation bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Resource names use num + 1, so skin 0 uses pad_bg_1, arrows_1, a_1, b_1 and esc_1. Any
     * exception, such as a missing colour, stops at that step and shows a snackbar.
     */
    private void setSkin(int num){

        try{
            padContainer.setBackgroundColor(ContextCompat.getColor(this,
                    getResources().getIdentifier("pad_bg_" + (num+1), "color", getPackageName())));

            arrowsView.setImageResource(getResources().getIdentifier("arrows_" + (num + 1), "drawable", getPackageName()));
            aView.setImageResource(getResources().getIdentifier("a_" + (num + 1), "drawable", getPackageName()));
            bView.setImageResource(getResources().getIdentifier("b_" + (num + 1), "drawable", getPackageName()));
            escView.setImageResource(getResources().getIdentifier("esc_" + (num + 1), "drawable", getPackageName()));

        } catch (Exception e){
            Snackbar.make(padContainer, R.string.error_change_skin, Snackbar.LENGTH_LONG).show();
            Log.e(TAG, "Error " + e.toString());
        }
    }

    /**
     * Sends a key to the server
     * @param code the action, 'keydown' or 'keyup'
     * @param key the key code
     * @see #KEYCODE_LEFT
     * @see #KEYCODE_UP
     * @see #KEYCODE_RIGHT
     * @see #KEYCODE_DOWN
     * @see #KEYCODE_A
     * @see #KEYCODE_B
     * @see #KEYCODE_ESC
     */
    public void sendKey(String code, int key) {

        // Any code other than keydown or keyup is ignored.
        if(!code.equals("keydown") && !code.equals("keyup")) return;

        try {
            JSONObject obj = new JSONObject();

            // Wire format: c is 'D' or 'U', k is the key code, plus the session and pad IDs. Only
            // the WebSocket handler carries the IDs, so the casts rely on the connection type check.
            obj.put("c", code.equals("keydown")?"D":"U");
            obj.put("k", key);
            if (ConnectionProvider.connectionType == ConnectionProvider.CONNECTION_WEBSOCKET) {
                obj.put("sessionID", ((WebSocketConnectionHandler) ConnectionProvider.getConnection()).wsSessionID);
                obj.put("padID", ((WebSocketConnectionHandler) ConnectionProvider.getConnection()).wsID);
            }

            // For a connection type other than WebSocket, the message carries only c and k.
            ConnectionProvider.getConnection().send(obj);

        } catch (JSONException e) {

            Snackbar.make(padContainer, R.string.error_sending, Snackbar.LENGTH_LONG).show();
            Log.e(TAG, "Error " + e.toString());
        }
    }

    @Override
    public void showError(CharSequence text) {
        // Anchored to the drawer layout with a long duration.
        Snackbar.make(drawerLayout, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Button listener that accepts a press only inside the circle inscribed in the view.
     */
    private class CircleControlListener extends GamePadControlListener {
        CircleControlListener(GamePad parent, int keyCode) {
            super(parent, keyCode);
        }

        @Override
        public boolean matchMask(View v, MotionEvent event) {

            float length = v.getWidth();

            float x = event.getX();
            float y = event.getY();

            // Distance from the touch to the centre, using the width for both axes, so the view is
            // treated as square. Example: width 100 puts the centre at (50, 50); a touch at (90,
            // 50) is 40 away and counts, while one at (95, 95) is about 63.6 away and does not.
            float distance = (float) Math.sqrt(Math.pow(x - length / 2, 2) + Math.pow(y - length / 2, 2));

            return (distance <= length / 2);
        }
    }
}
