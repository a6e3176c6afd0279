/*
 * Checked exception that carries only a message, so any caller must catch or declare it when a
 * gray-upgrade rule is not met.
 */
package kd.bos.mc.upgrade.gray;

/**
 * 灰度升级的规则不满足
 */
public class GrayUpgradeException extends Exception {

    public GrayUpgradeException(String message) {
        super(message);
    }
}
