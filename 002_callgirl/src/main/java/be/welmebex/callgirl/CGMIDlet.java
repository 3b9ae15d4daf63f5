package be.welmebex.callgirl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * CallGirl
 *
 */
public class CGMIDlet extends MIDlet
{

    // The only instance of the MIDlet, accessible from the outside world
    public static CGMIDlet instance;
    // The Display instance: Here we change the screen to display focus
    private Display display = null;

    public CGMIDlet()
    {
        instance = this;
    }

    public void startApp() throws MIDletStateChangeException
    {
        // startApp runs again after every resume, so the Display is fetched only on the first
        // start.
        if (display == null)
        {
            display = Display.getDisplay(this);
        }
        setScreen(d.b().a());
    }

    public void pauseApp()
    {
        if (((Displayable)d.b()).isShown())
        {
            d.b().d();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        try
        {
            d.b().g();
        }
        catch (Throwable e)
        {

        }
    }

    /**
     * exits the application
     */
    public void exitApp()
    {
        try
        {
            display.setCurrent(null);
            // notifyDestroyed stops the platform from calling destroyApp itself, so cleanup is run
            // here first.
            destroyApp(false);
            notifyDestroyed();
        }
        catch (MIDletStateChangeException e)
        {

        }
    }

    public void setScreen(Displayable displayable)
    {
        // display stays null until startApp, so calling this earlier throws NullPointerException.
        display.setCurrent(displayable);
    }
}
