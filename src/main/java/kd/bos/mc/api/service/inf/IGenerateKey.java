/*
 * Contract for producing a data center's public key and a work key, each answered as an ApiResult.
 */
package kd.bos.mc.api.service.inf;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

/**
 * 生成密钥（数据中心公钥、工作密钥）；默认实现 DefGenerateKeyImpl，扩展名 customDefault 为自定义实现
 */
public interface IGenerateKey {

    ApiResult generatePublicKey(String tenantNumber, long dcId);

    ApiResult generateDataKey(DataKeyDTO dataKeyDTO);
}
