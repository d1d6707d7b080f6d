/*
 * A read-only student row filled by Gson by field name.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One student row of the student lists.
 */
public class StudentData {

    private String studentid;
    private String studentname;
    private String classname;
    private String sectionname;
    private String roleno;
    private String photo;
    /**
     * status and roleno are strings like the rest, so comparing them as numbers needs parsing.
     */
    private String status;

    public String getStudentid() {
        return studentid;
    }

    public String getStudentname() {
        return studentname;
    }

    public String getClassname() {
        return classname;
    }

    public String getSectionname() {
        return sectionname;
    }

    public String getRoleno() {
        return roleno;
    }

    public String getPhoto() {
        return photo;
    }

    public String getStatus() {
        return status;
    }
}
