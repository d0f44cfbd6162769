/*
 * Entry activity that adds nothing to PandoraEntryActivity; its two-argument onCreate only passes
 * both bundles to the superclass.
 */
package real.slots;

import android.os.Bundle;
import android.os.PersistableBundle;

import io.dcloud.PandoraEntryActivity;

public class MainEntryActivity extends PandoraEntryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
