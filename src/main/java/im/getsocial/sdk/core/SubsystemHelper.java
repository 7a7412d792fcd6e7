/*
 * Guards SDK entry points: isInitialized returns true when the Session has a user and throws
 * IllegalStateException otherwise, so it never returns false.
 */
package im.getsocial.sdk.core;

public class SubsystemHelper {

    /**
     * @throws IllegalStateException until {@code GetSocial.init} has authenticated a user
     */
    public static boolean isInitialized() {
        if (!Session.getInstance().isUserInSession()) {
            throw new IllegalStateException("Not initialized: call GetSocial.getInstance().init first");
        }
        return true;
    }
}
