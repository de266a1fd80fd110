package com.zenrivio.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.resources.R;

public class AboutActivity extends Activity  {
    /**
     * Static, so one listener serves every instance and stays set until replaced; null means no
     * callback.
     */
    private static Runnable sFinishListener = null;

    /**
     * Pass null to clear the callback.
     */
    public static void setFinishListener(Runnable finishListener) {
        sFinishListener = finishListener;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        finish();

        if (sFinishListener != null) {
            sFinishListener.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sa_salive_about_nosearchbar);
    }
}
