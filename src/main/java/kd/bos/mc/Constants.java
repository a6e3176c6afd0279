/*
 * Holds constants shared across the console; the private constructor keeps the class from being
 * instantiated.
 */
package kd.bos.mc;

/**
 * 控制台的常量
 */
public class Constants {

    /** 控制台自身的数据中心 id（控制台自身的升级日志记在此数据中心下） */
    public static final Long MC_SELF_DATACENTER_ID = 1L;

    private Constants() {
    }
}
