package real.slots;

import android.os.Bundle;

import io.dcloud.PandoraEntry;

/**
 * Launch activity; it adds nothing to PandoraEntry's own onCreate handling.
 */
public class MainEntry extends PandoraEntry {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
