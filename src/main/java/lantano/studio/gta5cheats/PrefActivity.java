/*
 * Shows an editable settings screen built from the preferences XML resource, and the framework
 * saves each change to the default shared preferences.
 */
package lantano.studio.gta5cheats;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saves the platform and delay under the keys that MainActivity.Settings reads.
        addPreferencesFromResource(R.xml.preferences);
    }
}
