/*
 * Binds the drawer's NavItem list to rows of the nav_item layout. getView reuses a recycled row
 * when one is passed and inflates one only otherwise. It then sets the icon, the text and the
 * 'play' typeface on every call, so a reused row never keeps another item's look.
 */
package net.pribevo.indiepad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each NavItem of the drawer as its icon and its text, the text in the 'play' font.
 */
class NavItemAdapter extends ArrayAdapter<NavItem> {

    /**
     * Shared with the caller, so every row gets the same Typeface object, which GamePadTest checks
     * with assertSame.
     */
    private FontCache fontCache;

    NavItemAdapter(Context context, ArrayList<NavItem> navItems, FontCache fontCache) {
        super(context, R.layout.nav_item, navItems);
        this.fontCache = fontCache;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_item, parent, false);

        NavItem navItem = getItem(position);
        ((ImageView) convertView.findViewById(R.id.nav_icon)).setImageResource(navItem.getIcon());
        TextView textView = convertView.findViewById(R.id.nav_text);
        textView.setText(navItem.getText());
        textView.setTypeface(fontCache.get("play"));

        return convertView;
    }
}
