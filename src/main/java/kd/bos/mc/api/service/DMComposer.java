/*
 * Turns file names into full package URLs. An implementer supplies genExecuteUnitMap. The two
 * default methods build URLs for .zip entries, either from an inline comma-separated list or from
 * a .txt file fetched over HTTP.
 */
package kd.bos.mc.api.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public interface DMComposer {
    Logger logger = LoggerBuilder.getLogger(DMComposer.class);

    Map<String, Object> genExecuteUnitMap();

    /**
     * Entries are trimmed, and only those ending in ".zip" are kept and prefixed with pathUrl
     * as-is, so pathUrl must carry its own trailing separator. For example, pathUrl "base/" and
     * dmList " a.zip, b.txt" give ["base/a.zip"].
     */
    default List<String> dmUrlsCompose(String pathUrl, String dmList) {
        return Arrays.stream(dmList.split(","))
                        .map(String::trim)
                        .filter(url -> url.endsWith(".zip"))
                        .map(url -> {
                            url = pathUrl + url;
                            return url.trim();
                        })
                        .collect(Collectors.toList());
    }

    /**
     * The list file must end in ".txt" and is fetched from pathUrl + fileName; empty or missing
     * content throws. A non-empty upgradeScope also keeps only names that start with it: scope
     * "x_" keeps "x_a.zip" but drops "y_a.zip".
     */
    default List<String> dmUrlsCompose(String pathUrl, String fileName, String upgradeScope) throws Exception {
        if (!fileName.endsWith(".txt")) {
            throw new Exception(ResManager.loadKDString("目前只支持txt格式的文件。", "DMComposer_0", "bos-mc-webapi"));
        }
        String fileUrl = pathUrl + fileName;
        String content = HttpsHelper.get(fileUrl);
        if (StringUtils.isEmpty(content)) {
            throw new Exception(String.format(ResManager.loadKDString("文件[%s]不存在或内容为空。", "DMComposer_1", "bos-mc-webapi"), fileUrl));
        }
        logger.info(String.format("读取文件内容：content %s", content));

        List<String> dmUrlsComposes = null;
        if (StringUtils.isEmpty(upgradeScope)) {
            dmUrlsComposes = Arrays.stream(content.split(",")).map(String::trim)
                            .filter(url -> url.endsWith(".zip"))
                            .map(url -> {
                                url = pathUrl + url;
                                return url.trim();
                            }).collect(Collectors.toList());

        } else {
            dmUrlsComposes = Arrays.stream(content.split(",")).map(String::trim)
                            .filter(url -> url.endsWith(".zip") && url.startsWith(upgradeScope))
                            .map(url -> {
                                url = pathUrl + url;
                                return url.trim();
                            }).collect(Collectors.toList());
        }
        return dmUrlsComposes;
    }

}
