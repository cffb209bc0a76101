package ixrotix.org.testadoriptv;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, the Android host on this machine (not run by `mvn test`; see
 * the README). With -Dlista=ADDRESS it types the address on MainActivity, presses load, waits for
 * the restart and the channel test, and prints each row. With -Damigos=PORT it opens Apps_Amigos,
 * its https requests sent to 127.0.0.1:PORT, prints the titles shown, taps the first row and
 * prints the intent started.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    /** Runs the main looper until the condition holds, for at most 30 s. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 30000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("tempo esgotado");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Sends every https request to http://127.0.0.1 on the port in the system property amigos. */
    static void rotearHttps() {
        try {
            URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("amigos"), u.getFile()).openConnection();
                }
            });
        } catch (Error jaDefinida) {
            // set once per JVM
        }
    }

    @Test
    public void iniciar() throws Exception {
        if (System.getProperty("amigos") != null) {
            rotearHttps();
            Apps_Amigos amigos = Robolectric.buildActivity(Apps_Amigos.class).setup().get();
            ListView lista = amigos.appListView;
            esperar(() -> lista.getChildCount() > 0);
            for (int i = 0; i < lista.getChildCount(); i++) {
                System.out.println(((TextView) lista.getChildAt(i).findViewById(R.id.titulo)).getText());
            }
            lista.performItemClick(lista.getChildAt(0), 0, 0);
            Intent iniciada = shadowOf(amigos).getNextStartedActivity();
            System.out.println(iniciada.getAction() + " " + iniciada.getData());
            return;
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity inicial = controller.get();
        inicial.endereco.setText(System.getProperty("lista"));
        inicial.findViewById(R.id.carregar).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null
                || controller.get() != inicial && controller.get().carregando_barra.getVisibility() == View.GONE);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println(ShadowToast.getTextOfLatestToast());
        for (RowData linha : controller.get().lista_dados) {
            System.out.println(linha.getTitulo() + " | " + linha.getCategoria() + " | " + linha.getUrl() + " | status " + linha.getStatus());
        }
    }
}
