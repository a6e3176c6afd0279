/*
 * Holds the kdpkg entries of a kdpkgs.xml file as immutable records, in a list that starts empty.
 */
package kd.bos.mc.xml.seppkg;

import java.util.ArrayList;
import java.util.List;

/**
 * 分应用补丁的包描述 kdpkgs.xml：&lt;kdpkgs&gt;&lt;kdpkg product="" version="" file="" depends="a,b"/&gt;&lt;/kdpkgs&gt;
 */
public class KdpkgsV2 {

    /** 一个应用包：file 为补丁目录下的包文件，depends 为依赖的产品 */
    public record Kdpkg(String product, String version, String file, List<String> depends) {
    }

    private final List<Kdpkg> kdpkgs = new ArrayList<>();

    /**
     * Returns the live list, so callers fill it directly.
     */
    public List<Kdpkg> getKdpkgs() {
        return kdpkgs;
    }
}
