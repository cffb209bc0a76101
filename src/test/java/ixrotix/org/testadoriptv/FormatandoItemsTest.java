/*
 * Runs FormatandoItems.doInBackground directly on the test thread, with an activity built by
 * Robolectric, and compares the returned text. That text is a series of
 * logo[|]title[|]category[|]url records, each closed by [|||], here checked for XSPF, media and
 * M3U input.
 */
package ixrotix.org.testadoriptv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatandoItemsTest {

    /**
     * A fresh activity per call, so the MainActivity fields the formatter uses as state start
     * empty for each input.
     */
    private String formatar(String texto) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return new FormatandoItems(activity, texto, new StringBuilder()).doInBackground();
    }

    @Test
    public void semM3uUsaXspfEDepoisMedia() {
        // With no #EXTINF line, track tags match in any case. A track without a title takes its
        // URL as title, and one without a location is dropped. Rows get the default logo and the
        // category Lista XSPF.
        assertEquals("http://127.0.0.1/[|]Um[|]Lista XSPF[|]http://x/1[|||]"
                        + "http://127.0.0.1/[|]http://x/2[|]Lista XSPF[|]http://x/2[|||]",
                formatar("<playlist><trackList><track><title>Um</title><location>http://x/1</location></track>"
                        + "<TRACK><location>http://x/2</location></TRACK><track><title>Sem</title></track></trackList></playlist>"));
        // Media tags take their URL from src; the title attribute is not used, so the URL is also
        // the title.
        assertEquals("http://127.0.0.1/[|]http://x/3[|]Lista de mídia[|]http://x/3[|||]"
                        + "http://127.0.0.1/[|]http://x/4[|]Lista de mídia[|]http://x/4[|||]",
                formatar("<smil><media src=\"http://x/3\"/><MEDIA title=\"t\" src=\"http://x/4\"/></smil>"));
    }

    @Test
    public void regrasDoM3u() {
        // Title is the text after the comma, and tvg-logo becomes the logo. A non-blank
        // pltv-subgroup replaces group-title as category, and a blank one falls back to it. The
        // (ONLINE) and (DUVIDOSO) prefixes are removed, and a line with no comma uses the URL and
        // Sem categoria. The Gerado por, demo-link and #PLAYLISTV entries are left out, as is the
        // last entry, whose URL has no closing newline.
        assertEquals("http://127.0.0.1/[|]Sem Aspas[|]Sem categoria[|]http://x/a[|||]"
                        + "http://l/p.png[|]Sub[|]P[|]http://x/b[|||]"
                        + "http://127.0.0.1/[|]Canal[|]G[|]http://x/c[|||]"
                        + "http://127.0.0.1/[|]http://x/d[|]Sem categoria[|]http://x/d[|||]",
                formatar("#EXTM3U\n"
                        + "#EXTINF:-1,Sem Aspas\nhttp://x/a\n"
                        + "#extinf:-1 tvg-logo=\"http://l/p.png\" group-title=\"G\" pltv-subgroup=\"P\",(ONLINE) Sub\nhttp://x/b\n"
                        + "#EXTINF:-1 pltv-subgroup=\" \" group-title=\"G\",(DUVIDOSO) Canal\nhttp://x/c\n"
                        + "#EXTINF:-1 \nhttp://x/d\n"
                        + "#EXTINF:-1,Gerado por Testador IPTV\nhttp://x/e\n"
                        + "#EXTINF:-1,Demo\nhttps://shortlink.example/demo-video\n"
                        + "#EXTINF:-1,#PLAYLISTV: x\nhttp://x/f\n"
                        + "#EXTINF:-1,Sem URL\nhttp://x/g"));
    }
}
