/*
 * Realm model for a duty entry kept on the device. Every field, coordinates and sync flag
 * included, is a String, read and written through plain accessors.
 */
package id.ac.telvario.simaster.app.modules.presensigps.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A duty attendance entry kept on the device while the server cannot be reached; sync "0" means
 * not yet sent. One entry is kept per user.
 */
public class PresensiGpsDinasRealm extends RealmObject {
    /**
     * Realm allows no two rows with the same username: inserting a duplicate fails, while an
     * update-style copy replaces the existing row.
     */
    @PrimaryKey
    private String username;
    /**
     * The text PresensiGpsDinasListAdapter shows as the row time.
     */
    private String presenceTime;
    private String latitude;
    private String longitude;
    private String metadata;
    private String status;
    /**
     * Held as text, so "0" is a string value, not a number.
     */
    private String sync;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPresenceTime() {
        return presenceTime;
    }

    public void setPresenceTime(String presenceTime) {
        this.presenceTime = presenceTime;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }
}
