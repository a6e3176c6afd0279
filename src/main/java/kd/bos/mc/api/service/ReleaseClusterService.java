/*
 * Runs a deployment for one environment chosen by clusterName or clusterId, then returns the
 * deployer's report. When only the name is given the id is resolved first; when both are given the
 * id wins and the name is ignored. Deploy info is loaded for a single-element id list and its
 * first row drives an EnvironmentDeployer, whose doDeploy runs before doReport. Any exception
 * during loading or deployment becomes an error with code 609 carrying the exception message.
 */
package kd.bos.mc.api.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.EnvironmentDeployer;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <b>该接口用于执行指定环境的发布动作</b>
 * <p>
 *   <b>传参说明</b> : <br/>
 *       <table width="80%" align="center" border="1" cellspacing="0" cellpadding="0">
 *           <thead>
 *               <tr>
 *                   <th>属性</th>
 *                   <th>说明</th>
 *               </tr>
 *           </thead>
 *           <tbody>
 *               <tr>
 *                   <td>clusterName</td>
 *                   <td>环境编码，和clusterId二选一</td>
 *               </tr>
 *               <tr>
 *                   <td>clusterId</td>
 *                   <td>环境内码，和clusterName二选一</td>
 *               </tr>
 *           </tbody>
 *       </table>
 * </p>
 * <p>
 *   <b>赋值方法</b> : {<br/>
 *                   "clusterName" : "cluster3",<br/>
 *                   "clusterId" : "1"<br/>
 *                    }
 *   </p>
 */
@McApiAuth(type = 5)
public class ReleaseClusterService extends McApiService {


    /**
     * 环境编码。和envId二选一即可。
     */
    @McApiParam(name = "clusterName", notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNumber;

    /**
     * 环境ID。和envNumber二选一。
     */
    @McApiParam(name = "clusterId", notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "id")
    public long envId;

    private static final Logger LOGGER = LoggerBuilder.getLogger(ReleaseClusterService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Base-class pre-processing must pass first; its message is returned unchanged.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // 0 is the unset value of clusterId, so this rejects requests that supply neither
        // selector.
        if (StringUtils.isEmpty(envNumber) && envId == 0L) {
            return error(ResManager.loadKDString("\u8bf7\u63d0\u4f9benvNumber\u6216envId", "ReleaseClusterService_0",
                "bos-mc-webapi", new Object[0]));
        }

        // The name is looked up only when no id was given; a non-zero id skips the lookup even if
        // a name is present.
        if (envId == 0L) {
            envId = EnvironmentService.getEnvironmentId(envNumber);
        }

        try {
            // The deploy-info query takes a list, so the single id is wrapped.
            List<Long> envList = Collections.singletonList(envId);
            DynamicObject[] deployInfo = EnvironmentService.getDeployInfo(envList);
            // Only the first row is used; an empty result throws here and ends in the 609 error
            // below.
            EnvironmentDeployer deployer = new EnvironmentDeployer(deployInfo[0]);
            // Deployment must finish before the report is built, since the report is read from the
            // same deployer.
            deployer.doDeploy();
            return success(
                ResManager.loadKDString("\u53d1\u5e03\u6210\u529f", "ReleaseClusterService_1", "bos-mc-webapi", new Object[0]),
                deployer.doReport());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Failures use the fixed code 609 instead of the default error code, with the
            // exception message formatted in.
            return error(609, String
                .format(ResManager.loadKDString("\u53d1\u5e03\u5931\u8d25\uff1a%s", "ReleaseClusterService_2", "bos-mc-webapi", new Object[0]),
                    e.getMessage()));
        }
    }
}
