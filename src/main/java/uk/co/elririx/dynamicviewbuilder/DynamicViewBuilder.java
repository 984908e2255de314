package uk.co.elririx.dynamicviewbuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.StartIntentListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

/**
 * Helper class to manage {@link DynamicView} objects within an {@link android.app.Activity}.
 * <p>
 * Simple implementation:
 * {@code
 * DynamicViewBuilder dvb = new DynamicViewBuilder(this, 1000, false);
 *
 * RadioGroupDynamicView rgdv = (RadioGroupDynamicView)LayoutInflater.from(this).inflate(R.layout.radiogroup, null);
 * rgdv.setId(1);
 * rgdv.setTitle("Pick One");
 * rgdv.setLabels(new String[]{"Apple", "Banana", "Orange", "Mango", "Peach", "Grape"});
 *
 * dvb.addItem(rgdv);
 * dvb.renderView(root);
 * }
 * <p>
 * Objects delimited as 'must not be null' will throw an exception, others will be treated as null and might throw an NPE.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class DynamicViewBuilder implements StartIntentListener, ActivityResultListener {

    /**
     * TAG constant to use for logging
     */
    private static final String TAG = DynamicViewBuilder.class.getSimpleName();

    /**
     * Returns the appropriate TAG string for logging based on the {@link #debug} field
     *
     * @return When {@link #debug} is true {@code classname.methodname:line} of the calling function
     *         is returned. Otherwise {@link #TAG} is returned.
     */
    private String getLogTAG() {
        // Index 1 of the stack trace is the method that called getLogTAG. Walking the stack on
        // every log call is costly, which is why this only happens when debug is set.
        if (this.debug) {
            final StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
            return ste[1].getClassName() + "." + ste[1].getMethodName() + ":" + ste[1].getLineNumber();
        } else {
            return TAG;
        }
    }

    /**
     * Whether log tags include the calling location or not.
     * Should be set to false for anything other than debug builds
     */
    protected boolean debug;

    /**
     * {@link android.app.Activity} instance used for a number of operations
     */
    protected Activity activity;

    /**
     * {@link LayoutInflater} instance used for a number of operations
     */
    protected LayoutInflater layoutInflater;

    /**
     * The integer value added along with {@link ActivityResultListener#onActivityResult(int, int, Intent)} events
     * <p>
     * Reusing a value used by another process/work could result in unpredictable results
     */
    protected int intentRequestCode;

    /**
     * Integer value of the object that created an Intent
     * <p>
     * Its use is to maintain a reference to an object to pass onActivityResult events
     */
    protected Integer itemIdForResult;

    /**
     * Generic list of {@link DynamicView}s used in the Manager
     */
    private List<DynamicView> items;

    /**
     * Constructor
     *
     * @param activity          Calling activity
     * @param intentRequestCode unique integer that will be added with {@link ActivityResultListener#onActivityResult(int, int, Intent)} events.
     * @param debug             Flag to indicate debug output and debug only actions
     */
    public DynamicViewBuilder(final Activity activity, final int intentRequestCode, final boolean debug) {
        // This runs before debug is assigned, so the constructor's own log always uses the plain
        // TAG.
        Log.v(getLogTAG(), "Constructing");
        if (activity == null) throw new IllegalArgumentException("activity must not be null");
        this.activity = activity;
        this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
        this.intentRequestCode = intentRequestCode;
        this.itemIdForResult = null;
        this.debug = debug;
    }

    /**
     * Resets the manager to a base level
     */
    public void reset() {
        Log.v(getLogTAG(), "Resetting");
        deleteAllItems();
    }

    /**
     * Returns whether there are any {@link DynamicView} objects loaded
     *
     * @return {@code true} if there are no items
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns whether the given {@link DynamicView} is loaded
     *
     * @param dynamicView {@link DynamicView} instance to check for
     * @return {@code true} if {@code dynamicView} exists in the list
     */
    public boolean contains(final DynamicView dynamicView) {
        // An item counts as loaded only by list equality, so a view object that is equal to one
        // already held also returns true.
        Log.v(getLogTAG(), String.format("Checking if item %s exists", dynamicView));
        return (dynamicView != null && items.contains(dynamicView));
    }

    /**
     * Returns whether a {@link DynamicView} with the given id is loaded
     *
     * @param itemId value of {@link DynamicView#getId()} to return
     * @return {@code true} if Object with {@code itemId} exists in the list
     */
    public boolean contains(final int itemId) {
        Log.v(getLogTAG(), String.format("Checking if item %d exists", itemId));
        final DynamicView item = getItem(itemId);
        return (item != null && contains(item));
    }

    /**
     * Returns the {@link DynamicView} of {@code viewId}
     *
     * @param viewId value of {@link DynamicView#getId()} to return
     * @return The appropriate {@link DynamicView} if found or {@code null} if not
     */
    public DynamicView getItem(final int viewId) {

        Log.v(getLogTAG(), String.format("Getting item: %d", viewId));

        for (final DynamicView item : items) {
            if (item.getId() == viewId) {
                return item;
            }
        }

        Log.v(getLogTAG(), String.format("Item %d not found", viewId));

        return null;

    }

    /**
     * Returns the {@link DynamicView} of {@code viewId}
     *
     * @param viewId value of {@link DynamicView#getId()} to return
     * @return The appropriate {@link DynamicView} if found or {@code null} if not
     */
    public <T extends DynamicView> T getItem(final Class<T> type, final int viewId) throws ClassCastException {

        Log.v(getLogTAG(), String.format("Getting item: %d as type %s", viewId, type.getSimpleName()));

        final DynamicView item = getItem(viewId);

        if (item != null) {
            if (type.isAssignableFrom(item.getClass())) {
                // Unchecked cast, made safe by the isAssignableFrom check just above.
                return (T) item;
            } else {
                final String err = String.format(Locale.getDefault(), "Item %d or type %s not castable to %s", viewId, item.getClass().getSimpleName(), type.getSimpleName());
                Log.e(getLogTAG(), err);
                throw new ClassCastException(err);
            }
        }

        Log.v(getLogTAG(), String.format("Item %d not found", viewId));

        return null;

    }

    /**
     * Returns the {@link DynamicView} of {@code viewId}
     *
     * @param viewId    value of {@link DynamicView#getId()} to return
     * @param dynamicViewType Specific {@link DynamicView} derivative to be returned
     * @param <T>       Specific {@link DynamicView} derivative to be returned
     * @return The appropriate {@link DynamicView} if found or {@code null} if not
     */
    public <T extends DynamicView> T getItem(final int viewId, final Class<T> dynamicViewType) {
        Log.v(getLogTAG(), String.format("Getting item: %d as %s", viewId, dynamicViewType));
        if (dynamicViewType == null)
            throw new IllegalArgumentException("type must not be null");
        final DynamicView item = getItem(viewId);
        if (item != null) {
            // Exact class match only: a subclass of dynamicViewType gives null here.
            if (item.getClass() == dynamicViewType) {
                return (T) item;
            }
            Log.v(getLogTAG(), String.format("Item type %s doesn't match %s", item.getClass().getSimpleName(), dynamicViewType.getSimpleName()));
        }
        return null;
    }

    /**
     * Adds the provided {@link DynamicView} to the end of the main item list
     *
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     */
    public void addItem(final DynamicView dynamicView) {
        addItem(dynamicView, View.VISIBLE);
    }

    /**
     * Adds the provided {@link DynamicView} to the end of the main item list with {@code visibility}
     *
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     * @param visibility  The {@link View} visibility constant
     */
    public void addItem(final DynamicView dynamicView, final int visibility) {
        addItemAt(dynamicView, items.size(), visibility);
    }

    /**
     * Adds the provided {@link DynamicView} to the main item list at {@code index}
     *
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     * @param index       position to add item at
     * @param visibility  The {@link View} visibility constant
     */
    public void addItemAt(final DynamicView dynamicView, final int index, final int visibility) {

        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");

        Log.v(getLogTAG(), String.format("Adding item %d at index %d, visible %d", dynamicView.getId(), index, visibility));

        // Ids must be unique within the builder. Adding the same id again at the same index is
        // silently ignored, while any other index throws.
        final DynamicView duplicate = this.getItem(dynamicView.getId());

        if (duplicate != null) {
            // The duplicate's index is compared with the requested index before insertion.
            // Re-adding at the end (index equal to size) therefore always throws for an existing
            // id.
            if (items.indexOf(duplicate) != index) {
                throw new IllegalArgumentException(String.format("item id %d already used", dynamicView.getId()));
            }
            Log.w(getLogTAG(), "Item already exists at this position. Not adding");
            return;
        }

        items.add(index, dynamicView);

        if (visibility != View.VISIBLE) {
            // Runs after the item is inserted, because setVisibility finds the item by id in the
            // list.
            setVisibility(dynamicView.getId(), visibility);
        }

        // Registers this builder as the intent listener, so that onIntentCreated can record which
        // item should receive the activity result.
        dynamicView.setStartIntentListener(this);

    }

    /**
     * Adds the provided {@link DynamicView} below the {@code after} item
     *
     * @param after       {@link DynamicView} that {@code dynamicView} should be added after
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     */
    public void addItemAfter(final DynamicView after, final DynamicView dynamicView) {
        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");
        Log.v(getLogTAG(), String.format("Adding item %d after %d", dynamicView.getId(), after == null ? null : after.getId()));
        // If after is absent, indexOf gives -1 and the item is added at index 0, so it goes first,
        // not last.
        addItemAt(dynamicView, Math.min(items.size(), items.indexOf(after) + 1), View.VISIBLE);
    }

    /**
     * Adds the provided {@link DynamicView} below the {@code after} item
     *
     * @param afterItemId value of {@link DynamicView#getId()} above {@code dynamicView}
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     */
    public void addItemAfter(final int afterItemId, final DynamicView dynamicView) {
        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");
        // If no item has afterItemId, getItem returns null, and the item goes first.
        addItemAfter(getItem(afterItemId), dynamicView);
    }

    /**
     * Adds the provided {@link DynamicView} above the {@code before} item
     *
     * @param before      {@link DynamicView} that {@code dynamicView} should be added before
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     */
    public void addItemBefore(final DynamicView before, final DynamicView dynamicView) {
        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");
        Log.v(getLogTAG(), String.format("Adding item %d before %d", dynamicView.getId(), before == null ? null : before.getId()));
        // If before is absent, indexOf gives -1, which is clamped to 0, so the item goes first.
        addItemAt(dynamicView, Math.max(0, items.indexOf(before)), View.VISIBLE);
    }

    /**
     * Adds the provided {@link DynamicView} above the {@code before} item
     *
     * @param beforeItemId value of {@link DynamicView#getId()} below {@code dynamicView}
     * @param dynamicView  {@link DynamicView} to add. Must not be {@code null}
     */
    public void addItemBefore(final int beforeItemId, final DynamicView dynamicView) {
        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");
        addItemBefore(getItem(beforeItemId), dynamicView);
    }

    /**
     * Moves the provided {@link DynamicView} down the list of {@link DynamicView}s
     *
     * @param after       {@link DynamicView} that {@code dynamicView} should be added after
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     */
    public void moveItemAfter(final DynamicView after, final DynamicView dynamicView) {
        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");
        if (after == null)
            throw new IllegalArgumentException("after must not be null");
        Log.v(getLogTAG(), String.format("Moving item %d after %d", dynamicView.getId(), after.getId()));
        // Removal comes before looking up after's index, so the position is worked out on the list
        // without the moved item. Otherwise the index could be off by one.
        items.remove(dynamicView);
        final int idx = Math.min(items.size(), items.indexOf(after) + 1);
        items.add(idx, dynamicView);
    }

    /**
     * Moves the provided {@link DynamicView} down the list of {@link DynamicView}s
     *
     * @param afterItemId value of {@link DynamicView#getId()} above {@code dynamicView}
     * @param dynamicView {@link DynamicView} to add. Must not be {@code null}
     */
    public void moveItemAfter(final int afterItemId, final DynamicView dynamicView) {
        if (dynamicView == null)
            throw new IllegalArgumentException("dynamicView must not be null");
        moveItemAfter(getItem(afterItemId), dynamicView);
    }

    /**
     * Removes the {@link DynamicView} of {@code itemId} if present
     *
     * @param itemId {@link DynamicView#getId()}
     */
    public void deleteItem(final int itemId) {
        Log.v(getLogTAG(), String.format("Deleting item: %d", itemId));
        final DynamicView dynamicView = getItem(itemId);
        if (dynamicView == null)
            return;
        deleteItem(dynamicView);
    }

    /**
     * Removes the {@link DynamicView} {@code item} if present
     *
     * @param item {@link DynamicView} to delete
     */
    public void deleteItem(final DynamicView item) {
        Log.v(getLogTAG(), String.format("Deleting item: %s", item));
        if (item == null) throw new IllegalArgumentException("item must not be null");
        // The view is detached from its parent even when the item is not in this builder's list.
        // onRemoved is called only for items that were in the list.
        final ViewGroup vg = (ViewGroup) item.getContainerView().getParent();
        if (vg != null) {
            vg.removeView(item.getContainerView());
        }
        final int oldIdx = items.indexOf(item);
        if (oldIdx != -1) {
            item.onRemoved();
            items.remove(oldIdx);
        }
    }

    /**
     * Removes all {@link DynamicView}s from the manager
     */
    public void deleteAllItems() {
        Log.v(getLogTAG(), "Deleting all items");
        // Uses the iterator's own remove so that entries can be removed while iterating without a
        // ConcurrentModificationException.
        final Iterator<DynamicView> iterator = items.iterator();
        while (iterator.hasNext()) {
            final DynamicView item = iterator.next();
            if (item == null) continue;
            final ViewGroup vg = (ViewGroup) item.getContainerView().getParent();
            if (vg != null) {
                vg.removeView(item.getContainerView());
            }
            item.onRemoved();
            iterator.remove();
        }
    }

    /**
     * Instructs the manager to draw itself into {@code parent}
     *
     * @param parent The {@link ViewGroup} to draw into
     */
    public void renderView(final ViewGroup parent) {

        Log.v(getLogTAG(), "Rendering view");

        if (parent == null) {
            throw new IllegalArgumentException("parent must not be null");
        }

        try {
            // Clears parent before adding, so calling renderView again does not duplicate views.
            // An AdapterView throws here, and the items are then added without clearing.
            parent.removeAllViews();
        } catch (final UnsupportedOperationException uoe) {
            //currently used AdapterView (ListView/SpinnerView) cannot be cleared for notifyDataSetChanged
            //meaning a fresh DynamicViewBuilder needs to be built
            Log.v(getLogTAG(), "If AdapterView this is likely expected", uoe);
        }

        for (final DynamicView dynamicView : items) {
            // A View can have only one parent, so each container is detached from any previous
            // parent before it is added.
            if (dynamicView.getContainerView().getParent() != null) {
                ((ViewGroup) dynamicView.getContainerView().getParent()).removeView(dynamicView.getContainerView());
            }
            try {
                parent.addView(dynamicView.getContainerView());
            } catch (final UnsupportedOperationException uoe) {
                //currently used AdapterView (ListView/SpinnerView) cannot be cleared for notifyDataSetChanged
                //meaning a fresh DynamicViewBuilder needs to be built
            }
        }

    }

    /**
     * Sets the visibility of the provided {@link DynamicView} with {@code itemId}
     *
     * @param itemId     {@link DynamicView#getId()}
     * @param visibility The {@link View} visibility constant
     */
    public void setVisibility(final int itemId, final int visibility) {
        final DynamicView dv = getItem(itemId);
        if (dv != null) {
            // The false argument is passed through to DynamicView.setVisibility; this method adds
            // nothing of its own.
            dv.setVisibility(visibility, false);
        } else {
            Log.v(getLogTAG(), String.format("Item %d not found, can't set visibility", itemId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.w(getLogTAG(), String.format("Got activity result %d for request %d", resultCode, requestCode));
        // Only the item that most recently created an intent receives the result, and only for the
        // request code that started it.
        if (requestCode != intentRequestCode || itemIdForResult == null) {
            return false;
        }
        final DynamicView dv = getItem(itemIdForResult);
        if (dv == null) {
            Log.e(getLogTAG(), String.format("Item %d doesn't exist. Unable to handle result", itemIdForResult));
            return false;
        }
        return dv.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIntentCreated(final int itemId, final Intent intent) {
        Log.v(getLogTAG(), String.format("Intent created for item %d. Starting.", itemId));
        // The id is recorded before starting the activity, so the later result is sent to this
        // item. Starting a second intent before the first result arrives redirects the result.
        itemIdForResult = itemId;
        // The activity is not started when the host is finishing, but the item id is still
        // recorded.
        if (!activity.isFinishing()) {
            activity.startActivityForResult(intent, intentRequestCode);
        }
    }

}
