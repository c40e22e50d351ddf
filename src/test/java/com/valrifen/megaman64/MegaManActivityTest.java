/*
 * Drives MegaManActivity under Robolectric on a landscape 800 by 400 dp screen and checks, through
 * the NativeGame log tag, what the activity passes to the game's native calls. Each test first
 * calls start, which runs the shared controller up to visible, sets a controls mode, runs queued
 * main-looper work and clears the log, so game() returns only what the test itself caused. The
 * touch helpers send an event straight to a view and idle the looper after each one, so work the
 * activity posts has run before the log is read. The document-import tests answer the picker
 * through receiveResult and then poll the log, because the copying and its answer come from
 * another thread.
 */
package com.valrifen.megaman64;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The launcher's screen and graphics mode: the native stand-in binds to one sandbox.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MegaManActivityTest {
    /**
     * One controller per test instance; JUnit makes a new instance for each test, so tests that
     * destroy or recreate it leave the others untouched.
     */
    private final ActivityController<MegaManActivity> controller =
            Robolectric.buildActivity(MegaManActivity.class);
    /**
     * Set by start and replaced in the recreate test by a second activity, so the helpers always
     * act on whichever activity is current.
     */
    private MegaManActivity activity;

    private MegaManActivity start(int mode) {
        // Going through visible attaches and lays out the views; the layout assertions read sizes
        // and positions that stay zero until layout has run.
        activity = controller.create().start().resume().visible().get();
        activity.setControlsMode(mode);
        idle();
        // Clearing after idle drops whatever setting the mode logged, so each expected list starts
        // with the test's own first action.
        ShadowLog.clear();
        return activity;
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock; delayed work such as key
        // repeats needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game's stand-in received since the controls were set up. */
    private static List<String> game() {
        List<String> lines = new ArrayList<>();
        // Keeps only each entry's message, in logging order, which is the form the assertions
        // compare against.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGame")) lines.add(item.msg);
        return lines;
    }

    /** Control by its label's index, as the activity numbers them (id index + 1). */
    private View control(int index) {
        return activity.findViewById(index + 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; x and y are in the target view's own
        // coordinates, since the event goes straight to it and not through its parent.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Hands the event back to MotionEvent's pool once dispatch has returned.
        event.recycle();
        idle();
    }

    private static void tap(View view) {
        // (1, 1) lies inside every control, so both halves of the tap land on the view itself.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void chooseInDialog(int item) {
        // Takes the most recently shown dialog, so it must come right after the tap that opened
        // it; the cast fails if that dialog is not an AlertDialog.
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    private static void assertShown(boolean shown, View... views) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both count as hidden; a view under a
        // hidden parent still reports its own flag.
        for (View view : views) assertEquals(shown, view.getVisibility() == View.VISIBLE);
    }

    private Intent picker() {
        idle();
        // getNextStartedActivityForResult consumes the recorded request, so a second call for the
        // same request finds null and the .intent access throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        return request;
    }

    /** Hands the picker its result and waits for the import thread's answer to the game. */
    private List<String> pick(int resultCode, Uri... documents) throws InterruptedException {
        Intent data = new Intent();
        for (Uri document : documents) {
            // The first document creates the ClipData and later ones are added to it, so every
            // pick arrives as a clip item; with no documents the Intent carries no ClipData at
            // all, as in the cancelled case.
            if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", document));
            else data.getClipData().addItem(new ClipData.Item(document));
        }
        // Answers the exact request the activity started, so the activity gets back its own
        // request code.
        shadowOf(activity).receiveResult(picker(), resultCode, data);
        return answer();
    }

    /** Waits for the import thread's answer to the game, and returns the game's document lines. */
    private static List<String> answer() throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // Polls up to 500 times at 10 ms, about five seconds, idling each time so that results
        // posted to the main thread are delivered; it stops at the first non-empty batch, so a
        // multi-line answer has to be logged in full before the poll first sees it.
        for (int wait = 0; wait < 500 && lines.isEmpty(); ++wait) {
            Thread.sleep(10);
            idle();
            lines = game();
            // Other calls, such as touches, are dropped; only lines starting with
            // nativeDocumentsSelected count as the answer.
            lines.removeIf(line -> !line.startsWith("nativeDocumentsSelected"));
        }
        return lines;
    }

    private Uri document(String name, InputStream content) {
        Uri uri = Uri.parse("content://documents/" + name);
        // Registers this stream with the shadow resolver, so opening the URI through the
        // activity's content resolver returns it.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, content);
        return uri;
    }

    @Test public void startUnpacksBundledFilesOverEachLaunch() throws IOException {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // A stale copy written first makes the test prove that a launch overwrites existing files
        // instead of skipping them.
        File database = new File(files, "recompcontrollerdb.txt");
        Files.writeString(database.toPath(), "stale");
        start(1);
        assertTrue(Files.readString(database.toPath()).startsWith("# Game controller mappings"));
        assertTrue(new File(files, "assets/README.txt").isFile());
    }

    @Test public void eachModeShowsItsControlsAtTheirLaidOutPlaces() {
        start(1);
        View a = control(0);
        // In mode 1 the test expects A, START (5), menu (14), pad (15), index 23 and the stick (id
        // 25) shown, and the menu-pad keys 16, 20 and 22 hidden.
        assertShown(true, a, control(5), control(14), control(15), control(23), activity.findViewById(25));
        assertShown(false, control(16), control(20), control(22));
        // 54 dp buttons (under 15% of 400), centred on A's default (.92, .68); START is 1.5 wide.
        assertEquals(54, a.getHeight());
        // .92 × 800 = 736 and .68 × 400 = 272; taking off half of 54 puts the top-left corner at
        // 709, 245, and START is 1.5 × 54 = 81 wide.
        assertEquals(736 - 27, a.getLeft());
        assertEquals(272 - 27, a.getTop());
        assertEquals(81, control(5).getWidth());
        // Mode 2 swaps to the menu pad: the arrows and APPLY show, while A, the pad toggle and the
        // stick are hidden.
        activity.setControlsMode(2);
        idle();
        assertShown(true, control(16), control(20), control(22), control(23));
        assertShown(false, a, control(15), activity.findViewById(25));
        assertEquals("APPLY", ((Button)control(22)).getText().toString());
        activity.setControlsMode(3);
        idle();
        assertShown(true, control(15), control(16));
        activity.setControlsMode(0);
        idle();
        // Mode 0 hides the whole controls container, so the check is made on A's parent and not on
        // A, whose own flag need not change.
        assertShown(false, (View)a.getParent());
    }

    @Test public void fingersHoldSeveralButtonsAtOnce() {
        start(1);
        View a = control(0), b = control(1);
        ViewGroup controls = (ViewGroup)a.getParent();
        // Builds a two-finger gesture by hand, with finger 0 over A and finger 1 over B in the
        // container's coordinates, 10 pixels inside each button's top-left corner.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[2];
        View[] targets = {a, b};
        for (int finger = 0; finger < 2; ++finger) {
            fingers[finger] = new MotionEvent.PointerProperties();
            fingers[finger].id = finger;
            places[finger] = new MotionEvent.PointerCoords();
            places[finger].x = targets[finger].getLeft() + 10;
            places[finger].y = targets[finger].getTop() + 10;
        }
        // DOWN with finger 0, then POINTER_DOWN whose index bits name finger 1, then POINTER_UP
        // with index 0, which lifts finger 0 while finger 1 stays on B.
        int[] actions = {MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_POINTER_UP};
        for (int action : actions) {
            // The first event carries only finger 0; the arrays still hold both, and obtain reads
            // only the first count entries.
            int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
            controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, fingers, places,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A alone gives 0x8000, adding B gives 0xc000 and lifting A leaves 0x4000, so each held
        // button adds its own bit and the container tracks each finger separately.
        assertEquals(List.of("nativeTouch 0x8000", "nativeTouch 0xc000", "nativeTouch 0x4000"),
                game());
    }

    @Test public void stickSendsDeflectionPastItsDeadZone() {
        start(1);
        View stick = activity.findViewById(25);
        // 155 dp stick; full deflection at 32% of it, 49.6 from the centre.
        float centre = stick.getWidth() / 2f;
        // 3 right of centre is inside the dead zone, so the first report is zero; y comes out
        // negated, which is why its zero prints as -0.000.
        touch(stick, MotionEvent.ACTION_DOWN, centre + 3, centre);
        // 24.8 is half of full deflection, yet the test expects 0.432 rather than 0.5, and moving
        // down gives a negative y.
        touch(stick, MotionEvent.ACTION_MOVE, centre, centre + 24.8f);
        // 200 is far beyond 49.6, and the report is held at 1.000.
        touch(stick, MotionEvent.ACTION_MOVE, centre + 200, centre);
        // Lifting the finger re-centres the stick, this time with a plain 0.000 for y.
        touch(stick, MotionEvent.ACTION_UP, centre + 200, centre);
        assertEquals(List.of("nativeStick 0.000 -0.000", "nativeStick 0.000 -0.432",
                "nativeStick 1.000 -0.000", "nativeStick 0.000 0.000"), game());
    }

    @Test public void menuReleasesInputsAndOpensTheGameMenu() {
        start(1);
        // A is still held when the menu button is tapped; the expected log shows A released (0x0)
        // and the stick zeroed twice before nativeMenu, and the menu button itself sends no touch
        // entry.
        touch(control(0), MotionEvent.ACTION_DOWN, 1, 1);
        tap(control(14));
        assertEquals(List.of("nativeTouch 0x8000", "nativeTouch 0x0", "nativeStick 0.000 0.000",
                "nativeStick 0.000 0.000", "nativeMenu"), game());
    }

    @Test public void padTogglesTheMenuPadOrHandsOverToTheGamePad() {
        start(1);
        // In mode 1 the pad button only swaps the on-screen layout to the menu pad and relabels
        // itself; the game is not told.
        tap(control(15));
        assertShown(true, control(16), control(20));
        assertShown(false, control(0));
        assertEquals("GAME PAD", ((Button)control(15)).getText().toString());
        assertFalse(game().contains("nativeGamePad"));
        // In mode 3 the same button instead calls nativeGamePad.
        activity.setControlsMode(3);
        idle();
        tap(control(15));
        assertTrue(game().contains("nativeGamePad"));
    }

    @Test public void menuPadSetsMaskBitsInGameplayAndRepeatsKeysInMenus() {
        start(1);
        tap(control(15));
        ShadowLog.clear();
        // Pressing key 20 sends only the mask 0x8000; lifting it sends menu key 4 released and
        // then clears the mask, the same pattern that index 22 follows with 0x1000 and key 6.
        touch(control(20), MotionEvent.ACTION_DOWN, 1, 1);
        touch(control(20), MotionEvent.ACTION_UP, 1, 1);
        assertEquals("START", ((Button)control(22)).getText().toString());
        tap(control(22));
        assertEquals(List.of("nativeTouch 0x8000", "nativeMenuKey 4 released", "nativeTouch 0x0",
                "nativeTouch 0x1000", "nativeMenuKey 6 released", "nativeTouch 0x0"), game());
        // In mode 2 the arrows act as menu keys: a press is sent at once and is repeated while
        // held.
        activity.setControlsMode(2);
        idle();
        ShadowLog.clear();
        touch(control(16), MotionEvent.ACTION_DOWN, 1, 1);
        // 379 ms is 1 ms short of the first repeat, so only the press is logged; the next 96 ms
        // bring the clock exactly to 380 and 475 ms, where the test expects the first and second
        // repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(379));
        assertEquals(1, game().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1 + 95));
        // Pressing ↓ releases ↑ first; ↑'s own lift then changes nothing.
        touch(control(17), MotionEvent.ACTION_DOWN, 1, 1);
        touch(control(16), MotionEvent.ACTION_UP, 1, 1);
        // 100 ms is too short for ↓ to repeat, so key 1 appears only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("nativeMenuKey 0 pressed", "nativeMenuKey 0 pressed",
                "nativeMenuKey 0 pressed", "nativeMenuKey 0 released", "nativeTouch 0x0",
                "nativeMenuKey 1 pressed"), game());
    }

    @Test public void editedLayoutIsSavedPerProfileAndUsedByTheNextLayout() {
        start(1);
        SharedPreferences layouts = activity.getSharedPreferences("touchLayouts", 0);
        // A saved value for another profile; it must outlive the reset below, which removes the
        // game profile's keys.
        layouts.edit().putFloat("menu.17x", .5f).apply();
        View b = control(1);
        // Item 0 of the dialog that index 23 opens starts editing, and the label turns to DONE.
        tap(control(23));
        chooseInDialog(0);
        assertEquals("DONE", ((Button)control(23)).getText().toString());
        // Dragged far past the right edge: B stops at the edge of the controls area.
        touch(b, MotionEvent.ACTION_DOWN, 0, 0);
        touch(b, MotionEvent.ACTION_MOVE, 1000, 0);
        touch(b, MotionEvent.ACTION_UP, 1000, 0);
        // B's centre stops at 800 − 27 = 773, saved under the game profile's key as 773 / 800 =
        // .96625 of the width.
        assertEquals(.96625f, layouts.getFloat("game.2x", 0), 1e-5f);
        // While editing, the same button's dialog is used twice more: item 1, then item 0 to
        // finish, after which B is 59 wide.
        tap(control(23));
        chooseInDialog(1);
        tap(control(23));
        chooseInDialog(0);
        assertEquals("EDIT", ((Button)control(23)).getText().toString());
        // 1.1 times 54 dp, drawn with its right edge at the screen's.
        assertEquals(59, b.getWidth());
        // 1.1 × 54 = 59.4, laid out as 59, and 800 − 59 = 741, so the larger B is moved left
        // rather than staying centred at 773.
        assertEquals(741, b.getX(), 0);
        tap(control(23));
        chooseInDialog(0);
        tap(control(23));
        // Item 6, chosen while editing, brings B back to 54 wide centred at 664 and deletes the
        // game profile's saved keys, leaving only the other profile's entry.
        chooseInDialog(6);
        assertEquals(664 - 27, b.getX(), 0);
        assertEquals(List.of("menu.17x"), new ArrayList<>(layouts.getAll().keySet()));
    }

    @Test public void pickedDocumentsAreCopiedAndHandedToTheGame() throws Exception {
        start(1).openDocuments(true);
        List<String> received = pick(Activity.RESULT_OK,
                document("a", new ByteArrayInputStream(new byte[]{1, 2})),
                document("b", new ByteArrayInputStream(new byte[]{3})));
        // The answer is a count line followed by one line per copied file, each holding that
        // file's path.
        assertEquals("nativeDocumentsSelected 2", received.get(0));
        File imports = new File(activity.getCacheDir(), "imports");
        for (String line : received.subList(1, 3)) {
            File copy = new File(line.substring("nativeDocumentsSelected path ".length()));
            // Each copy sits in its own directory one level under the cache's imports folder, and
            // is not empty.
            assertEquals(imports, copy.getParentFile().getParentFile());
            assertTrue(copy.length() > 0);
        }
    }

    @Test public void cancelledOrFailedImportsHandAnEmptyArray() throws Exception {
        start(1).openDocuments(false);
        // A cancelled picker still gets an answer, with a count of 0.
        assertEquals(List.of("nativeDocumentsSelected 0"), pick(Activity.RESULT_CANCELED));
        ShadowLog.clear();
        // A stream that fails on its first read makes the whole import answer 0, even though
        // document a could be read.
        InputStream unreadable = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("unreadable"); }
        };
        activity.openDocuments(true);
        assertEquals(List.of("nativeDocumentsSelected 0"), pick(Activity.RESULT_OK,
                document("a", new ByteArrayInputStream(new byte[]{1})), document("b", unreadable)));
        assertEquals("Unable to import selected file", ShadowToast.getTextOfLatestToast());
        File[] imports = new File(activity.getCacheDir(), "imports").listFiles();
        // No import directory keeps a file afterwards, so the readable copy is removed along with
        // the failed one.
        for (File directory : imports) assertEquals(0, directory.listFiles().length);
    }

    @Test public void onePickerAtATimeAndNoPickerHandsAnEmptyArray() {
        start(1).openDocuments(false);
        picker();
        // A second request while the first picker is open starts nothing and sends nothing to the
        // game.
        activity.openDocuments(false);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(game().isEmpty());
        // Destroying the activity while the picker is still open answers the pending request with
        // 0.
        controller.destroy();
        assertEquals(List.of("nativeDocumentsSelected 0"), game());
        ShadowLog.clear();
        MegaManActivity other = Robolectric.buildActivity(MegaManActivity.class).setup().get();
        // With checkActivities on, startActivity throws when no activity resolves the intent; the
        // activity then answers 0 and shows a toast.
        shadowOf(other.getApplication()).checkActivities(true);
        other.openDocuments(false);
        idle();
        assertEquals(List.of("nativeDocumentsSelected 0"), game());
        assertEquals("No file picker available", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aRequestOutlivingItsActivityIsAnsweredOnce() throws Exception {
        // Recreated with the picker open: the new activity receives the result and answers.
        start(1).openDocuments(false);
        picker();
        controller.recreate();
        // Unlike the plain destroy above, the destroy inside recreate sends no answer, because the
        // new instance still waits for the picker.
        assertFalse(game().toString().contains("nativeDocumentsSelected"));
        // Destroyed while copying: the import thread answers.
        ActivityController<MegaManActivity> copying =
                Robolectric.buildActivity(MegaManActivity.class).setup();
        activity = copying.get();
        activity.openDocuments(false);
        CountDownLatch destroyed = new CountDownLatch(1);
        // read blocks until the latch opens, holding the import thread mid-copy while the activity
        // is destroyed.
        Uri document = document("a", new InputStream() {
            @Override public int read() throws IOException {
                try {
                    destroyed.await();
                } catch (InterruptedException error) {
                    throw new IOException(error);
                }
                return -1;
            }
        });
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK,
                new Intent().setData(document));
        copying.destroy();
        destroyed.countDown();
        List<String> received = answer();
        // Exactly two lines, the count and one path, so the request is answered once, by the
        // import thread, and not again by the destroy.
        assertEquals(2, received.size());
        assertEquals("nativeDocumentsSelected 1", received.get(0));
    }

    @Test public void losingFocusOrPausingReleasesHeldInputs() {
        start(1);
        touch(control(0), MotionEvent.ACTION_DOWN, 1, 1);
        // Losing focus while A is held releases it at once; get(1) skips the press logged at index
        // 0.
        activity.onWindowFocusChanged(false);
        assertEquals("nativeTouch 0x0", game().get(1));
        touch(control(1), MotionEvent.ACTION_DOWN, 1, 1);
        ShadowLog.clear();
        // Pausing while B is held sends the release and two stick resets, with nativeFlushSaves
        // last.
        controller.pause();
        assertEquals(List.of("nativeTouch 0x0", "nativeStick 0.000 0.000",
                "nativeStick 0.000 0.000", "nativeFlushSaves"), game());
    }
}
