/*
 * Holds a photo's UUID and path for gallery display, with static converters from Photo. The
 * converters copy the Photo's full path, not its relative path, into the path field.
 */
package uk.co.elririx.dynamicviewbuilder.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A trimmed-down representation of a photo, used for gallery display.
 */

public class GalleryPhoto
{
    private UUID uuid;
    private String path;

    public UUID getUUID()
    {
        return uuid;
    }

    public void setUUID(UUID uuid)
    {
        this.uuid = uuid;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public GalleryPhoto(UUID galleryUUID, String path)
    {
        this.uuid = galleryUUID;
        this.path = path;
    }

    public static GalleryPhoto toGalleryPhoto(Photo photo)
    {
        if (photo == null)
        {
            return null;
        }

        return new GalleryPhoto(photo.getUUID(), photo.getFullPath());
    }

    /**
     * A null list gives null. A null element gives a null entry in the result, because
     * toGalleryPhoto maps null to null, so the result's size always matches the input's.
     */
    public static List<GalleryPhoto> toGalleryPhotos(List<Photo> photos)
    {
        if (photos == null)
        {
            return null;
        }

        List<GalleryPhoto> galleryPhotos = new ArrayList<GalleryPhoto>();

        for (Photo photo : photos)
        {
            galleryPhotos.add(toGalleryPhoto(photo));
        }

        return galleryPhotos;
    }

}
