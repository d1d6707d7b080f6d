/*
 * A bean for one homework comment with a getter and a setter for each field. Gson fills it by
 * field name, so each field name is also its JSON key, and code can build one by hand through the
 * setters.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One comment on a homework.
 */
public class ComentData {

    /**
     * Every field is a String, date included, so sorting or date math needs parsing first.
     */
    private String comments;
    private String school;
    private String parent;
    private String student;
    private String studentname;
    private String photo;
    private String homework;
    private String date;

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getStudent() {
        return student;
    }

    public void setStudent(String student) {
        this.student = student;
    }

    public String getStudentname() {
        return studentname;
    }

    public void setStudentname(String studentname) {
        this.studentname = studentname;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getHomework() {
        return homework;
    }

    public void setHomework(String homework) {
        this.homework = homework;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
