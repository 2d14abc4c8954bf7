package com.bradavo.apps;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * <p> Base class for all Bradavo GUI applications. This class provides
 * a few common features such as a mechanism to handle unhandled exceptions
 * and to terminate the application.
 *
 * <p> There are a few interfaces this class provides and implements to
 * effectively manage an application.
 *
*/
public class AppBase extends JFrame implements Terminator, ExceptionHandler {
    /**
     * Counts the AppBase instances that are still open in this JVM. terminate() lowers it and
     * exits the process only when it reaches zero, so several applications can share one JVM.
     */
    private static int noApps = 0;

    public AppBase(String name) {
        super(name); 
        // Each constructed application adds one here. It must be matched by exactly one
        // terminate() call. Otherwise the process never exits, or exits while other windows are
        // still open.
        ++noApps;
        term = this;

        // Closing the window hides and disposes it before termination. The window disappears even
        // when the Terminator in use does not end the process.
        addWindowListener( new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
                // The term field is read when the window closes. A Terminator installed later
                // through setTerminator() is therefore the one that gets called.
                term.terminate(0, "window closed by user");
            }
        });
    }

    public AppBase() {
        this("Bradavo Application");
    }

    /**
     * <p> The method that has to be invoked by an application to bring up
     * the GUI. The coordinates are the preferred location of the main window
     * of the application and is what is passed to setLocation() method of
     * the <code>Frame</code> class.
    */
    public void runApplication(int xpos, int ypos) {
        setLocation(xpos, ypos);
        setVisible(true);
    }

    /**
     * <p> Writes an output message to the standard output with the prefix
     * shown as the name of this (derived) class. </p>
     * 
     * @param msg The message text string to appear on the standard output.
     */
    public void output(String msg) {
        // Strips the package from the class name. For example, "com.bradavo.apps.Downloader"
        // prints as "Downloader: msg". A class with no package has no dot, so its name is kept
        // whole.
        String appName = this.getClass().getName();
        int pos = appName.lastIndexOf(".");
        if(pos >= 0) {
            appName = appName.substring(pos+1);
        }
        System.out.println(appName + ": " + msg);
    }


    ////////////////////////////////////
    // ExceptionHandler implementation
    //
    ExceptionHandler excpt = this;

    /**
     * <p> Applications dervied from this class should call this method to
     * set the <code>ExceptionHandler</code> object to which all the
     * exceptions not handled explicitly by the application should be posted
     * to. </p>
     *
     * @param excpt the <code>ExceptionHandler</code> object that will be
     * provided for all unhandled exceptions.
     */
    public void setExceptionHandler(ExceptionHandler excpt) {
        this.excpt = excpt;
    }

    /**
     * <p> To be used by derived applications to post any exception (or error)
     * that is not handled properly within the class (or thread or task within
     * the class).</p>
     * 
     * @param exp the <code>Exception</code> object that needs to be handled.
     */
    public void handleException(Exception exp) {
        exp.printStackTrace();
        terminate(-1, "Crashed: " + exp.getMessage());
    }


    ////////////////////////////////
    // Termination implementation
    //
    Terminator term = this;

    /**
     * <p> Allows parents or users of this class to set the Terminator object
     * that will differ from this object. </p>
     *
     * @param term the <code>Terminator</code> object that will be used to
     * terminate the application.
     */
    public void setTerminator(Terminator term) {
        this.term = term;
    }

    public void terminate(int exitValue, String path) {
        --noApps;

        if (false) {
            System.out.println("remaining number of apps = " + noApps);

        ThreadGroup thgroup = Thread.currentThread().getThreadGroup();
        int nthreads = thgroup.activeCount();
        Thread[] threads = new Thread[nthreads];
        thgroup.enumerate(threads);

        System.out.println("number of apps = " + noApps);
        System.out.println("number of threads: " + nthreads);
        for(int i = 0; i < nthreads; ++i)
            System.out.println("thread: " + threads[i].getName() +
                       " alive: " + threads[i].isAlive() + " daemon: " +
                               threads[i].isDaemon());
        }

        // The process exits, with the exit value, only once the last open application has terminated.
        if(noApps == 0) { 
            System.exit(exitValue);
        }
    }
}
