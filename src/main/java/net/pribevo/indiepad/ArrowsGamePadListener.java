/*
 * Turns touches on the arrow pad into direction key events for the GamePad. The view is split into
 * a 3x3 grid, and each touch position picks a column and a row that map to at most one horizontal
 * and one vertical key. On every move the previous and new key sets are compared, so only changes
 * are sent as keyup or keydown, and each keydown comes with a short vibration. Lifting the finger
 * releases whatever is still held.
 */
package net.pribevo.indiepad;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class ArrowsGamePadListener implements View.OnTouchListener{

    private GamePad parent;
    /**
     * array x,y where:
     * 0 -> none
     * 1-> KEYCODE_RIGHT/KEYCODE_DOWN
     * -1 -> KEYCODE_LEFT/KEYCODE_UP
     */
    private int[] currentKey;

    ArrowsGamePadListener(GamePad parent) {
        this.parent = parent;
        this.currentKey = new int[2];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()){
            default:return true;
            // No break here: after clearing the held keys, a new touch falls through into the move
            // handling, so the first position presses its keys at once.
            case MotionEvent.ACTION_DOWN:
            {
                this.currentKey[0] = 0;
                this.currentKey[1] = 0;
            }
            case MotionEvent.ACTION_MOVE: {

                int[] newKey = new int[2];
                newKey[0] = 0;
                newKey[1] = 0;

                float width = v.getWidth();
                float height = v.getHeight();

                float x = event.getX();
                float y = event.getY();

                float deltaX = width/3;
                float deltaY = height/3;

                // The grid cell minus one gives -1, 0 or 1. Example: width 300 gives deltaX 100,
                // so x 250 gives 2 - 1 = 1 (right), x 150 gives 0 (none) and x 40 gives -1 (left).
                // Points dragged past the edges give other values, such as 2, which getKeys maps
                // to no key.
                newKey[0] = (int) (x / deltaX) - 1;
                newKey[1] = (int) (y / deltaY) - 1;

                List<Integer> currentKeys = getKeys(currentKey);
                List<Integer> newKeys = getKeys(newKey);

                // When nothing was held, every new key is pressed. Otherwise keys that left the
                // set are released before new ones are pressed, so sliding from right to
                // down-right sends only a keydown for down.
                if(!currentKeys.isEmpty()) {
                    for (int keyCode : currentKeys)
                        if (!newKeys.contains(keyCode))
                            parent.sendKey("keyup", keyCode);
                    for (int keyCode : newKeys)
                        if (!currentKeys.contains(keyCode)) {
                            parent.sendKey("keydown", keyCode);
                            parent.vibrator.vibrate(GamePad.VIBRATOR_TIME);
                        }
                }
                else{
                     for (int keyCode : newKeys) {
                         parent.sendKey("keydown", keyCode);
                         parent.vibrator.vibrate(GamePad.VIBRATOR_TIME);
                     }
                }
                currentKey = newKey;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Releases the keys of the last handled position; currentKey itself is only
                // cleared by the next ACTION_DOWN.
                List<Integer> currentKeys = getKeys(currentKey);

                for(int keyCode:currentKeys)
                    parent.sendKey("keyup", keyCode);

                return true;
            }
        }
    }


    /**
     * Each axis adds at most one key, so a corner cell such as (1, -1) yields RIGHT and UP.
     */
    private List<Integer> getKeys(int[] currentKey) {

        List<Integer> commands = new ArrayList<>();

        switch (currentKey[0]){
            case -1:
                commands.add(GamePad.KEYCODE_LEFT);
                break;
            case 1:
                commands.add(GamePad.KEYCODE_RIGHT);
                break;
        }
        switch (currentKey[1]){
            case -1:
                commands.add(GamePad.KEYCODE_UP);
                break;
            case 1:
                commands.add(GamePad.KEYCODE_DOWN);
                break;
        }

        return commands;
    }
}
