/*
 * Sends a status message to the static HubControl if one is set, otherwise to standard output, but
 * only while verbose is on, which starts off.
 */
package com.bradavo.hub;

/**
 * class to output information to 
 * the Hub's user
 */
class HubOut
{
    public static HubControl ctrl = null;
    public static boolean verbose = false;
    public static void output(String message)
    {
        if(verbose)
        {
            if(ctrl == null)
                System.out.println(message);
            else
                ctrl.status(message);
        }
    }
    public static void setVerbose(boolean on)
    {
        verbose = on;
    }
}
