/*
 * The admin's id, school name, mobile number and logo as Gson reads them.
 */
package school.myideal.intel.myidealschool.model;

/**
 * A signed-in school admin, as login.php answers it and Constant stores it.
 */
public class SchoolAdminData {

    /**
     * Used as the school id: AddHomeworkActivity sends it as schoolId and as the school part of
     * the upload.
     */
    private String id;
    private String schoolname;
    private String mobileno;
    private String schoollogo;

    public String getId() {
        return id;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public String getMobileno() {
        return mobileno;
    }

    public String getSchoollogo() {
        return schoollogo;
    }
}
