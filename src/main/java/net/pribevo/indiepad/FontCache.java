/*
 * Looks up Typefaces by name from font files under assets/fonts. The constructor indexes the files
 * found there, addFont adds more names, and get resolves a name to a file and loads its Typeface
 * once, reusing it afterwards. The name map and the Typeface cache are static, so every instance
 * shares them.
 */
package net.pribevo.indiepad;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class FontCache {

    private static String TAG = "FontCache";
    private static Map<String, Typeface> cache = new HashMap<>();
    private static Map<String, String> fontMapping = new HashMap<>();
    private static final String FONT_DIR = "fonts";
    private Context context;

    FontCache(Context context){

        this.context = context;
        AssetManager am = context.getResources().getAssets();
        String fileList[];

        try{
            fileList = am.list(FONT_DIR);
        } catch (IOException e){ Log.e(TAG, "Error loading fonts from assets/" + FONT_DIR); return;}

        for (String file:fileList) {
            String name = file.substring(0, file.lastIndexOf('.'));
            fontMapping.put(name, file);
            // Each file is found by its base name as is and in lower case, so "Play.ttf" answers
            // to both "Play" and "play".
            fontMapping.put(name.toLowerCase(), file);
        }
    }

    Typeface get(String name){

        String fontFile = fontMapping.get(name);
        if(fontFile == null) {
            Log.e(TAG, "Couldn't find font " + name + ". Maybe you need to call addFont() first?");
            return null;
        }
        if(cache.containsKey(fontFile))
            return cache.get(fontFile);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), FONT_DIR + "/" + fontFile);

        cache.put(fontFile, tf);

        return tf;
    }

    void addFont(String key, String font){

        // The font is a file name relative to the fonts directory, since get prepends that
        // directory when loading.
        fontMapping.put(key, font);
    }

}
