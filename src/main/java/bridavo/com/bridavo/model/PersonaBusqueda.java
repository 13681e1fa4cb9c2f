package bridavo.com.bridavo.model;

/**
 * Persona guardada en Paises/pais/ciudad/genero/uid. Los nombres de los campos son las claves de
 * la base de datos, y snapshot.getValue necesita el constructor vacío.
 */
public class PersonaBusqueda {

    private String alias;
    private String fecha_nacimiento;
    private String imagen;
    private String latitud;
    private String longitud;

    public PersonaBusqueda() {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFecha_nacimiento() {
        return fecha_nacimiento;
    }

    public void setFecha_nacimiento(String fecha_nacimiento) {
        this.fecha_nacimiento = fecha_nacimiento;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }
}
