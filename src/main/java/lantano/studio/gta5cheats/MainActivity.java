/*
 * Loads a raw text resource of cheats, lists each cheat's name with its button sequence for the
 * chosen platform, and plays that sequence as sounds with a fixed wait between keys. The activity
 * builds a static Model that holds the Player, the list adapter, the cheat list, the settings and
 * the index of the cheat being played. The fragment fills the cheat list and the adapter, and a
 * tap starts a background task that plays the cheat and then sets the index back to -1. onResume
 * rereads the platform and delay from default shared preferences and refreshes the list text. The
 * Stop menu item sets a flag on the Player, and the playback loop checks it after each key it
 * sounds.
 */
package lantano.studio.gta5cheats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends ActionBarActivity {
    /**
     * Static, so the static nested fragment, task and adapter reach it without holding a reference
     * to the activity.
     */
    public static Model model;
    public static Button btnStop;
    MenuItem miStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each onCreate replaces the static Model. Its constructor releases the previous player's
        // sounds and overwrites the static player, cheat list and settings.
        model = new Model(getApplicationContext());
        Model.main = this;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }


    }

    @Override
    protected void onResume() {
        // The order matters: settings are reread first, because SwitchPlatform and UpdateSettings
        // read them. SwitchPlatform needs model.cha, which the fragment's onCreateView sets.
        model.settings.UpdateFromShared();
        model.cha.SwitchPlatform();
        model.UpdateSettings();

        // The platform label is rewritten here because the platform may have been changed on the
        // settings screen.
        TextView tvPlatform = (TextView) findViewById(R.id.tvPlatform);
        tvPlatform.setText(model.settings.Platform);

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        miStop = menu.add(Menu.NONE, 1, Menu.NONE, "Stop");
        // Only sets the flag. The playback thread sees it after the next key it sounds, so one
        // more key can play before playback stops. Returning false leaves normal menu handling to
        // continue.
        miStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                model.player.stop = true;
                return false;
            }
        });
        MenuItem miSettings = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_settings);
        // The Settings item opens PrefActivity through its intent and has no click listener.
        miSettings.setIntent(new Intent(this, PrefActivity.class));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_stop) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public static class Model {

        /**
         * The activity, used by the playback task as the context and to find the progress bar.
         */
        public static Activity main;
        public static Player player;
        public static CheatsAdapter cha;
        /**
         * Index of the cheat being played, or -1 when nothing plays. The item click starts a task
         * only at -1, so only one playback runs at a time.
         */
        public static int play;
        public static List<Cheat> cheats;
        public static Settings settings;

        public Model(Context ctx) {
            if (player != null) {
                player.sp.release();
            }
            player = new Player(ctx);
            play = -1;
            cheats = new ArrayList<Cheat>();
            settings = new Settings(ctx);
            // Called last because it needs both the new player and the new settings.
            UpdateSettings();
        }

        public void UpdateSettings() {
            // Delay is stored as a string in milliseconds and is used directly by Thread.sleep. A
            // value that is not numeric, such as an emptied field, falls back to the 1200 ms default.
            try {
                player.delay = Integer.parseInt(settings.Delay);
            } catch (NumberFormatException e) {
                player.delay = 1200;
            }
        }


        /**
         * The platform is tested for XBOX, then PS3, then PC by substring, so the first match
         * wins, and any other platform gives "". For example, "PS3" returns the PS3 line of
         * cheats[index]. The index is the list position, which matches because the fragment adds
         * one entry per cheat in the same order.
         */
        public String GetCheat(int index, String platform) {
            return (platform.contains("XBOX"))
                    ? cheats.get(index).XBOX
                    : (platform.contains("PS3"))
                    ? cheats.get(index).PS3
                    : (platform.contains("PC"))
                    ? cheats.get(index).PC
                    : "";
        }

        /**
         * Appends to the static list without clearing it. Only the Model constructor starts the
         * list empty.
         */
        public void LoadCheatData(Activity act) {

            String data = "";

            try {
                Resources r = act.getResources();
                InputStream is = r.openRawResource(R.raw.cheats);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int i;
                i = is.read();
                while (i != -1) {
                    baos.write(i);
                    i = is.read();
                }
                is.close();

                // ByteArrayOutputStream.toString decodes the bytes with the platform's default
                // charset.
                data = baos.toString();
                baos.close();
            } catch (IOException e) {
                // This text contains none of the markers and no END, so it only becomes a name and
                // no cheat is added.
                data = "error load cheats";
            }
            // On Android the line separator is "\n", so a "\r" from CRLF line endings stays on
            // each line. PlayCheatString and getView strip it.
            String[] lines = data.split(System.getProperty("line.separator"));

            // These are not reset after END. A cheat that lacks a platform line keeps the previous
            // cheat's line, or this placeholder if it is the first cheat.
            String name = "<name>", xbox = "<xbox>", ps3 = "<ps3>", pc = "<pc>";

            // Each cheat is a name line followed by platform lines; a line containing END closes it.
            for (String line : lines) {
                // All tests are substring matches, so any line holding one of the markers anywhere
                // is not a name. An empty line also counts as a name and replaces the previous
                // one.
                if (!line.contains("Xbox") & !line.contains("PS3") & !line.contains("PC") & !line.contains("END")) {
                    name = line;
                }
                if (line.contains("Xbox")) {
                    xbox = line;
                }
                if (line.contains("PS3")) {
                    ps3 = line;
                }
                if (line.contains("PC")) {
                    pc = line;
                }
                // The Cheat takes the current four strings. For example, a name line N, then
                // "PS3|up|down" and END, gives Cheat(N, previous xbox, "PS3|up|down", previous
                // pc).
                if (line.contains("END")) {
                    Cheat ch = new Cheat(name, xbox, ps3, pc);
                    cheats.add(ch);
                }
            }
        }
    }

    public static class PlaceholderFragment extends Fragment {


        public PlaceholderFragment() {


        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);


            // The cheats must be loaded before the loop below builds one entry per cheat.
            model.LoadCheatData(getActivity());


            TextView tvPlatform = (TextView) rootView.findViewById(R.id.tvPlatform);
            tvPlatform.setText(model.settings.Platform);
            tvPlatform.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    model.settings.NextPlatform();
                    ((TextView) v).setText(model.settings.Platform);
                    // Rewrites each entry's text from model.cheats for the new platform and
                    // redraws the list.
                    model.cha.SwitchPlatform();
                }


            });

            ListView lvCheats = (ListView) rootView.findViewById(R.id.lv_cheats);

            // A new adapter replaces model.cha each time the view is created. onResume and the
            // platform click then act on this one.
            model.cha = new CheatsAdapter(getActivity().getApplicationContext());

            for (Cheat cht : model.cheats) {
                CheatEntry che = new CheatEntry();
                che.Name = cht.Name;
                // The entry holds the raw platform line, including its label. getView leaves out
                // the label when it shows the keys.
                che.Cheat = cht.GetCheatPlatform(model.settings.Platform);
                model.cha.addEntry(che);
            }

            lvCheats.setAdapter(model.cha);

            lvCheats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (model.play == -1) {
                        model.play = position;
                        ExecuteCompleteTask t = new ExecuteCompleteTask();
                        t.execute();
                    }
                }
            });
            return rootView;
        }

        /**
         * Runs playback off the UI thread, because PlayCheatString sleeps between keys.
         */
        public static class ExecuteCompleteTask extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... voids) {
                // Uses the index stored by the click listener, and the platform as it is when the
                // task runs.
                String playstring = model.GetCheat(model.play, model.settings.Platform);
                model.player.PlayCheatString(model.main, model.main.getApplicationContext(), playstring);
                // Setting this back to -1 lets the next tap start a new playback.
                model.play = -1;
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

            }
        }
    }


    /**
     * Holds the raw cheat line for each platform.
     */
    public static class Cheat {
        public String Name;
        public String XBOX;
        public String PS3;
        public String PC;

        /**
         * This constructor leaves all three platform lines null.
         */
        public Cheat(String name) {
            this.Name = name;
        }

        public Cheat(String name, String xbox, String ps3, String pc) {
            this.Name = name;
            this.XBOX = xbox;
            this.PS3 = ps3;
            this.PC = pc;
        }

        /**
         * Uses the same XBOX, PS3, PC order of tests as Model.GetCheat.
         */
        public String GetCheatPlatform(String platform) {
            return (platform.contains("XBOX"))
                    ? XBOX
                    : (platform.contains("PS3"))
                    ? PS3
                    : (platform.contains("PC"))
                    ? PC
                    : "";
        }
    }

    /**
     * One list row: the cheat name and the raw line shown for the current platform.
     */
    public static class CheatEntry {
        public String Name;
        public String Icon;
        public String Cheat;
    }

    /**
     * Both values are kept as strings read from default shared preferences, with "PS3" and "1200"
     * as defaults.
     */
    public static class Settings {
        /**
         * Kept so that NextPlatform and UpdateFromShared can reach resources and preferences
         * later.
         */
        public Context context;
        public String Delay;
        public String Platform;

        public Settings(Context ctx) {
            this.context = ctx;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            this.Platform = sp.getString("gta5cheats_pref_platform", "PS3");
            this.Delay = sp.getString("gta5cheats_pref_delay", "1200");


        }


        public void NextPlatform() {
            // Steps to the next value of the platform array, after the last back to the first, and
            // saves it so that onResume rereads the new platform.
            String[] platforms = context.getResources().getStringArray(R.array.platforms);
            // For example, with three platforms and Platform at index 2, (2 + 1) % 3 gives 0, the
            // first one. A Platform not in the array gives indexOf -1, so (-1 + 1) selects the
            // first as well.
            Platform = platforms[(Arrays.asList(platforms).indexOf(Platform) + 1) % platforms.length];
            // commit writes the preference synchronously before returning.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("gta5cheats_pref_platform", Platform).commit();
        }

        /**
         * Uses the same keys and defaults as the constructor, so it picks up changes made on the
         * settings screen.
         */
        public void UpdateFromShared() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            this.Platform = sp.getString("gta5cheats_pref_platform", "PS3");
            this.Delay = sp.getString("gta5cheats_pref_delay", "1200");
        }
    }

    public static class Player {
        public SoundPool sp;
        /**
         * Set by the Stop menu item and checked by PlayCheatString after each key.
         */
        Boolean stop;
        /**
         * The wait after each key, in milliseconds, set by Model.UpdateSettings.
         */
        public int delay;
        int sndUp;
        int sndDown;
        int sndLeft;
        int sndRight;
        int sndNsy;
        int sndA;
        int sndB;
        int sndCircle;
        int sndL1;
        int sndL2;
        int sndLB;
        int sndLT;
        int sndR1;
        int sndR2;
        int sndRB;
        int sndRT;
        int sndTriangle;
        int sndSquare;
        int sndX;
        int sndY;

        public Player(Context ctx) {
            // Allows up to 20 sounds at once on the music stream. The sample ids returned by load
            // are what play takes.
            sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);

            sndUp = sp.load(ctx, R.raw.up, 1);
            sndDown = sp.load(ctx, R.raw.down, 1);
            sndLeft = sp.load(ctx, R.raw.left, 1);
            sndRight = sp.load(ctx, R.raw.right, 1);
            // sndNsy is played for any key that matches none of the names below.
            sndNsy = sp.load(ctx, R.raw.nse, 1);
            sndA = sp.load(ctx, R.raw.a, 1);
            sndB = sp.load(ctx, R.raw.b, 1);
            sndCircle = sp.load(ctx, R.raw.circle, 1);
            sndL1 = sp.load(ctx, R.raw.l1, 1);
            sndL2 = sp.load(ctx, R.raw.l2, 1);
            sndLB = sp.load(ctx, R.raw.lb, 1);
            sndLT = sp.load(ctx, R.raw.lt, 1);
            sndR1 = sp.load(ctx, R.raw.r1, 1);
            sndR2 = sp.load(ctx, R.raw.r2, 1);
            sndRB = sp.load(ctx, R.raw.rb, 1);
            sndRT = sp.load(ctx, R.raw.rt, 1);
            sndTriangle = sp.load(ctx, R.raw.triangle, 1);
            sndSquare = sp.load(ctx, R.raw.square, 1);
            sndX = sp.load(ctx, R.raw.x, 1);
            sndY = sp.load(ctx, R.raw.y, 1);

            stop = false;


        }

        public void PlayCheatString(Activity act, Context ctx, String cheatstring) {
            Boolean first = true;
            // A Stop made while nothing played, or during the last wait, must not end this playback.
            stop = false;
            // The pipe is escaped because split takes a regex. "\r" is removed first so that the
            // last key can match exactly.
            String[] keys = cheatstring.replace("\r", "").split("\\|");
            ProgressBar prbar = (ProgressBar) act.findViewById(R.id.progressBar);

            // A line holding only its label, or the empty string that an unknown platform gives,
            // splits into one key. Nothing plays and the progress is left unchanged.
            if (keys.length == 1) {
                return;
            }

            // Integer division. "PS3|up|down|A" has three keys to play, so step is 33, and the
            // progress reaches 99 before it is reset to 0.
            int step = 100 / (keys.length - 1);
            int pos = 0;

            // The first key is the platform label: it only waits, without a sound.
            for (String key : keys) {
                if (!first) {


                    if (key.equals("up")) {
                        // The arguments are sample id, left and right volume 1, priority 0, no
                        // loop and normal rate.
                        sp.play(sndUp, 1, 1, 0, 0, 1);
                    } else if (key.equals("down")) {
                        sp.play(sndDown, 1, 1, 0, 0, 1);
                    } else if (key.equals("right")) {
                        sp.play(sndRight, 1, 1, 0, 0, 1);
                    } else if (key.equals("left")) {
                        sp.play(sndLeft, 1, 1, 0, 0, 1);
                    } else if (key.equals("A")) {
                        sp.play(sndA, 1, 1, 0, 0, 1);
                    } else if (key.equals("B")) {
                        sp.play(sndB, 1, 1, 0, 0, 1);
                    } else if (key.equals("X")) {
                        sp.play(sndX, 1, 1, 0, 0, 1);
                    } else if (key.equals("Y")) {
                        sp.play(sndY, 1, 1, 0, 0, 1);
                    } else if (key.equals("LT")) {
                        sp.play(sndLT, 1, 1, 0, 0, 1);
                    } else if (key.equals("RT")) {
                        sp.play(sndRT, 1, 1, 0, 0, 1);
                    } else if (key.equals("LB")) {
                        sp.play(sndLB, 1, 1, 0, 0, 1);
                    } else if (key.equals("RB")) {
                        sp.play(sndRB, 1, 1, 0, 0, 1);
                    } else if (key.equals("L1")) {
                        sp.play(sndL1, 1, 1, 0, 0, 1);
                    } else if (key.equals("L2")) {
                        sp.play(sndL2, 1, 1, 0, 0, 1);
                    } else if (key.equals("R1")) {
                        sp.play(sndR1, 1, 1, 0, 0, 1);
                    } else if (key.equals("R2")) {
                        sp.play(sndR2, 1, 1, 0, 0, 1);
                    }
                    else if (key.equals("treug")) {
                        sp.play(sndTriangle, 1, 1, 0, 0, 1);
                    } else if (key.equals("krug")) {
                        sp.play(sndCircle, 1, 1, 0, 0, 1);
                    } else if (key.equals("kvadrat")) {
                        sp.play(sndSquare, 1, 1, 0, 0, 1);
                    } else {
                        sp.play(sndNsy, 1, 1, 0, 0, 1);
                    }

                    pos += step;
                    prbar.setProgress(pos);

                    // Checked after the key sounds and before the wait. The progress and the flag
                    // are both reset before returning.
                    if (stop) {
                        prbar.setProgress(0);
                        stop = false;
                        return;
                    }


                    try {
                        // The wait follows every key, including the last, so playback ends one
                        // delay after the final sound. An interrupt only prints the trace and
                        // moves on.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(delay);
                        first = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Resets the bar after a normal finish. The Stop path resets it itself.
            prbar.setProgress(0);
        }
    }

    public static class CheatsAdapter extends BaseAdapter {
        /**
         * Html.fromHtml calls it once for each img tag. The tag's source picks an arrow drawable,
         * and any other source gets ny.
         */
        public class MyImageGetter implements Html.ImageGetter {
            public Context c;
            public float size;

            public MyImageGetter(Context ctx) {
                c = ctx;
            }

            @Override
            public Drawable getDrawable(String source) {
                Drawable d = c.getResources().getDrawable(R.drawable.ny);

                if (source.equals("up")) {
                    d = c.getResources().getDrawable(R.drawable.up);
                } else if (source.equals("down")) {
                    d = c.getResources().getDrawable(R.drawable.down);
                } else if (source.equals("right")) {
                    d = c.getResources().getDrawable(R.drawable.right);
                } else if (source.equals("left")) {
                    d = c.getResources().getDrawable(R.drawable.left);
                }

                // Spans draw a drawable only when it has bounds, so each image is made a
                // size-by-size square.
                d.setBounds(0, 0, (int) size, (int) size);
                return d;
            }
        }

        Context ctx;
        LayoutInflater li;
        List<CheatEntry> entries = new ArrayList<CheatEntry>();
        MyImageGetter ig;


        public CheatsAdapter(Context c) {
            ctx = c;
            li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ig = new MyImageGetter(c);

            // Converts 14 dp to pixels. At a density of 2.0 this gives 28 px.
            ig.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    c.getResources().getDisplayMetrics());

        }


        public void SwitchPlatform() {
            // Entry i takes cheat i. This holds only while entries were added one per cheat in
            // list order.
            for (int i = 0; i < entries.size(); i++) {
                CheatEntry entry = entries.get(i);
                entry.Cheat = model.GetCheat(i, model.settings.Platform);
            }
            this.notifyDataSetChanged();
        }

        public int addEntry(CheatEntry e) {
            entries.add(e);
            return 0;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses recycled rows. Both text views are set on every call, so no old text stays.
            if (convertView == null) {
                convertView = li.inflate(R.layout.cheatentry, parent, false);
            }

            TextView tvCheatName = (TextView) convertView.findViewById(R.id.tvCheatName);
            tvCheatName.setText(entries.get(position).Name);

            TextView tvCheatValue = (TextView) convertView.findViewById(R.id.tvCheatValue);
            String str = "";
            // Labels Xbox and PS3 are left out, and the three shape keys are shown in English. For
            // example, "PS3|treug|up\r" becomes "triangle up ".
            String[] keys = entries.get(position).Cheat.replace("\r", "").split("\\|");
            for (String key : keys) {
                if (key.equals("treug")) {
                    str = str + "triangle ";
                } else if (key.equals("krug")) {
                    str = str + "circle ";
                } else if (key.equals("kvadrat")) {
                    str = str + "square ";
                } else if (key.equals("Xbox") | key.equals("PS3")) {

                } else {
                    str = str + key + " ";
                }
            }
            // The text is parsed as HTML, so img tags in the keys are drawn through ig, and plain
            // words stay as text.
            Spanned span = Html.fromHtml(str, ig, null);
            tvCheatValue.setText(span);

            return convertView;
        }

    }

}
