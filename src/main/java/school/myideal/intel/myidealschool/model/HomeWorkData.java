/*
 * One homework row filled by Gson; field names are the JSON keys, document_thumbnail with its
 * underscore included, and the document fields hold text, not file data.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One homework with its counts and newest comment.
 */
public class HomeWorkData {

    private String homeworkid;
    private String homeworktitle;
    private String homeworkdate;
    private String document;
    private String document_thumbnail;
    /**
     * The counts arrive as strings, so arithmetic on them needs parsing first.
     */
    private String totalcomment;
    private String totallike;
    /**
     * A nested object read into ComentData; it is null when the answer leaves it out.
     */
    private ComentData comentDetails;

    public String getHomeworkid() {
        return homeworkid;
    }

    public String getHomeworktitle() {
        return homeworktitle;
    }

    public String getHomeworkdate() {
        return homeworkdate;
    }

    public String getDocument() {
        return document;
    }

    public String getDocument_thumbnail() {
        return document_thumbnail;
    }

    public String getTotalcomment() {
        return totalcomment;
    }

    public String getTotallike() {
        return totallike;
    }

    public ComentData getComentDetails() {
        return comentDetails;
    }
}
