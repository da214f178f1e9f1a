package jalrilin;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class JalriLinApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {

        // Resizing is turned off before the frame is shown, and the size from the resource map is
        // applied after show().
        JalriLinView view = new JalriLinView(this);
        view.getFrame().setResizable(false);
        show(view);



        // Both keys must exist in the resource map, since unboxing a missing Integer into an int
        // throws.
        ResourceMap resourceMap = view.getResourceMap();
        int width = resourceMap.getInteger("WindowSize.Normal.Width");
        int height = resourceMap.getInteger("WindowSize.Normal.Height");
        view.getFrame().setSize(width, height);

    }

    /**
     * Leaves the specified window as it is; no further configuration is done.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of JalriLinApp
     */
    public static JalriLinApp getApplication() {
        return Application.getInstance(JalriLinApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(JalriLinApp.class, args);
    }
}
