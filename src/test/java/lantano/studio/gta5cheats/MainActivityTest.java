/*
 * Exercises MainActivity under Robolectric by driving its list, menu and platform label the way a
 * user would. Every test first calls start, which seeds the delay preference and brings the
 * activity up. Playback is then observed through the shadow of the player's SoundPool and the
 * static Model.play field. Waits poll that state, because playback finishes after the click call
 * has already returned.
 */
package lantano.studio.gta5cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The delay is written before the activity is built so that its first settings read already
     * sees it; commit makes the write synchronous.
     */
    private void start(String delay) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gta5cheats_pref_delay", delay).commit();
        // setup drives create, start and resume, so the list and platform label are filled before
        // any assertion.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs tasks the activity posted to the main looper during startup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView cheatList() {
        return (ListView) activity.findViewById(R.id.lv_cheats);
    }

    private String shown(int row, int view) {
        // A null convertView makes the adapter inflate a new row, so the text reflects the current
        // platform rather than a recycled view.
        View v = cheatList().getAdapter().getView(row, null, cheatList());
        return ((TextView) v.findViewById(view)).getText().toString().trim();
    }

    private String platformLabel() {
        return ((TextView) activity.findViewById(R.id.tvPlatform)).getText().toString();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
    }

    private ShadowSoundPool sounds() {
        // The player is reached through the static model, so the shadow is read from whatever
        // SoundPool that player currently holds.
        return shadowOf(MainActivity.model.player.sp);
    }

    private void clickMenu(String title) {
        // The support Toolbar serves as the action bar, so its menu holds the Stop and Settings
        // items.
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuBuilder menu = (MenuBuilder) bar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                menu.performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Polls every 5 ms for up to 10 s, then idles the main looper so posted UI updates such as the
     * progress reset are applied. The final assert fails the test if the condition never became
     * true.
     */
    private void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private void waitForPlayback() throws Exception {
        // The tests treat play equal to -1 as the state in which no cheat is playing.
        waitUntil(() -> MainActivity.Model.play == -1);
    }

    @Test
    public void openShowsPlatformAndOneRowPerCheat() {
        start("1200");
        assertEquals("PS3", platformLabel());
        assertEquals(3, cheatList().getAdapter().getCount());
        assertEquals("Invincibility", shown(0, R.id.tvCheatName));
        assertEquals("right X right left right R1 right left X triangle", shown(0, R.id.tvCheatValue));
        assertEquals("circle L1 triangle R2 X square circle right square L1 L1 L1", shown(1, R.id.tvCheatValue));
    }

    @Test
    public void tapPlaysTheRowsKeysAndIgnoresTapsDuringPlayback() throws Exception {
        // A 20 ms delay keeps the whole sequence short enough to finish quickly.
        start("20");
        cheatList().performItemClick(null, 0, 0);
        // This tap lands while row 0 is still playing. Row 1 starts with circle, so the absence of
        // circle later proves the tap was ignored.
        cheatList().performItemClick(null, 1, 1);
        waitForPlayback();
        ShadowSoundPool s = sounds();
        // Row 0 on PS3 holds four right, two X, two left, one R1 and one triangle, and the counts
        // match that string exactly.
        assertEquals(4, s.getResourcePlaybacks(R.raw.right).size());
        assertEquals(2, s.getResourcePlaybacks(R.raw.x).size());
        assertEquals(2, s.getResourcePlaybacks(R.raw.left).size());
        assertEquals(1, s.getResourcePlaybacks(R.raw.r1).size());
        assertEquals(1, s.getResourcePlaybacks(R.raw.triangle).size());
        assertFalse(s.wasResourcePlayed(R.raw.circle));
        assertFalse(s.wasResourcePlayed(R.raw.nse));
        // After playback ends, the progress bar is expected back at zero.
        assertEquals(0, progress());
    }

    @Test
    public void playCheatStringSkipsLabelOnlyAndPlaysNseForUnknownKeys() {
        start("1");
        MainActivity.Player player = MainActivity.model.player;
        // A string holding only the platform label yields no key sounds.
        player.PlayCheatString(activity, activity, "PC");
        assertFalse(sounds().wasResourcePlayed(R.raw.nse));
        // The first token is the label; HONK has no sound of its own, so nse plays once, followed
        // by up.
        player.PlayCheatString(activity, activity, "PS3|HONK|up");
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.nse).size());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.up).size());
        assertEquals(0, progress());
    }

    @Test
    public void stopEndsPlaybackAfterTheCurrentKey() throws Exception {
        // A 100 ms gap between keys leaves time to press Stop before the sequence ends.
        start("100");
        cheatList().performItemClick(null, 0, 0);
        waitUntil(() -> sounds().wasResourcePlayed(R.raw.right));
        clickMenu("Stop");
        waitForPlayback();
        // Stopping after the first right means fewer than all four rights play, and triangle, the
        // final key, never plays.
        assertTrue(sounds().getResourcePlaybacks(R.raw.right).size() < 4);
        assertFalse(sounds().wasResourcePlayed(R.raw.triangle));
        // The stop flag must be cleared once playback ends.
        assertFalse(MainActivity.model.player.stop);
        assertEquals(0, progress());

        // A Stop while nothing plays must not cut the next playback short.
        clickMenu("Stop");
        cheatList().performItemClick(null, 0, 0);
        waitForPlayback();
        assertTrue(sounds().wasResourcePlayed(R.raw.triangle));
    }

    @Test
    public void settingsOpensPrefActivityAndResumeAppliesItsValues() {
        start("1200");
        clickMenu("Settings");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), next.getComponent().getClassName());
        // Pausing first mirrors leaving the activity, so the later resume is what reapplies the
        // settings.
        controller.pause();
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, next).setup().get();
        ListPreference platform = (ListPreference) prefs.findPreference("gta5cheats_pref_platform");
        EditTextPreference delay = (EditTextPreference) prefs.findPreference("gta5cheats_pref_delay");
        assertEquals("PS3", platform.getValue());
        assertEquals("1200", delay.getText());
        // Setting values on the preference objects persists them, just as a user edit would.
        platform.setValue("XBOX");
        delay.setText("5");
        controller.resume();
        assertEquals("XBOX", platformLabel());
        assertEquals("right A right left right RB right left A Y", shown(0, R.id.tvCheatValue));
        // The delay string "5" is expected to reach the player as the integer 5.
        assertEquals(5, MainActivity.model.player.delay);

        // An emptied delay field falls back to the default instead of crashing.
        controller.pause();
        delay.setText("");
        controller.resume();
        assertEquals(1200, MainActivity.model.player.delay);
    }

    @Test
    public void tappingThePlatformLabelStepsThroughPlatformsAndKeepsTheChoice() {
        start("1200");
        // Each tap advances PS3 to PC, then XBOX, then back to PS3; each entry pairs the label
        // with row 0's key text.
        String[][] steps = {
                {"PC", "PC PAINKILLER"},
                {"XBOX", "right A right left right RB right left A Y"},
                {"PS3", "right X right left right R1 right left X triangle"}};
        for (String[] step : steps) {
            activity.findViewById(R.id.tvPlatform).performClick();
            assertEquals(step[0], platformLabel());
            assertEquals(step[1], shown(0, R.id.tvCheatValue));
            // A pause and resume must keep the chosen platform, so the choice has to outlive the
            // UI refresh.
            controller.pause().resume();
            assertEquals(step[0], platformLabel());
            assertEquals(step[1], shown(0, R.id.tvCheatValue));
        }
    }
}
