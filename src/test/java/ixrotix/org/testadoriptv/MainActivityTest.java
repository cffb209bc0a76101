package ixrotix.org.testadoriptv;

import static ixrotix.org.testadoriptv.IniciarApp.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs MainActivity against a local HTTP server whose replies come from the respostas map, which
 * each test fills before acting. One test loads an M3U list and expects the activity to restart
 * with the parsed rows. Another expects a missing or unrecognized list to bring a toast and leave
 * both the activity and the saved lista.txt untouched. The last writes lista.txt itself and checks
 * the status and row colour the channel test gives each URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Maps a request path to its body; a path absent from the map gets 404.
     */
    private final Map<String, String> respostas = new HashMap<>();
    private HttpServer servidor;
    private String base;

    @Before
    public void servir() throws Exception {
        // Port 0 picks a free port; base keeps the address so tests can build URLs to this server,
        // including URLs inside list bodies.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            String corpo = respostas.get(troca.getRequestURI().getPath());
            byte[] bytes = corpo == null ? new byte[0] : corpo.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of 0 means a chunked body, so an empty reply passes -1 to
            // send no body at all.
            troca.sendResponseHeaders(corpo == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            troca.getResponseBody().write(bytes);
            troca.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    /**
     * Returns the controller because a successful load recreates the activity, and
     * controller.get() then returns the new instance.
     */
    private ActivityController<MainActivity> carregar(String endereco) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().endereco.setText(endereco);
        controller.get().findViewById(R.id.carregar).performClick();
        return controller;
    }

    @Test
    public void carregaListaReiniciaEMostraOsCanais() throws Exception {
        respostas.put("/j1.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"" + base + "/logo.png\" group-title=\"Notícias\",Canal Um\n" + base + "/j1/um\n"
                + "#EXTINF:-1 group-title=\"Filmes\",Canal Dois\n" + base + "/j1/dois\n"
                + "#EXTINF:-1,Canal Três\n" + base + "/j1/tres\n");
        ActivityController<MainActivity> controller = carregar(base + "/j1.m3u");
        MainActivity inicial = controller.get();
        // A different instance shows that recreate ran after the list was formatted.
        esperar(() -> controller.get() != inicial);

        // The first instance shows the count taken from the three #EXTINF markers before
        // formatting.
        assertEquals("Formatando 3 itens…", inicial.carregando_texto.getText().toString());
        ListView lista = controller.get().findViewById(R.id.lista);
        assertEquals(3, lista.getAdapter().getCount());
        String[][] esperado = {
                {base + "/logo.png", "Canal Um", "Notícias", base + "/j1/um"},
                {"http://127.0.0.1/", "Canal Dois", "Filmes", base + "/j1/dois"},
                {"http://127.0.0.1/", "Canal Três", "Sem categoria", base + "/j1/tres"}};
        for (int i = 0; i < 3; i++) {
            RowData linha = (RowData) lista.getAdapter().getItem(i);
            assertEquals(esperado[i][0], linha.getLogoImage());
            assertEquals(esperado[i][1], linha.getTitulo());
            assertEquals(esperado[i][2], linha.getCategoria());
            assertEquals(esperado[i][3], linha.getUrl());
        }
    }

    @Test
    public void listaInacessivelOuNaoReconhecidaAvisaEMantemListaSalva() throws Exception {
        respostas.put("/j4.txt", "texto sem formato de lista\nhttp://x/y\n");
        // The first address is not in respostas, so the server sends 404 and the download's null
        // is handled as empty text. The second address is served but has no list markers.
        for (String endereco : new String[] {base + "/j4-falta.m3u", base + "/j4.txt"}) {
            // Cleared for each address so the toast from the first pass cannot end the second
            // wait.
            ShadowToast.reset();
            ActivityController<MainActivity> controller = carregar(endereco);
            MainActivity inicial = controller.get();
            // The saved record is written after the click; the asserts below expect it unchanged,
            // because a rejected list must not replace lista.txt.
            try (FileOutputStream salvo = inicial.openFileOutput("lista.txt", 0)) {
                salvo.write("a[|]b[|]c[|]d[|||]".getBytes(StandardCharsets.UTF_8));
            }
            esperar(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals("Lista IPTV vazia ou não reconhecida", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, inicial.carregando_barra.getVisibility());
            assertEquals(View.GONE, inicial.carregando_texto.getVisibility());
            // The same instance means no recreate happened.
            assertSame(inicial, controller.get());
            try (FileInputStream salvo = inicial.openFileInput("lista.txt")) {
                assertEquals("a[|]b[|]c[|]d[|||]", new String(salvo.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void testaOsCanaisEColoreOStatus() throws Exception {
        respostas.put("/j3/online", "stream");
        int fechada;
        // Opening and closing a ServerSocket leaves a port with nothing listening, so connecting
        // to it fails and that row should get 0.
        try (ServerSocket porta = new ServerSocket(0)) {
            fechada = porta.getLocalPort();
        }
        // This first activity only provides a Context for writing lista.txt. The second reads the
        // file in onCreate and, because it is not empty, starts the channel test.
        MainActivity inicial = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (FileOutputStream salvo = inicial.openFileOutput("lista.txt", 0)) {
            salvo.write(("l[|]On[|]c[|]" + base + "/j3/online[|||]l[|]Duv[|]c[|]" + base + "/j3/falta[|||]"
                    + "l[|]Off[|]c[|]http://127.0.0.1:" + fechada + "/j3[|||]").getBytes(StandardCharsets.UTF_8));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A hidden bar means TestarCanais.onPostExecute ran after all three rows were tested.
        esperar(() -> activity.carregando_barra.getVisibility() == View.GONE);

        assertEquals(View.GONE, activity.carregando_status.getVisibility());
        // The status label is hidden but keeps the text of the last row tested, the closed port.
        assertEquals("OFFLINE", activity.carregando_status.getText().toString());
        // A 200 from /j3/online gives 1, a 404 for the unmapped /j3/falta gives 2, and the closed
        // port gives 0. cores holds, by the same index, the background expected for each status.
        String[] status = {"1", "2", "0"};
        int[] cores = {0xff00C851, 0xffffbb33, 0xffff4444};
        ListView lista = activity.findViewById(R.id.lista);
        for (int i = 0; i < 3; i++) {
            assertEquals(status[i], activity.lista_dados.get(i).getStatus());
            // getView with a null convertView builds a fresh row from the status set above.
            View linha = lista.getAdapter().getView(i, null, lista);
            assertEquals(cores[i], ((ColorDrawable) linha.getBackground()).getColor());
        }
    }
}
