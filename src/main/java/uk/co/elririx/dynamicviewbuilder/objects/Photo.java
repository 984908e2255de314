/*
 * Serializable holder for one photo: its UUID, date, a path and a full path, all set by the
 * constructor and changeable through setters. GalleryPhoto reads the UUID and full path from it.
 */
package uk.co.elririx.dynamicviewbuilder.objects;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Stores fundamental details of a single photo.
 */
public class Photo implements Serializable
{
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 4014835879434128526L;

    /**
     * Returns uuid.
     */
    public UUID getUUID()
    {
        return uuid;
    }

    /**
     * Sets uuid.
     */
    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public Date getPhotoDate()
    {
        return photoDate;
    }

    public void setPhotoDate(Date photoDate)
    {
        this.photoDate = photoDate;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Plain fields with no checks, so any of them may be null.
     */
    private UUID uuid;
    private Date photoDate;
    private String path;
    private String fullPath;

    public String getFullPath()
    {
        return fullPath;
    }

    public void setFullPath(String fullPath)
    {
        this.fullPath = fullPath;
    }

    /**
     * Creates a new Photo object.
     */
    public Photo(UUID uuid, Date photoDate, String path, String fullPath)
    {
        this.uuid = uuid;
        this.photoDate = photoDate;
        this.path = path;
        this.fullPath = fullPath;
    }
}
