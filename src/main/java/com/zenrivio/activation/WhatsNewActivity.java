/*
 * Shows a list of new features built from three parallel resource arrays (titles, subtitles,
 * icons), with the product name filled into each subtitle's placeholders. Back is ignored, and
 * from Honeycomb on a touch outside does not close it, so only the done button finishes the
 * screen.
 */
package com.zenrivio.activation;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.ixsarix.activities.WhatsNewAdapter;
import com.ixsarix.utils.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends BaseActivity
implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion {

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_screen);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		setFinishOnTouchOutside(false);
		}
		init();
	}

	private void init() {
		// The title array sets the loop length, so the subtitle and icon arrays need at least as
		// many entries; entries are matched by index.
		String[] titles= getResources().getStringArray(R.array.whats_new_page_feature_title);
		String[] subTitles= getResources().getStringArray(R.array.whats_new_page_feature_sub);
        TypedArray iconIds= getResources().obtainTypedArray(R.array.whats_new_page_feature_icon);

        // The single placeholder value, the product name, substituted into every subtitle.
        String[] arr = new String[] {Product.getString(this, "product_name")};

        List<WhatsNewFeature> featureList = new ArrayList<WhatsNewFeature>();
        for(int i=0; i<titles.length; i++) {
	        WhatsNewFeature whatsNewFeature = new WhatsNewFeature(titles[i], StringUtils2.formatPlaceholders(subTitles[i], arr),iconIds.getResourceId(i, 0));
	        featureList.add(whatsNewFeature);
        }
        // Recycled only after every icon id has been read; the typed array must not be used after
        // this.
        iconIds.recycle();
		WhatsNewAdapter adpter = new WhatsNewAdapter(this.getApplicationContext(),this, featureList);
        ListView lv=(ListView) findViewById(R.id.features_list);
        lv.setAdapter(adpter);

        Button doneButton = (Button) findViewById(R.id.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is ignored; the done button closes this screen
		return;
	}
}
