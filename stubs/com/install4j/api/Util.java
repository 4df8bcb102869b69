// Stand-in for the installer runtime's Util API, which no registry serves: only the two calls this
// library makes, printing to the console instead of the installer's dialogs and log.
package com.install4j.api;

public class Util
{
    public static void showMessage(String message)
    {
        System.out.println(message);
    }

    public static void logError(Object source, String message)
    {
        System.err.println(message);
    }
}
