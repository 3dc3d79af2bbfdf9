import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {

    @Test
    public void bootsToTheSoundPromptAndPaintsIt() throws Exception {
        GameCanvas canvas = GameHarness.boot();
        assertNotNull(canvas);
        assertEquals(0, GameScreen.state);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        GameHarness.paint();
    }
}
