// Stand-in for Unity's player view (com.unity3d.player.UnityPlayer). The Unity engine is not
// rebuilt here: this is a plain, empty view with the members this project calls.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public View getView() {
        return this;
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void quit() {
    }
}
