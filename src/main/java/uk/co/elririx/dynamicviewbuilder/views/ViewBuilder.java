/*
 * Base for the dynamic view builders, holding the activity, id and container that every create()
 * passes on.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.view.View;

public abstract class ViewBuilder<T> {
	
	protected Activity activity;
	protected int id;
	protected View containerView;
	
	public ViewBuilder(Activity activity, int id, View containerView) {
		this.activity = activity;
		this.id = id;
		this.containerView = containerView;
	}
	
	public abstract T create();
}
