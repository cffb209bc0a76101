package ixrotix.org.testadoriptv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Apps_Amigos extends AppCompatActivity {

    List<String> apps = new ArrayList<>();
    ListView appListView;
    ArrayAdapter<String> adapter;
    String[] lines = {};
    ProgressBar loadingBar;

    /**
     * Blocking network call, so it must run off the main thread; AppListTask calls it from
     * doInBackground.
     */
    private String fetchAppList() {
        try {
            URL listUrl = new URL("https://apps.example/app/apps-amigos.txt");
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();// Abre uma conexão com o site
            connection.setReadTimeout(15000);//Define tempo limite de leitura
                connection.setConnectTimeout(15000);//Define tempo limite de conexão
                connection.setDefaultUseCaches(true);//Define cache como padrão
                connection.setUseCaches(true);//Define uso de cache
                connection.setRequestMethod("GET");//Define tipo de requisição
                connection.setRequestProperty("User-Agent","org.example.testadoriptv");//Define o application ID
                // Lets the request accept a cached copy up to 3600 seconds past its expiry when a
                // response cache is in use.
                connection.addRequestProperty("Cache-Control","max-stale=3600");//Adiciona propriedade Cache-Control
            // Only a 200 counts as success; any other code, or any exception, returns null, and
            // the caller then shows a toast and retries.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {// Recebeu permissão de acesso?
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line; StringBuilder input = new StringBuilder();//Lê o arquivo até a última linha
                while ((line = br.readLine()) != null) {input.append(line);input.append("\n");}br.close();//Fecha o Reader
                return input.toString();//Retorna o texto lido
            }
        }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * color is a colour resource id, not an ARGB value. On API below 21 nothing changes.
     */
    public void setBarColor(int color) {
        try {
            Window window = this.getWindow();//Pega a janela do app
            // essa flag permite alterar a cor das barras do sistema
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // define a cor da barra de status
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.setStatusBarColor(this.getResources().getColor(color));
            // define a cor da barra de navegação
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.setNavigationBarColor(this.getResources().getColor(color));
        }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onBackPressed() {
        try {finish();}
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//Chama o OnCreate do pai
        setContentView(R.layout.apps_amigos);//Carrega a View
        appListView = findViewById(R.id.apps_amigos);//Define a var para o ListView da tela principal
        loadingBar = findViewById(R.id.carregando);//Define a var para a ProgressBar
        try {
            // The task is started before the adapter exists. This is fine because onPostExecute
            // runs on the main thread and cannot run until onCreate has returned.
            AppListTask load_app_list = new AppListTask();//Inicializa uma task para baixar a lista de apps
            load_app_list.execute(new URL[] {});//Inicia a task 
        }
        catch (Exception e) {e.printStackTrace();}
        adapter = new ArrayAdapter<String>(this, R.layout.apps_amigos_lista, R.id.dados, apps) {
            // Aqui se alimentará a lista (ListView)
            @SuppressLint("SetTextI18n")
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                //Começa definindo uma LayoutInflater
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                //Cria uma View para representar cada item do ListView, carregada a partir do arquivo xml próprio
                if(convertView == null) {convertView = inflater.inflate(R.layout.apps_amigos_lista, parent, false);} View view;
                // Pré existente em getView(position, convertView, parent), usada para gerenciar melhorias de memória
                try {view = super.getView(position, convertView, parent);}
                catch (Exception e) {e.printStackTrace(); view = null;}// Obtém a view anteriormente criada
                TextView info;
                try {info = view.findViewById(R.id.dados);}// Recupera o TextView com os dados
                catch (Exception e) {e.printStackTrace(); info = null;}
                String[] data = new String[] {};
                // An entry has the form "pkg@Title@imgUrl", which splits to {"pkg", "Title",
                // "imgUrl"}: the store id, the title and the icon URL. With fewer fields, data[1]
                // or data[2] throws and is caught, leaving that part of the row unset.
                try {data = info.getText().toString().split("@");}// Divide os dados (separando por @)
                catch (Exception e) {e.printStackTrace();}
                TextView title;
                try {title = view.findViewById(R.id.titulo);}// Recupera o TextView para o título
                catch (Exception e) {e.printStackTrace(); title = null;}
                ImageView img;
                try {img = view.findViewById(R.id.imagem);}// Recupera a ImageView para a imagem
                catch (Exception e) {e.printStackTrace(); img = null;}
                // A recycled row still shows the previous entry's icon until the new download
                // finishes, so clear it first.
                try {img.setImageBitmap(null);}// Limpa a imagem carregada anteriormente
                catch (Exception e) {e.printStackTrace();}
                try {title.setText(data[1]);}// Define o título com o trecho obtido
                catch (Exception e) {e.printStackTrace();}
                try {ImageLoadTask image = new ImageLoadTask(img);// Inicializa a task para obter a imagem
                    img.setTag(image);// Only the row's latest task may paint it
                    image.execute(data[2]);}// Inicia a task para obter a imagem
                catch (Exception e) {e.printStackTrace();}
                return convertView;// Retorna a view
            }
        };
        // The list is empty here; AppListTask fills apps and sets the adapter again once the
        // download arrives.
        try {appListView.setAdapter(adapter);}//Define o adaptador (lista ainda vazia)
        catch (Exception e) {e.printStackTrace();}
        try {appListView.invalidateViews();}//Força a view a ser mostrada novamente
        catch (Exception e) {e.printStackTrace();}
        try {adapter.notifyDataSetChanged();}//Força a view a ser mostrada novamente
        catch (Exception e) {e.printStackTrace();}
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView info = view.findViewById(R.id.dados);// Recupera o TextView com os dados
                String[] data = new String[] {};
                // Reads the raw entry back from the row, so the id matches whatever getView bound,
                // even after the shuffle.
                try {data = info.getText().toString().split("@");}// Divide os dados (separando por @)
                catch (Exception e) {e.printStackTrace();}
                try {
                    // The Play Store scheme is tried first. If no app handles it, or data[0] is
                    // missing, the web page below is opened instead.
                    Intent i = new Intent(Intent.ACTION_VIEW);// Abre a app na playstore
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// Define a flag, para aberto como outra app
                    i.setData(Uri.parse("market://details?id=" + data[0]));// Carrega o link da app
                    startActivity(i);// Executa a intent
                }
                catch (Exception e) {
                    try {
                        Uri webpage = Uri.parse("https://play.google.com/store/apps/details?id=" + data[0]);// Abre o site, faz download de lá
                        Intent web = new Intent(Intent.ACTION_VIEW, webpage);// Cria a nova intent
                        startActivity(web);// Executa a intent
                    }
                    catch (Exception s) {s.printStackTrace();}
                    e.printStackTrace();
                }
            }
        });
        try { setBarColor(R.color.colorPrimary); }//Chama o método para definir as cores;
        catch (Exception e) {e.printStackTrace();}
    }

    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        ImageLoadTask(ImageView img) {
            imageView = img;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Expects exactly one URL, the third "@" field of an entry.
            String url = strings[0];
            Bitmap bmp;
            try {
                URL imageUrl = new URL(url);
                InputStream in = imageUrl.openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                // A null bitmap on failure leaves the row with no icon.
                bmp = null;
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                if (imageView.getTag() == this) imageView.setImageBitmap(bitmap);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AppListTask extends AsyncTask<URL, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();//Chama o preExecute do pai
        }

        @Override
        protected String doInBackground(URL... urls) {
            return fetchAppList();
        }

        @Override
        protected void onPostExecute(String s) {
            if(!TextUtils.isEmpty(s)) {
                try {lines = s.split("\n");}//Divide as linhas
                catch (Exception e) {e.printStackTrace();}
                // lines starts as an empty array, so if the split fails the loop simply adds
                // nothing.
                for(String line : lines) {//Lê todas as linhas
                    try {
                        // Strips the "\r" left by CRLF files, so "a@b@c\r" is stored as "a@b@c".
                        // Blank lines are skipped.
                        if(!line.replaceAll("(\\r|\\n)","").trim().isEmpty()) {// Certifica-se de não haver linhas em branco
                            try {apps.add(line.replaceAll("(\\r|\\n)","").trim());}// Adiciona a lista do app
                            catch (Exception e) {e.printStackTrace();}// Erro
                        }
                    }
                    catch (Exception e) {e.printStackTrace();}// Erro
                }
                // Shuffled on every load, so the order differs each time the screen opens.
                try{Collections.shuffle(apps);}//Embaralha a lista
                catch (Exception e) {e.printStackTrace();}//Erro
                // Setting the adapter again makes the list redraw with the entries just added.
                try{appListView.setAdapter(adapter);}//Define o adaptador ao ListView
                catch (Exception e) {e.printStackTrace();}//Erro
                try{loadingBar.setVisibility(View.GONE);}//Para de carregar
                catch (Exception e) {e.printStackTrace();}//Erro
            }
            else {  // Não conseguiu acesso ao servidor?
                try { Toast.makeText(getBaseContext(), "...", Toast.LENGTH_SHORT).show(); }
                catch (Resources.NotFoundException e) { e.printStackTrace(); }
                // On a null or empty response, retries every 5000 ms until the screen is closed.
                // The loading bar stays visible until a download succeeds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        try {
                            AppListTask load_app_list = new AppListTask();//Inicializa uma task para baixar a lista de apps
                            load_app_list.execute(new URL[] {});//Inicia a task
                        }
                        catch (Exception e) {e.printStackTrace();}
                    }
                },5000);
            }
        }
    }
}
