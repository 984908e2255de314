/*
 * Sets and clears BaseActivity's three status-bar TextView fields. The constructor looks up each
 * one by id in the source view, which defaults to the window's decor view, and fails if a view is
 * missing or of another type. unbind sets the fields back to null and may be called only once.
 */
package uk.co.elririx.smartpressure.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.elririx.smartpressure.R;

public class BaseActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the binding as already released.
   */
  private BaseActivity target;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    target.VersionLabel = Utils.findRequiredViewAsType(source, R.id.status_version, "field 'VersionLabel'", TextView.class);
    target.UploadStatus = Utils.findRequiredViewAsType(source, R.id.status_uploadstatus, "field 'UploadStatus'", TextView.class);
    target.Username = Utils.findRequiredViewAsType(source, R.id.status_user, "field 'Username'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseActivity target = this.target;
    // A second unbind throws here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.VersionLabel = null;
    target.UploadStatus = null;
    target.Username = null;
  }
}
