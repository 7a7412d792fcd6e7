/*
 * Checks that chat reports itself disabled until the SDK is initialised and enabled afterwards.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

// Another graphics mode than the other tests gives this class its own sandbox, where the SDK starts uninitialised.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SetupTest extends AppTestBase {

    /**
     * Left empty so that the test decides when initialisation happens.
     */
    @Override
    public void initialise() {
    }

    @Test
    public void chatIsEnabledOnceInitialised() throws Exception {
        assertFalse(GetSocialChat.getInstance().isEnabled());

        // Runs the base class's real initialisation between the two checks.
        super.initialise();

        assertTrue(GetSocialChat.getInstance().isEnabled());
    }
}
