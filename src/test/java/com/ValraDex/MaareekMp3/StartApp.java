/*
 * Walks every launcher screen in the build against fake local data and reports what each one
 * shows. It first prepares media playback, storage and a local server for the status page, two
 * podcast feeds and their episode audio. Each screen is then built and set up, given time to
 * settle through AppServices, and passed to show, which prints the toolbar title, rows and footer
 * and saves a picture. visible collects the text, or id names, of the visible leaves under a view.
 */
package com.ValraDex.MaareekMp3;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does, under Robolectric, and shows what its screens show. Every
 * MAIN/LAUNCHER screen in the build is started and left to settle; its title, rows and visible
 * footer controls are printed and it is drawn to target/start-&lt;Screen&gt;.png. The addresses of
 * the shipped data (127.0.0.1:8089) are served here, and the device has a Music folder with one
 * song. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Every media source reports a duration of 180000 ms, so playback works without decoding
        // the audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // The song is the bytes of an asset, written under the name the Music folder listing will
        // show.
        Files.write(new File(music, "Evening Walk.mp3").toPath(), asset("Audio68785/track2.mp3"));
        // The server lives only within this try block, so every screen must be started and shown
        // before it closes.
        try (TestServer server = new TestServer(8089)) {
            server.serve("/7.html", "text/html", "<html><body>2,1,5,100,3,128,Local Radio - News</body></html>");
            for (String podcast : new String[] { "podcast28932", "podcast28933" }) {
                server.serve("/" + podcast + ".xml", "application/rss+xml", feed(podcast));
                for (int episode = 1; episode <= 2; episode++) {
                    // All four episode paths serve the same asset bytes; only the paths differ.
                    server.serve("/episodes/" + podcast + "-" + episode + ".mp3", "audio/mpeg",
                            asset("Podcast28932/episode1.mp3"));
                }
            }
            AppServices services = new AppServices();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The manifest is asked for its MAIN/LAUNCHER activities in this package, so new
            // launcher screens are covered without changes here.
            for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                String name = screen.activityInfo.name;
                Class<? extends Activity> type;
                try {
                    // A name from the manifest whose class is missing is reported and skipped
                    // rather than failing the run.
                    type = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + ": not in this build, skipped");
                    continue;
                }
                // The launch intent is a copy of the query intent with the class set, so each
                // screen sees the action and category a launcher would send.
                Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(app, name))
                        .setup().get();
                services.settle();
                show(activity);
            }
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** An RSS 2.0 feed with two episodes, their audio served under /episodes/. */
    private static String feed(String podcast) {
        StringBuilder items = new StringBuilder();
        // Items are appended from episode 2 down to 1, and the pubDate day follows the episode
        // number, so the newest episode comes first.
        for (int episode = 2; episode >= 1; episode--) {
            items.append("<item><title>Episode ").append(episode).append("</title><description>Episode ")
                    .append(episode).append(" of ").append(podcast).append(".</description><pubDate>Mon, 0")
                    .append(episode).append(" Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"http://127.0.0.1:8089")
                    .append("/episodes/").append(podcast).append('-').append(episode)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + podcast
                + "</title><link>http://127.0.0.1:8089/</link><description>The " + podcast + " feed.</description>"
                + items + "</channel></rss>";
    }

    /** Prints what the screen shows and draws it to target/start-&lt;Screen&gt;.png. */
    private void show(Activity activity) throws Exception {
        String screen = activity.getClass().getSimpleName();
        // Every launcher screen is expected to have a toolbar and a recycler view; a screen
        // without either ends the test with an exception.
        System.out.println(screen + ": \"" + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + "\"");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the recycler has laid out, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + String.join(" | ", visible(list.getChildAt(i), new ArrayList<>())));
        }
        View footer = activity.findViewById(R.id.music_controls);
        // The footer is optional; its line is printed only if it has at least one visible leaf.
        List<String> controls = footer == null ? new ArrayList<>() : visible(footer, new ArrayList<>());
        if (!controls.isEmpty()) {
            System.out.println("  footer: " + String.join(", ", controls));
        }
        View decor = activity.getWindow().getDecorView();
        // The picture takes the decor view's size after setup, so the saved picture matches the
        // laid-out window.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root when run
        // through Maven as the class comment shows.
        File png = new File("target", "start-" + screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png);
    }

    /** The visible leaves under view: a text view's text, another view's id name. */
    private List<String> visible(View view, List<String> found) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // A ViewGroup itself adds nothing, even when it has an id; only its leaves are reported.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visible(((ViewGroup) view).getChildAt(i), found);
            }
        } else if (view instanceof TextView) {
            // Empty text views are skipped, so blank labels do not show up as empty entries.
            if (((TextView) view).length() > 0) {
                found.add(((TextView) view).getText().toString());
            }
        } else if (view.getId() != View.NO_ID) {
            // A non-text leaf is reported by its id's entry name; a leaf with no id is left out.
            found.add(app.getResources().getResourceEntryName(view.getId()));
        }
        return found;
    }
}
