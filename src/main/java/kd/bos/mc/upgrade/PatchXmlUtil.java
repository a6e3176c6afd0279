/*
 * Loads the package list of a split-app patch from the patch warehouse machine. getSepKdpkgs reads
 * kdpkgs.xml there with cat over a remote shell and parses the output as XML. Each kdpkg element's
 * product, version, file and depends attributes become one KdpkgsV2 entry, in document order.
 */
package kd.bos.mc.upgrade;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

/**
 * 补丁描述文件
 */
public class PatchXmlUtil {

    public static final String SEP_KDPKGS = "kdpkgs.xml";

    private PatchXmlUtil() {
    }

    /**
     * 读补丁仓库中相对路径（以分隔符结尾）下的 kdpkgs.xml，没有该文件时为 null
     */
    public static KdpkgsV2 getSepKdpkgs(String relPath) throws Exception {
        // relPath is joined with no separator added, so the file name lands inside the directory
        // only if relPath ends with one.
        String file = UploadUtils.getPatchWarehousePath() + relPath + SEP_KDPKGS;
        SCPUtils.ShellResult result = SCPUtils.execShell(UploadUtils.getPatchWarehouseMachine(),
                "cat " + SCPUtils.shellQuote(file));
        // A failed shell result returns null before any parsing; only malformed XML makes the
        // method throw.
        if (!SCPUtils.isResultOk(result)) {
            return null;
        }
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(result.getStd_out().getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("kdpkg");
        KdpkgsV2 kdpkgs = new KdpkgsV2();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            String depends = e.getAttribute("depends");
            // A missing attribute reads as an empty string under DOM, so no depends yields an
            // empty list. Otherwise "a, b" splits and trims to [a, b].
            List<String> dependList = depends.isBlank() ? List.of()
                    : Arrays.stream(depends.split(",")).map(String::trim).toList();
            kdpkgs.getKdpkgs().add(new KdpkgsV2.Kdpkg(e.getAttribute("product"), e.getAttribute("version"),
                    e.getAttribute("file"), dependList));
        }
        return kdpkgs;
    }
}
