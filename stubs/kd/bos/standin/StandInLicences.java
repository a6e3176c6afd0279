// Stand-in for the hosts the licence jobs talk to, as routes on the stand-in cluster's HTTP frame:
//   POST /licenseserver/*     the licence server (mc.license.url = <frame>/licenseserver): refuses every request,
//                             403 {"success":false,"message":REFUSAL}; there is no key and no bypass.
//   POST /dataone/tenant      the data service (mc.dataone.url): keeps each body sent, answers {"success":true}.
//   POST /datareport/events   the improvement-programme report endpoint (mc.datareport.url): the same.
//   POST license/scheme/reset under the cluster's service path (/ or /ierp/): resets the licence encryption scheme
//                             of {tenantNumber, dcId}: {"status":true,"msg":"... version n"}, n counting the resets;
//                             without both, {"status":false,"msg":...}.
package kd.bos.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandInHttp.Request;
import kd.bos.standin.StandInHttp.Response;

public final class StandInLicences {

    public static final String REFUSAL = "licence server stand-in: no licence is issued";

    private StandInLicences() {
    }

    static void register(StandInHttp http) {
        http.route("/licenseserver/*", req -> Response.error(403, REFUSAL));
        for (String path : new String[] {"/dataone/tenant", "/datareport/events"}) {
            http.route(path, req -> {
                received(http, path).add(req.json());
                return Response.answer(true, null, null);
            });
        }
        http.serviceRoute("license/scheme/reset", req -> reset(http, req));
    }

    /** The bodies received on a path ("/dataone/tenant" or "/datareport/events"), oldest first. */
    public static List<JSONObject> received(StandInHttp http, String path) {
        return http.state("licences" + path, CopyOnWriteArrayList::new);
    }

    private static Response reset(StandInHttp http, Request req) {
        JSONObject body = req.json();
        String tenant = body.getString("tenantNumber");
        Long dcId = body.getLong("dcId");
        JSONObject answer = new JSONObject(true);
        answer.put("status", tenant != null && !tenant.isBlank() && dcId != null);
        if (!answer.getBooleanValue("status")) {
            answer.put("msg", "tenantNumber and dcId are required");
            return Response.json(answer);
        }
        Map<String, Integer> versions = http.state("licenceSchemes", ConcurrentHashMap::new);
        int version = versions.merge(tenant + "/" + dcId, 1, Integer::sum);
        answer.put("msg", "licence encryption scheme of tenant " + tenant + " in data center " + dcId + " reset, version " + version);
        return Response.json(answer);
    }
}
