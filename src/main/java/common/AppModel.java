/*
 * Keeps the app Context for network checks and appends error reports to text files in the app's
 * files folder. The constructor stores itself in the static Object field, and the static logging
 * methods read the Context through it. An AppModel must therefore be constructed before WriteLog
 * or ApplicationError is called, or Object.context throws NullPointerException.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class AppModel
{
    public static AppModel Object;

    Context context;

    public AppModel(Context context)
    {
        this.context = context;
        Object = this;
    }

    public boolean IsNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline here.
        return info != null && info.isConnected();
    }

    /**
     * Appends the title and then the text to the log of that name, a file in the app's files folder.
     */
    public static void WriteLog(String log, String title, String text)
    {
        // The true argument opens the file for appending, so each call adds an entry. IOException
        // is only printed, never passed to the caller.
        try (FileWriter writer = new FileWriter(new File(Object.context.getFilesDir(), log), true))
        {
            writer.write(title + "\n" + text + "\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static String getStackTrace(Throwable tr)
    {
        StringWriter text = new StringWriter();
        tr.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static void ApplicationError(Exception error, String where)
    {
        // Each ExceptionsLog entry is the where label on one line, followed by the full stack
        // trace.
        WriteLog("ExceptionsLog", where, getStackTrace(error));
    }
}
