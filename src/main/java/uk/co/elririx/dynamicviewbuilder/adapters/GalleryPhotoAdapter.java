/*
 * Fills a grid with photo thumbnails, decoding each file off the UI thread through
 * BitmapWorkerTask and BitmapHelper. getView puts an AsyncDrawable on the cell's image view, which
 * shows the shared placeholder and holds a weak link to the task loading that cell.
 * cancelPotentialWork uses that link to stop a stale decode when a view is recycled, and
 * onPostExecute uses it to tell whether its view still belongs to it. A long press on a cell hands
 * that cell's photo to the selection callback.
 */
package uk.co.elririx.dynamicviewbuilder.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.helpers.BitmapHelper;
import uk.co.elririx.dynamicviewbuilder.helperviews.MarkableImageView;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;

public class GalleryPhotoAdapter extends ArrayAdapter<GalleryPhoto> {

    /**
     * Decoded once in the constructor and shared by every cell while its thumbnail loads or when
     * its file is missing.
     */
    private final Bitmap placeholderBitmap;
    /**
     * Bounds each thumbnail is scaled to fit inside; 250 by 250 when the shorter constructor is
     * used.
     */
    private final int width;
    private final int height;
    /**
     * May be null, in which case a long press is left unhandled.
     */
    private final OnGalleryPhotoSelectedCallback galleryPhotoSelectedCallback;
    private final Context context;

    public interface OnGalleryPhotoSelectedCallback {
        public void imageSelected(GalleryPhoto photo);
    }

    public GalleryPhotoAdapter(Context context, int resourceId, List<GalleryPhoto> items, OnGalleryPhotoSelectedCallback callback) {
        this(context, resourceId, items, callback, 250, 250);
    }

    public GalleryPhotoAdapter(Context context, int resourceId, List<GalleryPhoto> items, OnGalleryPhotoSelectedCallback callback, int width, int height) {
        super(context, resourceId, items);
        this.context = context;

        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.gallery_placeholder);
        this.galleryPhotoSelectedCallback = callback;
        this.width = width;
        this.height = height;
    }

    /**
     * Kept in the row view's tag so a recycled view skips the findViewById lookup.
     */
    private static class ViewHolder {
        MarkableImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Final so the long-click listener below captures this position's photo.
        final GalleryPhoto rowItem = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_photo, parent,
                    false);
            holder = new ViewHolder();

            holder.imageView = convertView.findViewById(R.id.grid_photo_image);
            holder.imageView.setChecked(false);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set again on every call, recycled views included, because a listener left from an
        // earlier binding would report the photo that view used to show.
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (galleryPhotoSelectedCallback != null) {
                    galleryPhotoSelectedCallback.imageSelected(rowItem);
                    return true;
                }
                return false;
            }
        });

        File f = new File(rowItem.getPath());

        if (f.exists()) {
            String imagePath = rowItem.getPath();

            // False only when this view's current task is already decoding the same path, so
            // rebinding the same cell keeps its decode running instead of starting a second one.
            if (cancelPotentialWork(imagePath, holder.imageView)) {

                final BitmapWorkerTask task = new BitmapWorkerTask(holder.imageView);

                // The drawable goes on the view before the task starts, so the view points to the
                // task that owns it from the moment the decode can finish.
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(context.getResources(), placeholderBitmap, task);
                holder.imageView.setImageDrawable(asyncDrawable);
                task.execute(imagePath);
            }
        } else {
            // A recycled cell drops the image of its last item, and with it that item's decode.
            holder.imageView.setImageBitmap(placeholderBitmap);
        }
        return convertView;
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Written by doInBackground on the worker thread and read by cancelPotentialWork on the UI
         * thread; null while the task is still queued.
         */
        private String imagePath;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            imagePath = params[0];

            // Forcing the requested size fits the photo inside width by height; an unreadable or
            // undecodable file yields null, which onPostExecute ignores.
            BitmapHelper.CreateScaledBitmapProportional bitmapProportional = BitmapHelper.createScaledBitmapProportional(new File(imagePath).getPath(),
                    width,
                    height,
                    true);

            if(bitmapProportional == null){
                return null;
            }else {
                return bitmapProportional.bitmapResult;
            }
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its bitmap so it never overwrites the image of the item its
            // view was rebound to.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // The view may have been recycled for another photo since this task started; only
                // the task its current AsyncDrawable points to may set the bitmap.
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // The view takes the bitmap's own size, e.g. a 4000 by 3000 photo fitted into
                    // 250 by 250 ends up 250 by 187.
                    imageView.getLayoutParams().width = bitmap.getWidth();
                    imageView.getLayoutParams().height = bitmap.getHeight();
                }
            }
        }
    }

    /**
     * Shows the placeholder while tying the view to its decode task; the weak reference lets the
     * task be collected, after which getBitmapWorkerTask yields null.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Null when the view is null, when its drawable is not an AsyncDrawable (such as after a
     * bitmap or the plain placeholder has been set), or when the task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Cancelling with true also interrupts the worker thread if the old decode is already running.
     */
    private static boolean cancelPotentialWork(String imagePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask =
                getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.imagePath;
            // If bitmapData is not yet set or it differs from the new data
            if (!imagePath.equals(bitmapData)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
}
