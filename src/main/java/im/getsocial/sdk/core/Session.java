/*
 * Keeps one Entity per type (APP and USER) in a concurrent map. Each set replaces the earlier
 * entity of the same type, and get returns null until one has been stored. GetSocial fills both
 * from each auth reply; chat code reads the USER entry for the current guid and user.
 */
package im.getsocial.sdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the server told at the last authentication: the app and the current user.
 */
public class Session {

    private static Session singleton = null;

    // Filled on the network thread, read on the main thread.
    private final Map<Entity.Type, Entity> entities = new ConcurrentHashMap<>();

    /**
     * Created lazily under the class lock.
     */
    public static synchronized Session getInstance() {
        if (singleton == null) {
            singleton = new Session();
        }
        return singleton;
    }

    public Entity get(Entity.Type type) {
        return entities.get(type);
    }

    public void set(Entity entity) {
        // Keyed by the entity's own type, so a second USER entity overwrites the first.
        entities.put(entity.type, entity);
    }

    public boolean isAppInSession() {
        return entities.containsKey(Entity.Type.APP);
    }

    public boolean isUserInSession() {
        return entities.containsKey(Entity.Type.USER);
    }

    public static class Entity {

        public enum Type {APP, USER}

        private final Type type;
        /**
         * The server id of the app key or of the user, depending on type.
         */
        private final String guid;
        private final Object resource;

        /**
         * @param resource an {@code AuthGame} for APP, an {@code InternalUser} for USER
         */
        public Entity(Type type, String guid, Object resource) {
            this.type = type;
            this.guid = guid;
            this.resource = resource;
        }

        public String getGuid() {
            return guid;
        }

        public Object getResource() {
            return resource;
        }
    }
}
