package uk.co.elririx.cphelpers.objects;

import java.util.Locale;

/**
 * Three-part numeric version; missing parts count as 0.
 */
public class Version {

    /**
     * The major part.
     */
    private int m_major = 0;
    /**
     * The minor part.
     */
    private int m_minor = 0;
    /**
     * The revision part.
     */
    private int m_revision = 0;

    /**
     * Instantiates a new version.
     */
    public Version() {
        super();
    }

    /**
     * Instantiates a new version.
     *
     * @param p_sVersionString the dot-separated version string
     */
    public Version(String p_sVersionString) {
        super();
        // Null or empty leaves 0.0.0. "1.2" gives 1.2.0, parts past the third are ignored, and a
        // non-numeric part throws NumberFormatException.
        if (p_sVersionString != null && p_sVersionString.length() != 0) {
            String[] _sSplit = p_sVersionString.split("\\.");
            if (_sSplit.length > 0)
                m_major = Integer.parseInt(_sSplit[0]);
            if (_sSplit.length > 1)
                m_minor = Integer.parseInt(_sSplit[1]);
            if (_sSplit.length > 2)
                m_revision = Integer.parseInt(_sSplit[2]);
        }
    }

    /**
     * Gets the major.
     *
     * @return the major
     */
    public int getMajor() {
        return m_major;
    }

    /**
     * Gets the minor.
     *
     * @return the minor
     */
    public int getMinor() {
        return m_minor;
    }

    /**
     * Gets the revision.
     *
     * @return the revision
     */
    public int getRevision() {
        return m_revision;
    }

    @Override
    public String toString() {
        // Always three parts, so "1.2" prints as "1.2.0".
        return String.format(Locale.getDefault(), "%d.%d.%d", m_major, m_minor, m_revision);
    }

    /**
     * Compare.
     *
     * @param p_oVersion the other version
     * @return 1/0/-1 = higher/same/lower
     */
    public int compare(Version p_oVersion) {
        // Parts compare as numbers, most significant first, so 1.10.0 is above 1.9.0. A null
        // argument throws.
        if (getMajor() < p_oVersion.getMajor()) {
            return -1;
        } else if (getMajor() > p_oVersion.getMajor()) {
            return 1;
        } else if (getMinor() < p_oVersion.getMinor()) {
            return -1;
        } else if (getMinor() > p_oVersion.getMinor()) {
            return 1;
        } else if (getRevision() < p_oVersion.getRevision()) {
            return -1;
        } else if (getRevision() > p_oVersion.getRevision()) {
            return 1;
        } else {
            return 0;
        }
    }
}
