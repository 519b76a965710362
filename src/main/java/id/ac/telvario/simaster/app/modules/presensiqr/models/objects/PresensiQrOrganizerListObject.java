package id.ac.telvario.simaster.app.modules.presensiqr.models.objects;

/**
 * One schedule of the QR organizer list, in the order of the server's schedule_* fields.
 */
public class PresensiQrOrganizerListObject {
    private String type;
    private String name;
    private String start;
    private String end;
    private String user;
    private String room;
    private String explanation;
    private String total;
    private String event;
    private String identity;
    private String creator;
    private String organizer;
    private String latitude;
    private String longitude;
    private String radius;

    public PresensiQrOrganizerListObject(String type, String name, String start, String end, String user,
                                         String room, String explanation, String total, String event,
                                         String identity, String creator, String organizer,
                                         String latitude, String longitude, String radius) {
        this.type = type;
        this.name = name;
        this.start = start;
        this.end = end;
        this.user = user;
        this.room = room;
        this.explanation = explanation;
        this.total = total;
        this.event = event;
        this.identity = identity;
        this.creator = creator;
        this.organizer = organizer;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getUser() {
        return user;
    }

    public String getRoom() {
        return room;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getTotal() {
        return total;
    }

    public String getEvent() {
        return event;
    }

    public String getIdentity() {
        return identity;
    }

    public String getCreator() {
        return creator;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getRadius() {
        return radius;
    }
}
