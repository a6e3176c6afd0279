/*
 * Result codes, each carrying a message name; OK is the only constant.
 */
package kd.bos.mc.main;

public enum ErrorCodeEnum {

    OK("成功");

    private final String messageName;

    ErrorCodeEnum(String messageName) {
        this.messageName = messageName;
    }

    public String getMessageName() {
        return messageName;
    }

}
