/*
 * Unchecked exception whose message explains why an upgrade cannot proceed.
 */
package kd.bos.mc.upgrade;

/**
 * 升级无法进行
 */
public class UpdateException extends RuntimeException {

    public UpdateException(String message) {
        super(message);
    }
}
