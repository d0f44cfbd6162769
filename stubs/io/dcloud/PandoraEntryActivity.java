/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the runtime screen
 * that shows the game's page. Here it is a plain screen.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
