/*
 * Keeps one process-wide status text with flags for whether it was set and whether it was fetched.
 * setMessage marks it set and fetchMessage marks it read, and neither flag is cleared anywhere
 * here.
 */
package com.pridatix.camera;

public class StatusMessage {

    volatile String message = "";
    boolean messageSet;
    boolean messageRead;
    private static StatusMessage instance = null;

    public static StatusMessage getInstance() {
        if (instance == null)
            instance = new StatusMessage();
        return instance;
    }
    private StatusMessage() {
    }

    void setMessage(String msg, String source) {
        // A null msg keeps the old text, and the suffix is appended to it: text "Saved" then
        // setMessage(null, "x") gives "Saved by x".
        if (msg != null)
            message = msg;
        if (source != null)
            message += " by " + source;
        messageSet = true;
    }

    boolean isMessageSet() {
        return messageSet;
    }

    boolean isMessageRead() {
        return messageRead;
    }

    String fetchMessage() {
        messageRead = true;
        return message;
    }

}
