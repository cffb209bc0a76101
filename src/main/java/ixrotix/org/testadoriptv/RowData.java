/*
 * Plain holder of the six strings for one list row, read by `MyAdapter`; every field is null until
 * set and no value is checked.
 */
package ixrotix.org.testadoriptv;

public class RowData {

    /**
     * Shown as text and used by `MyAdapter` to pick the row's background colour.
     */
    private String status;
    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }

    /**
     * `logoimage` is the image address loaded by Picasso, while `logo` is displayed only as text.
     */
    private String logoimage;
    public void setLogoImage(String logoimage) {
        this.logoimage = logoimage;
    }
    public String getLogoImage() {
        return logoimage;
    }

    private String logo;
    public void setLogo(String logo) {
        this.logo = logo;
    }
    public String getLogo() {
        return logo;
    }

    private String titulo;
    void setTitulo(String titulo) {
        this.titulo = titulo;
    }
    String getTitulo() {
        return titulo;
    }

    private String categoria;
    void setCategoria(String categoria) {
        this.categoria = categoria;
    }
    String getCategoria() {
        return categoria;
    }

    private String url;
    void setUrl(String url){this.url = url;}
    String getUrl(){return url;}

}
