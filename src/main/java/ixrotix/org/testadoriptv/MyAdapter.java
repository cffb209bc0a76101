/*
 * Binds a list of `RowData` to `list_item` rows for a list view. Child views are cached in a
 * holder stored in each row's tag, the row background colour follows the status code, and the logo
 * image is loaded asynchronously with Picasso.
 */
package ixrotix.org.testadoriptv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class MyAdapter extends BaseAdapter {

        /**
         * References the caller's list directly, so later changes to it show up in `getCount` and
         * `getItem`.
         */
        private List<RowData> lista_dados;
        private Context context;
        /**
         * Snapshot copy taken at construction; it does not follow later changes to `lista_dados`.
         */
        private ArrayList<RowData> lista_dados_backup;
        private ArrayList<RowData> lista_dados_verificado;

        private class ViewHolder {
    		TextView status;
    		TextView logo;
            ImageView logoimage;
            TextView titulo;
            TextView categoria;
            TextView url;
    	}

        MyAdapter(List<RowData> lista_dados, Context context){
    	    this.lista_dados = lista_dados;
    	    this.context = context;
            lista_dados_backup = new ArrayList<>();
            lista_dados_backup.addAll(this.lista_dados);
        }
        
    	public int getCount() {
    		return lista_dados.size();
    	}

    	public Object getItem(int position) {
    		return lista_dados.get(position);
    	}

    	public long getItemId(int position) {
    		// The id is just the position, so ids are not stable when the list changes.
    		return position;
    	}

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
    		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    		// Inflates only when no recycled row is offered; a recycled row reuses the holder kept
    		// in its tag, which avoids repeated `findViewById` calls.
    		if (convertView == null) {
    			convertView = mInflater.inflate(R.layout.list_item, parent, false);
    			holder = new ViewHolder();

                holder.status = convertView.findViewById(R.id.status);
                holder.logo = convertView.findViewById(R.id.logo);
                holder.logoimage = convertView.findViewById(R.id.logoimage);
    			holder.titulo = convertView.findViewById(R.id.titulo);
    			holder.categoria = convertView.findViewById(R.id.categoria);
                holder.url = convertView.findViewById(R.id.url);

    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}

    		RowData data = (RowData) getItem(position);

            // Status is matched by reference (`==`) against `"0"`, `"1"` and `"2"`, giving red,
            // green and amber. Any other value, including null, gives white.
            if (data.getStatus() == "0") {
                convertView.setBackgroundColor(Color.parseColor("#ff4444"));
            } else if (data.getStatus() == "1") {
                convertView.setBackgroundColor(Color.parseColor("#00C851"));
            } else if (data.getStatus() == "2") {
                convertView.setBackgroundColor(Color.parseColor("#ffbb33"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            holder.status.setText(data.getStatus());

            // The app logo is shown while the image loads and when it fails.
            Picasso.with(context).load(data.getLogoImage())
                    .placeholder(context.getResources().getDrawable(R.mipmap.logo))
                    .error(context.getResources().getDrawable(R.mipmap.logo)).into(holder.logoimage);

            holder.logo.setText(data.getLogo());
    		holder.titulo.setText(data.getTitulo());
            holder.categoria.setText(data.getCategoria());
            holder.url.setText(data.getUrl());

    		return convertView;
    	}

}
