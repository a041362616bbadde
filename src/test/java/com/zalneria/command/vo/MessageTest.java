/*
 * Exercises the property access built into Request: reading and writing one property by name, bulk
 * writes from a map that skip unknown keys, copying to and from maps and beans with or without
 * type conversion, and JSON and toString output. One request object is carried through every step,
 * so each assertion depends on the writes made before it.
 */
package com.zalneria.command.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageTest {

    public static class LoginRequest extends Request {
        private String user;
        private int age;
        public String getUser() { return user; }
        public void setUser(String user) { this.user = user; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    public static class Account {
        private String user;
        /**
         * A String here against the request's int age, so copying between them needs conversion.
         */
        private String age;
        public String getUser() { return user; }
        public void setUser(String user) { this.user = user; }
        public String getAge() { return age; }
        public void setAge(String age) { this.age = age; }
    }

    @Test
    public void propertiesByNameCopiesJSONAndText() {
        LoginRequest request = new LoginRequest();
        request.writeProperty("user", "tom");
        assertEquals("tom", request.readProperty("user"));

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("age", 30);
        // Has no matching property and is skipped without an error.
        properties.put("unknown", "x");
        request.writeProperties(properties);
        assertEquals(30, request.getAge());

        Map<String, Object> map = new HashMap<String, Object>();
        request.copyTo(map, false);
        assertEquals("tom", map.get("user"));
        map.put("user", "ann");
        request.copyFrom(map, false);
        assertEquals("ann", request.getUser());

        Account account = new Account();
        // With conversion on, the int 30 arrives in Account as the text "30"; copying back with
        // conversion turns "41" into 41.
        request.copyTo(account, true);
        assertEquals("30", account.getAge());
        account.setAge("41");
        request.copyFrom(account, true);
        assertEquals(41, request.getAge());

        String json = request.toJSON();
        assertTrue(json, json.contains("\"user\":\"ann\"") && json.contains("\"age\":41"));
        String text = request.toString();
        // sessionId comes from Request and is listed even while it is null.
        assertTrue(text, text.contains("user=ann") && text.contains("age=41") && text.contains("sessionId=null"));
    }
}
