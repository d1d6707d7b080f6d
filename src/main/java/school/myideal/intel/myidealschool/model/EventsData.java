/*
 * One event read by Gson into private fields by name; only getters exist, so instances come from
 * JSON.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One school event; eventsdate is MM/dd/yyyy.
 */
public class EventsData {

    private String eventstitle;
    private String eventsdate;
    private String description;

    public String getEventstitle() {
        return eventstitle;
    }

    public String getEventsdate() {
        return eventsdate;
    }

    public String getDescription() {
        return description;
    }
}
