/*
 * Stand-in for SDL2's activity. SDL is the engine of this game and is not rebuilt here: this class
 * holds only what MegaManActivity uses. It loads the libraries that getLibraries() names and shows
 * one plain view in place of the game's surface.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {
    // Set when a library fails to load; the game's natives must not be called then.
    protected boolean mBrokenLibraries;

    protected String[] getLibraries() { return new String[]{"SDL2", "main"}; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError error) {
                // A failed load only sets the flag here and setup goes on; SDL's own activity
                // instead shows an error dialog and stops its setup.
                mBrokenLibraries = true;
            }
        }
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }
}
