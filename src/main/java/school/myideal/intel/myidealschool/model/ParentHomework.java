/*
 * Pairs a nested HomeWorkData with the student it was set for and that student's own counts and
 * newest comment; Gson fills it by field name.
 */
package school.myideal.intel.myidealschool.model;

/**
 * A homework as one of the parent's students sees it; islike is 1 when this parent liked it.
 */
public class ParentHomework {

    private HomeWorkData hw;
    /**
     * Boxed Integer, so it stays null when the answer leaves the key out; compare it with equals
     * rather than unboxing it.
     */
    private Integer islike;
    private String studentid;
    private String studentname;
    private String photo;
    private String totalcomment;
    private String totallike;
    private ComentData comentDetails;

    public HomeWorkData getHw() {
        return hw;
    }

    public Integer getIslike() {
        return islike;
    }

    public String getStudentid() {
        return studentid;
    }

    public String getStudentname() {
        return studentname;
    }

    public String getPhoto() {
        return photo;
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
