/*
 * Deletes a database connection record by id, but only when the record exists and no data center
 * still uses it. The delete and its success log entry run inside a new transaction. Any exception
 * during them marks that transaction for rollback, writes a failure log entry and returns an error
 * carrying the exception message.
 */
package kd.bos.mc.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;

@McApiAuth(type = 5)
public class DeleteDbConnectionService extends McApiService {

	@McApiParam
	public Long dbConnectionId;

	@Override
	public ApiResult doCustomService(Map<String, Object> parameters) {
		if (!super.beforeCustomService(parameters)) {
			return error(getErrorMessage());
		}
		DynamicObject dbConnection = DbConnectionService.getDbConnection(dbConnectionId);
		if (null == dbConnection) {
			return error(String.format(ResManager.loadKDString("该编号[%s]的数据库信息不存在。","DeleteDbConnectionService_0","bos-mc-webapi"), dbConnectionId));
		}
		// The name is read before deletion so that the success and failure log entries and
		// messages can name the connection.
		String dbConnectionName = dbConnection.getString("name");
		List<Long> dcIds = DbConnectionService.getUsedDcIds(dbConnectionId);
		// A single data center that references this connection is enough to block the delete.
		if (!dcIds.isEmpty()) {
			return error(String.format(ResManager.loadKDString("数据库[%s]已经被使用，无法删除","DeleteDbConnectionService_1","bos-mc-webapi"),dbConnectionName));
		}
		// requiresNew runs this work in its own transaction, separate from any caller's. Returning
		// from inside the block still closes the handle through try-with-resources.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DeleteServiceHelper.delete("mc_dbconnection_entity", new QFilter[]{new QFilter("id", "=", dbConnectionId)});
				// The log entry is written inside the same transaction, so a failure here also
				// marks the delete that already ran for rollback.
				Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("删除","DeleteDbConnectionService_2","bos-mc-webapi"), String.format(ResManager.loadKDString("数据库%s删除成功。","DeleteDbConnectionService_3","bos-mc-webapi"), dbConnectionName));
				return success(null);
			} catch (Exception e) {
				// A failure marks the transaction for rollback so the delete is not committed. An
				// error from markRollback itself is logged, and the error result is still
				// returned.
				try {
					h.markRollback();
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage());
				}
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("删除", "DeleteDbConnectionService_2", "bos-mc-webapi"), String.format(ResManager.loadKDString("数据库%s，删除失败", "DeleteDbConnectionService_4", "bos-mc-webapi"), dbConnectionName));
				return error(String.format(ResManager.loadKDString("删除数据库[%1$s]失败：%2$s。","DeleteDbConnectionService_5","bos-mc-webapi"), dbConnectionName, e.getMessage()));
			}
		}
	}
}
