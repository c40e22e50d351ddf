/*
 * Unpacks the bundled assets into internal storage before SDL starts, then layers a customizable
 * touch overlay over the SDL view and forwards its input to native code. setControlsMode builds
 * the overlay on its first call. Every change then runs updateControlLayout, which picks the
 * visible set and posts layoutControls to size and place each control. Dragging a control stores
 * its centre as a fraction of the safe area, under a "game." or "menu." prefix, and layoutControls
 * reads it back. Button bits, stick axes and menu keys go to the native methods. A document picker
 * copies chosen files into the cache on a worker thread and returns their paths to native code
 * exactly once per launched request.
 */
package com.valrifen.megaman64;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.libsdl.app.SDLActivity;

/**
 * Child views are addressed by index: 0-13 gameplay buttons, 14 MENU, 15 PAD, 16-22 navigation, 23
 * EDIT, 24 the analog stick.
 */
public class MegaManActivity extends SDLActivity {
    /**
     * Request code for the picker; onActivityResult passes any other code on to SDLActivity.
     */
    private static final int DOCUMENTS = 64;
    /**
     * Stays null until setControlsMode first runs, and several methods return early while it is
     * null.
     */
    private FrameLayout touchControls;
    /**
     * While true, touches on controls drag them instead of sending input, and layoutProfile
     * follows editingMenus instead of controlsMode.
     */
    private boolean editingControls;
    private boolean editingMenus;
    /**
     * Only consulted in mode 1, where the PAD button toggles it to show the menu set instead of
     * the gameplay set.
     */
    private boolean navigationPad;
    /**
     * documentRequest covers the whole span from launching the picker until native code has been
     * answered; importingDocuments covers only the copy thread. onDestroy needs both.
     */
    private boolean documentRequest;
    private boolean importingDocuments;
    /**
     * Raw screen position of the finger and view position of the control, both captured at
     * ACTION_DOWN of a drag.
     */
    private float dragX;
    private float dragY;
    private float dragOriginX;
    private float dragOriginY;
    /**
     * Safe area in overlay pixels, written by layoutControls; it bounds dragging and normalizes
     * the saved positions.
     */
    private int layoutLeft;
    private int layoutTop;
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Mask bits for navigation actions 0-6, used instead of menu keys when controlsMode is 1;
     * action 0 (the up arrow) sets bit 18.
     */
    private final int[] navMasks = {1<<18, 1<<19, 1<<17, 1<<16, 1<<15, 1<<14, 1<<12};
    private final Handler controlHandler = new Handler(Looper.getMainLooper());
    private Runnable repeatingNavigation;
    /**
     * Navigation action currently held, or -1 when none is held.
     */
    private int heldNavigation = -1;
    /**
     * Combined bits of all held buttons, always sent whole through nativeTouch.
     */
    private int touchMask;
    /**
     * Mode 0 hides the overlay, mode 1 routes navigation through touch bits and labels button 22
     * START, and mode 3 makes PAD call nativeGamePad.
     */
    private int controlsMode;

    /**
     * One preferences file holds both profiles, so each key carries the profile prefix.
     */
    private SharedPreferences layoutPreferences() {
        return getSharedPreferences("touchLayouts", MODE_PRIVATE);
    }

    private String layoutProfile() {
        // This is the inverse of updateControlLayout's menuControls test, so the profile whose
        // settings are read is the set actually shown.
        boolean gameplay = editingControls ? !editingMenus
                : controlsMode == 1 && !navigationPad;
        return gameplay ? "game." : "menu.";
    }

