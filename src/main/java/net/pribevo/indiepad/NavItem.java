package net.pribevo.indiepad;

/**
 * A row of the drawer list: an icon, a text and the action that GamePad runs when it is clicked.
 */
class NavItem {

    /**
     * Action of the first row, which shows the app's name and runs nothing.
     */
    static final int ACTION_NONE = -1;

    private int icon;
    private int text;
    private int action;

    /**
     * The drawer's first row.
     */
    NavItem(){
        this(0, R.string.app_name, ACTION_NONE);
    }

    NavItem(int icon, int text, int action){
        this.icon = icon;
        this.text = text;
        this.action = action;
    }

    int getIcon() {
        return icon;
    }

    int getText() {
        return text;
    }

    int getAction() {
        return action;
    }
}
