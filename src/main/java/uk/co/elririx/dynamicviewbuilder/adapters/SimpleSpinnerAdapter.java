/*
 * Shows a list of rows, each a string-keyed map, in a spinner-style list, taking each row's text
 * from one display text key. The Builder fills in a default layout, key-to-view mapping and
 * display key before constructing the adapter. createMap builds rows under the same default id and
 * display keys that getPosition searches. When the hint flag is set, the last row stays in the
 * data but is left out of the count.
 */
package uk.co.elririx.dynamicviewbuilder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSpinnerAdapter extends SimpleAdapter {

    private static final String TAG = SimpleSpinnerAdapter.class.getSimpleName();

    private String getLogTAG() {
        return TAG;
    }

    /**
     * The rows as passed in, read directly by getItem, getDataItem, getPosition and getView.
     */
    private List<? extends Map<String, ?>> mData;
    LayoutInflater mInflater;
    String[] mFrom;
    int[] mTo;
    int mResource;

    /**
     * Public and not final, so changing it changes the id key used by createMap and getPosition in
     * every adapter.
     */
    public static String mIdKeyDefault = "Id";
    private static String mDisplayTextKeyDefault = "DisplayText";

    private String mDisplayTextKey;

    /**
     * When true, getCount leaves out the last row.
     */
    private boolean mLastItemIsHintItem;

    public SimpleSpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, String displayTextKey, boolean lastItemIsHintItem) {
        super(context, data, resource, from, to);
        mData = data;
        mFrom = from;
        mTo = to;
        mResource = resource;
        mInflater = LayoutInflater.from(context);

        this.mDisplayTextKey = displayTextKey;
        this.mLastItemIsHintItem = lastItemIsHintItem;
    }

    /**
     * Returns the row's display text rather than the row map; e.g. with the default display key, a
     * row made by createMap(7, "Red") yields "Red".
     */
    @Override
    public Object getItem(int position) {
        return mData.get(position).get(mDisplayTextKey);
    }

    public Map<String, ?> getDataItem(int position){
        return mData.get(position);
    }

    /**
     * Checks the value's runtime class before casting, so a mismatch fails here and is logged
     * rather than failing later at the caller; e.g. an Integer value asked for as Number passes,
     * but asked for as Long it throws.
     */
    public <T> T getDataItem(Class<T> cast, int position, String key) throws ClassCastException {
        final Object value = mData.get(position).get(key);

        if (!cast.isAssignableFrom(value.getClass())) {
            final String errorMessage = String.format("Value %s of type %s not castable to %s", value, value.getClass().getSimpleName(), cast.getSimpleName());
            Log.e(getLogTAG(), errorMessage);
            throw new ClassCastException(errorMessage);
        }

        @SuppressWarnings("unchecked")
        final T tValue = (T) value;

        return tValue;
    }

    /**
     * Scans rows in order for the first whose value under the default id key equals the given key;
     * equals is type-strict, so Integer 3 does not match Long 3, and null means no row matched.
     */
    public Integer getPosition(Object key) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).get(mIdKeyDefault).equals(key)) {
                return i;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // With the hint flag, five rows count as four, while an empty list stays at zero rather
        // than minus one.
        int baseCount = super.getCount();
        return mLastItemIsHintItem && baseCount > 0 ? baseCount - 1 : baseCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // A custom layout shows the selected item too; the default list layout leaves it to the
            // platform's spinner item.
            view = mInflater.inflate(mResource == android.R.layout.simple_expandable_list_item_1
                    ? android.R.layout.simple_spinner_item : mResource, null);
        } else {
            view = convertView;
        }

        // Without a target for the display text key, the first target view shows it.
        final Integer to = getFromToToMapping(mDisplayTextKey);
        TextView tv = view.findViewById(to != null ? to : mTo[0]);
        // Each row's display value must be a String, or this cast throws.
        tv.setText((String) mData.get(position).get(mDisplayTextKey));

        return view;
    }

    /**
     * Returns the view id at the same index as the first from entry equal to the key, or null when
     * the key is not mapped.
     */
    private Integer getFromToToMapping(String fromItem) {
        for (int i = 0; i < mFrom.length; i++) {
            String from = mFrom[i];
            if (from.equals(fromItem)) {
                return mTo[i];
            }
        }
        return null;
    }

    /**
     * Builds a row under the default id and display text keys, the keys that getPosition and a
     * Builder without custom keys expect.
     */
    public static HashMap<String, Object> createMap(Object id, String displayText) {
        return createMap(mIdKeyDefault, id, mDisplayTextKeyDefault, displayText);
    }

    private static HashMap<String, Object> createMap(String idKey, Object id, String displayTextKey, String displayText) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(idKey, id);
        map.put(displayTextKey, displayText);
        return map;
    }

    public boolean lastItemIsHintItem() {
        return mLastItemIsHintItem;
    }

    public void setLastItemIsHintItem(boolean value) {
        mLastItemIsHintItem = value;
    }

    /**
     * Builder for creating {@link SimpleSpinnerAdapter}'s
     */
    public static class Builder {

        /**
         * Each field keeps its Java default until set; create replaces an unset resource of 0,
         * empty mappings and an empty display key with defaults.
         */
        private Context context;
        private int resource;
        private List<? extends Map<String, ?>> data;
        private String[] from;
        private int[] to;
        private String displayTextKey;
        private boolean lastItemIsHintItem;

        public Builder(Context context, List<? extends Map<String, ?>> data) {
            this.context = context;
            this.data = data;
        }

        public Builder setResource(int resource) {
            this.resource = resource;
            return this;
        }

        public Builder setFrom(String[] from) {
            this.from = from;
            return this;
        }

        public Builder setTo(int[] to) {
            this.to = to;
            return this;
        }

        public Builder setDisplayTextKey(String displayTextKey) {
            this.displayTextKey = displayTextKey;
            return this;
        }

        public Builder setLastItemIsHintItem(boolean hintItem) {
            this.lastItemIsHintItem = hintItem;
            return this;
        }

        /**
         * Creates a SimpleSpinnerAdapter object with sane defaults if required
         * @return default SimpleSpinnerAdapter
         */
        public SimpleSpinnerAdapter create() {

            //Unless a custom layout is provided use default view
            if (resource == 0) {
                resource = android.R.layout.simple_expandable_list_item_1;
            }

            //Unless custom mapping is provided, map to DisplayText (and default layout item1)
            if (from == null || from.length == 0) {
                from = new String[] { mDisplayTextKeyDefault };
            }
            if (to == null || to.length == 0) {
                to = new int[] { android.R.id.text1 };
            }

            //Unless custom DisplayText key provided, use default
            if (TextUtils.isEmpty(displayTextKey)) {
                displayTextKey = mDisplayTextKeyDefault;
            }

            // create writes the defaults into the builder's own fields, so a later create on the
            // same builder keeps them.
            return new SimpleSpinnerAdapter(context, data, resource, from, to, displayTextKey, lastItemIsHintItem);
        }
    }
}
