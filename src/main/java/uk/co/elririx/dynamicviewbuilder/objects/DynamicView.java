/*
 * Base for the dynamic views: it binds an Activity, an integer id and a container view, and tags
 * the container with the id. The constructors reject a null activity or container. The titled
 * constructor also looks up the title TextView inside the container and fails if it is absent.
 * Subclasses must implement onRemoved and may extend setVisibility to clear their own value.
 * Activity results arrive through onActivityResult, whose default logs and returns false, and a
 * StartIntentListener can be set for launching activities.
 */
package uk.co.elririx.dynamicviewbuilder.objects;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import uk.co.elririx.dynamicviewbuilder.interfaces.StartIntentListener;

/**
 * Represents a visible object that can be added and removed from a UI view.
 * Each view consists of a container view and optionally a title text view.
 */
public abstract class DynamicView
{
    private static final String TAG = DynamicView.class.getSimpleName();

    private String getLogTAG()
    {
        return TAG;
    }

    protected Activity activity;

    protected StartIntentListener startIntentListener; // Lets managing classes start activities on this
    // view's behalf

    /**
     * The view containing the contents of this object.
     */
    protected View containerView;

    /**
     * Identifier of this item, also set as the tag of the container view.
     */
    protected int id;

    /**
     * Title of this dynamic item.
     */
    protected TextView titleTextView;

    public DynamicView(Activity activity,
                       int id,
                       View containerView)
    {
        Log.v(getLogTAG(), "Constructing");

        if (activity == null)
        {
            throw new IllegalArgumentException("activity must not be null");
        }

        if (containerView == null)
        {
            throw new IllegalArgumentException("containerView must not be null");
        }

        this.activity = activity;

        this.id = id;

        this.containerView = containerView;

        // The tag lets the container be matched back to this item by id. setId later changes only
        // the field, not this tag.
        containerView.setTag(id);
    }

    public DynamicView(Activity activity,
                       int id,
                       View containerView,
                       int titleTextViewId,
                       String title)
    {
        // Delegating first runs the activity and container checks before the title lookup, so
        // containerView is known to be non-null here.
        this(activity, id, containerView);

        Log.v(getLogTAG(), "Constructing with title text");

        titleTextView = containerView.findViewById(titleTextViewId);

        if (titleTextView == null)
        {
            throw new IllegalArgumentException("titleTextView must not be null");
        }

        setTitle(title);
    }

    /**
     * Only the container's visibility is handled here. Subclasses override this to act on
     * retainValue.
     */
    public void setVisibility(int visibility,
                              boolean retainValue)
    {
        Log.v(getLogTAG(),
                String.format("Setting item %d visibility to %d. Retain value %s", id, visibility,
                        retainValue));

        // containerView can be null here only after setContainerView(null), since the constructor
        // rejects null.
        if (containerView != null)
        {
            if (containerView.getVisibility() != visibility)
            {
                containerView.setVisibility(visibility);
            }
        }
        else
        {
            Log.w(getLogTAG(), String.format("Item %d containerView null, can't change visibility", id));
        }
    }

    public abstract void onRemoved();

    public void setStartIntentListener(StartIntentListener startIntentListener)
    {
        if (startIntentListener == null)
        {
            throw new IllegalArgumentException("startIntentListener must not be null");
        }

        this.startIntentListener = startIntentListener;
    }

    /**
     * Default for views that start no activities: it logs the result and returns false, so a
     * caller can tell that it was not consumed.
     */
    public boolean onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        Log.w(getLogTAG(), String.format("Unhandled result %d for request %d", resultCode, requestCode));
        return false;
    }

    public View getContainerView()
    {
        return containerView;
    }

    /**
     * Replaces only the field. The new view is not tagged with id, and the title text view is not
     * looked up again in it.
     */
    public void setContainerView(View containerView)
    {
        Log.v(getLogTAG(), String.format("Setting container view to %s", containerView));

        this.containerView = containerView;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        Log.v(getLogTAG(), String.format("Setting id to %d", id));

        this.id = id;
    }

    public TextView getTitleTextView()
    {
        return titleTextView;
    }

    public void setTitleTextView(TextView titleTextView)
    {
        Log.v(getLogTAG(), String.format("Setting title text view to %s", titleTextView));

        this.titleTextView = titleTextView;
    }

    public void setTitle(String title)
    {
        Log.v(getLogTAG(), String.format("Setting title text to %s", title));

        // When no title text view exists, as after the untitled constructor, setting a title only
        // logs a warning.
        if (titleTextView == null)
        {
            Log.w(getLogTAG(), "Title text view not initiated");
        }
        else
        {
            titleTextView.setText(title);
        }
    }

    @Override
    public String toString()
    {
        // Uses the default locale, and an untitled view prints <null>, as in "Id 4. Text: <null>".
        return String.format(Locale.getDefault(), "Id %d. Text: %s", id,
                (titleTextView == null ? "<null>" : titleTextView.getText().toString()));
    }

}
