/*
 * One notice as Gson reads it: private string fields named like the JSON keys, getters only, with
 * noticedate kept as raw text.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One notice for a parent's student.
 */
public class NoticeData {

    private String description;
    private String classname;
    private String studentname;
    private String noticedate;

    public String getDescription() {
        return description;
    }

    public String getClassname() {
        return classname;
    }

    public String getStudentname() {
        return studentname;
    }

    public String getNoticedate() {
        return noticedate;
    }
}
