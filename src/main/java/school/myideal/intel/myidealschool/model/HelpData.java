/*
 * One help entry filled by Gson by field name; sdate is kept as the raw text the server sends.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One help entry.
 */
public class HelpData {

    private String title;
    private String description;
    private String sdate;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSdate() {
        return sdate;
    }
}
