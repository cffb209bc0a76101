/*
 * Checks that Apps_Amigos recovers from a failed list download. A local HTTP server answers the
 * first list request with 500, and rotearHttps sends every https request the activity makes to
 * that server. The test then expects a toast and a visible loading bar, no second request within
 * four seconds of main-looper time, then a second request, three rows with titles and loaded
 * icons, and a hidden bar. Tapping the first row should start a market details intent for that
 * row's package.
 */
package ixrotix.org.testadoriptv;

import static android.os.Looper.getMainLooper;
import static ixrotix.org.testadoriptv.IniciarApp.esperar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class Apps_AmigosTest {

    @Test
    public void tentaDeNovoMostraAppsEAbreALoja() throws Exception {
        // Counts only requests for the list, so icon downloads never change the retry checks
        // below.
        AtomicInteger pedidosDaLista = new AtomicInteger();
        byte[] icone = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/logo.png"));
        // Each line is package@title@icon URL; the blank line and the \r\n ending must still give
        // exactly three rows.
        byte[] lista = "p.um@Um@https://apps.example/app/um.png\n\np.dois@Dois@https://apps.example/app/dois.png\r\np.tres@Tres@https://apps.example/app/tres.png\n"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which reaches rotearHttps through the amigos
        // system property.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/app/", troca -> {
            boolean ehLista = troca.getRequestURI().getPath().equals("/app/apps-amigos.txt");
            byte[] corpo = ehLista ? lista : icone;
            // Only the first list request gets 500; later list requests and every other path under
            // /app/, the icons, get 200.
            int codigo = ehLista && pedidosDaLista.incrementAndGet() == 1 ? 500 : 200;
            troca.sendResponseHeaders(codigo, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        System.setProperty("amigos", String.valueOf(servidor.getAddress().getPort()));
        // rotearHttps reads the amigos property on each connection, so routing follows the port
        // set just above even though the handler factory can be set only once per JVM.
        IniciarApp.rotearHttps();
        try {
            Apps_Amigos activity = Robolectric.buildActivity(Apps_Amigos.class).setup().get();
            esperar(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("...", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.loadingBar.getVisibility());
            // Four seconds of main-looper time must pass with the single failed request and no
            // retry yet.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(1, pedidosDaLista.get());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

            ListView appListView = activity.appListView;
            // Waits until all three rows are laid out and each row's icon has a drawable.
            esperar(() -> appListView.getChildCount() == 3 && IntStream.range(0, 3).allMatch(i ->
                    ((ImageView) appListView.getChildAt(i).findViewById(R.id.imagem)).getDrawable() != null));
            assertEquals(2, pedidosDaLista.get());
            assertEquals(View.GONE, activity.loadingBar.getVisibility());
            // A set is used because the test fixes no row order.
            Set<String> titulos = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                titulos.add(((TextView) appListView.getChildAt(i).findViewById(R.id.titulo)).getText().toString());
            }
            assertEquals(Set.of("Um", "Dois", "Tres"), titulos);

            View primeira = appListView.getChildAt(0);
            appListView.performItemClick(primeira, 0, 0);
            // The package is the first @-separated field of the tapped row's dados text, and the
            // intent must target that package.
            String pacote = ((TextView) primeira.findViewById(R.id.dados)).getText().toString().split("@")[0];
            Intent loja = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, loja.getAction());
            assertEquals("market://details?id=" + pacote, loja.getDataString());
        } finally {
            servidor.stop(0);
        }
    }
}
