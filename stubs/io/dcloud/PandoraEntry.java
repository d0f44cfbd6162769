/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the launch activity.
 * It opens the app's runtime screen (the activity that takes RUNTIME_ACTION) with the launching
 * intent's data and extras, then finishes.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PandoraEntry extends Activity {
    public static final String RUNTIME_ACTION = "io.dcloud.action.RUNTIME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent runtime = new Intent(RUNTIME_ACTION).setPackage(getPackageName());
        ActivityInfo screen = runtime.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
        startActivity(runtime.setClassName(this, screen.name).setData(getIntent().getData()).putExtras(getIntent()));
        finish();
    }
}
