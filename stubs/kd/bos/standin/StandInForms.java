// Stand-in for a managed cluster's form-functions web service: answers GET mc/formfunctions?formId=...
// under the cluster's service path (/ or /ierp/) (tenantNumber and dcId are taken but not told apart) from
// the forms the stand-in holds, given to it at start from the JSON file named by -Dmc.standin.forms, or by
// put(). A form, plainest form:
//   {"formId":"f1","appName":"a","formName":"F1","functions":[{"type":"list"|"form","key":"k",
//    "methodName":"m","args":[...],"name":"n"}]}
// The answer is {"success":true,"data":{"appName","formName","functionLists","functionForms"}}: the form's
// functions of type "list", and of type "form"; an unknown form gives 404 {"success":false,"message":...}.
package kd.bos.standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The form-functions route and the forms it holds. */
public final class StandInForms {

    public static final String PATH = "mc/formfunctions";

    private StandInForms() {
    }

    static void register(StandInHttp http) throws Exception {
        http.serviceRoute(PATH, req -> answer(http, req.query("formId")));
        String file = System.getProperty("mc.standin.forms");
        if (file != null && !file.isBlank()) {
            JSON.parseArray(Files.readString(Path.of(file))).forEach(f -> put(http, (JSONObject) f));
        }
    }

    /** Holds (or replaces) a form, by its formId. */
    public static void put(StandInHttp http, JSONObject form) {
        forms(http).put(form.getString("formId"), form);
    }

    private static Map<String, JSONObject> forms(StandInHttp http) {
        return http.state("forms", ConcurrentHashMap::new);
    }

    private static StandInHttp.Response answer(StandInHttp http, String formId) {
        JSONObject form = formId == null ? null : forms(http).get(formId);
        if (form == null) {
            return StandInHttp.Response.error(404, "form " + formId + " does not exist");
        }
        JSONObject data = new JSONObject(true);
        data.put("appName", form.getString("appName"));
        data.put("formName", form.getString("formName"));
        data.put("functionLists", functions(form, "list"));
        data.put("functionForms", functions(form, "form"));
        return StandInHttp.Response.answer(true, null, data);
    }

    private static JSONArray functions(JSONObject form, String type) {
        JSONArray out = new JSONArray();
        JSONArray all = form.getJSONArray("functions");
        for (Object o : all == null ? new JSONArray() : all) {
            JSONObject f = (JSONObject) o;
            if (type.equals(f.getString("type"))) {
                JSONObject copy = new JSONObject(true);
                copy.putAll(f);
                copy.remove("type");
                out.add(copy);
            }
        }
        return out;
    }
}
