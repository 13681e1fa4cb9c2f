package bridavo.com.bridavo.model;

/**
 * Persona que ha dado like, como la muestra RViewLikesAdapter. fecha_nacimiento guarda la edad ya
 * calculada.
 */
public class LikesPersonaModel {

    private String alias;
    private String fecha_nacimiento;
    private String imagen;
    private String distancia;
    private String timeStamp;
    private String idUserToVisit;

    public LikesPersonaModel(String alias, String edad, String imagen, String distancia, String timeStamp, String idUserToVisit) {
        this.alias = alias;
        this.fecha_nacimiento = edad;
        this.imagen = imagen;
        this.distancia = distancia;
        this.timeStamp = timeStamp;
        this.idUserToVisit = idUserToVisit;
    }

    public String getAlias() {
        return alias;
    }

    public String getFecha_nacimiento() {
        return fecha_nacimiento;
    }

    public String getImagen() {
        return imagen;
    }

    public String getDistancia() {
        return distancia;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getIdUserToVisit() {
        return idUserToVisit;
    }
}
