/*
 * Adds a dynamic view with nothing beyond its container. Its builder passes only the activity, id
 * and container view, and removal only logs.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class Separator extends DynamicView {

	private static final String TAG = Separator.class.getSimpleName();
	private String getLogTAG() {
		return TAG;
	}

	public Separator(Activity activity, int id, View containerView) {
		super(activity, id, containerView);
		Log.d(getLogTAG(), "Constructing separator dynamic view");
	}

	
	@Override
	public void onRemoved() {
		Log.v(getLogTAG(), "Removing");
	}
	
	/**
	 * Needs no settings, so create() just forwards the three values held by the base builder.
	 */
	public static class Builder extends ViewBuilder<Separator> {
		
		public Builder(Activity activity, int id, View containerView) {
			super(activity, id, containerView);
		}

		@Override
		public Separator create() {
			
			return new Separator(
				this.activity,
				this.id,
				this.containerView
			);
		}
	}
	
}
