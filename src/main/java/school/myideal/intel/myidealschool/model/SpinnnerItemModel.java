/*
 * A mutable pair of id and name that CustomSpinnerAdapter shows by name.
 */
package school.myideal.intel.myidealschool.model;

/**
 * One spinner row: the id sent to the server and the name shown.
 */
public class SpinnnerItemModel {

    /**
     * AddHomeworkActivity uses "0" for its prompt row and parses ids with toInt, so ids there must
     * be numeric text.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
