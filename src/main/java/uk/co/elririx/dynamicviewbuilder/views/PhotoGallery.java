/*
 * Shows a grid of photos from a GalleryPhotoAdapter, adds new photos through a capture button, and
 * deletes a tapped photo once the user confirms it in a dialog. A button click compares the
 * adapter's count with the maximum. If the gallery is full it reports onGalleryFull; otherwise it
 * hands off to the take-photo listener. The default listener runs startBuiltInPhotoCapture, which
 * stores a temporary ImageData in currentImageData and sends a camera intent out through
 * startIntentListener. onActivityResult then turns that stored data into a gallery entry. The
 * Builder fills in default resource ids and dialog texts before constructing the view.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;
import java.util.UUID;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.GalleryPhotoAdapter;
import uk.co.elririx.dynamicviewbuilder.helperviews.ExpandableHeightGridView;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.StartIntentListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;

public class PhotoGallery extends DynamicView implements ActivityResultListener {

	private static final String TAG = PhotoGallery.class.getSimpleName();
	private String getLogTAG() {
		return TAG;
	}
	
	private ExpandableHeightGridView galleryGridView;
	private LinearLayout galleryEmptyLinearLayout;
	private ImageButton capturePhotoImageButton;
	/**
	 * Holds the capture in progress, from the moment the intent is issued until its result
	 * arrives; only one capture is held at a time.
	 */
	private ImageData currentImageData;

	private final ImageProvider imageProvider;
	private GalleryPhotoAdapter galleryPhotoAdapter;
	private int maximumNumberPhotos;
	private String dialogDeletePhotoTitle;
	private String dialogDeletePhotoMessage;
	private String dialogDeletePhotoPositiveButton;
	private String dialogDeletePhotoNegativeButton;
	
	private PhotoGallery.OnPhotoDeleteListener deletePhotoListener;
	private PhotoGallery.OnPhotoCapturedListener photoCapturedListener;
	private PhotoGallery.OnTakePhotoListener takePhotoListener;
	
	public PhotoGallery(final Activity activity, final int id, View containerView, int titleTextView, int galleryGridViewId, int galleryEmptyLinearLayoutId, int capturePhotoImageButtonId, String titleText, final String dialogDeletePhotoTitle, String dialogDeletePhotoMessage, String dialogDeletePhotoPositiveButton, String dialogDeletePhotoNegativeButton, List<GalleryPhoto> galleryPhotoList, final int maximumNumberPhotos, final ImageProvider imageProvider, final OnCapturePhotoListener onCapturePhotoListener, final OnPhotoDeleteListener deletePhotoListener, final OnPhotoCapturedListener photoCapturedListener, final OnTakePhotoListener takePhotoListener) {
		super(activity, id, containerView, titleTextView, titleText);
		Log.d(getLogTAG(), "Constructing photo dynamic view");
		
		this.containerView = containerView;
		this.galleryGridView = containerView.findViewById(galleryGridViewId);
		this.galleryEmptyLinearLayout = containerView.findViewById(galleryEmptyLinearLayoutId);
		this.capturePhotoImageButton = containerView.findViewById(capturePhotoImageButtonId);
		this.imageProvider = imageProvider;
		this.maximumNumberPhotos = maximumNumberPhotos;
		this.dialogDeletePhotoTitle = dialogDeletePhotoTitle;
		this.dialogDeletePhotoMessage = dialogDeletePhotoMessage;
		this.dialogDeletePhotoPositiveButton = dialogDeletePhotoPositiveButton;
		this.dialogDeletePhotoNegativeButton = dialogDeletePhotoNegativeButton;
		this.deletePhotoListener = deletePhotoListener;
		this.photoCapturedListener = photoCapturedListener;
		this.takePhotoListener = takePhotoListener;
		

		if (this.containerView == null) {
			throw new IllegalArgumentException("containerView must not be null");
		}
		// The view lookups are checked here, so a layout that lacks any of the ids fails at
		// construction instead of at first use.
		if (this.galleryGridView == null) {
			throw new IllegalArgumentException("galleryGridView must not be null");
		}
		if (this.galleryEmptyLinearLayout == null) {
			throw new IllegalArgumentException("galleryEmptyLinearLayout must not be null");
		}
		if (this.capturePhotoImageButton == null) {
			throw new IllegalArgumentException("capturePhotoImageButton must not be null");
		}
		if (this.imageProvider == null) {
			throw new IllegalArgumentException("imageProvider must not be null");
		}
		if (deletePhotoListener == null) {
			throw new IllegalArgumentException("deletePhotoListener must not be null");
		}
		// Without a custom listener the built-in camera intent is used, so takePhotoListener is
		// never null after construction.
		if (takePhotoListener == null) {
			this.takePhotoListener = new PhotoGallery.OnTakePhotoListener() {
				@Override
				public void onTakePhotoRequested(int id, StartIntentListener startIntentListener) {
					startBuiltInPhotoCapture();
				}
			};
		}
		
		this.galleryGridView.setExpanded(true);
		this.galleryGridView.setClickable(true);
		// The grid shows the empty layout whenever the adapter holds no items, including after
		// onRemoved or a hidden non-retaining clear.
		this.galleryGridView.setEmptyView(this.galleryEmptyLinearLayout);
		
		this.capturePhotoImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				// The count is read at click time, so deletions free up room. For example, with a
				// maximum of 5 and 5 photos, the click calls onGalleryFull(id, 5, 5) and no
				// capture starts.
				int numImages = galleryPhotoAdapter.getCount();
				if (numImages >= maximumNumberPhotos) {
					Log.d(getLogTAG(), String.format("Maximum number of photos reached (%d of %d). Can't take photo", numImages, maximumNumberPhotos));
					onCapturePhotoListener.onGalleryFull(id, numImages, maximumNumberPhotos);
					return;
				}

				// startIntentListener is read when the button is clicked, not when the view is
				// constructed.
				PhotoGallery.this.takePhotoListener.onTakePhotoRequested(id, startIntentListener);
				
			}
		});
			
			
		// The adapter is created last; the click handler, onRemoved and setVisibility all
		// dereference galleryPhotoAdapter.
		updateGalleryPhotoAdapter(galleryPhotoList);
		
	}

	/**
	 * Empties the adapter and notifies it, so the grid redraws with its empty view.
	 */
	@Override
	public void onRemoved() {
		Log.v(getLogTAG(), "Removing");
		this.galleryPhotoAdapter.clear();
		this.galleryPhotoAdapter.notifyDataSetChanged();
	}

	/**
	 * Describes one capture target. The uri is where the camera writes the image, while uuid and
	 * path are what the gallery keeps. The fields are read directly by onActivityResult.
	 */
	public static class ImageData {
		UUID uuid;
		Uri uri;
		String path;
		
		public ImageData(UUID uuid, Uri uri, String path) {
			super();
			this.uuid = uuid;
			this.uri = uri;
			this.path = path;
		}
		public UUID getUuid() {
			return uuid;
		}
		public Uri getUri() {
			return uri;
		}
		public String getPath() {
			return path;
		}
		
	}
	
	/**
	 * Returns true for every request and result code.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(getLogTAG(), String.format("Handling capture photo result %d", resultCode));

		// currentImageData is what startBuiltInPhotoCapture stored, taken once. A cancelled
		// capture, or one the built-in capture did not start, adds nothing.
		if (resultCode == Activity.RESULT_OK && currentImageData != null) {
			// The gallery entry keeps only the uuid and path; the uri is used only by the capture
			// intent.
			this.galleryPhotoAdapter.add(new GalleryPhoto(currentImageData.uuid, currentImageData.path));
			if (this.photoCapturedListener != null)
				this.photoCapturedListener.onPhotoCaptured(this.id, currentImageData);
			currentImageData = null;
		}

		return true;
	}
	
	@Override
	public void setVisibility(int visibility, boolean retainValue) {
		super.setVisibility(visibility, retainValue);
		// When the value is not retained, the gallery is emptied, as the other views clear theirs.
		if (!retainValue) {
			galleryPhotoAdapter.clear();
		}
	}
	
	/**
	 * The adapter is created only by updateGalleryPhotoAdapter, which only the constructor calls,
	 * so a reference taken from here stays current.
	 */
	public GalleryPhotoAdapter getGalleryPhotoAdapter() {

		return this.galleryPhotoAdapter;
	}
	
	/**
	 * Requires a non-null list. Because the Builder leaves photos null unless setPhotos is called,
	 * create() without setPhotos throws.
	 */
	private void updateGalleryPhotoAdapter(List<GalleryPhoto> photos) {
		if (photos == null) {
			throw new IllegalArgumentException("photos must not be null");
		}

		this.galleryPhotoAdapter = new GalleryPhotoAdapter(this.activity, this.galleryGridView.getId(), photos, new GalleryPhotoAdapter.OnGalleryPhotoSelectedCallback() {

			@Override
			public void imageSelected(final GalleryPhoto selected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(dialogDeletePhotoTitle);
				builder.setMessage(dialogDeletePhotoMessage);
				builder.setPositiveButton(dialogDeletePhotoPositiveButton, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The UUID is read before removal so the listener can be told which photo
						// went, after the adapter has already dropped it.
						UUID uuid = selected.getUUID();
						galleryPhotoAdapter.remove(selected);
						deletePhotoListener.onPhotoDeleted(id, uuid);
					}
				});
				// A null listener means the negative button simply dismisses the dialog and keeps
				// the photo.
				builder.setNegativeButton(dialogDeletePhotoNegativeButton, null);
				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});
		
		this.galleryGridView.setAdapter(this.galleryPhotoAdapter);
	}
	
	/**
	 * When no startIntentListener is set, the method returns before asking for a temp image, so
	 * currentImageData is left unchanged.
	 */
	private void startBuiltInPhotoCapture() {
		Log.v(getLogTAG(), "Creating photo capture intent");

		if (this.startIntentListener == null) {
			Log.w(getLogTAG(), "startIntentListener null, unable to issue intent");
			return;
		}

		// Each call replaces any capture that is still pending.
		currentImageData = imageProvider.getTempImage();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this uri. The result intent's data
		// is not read; the stored ImageData is used instead.
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentImageData.uri);

		// The host starts the intent and must route the result back to onActivityResult for the
		// photo to be added.
		this.startIntentListener.onIntentCreated(this.id, captureIntent);
		
	}

	/**
	 * Collects constructor arguments fluently. Zero resource ids and empty dialog texts are
	 * replaced with defaults in create. The image provider, delete listener and photo list have no
	 * defaults and are required by the constructor.
	 */
	public static class Builder extends ViewBuilder<PhotoGallery> {

		private String titleText;
		private int titleTextView;
		private int galleryGridView;
		private int galleryEmptyLinearLayout;
		private int capturePhotoImageButton;
		private ImageProvider imageProvider;
		private List<GalleryPhoto> photos;
		/**
		 * The default means the gallery-full check never triggers unless a limit is set.
		 */
		private int maximumNumberPhotos = Integer.MAX_VALUE;
		private String dialogDeletePhotoTitle;
		private String dialogDeletePhotoMessage;
		private String dialogDeletePhotoPositiveButton;
		private String dialogDeletePhotoNegativeButton;
		
		private OnCapturePhotoListener onCapturePhotoListener;
		private OnPhotoDeleteListener deletePhotoListener;
		private OnPhotoCapturedListener photoCapturedListener;
		private OnTakePhotoListener takePhotoListener;
		
		public Builder(Activity activity, int id, View containerView) {
			super(activity, id, containerView);
		}

		public Builder setTitleText(String titleText) {
			this.titleText = titleText;
			return this;
		}
		
		public Builder setTitleTextView(int titleTextView) {
			this.titleTextView = titleTextView;
			return this;
		}
	
		public Builder setGalleryGridView(int galleryGridView) {
			this.galleryGridView = galleryGridView;
			return this;
		}
		public Builder setGalleryEmptyLinearLayout(int galleryEmptyLinearLayout) {
			this.galleryEmptyLinearLayout = galleryEmptyLinearLayout;
			return this;
		}
		public Builder setCapturePhotoImageButton(int capturePhotoImageButton) {
			this.capturePhotoImageButton = capturePhotoImageButton;
			return this;
		}
		/**
		 * Writes the same field as setTitleText, so the last call of either one wins.
		 */
		public Builder setTitle(String title) {
			this.titleText = title;
			return this;
		}
		public Builder setDialogDeletePhotoTitle(String dialogDeletePhotoTitle) {
			this.dialogDeletePhotoTitle = dialogDeletePhotoTitle;
			return this;
		}
		public Builder setDialogDeletePhotoMessage(String dialogDeletePhotoMessage) {
			this.dialogDeletePhotoMessage = dialogDeletePhotoMessage;
			return this;
		}
		public Builder setDialogDeletePhotoPositiveButton(String dialogDeletePhotoPositiveButton) {
			this.dialogDeletePhotoPositiveButton = dialogDeletePhotoPositiveButton;
			return this;
		}
		public Builder setDialogDeletePhotoNegativeButton(String dialogDeletePhotoNegativeButton) {
			this.dialogDeletePhotoNegativeButton = dialogDeletePhotoNegativeButton;
			return this;
		}
		public Builder setImageProvider(ImageProvider imageProvider) {
			this.imageProvider = imageProvider;
			return this;
		}
		public Builder setPhotos(List<GalleryPhoto> photos) {
			this.photos = photos;
			return this;
		}
		public Builder setMaximumNumberPhotos(int maximumNumberPhotos) {
			this.maximumNumberPhotos = maximumNumberPhotos;
			return this;
		}
		public Builder setOnCapturePhotoListener(OnCapturePhotoListener onCapturePhotoListener) {
			this.onCapturePhotoListener = onCapturePhotoListener;
			return this;
		}
		public Builder setDeletePhotoListener(OnPhotoDeleteListener deletePhotoListener) {
			this.deletePhotoListener = deletePhotoListener;
			return this;
		}
		public Builder setPhotoCapturedListener(OnPhotoCapturedListener photoCapturedListener) {
			this.photoCapturedListener = photoCapturedListener;
			return this;
		}
		public Builder setTakePhotoListener(OnTakePhotoListener takePhotoListener) {
			this.takePhotoListener = takePhotoListener;
			return this;
		}
		
		/**
		 * Defaults are written back into the builder's own fields, so a second create() sees them
		 * as already set.
		 */
		@Override
		public PhotoGallery create() {
			
			// A zero id is treated as unset, because Android never assigns 0 as a resource id.
			if (titleTextView == 0) {
				titleTextView = R.id.title;
			}
			
			if (galleryGridView == 0) {
				galleryGridView = R.id.gallery;
			}
			
			if (galleryEmptyLinearLayout == 0) {
				galleryEmptyLinearLayout = R.id.gallery_empty;
			}

			if (capturePhotoImageButton == 0) {
				capturePhotoImageButton = R.id.capture_photo;
			}
			
			// TextUtils.isEmpty treats null and "" alike, so both get the default text.
			if (TextUtils.isEmpty(dialogDeletePhotoTitle)) {
				dialogDeletePhotoTitle = this.activity.getResources().getString(R.string.photogallery_dialog_delete_photo_title);
			}
			if (TextUtils.isEmpty(dialogDeletePhotoMessage)) {
				dialogDeletePhotoMessage = this.activity.getResources().getString(R.string.photogallery_dialog_delete_photo_message);
			}
			if (TextUtils.isEmpty(dialogDeletePhotoPositiveButton)) {
				dialogDeletePhotoPositiveButton = this.activity.getResources().getString(R.string.action_yes);
			}
			if (TextUtils.isEmpty(dialogDeletePhotoNegativeButton)) {
				dialogDeletePhotoNegativeButton = this.activity.getResources().getString(R.string.action_no);
			}

			return new PhotoGallery(
				this.activity, this.id,
				this.containerView,
				this.titleTextView,
				this.galleryGridView,
				this.galleryEmptyLinearLayout,
				this.capturePhotoImageButton,
				this.titleText,
				this.dialogDeletePhotoTitle,
				this.dialogDeletePhotoMessage,
				this.dialogDeletePhotoPositiveButton,
				this.dialogDeletePhotoNegativeButton,
				this.photos,
				this.maximumNumberPhotos,
				this.imageProvider,
				this.onCapturePhotoListener,
				this.deletePhotoListener,
				this.photoCapturedListener,
				this.takePhotoListener
			);

		}
	}
	
	/**
	 * Called once for each built-in capture. The returned ImageData and its uri are dereferenced
	 * immediately, so this must not return null.
	 */
	public interface ImageProvider {
		public ImageData getTempImage();
	}
	
	/**
	 * Fires only for built-in captures that returned RESULT_OK, after the photo has been added to
	 * the adapter.
	 */
	public interface OnPhotoCapturedListener {
		public void onPhotoCaptured(int id, ImageData imageData);
	}
	/**
	 * Fires after the photo has been removed from the adapter.
	 */
	public interface OnPhotoDeleteListener {
		public void onPhotoDeleted(int id, UUID imageUUID);
	}
	/**
	 * A custom implementation replaces the built-in capture. It is responsible for starting its
	 * own intent and for adding any photo to the gallery.
	 */
	public interface OnTakePhotoListener {
		public void onTakePhotoRequested(int id, StartIntentListener startIntentListener);
	}
	/**
	 * Fires instead of a capture when the count is at or above the maximum.
	 */
	public interface OnCapturePhotoListener {
		public void onGalleryFull(int id, int currentPhotoCount, int maximumNumberPhotos);
	}

}
