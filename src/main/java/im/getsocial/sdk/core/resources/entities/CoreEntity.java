/*
 * Immutable base record for an entity shown in lists: a guid, a display name and an avatar URL.
 * All three are fixed at construction and passed through without checks, so any of them may be
 * null.
 */
package im.getsocial.sdk.core.resources.entities;

public class CoreEntity {

    private final String guid;
    private final String displayName;
    private final String avatarUrl;

    public CoreEntity(String guid, String displayName, String avatarUrl) {
        this.guid = guid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
