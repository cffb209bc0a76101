/*
 * Turns raw playlist text into one flat string of records in the background, then saves it and
 * restarts the app. Three formats are tried in order: `#EXTINF` entries, then `<track>` entries,
 * then `<media` tags. Only the first one that splits the text into more than one piece is used,
 * which `lista_reconhecida` tracks. Each kept entry is appended as
 * `logo[|]title[|]category[|]url[|||]`. Per-entry values are staged in fields of `MainActivity`,
 * so the activity and this task share that state while it runs.
 */
package ixrotix.org.testadoriptv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("StaticFieldLeak")
class FormatandoItems extends AsyncTask<URL, Void, String> {

    /**
     * Holds the loading views shown and hidden here, plus every per-entry scratch field. The
     * background thread writes those fields, so the activity sees them change while the task runs.
     */
    private final MainActivity mainActivity;

    private final String texto;
    /**
     * Builder supplied by the caller that records are appended to. `doInBackground` returns its
     * whole content, so anything already in it ends up at the front of the result.
     */
    private final StringBuilder textofinal;

    FormatandoItems(MainActivity mainActivity, String texto, StringBuilder textofinal) {

        this.mainActivity = mainActivity;
        this.texto = texto;
        this.textofinal = textofinal;
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onPreExecute() {
        mainActivity.carregando_barra.setVisibility(View.VISIBLE);
        mainActivity.carregando_texto.setVisibility(View.VISIBLE);
        mainActivity.carregando_titulo.setVisibility(View.GONE);
        mainActivity.carregando_status.setVisibility(View.GONE);
        // Progress text is two string resources placed around the activity's `conta_items_total`.
        mainActivity.carregando_texto.setText(mainActivity.getString(R.string.texto_55) + " " + mainActivity.conta_items_total + " "+ mainActivity.getString(R.string.texto_40));
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(URL... urls) {

        // Each format block below runs only while this flag is still 0, so the first format that
        // yields more than one piece wins.
        mainActivity.lista_reconhecida = 0;

        // Upper-case tags are lowered first so one split covers both spellings. The piece before
        // the first tag is processed like the others and is kept only if it yields a URL.
        String[] items = texto.replaceAll("#EXTINF","#extinf").split("#extinf");
        // A text with no tag splits into a single piece, so a length above 1 means at least one
        // entry tag was found.
        if (items.length > 1) {
            mainActivity.lista_reconhecida = 1;
            for (String row : items) {

                // Reset for every entry; these flags decide whether the fallback title and
                // category patterns run.
                mainActivity.existe_titulo = 0;
                mainActivity.existe_categoria = 0;

                // `.` does not match newlines, so this removes everything from the first `<` to
                // the last `>` within each line.
                row = row.replaceAll("<.*>","");
                // Keeps only the text inside a bracket pair, e.g. `[b]News[/b]` becomes `News`.
                row = row.replaceAll("\\[(.*)\\](.*)\\[\\/(.*)\\]", "$2");

                // Defaults for the entry: a loopback placeholder logo, and `!` meaning no title or
                // URL was found.
                mainActivity.item_logoimage_final = "http://127.0.0.1/";
                mainActivity.item_logo_final = "http://127.0.0.1/";
                mainActivity.item_titulo_final = "!";
                // Default category, which is counted later as uncategorised.
                mainActivity.item_categoria_final = mainActivity.getString(R.string.texto_2);
                mainActivity.item_url_final = "!";

                Pattern tvglogo = Pattern.compile("tvg-logo=\"(.*?)\"");
                Matcher encontrartvglogo = tvglogo.matcher(row);
                // Each non-blank match overwrites the previous one, so the last `tvg-logo` in the
                // entry wins.
                while (encontrartvglogo.find()) {
                    if (encontrartvglogo.group(1).trim().length() > 0) {
                        mainActivity.item_logoimage_final = encontrartvglogo.group(1).trim();
                        mainActivity.item_logo_final = encontrartvglogo.group(1).trim();
                    }
                }

                // Greedy group 1 runs to the last `",` on a line, so the title is the text after
                // it. For example, `-1 tvg-name="A",News HD` gives `News HD`. The last line with a
                // non-blank match wins.
                Pattern titulo = Pattern.compile("(.*)\",(.*)");
                Matcher encontrartitulo = titulo.matcher(row);
                while (encontrartitulo.find()) {
                    if (encontrartitulo.group(2).trim().length() > 0) {
                        mainActivity.item_titulo_final = encontrartitulo.group(2).trim();
                        mainActivity.existe_titulo = 1;
                    }
                }

                // Fallback for entries with no quoted attribute before the comma: `:-1,News` gives
                // `News`, the text after the last comma on the line.
                if (mainActivity.existe_titulo == 0) {
                    Pattern titulo2 = Pattern.compile("(.*),(.*)");
                    Matcher encontrartitulo2 = titulo2.matcher(row);
                    while (encontrartitulo2.find()) {
                        if (encontrartitulo2.group(2).trim().length() > 0) {
                            mainActivity.item_titulo_final = encontrartitulo2.group(2).trim();
                        }
                    }
                }

                // `pltv-subgroup` takes precedence; `group-title` is only consulted when no
                // non-blank subgroup was found.
                Pattern pltvsubgroup = Pattern.compile("pltv-subgroup=\"(.*?)\"");
                Matcher encontrarpltvsubgroup = pltvsubgroup.matcher(row);
                while (encontrarpltvsubgroup.find()) {
                    if (encontrarpltvsubgroup.group(1).trim().length() > 0) {
                        mainActivity.item_categoria_final = encontrarpltvsubgroup.group(1).trim();
                        mainActivity.existe_categoria = 1;
                    }
                }

                if (mainActivity.existe_categoria == 0) {
                    Pattern grouptitle = Pattern.compile("group-title=\"(.*?)\"");
                    Matcher encontrargrouptitle = grouptitle.matcher(row);
                    while (encontrargrouptitle.find()) {
                        if (encontrargrouptitle.group(1).trim().length() > 0) {
                            mainActivity.item_categoria_final = encontrargrouptitle.group(1).trim();
                        }
                    }
                }

                // Matches a whole line containing `://` that ends in a newline, so a final line
                // without a trailing newline is never taken. Lines containing `tvg-` are skipped
                // so that attribute lines with logo URLs are not used as the stream. The last
                // qualifying line wins.
                Pattern url_item = Pattern.compile("(.*?://.*?)\n");
                Matcher encontrarurl_item = url_item.matcher(row);
                while (encontrarurl_item.find()) {
                    if (encontrarurl_item.group(1).trim().length() > 0 && !encontrarurl_item.group(1).trim().contains("tvg-")) {
                        mainActivity.item_url_final = encontrarurl_item.group(1).trim();
                    }
                }

                // "!" is the sentinel for "not found"; compared by reference
                if (mainActivity.item_url_final != "!" && !mainActivity.item_titulo_final.contains("pltv-") && !mainActivity.item_url_final.contains("pltv-") && !mainActivity.item_titulo_final.contains("#PLAYLISTV:") && !mainActivity.item_url_final.contains("#PLAYLISTV:") && !mainActivity.item_url_final.contains("https://shortlink.example/demo-video") && !mainActivity.item_titulo_final.contains("Gerado por Testador IPTV")) {

                    // Entries with no title show their URL instead.
                    if (mainActivity.item_titulo_final == "!") {
                        mainActivity.item_titulo_final = mainActivity.item_url_final;
                    }

                    // `conta_semcategoria` accumulates on the activity and is not reset by this
                    // task.
                    if (mainActivity.item_categoria_final.length() > 0) {
                        if (mainActivity.item_categoria_final.equals(mainActivity.getString(R.string.texto_2))){
                            mainActivity.conta_semcategoria = mainActivity.conta_semcategoria + 1;
                        }
                    }

                    // `[|]` separates fields and `[|||]` ends each record. `item_logo_final` is
                    // not written.
                    textofinal.append(mainActivity.item_logoimage_final).append("[|]").append(mainActivity.item_titulo_final);
                    textofinal.append("[|]").append(mainActivity.item_categoria_final).append("[|]").append(mainActivity.item_url_final).append("[|||]");
                }
            }
        }

        // The `<track>` format is tried only when the `#EXTINF` split found nothing.
        if (mainActivity.lista_reconhecida == 0) {
            // *** XSPF ***

            String[] items2 = texto.replaceAll("\\<TRACK\\>","<track>").split("\\<track\\>");
            // The text before the first `<track>` is processed too, and is kept only if it holds a
            // non-blank location.
            if (items2.length > 1) {
                mainActivity.lista_reconhecida = 1;
                for (String row : items2) {

                    mainActivity.existe_titulo = 0;
                    mainActivity.existe_categoria = 0;

                    mainActivity.item_logoimage_final = "http://127.0.0.1/";
                    mainActivity.item_logo_final = "http://127.0.0.1/";
                    mainActivity.item_titulo_final = "!";
                    // Every entry of this format gets this fixed category, since no category is
                    // parsed here.
                    mainActivity.item_categoria_final = mainActivity.getString(R.string.texto_57);
                    mainActivity.item_url_final = "!";

                    // Start and end tags must sit on the same line because `.` excludes newlines.
                    // The last match in the piece wins.
                    Pattern titulo = Pattern.compile("<title>(.*?)</title>");
                    Matcher encontrartitulo = titulo.matcher(row);
                    while (encontrartitulo.find()) {
                        if (encontrartitulo.group(1).trim().length() > 0) {
                            mainActivity.item_titulo_final = encontrartitulo.group(1).trim();
                        }
                    }

                    Pattern url_item = Pattern.compile("<location>(.*?)</location>");
                    Matcher encontrarurl_item = url_item.matcher(row);
                    while (encontrarurl_item.find()) {
                        if (encontrarurl_item.group(1).trim().length() > 0) {
                            mainActivity.item_url_final = encontrarurl_item.group(1).trim();
                        }
                    }

                    // Only the URL and marker filters apply here; the `pltv-` and `#PLAYLISTV:`
                    // checks are specific to the first format.
                    if (mainActivity.item_url_final != "!" && !mainActivity.item_url_final.contains("https://shortlink.example/demo-video") && !mainActivity.item_titulo_final.contains("Gerado por Testador IPTV")) {

                        if (mainActivity.item_titulo_final == "!") {mainActivity.item_titulo_final = mainActivity.item_url_final;}

                        textofinal.append(mainActivity.item_logoimage_final).append("[|]").append(mainActivity.item_titulo_final);
                        textofinal.append("[|]").append(mainActivity.item_categoria_final).append("[|]").append(mainActivity.item_url_final).append("[|||]");
                    }
                }
            }
        }

        // The third format is tried only when neither of the earlier splits found entries.
        if (mainActivity.lista_reconhecida == 0) {
            // *** <media src="..."> ***

            String[] items2 = texto.replaceAll("\\<MEDIA","<media").split("\\<media");
            if (items2.length > 1) {
                mainActivity.lista_reconhecida = 1;
                for (String row : items2) {

                    mainActivity.existe_titulo = 0;
                    mainActivity.existe_categoria = 0;

                    mainActivity.item_logoimage_final = "http://127.0.0.1/";
                    mainActivity.item_logo_final = "http://127.0.0.1/";
                    mainActivity.item_titulo_final = "!";
                    // Fixed category for every entry of this format.
                    mainActivity.item_categoria_final = mainActivity.getString(R.string.texto_58);
                    mainActivity.item_url_final = "!";

                    Pattern url_item = Pattern.compile("(.*?)src=\"(.*?)\"(.*?)");
                    Matcher encontrarurl_item = url_item.matcher(row);
                    while (encontrarurl_item.find()) {
                        if (encontrarurl_item.group(2).trim().length() > 0) {
                            mainActivity.item_url_final = encontrarurl_item.group(2).trim();
                        }
                    }

                    if (mainActivity.item_url_final != "!" && !mainActivity.item_url_final.contains("https://shortlink.example/demo-video") && !mainActivity.item_titulo_final.contains("Gerado por Testador IPTV")) {

                        if (mainActivity.item_titulo_final == "!") {mainActivity.item_titulo_final = mainActivity.item_url_final;}

                        textofinal.append(mainActivity.item_logoimage_final).append("[|]").append(mainActivity.item_titulo_final);
                        textofinal.append("[|]").append(mainActivity.item_categoria_final).append("[|]").append(mainActivity.item_url_final).append("[|||]");

                    }

                }
            }
        }

        // Strips status prefixes anywhere in the joined text, e.g. `(ONLINE) News` becomes `News`.
        // When no format is recognised, whatever the builder held on entry is returned.
        return textofinal.toString().replaceAll("\\(OFFLINE\\) ","").replaceAll("\\(ONLINE\\) ","").replaceAll("\\(DUVIDOSO\\) ","").replaceAll("\\(\\?\\) ","");
    }

    @Override
    protected void onPostExecute(String result) {

        // An empty result leads to the toast branch, where no file is touched.
        if (!TextUtils.isEmpty(result)) {
            FileOutputStream fos = null;
            try {
                // Written to lista.tmp first; only a complete copy replaces lista.txt. The app then
                // restarts to load it.
                fos = mainActivity.openFileOutput("lista.tmp", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
            // Set only after `write` returns, so the rename below happens only after a write
            // without an `IOException`.
            boolean gravada = false;
            try {
                outputStreamWriter.write(result);
                gravada = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputStreamWriter.close();
                // Renaming after `close` means buffered text has been flushed before the file is
                // swapped in.
                if (gravada) mainActivity.getFileStreamPath("lista.tmp").renameTo(mainActivity.getFileStreamPath("lista.txt"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The restart runs even when writing or renaming failed.
            mainActivity.ReiniciarApp();

        } else {
            // *** LISTA IPTV VAZIA

            Toast.makeText(mainActivity.getBaseContext(), R.string.texto_59, Toast.LENGTH_LONG).show();
            // Hides the progress views that `onPreExecute` made visible, returning the screen to
            // its idle state.
            mainActivity.carregando_barra.setVisibility(View.GONE);
            mainActivity.carregando_texto.setVisibility(View.GONE);

        }
        super.onPostExecute(result);

    }
}
