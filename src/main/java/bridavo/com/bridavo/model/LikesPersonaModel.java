/*
 * Holds one liker's data for display, with all six fields kept as strings. Age and distance
 * therefore arrive already formatted as text. Values are set once in the constructor and only read
 * through getters, so an instance never changes after creation.
 */
package bridavo.com.bridavo.model;

/**
 * Persona que ha dado like, como la muestra RViewLikesAdapter, con la edad ya calculada.
 */
public class LikesPersonaModel {

    private String alias;
    private String edad;
    private String imagen;
    private String distancia;
    private String timeStamp;
    /**
     * Id of the user that this row refers to, kept next to the display fields.
     */
    private String idUserToVisit;

    public LikesPersonaModel(String alias, String edad, String imagen, String distancia, String timeStamp, String idUserToVisit) {
        this.alias = alias;
        this.edad = edad;
        this.imagen = imagen;
        this.distancia = distancia;
        this.timeStamp = timeStamp;
        this.idUserToVisit = idUserToVisit;
    }

    public String getAlias() {
        return alias;
    }

    public String getEdad() {
        return edad;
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