    /**
     * Opens one of two dialogs. Outside edit mode it picks the layout to edit and enters edit
     * mode. In edit mode each option applies one step and closes the list, and the next tap on
     * DONE reopens it with fresh values.
     */
    private void editControls() {
        // Releases any held input so nothing stays pressed while a dialog covers the controls.
        resetTouchControls();
        if (editingControls) {
            String profile = layoutProfile();
            SharedPreferences preferences = layoutPreferences();
            // Read once when the dialog opens; each option applies a single step from these
            // values.
            float scale = preferences.getFloat(profile + "scale", 1.0f);
            float alpha = preferences.getFloat(profile + "alpha", 1.0f);
            new AlertDialog.Builder(this)
                    .setTitle(editingMenus ? "Menu controls" : "Gameplay controls")
                    .setItems(new String[]{"Save & done", "Larger controls", "Smaller controls",
                            "More visible", "More transparent", "Change color style",
                            "Reset this layout"}, (dialog, option) -> {
                        SharedPreferences.Editor edit = preferences.edit();
                        switch (option) {
                            // Leaving edit mode makes layoutProfile follow controlsMode again on
                            // the refresh below.
                            case 0: editingControls = false; edit.commit(); break;
                            // Scale stays within 0.7 to 1.6 in steps of 0.1, so 1.0 becomes 1.1.
                            case 1: edit.putFloat(profile + "scale", Math.min(1.6f, scale + .1f)).apply(); break;
                            case 2: edit.putFloat(profile + "scale", Math.max(.7f, scale - .1f)).apply(); break;
                            case 3: edit.putFloat(profile + "alpha", Math.min(1f, alpha + .1f)).apply(); break;
                            // The 0.35 floor keeps controls from fading out entirely.
                            case 4: edit.putFloat(profile + "alpha", Math.max(.35f, alpha - .1f)).apply(); break;
                            // Theme cycles through 0, 1 and 2 back to 0.
                            case 5: edit.putInt(profile + "theme",
                                    (preferences.getInt(profile + "theme", 0) + 1) % 3).apply(); break;
                            case 6:
                                // Removes every key of this profile: scale, alpha, theme and each
                                // control's position, so all of them return to defaults.
                                for (String key : preferences.getAll().keySet())
                                    if (key.startsWith(profile)) edit.remove(key);
                                edit.apply(); break;
                        }
                        // Refreshes labels, alpha and sizes so the chosen step shows at once.
                        updateControlLayout();
                    })
                    .setNegativeButton("Keep editing", null).show();
        } else {
            new AlertDialog.Builder(this).setTitle("Edit touch controls")
                    .setItems(new String[]{"Gameplay layout", "Menu layout"}, (dialog, option) -> {
                        editingMenus = option == 1;
                        editingControls = true;
                        // In mode 1, entering edit mode also calls nativeMenu, as the MENU button
                        // does.
                        if (controlsMode == 1) nativeMenu();
                        updateControlLayout();
                        Toast.makeText(this, "Drag controls to move them. Tap DONE for size, style and saving.",
                                Toast.LENGTH_LONG).show();
                    }).setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Moves the control with the finger, keeping it inside the safe area, and on release saves its
     * centre as fractions. With layoutLeft 0, layoutWidth 1000 and a 100 px control at x 450, the
     * stored x is 0.5.
     */
    private boolean dragControl(View control, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the view moves under the finger, so
                // view-relative coordinates would shift with it.
                dragX = event.getRawX();
                dragY = event.getRawY();
                dragOriginX = control.getX();
                dragOriginY = control.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // setX and setY change only the translation; layoutControls clears it and turns
                // the saved fraction into margins.
                control.setX(Math.max(layoutLeft,
                        Math.min(layoutLeft + layoutWidth - control.getWidth(),
                                dragOriginX + event.getRawX() - dragX)));
                control.setY(Math.max(layoutTop,
                        Math.min(layoutTop + layoutHeight - control.getHeight(),
                                dragOriginY + event.getRawY() - dragY)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Positions are stored as the control's centre relative to the safe layout area.
                if (layoutWidth > 0 && layoutHeight > 0) {
                    // The key is profile plus view id, so button A on the gameplay layout uses
                    // "game.1x" and "game.1y".
                    String key = layoutProfile() + control.getId();
                    layoutPreferences().edit()
                            .putFloat(key + "x", (control.getX() + control.getWidth() / 2f - layoutLeft) / layoutWidth)
                            .putFloat(key + "y", (control.getY() + control.getHeight() / 2f - layoutTop) / layoutHeight)
                            .apply();
                }
                return true;
            // Returning true keeps the rest of the gesture coming to this control.
            default: return true;
        }
    }

    /**
     * Cancels any repeat and releases the held action both as a menu key and as a mask bit,
     * because the mode may have changed while it was held.
     */
    private void releaseNavigation() {
        if (repeatingNavigation != null) controlHandler.removeCallbacks(repeatingNavigation);
        repeatingNavigation = null;
        if (heldNavigation >= 0) {
            nativeMenuKey(heldNavigation, false);
            touchMask &= ~navMasks[heldNavigation];
            nativeTouch(touchMask);
        }
        heldNavigation = -1;
    }

    /**
     * Only one navigation action is held at a time. A press first releases the previous action,
     * and a release is ignored unless it matches the held one.
     */
    private void navigation(final int action, boolean pressed) {
        if (!pressed) {
            if (heldNavigation == action) releaseNavigation();
            return;
        }
        releaseNavigation();
        heldNavigation = action;
        if (controlsMode == 1) {
            touchMask |= navMasks[action];
            nativeTouch(touchMask);
        } else {
            nativeMenuKey(action, true);
            // Directional keys repeat while held.
            if (action < 4) {
                repeatingNavigation = new Runnable() {
                    @Override public void run() {
                        if (heldNavigation == action && controlsMode != 1) {
                            nativeMenuKey(action, true);
                            controlHandler.postDelayed(this, 95);
                        }
                    }
                };
                controlHandler.postDelayed(repeatingNavigation, 380);
            }
        }
    }

    private void updateControlLayout() {
        if (touchControls == null) return;
        // menuControls is true when the navigation set (16-22) is shown instead of the gameplay
        // buttons (0-14) and the stick.
        boolean menuControls = editingControls ? editingMenus
                : !(controlsMode == 1 && !navigationPad);
        for (int index = 0; index < touchControls.getChildCount(); ++index) {
            View child = touchControls.getChildAt(index);
            boolean visible;
            // EDIT is always visible so edit mode can always be left.
            if (index == 23) visible = true;
            else if (index == 15) visible = editingControls ? !menuControls
                    : controlsMode == 1 || controlsMode == 3;
            else if (index >= 16 && index <= 22) visible = menuControls;
            else visible = !menuControls;
            // The stick follows the gameplay set whatever its index.
            if (child instanceof AnalogStick) visible = !menuControls;
            child.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (index == 15) {
                ((PanelButton)child).setText(menuControls ? "GAME PAD" : "MENU PAD");
                child.setContentDescription(menuControls
                        ? "Switch to gameplay pad" : "Switch to menu pad");
                // Elevation draws PAD, and above it EDIT, over any control dragged on top of them.
                child.setElevation(9 * getResources().getDisplayMetrics().density);
            }
            if (index == 23) {
                ((PanelButton)child).setText(editingControls ? "DONE" : "EDIT");
                child.setElevation(10 * getResources().getDisplayMetrics().density);
            }
            // EDIT stays fully opaque so it can be found even at the 0.35 alpha floor.
            child.setAlpha(index == 23 ? 1f
                    : layoutPreferences().getFloat(layoutProfile() + "alpha", 1f));
            child.invalidate();
            if (index == 22) ((PanelButton)child).setText(controlsMode == 1 ? "START" : "APPLY");
        }
        touchControls.setVisibility(controlsMode == 0 ? View.GONE : View.VISIBLE);
        touchControls.requestLayout();
        // Posted so that it runs after the requested layout pass. layoutControls does nothing
        // while the overlay has no size; the size-change listener covers that case.
        touchControls.post(this::layoutControls);
    }

    /**
     * Shrinks the overlay by the system and cutout insets, then sizes every child from the profile
     * scale and centres it at its saved or default fraction of that area.
     */
    private void layoutControls() {
        if (touchControls == null || touchControls.getWidth() <= 0 || touchControls.getHeight() <= 0) return;
        int width = touchControls.getWidth();
        int height = touchControls.getHeight();
        int insetLeft = 0;
        int insetTop = 0;
        int insetRight = 0;
        int insetBottom = 0;
        WindowInsets insets = touchControls.getRootWindowInsets();
        if (insets != null) {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            // Cutout safe insets exist only from API 28; each side keeps the larger of the two
            // insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
                insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
                insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
            }
        }
        width -= insetLeft + insetRight;
        height -= insetTop + insetBottom;
        layoutLeft = insetLeft;
        layoutTop = insetTop;
        layoutWidth = width;
        layoutHeight = height;
        float scale = layoutPreferences().getFloat(layoutProfile() + "scale", 1f);
        // Buttons are 54 dp but no more than 15% of the height. At density 3 and height 1000,
        // min(162, 150) gives 150, and scale 1.2 gives 180.
        float defaultSize = Math.min(54 * getResources().getDisplayMetrics().density, height * .15f);
        int buttonSize = (int)(defaultSize * scale);
        for (int index = 0; index < touchControls.getChildCount(); ++index) {
            View child = touchControls.getChildAt(index);
            float x, y;
            int childWidth, childHeight;
            if (child instanceof AnalogStick) {
                // The stick diameter is the smaller of 155 dp and 48% of the height, times scale,
                // and its default centre is (0.14, 0.7).
                childWidth = (int)(Math.min(155 * getResources().getDisplayMetrics().density,
                        height * .48f) * scale);
                childHeight = childWidth;
                x = .14f;
                y = .7f;
            } else {
                float[] defaults = (float[])child.getTag();
                x = defaults[0];
                y = defaults[1];
                // START, MENU, PAD, OK, BACK, APPLY and EDIT are drawn 1.5 times as wide.
                if (index == 5 || index == 14 || index == 15 || index >= 20) {
                    childWidth = (int)(buttonSize * 1.5f);
                    childHeight = buttonSize;
                } else {
                    childWidth = buttonSize;
                    childHeight = buttonSize;
                }
            }
            String overrideKey = layoutProfile() + child.getId();
            // EDIT never reads a saved position, so it always sits at its default place.
            if (index != 23) {
                x = layoutPreferences().getFloat(overrideKey + "x", x);
                y = layoutPreferences().getFloat(overrideKey + "y", y);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(childWidth, childHeight);
            // Converts the centre fraction to a left edge and clamps it inside the area. With
            // width 2000, x 0.92 and childWidth 150, the edge is 1840 - 75 = 1765, which is below
            // the 1850 limit.
            params.leftMargin = insetLeft + Math.max(0,
                    Math.min(width - childWidth, (int)(width * x - childWidth / 2)));
            params.topMargin = insetTop + Math.max(0, Math.min(height - childHeight, (int)(height * y - childHeight / 2)));
            child.setLayoutParams(params);
            // A drag moves the control by its translation; the margins above replace it.
            child.setTranslationX(0);
            child.setTranslationY(0);
        }
    }

    /**
     * A button that draws itself: a cut-corner panel with a vertical gradient, a themed border and
     * centred label. The theme is read from the current profile on every draw.
     */
    private final class PanelButton extends Button {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path panel = new Path();

        PanelButton(String label) {
            super(MegaManActivity.this);
            setText(label);
            setContentDescription(label);
            setBackgroundColor(Color.TRANSPARENT);
            setPadding(0, 0, 0, 0);
            setAllCaps(false);
            setElevation(0);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Each corner is cut back by 18% of the shorter side.
            float cut = Math.min(width, height) * .18f;
            int theme = layoutPreferences().getInt(layoutProfile() + "theme", 0);
            int fill = theme == 1 ? 0xCE175961 : theme == 2 ? 0xCE444B57 : 0xCE234966;
            int edge = theme == 1 ? 0xFFFFC45C : theme == 2 ? 0xFFA5D693 : 0xFF6BD9EF;
            // Octagonal panel with cut corners.
            panel.reset();
            panel.moveTo(cut, 1); panel.lineTo(width - cut, 1);
            panel.lineTo(width - 1, cut); panel.lineTo(width - 1, height - cut);
            panel.lineTo(width - cut, height - 1); panel.lineTo(cut, height - 1);
            panel.lineTo(1, height - cut); panel.lineTo(1, cut);
            panel.close();
            paint.setStyle(Paint.Style.FILL);
            // Pressing changes only the top colour of the gradient.
            paint.setShader(new LinearGradient(0, 0, 0, height,
                    isPressed() ? 0xEE397DB3 : fill, 0xB809182F,
                    Shader.TileMode.CLAMP));
            canvas.drawPath(panel, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            // A and OK get a gold border on every theme.
            paint.setColor(getText().toString().equals("A") || getText().toString().equals("OK")
                    ? 0xFFFFC45C : edge);
            canvas.drawPath(panel, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE2F6FF);
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            // Text is 34% of the height, capped at 18 sp.
            paint.setTextSize(Math.min(height * .34f, 18 * getResources().getDisplayMetrics().scaledDensity));
            // Shifts the baseline by half of ascent plus descent so the glyphs are centred
            // vertically.
            float y = height / 2f - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(getText().toString(), width / 2f, y, paint);
        }
    }

    /**
     * Follows one pointer, draws the knob at its offset and sends an axis vector with a dead zone.
     */
    private final class AnalogStick extends View {
        /**
         * Id of the tracked pointer, or -1 when none is tracked.
         */
        private int activePointer = -1;
        private float stickX;
        private float stickY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        AnalogStick() {
            super(MegaManActivity.this);
            setContentDescription("Movement stick");
        }

        /**
         * Also tells native code the stick is centred, so a reset never leaves movement held.
         */
        void reset() {
            activePointer = -1;
            stickX = stickY = 0;
            nativeStick(0, 0);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float radius = Math.min(cx, cy) * .92f;
            int theme = layoutPreferences().getInt(layoutProfile() + "theme", 0);
            paint.setColor(theme == 1 ? 0xAA175961 : theme == 2 ? 0xAA444B57 : 0xAA16344E);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(theme == 1 ? 0xB8FFC45C : theme == 2 ? 0xB8A5D693 : 0xB86BD9EF);
            // The knob travels at most 70% of the base radius.
            canvas.drawCircle(cx + stickX * radius * .7f, cy + stickY * radius * .7f,
                    radius * .38f, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (editingControls) return dragControl(this, event);
            int action = event.getActionMasked();
            // && binds tighter than ||, so the pointer check applies only to ACTION_POINTER_UP:
            // lifting another finger leaves the stick alone.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_UP
                    && event.getPointerId(event.getActionIndex()) == activePointer) {
                reset();
                return true;
            }
            // Only ACTION_DOWN captures a pointer, so a second finger landing later cannot take
            // the stick over.
            if (action == MotionEvent.ACTION_DOWN) activePointer = event.getPointerId(event.getActionIndex());
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
            int index = event.findPointerIndex(activePointer);
            if (index < 0) return true;
            // Full deflection is reached 32% of the shorter side away from the centre.
            float range = Math.min(getWidth(), getHeight()) * .32f;
            if (range <= 0) return true;
            float x = (event.getX(index) - getWidth() / 2f) / range;
            float y = (event.getY(index) - getHeight() / 2f) / range;
            float length = (float)Math.hypot(x, y);
            // Offsets beyond full deflection are scaled back onto the unit circle, keeping their
            // direction.
            if (length > 1f) { x /= length; y /= length; }
            stickX = x; stickY = y; invalidate();
            float clamped = Math.min(length, 1f);
            float deadZone = .12f;
            // Rescales the range 0.12 to 1 onto 0 to 1. A length of 0.56 gives (0.56 - 0.12) /
            // 0.88 = 0.5, and 0.1 gives 0.
            float magnitude = clamped <= deadZone ? 0 : (clamped - deadZone) / .88f;
            // Keeps the direction but applies the new magnitude; the guard avoids dividing by zero
            // at the exact centre.
            if (clamped > 0) { x = x / clamped * magnitude; y = y / clamped * magnitude; }
            // Screen y grows downward, so it is negated to make up positive.
            nativeStick(x, -y);
            return true;
        }
    }

    /**
     * Runs on the UI thread. The first call builds 24 buttons and the stick; every call clears
     * navigationPad, releases held input and refreshes the layout.
     */
    public void setControlsMode(final int mode) {
        runOnUiThread(() -> {
            controlsMode = mode;
            navigationPad = false;
            if (touchControls == null) {
                touchControls = new FrameLayout(MegaManActivity.this);
                // Splitting lets several fingers press different controls at once.
                touchControls.setMotionEventSplittingEnabled(true);
                // labels, masks and positions share the child index used throughout the class.
                String[] labels = {"A", "B", "Z", "L", "R", "START", "C↑", "C↓", "C←", "C→",
                        "D↑", "D↓", "D←", "D→", "MENU", "PAD", "↑", "↓", "←", "→", "OK", "BACK",
                        "APPLY", "EDIT"};
                // Only indices 0-13 reach the mask path; MENU and PAD have their own branches.
                int[] masks = {0x8000, 0x4000, 0x2000, 0x20, 0x10, 0x1000, 0x8, 0x4, 0x2, 0x1,
                        0x800, 0x400, 0x200, 0x100, 0, 0};
                float[][] positions = {{.92f, .68f}, {.83f, .82f}, {.08f, .12f}, {.22f, .12f}, {.9f, .12f},
                        {.44f, .1f}, {.73f, .39f}, {.73f, .69f}, {.65f, .54f}, {.81f, .54f}, {.39f, .55f},
                        {.39f, .85f}, {.32f, .7f}, {.46f, .7f}, {.56f, .1f}, {.68f, .1f},
                        {.13f, .65f}, {.13f, .9f}, {.065f, .775f}, {.195f, .775f},
                        {.88f, .85f}, {.75f, .85f}, {.59f, .85f}, {.32f, .1f}};
                for (int index = 0; index < labels.length; ++index) {
                    final int buttonIndex = index;
                    PanelButton button = new PanelButton(labels[index]);
                    button.setTag(positions[index]);
                    // Ids are index + 1, so A is 1 and the stick is 25; they form the keys of
                    // saved positions.
                    button.setId(index + 1);
                    button.setOnTouchListener((view, event) -> {
                        // In edit mode EDIT still opens the dialog, so edit mode can be left;
                        // every other button drags.
                        if (editingControls && buttonIndex != 23) return dragControl(button, event);
                        int action = event.getActionMasked();
                        boolean pressed = action == MotionEvent.ACTION_DOWN;
                        // Only down, up and cancel act. A finger sliding off a button keeps it
                        // held until it lifts.
                        if (!pressed && action != MotionEvent.ACTION_UP
                                && action != MotionEvent.ACTION_CANCEL) return true;
                        button.setPressed(pressed);
                        button.invalidate();
                        if (buttonIndex == 23) {
                            if (pressed) editControls();
                        } else if (buttonIndex >= 16) {
                            // Buttons 16-22 map to navigation actions 0-6.
                            navigation(buttonIndex - 16, pressed);
                        } else if (buttonIndex == 15 && pressed) {
                            resetTouchControls();
                            // In mode 3, PAD hands over through nativeGamePad; in other modes it
                            // toggles the menu pad locally.
                            if (controlsMode == 3) {
                                navigationPad = false;
                                nativeGamePad();
                            } else {
                                navigationPad = !navigationPad;
                            }
                            updateControlLayout();
                        } else if (buttonIndex == 14 && pressed) {
                            resetTouchControls();
                            nativeMenu();
                        } else if (buttonIndex < 14) {
                            // Sets or clears this button's bit, so holding A and B sends 0x8000 |
                            // 0x4000 = 0xC000.
                            touchMask = pressed ? touchMask | masks[buttonIndex] : touchMask & ~masks[buttonIndex];
                            nativeTouch(touchMask);
                        }
                        return true;
                    });
                    touchControls.addView(button, new FrameLayout.LayoutParams(64, 64));
                }
                AnalogStick stick = new AnalogStick();
                stick.setId(25);
                touchControls.addView(stick, new FrameLayout.LayoutParams(150, 150));
                touchControls.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                         oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Re-lays out only on a size change, since layoutControls itself triggers
                    // layout passes that keep the same size.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                        layoutControls();
                });
                addContentView(touchControls, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            resetTouchControls();
            updateControlLayout();
        });
    }

    /**
     * SDLActivity loads these libraries in this order.
     */
    @Override protected String[] getLibraries() { return new String[]{"SDL2", "main"}; }

    /**
     * Assets are unpacked on every launch, overwriting earlier copies, before SDLActivity's own
     * setup runs. A failure stops the activity.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            copyAssetTree("assets", new File(getFilesDir(), "assets"));
            copyAsset("recompcontrollerdb.txt", new File(getFilesDir(), "recompcontrollerdb.txt"));
        } catch (IOException error) {
            throw new IllegalStateException("Unable to unpack game assets", error);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Walks the asset tree: a path that lists no entries is copied as a file, and any other path
     * becomes a directory whose entries are copied recursively.
     */
    private void copyAssetTree(String assetPath, File destination) throws IOException {
        String[] entries = getAssets().list(assetPath);
        if (entries == null) throw new IOException("Cannot list " + assetPath);
        if (entries.length == 0) {
            copyAsset(assetPath, destination);
            return;
        }
        if (!destination.isDirectory() && !destination.mkdirs())
            throw new IOException("Cannot create " + destination);
        for (String entry : entries)
            copyAssetTree(assetPath + '/' + entry, new File(destination, entry));
    }

    private void copyAsset(String assetPath, File destination) throws IOException {
        try (InputStream input = getAssets().open(assetPath);
             FileOutputStream output = new FileOutputStream(destination)) {
            transfer(input, output, Long.MAX_VALUE);
        }
    }

    /**
     * Copies in 64 KB chunks and throws once the running total exceeds limit. Chunks already
     * written stay in the output, so callers delete the file.
     */
    private static void transfer(InputStream input, FileOutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            total += count;
            if (total > limit) throw new IOException("Selected file is too large");
            output.write(buffer, 0, count);
        }
    }

    /**
     * Only one request is open at a time, and a call made while one is pending gets no separate
     * answer. If no picker can start, native code gets an empty list at once.
     */
    public void openDocuments(boolean multiple) {
        runOnUiThread(() -> {
            if (documentRequest) return;
            documentRequest = true;
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            request.addCategory(Intent.CATEGORY_OPENABLE);
            request.setType("*/*");
            request.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            try {
                startActivityForResult(request, DOCUMENTS);
            } catch (RuntimeException error) {
                documentRequest = false;
                nativeDocumentsSelected(new String[0]);
                Toast.makeText(this, "No file picker available", Toast.LENGTH_LONG).show();
            }
        });
    }

    private static native void nativeDocumentsSelected(String[] paths);
    private static native void nativeFlushSaves();
    /**
     * The copy runs on a worker thread; the finally block reports to native code on the UI thread
     * exactly once, with an empty list after a cancel.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != DOCUMENTS) { super.onActivityResult(requestCode, resultCode, data); return; }
        importingDocuments = true;
        new Thread(() -> {
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<File> created = new ArrayList<>();
            try {
                if (resultCode == RESULT_OK && data != null) {
                    // A multiple selection arrives as ClipData, and a single one arrives in
                    // getData.
                    if (data.getClipData() != null)
                        for (int index = 0; index < data.getClipData().getItemCount(); ++index)
                            importDocument(data.getClipData().getItemAt(index).getUri(), paths, created);
                    else if (data.getData() != null) importDocument(data.getData(), paths, created);
                }
            } catch (IOException | RuntimeException error) {
                Log.e("MegaMan64", "Document import failed", error);
                // After any failure, every file copied for this request is deleted and an empty
                // list is reported.
                paths.clear();
                for (File file : created) file.delete();
                runOnUiThread(() -> Toast.makeText(this, "Unable to import selected file",
                        Toast.LENGTH_LONG).show());
            } finally {
                runOnUiThread(() -> {
                    documentRequest = importingDocuments = false;
                    nativeDocumentsSelected(paths.toArray(new String[0]));
                });
            }
        }, "ROM import").start();
    }

    /**
     * Names the copy after the provider's display name, inside a fresh random directory under
     * cache/imports so equal names never collide, and allows at most 512 MiB.
     */
    private void importDocument(Uri source, ArrayList<String> paths, ArrayList<File> created) throws IOException {
        String displayName = "document";
        try (Cursor cursor = getContentResolver()
                .query(source, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
        }
        // Keep only the last path segment of the provider's name.
        displayName = displayName == null ? "document.bin" : new File(displayName.replace('\\', '/')).getName();
        // Empty, "." and ".." names would not name a file inside the new directory, so they fall
        // back to a fixed name.
        if (displayName.isEmpty() || displayName.equals(".") || displayName.equals("..")) displayName = "document.bin";
        File directory = new File(getCacheDir(), "imports");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create import directory");
        File unique = new File(directory, UUID.randomUUID().toString());
        if (!unique.mkdir()) throw new IOException("Cannot create import directory");
        File destination = new File(unique, displayName);
        // Recorded before copying, so a later failure in this request removes this file too.
        created.add(destination);
        try (InputStream input = getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new IOException("Cannot open selected document");
            transfer(input, output, 512L * 1024 * 1024);
        } catch (IOException error) {
            // A partial copy is deleted before the error goes on to onActivityResult.
            destination.delete();
            throw error;
        }
        paths.add(destination.getAbsolutePath());
    }

    /**
     * Clears held navigation and all buttons, then tells native code that nothing is pressed and
     * the stick is centred.
     */
    private void resetTouchControls() {
        releaseNavigation();
        touchMask = 0;
        if (touchControls == null) return;
        nativeTouch(0);
        nativeStick(0, 0);
        for (int index = 0; index < touchControls.getChildCount(); ++index) {
            View child = touchControls.getChildAt(index);
            child.setPressed(false);
            child.invalidate();
            if (child instanceof AnalogStick) ((AnalogStick)child).reset();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to a dialog, releases every control so none stays held;
        // regaining it posts a re-layout so new insets apply.
        if (!hasFocus) resetTouchControls();
        else getWindow().getDecorView().post(() -> {
            getWindow().getDecorView().requestLayout();
            if (touchControls != null) touchControls.requestLayout();
        });
    }

    @Override protected void onPause() {
        resetTouchControls();
        // mBrokenLibraries comes from SDLActivity; the native flush runs only when the libraries
        // loaded.
        if (!mBrokenLibraries) nativeFlushSaves();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // A picker still open when the activity finishes gets its empty answer here. A recreated
        // activity receives the picker's result, and an import under way answers when it ends.
        if (documentRequest && !importingDocuments && !isChangingConfigurations())
            nativeDocumentsSelected(new String[0]);
        super.onDestroy();
    }

    /**
     * Every caller in this class runs on the UI thread: touch handlers, the repeat handler, dialog
     * callbacks and runOnUiThread blocks.
     */
    private static native void nativeStick(float x, float y);
    private static native void nativeTouch(int mask);
    private static native void nativeMenu();
    private static native void nativeGamePad();
    private static native void nativeMenuKey(int button, boolean pressed);
}
