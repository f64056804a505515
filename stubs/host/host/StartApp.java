/*
 * The start command's host run (not a test): starts the stub server, points the app at it,
 * starts the app from its launcher under Robolectric and plays the steps given in -Dsteps,
 * separated by '|': "tap:<text, content description or id:name>", "back",
 * "type:<text or id:name>=<text>", "mic:<sound file>". After the start and after each step it
 * prints the page name and the visible texts and saves target/screens/NN.png.
 */
package host;

import android.app.Activity;

import com.nordetor.mjxxyytbx.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(new File(System.getProperty("stub.data", "stubs/server/data")), 0);
        try {
            AppHost.prepare(server.baseUrl(), Integer.getInteger("book", 0));
            Activity front = AppHost.launch();
            AppHost.settle();
            show(front, 0, "start");
            String steps = System.getProperty("steps", "");
            int n = 0;
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
                if (step.startsWith("tap:")) {
                    AppHost.tap(step.substring(4));
                } else if (step.equals("back")) {
                    AppHost.back(front);
                } else if (step.startsWith("type:")) {
                    String[] kv = step.substring(5).split("=", 2);
                    AppHost.type(kv[0], kv[1]);
                } else if (step.startsWith("mic:")) {
                    AppHost.microphone(new File(step.substring(4)));
                } else {
                    throw new IllegalArgumentException("unknown step: " + step);
                }
                front = AppHost.follow(front);
                show(front, ++n, step);
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity front, int n, String step) throws Exception {
        String page = front instanceof MainActivity && ((MainActivity) front).currentFragment != null
                ? ((MainActivity) front).currentFragment.pageName : front.getClass().getSimpleName();
        File png = new File(String.format("target/screens/%02d.png", n));
        AppHost.snapshot(png);
        System.out.println("== " + step + " -> page: " + page);
        for (String text : AppHost.texts()) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        for (String text : AppHost.toasts()) {
            System.out.println("   [toast] " + text.replace('\n', ' '));
        }
        System.out.println("   [screen: " + png.getPath() + "]");
    }
}
