/*
 * Exercises the GET endpoint at PATH, which returns a tenant's sys database instance from the
 * tenant data held in the system property mc.tenant.t1.data. Each test sends a request for tenant
 * t1 and checks errorCode: 0 with the sys instance, 601 when the data is absent or lacks a sys
 * route key, and 102 for a user other than API_USER.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataCenterControllerTest {

    private static final String PATH = "/kapi/v2/mc/datacenter/getMcSysDbInfo";

    /**
     * Clears the property after each test so a payload set in one test never reaches the next;
     * missingOrMalformedDataAnswers601 needs to start with it absent.
     */
    @AfterEach
    void clear() {
        System.clearProperty("mc.tenant.t1.data");
    }

    @Test
    void answersTheSysInstanceOfTheTenant() throws Exception {
        // Two instances, only the second with routekey sys, so the answer must pick that entry's
        // dbinstance and not simply the first one.
        System.setProperty("mc.tenant.t1.data",
                "[{\"datacenterid\":7,\"instancelist\":[{\"routekey\":\"log\"},{\"routekey\":\"sys\",\"dbinstance\":\"mc_sys\"}]}]");
        JSONObject answer = send("GET", PATH, null, API_USER, "t1");
        assertEquals("0", answer.getString("errorCode"));
        assertEquals("mc_sys", answer.getJSONObject("data").getString("dbinstance"));
    }

    @Test
    void missingOrMalformedDataAnswers601() throws Exception {
        // No property is set yet, so this first request finds no data at all.
        assertEquals("601", send("GET", PATH, null, API_USER, "t1").getString("errorCode"));
        System.setProperty("mc.tenant.t1.data", "[{\"instancelist\":[{\"routekey\":\"log\"}]}]");
        JSONObject noSys = send("GET", PATH, null, API_USER, "t1");
        assertEquals("601", noSys.getString("errorCode"));
        assertEquals("未找到routekey为【sys】的数据中心信息。", noSys.getString("message"));
    }

    @Test
    void otherUsersAreRefusedWith102() throws Exception {
        // 42L is a user id other than API_USER.
        JSONObject answer = send("GET", PATH, null, 42L, "t1");
        assertEquals("102", answer.getString("errorCode"));
        assertFalse(answer.getBooleanValue("status"));
    }
}
