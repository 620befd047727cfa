/*
 * Base touch listener for one pad button. A press sends keydown with a vibration if matchMask
 * accepts the point, and lifting or cancelling sends keyup. Moves are ignored while multipleButton
 * is false, which the constructor sets. matchMask here accepts every point, and subclasses narrow
 * it.
 */
package net.pribevo.indiepad;

import android.view.MotionEvent;
import android.view.View;

class GamePadControlListener implements View.OnTouchListener {

    private GamePad parent;
    private int keyCode;
    private boolean multipleButton;

    GamePadControlListener(GamePad parent, int keyCode){
        this.parent = parent;
        this.keyCode = keyCode;
        this.multipleButton = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A keyup is still sent on release even when the press fell outside the mask.
                if (matchMask(v, event)){
                    parent.sendKey("keydown", keyCode);
                    parent.vibrator.vibrate(GamePad.VIBRATOR_TIME);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                // A keyCode of 0 is skipped; in multiple button mode the code is cleared after its
                // keyup.
                if (keyCode != 0) {
                    parent.sendKey("keyup", keyCode);
                    if (multipleButton)
                        keyCode = 0;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!multipleButton)
                    return true;

                if (matchMask(v, event)) {
                    parent.sendKey("keydown", keyCode);
                    parent.vibrator.vibrate(GamePad.VIBRATOR_TIME);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Default mask: every point on the view counts as a hit.
     */
    public boolean matchMask(View v, MotionEvent event) {
        return true;
    }

}
