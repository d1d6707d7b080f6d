/*
 * Holds one announcement read by Gson, which fills the private fields by name since there are no
 * setters.
 */
package school.myideal.intel.myidealschool.model;

import com.google.gson.annotations.SerializedName;

/**
 * One announcement; clas is the class name, sent under the key "class".
 */
public class AnnouncementData {

    private String title;
    private String description;
    private String announcementdate;
    /**
     * class is reserved in Java, so the field takes another name and the annotation maps the key
     * to it.
     */
    @SerializedName("class")
    private String clas;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAnnouncementdate() {
        return announcementdate;
    }

    public String getClas() {
        return clas;
    }
}
