/*
 * Runs the MIDlet lifecycle by forwarding start, pause and destroy calls to a single GameScreen
 * canvas that is built lazily.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BioShockMIDlet extends MIDlet {

    private BaseCanvas screen;

    public void startApp() {
        // The screen is created and made current only on the first start; later starts reuse the
        // same instance.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            // La pantalla ya existe: avisarle de que vuelve a mostrarse
            screen.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        screen.setState(3);
    }

    public void pauseApp() {
        screen.hideNotify();
    }
}
