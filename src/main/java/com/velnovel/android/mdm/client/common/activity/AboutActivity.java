/*
 * Shows the about screen by placing an about fragment in the content frame and, once the service
 * is connected, passing it the "guid" value so it can show build info; a repeated load with an
 * unchanged value skips the fragment call.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.fragment.AboutFragment;
import com.wifidata.view.R;

public class AboutActivity extends DrawerActivity {
    private AboutFragment aboutFragment;
	private String lastGuid;

	public AboutActivity() {
		super(R.string.Title_About, R.drawable.about, true, true,
				R.layout.phone_layout_empty, true);
	}

	@Override
	protected final boolean shouldRefresh() {
		return false;
	}

	@Override
	protected final ValueObject createDataRequest() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        aboutFragment = new AboutFragment();
        // add about fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, aboutFragment).commit();

	}

	@Override
	protected final void loadData() {
		if (isServiceConnected()) {
			String guid = queryString("guid", "");

			// lastGuid starts null, so the first connected load always shows build info, and after
			// that only a changed value does.
			if ((lastGuid == null) || (lastGuid.compareTo(guid) != 0)) {
				lastGuid = guid;

				aboutFragment.showBuildInfo(guid);
			}
		}

		setLoading(false);
	}
}
