/*
 * Drives GamePad against the local GameServer that GameTest starts. Before each test, openPad
 * joins the session, waits for 'pad 1 joined' and builds the activity, so every test begins as pad
 * 1. Controls get synthetic touch events and drawer rows get performItemClick, and the results are
 * read back, in order, as the lines the server prints. Further tests cover the drawer rows, skins
 * kept across a restart, the exit dialog, Snackbar errors, the finish broadcast and a pad whose
 * layout lacks a control.
 */
package net.pribevo.indiepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GamePadTest extends GameTest {

    private ActivityController<GamePad> controller;
    private GamePad pad;

    @Before
    public void openPad() throws Exception {
        WebSocketConnectionHandler connection = (WebSocketConnectionHandler) ConnectionProvider.getConnection();
        connection.wsUrl = "ws://localhost:" + server.getPort();
        connection.wsSessionID = server.sessionID;
        // Joined before the activity is built, in the same order MainActivity uses, so the pad
        // starts with a live connection.
        connection.connect();
        assertReceived("pad 1 joined");
        controller = Robolectric.buildActivity(GamePad.class).setup();
        pad = controller.get();
    }

    private void press(int id, float x, float y) {
        View control = pad.findViewById(id);
        touch(control, MotionEvent.ACTION_DOWN, x, y);
        touch(control, MotionEvent.ACTION_UP, x, y);
    }

    private void clickNavItem(int position) {
        ListView list = pad.findViewById(R.id.nav_menu);
        // Clicks through the ListView so GamePad's item listener runs as for a tap; positions 1 to
        // 4 are home, add player, skin and exit, as the drawer test lists them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Waits until the drawer is open or closed; computeScroll runs its animation, as drawing would.
     */
    private void awaitDrawer(boolean open) throws Exception {
        DrawerLayout drawer = pad.findViewById(R.id.drawer_layout);
        idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START) == open;
        });
    }

    @Test
    public void opensFullScreenInLandscapeWithTheFirstSkin() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pad.getRequestedOrientation());
        assertTrue((pad.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertSkin(1);
    }

    @Test
    public void arrowsSendTheDifferenceOfTheGridCells() throws Exception {
        View arrows = pad.findViewById(R.id.arrowsBtn);
        // The arrows control is read as a 3 by 3 grid: (10, 10) lies in the top left cell, which
        // presses left and up together.
        int third = arrows.getWidth() / 3;
        touch(arrows, MotionEvent.ACTION_DOWN, 10, 10);
        assertReceived("pad 1 keydown " + GamePad.KEYCODE_LEFT, "pad 1 keydown " + GamePad.KEYCODE_UP);
        assertEquals(GamePad.VIBRATOR_TIME, shadowOf((Vibrator) pad.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        // One third to the right is the top middle cell, so only left is released; the next move
        // to the bottom middle cell releases up and presses down.
        touch(arrows, MotionEvent.ACTION_MOVE, third + 10, 10);
        touch(arrows, MotionEvent.ACTION_MOVE, third + 10, 2 * third + 10);
        touch(arrows, MotionEvent.ACTION_UP, third + 10, 2 * third + 10);
        assertReceived("pad 1 keyup " + GamePad.KEYCODE_LEFT, "pad 1 keyup " + GamePad.KEYCODE_UP,
                "pad 1 keydown " + GamePad.KEYCODE_DOWN, "pad 1 keyup " + GamePad.KEYCODE_DOWN);
    }

    @Test
    public void circleControlsPressOnlyInsideTheirCircle() throws Exception {
        int size = pad.findViewById(R.id.aBtn).getWidth();
        // The centres of A and B send key codes 4 and 5, while (1, 1) is a corner outside the Esc
        // circle and is expected to send only keyup 6.
        press(R.id.aBtn, size / 2, size / 2);
        press(R.id.bBtn, size / 2, size / 2);
        press(R.id.escBtn, 1, 1);
        assertReceived("pad 1 keydown 4", "pad 1 keyup 4", "pad 1 keydown 5", "pad 1 keyup 5", "pad 1 keyup 6");
    }

    @Test
    public void menuAndBackOpenAndCloseTheDrawerOfItems() throws Exception {
        pad.findViewById(R.id.menuBtn).performClick();
        awaitDrawer(true);
        // Back closes an open drawer and opens a closed one, as the two calls show.
        pad.onBackPressed();
        awaitDrawer(false);
        pad.onBackPressed();
        awaitDrawer(true);

        ListView list = pad.findViewById(R.id.nav_menu);
        // Rows in drawer order; row 0 is the title row with icon 0, whose image is not checked.
        int[] texts = {R.string.app_name, R.string.nav_home, R.string.nav_add_player, R.string.nav_skin, R.string.nav_exit};
        int[] icons = {0, R.drawable.ic_home, R.drawable.ic_add_player, R.drawable.ic_skin, R.drawable.ic_exit};
        assertEquals(texts.length, list.getAdapter().getCount());
        for (int i = 0; i < texts.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.nav_text);
            assertEquals(pad.getString(texts[i]), text.getText().toString());
            assertSame(pad.fontCache.get("play"), text.getTypeface());
            ImageView icon = row.findViewById(R.id.nav_icon);
            assertEquals(icons[i], icons[i] == 0 ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void homeAndAddPlayerSendTheirCommandAndCloseTheDrawer() throws Exception {
        pad.onBackPressed();
        awaitDrawer(true);
        clickNavItem(1);
        // Home is expected to reach the server as CLOSEGAME, and add player as a request that
        // makes the server print the join text.
        assertReceived("CLOSEGAME: the game closed");
        clickNavItem(2);
        assertReceived("QR " + server.joinText());
        awaitDrawer(false);
    }

    private void assertSkin(int number) {
        // Skin N means color pad_bg_N behind the controls and drawables arrows_N, a_N, b_N and
        // esc_N, looked up by name.
        assertEquals(pad.getColor(pad.getResources().getIdentifier("pad_bg_" + number, "color", pad.getPackageName())),
                ((ColorDrawable) pad.findViewById(R.id.pad_container).getBackground()).getColor());
        String[] controls = {"arrows", "a", "b", "esc"};
        int[] ids = {R.id.arrowsBtn, R.id.aBtn, R.id.bBtn, R.id.escBtn};
        for (int i = 0; i < ids.length; i++)
            assertEquals(pad.getResources().getIdentifier(controls[i] + "_" + number, "drawable", pad.getPackageName()),
                    shadowOf(((ImageView) pad.findViewById(ids[i])).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void skinCyclesAndComesBackAfterARestart() throws Exception {
        // Each click of item 3 moves to the next skin, up to SKIN_NUM; two more clicks wrap round
        // to 1 and then 2.
        for (int skin = 2; skin <= GamePad.SKIN_NUM; skin++) {
            clickNavItem(3);
            assertSkin(skin);
        }
        clickNavItem(3);
        clickNavItem(3);
        assertSkin(2);
        // Rebuilding the activity shows that the chosen skin is kept outside the activity
        // instance.
        controller.pause().stop().destroy();
        pad = Robolectric.buildActivity(GamePad.class).setup().get();
        assertSkin(2);
    }

    private void exit(int button) {
        clickNavItem(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so that the dialog's click and any finish it causes are processed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitAsksAndYesClosesThePadWithOk() throws Exception {
        exit(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(pad.isFinishing());
        exit(AlertDialog.BUTTON_POSITIVE);
        assertTrue(pad.isFinishing());
        // Yes finishes with RESULT_OK, and the server is expected to be left with no open
        // connections.
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        idleUntil(() -> server.getConnections().isEmpty());
    }

    @Test
    public void errorsAndALostConnectionShowOnThePad() throws Exception {
        ConnectionProvider.showError("Game over");
        assertEquals("Game over", snackbarText(pad));
        ConnectionProvider.showError(R.string.error_generic);
        idleUntil(() -> snackbarText(pad).equals(pad.getString(R.string.error_generic)));
        // Stopping the server closes the joined socket, which WebSocketConnectionHandler reports
        // as a lost connection.
        server.stop(1000);
        idleUntil(() -> snackbarText(pad).equals(pad.getString(R.string.error_connection_lost)));
    }

    @Test
    public void finishActivityBroadcastClosesThePad() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("finish_activity"));
        idleUntil(() -> pad.isFinishing());
    }

    /**
     * A pad whose layout lacks the A control.
     */
    public static class PadWithoutA extends GamePad {
        @Override
        public <T extends View> T findViewById(int id) {
            // Returning null for aBtn makes GamePad's setup run as if the layout had no A control.
            return id == R.id.aBtn ? null : super.<T>findViewById(id);
        }
    }

    @Test
    public void padThatCannotLoadReturnsItsError() {
        // Such a pad finishes with RESULT_CANCELED and error_loading_pad, the extra that
        // MainActivity.onActivityResult shows.
        PadWithoutA broken = Robolectric.buildActivity(PadWithoutA.class).setup().get();
        assertTrue(broken.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(broken).getResultCode());
        assertEquals(R.string.error_loading_pad, shadowOf(broken).getResultIntent().getIntExtra("error", 0));
    }

    @Test
    public void fontCacheFindsFontsByFileNameOrAddedKey() {
        // Fonts are found by file name without its extension, 'playregular' for playregular.ttf,
        // and addFont adds another key that returns the same Typeface object.
        FontCache fonts = new FontCache(pad);
        assertNotNull(fonts.get("playregular"));
        assertNull(fonts.get("missing"));
        fonts.addFont("title", "playregular.ttf");
        assertSame(fonts.get("playregular"), fonts.get("title"));
    }
}
