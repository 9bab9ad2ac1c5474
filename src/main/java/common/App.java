/*
 * Hosts one web page in a JavaScript-enabled web view, with buttons to reload it, share its
 * current title and address, return to the start address and place a phone call. onCreate wires
 * everything up: it installs a crash logger, loads the font and layout, shows a splash for three
 * seconds, and starts a background thread that posts a connectivity check to the UI thread once a
 * second. The splash view's tag is the state shared between that timer and the check. While the
 * tag is set the check does nothing; after that, the splash and a connection-lost label are shown
 * when no network is available and hidden otherwise.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.webapp.Koomlex.R;

import im.delight.android.webview.AdvancedWebView;

import java.util.Locale;

public class App extends Activity
{
    AppModel Model;

    RelativeLayout splashCtrl;
    AdvancedWebView webView;
    TextView tv_connectionLost;
    FrameLayout fl_refresh, fl_share;
    RelativeLayout rl_home;

    /**
     * Loaded at startup and again by the home button, so both return to this same address.
     */
    private static final String WEB_URL = "https://www.sample-store.example/";

    // The handler in place before the app's own, kept once so that a recreated activity does not chain to its old one
    private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Model = new AppModel(getApplicationContext());
        // Sets the process-wide default locale, so later locale-dependent formatting uses English
        // whatever the device setting.
        Locale.setDefault(Locale.ENGLISH);
        // Any exception that escapes any thread is written to ExceptionsLog with the thread name,
        // or an empty name if the thread is null, and then handed on to the default handler.
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable tr)
            {
                AppModel.WriteLog("ExceptionsLog",thread != null ? thread.getName() : "",AppModel.getStackTrace(tr));
                if (DEFAULT_HANDLER != null)
                    DEFAULT_HANDLER.uncaughtException(thread, tr);
            }
        });

        // Kept in a static field so it can be read without a reference to this activity; it stays
        // null until onCreate has run.
        FONT_REGULAR = Typeface.createFromAsset(getAssets(),"Proxima.ttf");

        setContentView(R.layout.main);

        tv_connectionLost = findViewById(R.id.tv_connectionLost);
        splashCtrl = findViewById(R.id.splashCtrl);
        // While the splash is tagged, the connectivity check leaves it alone
        splashCtrl.setTag("wait");

        rl_home = findViewById(R.id.rl_home);
        fl_refresh = findViewById(R.id.fl_refresh);
        fl_share = findViewById(R.id.fl_share);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(WEB_URL);

        fl_refresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Reloads whatever page is current, not the start address; an exception is
                    // logged through ApplicationError instead of reaching the crash handler.
                    webView.reload();
                }
                catch (Exception error)
                {
                    AppModel.ApplicationError(error,"App::iv_refresh");
                }
            }
        });

        fl_share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                try
                {
                    Share();
                }
                catch (Exception error)
                {
                    AppModel.ApplicationError(error,"App::fl_share");
                }
            }
        });

        rl_home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                try
                {
                    webView.loadUrl(WEB_URL);
                }
                catch (Exception error)
                {
                    AppModel.ApplicationError(error,"App::iv_home");
                }
            }
        });

        findViewById(R.id.fl_call).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_CALL dials at once rather than opening the dialer; if the system
                    // refuses, for example without the call permission, the exception is caught
                    // and logged.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0123456789"));
                    startActivity(callIntent);
                }
                catch (Exception error)
                {
                    AppModel.ApplicationError(error,"App::fl_email");
                }
            }
        });


        // The handler is created on the main thread, so this runnable runs there 3000 ms later;
        // clearing the tag is what lets OnEverySecond start controlling the splash.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            splashCtrl.setTag(null);
            splashCtrl.setVisibility(View.GONE);
            }
        }, 3000);

        // This thread runs until the activity is destroyed. An interrupt is only
        // printed, and the loop carries on.
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                // The check comes before each call, so the thread ends within about a second of
                // the activity being destroyed.
                while (!isDestroyed())
                {
                    OnEverySecond();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static Typeface FONT_REGULAR;

    /**
     * Subject and body are read from the web view at the moment of the tap, so the page currently
     * in view is what gets shared; the chooser lets the user pick the target app.
     */
    private void Share()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        startActivity(Intent.createChooser(shareIntent, "Share URL via"));
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the web view's history first; only when there is nothing to go back
        // to does the activity handle it, which normally closes it.
        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void OnEverySecond()
    {
        // OnEverySecond is called from the background thread, so the view changes are posted to
        // the UI thread, where views must be touched.
        App.this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Example: at 2 s the tag is still "wait" and nothing changes; at 5 s with no
                // network both the splash and the label are shown, and at 6 s with the network
                // back both are hidden again.
                if(splashCtrl.getTag() == null)
                {
                    if (AppModel.Object.IsNetworkAvailable())
                    {
                        tv_connectionLost.setVisibility(View.GONE);
                        splashCtrl.setVisibility(View.GONE);
                    }
                    else
                    {
                        tv_connectionLost.setVisibility(View.VISIBLE);
                        splashCtrl.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

}
