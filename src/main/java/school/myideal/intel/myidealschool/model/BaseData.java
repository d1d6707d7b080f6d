/*
 * The envelope Gson reads for every call; ApiConnection branches on status and passes data on to
 * its listener as text.
 */
package school.myideal.intel.myidealschool.model;

/**
 * Every endpoint's answer: a status (Constant.STATUS_CODE.OK on success), a message and the payload.
 */
public class BaseData {

    private int status;
    private String message;
    /**
     * Typed Object, so Gson fills it with maps, lists, strings, numbers or booleans as the JSON
     * holds.
     */
    private Object data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
