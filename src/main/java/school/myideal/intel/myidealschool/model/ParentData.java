/*
 * Holds the ids a signed-in parent carries, filled by Gson from the login answer's fields.
 */
package school.myideal.intel.myidealschool.model;

/**
 * A signed-in parent, as parentlogin.php answers it and Constant stores it.
 */
public class ParentData {

    private String parentid;
    private String school;

    public String getParentid() {
        return parentid;
    }

    public String getSchool() {
        return school;
    }
}
