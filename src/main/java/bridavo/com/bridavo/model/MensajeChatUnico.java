package bridavo.com.bridavo.model;

/**
 * Mensaje guardado en Messages/uid/otro/pushId. Los nombres de los campos son las claves de la
 * base de datos, y snapshot.getValue necesita el constructor vacío.
 */
public class MensajeChatUnico {

    private String message;
    private String type;
    private String fechaHora;
    private String from;

    public MensajeChatUnico() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = fechaHora;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
