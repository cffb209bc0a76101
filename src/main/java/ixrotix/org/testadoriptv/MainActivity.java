package ixrotix.org.testadoriptv;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    ProgressBar carregando_barra;
    TextView carregando_texto;
    TextView carregando_titulo;
    TextView carregando_status;
    EditText endereco;

    // Estado usado pelo FormatandoItems enquanto formata a lista
    int conta_items_total;
    int lista_reconhecida;
    int existe_titulo;
    int existe_categoria;
    int conta_semcategoria;
    String item_logoimage_final;
    String item_logo_final;
    String item_titulo_final;
    String item_categoria_final;
    String item_url_final;

    List<RowData> lista_dados = new ArrayList<>();
    MyAdapter adapter;

    /**
     * Blocking network call, so it must run off the main thread. Only a 200 counts; anything else
     * returns null.
     */
    private String baixarTexto(String endereco) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endereco).openConnection();// Abre uma conexão com o site
            connection.setReadTimeout(15000);//Define tempo limite de leitura
            connection.setConnectTimeout(15000);//Define tempo limite de conexão
            connection.setRequestMethod("GET");//Define tipo de requisição
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {// Recebeu permissão de acesso?
                return lerTexto(new BufferedReader(new InputStreamReader(connection.getInputStream())));
            }
        }
        catch (Exception ignored) {}
        return null;
    }

    private static String lerTexto(BufferedReader br) throws IOException {
        String line; StringBuilder input = new StringBuilder();//Lê o arquivo até a última linha
        while ((line = br.readLine()) != null) {input.append(line);input.append("\n");}br.close();//Fecha o Reader
        return input.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//Chama o OnCreate do pai
        setContentView(R.layout.activity_main);//Carrega a View
        carregando_barra = findViewById(R.id.carregando_barra);
        carregando_texto = findViewById(R.id.carregando_texto);
        carregando_titulo = findViewById(R.id.carregando_titulo);
        carregando_status = findViewById(R.id.carregando_status);
        endereco = findViewById(R.id.endereco);
        findViewById(R.id.carregar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaixarLista().execute(endereco.getText().toString().trim());//Baixa a lista digitada
            }
        });
        // Cada registro salvo é logo[|]titulo[|]categoria[|]url[|||]
        try {
            for (String registro : lerTexto(new BufferedReader(new InputStreamReader(openFileInput("lista.txt")))).trim().split("\\[\\|\\|\\|\\]")) {
                String[] campos = registro.split("\\[\\|\\]");
                if (campos.length < 4) continue;
                RowData linha = new RowData();
                linha.setLogoImage(campos[0]);
                linha.setLogo(campos[0]);
                linha.setTitulo(campos[1]);
                linha.setCategoria(campos[2]);
                linha.setUrl(campos[3]);
                lista_dados.add(linha);
            }
        }
        catch (Exception e) {e.printStackTrace();}// Ainda não há lista salva
        adapter = new MyAdapter(lista_dados, this);
        ((ListView) findViewById(R.id.lista)).setAdapter(adapter);
        if (!lista_dados.isEmpty()) new TestarCanais().execute();//Testa os canais mostrados
    }

    void ReiniciarApp() {
        recreate();// Reabre a tela, que carrega a nova lista.txt
    }

    @SuppressLint("StaticFieldLeak")
    private class BaixarLista extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... enderecos) {
            return baixarTexto(enderecos[0]);
        }

        @Override
        protected void onPostExecute(String texto) {
            // Um download que falhou segue vazio: o FormatandoItems avisa que a lista não serve
            if (texto == null) texto = "";
            conta_items_total = texto.split("(?i)#extinf|<track>|<media", -1).length - 1;
            new FormatandoItems(MainActivity.this, texto, new StringBuilder()).execute();
        }
    }

    /**
     * Tests each row's URL in turn: 200 is "1" (online), any other answer "2" (doubtful), no
     * connection "0" (offline).
     */
    @SuppressLint("StaticFieldLeak")
    private class TestarCanais extends AsyncTask<Void, Object, Void> {
        @Override
        protected void onPreExecute() {
            carregando_barra.setVisibility(View.VISIBLE);
            carregando_titulo.setVisibility(View.VISIBLE);
            carregando_status.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... nada) {
            for (RowData linha : lista_dados) {
                String status;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(linha.getUrl()).openConnection();
                    connection.setReadTimeout(15000);//Define tempo limite de leitura
                    connection.setConnectTimeout(15000);//Define tempo limite de conexão
                    status = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? "1" : "2";
                    connection.disconnect();
                }
                catch (Exception e) {status = "0";}
                publishProgress(linha, status);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... progresso) {
            RowData linha = (RowData) progresso[0];
            String status = (String) progresso[1];
            linha.setStatus(status);
            carregando_titulo.setText(linha.getTitulo());
            carregando_status.setText(status.equals("1") ? "ONLINE" : status.equals("2") ? "DUVIDOSO" : "OFFLINE");
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void nada) {
            carregando_barra.setVisibility(View.GONE);
            carregando_titulo.setVisibility(View.GONE);
            carregando_status.setVisibility(View.GONE);
        }
    }
}
